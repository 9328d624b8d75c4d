/*
 * Installs itself as the process-wide default handler for uncaught exceptions and passes each one
 * to CallMain for reporting, then kills the process. Uninit restores the handler that was in place
 * at Init.
 */
package com.zallarix.crashreport;

public class UncatchExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final UncatchExceptionHandler instance = new UncatchExceptionHandler();
    public static UncatchExceptionHandler getInstance() {
        return instance;
    }

    private Thread.UncaughtExceptionHandler defaultCrashHandler;
    private CallMain callMain;

    private UncatchExceptionHandler() {

    }

    public void Init(CallMain callMain) {
        this.callMain = callMain;
        // Keeps the previous handler, so Uninit can put it back.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void Uninit() {
        callMain = null;
        Thread.setDefaultUncaughtExceptionHandler(defaultCrashHandler);
        defaultCrashHandler = null;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Any exception thrown while reporting is printed and swallowed, so the kill below
            // still runs.
            callMain.getUncatchException(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
