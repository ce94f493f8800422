package app.peer;

public interface TokenSource {

    /**
     * Gets access token.
     * @return Access token.
     */
    String getToken();

    /**
     * Initiates an asynchronous operation to fetch access token.
     * @param getTokenListener Callback.
     */
    void fetchToken(ResultCallback<String> getTokenListener);

}
