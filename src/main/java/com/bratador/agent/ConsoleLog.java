/*
 * Writes logs to the console. v, d, debug and w go to standard out only when
 * TransformConfig.DebugEnabled is set, while e(String) always goes to standard error.
 */
package com.bratador.agent;

public class ConsoleLog implements Log{

    @Override
    public void v(String log) {
        printLog( log);
    }

    @Override
    public void d(String log) {
        printLog( log);
    }

    @Override
    public void debug(String log) {
        printLog( log);
    }

    @Override
    public void w(String log) {
        printLog(log);
    }

    /**
     * Prints only the exception, dropping the message, and only when debug is enabled.
     */
    @Override
    public void w(String log, Throwable ex) {
        if (!TransformConfig.DebugEnabled) {
            return;
        }
        System.out.println(ex);
    }

    @Override
    public void e(String log) {
        System.err.println(log);
    }

    /**
     * Always prints to standard error, but only the exception's text; the message and stack trace
     * are dropped.
     */
    @Override
    public void e(String log, Throwable ex) {
        System.err.println(ex);
    }

    private void printLog(String log) {
        if (!TransformConfig.DebugEnabled) {
            return;
        }
        System.out.println(log);
    }
}
