import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level-1 portal into level 2 saves level 1, and the way back restores it. */
public class PortalTest {

	private static int alive(int kind) throws Exception {
		int[] k = MoveTest.ia("actorKind"), h = MoveTest.ia("health");
		for (int s = 1; s < k.length; s++) {
			if (k[s] == kind && h[s] > 0) {
				return s;
			}
		}
		return -1;
	}

	@Test
	public void aKilledEnemyStaysDeadAfterThePortalAndBack() throws Exception {
		MoveTest.toLevel1();
		int enemy = alive(6);
		assertTrue(enemy > 0);
		MoveTest.holdUntil('4', () -> MoveTest.x() - MoveTest.ia("posX")[enemy] < 28, 10000);
		for (int n = 0; n < 20 && MoveTest.ia("health")[enemy] != 0; n++) {
			Emu.press('5');
		}
		Emu.waitFor(() -> MoveTest.ia("health")[enemy] == 0, 5000);

		// The portal at tile (26, 33): saved on leaving level 1, then again once level 2 is loaded.
		assertTrue(MoveTest.holdUntil('6', () -> MoveTest.loaded(2), 15000));
		byte[] actors = GameApp.getRecord2("1");
		assertEquals("hero kept", 1, actors[0] & 1);
		assertEquals("enemy gone", 0, actors[enemy >> 3] & 1 << (enemy & 7));
		assertNotNull(GameApp.getRecord2(String.valueOf(1 << 8)));
		assertNotNull(GameApp.getRecord2("2"));
		assertTrue(alive(1) > 0);

		// The portal at tile (4, 17) leads back, and level 1's saved mask keeps the enemy dead.
		assertTrue(MoveTest.holdUntil('4', () -> MoveTest.loaded(1), 10000));
		assertEquals(-1, alive(6));
	}
}
