/*
 * Checks that VideoViewActivity's HandlerExtension is bound to the main looper and accepts a
 * message. The test passes as long as handling that message throws nothing.
 */
package com.welrimex.taichifitstrength;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    @Test
    public void opensWithItsHandlerThatIgnoresMessages() {
        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class).setup().get();

        // The handler built in onCreate is expected to use the main looper.
        assertSame(Looper.getMainLooper(), activity.mHandler.getLooper());
        assertTrue(activity.mHandler.sendEmptyMessage(1));
        // the message is handled, and ignored, when the main looper runs it
        shadowOf(Looper.getMainLooper()).idle();
    }
}
