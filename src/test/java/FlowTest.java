import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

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
		// The menu's set-up clears the keys after iconA is loaded: let it finish.
		frames(1);
		// Play, then New game: the intro, skipped once it runs, the level 0 ride, level 1.
		Emu.press('5');
		Emu.press('5');
		Emu.waitFor(() -> bool("cutscene") && Emu.i("triggerCount") == 10 && Emu.i("frameCount") > 1, 10000);
		GameApp.canvas.keyPressed(BACK);
		Emu.waitFor(() -> !bool("cutscene"), 5000);
		GameApp.canvas.keyReleased(BACK);
		Emu.waitFor(() -> Emu.i("triggerCount") == 0 && hero("posY") == 192, 10000);
		// The skip's key, still held when level 0 is in, pauses it.
		frames(2);
		if (bool("exiting")) {
			Emu.press(BACK);
		}
		Emu.waitFor(() -> Emu.i("triggerCount") == 1 && bool("infoVisible") && hero("posX") >= 640, 20000);
	}

	private static void frames(int n) throws Exception {
		int frame = Emu.i("frameCount2");
		Emu.waitFor(() -> Emu.i("frameCount2") > frame + n, 5000);
	}

	private static boolean bool(String name) throws Exception {
		return ((Boolean) Emu.get(name)).booleanValue();
	}

	private static int hero(String name) throws Exception {
		return ((int[]) Emu.get(name))[0];
	}

	/** The saved level, hero x and hero health from the stored "level" record. */
	private static int[] save() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("rmsdata", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		for (int i = 1, n = b[0] & 0xff; --n >= 0;) {
			int k = b[i++] & 0xff;
			String name = new String(b, i, k);
			int v = b[i += k] & 0xff;
			if (name.equals("level")) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, i + 1, v));
				int level = in.readUnsignedByte();
				int x = in.readInt();
				in.readInt();
				return new int[] {level, x, in.readUnsignedShort()};
			}
			i += v + 1;
		}
		return null;
	}

	/** The hero back in the saved level at the saved place, with the saved health. */
	private static void assertLoaded(int[] save) throws Exception {
		assertEquals(save[0], Emu.i("triggerCount"));
		assertTrue(Math.abs(hero("posX") - save[1]) <= 5);
		assertEquals(save[2], hero("health"));
	}

	@Test
	public void step1PauseSavesAndQuitsToTheMenu() throws Exception {
		// A few steps right, away from the place the arrival saved.
		GameApp.canvas.keyPressed('6');
		Emu.waitFor(() -> hero("posX") > 665, 5000);
		GameApp.canvas.keyReleased('6');
		Emu.press(BACK);
		Emu.waitFor(() -> bool("exiting"), 3000);
		int x = hero("posX");
		for (int n = 0; n < 3 && Emu.i("fadeLevel") != 2; n++) {
			Emu.press('8');
		}
		Emu.press('5');
		Emu.waitFor(() -> bool("inMenu"), 5000);
		int[] save = save();
		assertEquals(1, save[0]);
		assertEquals(x, save[1]);
	}

	@Test
	public void step2ContinueLoadsTheSave() throws Exception {
		// Back in the menu the play list opens, its first entry Continue.
		Emu.waitFor(() -> Emu.get("iconA") != null && Emu.i("currentMenu") == 3, 5000);
		frames(1);
		assertEquals(0, hero("health"));
		Emu.press('5');
		Emu.waitFor(() -> !bool("inMenu"), 5000);
		assertFalse(bool("cutscene"));
		assertLoaded(save());
	}

	@Test
	public void step3GameOverRestartsFromTheSave() throws Exception {
		// One hit from the level's enemy is now fatal.
		((int[]) Emu.get("health"))[0] = 1;
		GameApp.canvas.keyPressed('4');
		Emu.waitFor(() -> hero("health") <= 0, 20000);
		GameApp.canvas.keyReleased('4');
		Emu.waitFor(() -> Emu.i("idleTicks") > 33, 5000);
		Emu.press('5');
		Emu.waitFor(() -> hero("health") > 0, 5000);
		assertLoaded(save());
	}
}
