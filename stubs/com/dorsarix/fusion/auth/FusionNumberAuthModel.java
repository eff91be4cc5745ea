/*
 * Stand-in for the sign-in SDK's public number-auth model, which the SDK's own library supplies in
 * a game: otherPhoneLogin leaves the number-auth page for the other-phone step.
 */
package com.dorsarix.fusion.auth;

public class FusionNumberAuthModel {
    private final DorsarixFusionBusiness business;

    FusionNumberAuthModel(DorsarixFusionBusiness business) {
        this.business = business;
    }

    public void otherPhoneLogin() {
        business.otherPhoneLogin();
    }
}
