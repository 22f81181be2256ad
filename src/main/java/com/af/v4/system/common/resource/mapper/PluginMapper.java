package com.af.v4.system.common.resource.mapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 插件映射，读取类路径上的plugin.json
 */
public class PluginMapper {
    /**
     * 插件名到插件实例
     */
    public static final Map<String, Object> pluginMap = new HashMap<>();

    static {
        InputStream in = PluginMapper.class.getClassLoader().getResourceAsStream("plugin.json");
        JSONObject json = in == null ? new JSONObject() : new JSONObject(new JSONTokener(in));
        for (String name : json.keySet()) {
            try {
                pluginMap.put(name, Class.forName(json.getString(name)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("插件[" + name + "]创建失败", e);
            }
        }
    }
}
