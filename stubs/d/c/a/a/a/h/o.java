// Stand-in for the app store library's task (shrunk name): success listeners get the result, also
// when they are added after it.
package d.c.a.a.a.h;

import java.util.ArrayList;
import java.util.List;

public class o<ResultT> {
    public boolean complete;
    public ResultT result;
    public Exception error;
    public final List<b_2<? super ResultT>> listeners = new ArrayList<>();

    public void a(b_2<? super ResultT> listener) {
        if (!complete) listeners.add(listener);
        else if (error == null) listener.a(result);
    }

    public void b(ResultT value) {
        complete = true;
        result = value;
        for (b_2<? super ResultT> listener : listeners) listener.a(value);
        listeners.clear();
    }

    public void c(Exception failure) {
        complete = true;
        error = failure;
        listeners.clear();
    }
}
