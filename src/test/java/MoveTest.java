import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero walks, jumps and climbs the ladder in level 1, reached through the level-0 ride. */
public class MoveTest {

	private static int x() throws Exception {
		return Emu.ints("posX")[0];
	}

	private static int y() throws Exception {
		return Emu.ints("posY")[0];
	}

	private static int state() throws Exception {
		return Emu.ints("actorState")[0];
	}

	@Test
	public void heroWalksJumpsAndClimbsTheLadder() throws Exception {
		Emu.menu();
		Emu.toLevel1();
		int x = x();
		assertTrue("walks right", Emu.holdUntil('6', () -> x() >= x + 30, 3000));
		int x2 = x();
		assertTrue("walks left", Emu.holdUntil('4', () -> x() <= x2 - 20, 3000));
		assertEquals(528, y());

		// a jump rises 55 over 10 ticks, then falls back
		assertTrue("jumps", Emu.holdUntil('2', () -> y() < 528, 2000));
		Emu.waitFor(() -> y() < 490, 2000);
		Emu.waitFor(() -> y() == 528 && state() == 0, 3000);

		// The enemy in the way (type 6, one light hit) is fought off.
		assertEquals(6, Emu.ints("actorKind")[1]);
		Emu.kill(1);

		// To the foot of the ladder at x 288: grabbing needs x within 4 of it.
		for (int n = 0; n < 6 && (x() < 284 || x() > 292); n++) {
			Emu.holdUntil(x() > 292 ? '4' : '6', () -> x() >= 284 && x() <= 292, 15000);
			Thread.sleep(100);
		}
		Emu.waitFor(() -> y() == 528, 3000);
		Emu.press('2');
		Emu.waitFor(() -> state() == 0x80, 2000);
		assertEquals(288, x());
		int grabbed = y();
		assertTrue("climbs up", Emu.holdUntil('2', () -> y() < grabbed - 50, 5000));
		assertEquals(0x80, state());
		assertTrue("climbs down", Emu.holdUntil('8', () -> y() > 510, 5000));
		assertEquals(0x80, state());
		assertEquals(288, x());
		Emu.hold('6', 300);
		Emu.waitFor(() -> y() == 528 && state() == 0, 3000);
	}
}
