/*
 * Copies every property the Spring environment can list into a new map on each call, from name to
 * value.
 */
package com.af.v4.system.common.liuli.utils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

/**
 * 应用工具
 */
@Component
public class ApplicationUtils {
    private final ConfigurableEnvironment environment;

    public ApplicationUtils(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /**
     * 获取环境中的全部配置项
     */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        // Property sources come first to last by precedence, so the first value of a name wins.
        for (PropertySource<?> source : environment.getPropertySources()) {
            // Sources that cannot list their names are skipped, so their properties never appear
            // in the map.
            if (source instanceof EnumerablePropertySource<?> enumerable) {
                for (String name : enumerable.getPropertyNames()) {
                    // Values are taken raw from the source, without placeholder resolution or type
                    // conversion.
                    values.putIfAbsent(name, enumerable.getProperty(name));
                }
            }
        }
        return values;
    }
}
