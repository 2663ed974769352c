/*
 * Static methods that the transformed test classes call, each appending a fixed name, and for the
 * visibility hint its flag, to calls. getStartMarkStatus returns startMarkStatus, which the tests
 * set to make the generated dispatchTouchEvent and onOptionsItemSelected return true.
 * isStartAgent, getProjectId and getUrlScheme return false or null so that a rewrite of their
 * bodies shows in the results.
 */
package com.bratador.analysis;

import android.content.Context;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Test fake of the app's analytics SDK class: records the calls that the transformed classes make.
public class AopInterceptor {
    /**
     * A compile-time constant held in the class file, the value that sdkWithVersion replaces to
     * test the agent's version check.
     */
    public static final String SDK_VERSION = "1.0.0";

    public static final List<String> calls = new ArrayList<String>();

    /**
     * Read through getStartMarkStatus. The tests set it to true and clearCalls resets it.
     */
    public static boolean startMarkStatus;

    public static boolean isStartAgent() {
        return false;
    }

    public static String getProjectId() {
        return null;
    }

    public static String getUrlScheme() {
        return null;
    }

    public static boolean getStartMarkStatus() {
        return startMarkStatus;
    }

    public static void agentOnResumeEvent(Context context) {
        calls.add("agentOnResumeEvent");
    }

    public static void agentOnPauseEvent(Context context) {
        calls.add("agentOnPauseEvent");
    }

    public static void agentDispatchTouchEvent(Context context, MotionEvent event) {
        calls.add("agentDispatchTouchEvent");
    }

    public static void agentOnClickEvent(View view) {
        calls.add("agentOnClickEvent");
    }

    public static void agentOnOptionsItemSelectedEvent(MenuItem item) {
        calls.add("agentOnOptionsItemSelectedEvent");
    }

    public static void onFragmentResume(Object fragment) {
        calls.add("onFragmentResume");
    }

    public static void onFragmentPause(Object fragment) {
        calls.add("onFragmentPause");
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        calls.add("setFragmentUserVisibleHint " + isVisibleToUser);
    }
}
