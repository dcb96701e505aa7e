/*
 * An abstract class with no members, so it cannot be instantiated.
 */
package com.pelvera.android.framework;

public abstract class EmptyIds {}
