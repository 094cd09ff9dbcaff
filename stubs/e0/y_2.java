package e0;

/** Stand-in for the Flutter embedding's key event callback: told whether the framework handled the event. */
public interface y_2 {
    void a(boolean handled);
}
