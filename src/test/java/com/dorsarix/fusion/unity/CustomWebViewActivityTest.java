/*
 * Robolectric tests that start CustomWebViewActivity from an intent and inspect the view tree it
 * builds. The helpers find views by child index: the content root's first child is a group whose
 * child 0 is a header group, with the title at index 1, and whose child 1 is the WebView. Any
 * change to that layout order breaks every test here. The cases cover the url, name and
 * orientation extras, the defaults when no extras are given, and back presses that step through
 * WebView history before the activity finishes.
 */
package com.dorsarix.fusion.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewActivityTest {

    private static CustomWebViewActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the page load has
        // already been issued when a test reads the shadow.
        return Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup().get();
    }

    private static ViewGroup content(CustomWebViewActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (ViewGroup) root.getChildAt(0);
    }

    private static WebView webView(CustomWebViewActivity activity) {
        return (WebView) content(activity).getChildAt(1);
    }

    @Test
    public void showsThePageNamedByTheExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class)
                .putExtra("url", "https://example.com/terms")
                .putExtra("name", "Terms")
                .putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        CustomWebViewActivity activity = open(intent);

        // The header is child 0 of the content group, and the title is its child at index 1. Child
        // 0 of the header is not checked.
        TextView title = (TextView) ((ViewGroup) content(activity).getChildAt(0)).getChildAt(1);
        assertEquals("Terms", title.getText().toString());
        assertEquals("https://example.com/terms", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void withoutExtrasLoadsABlankPageInPortrait() {
        // The intent carries no extras at all, so the assertions pin the fallbacks: about:blank
        // and portrait.
        CustomWebViewActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class));

        assertEquals("about:blank", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void backWalksTheWebViewHistoryBeforeClosing() {
        CustomWebViewActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class)
                .putExtra("url", "https://example.com/first"));
        // Two history entries are pushed through the shadow so that the first back press has a
        // page to go back to.
        shadowOf(webView(activity)).pushEntryToHistory("https://example.com/first");
        shadowOf(webView(activity)).pushEntryToHistory("https://example.com/second");

        // The first press must become exactly one goBack on the WebView and leave the activity
        // open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The shadow now sits at its first entry, so there is nothing left to go back to and the
        // press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
