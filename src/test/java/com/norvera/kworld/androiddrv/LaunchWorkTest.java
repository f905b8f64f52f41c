/*
 * Drives LaunchWork's download, unpacking and prompt paths against a local HttpServer and files
 * under the app data path. pack.bin honours a "Range: bytes=N-" header and records every Range it
 * sees in mRanges, so the tests can tell a resumed download from a fresh one. whole.bin always
 * sends the full content. Prompt tests run the blocking call through engineThread(), then answer
 * the message window from the test thread while the main looper runs.
 */
package com.norvera.kworld.androiddrv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elsavex.indonesiamyth.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class LaunchWorkTest extends EngineTestBase {
    /**
     * Each byte depends on its offset, so data written at the wrong position fails the array
     * comparison.
     */
    private static final byte[] CONTENT = new byte[300000];
    private HttpServer mServer;
    private final List<String> mRanges = Collections.synchronizedList(new ArrayList<String>());
    private LaunchWork mLaunchWork;

    static {
        for (int i = 0; i < CONTENT.length; i++) {
            CONTENT[i] = (byte) (i * 31);
        }
    }

    /** A file server on 127.0.0.1 that honours "Range: bytes=N-". */
    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/pack.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf records a missing header as the text "null", which the finished-file
            // check below compares against.
            mRanges.add(String.valueOf(range));
            // Stripping every non-digit turns "bytes=1000-" into 1000, and no header means
            // starting from 0.
            int from = (range == null) ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            // A nonzero start answers 206 with only the remaining bytes, for example 300000 - 1000
            // = 299000 for a start of 1000.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, CONTENT.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CONTENT, from, CONTENT.length - from);
            }
        });
        mServer.createContext("/whole.bin", exchange -> {
            exchange.sendResponseHeaders(200, CONTENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CONTENT);
            }
        });
        mServer.start();
        mLaunchWork = mActivity.getLaunchWork();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pack.bin";
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadShowsProgressResumesAPartialFileAndSkipsAFinishedOne() throws Exception {
        assertTrue(mLaunchWork.getVersionInfo(url()));
        // getVersionInfo took the total size from the server, which is all 300000 bytes.
        assertEquals(CONTENT.length, mLaunchWork.mTotalDownloadSize);

        File target = new File(mActivity.getAppDataPath(), "update/pack.bin");
        assertTrue(mLaunchWork.download(url(), target.getPath()));
        assertArrayEquals(CONTENT, Files.readAllBytes(target.toPath()));
        waitUntil(() -> text(R.id.progresslabel).equals("100.00 %"));

        target.delete();
        // A 1000-byte ".temp" file next to the target stands for an interrupted download.
        try (FileOutputStream partial = new FileOutputStream(target.getPath() + ".temp")) {
            partial.write(CONTENT, 0, 1000);
        }
        mRanges.clear();
        assertTrue(mLaunchWork.download(url(), target.getPath()));
        assertArrayEquals(CONTENT, Files.readAllBytes(target.toPath()));
        // The resumed request asked only for what follows the 1000 bytes already held, and the
        // joined file matches in full.
        assertTrue(mRanges.contains("bytes=1000-"));

        mRanges.clear();
        assertTrue(mLaunchWork.download(url(), target.getPath()));
        // With the file already complete, the server sees a single request with no Range header,
        // and no ".temp" file is left behind.
        assertEquals(List.of("null"), mRanges);
        assertFalse(new File(target.getPath() + ".temp").exists());
    }

    @Test
    public void aServerThatIgnoresTheRangeReplacesThePartialFile() throws Exception {
        File target = new File(mActivity.getAppDataPath(), "update/whole.bin");
        target.getParentFile().mkdirs();
        // whole.bin answers 200 with every byte despite the 1000-byte partial file. Appending
        // would give 301000 bytes, so the exact match shows the partial file was replaced.
        try (FileOutputStream partial = new FileOutputStream(target.getPath() + ".temp")) {
            partial.write(CONTENT, 0, 1000);
        }
        assertTrue(mLaunchWork.download(url().replace("pack.bin", "whole.bin"), target.getPath()));
        assertArrayEquals(CONTENT, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aDownloadFromAServerThatIsGoneFails() {
        mServer.stop(0);
        // With the server stopped, both calls report failure by returning false.
        assertFalse(mLaunchWork.download(url(), new File(mActivity.getAppDataPath(), "x.bin").getPath()));
        assertFalse(mLaunchWork.getVersionInfo(url()));
    }

    /**
     * Each entry's content is its own name, so an extracted file can be checked by reading it
     * back.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(mActivity.getAppDataPath(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void decompressWritesTheHeldBackEntryLastAndRefusesEntriesOutsideTheTarget() throws Exception {
        // The non-ASCII name checks that entry names survive extraction, and config.zip is the
        // entry named to be held back.
        File zip = zip("update.zip", "config.zip", "res/a.txt", "res/b.txt", "res/数据.txt");
        List<String> written = new ArrayList<String>();
        LaunchWork recording = new LaunchWork(mActivity) {
            @Override
            protected boolean decompress(ZipFile zipFile, ZipEntry zipEntry, String targetPath) {
                written.add(zipEntry.getName());
                return super.decompress(zipFile, zipEntry, targetPath);
            }
        };
        String target = mActivity.getAppDataPath() + "/unzipped/";
        assertTrue(recording.decompress(zip.getPath(), target, "config.zip"));
        // The held-back entry is written after every other entry, although it comes first in the
        // archive.
        assertEquals(List.of("res/a.txt", "res/b.txt", "res/数据.txt", "config.zip"), written);
        assertEquals("res/b.txt", new String(Files.readAllBytes(new File(target, "res/b.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "res/数据.txt").isFile());

        File evil = zip("evil.zip", "../outside.txt");
        // "../outside.txt" would land in the app data path itself, one level above unzipped/. The
        // whole archive is refused, and no such file appears.
        assertFalse(mLaunchWork.decompress(evil.getPath(), target, ""));
        assertFalse(new File(mActivity.getAppDataPath(), "outside.txt").exists());
    }

    @Test
    public void shippedDataIsUnpackedOnTheFirstRunOnly() {
        String dataPath = mActivity.getAppDataPath();
        File unpacked = new File(dataPath, "client/version.txt");
        // The first call unpacks the shipped data, leaves install.log and removes data.zip.
        assertTrue(mLaunchWork.prepareData(dataPath));
        assertTrue(unpacked.exists());
        assertTrue(new File(dataPath, "install.log").exists());
        assertFalse(new File(dataPath, "data.zip").exists());

        unpacked.delete();
        // The second call still succeeds but does not unpack again, so the deleted file stays
        // gone.
        assertTrue(mLaunchWork.prepareData(dataPath));
        assertFalse(unpacked.exists());
    }

    @Test
    public void anObbExpansionIsUnpackedOnce() throws Exception {
        // Registers an external storage directory for the expansion-file lookup.
        ShadowEnvironment.addExternalDir("sdcard");
        int versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        // The expansion file uses the main.<versionCode>.<package>.obb name in the OBB dir, which
        // prepareData() is expected to find.
        File obb = new File(mActivity.getObbDir(), "main." + versionCode + "." + mActivity.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        Files.copy(zip("obb.zip", "obb/big.txt").toPath(), obb.toPath());

        assertTrue(mLaunchWork.prepareData());
        File unpacked = new File(mActivity.getAppDataPath(), "obb/big.txt");
        assertTrue(unpacked.exists());
        // An obb_installed_<versionCode> marker is left behind. A second call then succeeds
        // without unpacking again.
        assertTrue(new File(mActivity.getAppDataPath(), "obb_installed_" + versionCode).exists());
        unpacked.delete();
        assertTrue(mLaunchWork.prepareData());
        assertFalse(unpacked.exists());
    }

    /** The engine's call blocks until the user clicks the message window's button. */
    private void answerMessage(Runnable engineCall, String message, String button) {
        EngineCall call = engineThread(engineCall);
        View window = mActivity.findViewById(R.id.messagewindow);
        waitUntil(() -> window.getVisibility() == View.VISIBLE && text(R.id.messagecontent).equals(message));
        assertEquals(button, text(R.id.messagebuttonok));
        TextView content = mActivity.findViewById(R.id.messagecontent);
        // Waits for layout to settle so the checks below measure the final sizes.
        waitUntil(() -> !content.isLayoutRequested());
        // The laid-out text must fit the content view and lie between the top of the back view and
        // the top of the button, so no line is cut off.
        assertTrue(content.getLayout().getHeight() <= content.getHeight());
        assertTrue(content.getTop() >= mActivity.findViewById(R.id.messagebackview).getTop());
        assertTrue(content.getBottom() <= mActivity.findViewById(R.id.messagebuttonok).getTop());
        // The engine call must still be blocked before the click and must return after it.
        assertFalse(call.isDone());
        mActivity.findViewById(R.id.messagebuttonok).performClick();
        call.finish();
        waitUntil(() -> window.getVisibility() == View.INVISIBLE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void promptsShowEveryLineOfTheirMessageAndWaitForTheUser() {
        // Registers 1000 blocks, with 500 free and 500 available, for the app data path, so the
        // free-space checks work from a known figure.
        ShadowStatFs.registerStats(mActivity.getAppDataPath(), 1000, 500, 500);
        assertTrue(mLaunchWork.getVersionInfo(url()));
        // The 300000 bytes found by getVersionInfo are shown as 292K, and answering Continue makes
        // the call return true.
        answerMessage(() -> assertTrue(mLaunchWork.showVersionsInfo(1000, false)),
                "Total Assets 292K, Recommend download in a Wi-Fi environment", "Continue");
        // Called with one more than the total download size, it returns true at once on the test
        // thread, without prompting.
        assertTrue(mLaunchWork.showVersionsInfo(CONTENT.length + 1, false));

        answerMessage(() -> assertTrue(mLaunchWork.isRetry()), "Network connection failed. Please try again", "Reconnect");
        // Choosing Reconnect resets the total download size from 300000 to 0.
        assertEquals(0, mLaunchWork.mTotalDownloadSize);

        answerMessage(() -> mLaunchWork.updateBigVersion("https://example.com/game.apk"),
                "The version is too low, please re-download", "OK");
        // After OK, the activity starts an ACTION_VIEW intent for the address it was given.
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/game.apk", view.getDataString());

        // 1L << 50 bytes is 2^50 / 2^20 = 1073741824 MB, the figure in the prompt, and the call
        // then returns false.
        answerMessage(() -> assertFalse(mLaunchWork.checkDeviceFreeSpace(1L << 50)),
                "The update process requires at least 1073741824M \n of space on your device, Please clean up \n your device space and try again.",
                "Continue");
        // One byte fits in the registered space, so it returns true without a prompt.
        assertTrue(mLaunchWork.checkDeviceFreeSpace(1));
    }
}
