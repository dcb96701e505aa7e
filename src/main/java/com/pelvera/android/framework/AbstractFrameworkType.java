/*
 * Declares an empty abstract class that holds no state and defines no methods.
 */
package com.pelvera.android.framework;

public abstract class AbstractFrameworkType
{
}
