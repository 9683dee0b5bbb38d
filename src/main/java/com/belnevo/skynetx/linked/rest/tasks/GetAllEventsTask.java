/*
 * Fetches an EventsContainer for params[0] on a worker thread and delivers it to an OnTaskListener
 * on the UI thread. The isSilent flag, chosen at construction, decides whether a progress dialog
 * is used. onPreExecute creates the dialog only when the task is not silent, and onPostExecute
 * checks the same flag before touching it, so the two methods rely on the field staying unchanged.
 * Failures arrive at the listener as APIError, with exceptions mapped to
 * Constants.GENERIC_ERROR_CODE.
 */
package com.belnevo.skynetx.linked.rest.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belnevo.skynetx.linked.dialogs.ProgressDialog;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.HttpRetrofitClient;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.utils.Constants;

import retrofit2.Call;
import retrofit2.Response;

public class GetAllEventsTask extends AsyncTask<String, Void, Object> {

    private OnTaskListener mListener;
    private Activity mActivity;
    private ProgressDialog mPDialog;
    /**
     * Fixed at construction; true means no dialog is ever created, so mPDialog stays null.
     */
    private boolean isSilent;

    public GetAllEventsTask(Activity mActivity, OnTaskListener mListener, boolean isSilent) {
        this.mActivity = mActivity;
        this.mListener = mListener;
        this.isSilent = isSilent;
    }

    @Override
    protected void onPreExecute() {
        if(!isSilent) {
            mPDialog = new ProgressDialog(mActivity);
            mPDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        Object object = null;
        try {

            Call<EventsContainer> call = new HttpRetrofitClient(mActivity).mClient.getAllEvents(params[0]);
            Response<EventsContainer> response = call.execute();

            if (response.isSuccessful()) {
                // A successful reply with no body gives null, which still takes the onSuccess
                // branch.
                object = response.body();
            } else {
                object = new APIError(response.code(), response.message());
            }

        } catch (Exception e) {
            object = e;
            e.printStackTrace();
        }
        return object;
    }

    @Override
    protected void onPostExecute(Object object) {
        try {

            // The !isSilent test comes first and short-circuits, so a silent task never
            // dereferences the null mPDialog; isShowing skips dismissing a dialog that is already
            // closed.
            if(!isSilent && mPDialog.isShowing()) {
                mPDialog.dismiss();
            }

            if (object instanceof APIError) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (((APIError) object).getCode() == 401) {
                    SharedMethods.auth(mActivity);
                }

                if (mListener != null) {
                    mListener.onFailure(this, object);
                }
            } else if (object instanceof Exception) {
                Log.w(this.getClass().getSimpleName(), "(onFailure)");

                if (mListener != null) {
                    APIError error = new APIError(Constants.GENERIC_ERROR_CODE, ((Exception) object).getMessage());
                    mListener.onFailure(this, error);
                }
            } else {
                Log.w(this.getClass().getSimpleName(), "onSuccess()");
                if (mListener != null) {
                    mListener.onSuccess(this, object);
                }
            }

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
}
