/*
 * Sets no content view; onCreate only builds a HandlerExtension for this activity.
 */
package com.welrimex.taichifitstrength;

import android.app.Activity;
import android.os.Bundle;

public class VideoViewActivity extends Activity {

    HandlerExtension mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new HandlerExtension(this);
    }
}
