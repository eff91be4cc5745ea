/*
 * Stand-in for the sign-in SDK's callback, which the SDK's own library supplies in a game: every
 * step of the sign-in flow that DorsarixFusionBusiness reports.
 */
package com.dorsarix.fusion.auth;

import com.dorsarix.fusion.auth.error.DorsarixFusionEvent;
import com.dorsarix.fusion.auth.token.DorsarixFusionAuthToken;

public interface DorsarixFusionAuthCallBack {
    DorsarixFusionAuthToken onSDKTokenUpdate();

    void onSDKTokenAuthSuccess();

    void onSDKTokenAuthFailure(DorsarixFusionAuthToken token, DorsarixFusionEvent event);

    void onVerifySuccess(String token, String nodeName, DorsarixFusionEvent event);

    void onHalfWayVerifySuccess(String token, String nodeName, DorsarixFusionEvent event, HalfWayVerifyResult verifyResult);

    void onVerifyFailed(DorsarixFusionEvent event, String nodeName);

    void onTemplateFinish(DorsarixFusionEvent event);

    void onAuthEvent(DorsarixFusionEvent event);

    String onGetPhoneNumberForVerification(String nodeName, DorsarixFusionEvent event);

    void onVerifyInterrupt(DorsarixFusionEvent event);
}
