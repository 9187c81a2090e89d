package it.quaravan.twist.reservationapp;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * loopj 1.4.4 refers to an answer's handler only weakly while the answer waits for the main
 * thread. A phone's main thread takes it at once; a test's main looper waits for the test, and a
 * garbage collection in between loses the answer. This keeps the handlers of a test reachable and
 * changes nothing else.
 */
@Implements(AsyncHttpResponseHandler.class)
public class ShadowAsyncHttpResponseHandler {

    static final List<AsyncHttpResponseHandler> HELD = Collections.synchronizedList(new ArrayList<AsyncHttpResponseHandler>());

    @RealObject
    private AsyncHttpResponseHandler realObject;

    @Implementation
    protected void __constructor__() {
        HELD.add(realObject);
        Shadow.invokeConstructor(AsyncHttpResponseHandler.class, realObject);
    }
}
