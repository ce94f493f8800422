// Stand-in for the drag-to-close library's listener (com.davidmiguel.dragtoclose, not served),
// under its obfuscated name: a = the view is being dragged (offset 0 to 1), b = a drag starts,
// c = the view was dragged far enough and closed.
package com.davidmiguel.dragtoclose;

public interface b_2 {
    void a(float dragOffset);

    void b();

    void c();
}
