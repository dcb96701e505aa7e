package com.pelvera.android.framework.activities;

/**
 * Declares no members; the manifest locks this class to the portrait orientation.
 */
public class MainListCollectionActivityPortrait extends MainListCollectionActivity {
}
