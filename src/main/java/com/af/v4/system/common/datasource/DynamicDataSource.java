/*
 * Keeps one data source name per thread, starting as master; a set name stays on that thread until
 * set again.
 */
package com.af.v4.system.common.datasource;

/**
 * 动态数据源，按线程记录当前数据源名
 */
public class DynamicDataSource {
    private static final ThreadLocal<String> DATA_SOURCE = ThreadLocal.withInitial(() -> "master");

    public static void setDataSource(String dataSourceName) {
        DATA_SOURCE.set(dataSourceName);
    }

    public static String getDataSource() {
        return DATA_SOURCE.get();
    }
}
