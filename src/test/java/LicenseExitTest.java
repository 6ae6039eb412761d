/*
 * Sends Exit on the first LMGFlow screen, then waits until the emulator's current MIDlet is no
 * longer this one.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		LicenseMidlet m = Emu.start();
		Emu.waitFor(() -> Emu.current() instanceof LMGFlow, 10000);
		Emu.display().commandAction(m.exitCommand, Emu.current());
		Emu.waitFor(Emu::ended, 5000);
	}
}
