// Stand-in for the app store's update info (shrunk name): what the store answers about an update.
package d.c.a.a.a.a;

import android.app.PendingIntent;

public abstract class a_2 {
    /**
     * The update flow's intent for the options' type, or null when that type is not allowed.
     */
    public abstract PendingIntent a(c_2 options);
}
