/*
 * Connects a Unity game to DorsarixFusionBusiness: the public static methods are the calls Unity
 * makes, each running its work on the current Unity activity's UI thread, and every SDK callback
 * is turned into a flat JSON string delivered with UnitySendMessage to a configurable game object
 * and method. initialize must come first, since it creates fusionBusiness and registers the
 * callback; the other calls report a bridge_error or do nothing while it is null. State lives in
 * static fields shared by all calls: the current template and phone number, pending half-way
 * verify results keyed by request id, and a token handoff guarded by TOKEN_LOCK, where
 * onSDKTokenUpdate blocks until Unity answers through provideUpdatedToken. UnityPlayer is reached
 * only through reflection.
 */
package com.dorsarix.fusion.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorsarix.fusion.auth.DorsarixFusionAuthCallBack;
import com.dorsarix.fusion.auth.DorsarixFusionAuthUICallBack;
import com.dorsarix.fusion.auth.DorsarixFusionBusiness;
import com.dorsarix.fusion.auth.DorsarixFusionLog;
import com.dorsarix.fusion.auth.HalfWayVerifyResult;
import com.dorsarix.fusion.auth.error.DorsarixFusionEvent;
import com.dorsarix.fusion.auth.token.DorsarixFusionAuthToken;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class FusionAuthUnityBridge {
    private static final String TAG = "FusionAuthUnityBridge";
    /**
     * Guards pendingUpdatedToken and is the monitor that waitForUpdatedToken waits on and that
     * provideUpdatedToken and destroyInternal notify.
     */
    private static final Object TOKEN_LOCK = new Object();
    /**
     * Shared by both id prefixes, so ids are unique across kinds: if the first token request is
     * token_1, a half-way event after it is halfway_2.
     */
    private static final AtomicInteger REQUEST_COUNTER = new AtomicInteger(1);
    /**
     * Holds each HalfWayVerifyResult from the SDK until Unity answers with resolveHalfWayVerify;
     * entries are removed on answer and all are dropped by destroyInternal.
     */
    private static final Map<String, HalfWayVerifyResult> HALF_WAY_VERIFY_RESULT_MAP =
            new ConcurrentHashMap<String, HalfWayVerifyResult>();
    /**
     * Longest time onSDKTokenUpdate blocks for a token, 60 seconds, before it hands the SDK an
     * empty token.
     */
    private static final long TOKEN_WAIT_TIMEOUT_MS = 60000L;

    private static DorsarixFusionBusiness fusionBusiness;
    /**
     * Target of UnitySendMessage; initialize replaces these defaults only with non-blank names.
     */
    private static String callbackGameObject = "FusionAuthManager";
    private static String callbackMethod = "OnNativeCallback";
    private static String currentTemplateId = "";
    private static String currentPhoneNumber = "";
    /**
     * Empty means no token has arrived yet; waitForUpdatedToken treats a blank value as still
     * pending.
     */
    private static String pendingUpdatedToken = "";
    /**
     * Object the SDK passed as the third argument of onPhoneNumberVerifyUICustomView, kept untyped
     * so otherPhoneLogin can be invoked on it by reflection.
     */
    private static Object currentNumberAuthModel;
    /**
     * Set when Unity asks for otherPhoneLogin before the model above exists, so the UI callback
     * can carry it out once the model arrives.
     */
    private static boolean pendingOtherPhoneLogin;

    private FusionAuthUnityBridge() {
    }

    public static void initialize(
            final String schemeCode,
            final String authToken,
            final String unityGameObjectName,
            final String unityCallbackMethodName,
            final String phoneNumber,
            final boolean useUMengSdk,
            final String uMengChannelId,
            final boolean logEnabled) {
        // Blank or null names keep the previous value, so a second initialize without names still
        // reports to the same target.
        callbackGameObject = isBlank(unityGameObjectName) ? callbackGameObject : unityGameObjectName;
        callbackMethod = isBlank(unityCallbackMethodName) ? callbackMethod : unityCallbackMethodName;
        // These fields are set right away on the calling thread, before the SDK setup that may be
        // posted to the UI thread.
        currentPhoneNumber = phoneNumber == null ? "" : phoneNumber;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier instance is torn down first, clearing pending tokens, verify results
                // and the template from the old session.
                destroyInternal(false);
                DorsarixFusionLog.setLogEnable(logEnabled);
                // A blank channel id is replaced by "unity".
                DorsarixFusionBusiness.useSDKSupplyUMSDK(useUMengSdk, isBlank(uMengChannelId) ? "unity" : uMengChannelId);

                Activity activity = getCurrentActivity();
                if (activity == null) {
                    // With no activity, fusionBusiness stays null after the teardown above, so
                    // isInitialized returns false.
                    sendBridgeError("initialize", "Unity currentActivity is null");
                    return;
                }

                fusionBusiness = new DorsarixFusionBusiness();
                fusionBusiness.initWithToken(activity, safe(schemeCode), buildAuthToken(authToken));
                fusionBusiness.setDorsarixFusionAuthCallBack(createAuthCallBack());
            }
        });
    }

    /**
     * Reads the static field without waiting for posted setup, so right after initialize returns
     * this can still be false when the work was queued to the UI thread.
     */
    public static boolean isInitialized() {
        return fusionBusiness != null;
    }

    /**
     * Returned later by onGetPhoneNumberForVerification; null is stored as an empty string.
     */
    public static void setCurrentPhoneNumber(String phoneNumber) {
        currentPhoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    public static void updateToken(final String authToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fusionBusiness == null) {
                    sendBridgeError("updateToken", "Fusion business is not initialized");
                    return;
                }
                fusionBusiness.updateToken(buildAuthToken(authToken));
            }
        });
    }

    public static void startSceneWithTemplateId(final String templateId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (fusionBusiness == null || activity == null) {
                    sendBridgeError("startSceneWithTemplateId", "Bridge is not ready");
                    return;
                }

                // A new scene starts with no number auth model and no queued other-phone request,
                // so a request from an earlier scene cannot fire on the new page.
                currentTemplateId = safe(templateId);
                currentNumberAuthModel = null;
                pendingOtherPhoneLogin = false;
                startSceneWithUiCallback(activity, currentTemplateId);
            }
        });
    }

    public static void continueSceneWithTemplateId(final String templateId, final boolean isDisableCurrentNumberAuth) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fusionBusiness == null) {
                    sendBridgeError("continueSceneWithTemplateId", "Fusion business is not initialized");
                    return;
                }
                fusionBusiness.continueSceneWithTemplateId(safe(templateId), isDisableCurrentNumberAuth);
            }
        });
    }

    public static void stopSceneWithTemplateId(final String templateId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other calls, stopping without an SDK instance is silent.
                if (fusionBusiness == null) {
                    return;
                }
                fusionBusiness.stopSceneWithTemplateId(safe(templateId));
            }
        });
    }

    public static void otherPhoneLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fusionBusiness == null) {
                    sendBridgeError("otherPhoneLogin", "Fusion business is not initialized");
                    return;
                }

                // The flag is set first; if the model is already known the call happens now and
                // clears it, otherwise the UI callback runs it when the model arrives.
                pendingOtherPhoneLogin = true;
                if (!tryInvokeOtherPhoneLogin()) {
                    Log.d(TAG, "otherPhoneLogin pending until FusionNumberAuthModel becomes available");
                }
            }
        });
    }

    public static void setAllPageOrientation(final int orientation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fusionBusiness == null) {
                    sendBridgeError("setAllPageOrientation", "Fusion business is not initialized");
                    return;
                }

                // Try the misspelled SDK method name first, then the correctly spelled one.
                try {
                    Method method = fusionBusiness.getClass().getMethod("setAllPageOrientaation", int.class);
                    method.invoke(fusionBusiness, orientation);
                } catch (NoSuchMethodException e) {
                    try {
                        Method fallback = fusionBusiness.getClass().getMethod("setAllPageOrientation", int.class);
                        fallback.invoke(fusionBusiness, orientation);
                    } catch (Exception ex) {
                        // Either a missing fallback or an exception from invoke is reported to
                        // Unity as a bridge_error.
                        sendBridgeError("setAllPageOrientation",
                                ex.getMessage() == null ? "unknown error" : ex.getMessage());
                    }
                } catch (Exception e) {
                    sendBridgeError("setAllPageOrientation",
                            e.getMessage() == null ? "unknown error" : e.getMessage());
                }
            }
        });
    }

    /**
     * Supplies the token awaited by {@code onSDKTokenUpdate} and wakes the waiting thread.
     */
    public static void provideUpdatedToken(String authToken) {
        synchronized (TOKEN_LOCK) {
            // Null becomes empty, which the waiter treats as not yet supplied, so it keeps waiting
            // until its deadline.
            pendingUpdatedToken = authToken == null ? "" : authToken;
            TOKEN_LOCK.notifyAll();
        }
    }

    public static void resolveHalfWayVerify(final String requestId, final boolean isSuccess) {
        // The entry is removed before use, so each request id can be answered once; a second
        // answer or an unknown id gives a bridge_error.
        final HalfWayVerifyResult verifyResult = HALF_WAY_VERIFY_RESULT_MAP.remove(requestId);
        if (verifyResult == null) {
            sendBridgeError("resolveHalfWayVerify", "No pending verify result for requestId=" + requestId);
            return;
        }

        // The verdict goes back to the SDK on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                verifyResult.verifyResult(isSuccess);
            }
        });
    }

    public static void destroy() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyInternal(true);
            }
        });
    }

    private static DorsarixFusionAuthCallBack createAuthCallBack() {
        return new DorsarixFusionAuthCallBack() {
            @Override
            public DorsarixFusionAuthToken onSDKTokenUpdate() {
                // Blocks whatever thread the SDK calls this on: Unity is told with a token_N
                // request id, then the thread waits up to 60 seconds for provideUpdatedToken, and
                // on timeout or interrupt an empty token is returned.
                final String requestId = nextRequestId("token");
                synchronized (TOKEN_LOCK) {
                    // Clearing before the event is sent means a reply that arrives right after
                    // sendEvent is kept rather than wiped.
                    pendingUpdatedToken = "";
                }
                sendEvent("sdk_token_update", requestId, currentTemplateId, null, null, null, null, null);
                return buildAuthToken(waitForUpdatedToken());
            }

            @Override
            public void onSDKTokenAuthSuccess() {
                sendEvent("sdk_token_auth_success", null, currentTemplateId, null, null, null, null, null);
            }

            @Override
            public void onSDKTokenAuthFailure(DorsarixFusionAuthToken token, DorsarixFusionEvent event) {
                sendEvent("sdk_token_auth_failure", null, currentTemplateId, null, null, null, event, token);
            }

            @Override
            public void onVerifySuccess(String token, String nodeName, DorsarixFusionEvent event) {
                sendEvent("verify_success", null, currentTemplateId, nodeName, token, null, event, null);
            }

            @Override
            public void onHalfWayVerifySuccess(String token, String nodeName, DorsarixFusionEvent event, HalfWayVerifyResult verifyResult) {
                final String requestId = nextRequestId("halfway");
                // The result is stored before Unity hears of it, so an answer sent back at once
                // still finds its entry.
                HALF_WAY_VERIFY_RESULT_MAP.put(requestId, verifyResult);
                sendEvent("half_way_verify_success", requestId, currentTemplateId, nodeName, token, null, event, null);
            }

            @Override
            public void onVerifyFailed(DorsarixFusionEvent event, String nodeName) {
                sendEvent("verify_failed", null, currentTemplateId, nodeName, null, null, event, null);
            }

            @Override
            public void onTemplateFinish(DorsarixFusionEvent event) {
                sendEvent("template_finish", null, currentTemplateId, null, null, null, event, null);
            }

            @Override
            public void onAuthEvent(DorsarixFusionEvent event) {
                sendEvent("auth_event", null, currentTemplateId, null, null, null, event, null);
            }

            @Override
            public String onGetPhoneNumberForVerification(String nodeName, DorsarixFusionEvent event) {
                // Reports and returns the number last set by initialize or setCurrentPhoneNumber,
                // an empty string when none was given.
                sendEvent("get_phone_number_for_verification", null, currentTemplateId, nodeName, null, currentPhoneNumber, event, null);
                return currentPhoneNumber;
            }

            @Override
            public void onVerifyInterrupt(DorsarixFusionEvent event) {
                sendEvent("verify_interrupt", null, currentTemplateId, null, null, null, event, null);
            }
        };
    }

    /**
     * Null becomes an empty token string, so the SDK always receives a token object.
     */
    private static DorsarixFusionAuthToken buildAuthToken(String authToken) {
        DorsarixFusionAuthToken token = new DorsarixFusionAuthToken();
        token.setAuthToken(authToken == null ? "" : authToken);
        return token;
    }

    private static String waitForUpdatedToken() {
        // The deadline is fixed once, so wakeups that still find a blank token only shorten the
        // remaining wait: after a wake at 20 s the next wait is about 40 s.
        long deadline = System.currentTimeMillis() + TOKEN_WAIT_TIMEOUT_MS;
        synchronized (TOKEN_LOCK) {
            while (isBlank(pendingUpdatedToken) && System.currentTimeMillis() < deadline) {
                long remaining = deadline - System.currentTimeMillis();
                // Guards against a zero wait, which Object.wait would treat as waiting with no
                // time limit.
                if (remaining <= 0L) {
                    break;
                }
                try {
                    TOKEN_LOCK.wait(remaining);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the current value, possibly empty, is
                    // returned at once.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            String token = pendingUpdatedToken;
            // Consumed here so the next token request starts empty.
            pendingUpdatedToken = "";
            return token == null ? "" : token;
        }
    }

    private static void destroyInternal(boolean sendDestroyed) {
        // Unanswered half-way results are dropped; waking waiters with an empty token makes a
        // blocked onSDKTokenUpdate re-check, and it keeps waiting until its deadline unless a
        // token arrives.
        HALF_WAY_VERIFY_RESULT_MAP.clear();
        synchronized (TOKEN_LOCK) {
            pendingUpdatedToken = "";
            TOKEN_LOCK.notifyAll();
        }
        currentNumberAuthModel = null;
        pendingOtherPhoneLogin = false;

        if (fusionBusiness != null) {
            fusionBusiness.destory();
            fusionBusiness = null;
        }
        if (sendDestroyed) {
            sendEvent("destroyed", null, currentTemplateId, null, null, null, null, null);
        }
        currentTemplateId = "";
    }

    /**
     * Looks up the overload taking a UI callback by reflection; when the SDK class lacks it, the
     * plain two-argument start is used, so no number auth model is ever captured and
     * otherPhoneLogin stays pending.
     */
    private static void startSceneWithUiCallback(Activity activity, String templateId) {
        try {
            Method method = fusionBusiness.getClass().getMethod(
                    "startSceneWithTemplateId",
                    Context.class,
                    String.class,
                    DorsarixFusionAuthUICallBack.class
            );
            method.invoke(fusionBusiness, activity, templateId, buildUiCallback());
        } catch (NoSuchMethodException e) {
            fusionBusiness.startSceneWithTemplateId(activity, templateId);
        } catch (Exception e) {
            // Exceptions thrown inside the SDK arrive wrapped by Method.invoke and are reported as
            // bridge_error, with "unknown error" when the message is null.
            sendBridgeError(
                    "startSceneWithTemplateId",
                    e.getMessage() == null ? "unknown error" : e.getMessage()
            );
        }
    }

    private static DorsarixFusionAuthUICallBack buildUiCallback() {
        // Captures the number auth model passed to the custom view callback so otherPhoneLogin can be invoked on it.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method == null) {
                    return null;
                }

                // Only this method is acted on; any other call through the proxy is ignored and
                // returns null.
                if ("onPhoneNumberVerifyUICustomView".equals(method.getName())
                        && args != null
                        && args.length >= 3) {
                    // The model is the third argument; a pending otherPhoneLogin request is
                    // carried out as soon as it is captured.
                    currentNumberAuthModel = args[2];
                    if (pendingOtherPhoneLogin) {
                        tryInvokeOtherPhoneLogin();
                    }
                }
                return null;
            }
        };

        // A dynamic proxy implements the interface without naming its methods here.
        return (DorsarixFusionAuthUICallBack) Proxy.newProxyInstance(
                DorsarixFusionAuthUICallBack.class.getClassLoader(),
                new Class<?>[]{DorsarixFusionAuthUICallBack.class},
                handler
        );
    }

    private static boolean tryInvokeOtherPhoneLogin() {
        if (currentNumberAuthModel == null) {
            return false;
        }

        try {
            // Found by name with no parameters on the model's runtime class; the pending flag is
            // cleared only on success, so after a failure the next captured model retries.
            Method method = currentNumberAuthModel.getClass().getMethod("otherPhoneLogin");
            method.invoke(currentNumberAuthModel);
            pendingOtherPhoneLogin = false;
            return true;
        } catch (Exception e) {
            sendBridgeError("otherPhoneLogin", e.getMessage() == null ? "unknown error" : e.getMessage());
            return false;
        }
    }

    /**
     * Same eleven keys as sendEvent, so Unity can parse both with one shape; only type, templateId
     * and errorMsg carry values.
     */
    private static void sendBridgeError(String operation, String message) {
        Log.e(TAG, operation + ": " + message);
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "bridge_error");
            payload.put("requestId", "");
            payload.put("templateId", currentTemplateId);
            payload.put("nodeName", "");
            payload.put("token", "");
            payload.put("phoneNumber", "");
            payload.put("failToken", "");
            payload.put("errorCode", "");
            payload.put("errorMsg", operation + ": " + message);
            payload.put("carrierFailedResultData", "");
            payload.put("rawEvent", "");
        } catch (JSONException ignore) {
        }
        sendToUnity(payload.toString());
    }

    private static void sendEvent(
            String type,
            String requestId,
            String templateId,
            String nodeName,
            String token,
            String phoneNumber,
            DorsarixFusionEvent event,
            DorsarixFusionAuthToken failToken) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", safe(type));
            payload.put("requestId", safe(requestId));
            payload.put("templateId", safe(templateId));
            payload.put("nodeName", safe(nodeName));
            payload.put("token", safe(token));
            payload.put("phoneNumber", safe(phoneNumber));
            // Token and event objects are sent as their toString text, while the event's error
            // fields are copied out separately, with nulls as empty strings.
            payload.put("failToken", failToken == null ? "" : String.valueOf(failToken));
            payload.put("errorCode", event == null ? "" : safe(event.getErrorCode()));
            payload.put("errorMsg", event == null ? "" : safe(event.getErrorMsg()));
            payload.put("carrierFailedResultData", event == null ? "" : safe(event.getCarrierFailedResultData()));
            payload.put("rawEvent", event == null ? "" : String.valueOf(event));
        } catch (JSONException e) {
            // If building fails partway, the keys put so far are still sent.
            Log.e(TAG, "Failed to build callback payload", e);
        }

        sendToUnity(payload.toString());
    }

    private static void sendToUnity(String payload) {
        try {
            // Looked up by name each time, so the bridge builds without the Unity classes; when
            // they are absent the payload is logged as an error and dropped.
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = unityPlayerClass.getMethod(
                    "UnitySendMessage",
                    String.class,
                    String.class,
                    String.class
            );
            // UnitySendMessage is static, so the receiver is null.
            sendMessage.invoke(null, callbackGameObject, callbackMethod, payload);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message to Unity", e);
        }
    }

    private static Activity getCurrentActivity() {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivityField = unityPlayerClass.getField("currentActivity");
            Object value = currentActivityField.get(null);
            // A null or non-Activity value yields null, which callers treat as not ready.
            if (value instanceof Activity) {
                return (Activity) value;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get Unity currentActivity", e);
        }
        return null;
    }

    private static void runOnUiThread(final Runnable runnable) {
        final Activity activity = getCurrentActivity();
        // Without an activity the work runs on the calling thread.
        if (activity == null) {
            runnable.run();
            return;
        }

        // Already on the activity's main thread the work runs synchronously; from other threads it
        // is posted and runs later.
        if (Thread.currentThread() == activity.getMainLooper().getThread()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    private static String nextRequestId(String prefix) {
        // The counter starts at 1, so the very first id is token_1 or halfway_1.
        return prefix + "_" + REQUEST_COUNTER.getAndIncrement();
    }

    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, so "  " keeps the default callback names.
        return TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim());
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
