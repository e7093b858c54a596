/*
 * Turns the action bar back on after the base class hides it, showing an up arrow without the app
 * icon. A tap on the arrow reaches onOptionsItemSelected in the base, which finishes the activity.
 * Both title setters throw if there is no action bar.
 */
package com.pelsavio.entsecurity.common.utility;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import java.util.Objects;

public class BaseTitleActivity extends BaseLightDarkActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActionBarVisible(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // hide home icon
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void setTitle(int resId) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(resId);
    }

    public void setTitleText(String text) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(text);
    }
}
