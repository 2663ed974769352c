package android.app;

import com.bratador.analysis.AopInterceptor;

// Test fake of the Android class: records the calls that reach it.
public class Fragment {

    public void onResume() {
        AopInterceptor.calls.add("Fragment.onResume");
    }

    public void onPause() {
        AopInterceptor.calls.add("Fragment.onPause");
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        AopInterceptor.calls.add("Fragment.setUserVisibleHint");
    }
}
