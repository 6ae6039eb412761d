/*
 * Checks GameApp's records, locale texts, word wrapping and clipped glyph drawing, and the
 * midlet's pause and resume, after Emu.boot has brought the game to its language screen.
 * setFont(0) runs once before any test, and the wrap widths below are multiples of
 * fontActiveAdvance read after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameApp's records and texts, and the host's pause, with the game waiting at its language screen. */
public class GameAppTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
		GameApp.setFont(0);
	}

	/** Glyph rows back to characters, in reading order (getText stores them reversed). */
	private static String read(byte[] glyphs) {
		StringBuffer b = new StringBuffer();
		for (int i = glyphs.length; --i >= 0;) {
			// Each glyph byte is a character code minus 48, so 'F' (70) is stored as 22.
			b.append((char) (glyphs[i] + 48));
		}
		return b.toString();
	}

	@Test
	public void aHostPauseResumesTheGameRatherThanTheLicenceCheck() throws Exception {
		Emu.waitFor(() -> Emu.current() == GameApp.canvas, 5000);
		Emu.midlet.pauseApp();
		Emu.midlet.startApp();
		Thread.sleep(500);
		assertSame(GameApp.canvas, Emu.current());
	}

	@Test
	public void recordsArePutReplacedRemovedAndSurviveASaveAndLoad() throws Exception {
		GameApp.putRecord("a", new byte[] {1});
		GameApp.putRecord("bb", new byte[] {2, 3});
		GameApp.putRecord("a", new byte[] {4});
		GameApp.putRecord("cc", null);
		GameApp.saveRecords();
		// The private rms field is set to null before the reads, which must then give what
		// saveRecords stored: "a" holds the replacing {4}, and "cc", put with null, is absent.
		java.lang.reflect.Field rms = GameApp.class.getDeclaredField("rms");
		rms.setAccessible(true);
		rms.set(null, null);
		assertArrayEquals(new byte[] {4}, GameApp.getRecord("a"));
		assertArrayEquals(new byte[] {2, 3}, GameApp.getRecord("bb"));
		assertNull(GameApp.getRecord("cc"));
		GameApp.putRecord("a", null);
		assertNull(GameApp.getRecord("a"));
		assertArrayEquals(new byte[] {2, 3}, GameApp.getRecord("bb"));
	}

	@Test
	public void localeTextPartsComeLastFirst() throws Exception {
		byte[][] menu = GameApp.getLocaleText("menu");
		assertEquals(5, menu.length);
		assertEquals("Exit", read(menu[0]));
		assertEquals("Play", read(menu[4]));
	}

	@Test
	public void wrapTextWrapsWordsAtTheWidthAndBreaksAtSlashes() throws Exception {
		// "Look around/for hidden ways" is held reversed, so its last line comes first.
		byte[] text = GameApp.getText("tips");
		// A width of 100 advances holds either part, so the text splits only at the slash into two
		// lines.
		byte[][] lines = GameApp.wrapText(text, 100 * GameApp.fontActiveAdvance);
		assertEquals(2, lines.length);
		assertEquals("for hidden ways", read(lines[0]));
		assertEquals("Look around", read(lines[1]));
		// At 12 advances "for hidden ways" (15 characters) no longer fits and breaks into "hidden
		// ways" (11) and "for", with "Look around" (11) as the third line.
		lines = GameApp.wrapText(text, 12 * GameApp.fontActiveAdvance);
		assertEquals(3, lines.length);
		assertEquals("hidden ways", read(lines[0]));
		assertEquals("for", read(lines[1]));
	}

	@Test
	public void clippedGlyphsKeepToTheCallersBox() throws Exception {
		// "Play" centred on x 50, in a box that is the right half: only its second half shows.
		Image img = Image.createImage(100, 40);
		// The last four arguments give the box: x 50, y 0, width 50, height 40, the image's right
		// half.
		GameApp.drawGlyphsClipped(GameApp.getLocaleText("menu")[4], 50, 10, img.getGraphics(), 50, 0, 50, 40);
		int[] rgb = new int[100 * 40];
		img.getRGB(rgb, 0, 100, 0, 0, 100, 40);
		int left = 0, right = 0;
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] != 0xffffffff) {
				// Pixels are sorted by column, i % 100; a freshly created mutable image is white,
				// so every other value is ink.
				if (i % 100 < 50) left++; else right++;
			}
		}
		assertEquals(0, left);
		assertTrue(right > 0);
	}
}
