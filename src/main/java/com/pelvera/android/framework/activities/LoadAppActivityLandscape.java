/*
 * Landscape variant of the loading screen, chosen by createLaunchIntent; it adds nothing to its
 * parent.
 */
package com.pelvera.android.framework.activities;

public final class LoadAppActivityLandscape
	extends LoadAppActivity
{
}
