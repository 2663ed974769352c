package android.view;

// Test fake of the Android interface, as far as the transformed classes need it.
public interface MenuItem {
}
