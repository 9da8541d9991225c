// Stand-in for the Facebook SDK's MessageDialog.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public MessageDialog(Activity activity) { super(activity, CallbackManagerImpl.RequestCodeOffset.Message.toRequestCode()); }
}
