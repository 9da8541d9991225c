// Stand-in for the Facebook SDK's ShareDialog.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.internal.v;
import com.facebook.share.a_2;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, a_2> {
    public ShareDialog(Activity activity) { super(activity, v.c_2.Share.b()); }
}
