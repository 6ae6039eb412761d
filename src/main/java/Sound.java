import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Tunes and sound effects. Without an audio device the players fail and nothing is heard; the
 * game goes on.
 */
public final class Sound {

	// 0 off, 3 on
	static int volume = 3;
	// Tune players are kept and restarted; an effect player closes itself when it ends.
	private static Hashtable tunes = new Hashtable();
	private static Player tune;
	private static Player effect;
	private static boolean playing;

	/**
	 * Starts the tune /name.mid, looping, when the sound is on.
	 */
	static void play(String name) {
		stop();
		if (volume == 0) {
			return;
		}
		playing = true;
		try {
			if ((tune = (Player) tunes.get(name)) == null) {
				tune = Manager.createPlayer(Sound.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
				tune.realize();
				tune.setLoopCount(-1);
				tunes.put(name, tune);
			}
			tune.setMediaTime(0);
			tune.start();
		} catch (Exception e) {
		}
	}

	static boolean isPlaying() {
		return playing;
	}

	static void stop() {
		playing = false;
		try {
			if (tune != null) {
				tune.stop();
			}
		} catch (Exception e) {
		}
		tune = null;
	}

	/**
	 * Plays /fx.n.wav once when the sound is on.
	 */
	static void playEffect(int n) {
		if (volume == 0) {
			return;
		}
		try {
			if (effect != null) {
				effect.close();
			}
			effect = null;
			effect = Manager.createPlayer(Sound.class.getResourceAsStream("/fx." + n + ".wav"), "audio/x-wav");
			effect.start();
		} catch (Exception e) {
		}
	}

	static void release() {
		stop();
		try {
			if (effect != null) {
				effect.close();
			}
			for (Enumeration e = tunes.elements(); e.hasMoreElements();) {
				((Player) e.nextElement()).close();
			}
		} catch (Exception e) {
		}
		effect = null;
		tunes.clear();
	}
}
