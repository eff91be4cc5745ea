/*
 * Stand-in for the sign-in SDK's entry point, which the SDK's own library supplies in a game. It
 * runs one plain flow with the values the bridge hands it, so that every callback is reached:
 * a token is checked once the callback is set or when it is updated (a blank one is asked for
 * again through onSDKTokenUpdate on a worker thread); a scene shows the number-auth page on the
 * next turn of the main loop; the model's otherPhoneLogin asks for a phone number and verifies it
 * half way, and the game's verdict ends the template. No carrier or server is reached.
 */
package com.dorsarix.fusion.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorsarix.fusion.auth.error.DorsarixFusionEvent;
import com.dorsarix.fusion.auth.token.DorsarixFusionAuthToken;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DorsarixFusionBusiness {
    static final String NUMBER_AUTH_NODE = "number_auth";
    static final String OTHER_PHONE_NODE = "other_phone";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private String schemeCode = "";
    private String templateId = "";
    private int allPageOrientation;
    private volatile DorsarixFusionAuthToken authToken;
    private volatile DorsarixFusionAuthCallBack callBack;
    private DorsarixFusionAuthUICallBack uiCallBack;

    public static void useSDKSupplyUMSDK(boolean useUMSDK, String uMengChannelId) {
        DorsarixFusionLog.d("UMeng SDK supplied: " + useUMSDK + ", channel " + uMengChannelId);
    }

    public void initWithToken(Context context, String schemeCode, DorsarixFusionAuthToken token) {
        this.context = context;
        this.schemeCode = schemeCode;
        this.authToken = token;
        DorsarixFusionLog.d("init with scheme " + schemeCode);
    }

    public void setDorsarixFusionAuthCallBack(DorsarixFusionAuthCallBack callBack) {
        this.callBack = callBack;
        checkToken(authToken);
    }

    public void updateToken(DorsarixFusionAuthToken token) {
        authToken = token;
        checkToken(token);
    }

    public void startSceneWithTemplateId(Context context, String templateId) {
        startSceneWithTemplateId(context, templateId, null);
    }

    public void startSceneWithTemplateId(Context context, String templateId, DorsarixFusionAuthUICallBack uiCallBack) {
        this.context = context;
        this.templateId = templateId;
        this.uiCallBack = uiCallBack;
        showNumberAuthPage();
    }

    public void continueSceneWithTemplateId(String templateId, boolean isDisableCurrentNumberAuth) {
        this.templateId = templateId;
        if (isDisableCurrentNumberAuth) {
            otherPhoneLogin();
        } else {
            showNumberAuthPage();
        }
    }

    public void stopSceneWithTemplateId(String templateId) {
        DorsarixFusionAuthCallBack cb = callBack;
        if (cb != null) {
            cb.onVerifyInterrupt(new DorsarixFusionEvent("scene_stopped", "scene " + templateId + " stopped", ""));
        }
    }

    public void setAllPageOrientation(int orientation) {
        allPageOrientation = orientation;
        DorsarixFusionLog.d("page orientation " + orientation);
    }

    public int getAllPageOrientation() {
        return allPageOrientation;
    }

    public void destory() {
        DorsarixFusionLog.d("destroyed, scene " + templateId);
        templateId = "";
        uiCallBack = null;
        callBack = null;
    }

    private void checkToken(DorsarixFusionAuthToken token) {
        final DorsarixFusionAuthCallBack cb = callBack;
        if (cb == null) {
            return;
        }
        if (!isBlank(token)) {
            cb.onSDKTokenAuthSuccess();
            return;
        }
        // A blank token is asked for again; the callback may block until the game answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DorsarixFusionAuthToken updated = cb.onSDKTokenUpdate();
                if (callBack != cb) {
                    return;
                }
                if (isBlank(updated)) {
                    cb.onSDKTokenAuthFailure(updated, new DorsarixFusionEvent("token_blank",
                            "no token for scheme " + schemeCode, ""));
                } else {
                    authToken = updated;
                    cb.onSDKTokenAuthSuccess();
                }
            }
        }, "fusion-token-update").start();
    }

    private void showNumberAuthPage() {
        final DorsarixFusionAuthCallBack cb = callBack;
        final DorsarixFusionAuthUICallBack ui = uiCallBack;
        final String shownTemplateId = templateId;
        // The page comes up on a later turn of the main loop, as an activity would.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cb == null || callBack != cb) {
                    return;
                }
                cb.onAuthEvent(new DorsarixFusionEvent("page_show", "number auth page of " + shownTemplateId, ""));
                if (ui != null) {
                    ui.onPhoneNumberVerifyUICustomView(context, NUMBER_AUTH_NODE, new FusionNumberAuthModel(DorsarixFusionBusiness.this));
                }
            }
        });
    }

    void otherPhoneLogin() {
        final DorsarixFusionAuthCallBack cb = callBack;
        if (cb == null) {
            return;
        }
        final String phoneNumber = cb.onGetPhoneNumberForVerification(OTHER_PHONE_NODE,
                new DorsarixFusionEvent("phone_number_request", "phone number for " + templateId, ""));
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            cb.onVerifyFailed(new DorsarixFusionEvent("phone_number_blank", "no phone number given", ""), OTHER_PHONE_NODE);
            return;
        }
        final String token = UUID.nameUUIDFromBytes((schemeCode + "|" + templateId + "|" + phoneNumber)
                .getBytes(StandardCharsets.UTF_8)).toString();
        DorsarixFusionLog.d("half way verified " + phoneNumber);
        cb.onHalfWayVerifySuccess(token, OTHER_PHONE_NODE,
                new DorsarixFusionEvent("half_way_verify", "number " + phoneNumber + " awaits the verdict", ""),
                new HalfWayVerifyResult() {
                    @Override
                    public void verifyResult(boolean isSuccess) {
                        if (callBack != cb) {
                            return;
                        }
                        if (isSuccess) {
                            cb.onVerifySuccess(token, OTHER_PHONE_NODE,
                                    new DorsarixFusionEvent("verify_success", "number " + phoneNumber + " verified", ""));
                        } else {
                            cb.onVerifyFailed(new DorsarixFusionEvent("verify_rejected",
                                    "number " + phoneNumber + " rejected", phoneNumber), OTHER_PHONE_NODE);
                        }
                        cb.onTemplateFinish(new DorsarixFusionEvent("template_finish", "template " + templateId + " finished", ""));
                    }
                });
    }

    private static boolean isBlank(DorsarixFusionAuthToken token) {
        return token == null || token.getAuthToken() == null || token.getAuthToken().trim().isEmpty();
    }
}
