import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** pickBonus, run in the menu where nothing ticks; then saveGame/loadGame through pause and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveBonusTest {

	@BeforeClass
	public static void menu() throws Exception {
		Emu.menu();
	}

	private static int[] ints(String name) throws Exception {
		return Emu.ints(name);
	}

	private static int pickBonus() throws Exception {
		Method m = GameScreen.class.getDeclaredMethod("pickBonus", int.class);
		m.setAccessible(true);
		return ((Integer) m.invoke(null, 0)).intValue();
	}

	@Test
	public void pickBonusTakesTheTierFromTheLowByteAndDoublesUnderTheFireSpeedPotion() throws Exception {
		int[] keys = ((int[][]) Emu.get("animKeys"))[0];
		int[][] clips = ((int[][][]) Emu.get("actorAnims"))[0];
		int[] frame = ints("actorFrame");
		// put the hero on the frame of its first kick entry
		int tile = keys[0] & 0xffff;
		for (int c = 0; c < clips.length; c++) {
			for (int f = 0; clips[c] != null && f < clips[c].length; f++) {
				if (clips[c][f] == tile) {
					frame[0] = c << 8 | f;
				}
			}
		}
		int kick = keys[0];
		Emu.set("weaponDamage", 3);
		Emu.set("shakeAmount", 0);
		try {
			// a heavy hit of 10: its low byte is at the low threshold
			keys[0] = 0x10a << 16 | tile;
			assertEquals(0x10a + 3, pickBonus());
			assertEquals(4, Emu.i("shakeAmount"));
			keys[0] = 21 << 16 | tile;
			assertEquals(21 + 3, pickBonus());
			assertEquals(16, Emu.i("shakeAmount"));
			// fire speed: 10 counts 20, the high threshold
			Emu.set("fireSpeedTimer", 5);
			keys[0] = 10 << 16 | tile;
			assertEquals(20 + 3, pickBonus());
			assertEquals(8, Emu.i("shakeAmount"));
			// a frame that carries no hit
			frame[0] = 0;
			assertEquals(0, pickBonus());
			assertEquals(8, Emu.i("shakeAmount"));
		} finally {
			keys[0] = kick;
			Emu.set("fireSpeedTimer", 0);
			Emu.set("shakeAmount", 0);
		}
	}

	@Test
	public void saveGameThenLoadGameRestoresLevelPositionAndEquipment() throws Exception {
		Emu.toLevel1();
		int x = ints("posX")[0], y = ints("posY")[0];
		byte[] bag = {3, 0, 2, 0, 0, 0, 0, 0, 4};
		System.arraycopy(bag, 0, (byte[]) Emu.get("collected"), 0, 9);
		String[] names = {"weaponType", "weaponLevel", "weaponDamage", "helmetType", "helmetEnergy", "armorType", "armorEnergy", "gearType", "gearAmount", "prizeCounter"};
		int[] values = {2, 3, 300, 1, 7, 2, 9, 3, 11, 40};
		for (int i = 0; i < names.length; i++) {
			Emu.set(names[i], values[i]);
		}
		ints("health")[0] = 123;

		// pause, Main menu: saveGame(1), then the level is released
		Emu.press(-6);
		Emu.waitFor(() -> (Boolean) Emu.get("paused"), 5000);
		Emu.pressUntil('8', () -> Emu.i("pauseCursor") == 2);
		Emu.press('5');
		Emu.waitFor(() -> (Boolean) Emu.get("inMenu") && Emu.i("currentMenu") == 3, 5000);
		assertNotNull(GameApp.getRecord("level"));
		for (int i = 0; i < names.length; i++) {
			Emu.set(names[i], 0);
		}
		Emu.set("collected", new byte[9]);
		Emu.set("currentLevel", 2);

		// Continue: health 0 after the release, so loadGame runs; loadLevel sets currentLevel first
		Emu.pressUntil('5', () -> Emu.i("currentLevel") != 2);
		// the weapon refresh, last step of the load: maximum health counts armorEnergy and helmetEnergy
		Emu.waitFor(() -> !Emu.bool("inMenu") && ints("maxHealth")[0] == ints("baseMaxHealth")[0] + 9 + 7, 10000);
		assertEquals(1, Emu.i("currentLevel"));
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], values[i], Emu.i(names[i]));
		}
		assertArrayEquals(bag, (byte[]) Emu.get("collected"));
		assertEquals(123, ints("health")[0]);
		assertEquals(y, ints("posY")[0]);
		// loadLevel steps the hero 5 px toward the map's middle
		assertEquals(x + 5, ints("posX")[0]);
	}
}
