/*
 * These tests drive FusionAuthUnityBridge through its static entry points, as Unity's C# does.
 * They check the JSON payloads sent back, read from UnityPlayer.MESSAGES, where each entry is
 * {gameObject, method, payload}. The bridge keeps static state: the SDK object, the reply target,
 * the phone number and the open half-way request ids. For that reason setUp supplies a fresh
 * current activity, and tearDown destroys the bridge and clears the messages so that tests stay
 * independent. Page events arrive on a later main-looper turn and token requests come from a
 * worker thread, so tests either idle the main looper or poll with last before asserting.
 */
package com.dorsarix.fusion.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.dorsarix.fusion.auth.DorsarixFusionBusiness;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the bridge as Unity's C# does and reads what the UnityPlayer stand-in received. */
@RunWith(RobolectricTestRunner.class)
public class FusionAuthUnityBridgeTest {

    @Before
    public void setUp() {
        // The bridge takes its activity from UnityPlayer.currentActivity, so each test starts with
        // a created activity there. The test without a current activity clears it again.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.MESSAGES.clear();
    }

    @After
    public void tearDown() {
        // destroy resets the bridge's static state. Without it, isInitialized and the SDK callback
        // would carry over into the next test.
        FusionAuthUnityBridge.destroy();
        UnityPlayer.currentActivity = null;
        UnityPlayer.MESSAGES.clear();
    }

    private static void initialize(String token, String phoneNumber) {
        // Only the token and the phone number vary. Every call replies to AuthObject.OnAuth with
        // scheme "scheme", and both boolean flags are false with an empty string between them.
        FusionAuthUnityBridge.initialize("scheme", token, "AuthObject", "OnAuth", phoneNumber, false, "", false);
    }

    private static void startScene(String templateId) {
        FusionAuthUnityBridge.startSceneWithTemplateId(templateId);
        // The number-auth page is posted to the main looper. Idling it here delivers auth_event
        // before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<JSONObject> messages() throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (String[] message : UnityPlayer.MESSAGES) {
            // Index 2 is the JSON payload; indexes 0 and 1 are the target object and method.
            result.add(new JSONObject(message[2]));
        }
        return result;
    }

    private static List<String> types() throws Exception {
        List<String> result = new ArrayList<String>();
        for (JSONObject message : messages()) {
            result.add(message.getString("type"));
        }
        return result;
    }

    /** The last message of the given type, waiting for it when it comes from the SDK's worker thread. */
    private static JSONObject last(String type) throws Exception {
        // Polls for up to ten seconds in 20 ms steps and scans newest first, because token
        // messages come from another thread. On timeout the error lists every type received so
        // far.
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            List<JSONObject> all = messages();
            for (int i = all.size() - 1; i >= 0; i--) {
                if (type.equals(all.get(i).getString("type"))) {
                    return all.get(i);
                }
            }
            Thread.sleep(20L);
        }
        throw new AssertionError("no " + type + " in " + types());
    }

    /**
     * Runs initialize, the scene and the other-phone login, then returns the
     * half_way_verify_success payload. Its requestId and token are what the resolve tests answer
     * with.
     */
    private static JSONObject halfWayVerified(String phoneNumber) throws Exception {
        initialize("token", phoneNumber);
        startScene("tpl");
        FusionAuthUnityBridge.otherPhoneLogin();
        return last("half_way_verify_success");
    }

    @Test
    public void initializeChecksTheTokenAndReportsToTheGivenTarget() throws Exception {
        initialize("token", "");

        assertTrue(FusionAuthUnityBridge.isInitialized());
        assertEquals(Arrays.asList("sdk_token_auth_success"), types());
        String[] message = UnityPlayer.MESSAGES.get(0);
        assertEquals("AuthObject", message[0]);
        assertEquals("OnAuth", message[1]);
        // 11 is the key count every payload must have. Adding or dropping a key fails here and in
        // the destroy test.
        assertEquals(11, messages().get(0).length());
    }

    @Test
    public void updateTokenHandsTheTokenToTheSdk() throws Exception {
        initialize("token", "");
        // Clearing here leaves only the messages that updateToken itself causes.
        UnityPlayer.MESSAGES.clear();

        FusionAuthUnityBridge.updateToken("renewed");

        assertEquals(Arrays.asList("sdk_token_auth_success"), types());
    }

    @Test
    public void provideUpdatedTokenAnswersTheSdkTokenRequest() throws Exception {
        // With a blank token the SDK asks for a new one, and the bridge reports that as
        // sdk_token_update with a request id starting with token_.
        initialize("", "");
        JSONObject request = last("sdk_token_update");
        assertTrue(request.getString("requestId").startsWith("token_"));

        // Answers the open token request. The outcome comes from the worker thread, so last has to
        // poll for it.
        FusionAuthUnityBridge.provideUpdatedToken("fresh");

        last("sdk_token_auth_success");
        assertFalse(types().contains("sdk_token_auth_failure"));
    }

    @Test
    public void startSceneWithTemplateIdShowsTheNumberAuthPage() throws Exception {
        initialize("token", "");

        startScene("tpl");

        JSONObject event = last("auth_event");
        assertEquals("tpl", event.getString("templateId"));
        assertEquals("page_show", event.getString("errorCode"));
        assertTrue(event.getString("rawEvent").contains("number auth page of tpl"));
    }

    @Test
    public void otherPhoneLoginVerifiesTheCurrentNumberHalfWay() throws Exception {
        // The number given to initialize is what the bridge hands the SDK when it asks for one,
        // and it is echoed in get_phone_number_for_verification.
        JSONObject halfWay = halfWayVerified("13800000000");

        assertEquals("13800000000", last("get_phone_number_for_verification").getString("phoneNumber"));
        assertTrue(halfWay.getString("requestId").startsWith("halfway_"));
        assertEquals("other_phone", halfWay.getString("nodeName"));
        assertFalse(halfWay.getString("token").isEmpty());
    }

    @Test
    public void setCurrentPhoneNumberReplacesTheNumberFromInitialize() throws Exception {
        initialize("token", "111");
        // This is set after initialize but before the scene starts, so the later request must see
        // 222 and not 111.
        FusionAuthUnityBridge.setCurrentPhoneNumber("222");
        startScene("tpl");

        FusionAuthUnityBridge.otherPhoneLogin();

        assertEquals("222", last("get_phone_number_for_verification").getString("phoneNumber"));
    }

    @Test
    public void resolveHalfWayVerifyGivesTheVerdictToTheSdk() throws Exception {
        JSONObject halfWay = halfWayVerified("13800000000");

        // true approves the result. The token in verify_success must equal the half-way token, and
        // template_finish must be the last message.
        FusionAuthUnityBridge.resolveHalfWayVerify(halfWay.getString("requestId"), true);

        assertEquals(halfWay.getString("token"), last("verify_success").getString("token"));
        assertEquals("template_finish", types().get(types().size() - 1));
    }

    @Test
    public void resolveHalfWayVerifyAnswersEachKnownRequestOnce() throws Exception {
        String requestId = halfWayVerified("13800000000").getString("requestId");
        // The first resolve, a rejection, uses up the request id. Resolving that id again, or an
        // id that was never issued, must each give a bridge_error, and the first of these errors
        // names the id.
        FusionAuthUnityBridge.resolveHalfWayVerify(requestId, false);
        assertEquals("verify_rejected", last("verify_failed").getString("errorCode"));
        UnityPlayer.MESSAGES.clear();

        FusionAuthUnityBridge.resolveHalfWayVerify(requestId, true);
        FusionAuthUnityBridge.resolveHalfWayVerify("halfway_unknown", true);

        assertEquals(Arrays.asList("bridge_error", "bridge_error"), types());
        assertEquals("resolveHalfWayVerify: No pending verify result for requestId=" + requestId,
                messages().get(0).getString("errorMsg"));
    }

    @Test
    public void continueSceneWithTemplateIdShowsThePageOrGoesToTheOtherPhoneStep() throws Exception {
        initialize("token", "13800000000");
        startScene("tpl");
        UnityPlayer.MESSAGES.clear();

        // With number auth still enabled the page is shown again on the next main-loop turn,
        // giving exactly one auth_event.
        FusionAuthUnityBridge.continueSceneWithTemplateId("tpl", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("auth_event"), types());

        // With true the other-phone step runs at once, without idling. The earlier auth_event is
        // still listed because MESSAGES was not cleared in between.
        FusionAuthUnityBridge.continueSceneWithTemplateId("tpl", true);
        assertEquals(Arrays.asList("auth_event", "get_phone_number_for_verification", "half_way_verify_success"), types());
    }

    @Test
    public void stopSceneWithTemplateIdInterruptsTheVerification() throws Exception {
        initialize("token", "");
        startScene("tpl");

        FusionAuthUnityBridge.stopSceneWithTemplateId("tpl");

        assertEquals("scene_stopped", last("verify_interrupt").getString("errorCode"));
    }

    @Test
    public void setAllPageOrientationReachesTheSdk() throws Exception {
        initialize("token", "");

        FusionAuthUnityBridge.setAllPageOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The bridge has no getter for its SDK object, so the static field fusionBusiness is read
        // by reflection. Renaming that field breaks this test.
        Field field = FusionAuthUnityBridge.class.getDeclaredField("fusionBusiness");
        field.setAccessible(true);
        DorsarixFusionBusiness business = (DorsarixFusionBusiness) field.get(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, business.getAllPageOrientation());
        assertFalse(types().contains("bridge_error"));
    }

    @Test
    public void destroyTellsUnityWhichSceneEnded() throws Exception {
        initialize("token", "");
        startScene("tpl");

        FusionAuthUnityBridge.destroy();

        assertFalse(FusionAuthUnityBridge.isInitialized());
        JSONObject destroyed = last("destroyed");
        assertEquals("tpl", destroyed.getString("templateId"));
        // The destroyed payload also carries the 11 keys, and it names the scene that was running.
        assertEquals(11, destroyed.length());
    }

    @Test
    public void otherPhoneLoginWaitsForTheNumberAuthModel() throws Exception {
        initialize("token", "13800000000");
        // There is no idle after starting, so the page and its number-auth model do not exist yet
        // when otherPhoneLogin is called.
        FusionAuthUnityBridge.startSceneWithTemplateId("tpl");

        FusionAuthUnityBridge.otherPhoneLogin();
        // The bridge must hold the call instead of failing it. Nothing is sent until the looper
        // runs, and then the whole sequence arrives in order.
        assertFalse(types().contains("get_phone_number_for_verification"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("sdk_token_auth_success", "auth_event",
                "get_phone_number_for_verification", "half_way_verify_success"), types());
    }

    @Test
    public void callsBeforeInitializeGiveBridgeErrorsButStopStaysSilent() throws Exception {
        FusionAuthUnityBridge.updateToken("token");
        FusionAuthUnityBridge.startSceneWithTemplateId("tpl");
        FusionAuthUnityBridge.continueSceneWithTemplateId("tpl", false);
        FusionAuthUnityBridge.otherPhoneLogin();
        FusionAuthUnityBridge.setAllPageOrientation(0);
        FusionAuthUnityBridge.stopSceneWithTemplateId("tpl");

        // Each call made before initialize must give one bridge_error whose errorMsg starts with
        // the operation name and a colon. split keeps the text before the first colon.
        List<String> operations = new ArrayList<String>();
        for (JSONObject message : messages()) {
            assertEquals("bridge_error", message.getString("type"));
            operations.add(message.getString("errorMsg").split(":")[0]);
        }
        // Six calls give five errors, because stopSceneWithTemplateId sends nothing.
        assertEquals(Arrays.asList("updateToken", "startSceneWithTemplateId", "continueSceneWithTemplateId",
                "otherPhoneLogin", "setAllPageOrientation"), operations);
    }

    @Test
    public void initializeWithoutACurrentActivityStaysUninitialized() throws Exception {
        // This clears the activity that setUp placed there, so initialize has no activity to use.
        UnityPlayer.currentActivity = null;

        initialize("token", "");

        assertFalse(FusionAuthUnityBridge.isInitialized());
        assertEquals("initialize: Unity currentActivity is null", last("bridge_error").getString("errorMsg"));
    }

    @Test
    public void blankCallbackNamesKeepThePreviousTarget() throws Exception {
        initialize("token", "");
        UnityPlayer.MESSAGES.clear();

        // A whitespace-only object name and a null method keep AuthObject and OnAuth from the
        // first initialize, so the reply to this call still goes there.
        FusionAuthUnityBridge.initialize("scheme", "token", "  ", null, "", false, "", false);

        String[] message = UnityPlayer.MESSAGES.get(0);
        assertEquals("AuthObject", message[0]);
        assertEquals("OnAuth", message[1]);
    }
}
