/*
 * Builds shareable short links through the Branch SDK and passes them either to the Android share
 * sheet or to local broadcast listeners. startBranchShare and generateNetworkShareURL both read
 * the stored user id from the "login" preferences and attach it as link metadata. Each then
 * requests a short URL asynchronously and broadcasts the outcome on a fixed action string.
 * socialShare is reached from startBranchShare only when the channel is Other. The Feature and
 * Channel enums supply, through name(), the feature and channel strings recorded on each link.
 */
package com.zensadex.wildfire.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.R;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class ShareUtils {

    /**
     * Wraps an ACTION_SEND plain-text intent in a chooser. The text is the network message with
     * the ssid or the invite_share_text resource, each followed by " - " and the URL; when
     * isNetworkShare is false the ssid is not used, so null is accepted there.
     */
    public static void socialShare(Context context, String branchGeneratedUrl,
                                   boolean isNetworkShare,
                                   @Nullable String ssid) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Java string concatenation turns a null ssid into the literal text null, so a network
        // share expects a real ssid.
        String networkShareText = "I just shared my network " + ssid + " with you ";
        if (isNetworkShare) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, networkShareText + " - " + branchGeneratedUrl);
        } else {
            String inviteShareText = context.getString(R.string.invite_share_text);
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteShareText
                    + " - "
                    + branchGeneratedUrl
            );
        }
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, "Share WiFire"));
    }

    /**
     * Constant names are sent verbatim as the Branch link feature, so renaming a constant changes
     * the recorded feature string.
     */
    public enum Feature {
        badge_share,
        invite_share,
        network_share
    }

    /**
     * Names are sent verbatim as the link channel; Other also makes startBranchShare open the
     * share sheet itself instead of returning the URL.
     */
    public enum Channel {
        Facebook,
        Twitter,
        Whatsapp,
        Other
    }

    public static void startBranchShare(final Context context,
                                        final Feature feature, /*share criteria*/
                                        final Channel channel /*like facebook, twitter, other*/) {

        // Reads from App.mContext rather than the context argument; a missing uid yields an empty
        // string, which is still added as the referer metadata.
        SharedPreferences sharedPreferences = App.mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
        String userID = sharedPreferences.getString("uid", "");

        // The canonical identifier is fixed, so every badge and invite link carries the same one,
        // indexed as PUBLIC content.
        final BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("notReallyNeeded")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("referer", userID);


        final LinkProperties linkProperties = new LinkProperties()
                .setChannel(channel.name())
                .setFeature(feature.name());


        // The listener runs asynchronously after the call returns, so the captured context must
        // stay usable until the link arrives.
        branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // The broadcast is sent in every case, but only a successful non-Other share
                // carries the branchURL extra, so receivers must handle its absence on error or
                // for Channel.Other.
                Intent intent = new Intent("branch_share_url_generated");
                if (error == null) {
                    Log.i("BranchSDK", url);
                    if (channel == Channel.Other) {
                        ShareUtils.socialShare(context,
                                url, false, null);
                    } else {
                        intent.putExtra("branchURL", url);
                    }
                } else {
                    Log.i("BranchSDK", error.getMessage());
                }

                LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
                mgr.sendBroadcast(intent);
            }
        });
    }

    public static void generateNetworkShareURL(final Context context,
                                               final Channel channel,
                                               final HotSpot hotspotData,
                                               final String hotSpotDBKey,
                                               @Nullable Long expiresOn) {
        // Same uid lookup as startBranchShare, stored here as sharedBy.
        SharedPreferences sharedPreferences = App.mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
        String userID = sharedPreferences.getString("uid", "");

        // Link metadata carries the ssid, the value from getPassword, the database key and the
        // sharer, with PRIVATE indexing.
        final BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("network_share")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE)
                .addContentMetadata("ssid", hotspotData.getSsid())
                .addContentMetadata("password", hotspotData.getPassword())
                .addContentMetadata("hotspotDBKey", hotSpotDBKey)
                .addContentMetadata("sharedBy", userID);

        // Added only when given, as its decimal string, e.g. 12345L becomes "12345".
        if (expiresOn != null) {
            branchUniversalObject.addContentMetadata("expiresOn", String.valueOf(expiresOn));
        }

        final LinkProperties linkProperties = new LinkProperties()
                .setChannel(channel.name())
                .setFeature(Feature.network_share.name());

        branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // Success is judged by a non-null url rather than a null error; the myNetworkURL
                // extra is present only on success, and the broadcast is sent either way.
                Intent intent = new Intent("branch_share_network_url_generated");
                if (url != null) {
                    Log.i("myNetworkURL", url);
                    intent.putExtra("myNetworkURL", url);
                } else {
                    Log.i("myNetworkURL", error.getMessage());
                }

                LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
                mgr.sendBroadcast(intent);
            }
        });
    }
}
