package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;
import feign.Feign;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Component;

/**
 * 动态Feign客户端工厂
 */
@Component
public class DynamicFeignClientFactory<T> {
    /**
     * 获取指定服务的Feign客户端，应答按R的JSON解析
     */
    public T getFeignClient(Class<T> clientClass, String serviceName) {
        return Feign.builder()
                .decoder((response, type) -> {
                    JSONObject body = new JSONObject(new JSONTokener(response.body().asInputStream()));
                    // A missing msg becomes an empty string and missing data null, while a missing
                    // code throws.
                    return new R<>(body.getInt("code"), body.optString("msg"), body.opt("data"));
                })
                .target(clientClass, "http://" + serviceName);
    }
}
