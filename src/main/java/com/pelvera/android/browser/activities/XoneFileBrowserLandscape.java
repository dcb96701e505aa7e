/*
 * Declares a separate activity class that inherits the file browser with no changes of its own.
 */
package com.pelvera.android.browser.activities;

public final class XoneFileBrowserLandscape extends XoneFileBrowser {
}
