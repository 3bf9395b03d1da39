// Stand-in for the Facebook SDK's ShareDialog: with no Facebook share screen here, show() hands the link to
// the Facebook app as a plain text share (ACTION_SEND to package com.facebook.katana; subject: the title,
// text: the description and the link). Without that app it does nothing, as a closed dialog would.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.facebook.katana");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        String text = content.getContentUrl() == null ? "" : content.getContentUrl().toString();
        if (content.getContentDescription() != null) {
            text = content.getContentDescription() + " - " + text;
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i("ShareDialog", "No Facebook app to share with");
        }
    }
}
