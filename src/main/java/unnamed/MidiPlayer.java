/*
 * Wraps one or more players built from the same MIDI bytes and registers every instance in a
 * shared list so the static methods can mute, pause, resume or close them all together. Muting
 * works by bitmask: an instance is silenced whenever its groupMask shares a bit with muteMask.
 * When several copies exist, each play call starts the next copy in turn, so a copy already
 * playing is left running.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

	public Player players[];

	public int currentIndex;

	public boolean rotate;

	public int groupMask;

	public int pendingIndex;

	public static int muteMask;

	public static Vector instances = new Vector();

	public MidiPlayer(byte[] data, int loopCount, int copies, int mask) {
		// A zero mask would never intersect muteMask, so it is replaced by 1 to keep the instance
		// mutable.
		if (mask == 0) {
			mask = 1;
		}
		groupMask = mask;
		currentIndex = 0;
		players = new Player[copies];
		int i = players.length - 1;
		while (i >= 0) {
			players[i] = createPlayer(data, loopCount);
			i--;
		}
		instances.addElement(this);
		rotate = copies > 1;
	}

	/**
	 * Each setup step has its own try so a failure in one still lets the others run; if creation
	 * itself fails the result is null.
	 */
	private static Player createPlayer(byte[] data, int loopCount) {
		Player player = null;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length), "audio/midi");
		} catch (Exception e) {
			e.toString();
		}
		try {
			player.setLoopCount(loopCount);
		} catch (Exception e) {
			e.toString();
		}
		try {
			player.realize();
		} catch (Exception e) {
			e.toString();
		}
		try {
			player.prefetch();
		} catch (Exception e) {
			e.toString();
		}
		return player;
	}

	private static void startPlayer(Player player) {
		try {
			player.realize();
		} catch (Exception e) {
		}
		try {
			player.prefetch();
		} catch (Exception e) {
		}
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	public final void play() {
		if ((muteMask & groupMask) != 0) {
			return;
		}
		Player player;
		// Rotation starts from index 1, not 0: with three copies successive calls use 1, 2, 0, 1.
		if (rotate) {
			currentIndex++;
			if (currentIndex >= players.length) {
				currentIndex = 0;
			}
			player = players[currentIndex];
		} else {
			player = players[0];
		}
		startPlayer(player);
	}

	private void stopAll() {
		int i = players.length - 1;
		while (i >= 0) {
			try {
				players[i].stop();
			} catch (Exception e) {
			}
			i--;
		}
	}

	private void pauseAll() {
		// Walking down from the last index, the lowest-index copy that was playing is what remains
		// recorded, and -1 means none was.
		pendingIndex = -1;
		int i = players.length - 1;
		while (i >= 0) {
			try {
				if (players[i].getState() == Player.STARTED) {
					pendingIndex = i;
				}
				players[i].stop();
			} catch (Exception e) {
			}
			i--;
		}
	}

	private void resumeAll() {
		if ((muteMask & groupMask) != 0) {
			return;
		}
		// Only the one recorded copy is restarted; a muted group stays silent even if it was
		// playing when paused.
		if (pendingIndex >= 0) {
			currentIndex = pendingIndex;
			startPlayer(players[currentIndex]);
		}
	}

	private void closeAll() {
		int i = players.length - 1;
		while (i >= 0) {
			try {
				players[i].close();
			} catch (Exception e) {
			}
			i--;
		}
	}

	/**
	 * Muted groups are stopped at once, but unmuting does not restart anything.
	 */
	public static void setMuteMask(int mask) {
		muteMask = mask;
		int i = instances.size() - 1;
		while (i >= 0) {
			MidiPlayer instance = (MidiPlayer) instances.elementAt(i);
			if ((muteMask & instance.groupMask) != 0) {
				instance.stopAll();
			}
			i--;
		}
	}

	public static void pauseAllInstances() {
		int i = instances.size() - 1;
		while (i >= 0) {
			((MidiPlayer) instances.elementAt(i)).pauseAll();
			i--;
		}
	}

	public static void resumeAllInstances() {
		int i = instances.size() - 1;
		while (i >= 0) {
			((MidiPlayer) instances.elementAt(i)).resumeAll();
			i--;
		}
	}

	public static void closeAllInstances() {
		int i = instances.size() - 1;
		while (i >= 0) {
			((MidiPlayer) instances.elementAt(i)).closeAll();
			i--;
		}
		// Clearing the registry means later setMuteMask or pause calls only reach instances
		// constructed after this.
		instances.removeAllElements();
	}
}
