/*
 * Plays a new game into level 1 once and finds the first living type-6 actor. The tests then run
 * in name order, and the second depends on the first. The fight test walks left to the enemy and
 * attacks until its health reads -1 and then 0. It then checks the prize counter and a spawner
 * entry on the enemy's tile. The pickup test takes the item and the potion, then uses the potion
 * from the inventory. Tiles come from pixel positions shifted right by 5 for x and by 4 for y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played into level 1 (see the level data): the type-6 enemy stands between the hero
 * and the potion and item, so the fight runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelOneTest {

	/**
	 * The enemy's actor slot, found once and used by both tests.
	 */
	private static int enemy;

	@BeforeClass
	public static void newGameToLevelOne() throws Exception {
		Emu.menu();
		Emu.toLevel1();
		int[] kind = ints("actorKind"), health = ints("health");
		// The search starts at slot 1, past the hero in slot 0, and stops at the first slot with
		// kind 6 and nonzero health.
		for (enemy = 1; kind[enemy] != 6 || health[enemy] == 0; enemy++) {
		}
	}

	private static int tileX() throws Exception {
		// For example, x 230 >> 5 gives tile 7.
		return ints("posX")[0] >> 5;
	}

	private static int[] ints(String name) throws Exception {
		return Emu.ints(name);
	}

	private static void walk(int key, Emu.Cond c) throws Exception {
		assertTrue(Emu.holdUntil(key, c, 15000));
		// A short pause after the key is released, before the next step.
		Thread.sleep(150);
	}

	@Test
	public void attackKillsTheEnemyAndDropsAPrize() throws Exception {
		final int[] x = ints("posX"), y = ints("posY"), health = ints("health");
		int prizes = Emu.i("prizeCounter");
		walk('4', () -> x[0] - x[enemy] < 28);
		boolean dying = false;
		int ex = 0, ey = 0;
		// The enemy's position is read after each press, so ex and ey hold where it stood when its
		// health reached -1.
		for (int n = 0; n < 20 && !dying; n++) {
			Emu.press('5');
			dying = health[enemy] == -1;
			ex = x[enemy];
			ey = y[enemy];
		}
		assertTrue("enemy dying at -1 HP", dying);
		Emu.waitFor(() -> health[enemy] == 0, 5000);
		assertEquals(prizes + 1, Emu.i("prizeCounter"));
		int[] px = ints("spawnerX"), py = ints("spawnerY"), timer = ints("spawnerTimer");
		Object[] groups = (Object[]) Emu.get("spawnerNodes");
		boolean found = false;
		for (int e = px.length; --e >= 0;) {
			// A match needs a spawner with a group and a running timer on the enemy's tile, e.g.
			// pixels (230, 530) give tile (7, 33).
			found |= groups[e] != null && timer[e] != 0 && px[e] == ex >> 5 && py[e] == ey >> 4;
		}
		assertTrue("prize on the enemy's tile", found);
	}

	@Test
	public void pickupsFillTheInventoryAndKeyOneUsesThePotion() throws Exception {
		assertEquals("the enemy must be dead first", 0, ints("health")[enemy]);
		// the item at tile (7,33), kind 4 level 0, swaps with the carried one (weaponType 2 = kind 5)
		walk('4', () -> tileX() == 7);
		Emu.press('8');
		Emu.waitFor(() -> Emu.i("weaponType") == 1, 3000);
		assertEquals(0, Emu.i("weaponLevel"));
		int gap = Emu.i("weaponDamage");
		assertTrue("weaponDamage " + gap, gap >= 1 && gap <= 5);
		int[] px = ints("spawnerX"), type = ints("spawnerPrize"), timer = ints("spawnerTimer");
		int e = px.length;
		while (--e >= 0 && !(px[e] == 7 && timer[e] != 0)) {
		}
		// The swapped-out item's spawner holds 5 in its low bits and 1 from bit 16 up, 65541 in
		// all.
		assertEquals(5 | 1 << 16, type[e]);

		final byte[] collected = (byte[]) Emu.get("collected");
		// The walk also waits until bit 0x100 of the hero's state is clear.
		walk('4', () -> tileX() == 6 && (ints("actorState")[0] & 0x100) == 0);
		Emu.press('8');
		Emu.waitFor(() -> collected[0] == 1, 3000);

		// the potion heals to full, so take some health first
		final int[] health = ints("health");
		health[0] = 100;
		// '*' opens the inventory, where '1' uses slot 0
		Emu.press('*');
		assertTrue((Boolean) Emu.get("inventoryOpen"));
		Emu.press('1');
		Emu.waitFor(() -> collected[0] == 0, 3000);
		assertEquals(ints("maxHealth")[0], health[0]);
	}
}
