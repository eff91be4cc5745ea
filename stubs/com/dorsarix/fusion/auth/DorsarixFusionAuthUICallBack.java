/*
 * Stand-in for the sign-in SDK's page callback, which the SDK's own library supplies in a game:
 * called when the number-auth page is shown, with the model that offers the other-phone step.
 */
package com.dorsarix.fusion.auth;

import android.content.Context;

public interface DorsarixFusionAuthUICallBack {
    void onPhoneNumberVerifyUICustomView(Context context, String nodeName, FusionNumberAuthModel model);
}
