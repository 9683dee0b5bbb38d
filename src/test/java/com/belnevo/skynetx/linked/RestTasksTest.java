/*
 * Runs GetUserTask against the local test server and checks that an HTTP error and an exception
 * thrown inside the task both reach the listener's onFailure as an APIError with a code. The
 * listener stores whatever it receives in a one-slot array, and await polls that slot through
 * Server.waitFor, then clears it for the next task.
 */
package com.belnevo.skynetx.linked;

import android.app.Activity;
import android.os.AsyncTask;

import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetUserTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rule every task rests on: failures reach the listener as APIError (a 401 signing in again is J14's test). */
@RunWith(RobolectricTestRunner.class)
public class RestTasksTest {
    /**
     * Shared by the listener and await; null means no result has arrived yet.
     */
    private final Object[] mResult = new Object[1];
    private final OnTaskListener mListener = new OnTaskListener() {
        @Override
        public void onSuccess(AsyncTask task, Object result) {
            mResult[0] = result;
        }

        @Override
        public void onFailure(AsyncTask task, Object arg) {
            mResult[0] = arg;
        }
    };

    private Object await() throws Exception {
        Server.waitFor(() -> mResult[0] != null);
        Object result = mResult[0];
        // The test runs two tasks in turn, so without clearing, the second await would return the
        // first result at once.
        mResult[0] = null;
        return result;
    }

    @Test
    public void failuresReachTheListenerAsAPIError() throws Exception {
        // Server's static block set the app's API URL when the class loaded, so this confirms the
        // tasks call the loopback server.
        assertTrue(Server.SERVER.url().startsWith("http://127.0.0.1"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new GetUserTask(activity, mListener).execute("+440000000000");
        // A phone number that was never registered comes back through onFailure with code 404.
        assertEquals(404, ((APIError) await()).getCode());
        // A missing argument throws inside the task and arrives as the generic code.
        new GetUserTask(activity, mListener).execute();
        assertEquals(555, ((APIError) await()).getCode());
    }
}
