/*
 * Empty subclass of EditViewHyperPortrait; it adds no behavior of its own.
 */
package com.pelvera.android.framework.activities;

public final class EditViewHyperReversePortrait
	extends EditViewHyperPortrait
{
}
