// Stand-in for the app store library's task success listener (shrunk name).
package d.c.a.a.a.h;

public interface b_2<ResultT> {
    void a(ResultT result);
}
