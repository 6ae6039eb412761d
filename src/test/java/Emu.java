import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts LicenseMidlet in MicroEmulator, headless, as the phone would, and drives it: commands
 * on the current screen, keys on the game canvas, and the game's static fields read by name.
 * Each test class runs in its own JVM (see pom.xml), so each gets a fresh MIDlet and game.
 */
final class Emu {

	interface Cond {
		boolean ok() throws Exception;
	}

	static LicenseMidlet midlet;

	static synchronized LicenseMidlet start() throws Exception {
		if (midlet == null) {
			new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LicenseMidlet"});
				}
			}).start();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof LicenseMidlet, 20000);
			midlet = (LicenseMidlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Starts the game behind the licence check, up to its language screen. */
	static void boot() throws Exception {
		start().startGame();
		waitFor(() -> get(GameApp.class, "langNames") != null, 20000);
	}

	/** boot(), then answers the language and sound screens. */
	static void game() throws Exception {
		boot();
		press('5');
		waitFor(() -> get(GameApp.class, "sound") != null, 5000);
		press('5');
	}

	/** game(), then the "press" prompt, into the main menu once its set-up (which clears the keys) is done. */
	static void menu() throws Exception {
		game();
		waitFor(() -> get("cameraData") != null, 30000);
		Thread.sleep(300);
		press('5');
		waitFor(() -> get("menuImage1") != null, 5000);
		int frame = i("tickCount");
		waitFor(() -> i("tickCount") > frame + 1, 5000);
	}

	/** From the menu: Play, New game, the intro skipped, the level-0 ride into level 1. */
	static void toLevel1() throws Exception {
		pressUntil('5', () -> i("currentMenu") == 3);
		pressUntil('5', () -> bool("cutscene"));
		waitFor(() -> i("currentLevel") == 10 && i("frameCount") > 2, 20000);
		// The right soft key, under the skip icon.
		holdUntil(-7, () -> !bool("cutscene"), 5000);
		waitFor(() -> loaded(1), 20000);
		waitFor(() -> ints("actorState")[0] == 0 && ints("posY")[0] == 528, 3000);
	}

	/** True once level n is loaded: a portal saves again after loadLevel, with n in the "level" record. */
	static boolean loaded(int n) throws Exception {
		byte[] level = GameApp.getRecord("level");
		return i("currentLevel") == n && level != null && level[0] == n;
	}

	/** The first slot after the hero holding a living actor of kind, else -1. */
	static int alive(int kind) throws Exception {
		int[] k = ints("actorKind"), h = ints("health");
		for (int s = 1; s < k.length; s++) {
			if (k[s] == kind && h[s] > 0) {
				return s;
			}
		}
		return -1;
	}

	/** Walks the hero to the enemy in slot and hits it until it is gone. */
	static void kill(int slot) throws Exception {
		holdUntil('4', () -> ints("posX")[0] - ints("posX")[slot] < 28, 10000);
		for (int n = 0; n < 20 && ints("health")[slot] != 0; n++) {
			press('5');
		}
		waitFor(() -> ints("health")[slot] == 0 && ints("actorState")[0] == 0, 5000);
	}

	/** Presses key again while a press goes unseen (a slow frame, or the menu's set-up clearing it). */
	static void pressUntil(int key, Cond c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			press(key);
		}
	}

	/** Holds key until c holds or ms pass; false if it never did. */
	static boolean holdUntil(int key, Cond c, long ms) throws Exception {
		GameApp.canvas.keyPressed(key);
		try {
			waitFor(c, ms);
			return true;
		} catch (AssertionError e) {
			return false;
		} finally {
			GameApp.canvas.keyReleased(key);
		}
	}

	static void press(int key) throws Exception {
		hold(key, 150);
	}

	static void hold(int key, long ms) throws Exception {
		GameApp.canvas.keyPressed(key);
		Thread.sleep(ms);
		GameApp.canvas.keyReleased(key);
		Thread.sleep(150);
	}

	static void waitFor(Cond c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static Object get(String name) throws Exception {
		return get(GameScreen.class, name);
	}

	static int i(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	static int[] ints(String name) throws Exception {
		return (int[]) get(name);
	}

	static boolean bool(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	/** The value stored under key in the record store, as GameApp.saveRecords writes it. */
	static byte[] stored(String key) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("rmsdata", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		for (int i = 1, n = b[0] & 0xff; --n >= 0;) {
			int k = b[i++] & 0xff;
			String name = new String(b, i, k);
			int v = b[i += k] & 0xff;
			if (name.equals(key)) {
				byte[] value = new byte[v];
				System.arraycopy(b, i + 1, value, 0, v);
				return value;
			}
			i += v + 1;
		}
		return null;
	}

	static Object get(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
