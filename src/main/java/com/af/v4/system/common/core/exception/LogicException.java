/*
 * Service exception that also records the failing logic's name, parameter text and resource path,
 * keeps the underlying exception as its cause, and can link the LogicException of a nested logic
 * that failed first.
 */
package com.af.v4.system.common.core.exception;

/**
 * Logic运行异常
 */
public class LogicException extends ServiceException {
    private final String logicName;
    private final String logicParams;
    private final String logicPath;
    private final LogicException innerException;

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath, LogicException innerException) {
        super(message, code);
        // The superclass constructor sets no cause, so initCause can still be called here once.
        initCause(ex);
        this.logicName = logicName;
        this.logicParams = logicParams;
        this.logicPath = logicPath;
        this.innerException = innerException;
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath) {
        this(message, code, ex, logicName, logicParams, logicPath, null);
    }

    public LogicException(Exception ex, String logicName, String logicParams, String logicPath) {
        // Takes its message from ex and uses code 500, so ex must not be null.
        this(ex.getMessage(), 500, ex, logicName, logicParams, logicPath, null);
    }

    public String getLogicName() {
        return logicName;
    }

    public String getLogicParams() {
        return logicParams;
    }

    public String getLogicPath() {
        return logicPath;
    }

    public LogicException getInnerException() {
        return innerException;
    }
}
