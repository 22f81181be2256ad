/*
 * Joins name and parameter text, so echo with {"a":1} gives LogicData@echo:{"a":1}.
 */
package com.af.v4.system.common.resource.constant;

/**
 * 缓存Key
 */
public class CacheKey {
    /**
     * 获取Logic数据缓存Key
     */
    public static String getLogicDataCacheKey(String logicName, String params) {
        return "LogicData@" + logicName + ":" + params;
    }
}
