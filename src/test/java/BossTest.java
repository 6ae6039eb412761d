import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 30, behind the ledge portal of level 1: its waves, then the boss, whose death starts the ending. */
public class BossTest {

	@Test
	public void theWavesComeThenTheBossWhoseDeathEndsTheGame() throws Exception {
		Emu.menu();
		Emu.toLevel1();
		// Onto the ledge portal at tile (5, 26), which leads to level 30.
		Emu.ints("posX")[0] = 5 * 32 + 16;
		Emu.ints("posY")[0] = 26 * 16;
		Emu.waitFor(() -> Emu.loaded(30), 10000);
		Emu.waitFor(() -> Emu.alive(6) > 0, 10000);

		// Past the waves, the boss comes down at x 896 with its 10000 energy.
		Emu.set("levelTime", 1490);
		Emu.waitFor(() -> Emu.alive(5) > 0, 5000);
		int boss = Emu.alive(5);
		assertEquals(10000, Emu.ints("health")[boss]);
		Emu.waitFor(() -> Emu.ints("actorState")[boss] == 32 && Emu.ints("posY")[boss] == 224, 5000);

		// Weakened, it falls to the hero's attacks; its death starts the ending.
		Emu.ints("health")[boss] = 1;
		Emu.ints("posX")[0] = Emu.ints("posX")[boss] - 24;
		Emu.ints("actorDir")[0] = 0;
		Emu.pressUntil('5', () -> Emu.bool("bossDefeated"));
		assertTrue(Emu.i("levelTime") >= 10000);
		Emu.waitFor(() -> !Emu.bool("controlsEnabled"), 20000);
	}
}
