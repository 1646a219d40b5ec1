/*
 * A Handler that keeps a reference to a VideoViewActivity and ignores every message it receives.
 */
package com.welrimex.taichifitstrength;

import android.os.Handler;
import android.os.Message;

final class HandlerExtension extends Handler {
    private VideoViewActivity mActivity;

    HandlerExtension(VideoViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {}
}
