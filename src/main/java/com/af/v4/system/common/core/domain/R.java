package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONObject;

/**
 * 响应结果
 */
public class R<T> {
    private final int code;
    private final String msg;
    private final T data;

    public R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 解析响应数据，失败的响应抛出ServiceException
     */
    public JSONObject parseResponseJson() {
        if (code != 200) {
            throw new ServiceException(msg, code);
        }
        return (JSONObject) data;
    }
}
