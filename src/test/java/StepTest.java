import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The grid (isFree, deadly tiles) and the step rules: climbing hills and stairs, blocked by walls and enemies. */
public class StepTest {

	@BeforeClass
	public static void level1() throws Exception {
		Emu.menu();
		Emu.toLevel1();
	}

	/** Stands the hero on the portal tile to the other level (1 and 2 lead to each other). */
	private static void goTo(int level) throws Exception {
		if (Emu.i("currentLevel") != level) {
			Emu.ints("posX")[0] = level == 2 ? 26 * 32 + 8 : 4 * 32 + 8;
			Emu.ints("posY")[0] = level == 2 ? 528 : 272;
			Emu.waitFor(() -> Emu.loaded(level), 5000);
		}
		Emu.waitFor(() -> Emu.ints("actorState")[0] == 0 && Emu.ints("health")[0] > 0, 3000);
	}

	private static int x() throws Exception {
		return Emu.ints("posX")[0];
	}

	private static int y() throws Exception {
		return Emu.ints("posY")[0];
	}

	private static void put(int slot, int x, int y) throws Exception {
		Emu.waitFor(() -> {
			Emu.ints("posX")[slot] = x;
			Emu.ints("posY")[slot] = y;
			Thread.sleep(60);
			return Emu.ints("posX")[slot] == x && Emu.ints("posY")[slot] == y;
		}, 3000);
	}

	private static boolean free(int x, int y) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod("isFree", int.class, int.class);
		m.setAccessible(true);
		return ((Boolean) m.invoke(null, x, y)).booleanValue();
	}

	@Test
	public void isFreeReadsTheCellsRowMaskBitByBitAndDeadlyCellsRemoveActors() throws Exception {
		goTo(2);
		// (5, 17) value 1 under (5, 16) value 0: the surface y 272 is the first solid row
		assertTrue(free(5 * 32 + 10, 271));
		assertFalse(free(5 * 32 + 10, 272));
		// (10, 16) value 2, the hill's foot: solid from mask row 6 at bit 31, row 15 from bit 3
		assertTrue(free(10 * 32 + 31, 16 * 16 + 5));
		assertFalse(free(10 * 32 + 31, 16 * 16 + 6));
		assertTrue(free(10 * 32 + 2, 16 * 16 + 15));
		assertFalse(free(10 * 32 + 3, 16 * 16 + 15));
		// (41, 16) value 8: solid, and an actor standing on it is removed
		assertFalse(free(41 * 32, 256));
		int[] k = Emu.ints("actorKind"), h = Emu.ints("health");
		int enemy = k.length;
		while (--enemy > 0 && (k[enemy] == 0 || h[enemy] <= 0)) {
		}
		assertTrue(enemy > 0);
		final int e = enemy;
		Emu.waitFor(() -> {
			if (h[e] != 0) {
				Emu.ints("posX")[e] = 41 * 32 + 16;
				Emu.ints("posY")[e] = 256;
			}
			return h[e] == 0;
		}, 3000);
	}

	@Test
	public void stepsClimbTheHillAndTheStairsButWallsAndEnemiesStopThem() throws Exception {
		// Level 1: walking left into the type-6 enemy, the hero never gets past it.
		goTo(1);
		int enemy = 1;
		assertEquals(6, Emu.ints("actorKind")[enemy]);
		final int[] closest = {999};
		assertFalse(Emu.holdUntil('4', () -> {
			int d = x() - Emu.ints("posX")[enemy];
			closest[0] = Math.min(closest[0], d);
			return d <= 0;
		}, 2500));
		assertTrue(closest[0] < 20);

		// Level 2: over the hill (y 272 up to 192) and down the stairs to y 256.
		goTo(2);
		final int[] top = {999};
		assertTrue(Emu.holdUntil('6', () -> {
			top[0] = Math.min(top[0], y());
			return x() >= 22 * 32;
		}, 15000));
		assertEquals(192, top[0]);
		Emu.waitFor(() -> y() == 256, 2000);

		// The wall at column 45 (rows 11 to 15) is too high to step up.
		put(0, 44 * 32 + 8, 256);
		Emu.holdUntil('6', () -> false, 1000);
		assertTrue(x() >= 45 * 32 - 5 && x() < 45 * 32);
		assertEquals(256, y());
	}
}
