// Stand-in for Branch's BranchUniversalObject: with no Branch link server, generateShortUrl makes a link that
// carries its parameters itself: wildfire://share?<params>, the parameters URL-encoded ("$canonical_identifier",
// "~channel", "~feature" and every content metadata key with its value; null values are left out). The app's
// manifest opens scheme "wildfire" in MainActivity, whose Branch.initSession reads them back. The link is
// handed to the listener on the main looper.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE {
        PUBLIC, PRIVATE
    }

    private String canonicalIdentifier;
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 final Branch.BranchLinkCreateListener callback) {
        Uri.Builder builder = new Uri.Builder().scheme("wildfire").authority("share");
        appendParameter(builder, "$canonical_identifier", canonicalIdentifier);
        if (linkProperties != null) {
            appendParameter(builder, "~channel", linkProperties.getChannel());
            appendParameter(builder, "~feature", linkProperties.getFeature());
        }
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            appendParameter(builder, entry.getKey(), entry.getValue());
        }
        final String url = builder.build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onLinkCreate(url, null);
                }
            }
        });
    }

    private static void appendParameter(Uri.Builder builder, String key, String value) {
        if (key != null && value != null) {
            builder.appendQueryParameter(key, value);
        }
    }
}
