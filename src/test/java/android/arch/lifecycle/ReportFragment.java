package android.arch.lifecycle;

import android.app.Fragment;

// Test input: a class on the skip list.
public class ReportFragment extends Fragment {
}
