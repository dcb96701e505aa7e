package com.lorlavan.tpvvinapplibrary;

import android.os.Bundle;

public class BaseActivity extends g.c_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass finishes its creation before activity_base is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

}
