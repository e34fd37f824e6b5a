package com.ralberix.declaim.activities;

import android.app.Activity;

import com.chivox.AIEngineHelper;

/**
 * The recording screens' base: their state and the steps each one fills in.
 */
public abstract class BaseActivityMain extends Activity {

    protected String TAG = getClass().getSimpleName();

    protected boolean isRecording = false;

    protected boolean isReplaying = false;

    /** puts the engine's provision resource into the app's files, once, before the engine is created */
    protected void initAIEngine() {
        AIEngineHelper.extractResourceOnce(getApplicationContext(), "aiengine.provision", false);
    }

    protected abstract void setCoreType();

    protected abstract void setRefText();

    protected abstract void record();

    protected abstract void recordStop();
}
