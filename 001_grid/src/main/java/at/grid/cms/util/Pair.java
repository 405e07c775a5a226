/*
 * Holds two values in mutable public fields. toString prints them in brackets, such as "(3, abc)".
 */
package at.grid.cms.util;

/** A pair of two values, read through the public fields value1 and value2. */
public class Pair<A, B> {

    public A value1;
    public B value2;

    public Pair(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    @Override
    public String toString() {
        return "(" + value1 + ", " + value2 + ")";
    }
}
