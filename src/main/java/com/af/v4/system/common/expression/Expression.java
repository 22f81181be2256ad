package com.af.v4.system.common.expression;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * 表达式引擎
 */
public class Expression {
    // Unrestricted permissions let scripts call whatever they are handed: JSONObject, plugins and
    // LogicService. The cache keeps parsed scripts by their text, so a logic is parsed once.
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).cache(256).create();

    /**
     * 运行表达式
     */
    public static Object run(String source, Map<String, Object> params) {
        return ENGINE.createScript(source).execute(new MapContext(params));
    }
}
