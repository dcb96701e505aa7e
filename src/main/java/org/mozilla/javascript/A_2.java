/*
 * Declares seven operations: building a Function or Script from a bytecode object and a
 * security-domain object, accepting N0_2 and Script values, producing strings, and a Namespace
 * lookup.
 */
package org.mozilla.javascript;

import parser.Namespace;

public interface A_2
{
    Function e(Context cx, Scriptable scope,
                                  Object bytecode, Object staticSecurityDomain);

    Script f(Object bytecode, Object staticSecurityDomain);

    void d(N0_2 ex);

    void b(Script script);

    String c(Context cx, int[] linep);

    String  a(N0_2 ex,
                                   String nativeStackTrace);

    Object g(i_2 scope, Namespace namespace,
                           String localName, boolean includeHasMethodNs);
}
