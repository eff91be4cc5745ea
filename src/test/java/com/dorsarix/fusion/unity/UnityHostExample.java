/*
 * Plays the Unity game's part, which Unity itself does in a game: it sets the current activity,
 * calls the bridge as a C# script would with values from -Dexample.* properties, answers what the
 * bridge asks (as the game's callback method would), then opens the web page by an intent. The
 * UnityPlayer stand-in prints every message as it arrives. Started by the README's start command.
 */
package com.dorsarix.fusion.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * It runs under Robolectric only so that Android classes and a main looper exist. It asserts
 * nothing and only prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * This is the index of the next MESSAGES entry answer() has not yet read. It persists across
     * calls, so each message is handled once.
     */
    private int answered;

    /**
     * For example, property("token", "") reads -Dexample.token and gives "" when that property is
     * unset.
     */
    private static String property(String name, String fallback) {
        return System.getProperty("example." + name, fallback);
    }

    /** The game's callback method: answers token and half-way requests until the bridge goes quiet. */
    private void answer() throws Exception {
        // Runs until 300 ms pass with no new message, because each handled message restarts the
        // timer. The main looper is idled every round so that posted page events arrive. Replies
        // sent here may cause new messages, which later rounds pick up.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300L) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answered == UnityPlayer.MESSAGES.size()) {
                Thread.sleep(20L);
                continue;
            }
            // Messages of any other type are only read and skipped.
            JSONObject message = new JSONObject(UnityPlayer.MESSAGES.get(answered++)[2]);
            if ("sdk_token_update".equals(message.getString("type"))) {
                FusionAuthUnityBridge.provideUpdatedToken(property("updatedToken", "token-from-game"));
            } else if ("half_way_verify_success".equals(message.getString("type"))) {
                // The verdict goes through Boolean.parseBoolean, so any value other than "true"
                // (case ignored) rejects the number.
                FusionAuthUnityBridge.resolveHalfWayVerify(message.getString("requestId"),
                        Boolean.parseBoolean(property("verdict", "true")));
            }
            quietSince = System.currentTimeMillis();
        }
    }

    @Test
    public void playTheGamesPart() throws Exception {
        ShadowLog.stream = System.out;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = host;
        String templateId = property("template", "login");

        FusionAuthUnityBridge.initialize(property("scheme", "demo-scheme"), property("token", ""),
                "FusionAuthManager", "OnNativeCallback", property("phone", "13800000000"),
                Boolean.parseBoolean(property("umeng", "false")), property("channel", "unity"),
                Boolean.parseBoolean(property("log", "true")));
        // Drains what initialize sends, answering a token request if one arrives.
        answer();
        // The default 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
        FusionAuthUnityBridge.setAllPageOrientation(Integer.parseInt(property("orientation", "1")));
        FusionAuthUnityBridge.startSceneWithTemplateId(templateId);
        // This is called before the looper is idled, so the bridge has to hold it until the page's
        // model exists. The answer() that follows idles the looper and resolves the half-way
        // request.
        FusionAuthUnityBridge.otherPhoneLogin();
        answer();
        FusionAuthUnityBridge.continueSceneWithTemplateId(templateId,
                Boolean.parseBoolean(property("disableNumberAuth", "false")));
        answer();
        FusionAuthUnityBridge.stopSceneWithTemplateId(templateId);
        FusionAuthUnityBridge.destroy();
        // Collects the messages caused by stop and destroy.
        answer();

        Intent intent = new Intent(host, CustomWebViewActivity.class)
                .putExtra("url", property("url", "https://example.com/privacy"))
                .putExtra("name", property("name", "Privacy"))
                .putExtra("orientation", Integer.parseInt(property("pageOrientation", "1")));
        // Opens the page as the activity test does and reads the title, url and orientation by the
        // same child indexes.
        CustomWebViewActivity page = Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("page title: " + ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText());
        System.out.println("page url: " + shadowOf((WebView) content.getChildAt(1)).getLastLoadedUrl());
        System.out.println("page orientation: " + page.getRequestedOrientation());
        page.onBackPressed();
        System.out.println("page closed by back: " + page.isFinishing());
    }
}
