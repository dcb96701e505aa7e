package com.pelvera.android.framework.activities;

public class EditViewHyperPortrait extends EditViewHyper {
}
