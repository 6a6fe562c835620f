// Stand-in for the app store's update options (shrunk name): the update type, 0 flexible, 1 immediate.
package d.c.a.a.a.a;

public class c_2 {
    public final int a;

    public c_2(int type) {
        a = type;
    }

    public static c_2 a(int type) {
        return new c_2(type);
    }
}
