package com.zallarix.crashreport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for Unity, the host that loads the plug-in, which is not rebuilt: does what its C#
 * side does, under Robolectric in place of the device. Run on its own (see README) with
 * -DcrashFile=path and -Dcrash=java or -Dcrash=native.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void crash() throws InterruptedException {
        String crashFile = System.getProperty("crashFile");
        CallMain callMain = CallMain.GetInstance();
        callMain.AndroidBound(RuntimeEnvironment.getApplication());
        // Printed lines end up in the parent's log file.
        callMain.SetUnityCallBack(() -> System.out.println("Crash info saved to " + crashFile));
        callMain.SetCrashFilePath(crashFile);
        callMain.Install();
        // Same thread name the parent test looks for in the Java stack.
        Thread unityMain = new Thread(() -> {
            if ("native".equals(System.getProperty("crash"))) {
                callMain.TestLinuxCrash(1);
            } else {
                callMain.TestUncatchException(1);
            }
        }, "UnityMain");
        unityMain.start();
        unityMain.join();
    }
}
