package android.content;

// Test fake of the Android class, as far as the transformed classes need it.
public class Context {
}
