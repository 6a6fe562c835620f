// Stand-in for the app store's in-app update manager (shrunk name). The store can't be had here:
// its service client q answers for it, and report() is how a test plays the store's download.
package d.c.a.a.a.a;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;

import java.util.ArrayList;
import java.util.List;

public class f implements b_2 {
    public final q a = new q();
    public final Context c;
    public final List<d.c.a.a.a.d.c_2> listeners = new ArrayList<>();

    public f(Context context) {
        c = context;
    }

    /**
     * Registers an install-state listener.
     */
    public void a(d.c.a.a.a.d.c_2 listener) {
        listeners.add(listener);
    }

    /**
     * Starts the update flow for result when the info allows that type; returns whether it did.
     */
    public boolean a(a_2 info, int type, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        PendingIntent flow = info.a(c_2.a(type));
        if (flow == null) return false;
        activity.startIntentSenderForResult(flow.getIntentSender(), requestCode, null, 0, 0, 0);
        return true;
    }

    /**
     * Tells each registered listener the install state, as the store does while it downloads.
     */
    public void report(d.c.a.a.a.d.d_2 state) {
        for (d.c.a.a.a.d.c_2 listener : listeners) listener.a(state);
    }
}
