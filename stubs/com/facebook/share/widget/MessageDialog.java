// Stand-in for the Facebook SDK's MessageDialog.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.internal.v;
import com.facebook.share.a_2;
import com.facebook.share.model.ShareContent;

public class MessageDialog extends FacebookDialogBase<ShareContent, a_2> {
    public MessageDialog(Activity activity) { super(activity, v.c_2.Message.b()); }
}
