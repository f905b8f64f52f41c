/*
 * Robolectric tests of how GameActivity starts up. A granted start builds the main, launcher,
 * message and IME windows, and the GL view ends up visible. If create, start and resume run while
 * the permission request is still open, the activity holds those steps as cached commands, builds
 * nothing, and replays the cache when the permission is granted. A denial finishes the activity
 * and kills its own process.
 */
package com.norvera.kworld.androiddrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import com.elsavex.indonesiamyth.GameActivity;
import com.elsavex.indonesiamyth.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void grantedStartBuildsEveryWindowAndShowsTheGlViewAfterPreinit() {
        // GameStart.launch hands back an activity whose GL view is already VISIBLE, so the
        // assertions below can check it at once without waiting.
        GameActivity activity = GameStart.launch();
        MainWindow mainWindow = activity.getMainWindow();
        assertNotNull(mainWindow);
        assertNotNull(mainWindow.getLauncherWindow());
        assertNotNull(mainWindow.getMessageWindow());
        assertTrue(mainWindow.mImeWindow.mTextInputWraper != null);
        assertEquals(View.VISIBLE, activity.getGLView().getVisibility());
        assertNotNull(activity.getLaunchWork());
    }

    @Test
    public void lifecycleDuringThePermissionDialogIsReplayedOnGrant() {
        // No permission is granted at this point. Driving the activity up to resume therefore
        // leaves it waiting on the permission dialog.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertNull(activity.getMainWindow());
        // While the dialog is open, two lifecycle commands are held back instead of being run, and
        // no main window exists yet.
        assertEquals(2, activity.mCacheCommands.size());

        // The grant is recorded in the shadow application first. The result array is then left all
        // zeros, and zero is PERMISSION_GRANTED, so every entry reads as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // A main window, a started notification and an empty cache together show that the
        // held-back commands were replayed on grant.
        assertNotNull(activity.getMainWindow());
        assertTrue(activity.mAppNotification.mIsStarted);
        assertTrue(activity.mCacheCommands.isEmpty());
        // Here the GL view turns visible only later, so the test waits instead of asserting at
        // once as the first test does.
        GameStart.waitUntil(() -> activity.getGLView().getVisibility() == View.VISIBLE);
    }

    @Test
    public void aDeniedPermissionExits() {
        // Driving only create is enough, because create already issues the permission request.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Only entry 1 becomes PERMISSION_DENIED; the others stay 0, which is granted. The request
        // must therefore ask for at least two permissions, and one denial is enough to exit.
        results[1] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
