/*
 * Plays, preloads, pauses, resumes and stops music and effects through the activity's AudioDevice,
 * and checks both the Android objects it drives and the calls it reports to the engine. Music
 * streams are read back from mMusicPlayersMap as Robolectric MediaPlayer shadows. Effects go
 * through mSoundPool, whose shadow plays a path only after the test marks it loaded. Engine-side
 * notices are the beginPlay and musicComplete entries that EngineShadows.ShadowAudioDevice
 * records.
 */
package com.norvera.kworld.androiddrv;

import static com.norvera.kworld.androiddrv.EngineShadows.ENGINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.elsavex.indonesiamyth.GameStart;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends EngineTestBase {
    private AudioDevice mAudio;
    private String mMusic;
    private String mEffect;

    /** The host's part: the media files exist and the media shadows know how long they play. */
    @Before
    public void registerMedia() throws Exception {
        mAudio = mActivity.mAudioDevice;
        mMusic = mediaFile("theme.ogg");
        mEffect = mediaFile("hit.ogg");
        // The media info provider gives every data source a 60000 ms duration and zero preparation
        // delay, so prepare completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private String mediaFile(String name) throws Exception {
        File file = new File(mActivity.getAppDataPath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file.getPath();
    }

    /**
     * Null when the stream has no map entry, which is how a stopped or moved stream shows up.
     */
    private MediaPlayer player(int streamID) {
        AudioDevice.MediaPlayerInfo info = mAudio.mMusicPlayersMap.get(streamID);
        return info == null ? null : info.mMediaPlayer;
    }

    @Test
    public void musicPlaysPausesResumesChangesVolumeAndStops() {
        mAudio.playAudio(1, mMusic, true, true);
        waitUntil(() -> player(1) != null && player(1).isPlaying());
        engineWaitsFor("beginPlay 1");
        MediaPlayer player = player(1);
        assertTrue(player.isLooping());

        mAudio.pauseAudio(1, true);
        waitUntil(() -> !player.isPlaying());
        mAudio.resumeAudio(1, true);
        waitUntil(player::isPlaying);

        // A volume of 1.5 is applied as 1.0, while 0.25 passes through unchanged.
        mAudio.setAudioVolume(1, 1.5f, true);
        waitUntil(() -> shadowOf(player).getLeftVolume() == 1.0f);
        mAudio.setAudioVolume(1, 0.25f, true);
        waitUntil(() -> shadowOf(player).getRightVolume() == 0.25f);

        // Stopping removes the stream from the map and leaves the player in the END state, which a
        // MediaPlayer reaches once released.
        mAudio.stopAudio(1, mMusic, true);
        waitUntil(() -> player(1) == null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aPreloadedMusicStartsWhenPlayedAndPausesAndResumes() {
        // The preloaded player is kept by path in mPreloadMusicPlayersMap until a play takes it
        // for a stream id.
        mAudio.preloadAudio(mMusic, true);
        waitUntil(() -> mAudio.mPreloadMusicPlayersMap.containsKey(mMusic));
        waitUntil(() -> true);
        mAudio.playAudio(1, mMusic, true, true);
        waitUntil(() -> player(1) != null && player(1).isPlaying());
        MediaPlayer player = player(1);
        mAudio.pauseAudio(1, true);
        waitUntil(() -> !player.isPlaying());
        mAudio.resumeAudio(1, true);
        waitUntil(player::isPlaying);
    }

    @Test
    public void aSecondPlayOfTheSameMusicMovesThePlayerAndCompletesTheOldStream() {
        // The first play does not loop; replaying the same path on stream 2 hands the same player
        // to stream 2 with looping on and reports stream 1 as complete.
        mAudio.playAudio(1, mMusic, false, true);
        waitUntil(() -> player(1) != null && player(1).isPlaying());
        MediaPlayer player = player(1);
        mAudio.playAudio(2, mMusic, true, true);
        engineWaitsFor("musicComplete 1");
        assertNull(player(1));
        assertEquals(player, player(2));
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // Firing the completion listener by hand reports completion for the stream that now holds
        // the player.
        shadowOf(player).invokeCompletionListener();
        engineWaitsFor("musicComplete 2");
    }

    @Test
    public void effectsPlayOnceLoadedAndAStopBeforeTheLoadDropsThem() {
        // The effect's beginPlay is reported before the sound pool has loaded it, and nothing
        // plays until the load is signalled.
        mAudio.playAudio(5, mEffect, false, false);
        engineWaitsFor("beginPlay 5");
        assertFalse(shadowOf(mAudio.mSoundPool).wasPathPlayed(mEffect));
        shadowOf(mAudio.mSoundPool).notifyPathLoaded(mEffect, true);
        waitUntil(() -> shadowOf(mAudio.mSoundPool).wasPathPlayed(mEffect));

        String other = mEffect.replace("hit", "miss");
        // Stopping stream 6 before its load arrives means the later load notice does not start it.
        mAudio.playAudio(6, other, false, false);
        mAudio.stopAudio(6, other, false);
        engineWaitsFor("beginPlay 6");
        shadowOf(mAudio.mSoundPool).notifyPathLoaded(other, true);
        waitUntil(() -> true);
        assertFalse(shadowOf(mAudio.mSoundPool).wasPathPlayed(other));
    }

    @Test
    public void aPreloadedEffectPlaysWithoutLoadingAgain() {
        // Preloading registers the path in mPathSoundIDMap, so the later play needs no new load.
        mAudio.preloadAudio(mEffect, false);
        waitUntil(() -> mAudio.mPathSoundIDMap.containsKey(mEffect));
        shadowOf(mAudio.mSoundPool).notifyPathLoaded(mEffect, true);
        mAudio.playAudio(5, mEffect, false, false);
        waitUntil(() -> shadowOf(mAudio.mSoundPool).wasPathPlayed(mEffect));
    }

    @Test
    public void pausingTheActivityPausesAllAudioAndResumingResumesIt() {
        mAudio.playAudio(1, mMusic, true, true);
        waitUntil(() -> player(1) != null && player(1).isPlaying());
        // Pause and resume act synchronously: the asserts follow without waiting.
        GameStart.controller.pause();
        assertFalse(player(1).isPlaying());
        GameStart.controller.resume();
        assertTrue(player(1).isPlaying());
    }
}
