import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level-1 portal into level 2 saves level 1, and the way back restores it. */
public class PortalTest {

	@Test
	public void aKilledEnemyStaysDeadAfterThePortalAndBack() throws Exception {
		Emu.menu();
		Emu.toLevel1();
		int enemy = Emu.alive(6);
		assertTrue(enemy > 0);
		Emu.kill(enemy);

		// The portal at tile (26, 33): saved on leaving level 1, then again once level 2 is loaded.
		assertTrue(Emu.holdUntil('6', () -> Emu.loaded(2), 15000));
		byte[] actors = GameApp.getRecord("1");
		assertEquals("hero kept", 1, actors[0] & 1);
		assertEquals("enemy gone", 0, actors[enemy >> 3] & 1 << (enemy & 7));
		assertNotNull(GameApp.getRecord(String.valueOf(1 << 8)));
		assertNotNull(GameApp.getRecord("2"));
		assertTrue(Emu.alive(1) > 0);

		// The portal at tile (4, 17) leads back, and level 1's saved mask keeps the enemy dead.
		assertTrue(Emu.holdUntil('4', () -> Emu.loaded(1), 10000));
		assertEquals(-1, Emu.alive(6));
	}
}
