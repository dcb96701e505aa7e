/*
 * Empty subclass of EditViewHyperLandscape; it adds no behavior of its own.
 */
package com.pelvera.android.framework.activities;

public final class EditViewHyperSensorLandscape
	extends EditViewHyperLandscape
{
}
