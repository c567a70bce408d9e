/*
 * Minimal console logger used by the starter. Each method formats one line with the time, level,
 * thread name, thread id and simple class name, then prints it. The error and fatal overloads that
 * take a Throwable write to System.err and add a stack trace. Every other method, including warn
 * with a Throwable, writes to System.out.
 */
package cn.talreren.starter;

import org.joda.time.DateTime;

public class SysoutUtil {

    /**
     * Fields in order: time, level, thread name, thread id, class, a context slot, then the
     * message after a dash.
     */
    private static final String LOG_PATTERN = "%s %s [%s][%s][%s][{%s}] - %s";

    private static final String LEVEL_DEBUG = "DEBUG";
    private static final String LEVEL_INFO = "INFO";
    private static final String LEVEL_WARN = "WARN";
    private static final String LEVEL_ERROR = "ERROR";
    private static final String LEVEL_FATAL = "FATAL";

    public static void debug(String msg, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_DEBUG);
        System.out.println(logMsg);
    }

    public static void info(String msg, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_INFO);
        System.out.println(logMsg);
    }

    public static void warn(String msg, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_WARN);
        System.out.println(logMsg);

    }

    public static void warn(String msg, Throwable t, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_WARN);
        System.out.println(logMsg);
        t.printStackTrace(System.out);
    }

    public static void error(String msg, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_ERROR);
        System.out.println(logMsg);
    }

    public static void error(String msg, Throwable t, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_ERROR);
        System.err.println(logMsg);
        t.printStackTrace(System.err);
    }

    public static void fatal(String msg, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_FATAL);
        System.out.println(logMsg);
    }

    public static void fatal(String msg, Throwable t, Class<?> clazz) {
        String logMsg = getLogMsg(msg, clazz, LEVEL_FATAL);
        System.err.println(logMsg);
        t.printStackTrace(System.err);
    }

    private static String getLogMsg(String msg, Class<?> clazz, String level) {
        // getSimpleName drops the package, so cn.talreren.starter.SysoutUtil is logged as
        // SysoutUtil.
        String className = clazz.getSimpleName();
        // Local time with milliseconds: for example, hour 14, minute 5, second 9 and 7 ms render
        // as 14:05:09.007 after the date.
        String time = DateTime.now().toString("yyyy-MM-dd HH:mm:ss.SSS");
        String threadName = Thread.currentThread().getName();
        String threadId = String.valueOf(Thread.currentThread().getId());
        String ndc = "";
        String logMsg = String.format(LOG_PATTERN, time, level, threadName, threadId, className, ndc, msg);
        return logMsg;
    }
}
