package com.taltelix.app.api;

/**
 * A web api call with callbacks for its result.
 */
public interface WebApiTask {

    /**
     * Do a request for the web api, and return the result. Does not do anything with json.
     *
     * @return The result of the request.
     * @throws Exception The exception to show when something goes wrong
     */
    public String doRequest() throws Exception;

    /**
     * Called when the request succeeded
     *
     * @param response The result of the call to {@link WebApiTask#doRequest()}.
     */
    public void onSuccess(String response);

    /**
     * Called when an exception occurred, with the message.
     *
     * @param message The message of the exception
     */
    public void onError(String message);
}
