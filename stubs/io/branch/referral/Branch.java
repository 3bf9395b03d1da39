// Stand-in for Branch's Branch: with no Branch server, links carry their own parameters and rewards are
// counted on this device.
//
// Links: BranchUniversalObject.generateShortUrl makes wildfire://share?<URL-encoded parameters>. When such a
// link opens the app (a VIEW Intent with that Uri as data; the manifest sends scheme "wildfire" to
// MainActivity), initSession(listener, uri, activity) hands the listener a JSONObject holding every
// parameter of the link (values as strings) and "+clicked_branch_link": true. Any other or no Uri gives just
// "+clicked_branch_link": false.
// Rewards: credits are kept per identity (setIdentity; none set = this device) in the SharedPreferences
// "branch_rewards". As no reward rules from Branch's dashboard can be had, each userCompletedAction earns one
// credit. loadRewards reports whether the credits changed since the last load; getCredits gives them.
// Listeners are called on the main looper.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static final String LINK_SCHEME = "wildfire";

    private static Branch instance;

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int loadedCredits = -1;

    private Branch(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("branch_rewards", Context.MODE_PRIVATE);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch(context);
        }
        return instance;
    }

    public static Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    public void setIdentity(String userIdentity) {
        prefs.edit().putString("identity", userIdentity).apply();
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        boolean clicked = data != null && LINK_SCHEME.equals(data.getScheme()) && data.isHierarchical();
        try {
            if (clicked) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
            params.put("+clicked_branch_link", clicked);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onInitFinished(params, null);
                }
            }
        });
        return true;
    }

    public synchronized void userCompletedAction(String action) {
        String key = creditsKey();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public void loadRewards(final BranchReferralStateChangedListener callback) {
        final boolean changed;
        synchronized (this) {
            int credits = getCredits();
            changed = credits != loadedCredits;
            loadedCredits = credits;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStateChanged(changed, null);
                }
            }
        });
    }

    public int getCredits() {
        return prefs.getInt(creditsKey(), 0);
    }

    private String creditsKey() {
        return "credits_" + prefs.getString("identity", "");
    }
}
