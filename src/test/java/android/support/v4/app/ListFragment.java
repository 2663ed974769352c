package android.support.v4.app;

// Test input: a support library class whose superclass is a hooked Fragment base.
public class ListFragment extends Fragment {
}
