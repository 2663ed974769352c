package android.view;

// Test fake of the Android class, as far as the transformed classes need it.
public class View {
}
