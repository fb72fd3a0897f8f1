// Stand-in for the nullwire trace library's StackInfo: one saved uncaught exception.
package com.nullwire.trace;

public class StackInfo {

    private final String exceptionType;
    private final String[] stacktrace;

    public StackInfo(String exceptionType, String[] stacktrace) {
        this.exceptionType = exceptionType;
        this.stacktrace = stacktrace;
    }

    /** The exception's class name. */
    public String getExceptionType() {
        return exceptionType;
    }

    /** The printed stack trace, one line an element; the first line is the exception itself. */
    public String[] getStacktrace() {
        return stacktrace;
    }
}
