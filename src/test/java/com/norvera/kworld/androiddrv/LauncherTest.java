/*
 * Checks the launcher's screens in four tests. They cover the channel logo's timing with and
 * without a launcher window, and the company logo animation that a blocking showLogo call waits
 * on. They also cover the messages, version, progress bar and busy spinner LaunchWork shows for
 * each stage, and closeView tearing it all down. Engine-side results are read from ENGINE, and
 * view state is read through findViewById on the activity.
 */
package com.norvera.kworld.androiddrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elsavex.indonesiamyth.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class LauncherTest extends EngineTestBase {
    /**
     * Returns null once closeView has removed the launcher window.
     */
    private LauncherWindow launcher() {
        return mActivity.getMainWindow().getLauncherWindow();
    }

    @Test
    public void channelLogoIsShownAndDoneAfterThreeSecondsOrAtOnceWithoutALauncher() {
        long start = System.currentTimeMillis();
        mActivity.getGameChannel().showChannelLogo();
        engineWaitsFor("channelLogoDone true");
        // With a launcher showing, the engine is told the logo is done only after at least 3000 ms
        // of real time.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertNotNull(((StaticImageView) mActivity.findViewById(R.id.channellogoview)).getDrawable());

        mActivity.getLaunchWork().closeView();
        waitUntil(() -> launcher() == null);
        EngineShadows.ENGINE.clear();
        start = System.currentTimeMillis();
        mActivity.getGameChannel().showChannelLogo();
        engineWaitsFor("channelLogoDone true");
        // Without the launcher, the same call completes in under 3000 ms.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void companyLogoFadesInAndOutThenTheGameLogosShow() {
        View companyLogo = mActivity.findViewById(R.id.companylogoview);
        // showLogo blocks until the animation ends, so it runs through engineThread() while the
        // test drives the main looper.
        EngineCall showLogo = engineThread(() -> mActivity.getLaunchWork().showLogo(2.0f, 0.5f));
        waitUntil(() -> companyLogo.getAnimation() != null && companyLogo.getAnimation().hasStarted());
        assertFalse(showLogo.isDone());
        // Advances the main looper's clock 100 ms at a time, at most 30 steps (3 seconds),
        // stopping as soon as the call returns.
        for (int i = 0; i < 30 && !showLogo.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        showLogo.finish();
        // Once the logo call has returned, the company logo is hidden and both game logo views are
        // shown.
        assertEquals(View.INVISIBLE, companyLogo.getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.gamelogoview).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.gamelogobackview).getVisibility());
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launchWorkMessagesVersionProgressAndBusySpinnerShowOnTheLauncher() {
        LaunchWork launchWork = mActivity.getLaunchWork();
        // The LAUNCH stage shows the checking message, and the version string appears after its
        // label prefix.
        launchWork.eventBeginWork(LaunchWork.LaunchWorkStage.LAUNCH.ordinal());
        launchWork.setVersion("1.2.3");
        waitUntil(() -> text(R.id.versionView).length() > 0);
        assertEquals("checking version……", text(R.id.messageView));
        assertEquals("版本号：1.2.3", text(R.id.versionView));

        // UPDATE_TO_VERSION brings up the progress window and the image pager, which holds one
        // page.
        launchWork.eventBeginWork(LaunchWork.LaunchWorkStage.UPDATE_TO_VERSION.ordinal());
        ProgressWindow progress = mActivity.findViewById(R.id.progresswindow);
        ImageGradientPager pager = mActivity.findViewById(R.id.launchimagepager);
        waitUntil(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals("Update in progress, thank you for waiting......", text(R.id.messageView));
        TextView message = mActivity.findViewById(R.id.messageView);
        // With native graphics the message lays out for real, and it must fit on one line within
        // the view's height.
        assertEquals(1, message.getLayout().getLineCount());
        assertTrue(message.getLayout().getLineBottom(0) <= message.getHeight());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getChildCount());

        launcher().updateProgress(0.5f);
        launcher().updateProgressLabel("50.00 %");
        waitUntil(() -> text(R.id.progresslabel).equals("50.00 %"));
        StaticImageView track = progress.mTrackView;
        assertEquals(View.VISIBLE, track.getVisibility());
        int halfWidth = track.getLayoutParams().width;
        // At 0.5 the track's width must lie strictly between a third and two thirds of the full
        // track width.
        assertTrue(halfWidth > progress.mTrackViewWidth / 3 && halfWidth < progress.mTrackViewWidth * 2 / 3);
        launcher().updateProgress(1.0f);
        waitUntil(() -> track.getLayoutParams().width == progress.mTrackViewWidth);

        int children = progress.getChildCount();
        // Laying out again at 1000 px wide replaces the track: the child count is unchanged and
        // the old track has no parent. The left cap scales as 8 / 600 × 1000 = 13.3, giving 13 px.
        progress.layout(progress.getLeft(), progress.getTop(), progress.getLeft() + 1000, progress.getBottom());
        assertEquals(children, progress.getChildCount());
        assertNull(track.getParent());
        // a cap is 8 of the progress image's 600 px
        assertEquals(13, progress.mTrackLeftView.getLayoutParams().width);

        // Ending LAUNCH with true shows the busy spinner and the entering-game message.
        launchWork.eventEndWork(LaunchWork.LaunchWorkStage.LAUNCH.ordinal(), true);
        waitUntil(() -> mActivity.findViewById(R.id.busyProgressBar).getVisibility() == View.VISIBLE);
        assertEquals("Entering game, please wait.....", text(R.id.messageView));
    }

    @Test
    public void closeViewHidesAndRecyclesTheLauncherAndMessageWindows() {
        // Keeps the window before closing, because launcher() returns null afterwards.
        LauncherWindow launcher = launcher();
        StaticImageView companyLogo = mActivity.findViewById(R.id.companylogoview);
        mActivity.getLaunchWork().closeView();
        waitUntil(() -> launcher() == null);
        // The closed launcher is hidden and detached, and the company logo drawable is released.
        // The message window is gone from both the main window and the view tree.
        assertEquals(View.INVISIBLE, launcher.getVisibility());
        assertNull(launcher.getParent());
        assertNull(companyLogo.getDrawable());
        assertNull(mActivity.getMainWindow().getMessageWindow());
        assertNull(mActivity.findViewById(R.id.messagewindow));
    }
}
