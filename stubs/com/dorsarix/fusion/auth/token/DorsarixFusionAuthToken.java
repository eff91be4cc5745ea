/*
 * Stand-in for the sign-in SDK's token, which the SDK's own library supplies in a game: the text
 * the game hands over, shown by toString, which the bridge sends to Unity as failToken.
 */
package com.dorsarix.fusion.auth.token;

public class DorsarixFusionAuthToken {
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public String toString() {
        return "DorsarixFusionAuthToken{authToken=" + authToken + "}";
    }
}
