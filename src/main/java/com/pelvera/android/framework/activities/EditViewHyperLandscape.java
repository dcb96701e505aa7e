package com.pelvera.android.framework.activities;

public class EditViewHyperLandscape extends EditViewHyper {
}
