import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero walks, jumps and climbs the ladder in level 1, reached through the level-0 ride. */
public class MoveTest {

	static int[] ia(String name) throws Exception {
		return (int[]) Emu.get(name);
	}

	static int x() throws Exception {
		return ia("posX")[0];
	}

	static int y() throws Exception {
		return ia("posY")[0];
	}

	static int state() throws Exception {
		return ia("actorState")[0];
	}

	static boolean holdUntil(int key, Emu.Cond c, long ms) throws Exception {
		GameApp.canvas.keyPressed(key);
		try {
			Emu.waitFor(c, ms);
			return true;
		} catch (AssertionError e) {
			return false;
		} finally {
			GameApp.canvas.keyReleased(key);
		}
	}

	/** True once level n is loaded: a portal saves again after loadLevel, with n in the "level" record. */
	static boolean loaded(int n) throws Exception {
		byte[] level = GameApp.getRecord2("level");
		return Emu.i("triggerCount") == n && level != null && level[0] == n;
	}

	/** Presses the key again while a press goes unseen (a slow frame, or a clearInput in between). */
	static void pressUntil(int key, Emu.Cond c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Emu.press(key);
		}
	}

	/** New game, the intro skipped, the level-0 platform ride into level 1 (PortalTest and StepTest start here too). */
	static void toLevel1() throws Exception {
		Emu.menu();
		pressUntil('5', () -> Emu.i("currentMenu") == 3, 10000);
		pressUntil('5', () -> ((Boolean) Emu.get("cutscene")).booleanValue(), 10000);
		Emu.waitFor(() -> Emu.i("triggerCount") == 10 && Emu.i("frameCount") > 2, 20000);
		// released at once: held on into play, the skip key opens the pause menu
		assertTrue(holdUntil(-7, () -> !((Boolean) Emu.get("cutscene")).booleanValue(), 5000));
		Thread.sleep(200);
		pressUntil(-7, () -> !((Boolean) Emu.get("exiting")).booleanValue(), 5000);
		Emu.waitFor(() -> loaded(1), 20000);
		Emu.waitFor(() -> state() == 0 && y() == 528, 3000);
	}

	@Test
	public void heroWalksJumpsAndClimbsTheLadder() throws Exception {
		toLevel1();
		int x = x();
		assertTrue("walks right", holdUntil('6', () -> x() >= x + 30, 3000));
		int x2 = x();
		assertTrue("walks left", holdUntil('4', () -> x() <= x2 - 20, 3000));
		assertEquals(528, y());

		// a jump rises 55 over 10 ticks, then falls back
		assertTrue("jumps", holdUntil('2', () -> y() < 528, 2000));
		Emu.waitFor(() -> y() < 490, 2000);
		Emu.waitFor(() -> y() == 528 && state() == 0, 3000);

		// The enemy in the way (type 6, one light hit) is fought off.
		int enemy = 1;
		assertEquals(6, ia("actorKind")[enemy]);
		holdUntil('4', () -> x() - ia("posX")[enemy] < 28, 10000);
		for (int n = 0; n < 20 && ia("health")[enemy] != 0; n++) {
			Emu.press('5');
		}
		Emu.waitFor(() -> ia("health")[enemy] == 0 && state() == 0, 5000);

		// To the foot of the ladder at x 288: grabbing needs x within 4 of it.
		for (int n = 0; n < 6 && (x() < 284 || x() > 292); n++) {
			holdUntil(x() > 292 ? '4' : '6', () -> x() >= 284 && x() <= 292, 15000);
			Thread.sleep(100);
		}
		Emu.waitFor(() -> y() == 528, 3000);
		Emu.press('2');
		Emu.waitFor(() -> state() == 0x80, 2000);
		assertEquals(288, x());
		int grabbed = y();
		assertTrue("climbs up", holdUntil('2', () -> y() < grabbed - 50, 5000));
		assertEquals(0x80, state());
		assertTrue("climbs down", holdUntil('8', () -> y() > 510, 5000));
		assertEquals(0x80, state());
		assertEquals(288, x());
		Emu.hold('6', 300);
		Emu.waitFor(() -> y() == 528 && state() == 0, 3000);
	}
}
