package com.pelvera.android.framework.activities;

public abstract class XoneBaseActivity extends androidx.appcompat.app.AppCompatActivity implements app.core.ActivityHost2
{
}
