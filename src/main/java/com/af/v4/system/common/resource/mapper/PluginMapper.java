/*
 * On first use of the class, reads plugin.json, which maps names to class names, and creates one
 * instance of each class through its no-argument constructor.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.core.ResourceIndexer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 插件映射，读取类路径上的plugin.json
 */
public class PluginMapper {
    /**
     * 插件名到插件实例
     */
    public static final Map<String, Object> pluginMap = new HashMap<>();

    static {
        JSONObject json = ResourceIndexer.getJson("plugin.json");
        for (String name : json.keySet()) {
            try {
                pluginMap.put(name, Class.forName(json.getString(name)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A failure aborts class initialization, so the class cannot be used afterwards.
                throw new IllegalStateException("插件[" + name + "]创建失败", e);
            }
        }
    }
}
