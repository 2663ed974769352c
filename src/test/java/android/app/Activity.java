package android.app;

import android.content.Context;
import android.view.MotionEvent;

import com.bratador.analysis.AopInterceptor;

// Test fake of the Android class: records the calls that reach it.
public class Activity extends Context {

    protected void onResume() {
        AopInterceptor.calls.add("Activity.onResume");
    }

    protected void onPause() {
        AopInterceptor.calls.add("Activity.onPause");
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        AopInterceptor.calls.add("Activity.dispatchTouchEvent");
        return false;
    }
}
