package com.pelvera.android.framework.activities;

/**
 * Declares no members; the manifest locks this class to the landscape orientation.
 */
public class MainListCollectionActivityLandscape extends MainListCollectionActivity {
}
