/*
 * Declares a final subclass of MainListCollectionActivityLandscape with no members of its own.
 */
package com.pelvera.android.framework.activities;

public final class MainListCollectionActivityReverseLandscape extends MainListCollectionActivityLandscape {
}
