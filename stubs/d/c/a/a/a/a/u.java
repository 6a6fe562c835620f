// Stand-in for the app store's update info (shrunk name): c is the update availability (1 none,
// 2 available), d the install status (11 downloaded), and the flexible flow's intent.
package d.c.a.a.a.a;

import android.app.PendingIntent;

public class u extends a_2 {
    public final int c, d;
    public final PendingIntent flexibleFlow;

    public u(int c, int d, PendingIntent flexibleFlow) {
        this.c = c;
        this.d = d;
        this.flexibleFlow = flexibleFlow;
    }

    @Override
    public PendingIntent a(c_2 options) {
        return c == 2 && options.a == 0 ? flexibleFlow : null;
    }
}
