package com.pelvera.android.framework.activities;

public class EditViewHyper extends XoneBaseActivity {
}
