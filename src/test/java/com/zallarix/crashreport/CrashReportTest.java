/*
 * Exercises the crash-report plug-in through the calls the Unity host makes: install binds the
 * Robolectric application, sets a callback and a crash file, then installs. Java crashes are
 * raised on a thread named UnityMain. Native crashes run in a separate JVM driving UnityExample,
 * because a SIGSEGV ends the whole process. Each test reads the crash file as one JSON object per
 * line, with "java", "linux" and "phone" keys, and the shared told flag records whether the
 * callback ran.
 */
package com.zallarix.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A one-element array lets the callback lambda in install set it. JUnit builds a new test
     * instance for each test, so it starts false every time.
     */
    private final boolean[] told = {false};

    /** Joins the plug-in as Unity does. */
    private CallMain install(File crashFile) {
        CallMain callMain = CallMain.GetInstance();
        callMain.AndroidBound(RuntimeEnvironment.getApplication());
        callMain.SetUnityCallBack(() -> told[0] = true);
        callMain.SetCrashFilePath(crashFile.getPath());
        // Install comes after the context, callback and path are set, in the same order
        // UnityExample uses.
        callMain.Install();
        return callMain;
    }

    private static void runOnUnityMain(Runnable crash) throws InterruptedException {
        // The name matters: the native test expects "UnityMain" in the Java stack it reports. The
        // join makes the report exist on disk before any assertion reads it.
        Thread unityMain = new Thread(crash, "UnityMain");
        unityMain.start();
        unityMain.join();
    }

    private static List<String> lines(File crashFile) throws Exception {
        return Files.readAllLines(crashFile.toPath());
    }

    @Test
    public void javaCrashWritesOneLineTellsUnityUninstallsAndKills() throws Exception {
        File crashFile = folder.newFile();
        CallMain callMain = install(crashFile);
        // The crash is an ArrayIndexOutOfBoundsException thrown inside TestUncatchException, as
        // the assertions below check.
        runOnUnityMain(() -> callMain.TestUncatchException(1));

        List<String> lines = lines(crashFile);
        assertEquals(1, lines.size());
        JSONObject report = new JSONObject(lines.get(0));
        assertTrue(report.getString("java").contains("ArrayIndexOutOfBoundsException"));
        assertTrue(report.getString("java").contains("CallMain.TestUncatchException"));
        assertTrue(report.has("phone"));
        assertFalse(report.has("linux"));
        assertTrue(told[0]);
        // After reporting, the handler clears itself. The kill is only recorded by ShadowProcess,
        // so this test JVM keeps running.
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void nativeCrashInAChildJvmWritesTheSignalAndBothStacks() throws Exception {
        File crashFile = folder.newFile();
        // The child gets the same class path and library path so the native library loads. Core
        // dumps are turned off, and its output goes to target/native-crash.log for inspection.
        java.lang.Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-XX:-CreateCoredumpOnCrash",
                "-Dcrash=native", "-DcrashFile=" + crashFile,
                "org.junit.runner.JUnitCore", UnityExample.class.getName())
                .directory(folder.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File("target/native-crash.log")).start();
        assertTrue(child.waitFor(3, TimeUnit.MINUTES));
        // A process killed by the signal exits non-zero. A hang fails the three-minute wait above.
        assertNotEquals(0, child.exitValue());

        List<String> lines = lines(crashFile);
        assertEquals(1, lines.size());
        JSONObject report = new JSONObject(lines.get(0));
        String linux = report.getString("linux");
        assertTrue(linux, linux.contains("SIGSEGV") && linux.contains("crashJNI"));
        String java = report.getString("java");
        assertTrue(java, java.contains("UnityMain") && java.contains("CallMain.crashJNI"));
    }

    @Test
    public void dumpAppendsALineWithJavaOnlyForALiveThread() throws Exception {
        File crashFile = folder.newFile();
        CallMain callMain = install(crashFile);
        // The thread name matches no live thread, so this line gets "linux" and "phone" but no
        // "java".
        callMain.dump("no such thread", "native report");
        String first = lines(crashFile).get(0);
        callMain.dump(Thread.currentThread().getName(), "native report");

        List<String> lines = lines(crashFile);
        assertEquals(2, lines.size());
        // The first line is unchanged, which shows dump appends rather than overwrites.
        assertEquals(first, lines.get(0));
        JSONObject unknown = new JSONObject(first);
        assertFalse(unknown.has("java"));
        assertEquals("native report", unknown.getString("linux"));
        assertTrue(unknown.has("phone"));
        String java = new JSONObject(lines.get(1)).getString("java");
        assertTrue(java.contains(Thread.currentThread().getName()));
        assertTrue(java.contains("CrashReportTest.dumpAppendsALineWithJavaOnlyForALiveThread"));
    }

    @Test
    public void emptyPathAndNullCallBackKeepThePreviousOnes() throws Exception {
        File crashFile = folder.newFile();
        CallMain callMain = install(crashFile);
        // An empty path and a null callback are ignored, so dump still writes to the first file
        // and runs the first callback.
        callMain.SetCrashFilePath("");
        callMain.SetUnityCallBack(null);
        callMain.dump("", "native report");

        assertEquals(1, lines(crashFile).size());
        assertTrue(told[0]);
    }

    @Test
    public void unwrittenCrashIsNotToldAsSaved() throws Exception {
        // The parent directory does not exist, so the write fails and the callback must not run.
        CallMain callMain = install(new File(folder.getRoot(), "missing/crash.txt"));
        callMain.dump("", "native report");
        assertFalse(told[0]);
    }

    @Test
    public void uninstallStopsTheCatchingAndPutsBackThePreviousHandler() throws Exception {
        File crashFile = folder.newFile();
        Thread.UncaughtExceptionHandler previous = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        CallMain callMain = install(crashFile);
        callMain.Uninstall();
        assertEquals(previous, Thread.getDefaultUncaughtExceptionHandler());
        // With no default handler left, the exception only ends the thread, and the crash file
        // stays empty.
        Thread.setDefaultUncaughtExceptionHandler(null);
        runOnUnityMain(() -> callMain.TestUncatchException(1));

        assertTrue(lines(crashFile).isEmpty());
    }
}
