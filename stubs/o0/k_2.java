package o0;

/** Stand-in for the Flutter embedding's method call result. */
public interface k_2 {
    void d(Object result);

    void a(String code, String message, Object details);

    void b();
}
