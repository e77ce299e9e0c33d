package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher's entry: opens the main activity and finishes. It is no SActivityBase, so the
 * main activity's first resume counts as a start from outside and runs its own checks.
 */
public abstract class SLaunchActivityBase extends AppCompatActivity {
    public abstract Class<?> mainActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, mainActivityClass()));
        finish();
    }
}
