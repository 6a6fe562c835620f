// Stand-in for the app store library's task completion source (shrunk name): its task is a.
package d.c.a.a.a.h;

public class k<ResultT> {
    public final o<ResultT> a = new o<>();
}
