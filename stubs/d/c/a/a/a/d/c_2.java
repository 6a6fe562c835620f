// Stand-in for the app store's install-state listener (shrunk name).
package d.c.a.a.a.d;

public interface c_2 {
    void a(d_2 state);
}
