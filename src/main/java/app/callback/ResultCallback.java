/*
 * Callback interface that receives a typed result, a failure or progress events.
 */
package app.callback;

import app.event.Event;

public interface ResultCallback<T> {
    void onSuccess(T value);

    void onError(Throwable exception);

    void onProgress(Event event);
}
