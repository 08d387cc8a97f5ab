package com.taltelix.util;

/**
 * Callback for an HTTP request. Implement this abstract class and pass
 * an instance to the request.
 */
public abstract class HttpCallback {

    /**
     * Instantiates a new Callback http request.
     */
    public HttpCallback() {
    }

    /**
     * Processing in case of success.
     *
     * @param reqCode the request code.
     * @param response the response string.
     */
    public abstract void onSuccess(int reqCode, String response);

    /**
     * Error handling.
     *
     * @param errCode the error code.
     * @param errMsg the error message.
     */
    public abstract void onError(int errCode, String errMsg);
}
