/*
 * Two nulls count as equal; otherwise the first argument's equals decides.
 */
package com.taldenix.jazzybsongs;

/** Null-safe equality. */
final class ObjectComparator {
    private ObjectComparator() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
