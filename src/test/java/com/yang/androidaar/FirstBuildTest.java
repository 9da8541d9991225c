/*
 * Checks that a fresh launch, prepared by UnityTestBase, puts the progress overlay over the player
 * view, logs a failed launch report, and answers Unity calls. Text sent with CopyText comes back
 * from GetClipboardContent.
 */
package com.yang.androidaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FirstBuildTest extends UnityTestBase {
    @Test
    public void startsWholeAndAnswersUnityCalls() throws Exception {
        ViewGroup unityView = (ViewGroup) main.findViewById(android.R.id.content);
        ViewGroup player = (ViewGroup) unityView.getChildAt(0);
        // The overlay is the player view's last child, with the progress bar as its first child.
        ViewGroup overlay = (ViewGroup) player.getChildAt(player.getChildCount() - 1);
        assertTrue(overlay.getChildAt(0) instanceof ProgressBar);
        assertTrue(ShadowLog.getLogsForTag("--- LaunchReport").stream().anyMatch(l -> l.msg.contains("doReport fail")));

        call("CopyText", "hello from Unity", "c1");
        call("GetClipboardContent", "", "c2");
        assertEquals("hello from Unity", answer("c2"));
    }
}
