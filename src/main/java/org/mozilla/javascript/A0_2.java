/*
 * Walks the string form of an object one code point at a time. n is the char index into m, k0
 * returns the next code point and advances n, and e0 reports the end.
 */
package org.mozilla.javascript;

public final class A0_2 extends w_2 {

    public A0_2() { }

    public static void n0(Q0_2 scope, boolean sealed) {
        w_2.c0(scope, sealed, new A0_2(), "StringIterator");
    }

    public A0_2(Scriptable scope, Scriptable object) {
        super(scope);
        n = 0;
        m = ScriptRuntime.toString(object);
    }

    @Override
    public String getClassName() {
        return "String Iterator";
    }
    
    @Override
    public String X() {
        return "StringIterator";
    }

    @Override
    public Object k0(Context cx, Scriptable scope) {
        // A surrogate pair counts as one step, so for "a" followed by an emoji, n goes 0, 1, 3.
        // Once e0 is true, this call throws IndexOutOfBoundsException.
        int newIndex = m.offsetByCodePoints(n, 1);
        String ret = m.substring(n, newIndex);
        this.n = newIndex;
        return ret;
    }
    
    @Override
    public boolean e0(Context cx, Scriptable scope) {
        return (n >= m.length());
    }
    
    public int n;
    public String m;
}
