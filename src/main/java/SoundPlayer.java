/*
 * Loads, plays and stops sound tracks through the mobile media API, with one Player per slot and
 * each slot's resource and MIME type taken from ImageIdTable. loadTrack refuses a new slot while
 * anyLoaded is set, so one slot is loaded at a time. currentTrack marks the playing track: play
 * sets it, and stopTrack or the stop events in playerUpdate clear it. tick tries to restart a
 * queued track whenever sound is enabled and that track is not playing. pause unloads the playing
 * track and resume reloads it, and each starts a 3000 ms countdown during which play does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

	/**
	 * Indexed by ImageIdTable.soundTypes. Each sound's type must be in 0..4, or loadTrack
	 * throws and returns false.
	 */
	private static final String[] mimeTypes = { "audio/amr", "audio/mpeg",
			"audio/vnd.qcelp", "audio/midi", "audio/x-wav" };

	private final void log(String message) {
	}

	private ResourceLoader streamSource;
	private boolean enabled;
	private int pauseCountdown;
	private Player[] players;

	private int currentTrack;
	private int pausedTrack;
	private boolean anyLoaded;
	private int queuedTrack;
	private int lastIndex;

	public SoundPlayer(ResourceLoader loader) {
		// One Player slot for each entry of ImageIdTable.soundResources. Track indices share that
		// numbering.
		int count = ImageIdTable.soundResources.length;
		this.streamSource = loader;
		this.enabled = false;
		pauseCountdown = 0;
		players = new Player[count];
		currentTrack = -1;
		pausedTrack = -1;
		anyLoaded = false;
		queuedTrack = -1;
		lastIndex = -1;
	}

	public synchronized void playerUpdate(Player player, String event,
			Object data) {
		if (event.equals("endOfMedia") || event.equals("stopped")
				|| event.equals("stoppedAtTime")) {
			log("sound finished");
			// Clearing the current track here lets play accept the next track once the platform
			// reports that a sound has ended or stopped.
			currentTrack = -1;
		}
	}

	public boolean loadTrack(int trackIndex, int priority, int mediaTime) {
		int error = 0;
		if (trackIndex < 0 || trackIndex >= players.length)
			error |= 1;
		else if (players[trackIndex] != null)
			error |= 2;
		else if (anyLoaded)
			error |= 4;

		// A bad index, an already loaded slot or another loaded slot returns true without touching
		// any slot; only a failure while building the player returns false.
		if (error != 0) {
			return true;
		}
		try {
			int resourceId = ImageIdTable.soundResources[trackIndex];
			int mimeId = ImageIdTable.soundTypes[trackIndex];
			String mime = mimeTypes[mimeId];
			InputStream stream = streamSource.openStream(resourceId);
			players[trackIndex] = Manager.createPlayer(stream, mime);
			players[trackIndex].addPlayerListener(this);

			players[trackIndex].prefetch();
			players[trackIndex].realize();
			GameCanvas.runGarbageCollection();
			log("load success");
		} catch (Exception e) {
			// The slot is closed and reset so a failed load leaves nothing half-built and a later
			// call can retry.
			if (players[trackIndex] != null)
				players[trackIndex].close();
			players[trackIndex] = null;
			return false;
		}
		// Set only on success, so a later loadTrack for any other slot is refused until unload
		// clears it.
		anyLoaded = true;
		return true;
	}

	public void unload(int trackIndex) {
		if (players == null)
			return;

		if (trackIndex < 0 || trackIndex >= players.length
				|| players[trackIndex] == null) {
			return;
		}

		stopTrack(trackIndex);

		if (players[trackIndex] == null)
			return;
		players[trackIndex].deallocate();
		players[trackIndex].removePlayerListener(this);
		players[trackIndex].close();
		players[trackIndex] = null;

		GameCanvas.runGarbageCollection();
		anyLoaded = false;
	}

	public void unloadAll() {
		for (int i = 0; i < players.length; i++)
			unload(i);
	}

	public synchronized void play(int trackIndex) {
		int error = 0;
		if (pauseCountdown > 0)
			error |= 1;
		if (!enabled)
			error |= 2;
		if (trackIndex < 0 || trackIndex >= players.length)
			error |= 4;
		else if (players[trackIndex] == null)
			error |= 8;
		if (currentTrack != -1)
			error |= 16;
		if (error != 0)
			return;

		try {
			// Set before start so a failed start can be undone in the catch; level 100 is the top
			// of the VolumeControl range.
			currentTrack = trackIndex;
			VolumeControl volume = (VolumeControl) players[trackIndex]
					.getControl("VolumeControl");
			if (volume != null)
				volume.setLevel(100);
			players[trackIndex].start();
		} catch (Throwable t) {
			currentTrack = -1;
		}
	}

	public synchronized void queue(int trackIndex) {
		// Switching to a different queued track stops the old one if it is playing; queuing the
		// same index again leaves it running.
		if (trackIndex != queuedTrack)
			cancelQueued();
		queuedTrack = trackIndex;
	}

	public synchronized void cancelQueued() {
		if (queuedTrack != -1 && isPlaying(queuedTrack)) {
			stopTrack(queuedTrack);
		}
		queuedTrack = -1;
	}

	public synchronized void stopTrack(int index) {
		if (index < 0 || index >= players.length || players[index] == null)
			return;
		try {
			log("stopping...");
			players[index].stop();
		} catch (Throwable t) {
		}

		if (index == currentTrack)
			currentTrack = -1;
	}

	public void tick(int elapsedMs) {
		// The countdown may go below zero because play only checks for a positive value. For
		// example, after pause sets 3000, three ticks of 1000 bring it to 0 and the queued track
		// can start again.
		if (pauseCountdown > 0)
			pauseCountdown -= elapsedMs;

		// restart the queued track from the beginning once it has stopped
		if (enabled && queuedTrack != -1 && !isPlaying(queuedTrack)) {
			try {
				players[queuedTrack].setMediaTime(-1);
			} catch (Throwable t) {
			}
			play(queuedTrack);
		}
	}

	public synchronized void pause() {
		log("appPause:");
		// The playing track is noted before stopAll clears currentTrack.
		final int playing = currentTrack;
		stopAll();
		if (playing != -1) {
			pausedTrack = playing;
			// Unloading also clears anyLoaded, so resume can load this track back; resume does not
			// start it, which is left to play or to a queued restart in tick.
			unload(playing);
		}
		pauseCountdown = 3000;
	}

	public synchronized void resume() {
		log("appResume:");
		if (pausedTrack != -1)
			loadTrack(pausedTrack, 1, 0);
		pauseCountdown = 3000;
	}

	public synchronized void stopAll() {
		for (int i = 0; i < players.length; i++)
			stopTrack(i);
		currentTrack = -1;
	}

	public boolean isPlaying(int trackIndex) {
		if (trackIndex < 0 || trackIndex >= players.length
				|| players[trackIndex] == null)
			return false;
		return players[trackIndex].getState() == Player.STARTED;
	}

	public void setEnabled(boolean value) {
		if (!value)
			stopAll();
		enabled = value;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
