import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The language and sound screens, answered in that order as at the first start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
	}


	@Test
	public void languageChoiceIsStoredAndUsed() throws Exception {
		Emu.press('8');
		Emu.press('5');
		Emu.waitFor(() -> Emu.get(GameApp.class, "sound") != null, 5000);
		assertArrayEquals(new byte[] {1}, Emu.stored("lang"));
		// The second language's texts are read from here on: "Feuer druecken", reversed.
		byte[] press = GameApp.getText("press");
		assertEquals(14, press.length);
		assertEquals('F' - 48, press[13]);
	}

	@Test
	public void soundChoiceIsStoredAndSilencesTheTune() throws Exception {
		assertEquals(3, Sound.volume);
		Emu.press('6');
		Emu.waitFor(() -> Sound.volume == 0, 2000);
		Emu.press('5');
		Emu.waitFor(() -> Emu.get("menuItems") != null, 10000);
		assertArrayEquals(new byte[] {0}, Emu.stored("sound"));
		assertEquals(0, Sound.volume);
		assertFalse(Sound.isPlaying());
	}
}
