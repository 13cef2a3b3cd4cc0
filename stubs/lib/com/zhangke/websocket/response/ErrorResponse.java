// Stand-in for com.zhangke.websocket (WebSocket manager library), which no registry serves:
// describes a message that could not be sent.
package com.zhangke.websocket.response;

public class ErrorResponse {

    private final String requestData;
    private final Throwable cause;

    public ErrorResponse(String requestData, Throwable cause) {
        this.requestData = requestData;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "ErrorResponse{requestData=" + requestData + ", cause=" + cause + "}";
    }
}
