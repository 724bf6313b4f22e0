/*
 * Wraps one MIDP Player per sound resource, loaded from /a plus the index: MIDI below index 100
 * and WAV from 100 up. All instances share currentPlayer, so starting any sound first stops and
 * deallocates the one last started. A static volume of 0 silences every play call.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
	private Player player;
	private static Player currentPlayer;
	public static int volume=255;

	public SoundPlayer(int index) {
		try {
			// If the resource is missing or cannot be parsed, player stays null and every play
			// call returns at once.
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/a" + index));
			if (index < 100) {
				this.player = Manager.createPlayer(stream, "audio/midi");
			} else {
				this.player = Manager.createPlayer(stream, "audio/x-wav");
			}
		} catch (Exception e) {
			this.player = null;
		}
	}

	public static void stopPlayback() {
		if (currentPlayer == null) {
			return;
		}
		try {
			currentPlayer.stop();
		} catch (Exception e1) {
		}
		try {
			currentPlayer.deallocate();
		} catch (Exception e2) {
			currentPlayer = null;
		}
	}

	private boolean prepareToPlay() {
		if (this.player == null) {
			return false;
		}
		if (volume <= 0) {
			return false;
		}
		stopPlayback();
		return true;
	}

	public void playLoop() {
		if ( SoundPlayer.volume==0 ) return; // disable sounds
		if (!prepareToPlay()) return;
		try {
			this.player.setLoopCount(10000);
			this.player.realize();
			this.player.prefetch();
			this.player.start();
			currentPlayer = this.player;
		} catch (Exception e) {
		}
	}

	public void playOnce() {
		if ( SoundPlayer.volume==0 ) return;
		if (!prepareToPlay()) return;
		try {
			this.player.setLoopCount(1);
			this.player.realize();
			this.player.prefetch();
			this.player.start();
			currentPlayer = this.player;
		} catch (Exception e) {
		}
	}
}
