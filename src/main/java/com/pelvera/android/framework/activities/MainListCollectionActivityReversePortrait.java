/*
 * Declares a final subclass of MainListCollectionActivityPortrait with no members of its own.
 */
package com.pelvera.android.framework.activities;

public final class MainListCollectionActivityReversePortrait extends MainListCollectionActivityPortrait {
}
