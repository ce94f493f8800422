/*
 * Two-method callback for asynchronous results; either method may throw.
 */
package app.peer;

public interface ResultCallback<T> {

    public void onResult(T result) throws Exception;

    public void onError(Throwable error) throws Exception;

}
