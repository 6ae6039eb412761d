import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** A new game: the intro in level 10, ended by the skip key or by itself, then level 0 and the first save. */
public class IntroTest {

	/** Play menu, "New game" (the second entry once a save shows "Continue"), until the intro runs. */
	private static void newGame() throws Exception {
		Emu.pressUntil('5', () -> Emu.i("currentMenu") == 3);
		if (!Emu.bool("noSavedLevel")) {
			Emu.pressUntil('8', () -> Emu.i("playCursor") == 1);
		}
		Emu.pressUntil('5', () -> Emu.bool("cutscene"));
		Emu.waitFor(() -> Emu.i("currentLevel") == 10 && Emu.i("frameCount") > 5, 20000);
		assertEquals("skip icon shown", 2, Emu.i("skipIconFrame"));
	}

	/** Waits for level 0 and checks the "level" record: level 0, the hero on its start tile (4, 12). */
	private static void level0Saved() throws Exception {
		Emu.waitFor(() -> !Emu.bool("cutscene") && Emu.i("currentLevel") == 0 && GameApp.getRecord("level") != null, 60000);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameApp.getRecord("level")));
		assertEquals(0, in.readByte());
		assertEquals(4, in.readInt() >> 5);
		assertEquals(12, in.readInt() >> 4);
		assertTrue(((int[]) Emu.get("health"))[0] > 0);
	}

	@Test
	public void theSkipKeyOrTheIntrosEndLeadsIntoLevel0AndItsSave() throws Exception {
		Emu.menu();
		assertNull(GameApp.getRecord("level"));
		newGame();
		// the right soft key, under the skip icon
		GameApp.canvas.keyPressed(-7);
		Emu.waitFor(() -> !Emu.bool("cutscene"), 10000);
		// Still held as level 0 starts, the key does not pause it.
		int frame = Emu.i("tickCount");
		Emu.waitFor(() -> Emu.i("tickCount") > frame + 2, 5000);
		assertFalse(Emu.bool("paused"));
		GameApp.canvas.keyReleased(-7);
		level0Saved();
		assertTrue(Emu.i("frameCount") < 100);

		// Back to the menu through the pause menu's third entry, then a new game left to run out.
		Emu.pressUntil(-7, () -> Emu.bool("paused"));
		Emu.pressUntil('8', () -> Emu.i("pauseCursor") == 2);
		Emu.pressUntil('5', () -> Emu.bool("inMenu"));
		newGame();
		GameApp.putRecord("level", null);
		level0Saved();
		assertEquals(522, Emu.i("frameCount"));
		// The skip icon goes last, after the save.
		Emu.waitFor(() -> Emu.i("skipIconFrame") == 0, 2000);
	}
}
