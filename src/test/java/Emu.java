import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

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
			waitFor(new Cond() {
				public boolean ok() {
					return MIDletBridge.getCurrentMIDlet() instanceof LicenseMidlet;
				}
			}, 20000);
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
		waitFor(new Cond() {
			public boolean ok() throws Exception {
				return get(GameApp.class, "utf") != null;
			}
		}, 20000);
	}

	/** boot(), then answers the language and sound screens. */
	static void game() throws Exception {
		boot();
		press('5');
		waitFor(new Cond() {
			public boolean ok() throws Exception {
				return get(GameApp.class, "sound") != null;
			}
		}, 5000);
		press('5');
	}

	/** game(), then the "press" prompt, into the main menu. */
	static void menu() throws Exception {
		game();
		waitFor(new Cond() {
			public boolean ok() throws Exception {
				return get("cameraData") != null;
			}
		}, 30000);
		Thread.sleep(300);
		press('5');
		waitFor(new Cond() {
			public boolean ok() throws Exception {
				return get("iconA") != null;
			}
		}, 5000);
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
