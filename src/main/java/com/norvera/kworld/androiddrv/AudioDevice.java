/*
 * Plays game audio on Android for a native engine, using one MediaPlayer per music stream and a
 * shared SoundPool for short effects. The public request methods wrap their arguments in an
 * AudioInfo and post it to mHandler, whose handleMessage dispatches on the HandlerEvent ordinal to
 * handle methods that pick the music or effect path by mIsMusic. Effect samples load
 * asynchronously: plays requested before a load finishes wait in mSoundIDAudioInfosMap until the
 * load-complete message replays them. Native code is told of creation, of each play start and of
 * music completion, the latter two through runnables run on the activity's GL thread.
 */
package com.norvera.kworld.androiddrv;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AudioDevice implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	protected static final String TAG = AudioDevice.class.getSimpleName();

	/**
	 * Requests sent through the public request methods are handled here, on the looper of the
	 * thread that built this object, in the order they were sent; message.what holds a
	 * HandlerEvent ordinal, and a code with no branch is dropped without notice.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == HandlerEvent.HE_PRELOAD_AUDIO.ordinal()) {
				handlePreloadAudio(message);
			} else if (message.what == HandlerEvent.HE_UNLOAD_AUDIO.ordinal()) {
				handleUnloadAudio(message);
			} else if (message.what == HandlerEvent.HE_PLAY_AUDIO.ordinal()) {
				handlePlayAudio(message);
			} else if (message.what == HandlerEvent.HE_STOP_AUDIO.ordinal()) {
				handleStopAudio(message);
			} else if (message.what == HandlerEvent.HE_RESUME_AUDIO.ordinal()) {
				handleResumeAudio(message);
			} else if (message.what == HandlerEvent.HE_PAUSE_AUDIO.ordinal()) {
				handlePauseAudio(message);
			} else if (message.what == HandlerEvent.HE_RESUME_AUDIOS.ordinal()) {
				handleResumeAudios(message);
			} else if (message.what == HandlerEvent.HE_PAUSE_AUDIOS.ordinal()) {
				handlePauseAudios(message);
			} else if (message.what == HandlerEvent.HE_SET_AUDIO_VOLUME.ordinal()) {
				handleSetAudioVolume(message);
			} else if (message.what == HandlerEvent.HE_POST_LOAD.ordinal()) {
				handlePostLoad(message);
			}
		}
	};

	/**
	 * mIsRunning starts true, so music that becomes prepared before any onResume call starts at
	 * once.
	 */
	public AudioDevice(ActivityKernel activity) {
		mActivity = activity;
		mIsRunning = true;

		initData();

		nativePostCreate();
	}

	/**
	 * Runs directly on the caller's thread, not through mHandler; mIsRunning is set first because
	 * resumeMusics only starts players while it is true.
	 */
	public void onResume() {
		mIsRunning = true;

		handleResumeAudios(null);
	}

	/**
	 * Clearing mIsRunning first means a player whose onPrepared arrives while paused is marked
	 * prepared but not started, and a later resume starts it.
	 */
	public void onPause() {
		mIsRunning = false;

		handlePauseAudios(null);
	}

	/**
	 * Because requests are queued in order, a preload followed by a play of the same file lets the
	 * play find the cached player or the recorded sample.
	 */
	public void preloadAudio(String fileFullName, boolean isMusic) {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.mFileFullName = fileFullName;
		audioInfo.mIsMusic = isMusic;

		Message message = new Message();
		message.what = HandlerEvent.HE_PRELOAD_AUDIO.ordinal();
		message.obj = audioInfo;

		mHandler.sendMessage(message);
	}

	public void unloadAudio(String fileFullName, boolean isMusic) {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.mFileFullName = fileFullName;
		audioInfo.mIsMusic = isMusic;

		Message message = new Message();
		message.what = HandlerEvent.HE_UNLOAD_AUDIO.ordinal();
		message.obj = audioInfo;

		mHandler.sendMessage(message);
	}

	/**
	 * id is the caller's stream ID; it keys mMusicPlayersMap or mStreamIDPoolIDMap and is the
	 * value the native callbacks report back.
	 */
	public void playAudio(int id, String fileFullName, boolean isLoop, boolean isMusic) {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.mID = id;
		audioInfo.mFileFullName = fileFullName;
		audioInfo.mIsMusic = isMusic;
		audioInfo.mIsLoop = isLoop;

		Message message = new Message();
		message.what = HandlerEvent.HE_PLAY_AUDIO.ordinal();
		message.obj = audioInfo;

		mHandler.sendMessage(message);
	}

	public void stopAudio(int id, String fileFullName, boolean isMusic) {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.mID = id;
		audioInfo.mFileFullName = fileFullName;
		audioInfo.mIsMusic = isMusic;

		Message message = new Message();
		message.what = HandlerEvent.HE_STOP_AUDIO.ordinal();
		message.obj = audioInfo;

		mHandler.sendMessage(message);
	}

	public void resumeAudio(int id, boolean isMusic) {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.mID = id;
		audioInfo.mIsMusic = isMusic;

		Message message = new Message();
		message.what = HandlerEvent.HE_RESUME_AUDIO.ordinal();
		message.obj = audioInfo;

		mHandler.sendMessage(message);
	}

	public void pauseAudio(int id, boolean isMusic) {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.mID = id;
		audioInfo.mIsMusic = isMusic;

		Message message = new Message();
		message.what = HandlerEvent.HE_PAUSE_AUDIO.ordinal();
		message.obj = audioInfo;

		mHandler.sendMessage(message);
	}

	/**
	 * Unlike onResume this does not touch mIsRunning, so paused music is restarted only while the
	 * activity is running.
	 */
	public void resumeAudios() {
		Message message = new Message();
		message.what = HandlerEvent.HE_RESUME_AUDIOS.ordinal();

		mHandler.sendMessage(message);
	}

	public void pauseAudios() {
		Message message = new Message();
		message.what = HandlerEvent.HE_PAUSE_AUDIOS.ordinal();

		mHandler.sendMessage(message);
	}

	/**
	 * The volume is clamped to the range 0 to 1 only when the message is handled.
	 */
	public void setAudioVolume(int id, float volume, boolean isMusic) {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.mID = id;
		audioInfo.mVolume = volume;
		audioInfo.mIsMusic = isMusic;

		Message message = new Message();
		message.what = HandlerEvent.HE_SET_AUDIO_VOLUME.ordinal();
		message.obj = audioInfo;

		mHandler.sendMessage(message);
	}

	/**
	 * Returns the cached unassigned player for the path, creating and caching it with loadMusic on
	 * first use; an empty name gives null without touching the cache, and a failed load is not
	 * cached, so the next call tries again.
	 */
	public MediaPlayer preloadMusic(int streamID, String fileFullName) {
		MediaPlayer mediaPlayer = null;

		if (fileFullName.isEmpty()) {
			return mediaPlayer;
		}

		mediaPlayer = mPreloadMusicPlayersMap.get(fileFullName);
		if (mediaPlayer == null) {
			mediaPlayer = loadMusic(fileFullName);
			if (mediaPlayer != null) {
				mPreloadMusicPlayersMap.put(fileFullName, mediaPlayer);
			}
		}

		return mediaPlayer;
	}

	/**
	 * Starts an asynchronous SoundPool load and records the path right away, before the
	 * load-complete message arrives.
	 */
	public void preloadEffect(String fileFullName) {
		Integer soundID = mPathSoundIDMap.get(fileFullName);
		if (soundID == null) {
			soundID = loadEffect(fileFullName);
			// later plays use the preloaded sample instead of loading the file again
			if (soundID != INVALID_SOUND_ID) {
				mPathSoundIDMap.put(fileFullName, soundID);
			}
		}
	}

	/**
	 * Finds the sound ID among loaded samples or, failing that, among pending plays; then drops
	 * the queued plays, stops each started stream and unloads the sample. An unknown path does
	 * nothing.
	 */
	public void unloadEffect(String fileFullName) {
		Integer soundID = mPathSoundIDMap.remove(fileFullName);
		if (soundID == null) {
			int tempID = getLoadingSoundID(fileFullName);
			if (tempID != INVALID_SOUND_ID) {
				soundID = tempID;
			}
		}

		if (soundID != null) {
			mSoundIDAudioInfosMap.remove(soundID);

			// The path is already gone from mPathSoundIDMap, so stopEffect takes its scanning
			// branch and never removes from this set while it is being iterated.
			Set<Integer> streamIDs = mSoundIDStreamIDsMap.remove(soundID);
			if (streamIDs != null) {
				for (Integer tempStreamID : streamIDs) {
					stopEffect(tempStreamID, fileFullName);
				}
			}

			mSoundPool.unload(soundID);
		}
	}

	public void playMusic(int streamID, String fileFullName, boolean isLoop) {
		// a player for this file already exists: move it to the new stream and report the old stream as completed
		for (Integer anotherStreamID : mMusicPlayersMap.keySet()) {
			MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(anotherStreamID);
			if (mediaPlayerInfo != null && mediaPlayerInfo.mFullPath.equalsIgnoreCase(fileFullName)) {
				// Changing the map during keySet iteration works here only because the loop
				// returns before the iterator advances again.
				mMusicPlayersMap.remove(anotherStreamID);
				mMusicPlayersMap.put(streamID, mediaPlayerInfo);
				mediaPlayerInfo.mMediaPlayer.setLooping(isLoop);
				mediaPlayerInfo.mMediaPlayer.setOnCompletionListener(new MusicCompletionListener(streamID));
				// The old stream ID no longer owns a player, so completion is reported for it; no
				// begin-play notice is sent for the new stream on this path.
				mActivity.runOnGLThread(new MusicCompleteRunnable(anotherStreamID));
				return;
			}
		}

		// A preloaded player was prepared before it had a stream, so onPrepared did not start it.
		boolean isPreloaded = mPreloadMusicPlayersMap.containsKey(fileFullName);
		MediaPlayer mediaPlayer = preloadMusic(streamID, fileFullName);
		if (mediaPlayer == null) {
			Log.e(TAG, "playMusic: media player is null");
		} else {
			// Once out of the preload cache the player can no longer be released by unloadAudio;
			// stopMusic releases it from here on.
			mPreloadMusicPlayersMap.remove(fileFullName);
			mMusicPlayersMap.put(streamID, new MediaPlayerInfo(mediaPlayer, fileFullName));
			mediaPlayer.setLooping(isLoop);
			mediaPlayer.setOnCompletionListener(new MusicCompletionListener(streamID));
			mActivity.runOnGLThread(new AudioPostBeginPlayRunnable(streamID));
			if (isPreloaded) {
				onPrepared(mediaPlayer);
			}
		}
	}

	/**
	 * A loaded sample plays now; otherwise the play joins the pending list for the sound ID
	 * already loading this path, and a new load starts only if none is under way. The begin-play
	 * notice is posted in both cases, so a queued stream is reported when it is queued and again
	 * when handlePostLoad replays it.
	 */
	public void playEffect(int streamID, String fileFullName, boolean isLoop) {
		boolean isNeedLoad = true;

		Integer soundID = mPathSoundIDMap.get(fileFullName);
		if (soundID != null) {
			isNeedLoad = false;
			doPlayEffect(streamID, soundID, isLoop);
		}
		else {
			soundID = getLoadingSoundID(fileFullName);
			if (soundID == INVALID_SOUND_ID) {
				soundID = loadEffect(fileFullName);
			}
		}

		if (isNeedLoad) {
			// Pending plays are keyed by stream ID, so a second request for the same stream before
			// the load finishes replaces the first.
			HashMap<Integer, AudioInfo> streamIDAudioInfosMap = mSoundIDAudioInfosMap.get(soundID);
			if (streamIDAudioInfosMap == null) {
				streamIDAudioInfosMap = new HashMap<Integer, AudioInfo>();
				mSoundIDAudioInfosMap.put(soundID, streamIDAudioInfosMap);
			}

			AudioInfo audioInfo = new AudioInfo();
			audioInfo.mID = streamID;
			audioInfo.mFileFullName = fileFullName;
			audioInfo.mIsLoop = isLoop;
			streamIDAudioInfosMap.put(streamID, audioInfo);
		}

		mActivity.runOnGLThread(new AudioPostBeginPlayRunnable(streamID));
	}

	public void stopMusic(int streamID, String fileFullName) {
		MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(streamID);
		if (mediaPlayerInfo != null) {
			mediaPlayerInfo.mMediaPlayer.stop();
			mediaPlayerInfo.mMediaPlayer.reset();
			mediaPlayerInfo.mMediaPlayer.release();

			mMusicPlayersMap.remove(streamID);
		}
	}

	/**
	 * For a loaded path the stream is dropped from that sample's bookkeeping; otherwise it is
	 * removed from every pending list so a queued play never starts. A SoundPool stream is stopped
	 * only if doPlayEffect started one.
	 */
	public void stopEffect(int streamID, String fileFullName) {
		Integer soundID = mPathSoundIDMap.get(fileFullName);
		if (soundID != null) {
			Set<Integer> streamIDs = mSoundIDStreamIDsMap.get(soundID);
			if (streamIDs != null) {
				streamIDs.remove(streamID);
			}
			HashMap<Integer, AudioInfo> streamIDAudioInfosMap = mSoundIDAudioInfosMap.get(soundID);
			if (streamIDAudioInfosMap != null) {
				streamIDAudioInfosMap.remove(streamID);
			}
		}
		else {
			for (Integer tempSoundID : mSoundIDAudioInfosMap.keySet()) {
				HashMap<Integer, AudioInfo> streamIDAudioInfosMap = mSoundIDAudioInfosMap.get(tempSoundID);
				if (streamIDAudioInfosMap != null) {
					streamIDAudioInfosMap.remove(streamID);
				}
			}
		}

		Integer poolID = mStreamIDPoolIDMap.remove(streamID);
		if (poolID != null) {
			mSoundPool.stop(poolID);
		}
	}

	/**
	 * All conditions must hold to start; a player not yet prepared is started by onPrepared
	 * instead, and isLoop is not read here.
	 */
	public void resumeMusic(int streamID, boolean isLoop) {
		MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(streamID);
		if (mediaPlayerInfo != null && !mediaPlayerInfo.mMediaPlayer.isPlaying()
				&& mIsRunning && mediaPlayerInfo.mIsPrepared) {
			mediaPlayerInfo.mMediaPlayer.start();
		}
	}

	/**
	 * Only streams that doPlayEffect started have a pool ID; a play still waiting for its sample
	 * is not affected.
	 */
	public void resumeEffect(int streamID, boolean isLoop) {
		Integer poolID = mStreamIDPoolIDMap.get(streamID);
		if (poolID != null) {
			mSoundPool.resume(poolID);
		}
	}

	public void pauseMusic(int streamID) {
		MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(streamID);
		if (mediaPlayerInfo != null && mediaPlayerInfo.mMediaPlayer.isPlaying()) {
			mediaPlayerInfo.mMediaPlayer.pause();
		}
	}

	public void pauseEffect(int streamID) {
		Integer poolID = mStreamIDPoolIDMap.get(streamID);
		if (poolID != null) {
			mSoundPool.pause(poolID);
		}
	}

	/**
	 * Applies resumeMusic's checks to every assigned player; players still in the preload cache
	 * are untouched.
	 */
	public void resumeMusics() {
		for (Integer streamID : mMusicPlayersMap.keySet()) {
			MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(streamID);
			if (mediaPlayerInfo != null && !mediaPlayerInfo.mMediaPlayer.isPlaying()
				&& mIsRunning && mediaPlayerInfo.mIsPrepared) {
				mediaPlayerInfo.mMediaPlayer.start();
			}
		}
	}

	public void resumeEffects() {
		if (mSoundPool != null) {
			mSoundPool.autoResume();
		}
	}

	public void pauseMusics() {
		for (Integer streamID : mMusicPlayersMap.keySet()) {
			MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(streamID);
			if (mediaPlayerInfo != null && mediaPlayerInfo.mMediaPlayer.isPlaying()) {
				mediaPlayerInfo.mMediaPlayer.pause();
			}
		}
	}

	/**
	 * autoPause acts on all streams of the shared pool at once, without consulting
	 * mStreamIDPoolIDMap.
	 */
	public void pauseEffects() {
		if (mSoundPool != null) {
			mSoundPool.autoPause();
		}
	}

	/**
	 * The same volume goes to both channels; a stream with no assigned player is ignored.
	 */
	public void setMusicVolume(int id, float volume) {
		MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(id);
		if (mediaPlayerInfo != null) {
			mediaPlayerInfo.mMediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * A play still waiting for its sample has no pool ID, so this call passes over it, and that
	 * play later starts at mLeftVolume and mRightVolume.
	 */
	public void setEffectVolume(int id, float volume) {
		Integer poolID = mStreamIDPoolIDMap.get(id);
		if (poolID != null) {
			mSoundPool.setVolume(poolID, volume, volume);
		}
	}

	/**
	 * Returning false tells MediaPlayer the error was not handled, so it then calls the completion
	 * listener if one is set, and native code receives a completion notice for that stream.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MediaPlayer error what=" + what + " extra=" + extra);

		return false;
	}

	/**
	 * Matches players by identity among assigned streams only, so a player still in the preload
	 * cache is not marked here; mIsPrepared is set even while paused so that later resume calls
	 * can start it.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		for (Integer streamID : mMusicPlayersMap.keySet()) {
			MediaPlayerInfo mediaPlayerInfo = mMusicPlayersMap.get(streamID);
			if (mediaPlayerInfo == null || mediaPlayerInfo.mMediaPlayer != mp) {
				continue;
			}

			mediaPlayerInfo.mIsPrepared = true;
			if (mIsRunning) {
				mp.start();
			}
		}
	}

	/**
	 * The pool plays at most MAX_SIMULTANEOUS_STREAMS_DEFAULT streams at once, and every load
	 * completion reaches OnLoadCompletedListener.
	 */
	protected void initData() {
		mLeftVolume = 1.0f;
		mRightVolume = 1.0f;

		mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
		mSoundPool.setOnLoadCompleteListener(new OnLoadCompletedListener());
	}

	/**
	 * A name starting with "/" is opened from the file system, anything else from the app's
	 * assets. prepare is synchronous, so this blocks the calling thread until the player is ready;
	 * any exception releases the player and yields null.
	 */
	protected MediaPlayer loadMusic(String fileFullName) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			if (fileFullName.startsWith("/")) {
				// MediaPlayer keeps its own reference to the descriptor, so the stream is closed
				// after setDataSource, or when it throws.
				try (FileInputStream fileInputStream = new FileInputStream(fileFullName)) {
					mediaPlayer.setDataSource(fileInputStream.getFD());
				}
			} else {
				try (AssetFileDescriptor assetFileDescriptor = mActivity.getAssets().openFd(fileFullName)) {
					mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(), 
						assetFileDescriptor.getLength());
				}
			}
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.prepare();
			mediaPlayer.seekTo(0);
			mediaPlayer.setVolume(mLeftVolume, mRightVolume);
		} catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
			Log.e(TAG, "error: " + e.getMessage(), e);
		}

		return mediaPlayer;
	}

	/**
	 * Returns INVALID_SOUND_ID when opening or loading throws; otherwise the sample is ready only
	 * once OnLoadCompletedListener reports the returned ID.
	 */
	protected int loadEffect(String fileFullName) {
		int soundID = INVALID_SOUND_ID;

		try {
			if (fileFullName.startsWith("/")) {
				soundID = mSoundPool.load(fileFullName, 0);
			} else {
				// SoundPool keeps its own copy of the descriptor
				try (AssetFileDescriptor assetFileDescriptor = mActivity.getAssets().openFd(fileFullName)) {
					soundID = mSoundPool.load(assetFileDescriptor, 0);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}

		return soundID;
	}

	/**
	 * Keeps one pool stream per caller stream: the first call starts playback and records the pool
	 * ID and the stream under its sound ID, while later calls for the same stream only resume it.
	 * A loop count of -1 repeats until stopped; 0 plays once.
	 */
	protected void doPlayEffect(int streamID, int soundID, boolean isLoop) {
		Integer poolID = mStreamIDPoolIDMap.get(streamID);
		if (poolID == null) {
			poolID = mSoundPool.play(soundID,
					mLeftVolume,
					mRightVolume,
					SOUND_PRIORITY,
					isLoop ? -1 : 0,
					SOUND_RATE);

			mStreamIDPoolIDMap.put(streamID, poolID);

			Set<Integer> streamIDs = mSoundIDStreamIDsMap.get(soundID);
			if (streamIDs == null) {
				streamIDs = new HashSet<Integer>();
				mSoundIDStreamIDsMap.put(soundID, streamIDs);
			}
			streamIDs.add(streamID);
		}
		else {
			mSoundPool.resume(poolID);
		}
	}

	protected void handlePreloadAudio(Message message) {
		AudioInfo audioInfo = (AudioInfo)message.obj;
		if (audioInfo != null) {
			if (audioInfo.mIsMusic) {
				preloadMusic(audioInfo.mID, audioInfo.mFileFullName);
			} else {
				preloadEffect(audioInfo.mFileFullName);
			}
		}
	}

	/**
	 * For music, only a player still in the preload cache is released; one that playMusic already
	 * moved to a stream is left to stopMusic.
	 */
	protected void handleUnloadAudio(Message message) {
		AudioInfo audioInfo = (AudioInfo)message.obj;
		if (audioInfo != null && !audioInfo.mIsMusic) {
			unloadEffect(audioInfo.mFileFullName);
		} else if (audioInfo != null && mPreloadMusicPlayersMap.containsKey(audioInfo.mFileFullName)) {
			mPreloadMusicPlayersMap.remove(audioInfo.mFileFullName).release();
		}
	}

	protected void handlePlayAudio(Message message) {
		AudioInfo audioInfo = (AudioInfo)message.obj;
		if (audioInfo != null) {
			if (audioInfo.mIsMusic) {
				playMusic(audioInfo.mID, audioInfo.mFileFullName, audioInfo.mIsLoop);
			} else {
				playEffect(audioInfo.mID, audioInfo.mFileFullName, audioInfo.mIsLoop);
			}
		}
	}

	protected void handleStopAudio(Message message) {
		AudioInfo audioInfo = (AudioInfo)message.obj;
		if (audioInfo != null) {
			if (audioInfo.mIsMusic) {
				stopMusic(audioInfo.mID, audioInfo.mFileFullName);
			} else {
				stopEffect(audioInfo.mID, audioInfo.mFileFullName);
			}
		}
	}

	protected void handleResumeAudio(Message message) {
		AudioInfo audioInfo = (AudioInfo)message.obj;
		if (audioInfo != null) {
			if (audioInfo.mIsMusic) {
				resumeMusic(audioInfo.mID, audioInfo.mIsMusic);
			} else {
				resumeEffect(audioInfo.mID, audioInfo.mIsMusic);
			}
		}
	}

	protected void handlePauseAudio(Message message) {
		AudioInfo audioInfo = (AudioInfo)message.obj;
		if (audioInfo != null) {
			if (audioInfo.mIsMusic) {
				pauseMusic(audioInfo.mID);
			} else {
				pauseEffect(audioInfo.mID);
			}
		}
	}

	/**
	 * The message may be null, as onResume passes, and is not read.
	 */
	protected void handleResumeAudios(Message message) {
		resumeMusics();
		resumeEffects();
	}

	protected void handlePauseAudios(Message message) {
		pauseMusics();
		pauseEffects();
	}

	/**
	 * For example, 1.5 becomes 1 and -0.2 becomes 0 before the value reaches the player or the
	 * pool.
	 */
	protected void handleSetAudioVolume(Message message) {
		AudioInfo audioInfo = (AudioInfo)message.obj;
		if (audioInfo != null) {
			int streamID = audioInfo.mID;
			float volume = audioInfo.mVolume;
			boolean isMusic = audioInfo.mIsMusic;
			if (volume < 0) {
				volume = 0;
			}
			if (volume > 1) {
				volume = 1;
			}

			if (isMusic) {
				setMusicVolume(streamID, volume);
			} else {
				setEffectVolume(streamID, volume);
			}
		}
	}

	/**
	 * Linear scan over pending plays: a path counts as loading only while at least one queued play
	 * names it, so a path loaded by preloadEffect alone is not found. The comparison is
	 * case-sensitive, unlike playMusic's equalsIgnoreCase.
	 */
	protected int getLoadingSoundID(String fileFullName) {
		for (Integer loadingSoundID : mSoundIDAudioInfosMap.keySet()) {
			HashMap<Integer, AudioInfo> streamIDAudioInfosMap = mSoundIDAudioInfosMap.get(loadingSoundID);
			if (streamIDAudioInfosMap == null) {
				continue;
			}

			for (Integer playStreamID : streamIDAudioInfosMap.keySet()) {
				AudioInfo audioInfo = streamIDAudioInfosMap.get(playStreamID);
				if (audioInfo != null && audioInfo.mFileFullName.equals(fileFullName)) {
					return loadingSoundID;
				}
			}
		}

		return INVALID_SOUND_ID;
	}

	/**
	 * Routes the SoundPool callback through mHandler, so pending plays are replayed on the same
	 * thread as the other queued requests.
	 */
	protected void postLoad(int soundID, boolean isLoaded) {
		Message message = new Message();
		message.what = HandlerEvent.HE_POST_LOAD.ordinal();
		message.obj = new LoadCompleteInfo(soundID, isLoaded);

		mHandler.sendMessage(message);
	}

	protected void handlePostLoad(Message message) {
		LoadCompleteInfo loadCompleteInfo = (LoadCompleteInfo)message.obj;
		if (loadCompleteInfo != null) {
			int soundID = loadCompleteInfo.mSoundID;
			// The pending list is removed before replaying, so playEffect finds the path in
			// mPathSoundIDMap and plays directly instead of queueing again. If the load failed,
			// the queued plays are dropped and no path is recorded.
			HashMap<Integer, AudioInfo> streamIDAudioInfosMap = mSoundIDAudioInfosMap.remove(soundID);
			if (streamIDAudioInfosMap == null || streamIDAudioInfosMap.isEmpty()) {
				return;
			}

			if (loadCompleteInfo.mIsLoaded) {
				for (Integer streamID : streamIDAudioInfosMap.keySet()) {
					AudioInfo audioInfo = streamIDAudioInfosMap.get(streamID);
					if (audioInfo != null) {
						mPathSoundIDMap.put(audioInfo.mFileFullName, soundID);

						playEffect(streamID, audioInfo.mFileFullName, audioInfo.mIsLoop);
					}
				}
			}
		}
	}

	/**
	 * Within this class, nativePostBeginPlayAudio and nativeNotifyMusicComplete are called only
	 * from runnables passed to runOnGLThread.
	 */
	private native void nativePostCreate();
	private native void nativePostBeginPlayAudio(int streamID);
	private native void nativeNotifyMusicComplete(int streamID);

	/**
	 * The ordinals serve as Message.what codes, so each constant needs a matching branch in
	 * handleMessage, and the numbers mean something only inside this class.
	 */
	protected enum HandlerEvent {
		HE_PRELOAD_AUDIO,
		HE_UNLOAD_AUDIO,
		HE_PLAY_AUDIO,
		HE_STOP_AUDIO,
		HE_RESUME_AUDIO,
		HE_PAUSE_AUDIO,
		HE_RESUME_AUDIOS,
		HE_PAUSE_AUDIOS,
		HE_SET_AUDIO_VOLUME,
		HE_POST_LOAD,
	};

	/**
	 * Carries one request's arguments; fields a request does not set keep these defaults, so
	 * resumeAudio, for example, leaves mFileFullName empty.
	 */
	protected class AudioInfo {
		public int mID = INVALID_STREAM_ID;
		public String mFileFullName = "";
		public boolean mIsMusic = false;
		public boolean mIsLoop = false;
		public float mVolume = 0;
	};

	protected class LoadCompleteInfo {
		public int mSoundID;
		public boolean mIsLoaded;

		public LoadCompleteInfo(int soundID, boolean isLoaded) {
			mSoundID = soundID;
			mIsLoaded = isLoaded;
		}
	};

	protected class AudioPostBeginPlayRunnable implements Runnable {
		protected int mStreamID = 0;

		public AudioPostBeginPlayRunnable(int streamID) {
			mStreamID = streamID;
		}

		@Override
		public void run() {
			nativePostBeginPlayAudio(mStreamID);
		}
	};

	/**
	 * A status of 0 marks a successful load; any other value is passed on as a failure.
	 */
	protected class OnLoadCompletedListener implements SoundPool.OnLoadCompleteListener {
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			postLoad(sampleId, status == 0);
		}
	};

	/**
	 * The stream ID is fixed at creation, so playMusic installs a new listener whenever a player
	 * changes stream, and completion reports the current stream.
	 */
	protected class MusicCompletionListener implements MediaPlayer.OnCompletionListener {
		protected int mStreamID;

		public MusicCompletionListener(int streamID) {
			mStreamID = streamID;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			mActivity.runOnGLThread(new MusicCompleteRunnable(mStreamID));
		}
	};

	protected class MusicCompleteRunnable implements Runnable {
		protected int mStreamID = 0;

		public MusicCompleteRunnable(int streamID) {
			mStreamID = streamID;
		}

		@Override
		public void run() {
			nativeNotifyMusicComplete(mStreamID);
		}
	};

	/**
	 * mFullPath lets playMusic find a player already assigned to the same file; mIsPrepared gates
	 * every resume.
	 */
	protected class MediaPlayerInfo {
		public MediaPlayer mMediaPlayer = null;
		public boolean mIsPrepared = false;
		public String mFullPath;

		public MediaPlayerInfo(MediaPlayer mediaPlayer, String fullPath) {
			mMediaPlayer = mediaPlayer;
			mIsPrepared = false;
			mFullPath = fullPath;
		}
	};

	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
	private static final int SOUND_QUALITY = 5;
	private static final float SOUND_RATE = 1.0f;
	private static final int SOUND_PRIORITY = 1;
	/**
	 * Default mID for requests that carry no stream.
	 */
	private static final int INVALID_STREAM_ID = 0;
	private static final int INVALID_SOUND_ID = 0;

	protected ActivityKernel mActivity;
	protected boolean mIsRunning;
	protected boolean mIsPlayMusic;
	protected SoundPool mSoundPool;
	protected float mLeftVolume;
	protected float mRightVolume;

	/**
	 * Path to sound ID for samples that have finished loading, or that preloadEffect has started
	 * loading.
	 */
	protected final HashMap<String, Integer> mPathSoundIDMap = new HashMap<String, Integer>();
	/**
	 * Sound ID to the caller stream IDs that doPlayEffect started, so unloadEffect can stop them.
	 */
	protected final HashMap<Integer, Set<Integer>> mSoundIDStreamIDsMap = new HashMap<Integer, Set<Integer>>();
	/**
	 * Caller stream ID to the stream ID that SoundPool.play returned.
	 */
	protected final HashMap<Integer, Integer> mStreamIDPoolIDMap = new HashMap<Integer, Integer>();
	/**
	 * Caller stream ID to its assigned music player.
	 */
	protected final HashMap<Integer, MediaPlayerInfo> mMusicPlayersMap = new HashMap<Integer, MediaPlayerInfo>();
	/**
	 * Path to a prepared player that has not yet been given a stream.
	 */
	protected final HashMap<String, MediaPlayer> mPreloadMusicPlayersMap = new HashMap<String, MediaPlayer>();
	/**
	 * Sound ID still loading to the plays waiting for it, keyed by caller stream ID.
	 */
	protected final HashMap<Integer, HashMap<Integer, AudioInfo>> mSoundIDAudioInfosMap = new HashMap<Integer, HashMap<Integer, AudioInfo>>();
}
