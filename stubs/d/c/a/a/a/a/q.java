// Stand-in for the app store's update service client (shrunk name). The store answers that no
// update is available unless a test's own call sets `offered`; completed updates are recorded.
package d.c.a.a.a.a;

import android.util.Log;

import d.c.a.a.a.h.o;

import java.util.ArrayList;
import java.util.List;

public class q {
    public static final Logger e = new Logger("AppUpdateService");
    public static u offered;
    public final Connection a = new Connection();
    public final List<String> completed = new ArrayList<>();

    /**
     * A task that fails for want of the service.
     */
    public static o a() {
        o task = new o();
        task.c(new IllegalStateException("The update service is not available"));
        return task;
    }

    public static class Logger {
        public final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public void a(int level, String format, Object[] args) {
            Log.println(level, tag, String.format(format, args));
        }
    }

    /**
     * The connection to the service, which runs the requests handed to it.
     */
    public static class Connection {
        public void a(Runnable request) {
            request.run();
        }
    }
}
