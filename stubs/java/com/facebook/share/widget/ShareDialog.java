// Stand-in for Facebook's ShareDialog: nothing is shown or sent; the shared link content is written to android.util.Log (tag "ShareDialog").
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Log.i("ShareDialog", "share " + content);
    }
}
