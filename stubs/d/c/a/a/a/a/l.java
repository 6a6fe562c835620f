// Stand-in for the app store's update-info request (shrunk name): completes with the store's answer.
package d.c.a.a.a.a;

import d.c.a.a.a.h.k;

public class l implements Runnable {
    public final k<a_2> completion;

    public l(q service, k<a_2> task, String packageName, k<a_2> completion) {
        this.completion = completion;
    }

    @Override
    public void run() {
        completion.a.b(q.offered != null ? q.offered : new u(1, 0, null));
    }
}
