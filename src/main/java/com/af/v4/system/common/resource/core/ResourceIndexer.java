/*
 * Reads classpath resources through this class's class loader, either as UTF-8 text or as a JSON
 * object.
 */
package com.af.v4.system.common.resource.core;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 资源索引
 */
public class ResourceIndexer {
    /**
     * 获取类路径上资源的文本
     */
    public static String getString(ResourceType type, String name, String path) {
        try (InputStream in = ResourceIndexer.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                // For type LOGIC, name lost and path p the message is LOGIC[lost]的资源p未找到 with code
                // 404; being no IOException, it passes the catch below untouched.
                throw new ServiceException(type + "[" + name + "]的资源" + path + "未找到", 404);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 读取类路径上的JSON文件，文件不存在时返回空对象
     */
    public static JSONObject getJson(String path) {
        try (InputStream in = ResourceIndexer.class.getClassLoader().getResourceAsStream(path)) {
            // A missing file gives an empty object, but a file that is not a JSON object throws
            // JSONException.
            return in == null ? new JSONObject() : new JSONObject(new JSONTokener(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
