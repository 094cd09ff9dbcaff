package M;

/** Stand-in for the Flutter embedding's method call: the method name and its arguments. */
public final class Q_2 {
    public final Object g;
    private final org.json.JSONObject arguments;

    public Q_2(String method, org.json.JSONObject arguments) {
        this.g = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null. */
    public Object x(String key) {
        return arguments == null ? null : arguments.opt(key);
    }
}
