/*
 * Stand-in for the sign-in SDK's event, which the SDK's own library supplies in a game: an error
 * code, a message and carrier data, all shown by toString, which the bridge sends as rawEvent.
 */
package com.dorsarix.fusion.auth.error;

public class DorsarixFusionEvent {
    private final String errorCode;
    private final String errorMsg;
    private final String carrierFailedResultData;

    public DorsarixFusionEvent(String errorCode, String errorMsg, String carrierFailedResultData) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.carrierFailedResultData = carrierFailedResultData;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getCarrierFailedResultData() {
        return carrierFailedResultData;
    }

    @Override
    public String toString() {
        return "DorsarixFusionEvent{errorCode=" + errorCode + ", errorMsg=" + errorMsg
                + ", carrierFailedResultData=" + carrierFailedResultData + "}";
    }
}
