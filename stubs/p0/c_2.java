package p0;

/** Stand-in for the Flutter embedding's reply to a message sent to the framework. */
public interface c_2 {
    void m(Object message);
}
