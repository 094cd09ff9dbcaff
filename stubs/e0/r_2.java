package e0;

/** Stand-in for the Flutter embedding's view, where the Dart UI draws. */
public class r_2 extends android.view.View {
    public r_2(android.content.Context context) {
        super(context);
    }
}
