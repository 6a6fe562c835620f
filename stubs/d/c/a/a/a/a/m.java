// Stand-in for the app store's complete-update request (shrunk name): the service records it.
package d.c.a.a.a.a;

import d.c.a.a.a.h.k;

public class m implements Runnable {
    public final q service;
    public final k<Void> completion;
    public final String packageName;

    public m(q service, k<Void> task, k<Void> completion, String packageName) {
        this.service = service;
        this.completion = completion;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        service.completed.add(packageName);
        completion.a.b(null);
    }
}
