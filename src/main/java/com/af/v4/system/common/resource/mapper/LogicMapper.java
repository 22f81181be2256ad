/*
 * Reads logic.json once when the bean is built, mapping each top-level alias to a LogicResource
 * over its JSON object; an unknown alias looks up as null.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.core.ResourceIndexer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Logic映射，读取类路径上的logic.json
 */
@Component
public class LogicMapper {
    private final Map<String, LogicResource> resources = new HashMap<>();

    public LogicMapper() {
        JSONObject json = ResourceIndexer.getJson("logic.json");
        for (String alias : json.keySet()) {
            // Every top-level value must be a JSON object, or construction fails; a missing
            // logic.json leaves the map empty.
            resources.put(alias, new LogicResource(alias, json.getJSONObject(alias)));
        }
    }

    /**
     * 获取Logic资源，不存在时返回null
     */
    public LogicResource getValue(String alias) {
        return resources.get(alias);
    }

    /**
     * Logic资源
     */
    public static class LogicResource {
        private final String alias;
        private final JSONObject config;

        LogicResource(String alias, JSONObject config) {
            this.alias = alias;
            this.config = config;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            // path is required: it throws when absent, unlike the other getters.
            return config.getString("path");
        }

        public String getModuleName() {
            // An absent moduleName, cacheKey or dataSource gives null, not an empty string.
            return config.optString("moduleName", null);
        }

        public boolean isCache() {
            // An absent cache reads as false, and an absent time as 0.
            return config.optBoolean("cache");
        }

        public long getTime() {
            return config.optLong("time");
        }

        public String getCacheKey() {
            return config.optString("cacheKey", null);
        }

        public String getDataSource() {
            return config.optString("dataSource", null);
        }
    }
}
