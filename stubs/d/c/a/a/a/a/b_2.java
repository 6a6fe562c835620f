// Stand-in for the app store's in-app update manager type (shrunk name); f is the one manager.
package d.c.a.a.a.a;

public interface b_2 {
}
