/*
 * Builds a space-separated list of b()/c() pairs from f_2 entries. Pairs from the constructor's
 * set are joined once and kept. Pairs from d_2 are joined again on each a() call and appended
 * after one space. The static b() describes the h_2 component, with f_2 as its input and b_2 as
 * its factory.
 */
package com.google.firebase.j;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h_2 {
    private final String a;
    private final d_2 b;

    c_2(Set<f_2> set, d_2 extraProvider) {
        this.a = d(set);
        this.b = extraProvider;
    }

    public static com.google.firebase.components.d_2<h_2> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(h_2.class);
        builder.b(n.g(f_2.class));
        builder.f(b_2.b());
        return builder.d();
    }

    /**
     * Entries with b() x, c() 1 and b() y, c() 2 give "x/1 y/2". The space goes only between
     * pairs, so there is no trailing space.
     */
    private static String d(Set<f_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<f_2> it = set.iterator();
        while (it.hasNext()) {
            f_2 next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override // com.google.firebase.j.h_2
    public String a() {
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + d(this.b.b());
    }
}
