package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 远程Logic服务
 */
public interface RemoteLogicService {
    /**
     * 运行远程服务的Logic，params是请求体
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers({"Content-Type: application/json", "from-source: {source}"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}
