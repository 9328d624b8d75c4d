/*
 * Callback that CallMain invokes once a crash report is written to the file.
 */
package com.zallarix.crashreport;

public interface UnityCallBack {
    public void CrashInfoIsSave();
}
