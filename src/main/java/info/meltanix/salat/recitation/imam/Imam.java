/*
 * Plays one audio file on its own thread. begin() adds the recitation to a shared list of live
 * ones and starts the thread. run() prepares a MediaPlayer, asks for audio focus if gainFocus is
 * set, and then loops until the track completes or stopped is set. Each pass it applies the wanted
 * status and volume. On exit it releases the player, gives up focus, marks the recitation FINISHED
 * and drops it from the list. terminate(), revive() and the preparing-to-playing step share this
 * object's lock.
 */
package info.meltanix.salat.recitation.imam;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.salat.recitation.RecitationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One recitation of one audio file, played by a MediaPlayer on its own thread. Other threads only
 * set the wanted state; the thread applies it to the player every 100 ms.
 */
public class Imam extends Thread {

	public static final File IQAMA = new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/salat/recitation/iqama.mp3");

	public static final int PLAYING = 1;
	public static final int PAUSED = 2;
	public static final int FINISHED = 3;
	public static final int PREPARING = 4;

	/**
	 * begin() adds from the caller's thread and run() removes from this thread, so the list is
	 * copy-on-write to allow that without a lock.
	 */
	private static final List<Imam> alive = new CopyOnWriteArrayList<Imam>();

	private final File file;

	/**
	 * If terminate() runs during preparation, status becomes PAUSED, run() leaves it there and the
	 * player is not started until revive().
	 */
	private volatile int status = PREPARING;

	private volatile boolean stopped = false;

	private volatile boolean completed = false;

	/**
	 * While negative, the loop never touches the player's volume.
	 */
	private volatile int volume = -1; // -1: never set

	/**
	 * Read once, after prepare(), so it must be set before begin() to take effect.
	 */
	private volatile boolean gainFocus = false;

	private volatile boolean relentlessAudioFocus = false;

	private volatile boolean forceUpdates = false;

	/**
	 * Assigned only when gainFocus is set; while it is null, finally skips abandoning focus.
	 */
	private AudioManager audioManager;

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// all losses are negative
			if (focusChange >= 0)
				return;
			// Asking back at once keeps the recitation going; setting stopped instead ends the
			// loop on its next pass, and finally releases the player.
			if (relentlessAudioFocus)
				requestFocus();
			else
				stopped = true; // another app took the focus: the recitation ends for good
		}
	};

	public Imam(File file) {
		this.file = file;
	}

	/**
	 * @return the recitations begun and not yet finished
	 */
	public static List<Imam> getAliveImams() {
		return new ArrayList<Imam>(alive);
	}

	public void begin() {
		// Adding before start() ensures the thread's removal in finally comes after the add, even
		// when a missing file ends run() at once.
		alive.add(this);
		start();
	}

	public int getStatus() {
		return status;
	}

	public boolean isPaused() {
		return status == PAUSED;
	}

	/**
	 * Pauses a playing recitation; a paused one is stopped for good and its player released.
	 */
	public synchronized void terminate() {
		// Two calls end a playing recitation: PLAYING, then PAUSED, then stopped. A finished one
		// is left as it is.
		if (status == PAUSED)
			stopped = true;
		else if (status != FINISHED)
			status = PAUSED;
	}

	/**
	 * Resumes a paused recitation.
	 */
	public synchronized void revive() {
		// A paused recitation with stopped set is about to finish, so it is not resumed.
		if (status == PAUSED && !stopped)
			status = PLAYING;
	}

	/**
	 * @param percent the player's volume, 0-100
	 */
	public void setVolume(int percent) {
		volume = percent;
	}

	public void setGainFocus(boolean gainFocus) {
		this.gainFocus = gainFocus;
	}

	public void setRelentlessAudioFocus(boolean relentlessAudioFocus) {
		this.relentlessAudioFocus = relentlessAudioFocus;
	}

	public void setForceUpdates(boolean forceUpdates) {
		this.forceUpdates = forceUpdates;
	}

	private void requestFocus() {
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void run() {
		MediaPlayer player = null;
		try {
			// Returning here still runs finally, which marks the recitation FINISHED and removes
			// it.
			if (!file.exists())
				return;
			player = new MediaPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					completed = true;
				}
			});
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			if (gainFocus) {
				audioManager = (AudioManager) RecitationManager.getContext().getSystemService(Context.AUDIO_SERVICE);
				requestFocus();
			}
			// The lock keeps a terminate() between the check and the write from being overwritten.
			synchronized (this) {
				if (status == PREPARING)
					status = PLAYING;
			}
			// This tracks the player's own state, so start() and pause() are each called once per
			// change.
			boolean started = false;
			int applied = -1;
			while (!completed && !stopped) {
				final int s = status;
				if (s == PLAYING && !started) {
					player.start();
					started = true;
				} else if (s == PAUSED && started) {
					player.pause();
					started = false;
				}
				final int v = volume;
				// Example: with volume 50, the first pass sets a gain of 0.5 on both channels and
				// records 50; later passes skip this unless forceUpdates is set.
				if (v >= 0 && (v != applied || forceUpdates)) {
					player.setVolume(v / 100f, v / 100f);
					applied = v;
				}
				// Changes of status or volume, and completion, are acted on up to about 100 ms
				// later.
				SystemClock.sleep(100);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (player != null)
				player.release();
			if (audioManager != null)
				audioManager.abandonAudioFocus(focusListener);
			// This is set even when the file was missing or preparation failed.
			status = FINISHED;
			alive.remove(this);
		}
	}
}
