/*
 * Stand-in for the sign-in SDK's half-way verdict, which the SDK's own library supplies in a game:
 * the game's answer to onHalfWayVerifySuccess.
 */
package com.dorsarix.fusion.auth;

public interface HalfWayVerifyResult {
    void verifyResult(boolean isSuccess);
}
