package app.event;

/**
 * A progress event handed to ResultCallback.onProgress.
 */
public class Event {
}
