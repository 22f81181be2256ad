/*
 * Test plugin that lets a script report the current thread's data source, module name and thread
 * name, count calls, and throw a ServiceException with a chosen code.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 测试插件：报告脚本运行所在的数据源、模块和线程
 */
public class ProbePlugin {
    /**
     * Shared by every call on this instance, so next returns 1, 2, 3 in turn.
     */
    private final AtomicInteger count = new AtomicInteger();

    public int next() {
        return count.incrementAndGet();
    }

    public String dataSource() {
        return DynamicDataSource.getDataSource();
    }

    public String moduleName() {
        return LogicService.thisModuleName();
    }

    public String thread() {
        return Thread.currentThread().getName();
    }

    public void fail(String message, int code) {
        throw new ServiceException(message, code);
    }
}
