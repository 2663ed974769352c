/*
 * Log levels used across the transform, implemented here by ConsoleLog and FileLog.
 */
package com.bratador.agent;

public interface Log {

    void v(String log);
    void d(String log);
    void debug(String log);
    void w(String log);
    void w(String log, Throwable ex);
    void e(String log);
    void e(String log, Throwable ex);
}
