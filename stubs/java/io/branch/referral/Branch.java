// Stand-in for the Branch deep-link SDK (its session start needs Branch's servers and store referrer libraries that can't run here): a link's query parameters are its data.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static synchronized Branch getInstance() {
        return getAutoInstance(null);
    }

    /** Hands the link's query parameters to the listener on the main thread, as the session start would. */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) params.put(name, data.getQueryParameter(name));
            }
        } catch (JSONException e) {
            error = new BranchError(e.getMessage(), BranchError.ERR_BRANCH_INIT_FAILED);
        }
        final BranchError result = error;
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(params, result));
        return true;
    }
}
