/*
 * An activity that runs the AppCompat setup on creation and then shows the activity_base layout.
 */
package com.lorlavan.tpvvinapplibrary;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

}
