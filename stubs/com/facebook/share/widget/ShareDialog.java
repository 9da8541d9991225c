// Stand-in for the Facebook SDK's ShareDialog.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) { super(activity, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()); }
}
