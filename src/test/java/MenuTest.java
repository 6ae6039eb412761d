import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu: Play, Settings, Help, About, Exit from the top (menuCursor 0 to 4). The exit
 * test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	private static final int BACK = -7;

	@BeforeClass
	public static void menu() throws Exception {
		Emu.menu();
	}


	/** Moves the cursor down to entry, then opens it. */
	private static void open(int entry, int screen) throws Exception {
		for (int n = 0; n < 5 && Emu.i("menuCursor") != entry; n++) {
			Emu.press('8');
		}
		Emu.press('5');
		Emu.waitFor(() -> Emu.i("currentMenu") == screen, 3000);
	}

	@Test
	public void menuMovesAndOpensHelpAboutAndSettings() throws Exception {
		assertEquals(0, Emu.i("currentMenu"));
		Emu.press('2');
		Emu.waitFor(() -> Emu.i("menuCursor") == 4, 3000);
		Emu.press('8');
		Emu.waitFor(() -> Emu.i("menuCursor") == 0, 3000);
		open(2, 4);
		Emu.press('8');
		Emu.waitFor(() -> Emu.i("scrollIndex") == 1, 3000);
		Emu.press('5');
		Emu.waitFor(() -> Emu.i("currentMenu") == 0, 3000);
		open(3, 2);
		Emu.press(BACK);
		Emu.waitFor(() -> Emu.i("currentMenu") == 0, 3000);
		open(1, 5);
		Emu.press(BACK);
		Emu.waitFor(() -> Emu.i("currentMenu") == 0, 3000);
	}

	@Test
	public void settingsAreStoredOnBack() throws Exception {
		open(1, 5);
		assertTrue(Sound.isPlaying());
		// Sound on to off, then the view size slider one step down.
		Emu.press('6');
		Emu.waitFor(() -> Sound.volume == 0, 3000);
		assertFalse(Sound.isPlaying());
		Emu.press('8');
		Emu.waitFor(() -> Emu.i("settingsCursor") == 2, 3000);
		Emu.press('4');
		Emu.waitFor(() -> Emu.i("viewSize") == 4, 3000);
		Emu.press(BACK);
		Emu.waitFor(() -> Emu.i("currentMenu") == 0 && Emu.stored("settings") != null, 3000);
		assertArrayEquals(new byte[] {4, 0}, Emu.stored("settings"));
		assertArrayEquals(new byte[] {0}, Emu.stored("sound"));
	}

	@Test
	public void zExitConfirmEndsTheMidlet() throws Exception {
		open(4, 1);
		Emu.press('8');
		Emu.waitFor(() -> Emu.i("exitCursor") == 1, 3000);
		assertFalse(Emu.ended());
		// Not released: the game drops its canvas as it ends.
		GameApp.canvas.keyPressed('5');
		Emu.waitFor(Emu::ended, 10000);
	}
}
