package android.support.v4.app;

// Test fake of the support library's Fragment.
public class Fragment {
}
