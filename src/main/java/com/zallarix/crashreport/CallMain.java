/*
 * Collects crash reports for a Unity host from two sources: native signals, armed through JNI, and
 * uncaught Java exceptions, passed in by UncatchExceptionHandler. Callers bind a Context, set the
 * report file path and optionally a callback, then call Install. On either path the code builds
 * stack text, through dump for native faults or getUncatchException for Java ones, and passes it
 * to callUnity. callUnity adds device and memory data, appends one JSON line to the file, notifies
 * the callback and uninstalls both catchers. The file path and callback are static, so every
 * CallMain object shares them.
 */
package com.zallarix.crashreport;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CallMain {
    /**
     * getPhoneInfo needs this to reach the activity service, so AndroidBound must run before any
     * crash is reported.
     */
    private Context context = null;

    private static CallMain instance = null;
    /**
     * Creates one shared object on first call, without locking; Install passes this same object to
     * the exception handler.
     */
    public static CallMain GetInstance() {
        if (instance == null) {
            instance = new CallMain();
        }
        return instance;
    }

    private static String crashFile = null;
    private static UnityCallBack unityCallBack = null;

    static {
        // The native methods below are resolved from this library when the class is first loaded.
        System.loadLibrary("CrashReport-lib");
    }

    public void AndroidBound(Context con) {
        if (con == null) return;

        context = con;
    }

    public void SetUnityCallBack(UnityCallBack unityCallBack) {
        if (unityCallBack == null) return;

        CallMain.unityCallBack = unityCallBack;
    }

    public void SetCrashFilePath(String path) {
        // An empty path is ignored, and any earlier path is kept.
        if (path.isEmpty()) return;

        crashFile = path;
    }

    public void Install() {
        // Native signal catching is armed first, then the Java default handler is replaced.
        setCatchSignalJNI();
        UncatchExceptionHandler.getInstance().Init(instance);
    }

    public void Uninstall() {
        clearCatchSignalJNI();
        UncatchExceptionHandler.getInstance().Uninit();
    }

    public native int setCatchSignalJNI();
    public native int clearCatchSignalJNI();

    /**
     * Lists the Java frames of the named thread, if one is found, next to the native crash text;
     * with no match, only the native text and device data are reported.
     */
    public void dump(String threadName, String linuxCrashInfo) {
        String javaInfo = "";
        Thread crashThread = getThreadByName(threadName);
        if (crashThread != null) {
            javaInfo += "Java StackTrace\n";
            javaInfo += "CrashTreadName = " + crashThread.toString() + "\n";
            StackTraceElement[] traceElement = crashThread.getStackTrace();
            for (StackTraceElement i : traceElement) {
                javaInfo += "\t\tat\t" + i.toString() + "\n";
            }
        }

        callUnity(javaInfo, linuxCrashInfo);
    }

    public boolean SaveCrashInfo(String crashInfo) {
        try (BufferedWriter bfw = new BufferedWriter(new FileWriter(crashFile, true))) {
            bfw.write(crashInfo);
            bfw.newLine();
            bfw.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scans every live thread; if several share the name, the last one met in the set's iteration
     * wins, and a null or empty name yields null.
     */
    public Thread getThreadByName(String threadName) {
        if (TextUtils.isEmpty(threadName)) return null;

        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        Thread theThread = null;
        for (Thread thread : threadSet) {
            if (thread.getName().equals(threadName)) {
                theThread = thread;
            }
        }
        return theThread;
    }

    public void getUncatchException(Throwable ex) {
        if (ex == null) {
            return;
        }

        String javaInfo = "";
        javaInfo += ex.toString() + "\n";
        StackTraceElement[] traceElement = ex.getStackTrace();
        for (StackTraceElement i : traceElement) {
            javaInfo += "\t\tat\t" + i.toString() + "\n";
        }
        // A Java exception has no native section, so null makes callUnity skip the linux key.
        callUnity(javaInfo, null);
    }

    private String getPhoneInfo() {
        String phoneInfo = "";
        phoneInfo += "OS version = " + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT + "\n";
        phoneInfo += "Vendor = " + Build.MANUFACTURER + "\n";
        phoneInfo += "Model = " + Build.MODEL + "\n";
        phoneInfo += "CPU ABI = " + Build.CPU_ABI + "\n";

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // Shifting by 20 turns bytes into whole mebibytes and drops the remainder, so 536870912
        // bytes prints 512M and 1572864 bytes prints 1M.
        phoneInfo += "JAVA VM Max memeory = " + (maxMemory >> 20) + "M\n";
        long totalMemory = runtime.totalMemory();
        phoneInfo += "JAVA VM Total memeory = " + (totalMemory >> 20) + "M\n";
        long freeMemory = runtime.freeMemory();
        phoneInfo += "JAVA VM free memeory = " + (freeMemory >> 20) + "M\n";

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        phoneInfo += "Total RAM = " + (mi.totalMem >> 20) + "M\n";
        phoneInfo += "Available RAM = " + (mi.availMem >> 20) + "M\n";
        return phoneInfo;
    }

    /**
     * A JSONException only loses the keys not yet added; the partial object is still saved.
     */
    private void callUnity(String javaInfo, String linuxInfo) {
        JSONObject jsonRoot = new JSONObject();
        try {
            if (javaInfo.isEmpty() == false) {
                jsonRoot.put("java", javaInfo);
            }
            if (linuxInfo != null && linuxInfo.isEmpty() == false) {
                jsonRoot.put("linux", linuxInfo);
            }
            jsonRoot.put("phone", getPhoneInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tells Unity only once the file is saved, so the callback can read it; it then uninstalls
        // so a second fault is not reported again.
        if (SaveCrashInfo(jsonRoot.toString()) && unityCallBack != null) {
            unityCallBack.CrashInfoIsSave();
        }
        Uninstall();
    }

    public void TestUncatchException(int testCode) {
        Log.i("Test", "TestUncatchException " + testCode);
        // Reading one past the end deliberately raises an uncaught exception
        long[] testException = new long[testCode];
        Log.i("Test", "TestUncatchException = " + testException[testCode]);
    }

    public void TestLinuxCrash(int testCode) {
        Log.i("Test", "TestUncatchException = " + testCode);
        crashJNI(testCode);
    }

    public native int crashJNI(int testCode);
}
