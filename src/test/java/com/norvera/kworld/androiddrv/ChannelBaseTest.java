/*
 * Exercises the game channel and small activity views: an async HTTP download against a local
 * server, exit and country code, the tool-box image and its drag, and a web window that sends its
 * URL to an outside viewer. Results are checked through the file written, the view state, the
 * started intent and the ENGINE entries that EngineShadows records.
 */
package com.norvera.kworld.androiddrv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elsavex.indonesiamyth.R;
import com.norvera.kworld.gamechannel.GameChannel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

public class ChannelBaseTest extends EngineTestBase {
    @Test
    public void asyncDownloadWritesTheFileOrReportsTheFailure() throws Exception {
        byte[] content = "notice: double drop weekend".getBytes("UTF-8");
        // Port 0 lets the OS pick a free port on loopback; the URL reads the chosen one back from
        // the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notice.txt", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        server.start();
        try {
            GameChannel channel = mActivity.getGameChannel();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice.txt";
            // The target sits in a subfolder of the app data path.
            File target = new File(mActivity.getAppDataPath(), "notice/notice.txt");
            channel.startAsyncDownload(url, target.getPath());
            engineWaitsFor("downloaded " + url);
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));

            // An unparseable URL ends in the failure callback, whose shadow records only the URL.
            channel.startAsyncDownload("not a url", target.getPath());
            engineWaitsFor("downloadFailed not a url");
        } finally {
            // stop(0) closes the server with no grace delay, and the finally block runs it even
            // when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void exitReachesTheEngineAndTheCountryComesFromTheLocale() {
        mActivity.getGameChannel().beginExit();
        engineWaitsFor("requestExit");
        // US comes from the runner's default locale.
        assertEquals("US", mActivity.getGameChannel().getCountryCode());
    }

    @Test
    public void appToolBoxShowsAnAssetImageHidesWithoutOneAndFollowsADrag() {
        AppToolBoxView toolBox = mActivity.findViewById(R.id.apptoolboxview);
        assertTrue(toolBox.setImage("ChannelLogo.png"));
        assertEquals(View.VISIBLE, toolBox.getVisibility());
        assertNotNull(toolBox.getDrawable());
        waitUntil(() -> toolBox.getWidth() > 0);

        // A move 30 px right and 40 px down of the view's centre shifts the margins by the same
        // amounts: leftMargin = left + 30, topMargin = top + 40.
        toolBox.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                toolBox.getWidth() / 2f + 30, toolBox.getHeight() / 2f + 40, 0));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolBox.getLayoutParams();
        assertEquals(toolBox.getLeft() + 30, params.leftMargin);
        assertEquals(toolBox.getTop() + 40, params.topMargin);

        // A missing asset returns false and makes the view invisible rather than gone.
        assertFalse(toolBox.setImage("no-such-image.png"));
        assertEquals(View.INVISIBLE, toolBox.getVisibility());
    }

    @Test
    public void webWindowWithoutAWebViewOpensTheUrlOutside() {
        WebWindow webWindow = new WebWindow(mActivity);
        // Without a web view, openUrl sends the URL out as an ACTION_VIEW intent.
        webWindow.postLoad();
        webWindow.openUrl("https://example.com/event");
        waitUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/event", view.getDataString());
    }
}
