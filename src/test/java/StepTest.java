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
		MoveTest.toLevel1();
	}

	/** Stands the hero on the portal tile to the other level (1 and 2 lead to each other). */
	private static void goTo(int level) throws Exception {
		if (Emu.i("triggerCount") != level) {
			MoveTest.ia("posX")[0] = level == 2 ? 26 * 32 + 8 : 4 * 32 + 8;
			MoveTest.ia("posY")[0] = level == 2 ? 528 : 272;
			Emu.waitFor(() -> MoveTest.loaded(level), 5000);
		}
		Emu.waitFor(() -> MoveTest.state() == 0 && MoveTest.ia("health")[0] > 0, 3000);
	}

	private static void put(int slot, int x, int y) throws Exception {
		Emu.waitFor(() -> {
			MoveTest.ia("posX")[slot] = x;
			MoveTest.ia("posY")[slot] = y;
			Thread.sleep(60);
			return MoveTest.ia("posX")[slot] == x && MoveTest.ia("posY")[slot] == y;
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
		int[] k = MoveTest.ia("actorKind"), h = MoveTest.ia("health");
		int enemy = k.length;
		while (--enemy > 0 && (k[enemy] == 0 || h[enemy] <= 0)) {
		}
		assertTrue(enemy > 0);
		final int e = enemy;
		Emu.waitFor(() -> {
			if (h[e] != 0) {
				MoveTest.ia("posX")[e] = 41 * 32 + 16;
				MoveTest.ia("posY")[e] = 256;
			}
			return h[e] == 0;
		}, 3000);
	}

	@Test
	public void stepsClimbTheHillAndTheStairsButWallsAndEnemiesStopThem() throws Exception {
		// Level 1: walking left into the type-6 enemy, the hero never gets past it.
		goTo(1);
		int enemy = 1;
		assertEquals(6, MoveTest.ia("actorKind")[enemy]);
		final int[] closest = {999};
		assertFalse(MoveTest.holdUntil('4', () -> {
			int d = MoveTest.x() - MoveTest.ia("posX")[enemy];
			closest[0] = Math.min(closest[0], d);
			return d <= 0;
		}, 2500));
		assertTrue(closest[0] < 20);

		// Level 2: over the hill (y 272 up to 192) and down the stairs to y 256.
		goTo(2);
		final int[] top = {999};
		assertTrue(MoveTest.holdUntil('6', () -> {
			top[0] = Math.min(top[0], MoveTest.y());
			return MoveTest.x() >= 22 * 32;
		}, 15000));
		assertEquals(192, top[0]);
		Emu.waitFor(() -> MoveTest.y() == 256, 2000);

		// The wall at column 45 (rows 11 to 15) is too high to step up.
		put(0, 44 * 32 + 8, 256);
		MoveTest.holdUntil('6', () -> false, 1000);
		assertTrue(MoveTest.x() >= 45 * 32 - 5 && MoveTest.x() < 45 * 32);
		assertEquals(256, MoveTest.y());
	}
}
