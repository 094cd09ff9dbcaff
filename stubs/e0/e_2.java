package e0;

import java.util.HashMap;

/**
 * Stand-in for the Flutter embedding's activity: shows the Flutter view, keeps one method call
 * handler per channel name, and delivers the Dart side's method calls to it.
 */
public class e_2 extends android.app.Activity {
    private final HashMap<String, p0.l_2> handlers = new HashMap<>();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new r_2(this));
    }

    public final void setMethodCallHandler(String channel, p0.l_2 handler) {
        handlers.put(channel, handler);
    }

    /** A method call sent by the Dart side on a channel; no handler means not implemented. */
    public final void send(String channel, M.Q_2 call, o0.k_2 result) {
        p0.l_2 handler = handlers.get(channel);
        if (handler == null) result.b();
        else handler.h(call, result);
    }
}
