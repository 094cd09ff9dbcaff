package p0;

/** Stand-in for the Flutter embedding's method call handler. */
public interface l_2 {
    void h(M.Q_2 call, o0.k_2 result);
}
