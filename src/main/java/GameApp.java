/*
 * Supplies the game's shared services as static helpers: a bitmap-font text system, localized
 * texts read from a resource, a small key-value store kept in one record, a table of random
 * numbers, and two setup screens for language and sound. vLMInit must run first, because it sets
 * the instance that resource loading and shutdown rely on and fills the random table. loadFonts
 * then reads the font images and parses the texts. getText turns a text into reversed glyph-row
 * indexes, and every draw routine walks such arrays from the end. putRecord and getRecord work in
 * memory and load the store on first use; saveRecords writes it back.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game application started by LicenseMidlet. Holds the bitmap font, the
 * localized texts and the record store helpers.
 */
public final class GameApp extends Piglet {
	
    /**
     * Set by vLMInit; getResource and shutdown use it, so it must be set before either runs.
     */
    static GameApp inst;
	static GameScreen canvas = new GameScreen();
	/**
	 * Filled with 256 values by vLMInit; nextRandom cycles through them using rndIdx.
	 */
	private static int[] rnd = new int[256];
	private static int rndIdx;
    // Per font: character code offset and number of glyph rows in the image
    private static int[] fontParam = {48, 75, 48, 75, 48, 75, 48, 75};
	/**
	 * Font indexes into fontImg; the draw routines use whichever font setFont made active.
	 */
	public static int normalFont = 0;
    public static int highlightFont = 1;

    private static int langCount;
    private static int langIndex;
    /**
     * One '.'-prefixed code per language, appended to every text key by getText; langIndex picks
     * the entry.
     */
    private static String[] suffixes;
    /**
     * Localized language names in the reversed part order produced by getLocaleText; dropped once
     * a language is chosen.
     */
    private static byte[][] langNames;

    private static int textCount;
    /**
     * key[i] and ch[i] hold the key and the text of line i of the text resource, as raw bytes.
     */
    private static byte[][] key;
	private static byte[][] ch;
	private static Image[] fontImg = new Image[fontParam.length >> 1];
    /**
     * For font n, entry 2n holds the advance width and entry 2n+1 the row height, both in pixels.
     */
    private static int[] fontSize = new int[fontParam.length];
    /**
     * -1 matches no font, so the first setFont call always fills the active fields.
     */
    private static int fontActiveIdx = -1;
    private static Image fontActiveImg;
	public static int fontActiveAdvance;
	public static int fontActiveSpace;
	/**
	 * Character code of glyph row 0 in the active font; subtracting it from a character code gives
	 * that character's row.
	 */
	private static int fontMidTop;

    /**
     * rms[i] is the key and rmsv[i] the value of entry i; null until putRecord or getRecord first
     * loads them.
     */
    private static byte[][] rms;
	private static byte[][] rmsv;

    /**
     * Texts of the sound screen; null means the screen still needs its first-time setup.
     */
    private static byte[][] sound;

	public void startApp() {
		// LMVirtDispl returns the display of the registered license MIDlet, so the game canvas is
		// shown on that MIDlet's display.
		LMVirtDispl.getDisplay(this).setCurrent(canvas);
	}

	public final void pauseApp() {
		startApp();
	}

	public final void destroyApp(boolean unconditional) {
	}

	/**
	 * Drops the static references so they can be collected, then ends the MIDlet; afterwards the
	 * font, text and record helpers cannot be used because their arrays are null.
	 */
	static void shutdown() {
		fontActiveImg = null;
		fontParam = null;
		fontSize = null;
		fontImg = null;
		suffixes = null;
		rnd = null;
		rmsv = null;
		rms = null;
		canvas = null;
		ch = null;
		key = null;
		Sound.release();
        // Needs inst, so it runs before inst is cleared.
        inst.notifyDestroyed();
		inst = null;
		System.gc();
	}

	static byte[] getResource(String name) {
		try {
			InputStream is;
			// The first buffer size comes from available(); a missing resource makes
			// getResourceAsStream return null, the resulting exception is caught and null is
			// returned.
			byte[] buffer = new byte[(is = inst.getClass().getResourceAsStream(name)).available()];
			int read = 0;
			while (true) {
				read += is.read(buffer, read, buffer.length - read);
				int available;
				// Reading stops once the stream reports nothing pending. Example: available gives
				// 100 and all 100 are read, then 20 more are pending, so the buffer grows to 120
				// and the next read fills the rest.
				if ((available = is.available()) == 0) {
					break;
				}
				// Grow the buffer when more data is pending
				if (read == buffer.length) {
					byte[] aux = new byte[read + available];
					System.arraycopy(buffer, 0, aux, 0, read);
					buffer = aux;
				}
			}
			is.close();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    static int buffToShort(byte[] buffer, int pos) {
		// Reads a big-endian 16-bit value and sign-extends it through the short cast, so bytes
		// 0xFF 0xFE give -2.
		return (short) ((buffer[pos] & 0xff) << 8 | buffer[pos + 1] & 0xff);
	}

	static short[] byteToShort(String resourcePath) {
		byte[] buffer;
		// Pairs are big-endian, with the high byte at the lower index; with an odd length the
		// first byte is left out, since pairs are taken from the end.
		int len = (buffer = getResource(resourcePath)).length;
		short[] shorts = new short[len >> 1];
        
        // Read from the end, low byte first
		for (int idx = shorts.length; --idx >= 0;)
			shorts[idx] = (short) ((buffer[--len] & 0xff) | ((buffer[--len] & 0xff) << 8));
		return shorts;
	}

	static int nextRandom() {	
		// Because of the pre-increment, the first call returns rnd[1]; the 0xff mask keeps the
		// index in 0..255 even after rndIdx overflows, so values repeat every 256 calls.
		return rnd[++rndIdx & 0xff];
	}

	static void loadFonts() {		
		try {	
          System.gc();
          // Loads font.3.png down to font.0.png, one per pair in fontParam; each image is one
          // glyph wide with one glyph per row.
          for (int loop = fontParam.length >> 1; --loop >= 0; ) {
              // Character advance, widened for very narrow fonts
              if ((fontImg[loop] = Image.createImage("/font." + loop + ".png")).getWidth() > 0x4) {
                  fontSize[loop << 1] = fontImg[loop].getWidth();
              } else
		  	fontSize[loop << 1]  = fontImg[loop].getWidth() + 1;
			   // Line height
			   fontSize[(loop << 1) + 1]  = fontImg[loop].getHeight() / fontParam[(loop << 1) + 1];
			}
			setFont(normalFont);
			// Runs only if every font image loaded, since any exception above jumps to the catch.
			textParse();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
		
	/**
	 * Splits the text resource into lines, each ended by byte 13 plus one more byte, and fills key
	 * and ch. A first pass from the end counts the lines and the longest run of bytes, which sizes
	 * the scratch buffer aux; a second pass from the start copies each key up to the first space
	 * and the text up to the 13. A line with no space gets a single-space text. textCount is added
	 * to and never reset, so this must run only once.
	 */
	private static void textParse() 
	{
		byte[] buffer;
		int i;
		int j = ((buffer = getResource("/text.bin")).length - 2);
		int newIndexKey=0;
		int newIndexValue = 0;
		int maxIndex = 0;
		byte currentChar = 0;
		// Count the lines and find the longest one
		while (--j >= 0) {
			// Byte 13 ends a line, and index 0 counts the first line, which has no 13 before it.
			if (buffer[j] == 13 || j == 0) {
				textCount++;
				if (maxIndex < newIndexKey) {
					maxIndex = newIndexKey;
				}
				newIndexKey = 0;
			} else 
				newIndexKey++;
		}
		// newIndexKey counts every byte after a 13, including the byte that follows it, so
		// maxIndex + 1 bytes hold any key or text.
		byte[] aux = new byte[maxIndex + 1];
		key = new byte[textCount][];
		ch = new byte[textCount][];

		newIndexKey = 0;
		// Each line holds a key, a space and the text
		for (j = buffer.length - 1; newIndexKey <= j;) {

			for (i = 0; newIndexKey <= j && (currentChar = buffer[newIndexKey++]) != 32 && currentChar != 13;) {
				aux[i++] = currentChar;
			}		
			// A key that runs into the end of the buffer is dropped.
			if (newIndexKey > j) {
				break;
			}
			key[newIndexValue] = new byte[i];
			System.arraycopy(aux, 0, key[newIndexValue], 0, i);
			i = 0;
			if (currentChar == 13) {
				// Skips the byte that follows the 13.
				newIndexKey++;
				ch[newIndexValue] = new byte[1];
				ch[newIndexValue][0] = ' ';
			} else {
				while (newIndexKey <= j && (currentChar = buffer[newIndexKey++]) != 13) {
					aux[i++] = currentChar;
				}
				// Also skips the byte after the 13.
				newIndexKey++;
				ch[newIndexValue] = new byte[i];
				System.arraycopy(aux, 0, ch[newIndexValue], 0, i);
			}
			newIndexValue++;
		}
	}

	/**
	 * Looks up key1 plus the active language suffix, comparing from the last byte and searching
	 * from the last line, so a later duplicate key wins. Returns null when no key matches or on
	 * any exception, such as suffixes not being set yet.
	 */
	public static byte[] getText(String key1) {
		try {
			byte[] buffer = (new StringBuffer(key1)).append(suffixes[langIndex]).toString().getBytes();
            
			int keyLen = buffer.length;
			int len;
			int i = textCount;
			while (--i >= 0) {
				if ((len = key[i].length) == keyLen) {
					while (--len >= 0 && key[i][len] == buffer[len]) {
					}

					// len reaches -1 only when every byte matched.
					if (++len == 0) {
						int last = (len = ch[i].length) - 1;
						byte[] aux = new byte[len];
						// Reverse the text and turn the characters into glyph indexes
						while (--len >= 0) {
							byte value;
							// Bytes 0..127 map to row value - fontMidTop and bytes with the high
							// bit set map to (value & 0x7f) - 21; with fontMidTop 48, 'A' (65)
							// gives row 17 and 0xC1 gives 44.
							aux[len] = (value = ch[i][last - len]) >= 0 ? (byte) (value - fontMidTop)
									: (byte) ((value & 0x7f) - 21);
						}
						return aux;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


    /**
     * Splits a text at '/' into parts. Because getText reverses the text, ret2[0] holds the last
     * part and each part stays reversed, ready for the draw routines: "A/B/C" gives C, B, A. The
     * key must exist, since a null from getText makes the length access throw.
     */
    public static byte[][] getLocaleText(String text) {
		byte[] ret;
		int len = (ret = getText(text)).length;
		int i = 1;
		int keyLen = 0;
		// Count the '/' separated parts
		while (--len >= 0) {
			// The '/' character in glyph-row form, using the fontMidTop in effect when getText
			// ran.
			if (ret[len] == 47 - fontMidTop) {
				i++;
			}
		}
		byte[][] ret2 = new byte[i][];
		len = ret.length;
		while (--len >= 0) {
			if (ret[len] == 47 - fontMidTop) {
				i--;
				ret2[i] = new byte[keyLen];
				System.arraycopy(ret, len + 1, ret2[i], 0, keyLen);
				keyLen = 0;
				continue;
			}
			keyLen++;
		}
		// The bytes before the first separator in the array make up the last part of the original
		// text.
		ret2[0] = new byte[keyLen];
		System.arraycopy(ret, 0, ret2[0], 0, keyLen);
        return ret2;
    }

	/**
	 * Switches the active font image, metrics and character offset; a call with the active index
	 * returns at once.
	 */
	public static void setFont(int value) {
		if (value == fontActiveIdx) {
			return;
		}
		fontActiveImg = fontImg[fontActiveIdx = value];
		// fontActiveAdvance receives the advance width and fontActiveSpace the row height.
		fontActiveAdvance = fontSize[value << 1];
		fontActiveSpace = fontSize[(value << 1) + 1];
		fontMidTop = fontParam[value << 1];

	}

    /**
     * Draws the language picker and handles one input per call, returning true once a choice is
     * confirmed and stored. The first call, while suffixes is null, builds suffixes and langNames,
     * restores the saved index and draws the background once.
     */
    static boolean drawLanguageScreen(Graphics g) {
     
        if (suffixes == null) {
            // 1. Load font
            setFont(0x0);
            // No suffix while the language codes are read
            (suffixes = new String[1])[0] = "";
           				
			// 2.1. Get the available languages
			byte[][] aux2;
			int len;
			StringBuffer[] ret = new StringBuffer[len = (aux2 = getLocaleText("prefix")).length]; // Country codes
			while (--len >= 0) {
				int len2 = aux2[len].length;
				ret[len] = new StringBuffer(len2);
				// Each part is a reversed glyph-row array, so adding fontMidTop back while
				// appending from the end restores its characters in order.
				while (--len2 >= 0) {
					ret[len].append((char) ((int) aux2[len][len2] + fontMidTop));
				}

			}	

			// 2.2 Get the language names
            langNames = getLocaleText("lang");

			// 2.3 Build the text key suffixes
            suffixes = null;
            suffixes = new String[langCount = ret.length];
            for (int i = langCount; --i >= 0;) {
				// ret is in reversed part order, so reading it from the end puts suffixes in text
				// order: prefix text "a/b" gives ".a" then ".b".
				suffixes[langCount - 1 - i] = ret[i].insert(0, '.').toString();
			}

			// 2.4 Restore the stored language
            try {
				// A missing record leaves langIndex at 0.
				langIndex = getRecord("lang")[0x0];
			} catch (Exception e) {
                /* If there is a problem, then assume default values */
			}

			// 2.5 Draw the gray background lines
			g.setColor(0xc0c0c0); // gray
			// Every second row, from screenHeight - 2 down to 0.
			for (int line = GameScreen.screenHeight; (line -= 2) >= 0;) {
				g.drawLine(0x0, line, GameScreen.screenWidth, line);
			}
            
			// 2.6 Only one language: accept it right away
            if (langCount <= 1) {
                // Forces the confirm case in the switch below, so the single language is stored on
                // this same call.
                GameScreen.inputState = 256;
            }
        }   

		setFont(0x0);
		// langNames may hold more entries than there are languages; the difference shifts
		// langIndex to the matching name.
		int selected = langIndex + langNames.length - langCount;
		// Shifts bind looser than + and -, so this is ((H - space * (langCount + 3)) / 2 + H) / 2;
		// with H 200, space 10 and two languages it gives 137.
		int y = (GameScreen.screenHeight - fontActiveSpace * (langCount + 3) >> 1) + GameScreen.screenHeight >> 1;
		int len = langNames.length;

		// Draw the language names; the selected one uses font 0
		while (--len >= 0) {
			setFont(len != selected ? 0x1 : 0x0);
			drawGlyphs(langNames[len], GameScreen.screenWidth >> 0x1, y, g);
			y += fontActiveSpace + 1;
		}

        switch (GameScreen.inputState) {
		case 2:
		case 4:
			GameScreen.clearInput();
			// Steps back, wrapping from 0 to the last language.
			if (--langIndex < 0) {
				langIndex = langCount - 1;
			}
			break;

		case 32:
		case 64:
			GameScreen.clearInput();
			// Steps forward; the modulo wraps the last language to 0.
			langIndex = (langIndex + 1) % langCount;
			break;

		case 256:
			GameScreen.clearInput();
			// Frees the names; the index is stored as one byte and written to the store at once.
			langNames = null;
			putRecord("lang", new byte[]{(byte) langIndex});
			saveRecords();
			return true;

		default:
			break;
		}
		return false;
	}
	
    /**
     * Breaks a glyph-row array into lines no wider than width pixels, splitting at space and '/'
     * and always breaking at a '/' and at the end. Two passes use the same rules: the first counts
     * lines to size the result, the second copies each line without its closing delimiter. Each
     * word's width includes one glyph for the delimiter before it. Example with advance 6 and
     * width 20: "AB" gives 12 pixels, adding " CD" gives 30, which overflows, so i backs up and
     * the result is "AB" and "CD".
     */
    public static byte[][] wrapText(byte[] str, int width) {
        byte[][] text;
        int ch0 = 0;
        int len = str.length;
        int i = 0;
        int j = 0;
        int k;
        int m = 0;
        // First pass: count the lines
        do 
        {   
            k = 0;
            while (++i < len && (ch0 = str[i] + fontMidTop) != ' ' && ch0 != '/') {
              k++;
            }
            k++;
            if ((j += k * fontActiveAdvance) > width || ch0 != ' ') {
                if (j > width)
                {
                  // Backs up to the delimiter so the word that overflowed starts the next line.
                  i -= k;
                }
                m++;
                j = 0;
            }       
        }
        while (i < len);
        text = new byte[m][];
        // Second pass: copy the lines
        int n = -1;
        int line = 0;
        i = 0;
        j = 0;
        do
        {
            k = 0;
            while (++i < len && (ch0 = str[i] + fontMidTop) != ' ' && ch0 != '/') {
                k++;
            }
            k++;
            if ((j += k * fontActiveAdvance) > width || ch0 != ' ') {
                if (j > width)
                {
                  i -= k;
                }
                // Copies the bytes after the previous break n up to, but not including, the
                // delimiter at i.
                text[line] = new byte[i - n - 1];
                System.arraycopy(str, n + 1, text[line++], 0, i - n - 1);
                j = 0;
                n = i;
            }
        }
        while (i < len);
        return text;
    }
    
	/**
	 * Centres the glyphs on x at row y: three glyphs of advance 8 start 12 pixels left of x. The
	 * clip is one row tall and the font image is offset so row ch[j] falls at y; the last array
	 * entry is drawn leftmost, matching getText's reversed order. The clip stays set after return.
	 */
	public static void drawGlyphs(byte[] ch, int x, final int y, Graphics g) {
		
        g.setClip(0x0, y, GameScreen.screenWidth, fontActiveSpace);
        int j = ch.length;
		x -= (j * fontActiveAdvance >> 0x1);
		while (--j >= 0) {
			g.drawImage(fontActiveImg, x, y - ch[j] * fontActiveSpace, 0x0);
			x += fontActiveAdvance;
		}
	}

	/**
	 * Like drawGlyphs, but each glyph is limited to the intersection of the given rectangle and
	 * the row band; setClip restores the rectangle before clipRect narrows it for each glyph.
	 */
	public static void drawGlyphsClipped(byte[] ch, int x, int y, Graphics g, int clip_x, int clip_y, int clip_width, int clip_heigth) {
        
        int j = ch.length;
  		x -= (j * fontActiveAdvance >> 0x1);
		
        while (--j >= 0) {
            g.setClip(clip_x, clip_y, clip_width, clip_heigth);
			g.clipRect(0x0, y, GameScreen.screenWidth, fontActiveSpace);
			g.drawImage(fontActiveImg, x, y - ch[j] * fontActiveSpace, 0x0);
			x += fontActiveAdvance;
		}
	}

	/**
	 * Draws lines one row plus one pixel apart, each centred on textX; the last entry of text is
	 * drawn at the top, so lines wrapped from reversed text read in order.
	 */
	static void drawGlyphRows(byte[][] text, int textX, int textY, Graphics g) {
		int j = text.length;
		while (--j >= 0) {
            g.setClip(0x0, textY, GameScreen.screenWidth, fontActiveSpace);
			int tmpLen = text[j].length;
			int x = textX - (tmpLen * fontActiveAdvance >> 0x1);
			while (--tmpLen >= 0) {
				g.drawImage(fontActiveImg, x, textY - text[j][tmpLen] * fontActiveSpace, 0);
				x += fontActiveAdvance;
			}
			textY += fontActiveSpace + 0x1;
		}
	}

	/**
	 * Left-aligned form of drawGlyphs; returns the x just past the last glyph so more text can
	 * follow.
	 */
	public static int drawGlyphsAdvance(byte[] ch, int x, int y, Graphics g) {
        
        g.setClip(0x0, y, GameScreen.screenWidth, fontActiveSpace);
		int j = ch.length;
		while (--j >= 0) {
			g.drawImage(fontActiveImg, x, y - ch[j] * fontActiveSpace, 0);
			x += fontActiveAdvance;
		}
		return x;
	}
	
	/**
	 * Draws a String in normal order from x rightward, each character code minus fontMidTop giving
	 * its row: with fontMidTop 48, "12" draws rows 1 and 2. Returns the x after the text.
	 */
	public static int drawString(String str, int x, int y, Graphics g) {

		g.setClip(0x0, y, GameScreen.screenWidth, fontActiveSpace);
	
		int j = 0;
		int resourceLen = str.length();
		while (j < resourceLen) {
			g.drawImage(fontActiveImg, x, y - (str.charAt(j++) - fontMidTop) * fontActiveSpace, 0x0);
			x += fontActiveAdvance;
        }
        return x;
    }

	/**
	 * Right-aligns the string to end at x, drawing from its last character leftward, and returns
	 * the left edge.
	 */
	public static int drawStringRight(String str, int x, int y, Graphics g) {

		g.setClip(0x0, y, GameScreen.screenWidth, fontActiveSpace);
		int resourceLen = str.length();
        while (--resourceLen >= 0) {
			x -= fontActiveAdvance;
			g.drawImage(fontActiveImg, x, y - (str.charAt(resourceLen) - fontMidTop) * fontActiveSpace, 0);
        }

        return x;
    }

	/**
	 * Reads record 1 of the "rmsdata" store: a count byte, then per entry a key length byte, the
	 * key, a value length byte and the value. The first stored entry lands at the highest index,
	 * which saveRecords writes first, so a save and load keep indexes. Any failure, such as no
	 * store yet, leaves empty arrays.
	 */
	private static void loadRecords() {
		try {
			RecordStore rs1;
			byte buffer[] = (rs1 = RecordStore.openRecordStore("rmsdata", false)).getRecord(0x1);
			int len = buffer[0x0] & 0xff;
			rms = new byte[len][];
			rmsv = new byte[len][];

			int idx = 0;
			while (--len >= 0) {
				idx++;
				int len2 = buffer[idx] & 0xFF;
				rms[len] = new byte[len2];
				int i = 0;
				while (--len2 >= 0) {
					idx++;
					rms[len][i++] = buffer[idx];
				}
				idx++;
				len2 = buffer[idx] & 0xFF;
				rmsv[len] = new byte[len2];
				i = 0;
				while (--len2 >= 0) {
					idx++;
					rmsv[len][i++] = buffer[idx];
				}
			}

			rs1.closeRecordStore();
		} catch (Exception e) {
			rms = new byte[0][];
			rmsv = new byte[0][];
		}
	}

	/**
	 * Writes all entries in the layout loadRecords reads. Counts and lengths go out as single
	 * bytes, so each must stay below 256, and rms must already be loaded, which putRecord ensures.
	 */
	public static void saveRecords() {		
		RecordStore rs1 = null;
		try {
			ByteArrayOutputStream rmsos = new ByteArrayOutputStream();
			int len = rms.length;

			rmsos.write(len);

			while (--len >= 0) {
				rmsos.write(rms[len].length);
				rmsos.write(rms[len]);

				rmsos.write(rmsv[len].length);
				rmsos.write(rmsv[len]);
			}

			rmsos.flush();

			// A new store has no records, so addRecord creates record 1; later saves overwrite it
			// with setRecord.
			if ((rs1 = RecordStore.openRecordStore("rmsdata", true)).getNumRecords() == 0) {
				rs1.addRecord(rmsos.toByteArray(), 0, rmsos.size());
			} else {
				rs1.setRecord(0x1, rmsos.toByteArray(), 0x0, rmsos.size());
			}

			rmsos.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// rs1 is null when opening failed; the exception this raises is ignored.
				rs1.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets, replaces or removes an entry in memory only; saveRecords persists it. A non-null value
	 * replaces a matching key's value or is appended as a new entry; null removes a match and does
	 * nothing otherwise. The given array itself is stored.
	 */
	public static void putRecord(String record, byte[] bytes) {
		
		if (rms == null) {
			loadRecords();
		}

		byte[] key = record.getBytes();
		int len2 = key.length;
		int len = rms.length;

		while (--len >= 0) {
			if (len2 == rms[len].length) {
				int i = len2;
				while (--i >= 0 && key[i] == rms[len][i]) {
				}
				if (i < 0) {
					if (bytes != null) {
						rmsv[len] = bytes;
						return;
					}
					// A null value removes the entry
					int len3 = rms.length;
					byte[][] auxRms = new byte[len3 - 1][];
					byte[][] auxRmsv = new byte[len3 - 1][];

					i = 0;
					// Copies the other entries from the end, so they end up in reverse index
					// order.
					while (--len3 >= 0) {
						if (len3 != len) {
							auxRms[i] = rms[len3];
							auxRmsv[i++] = rmsv[len3];
						}
					}

					rms = auxRms;
					rmsv = auxRmsv;
					return;
				}
			}
		}

		if (bytes != null) {
			int len3 = rms.length;
			byte[][] auxRms = new byte[len3 + 1][];
			byte[][] auxRmsv = new byte[len3 + 1][];

			auxRms[len3] = record.getBytes();
			auxRmsv[len3] = bytes;
			while (--len3 >= 0) {
				auxRms[len3] = rms[len3];
				auxRmsv[len3] = rmsv[len3];
			}

			rms = auxRms;
			rmsv = auxRmsv;
		}
	}

    /**
     * Returns the stored value array for key, not a copy, or null when absent; the first call
     * loads the store.
     */
    public static byte[] getRecord(String key) {
		
		if (rms == null) {
			loadRecords();
		}

		byte[] cmp = key.getBytes();
		int len2 = cmp.length;
		int len = rms.length;
		while (--len >= 0) {
			if (len2 == rms[len].length) {
				int i = len2;
				while (--i >= 0 && cmp[i] == rms[len][i]) {
				}
				if (i < 0) {
					return rmsv[len];
				}
			}
		}

		return null;
	}

    /**
     * Draws the sound screen and handles one input per call, returning true when the choice is
     * confirmed. The first call, while sound is null, reads the saved volume, paints the
     * background and loads the texts; a missing record keeps the current Sound.volume.
     */
    static boolean drawSoundScreen(Graphics g) {
     
      if (sound == null) {
            // 1. Read the sound state from the record store
            try {
				Sound.volume = getRecord("sound")[0x0];
			} catch (Exception e) {
                /* If there is a problem, then assume default value */
			}
                
 			// 2.1 Draw the background
			g.setClip(0x0, 0x0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0x0, 0x0, GameScreen.screenWidth, GameScreen.screenHeight);
				
			g.setColor(0xc0c0c0); // gray
			for (int y = GameScreen.screenHeight; (y -= 0x2) >= 0;) {
				g.drawLine(0x0, y, GameScreen.screenWidth, y);
			}
			setFont(0x0);
            sound = getLocaleText("sound");
        }            
        
		int len = sound.length;
		// Same centring formula as the language screen, using sound.length rows.
		int y = (GameScreen.screenHeight - fontActiveSpace * sound.length >> 0x1) + GameScreen.screenHeight >> 0x1;
        // The counter starts at -3 or -2 and rises per row from the top, so font 1 marks the
        // fourth row when the volume is 0 and the third row otherwise.
        int selected = -0x3 + (Sound.volume == 0x0 ? 0x0 : 0x1);
            
		// Draw the sound texts and sound states
		while (--len >= 0) {
			setFont(selected++ == 0x0 ? 0x1 : 0x0);			
			drawGlyphs(sound[len], GameScreen.screenWidth >> 1, y, g);
			y += fontActiveSpace;
		}
	
		// Handle the pressed key
		switch (GameScreen.inputState) {

		case 2:
		case 4:
		case 32:
		case 64:
			GameScreen.clearInput();
			// Each of these inputs toggles the volume between 0 and 3.
			Sound.volume = Sound.volume == 0x0 ? 0x3 : 0x0;
			break;

		case 256: 
			GameScreen.clearInput();
			// Clears the cache so the next call repeats the setup.
			sound = null;
			putRecord("sound", new byte[]{(byte) Sound.volume});
			saveRecords();
			Sound.play("menu");
			return true;

		default:
			break;
		}
		return false;
	}

	/**
	 * Runs the base initialisation, fills the random table from a time-seeded Random and records
	 * this object as inst; LicenseMidlet calls it before startApp.
	 */
	public void vLMInit() {
        super.vLMInit();

		Random random = new Random(System.currentTimeMillis());

		int loop = 256;
		while (--loop >= 0) {
			rnd[loop] = random.nextInt();
		}

		inst = this;
      }

}
