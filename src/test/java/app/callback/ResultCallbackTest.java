/*
 * Checks that ResultCallback can be implemented inline with a String result type, and that
 * progress events and results reach it in the order they are called.
 */
package app.callback;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.event.Event;

public class ResultCallbackTest {
    @Test
    public void callersImplementItWithItsEventType() {
        List<Object> seen = new ArrayList<>();
        ResultCallback<String> callback = new ResultCallback<String>() {
            public void onSuccess(String value) { seen.add(value); }
            public void onError(Throwable exception) { seen.add(exception); }
            public void onProgress(Event event) { seen.add(event); }
        };
        Event event = new Event();
        callback.onProgress(event);
        callback.onSuccess("done");
        // onError is never called, so seen holds only the event followed by the value.
        assertEquals(List.of(event, "done"), seen);
    }
}
