/*
 * Appends time-stamped lines, tagged by level, to a file and flushes after each write so nothing
 * waits in the buffer. The file is opened only if TransformConfig.DebugEnabled is set when the
 * logger is built. The writing methods check the flag again on each call, except the e methods.
 */
package com.bratador.agent;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class FileLog implements Log{

    /**
     * Stays null when debug was off at construction.
     */
    private PrintWriter writer;

    public FileLog(String file) {
        if (!TransformConfig.DebugEnabled) {
            return;
        }
        try {
            // Append mode keeps lines from earlier runs.
            writer = new PrintWriter(new FileOutputStream(file, true));
        } catch (FileNotFoundException e) {
            // A file that can't be opened fails construction with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * One line per call: the time, two spaces, the tag in brackets, then the message, for example
     * "<time>  [bratador.d] started".
     */
    private void writeLog(String tag, String log) {
        if (!TransformConfig.DebugEnabled) {
            return;
        }
        final String deviceTime = TransformConfig.getDeviceTime();
        writer.write(deviceTime + "  [" + tag + "] " + log + "\n");
        writer.flush();
    }

    private void writeLog(String tag, String log, Throwable ex) {
        if (!TransformConfig.DebugEnabled) {
            return;
        }
        final String deviceTime = TransformConfig.getDeviceTime();
        writer.write(deviceTime + "  [" + tag + "] " + log + "\n");
        // The stack trace follows the message line, and a blank line then separates entries.
        ex.printStackTrace(writer);
        writer.write("\n");
        writer.flush();
    }


    @Override
    public void v(String log) {
        writeLog("bratador.v", log);
    }

    @Override
    public void d(String log) {
        writeLog("bratador.d", log);
    }

    @Override
    public void debug(String log) {
        if (!TransformConfig.DebugEnabled) {
            return;
        }
        // Same line format as writeLog, with the tag bratador.debug.
        final String deviceTime = TransformConfig.getDeviceTime();
        writer.write(deviceTime + "  [bratador.debug] " + log + "\n");
        writer.flush();
    }

    @Override
    public void w(String log) {
        writeLog("bratador.w", log);
    }

    @Override
    public void w(String log, Throwable ex) {
        writeLog("bratador.w", log, ex);
    }

    /**
     * Unlike the other levels, both e methods write without checking DebugEnabled, whenever the
     * constructor opened the file.
     */
    @Override
    public void e(String log) {
        if (writer == null) {
            return;
        }
        final String deviceTime = TransformConfig.getDeviceTime();
        writer.write(deviceTime + "  [bratador.e] " + log + "\n");
        writer.flush();
    }

    @Override
    public void e(String log, Throwable ex) {
        if (writer == null) {
            return;
        }
        final String deviceTime = TransformConfig.getDeviceTime();
        writer.write(deviceTime + "  [bratador.e] " + log + "\n");
        ex.printStackTrace(writer);
        writer.write("\n");
        writer.flush();
    }
}
