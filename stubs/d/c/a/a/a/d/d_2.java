// Stand-in for the app store's install state (shrunk name): a status (2 downloading, 11
// downloaded), b bytes downloaded, c total bytes.
package d.c.a.a.a.d;

public class d_2 {
    public final int a;
    public final long b, c;

    public d_2(int a, long b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
