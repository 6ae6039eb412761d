import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game into level 1, then pause and quit to the menu, continue, and a game over restarted
 * from the save, in that order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {

	private static final int BACK = -7;

	@BeforeClass
	public static void level1() throws Exception {
		Emu.menu();
		Emu.toLevel1();
	}

	private static int hero(String name) throws Exception {
		return Emu.ints(name)[0];
	}

	/** The saved level, hero x and hero health from the stored "level" record. */
	private static int[] save() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emu.stored("level")));
		int level = in.readUnsignedByte();
		int x = in.readInt();
		in.readInt();
		return new int[] {level, x, in.readUnsignedShort()};
	}

	/** The hero back in the saved level at the saved place, with the saved health (set after the hero's maximum). */
	private static void assertLoaded(int[] save) throws Exception {
		Emu.waitFor(() -> Emu.i("currentLevel") == save[0] && Math.abs(hero("posX") - save[1]) <= 5
				&& hero("health") == save[2], 5000);
	}

	@Test
	public void step1PauseSavesAndQuitsToTheMenu() throws Exception {
		// A few steps right, away from the place the arrival saved.
		Emu.holdUntil('6', () -> hero("posX") > 665, 5000);
		Emu.press(BACK);
		Emu.waitFor(() -> Emu.bool("paused"), 3000);
		int x = hero("posX");
		Emu.pressUntil('8', () -> Emu.i("pauseCursor") == 2);
		Emu.press('5');
		Emu.waitFor(() -> Emu.bool("inMenu"), 5000);
		int[] save = save();
		assertEquals(1, save[0]);
		assertEquals(x, save[1]);
	}

	@Test
	public void step2ContinueLoadsTheSave() throws Exception {
		// Back in the menu the play list opens, its first entry Continue.
		Emu.waitFor(() -> Emu.get("menuImage1") != null && Emu.i("currentMenu") == 3, 5000);
		assertEquals(0, hero("health"));
		Emu.pressUntil('5', () -> !Emu.bool("inMenu"));
		assertFalse(Emu.bool("cutscene"));
		assertLoaded(save());
	}

	@Test
	public void step3GameOverRestartsFromTheSave() throws Exception {
		// One hit from the level's enemy is now fatal.
		Emu.ints("health")[0] = 1;
		assertTrue(Emu.holdUntil('4', () -> hero("health") <= 0, 20000));
		Emu.waitFor(() -> Emu.i("gameOverTicks") > 33, 5000);
		Emu.press('5');
		assertLoaded(save());
	}
}
