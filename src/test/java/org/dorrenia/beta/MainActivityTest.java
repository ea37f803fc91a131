/*
 * Checks that a launched MainActivity shows a JavaScript-enabled WebView as its whole content and
 * loads the chat origin's root page.
 */
package org.dorrenia.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host: Robolectric launches MainActivity as Android would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensTheChat() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        // The content frame's first child is the WebView passed to setContentView.
        assertEquals(activity.web, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("https://chat.dorrenia.org/", shadowOf(activity.web).getLastLoadedUrl());
    }
}
