/*
 * Base for activities that wraps each activity's context with LocaleHelper before attaching it,
 * and keeps that wrapped context in baseContext for subclasses.
 */
package com.ralrodor.video.audio.converter.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import locale.LocaleHelper;

abstract public class BaseActivity extends AppCompatActivity {
    public Context baseContext;

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = LocaleHelper.wrapContext(newBase);
        baseContext = context;
        super.attachBaseContext(context);
    }

    /**
     * Lets a subclass replace baseContext; the context attached to the activity itself stays the
     * wrapped one.
     */
    protected void setBaseContext(Context context){
        baseContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
