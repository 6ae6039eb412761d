/*
 * Drives the licence screens through the emulator's display. Before each test, toMainFlow brings
 * the app back to the "LM MIDP Sample" list, going through the purchase options when needed. The
 * tests then use License Info, the service payment form, Save Data and Continue. All tests share
 * one midlet from Emu.start, so each begins on whatever screen the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The licence shell as a user meets it: the stand-in server refuses, billing answers unpaid. */
public class LicenseMidletTest {

	private LicenseMidlet m;

	@Before
	public void toMainFlow() throws Exception {
		m = Emu.start();
		Emu.waitFor(() -> Emu.current() != null && Emu.current().getTitle() != null, 10000);
		// Any screen other than the main flow is left by buying the first purchase option.
		if (!(Emu.current() instanceof LMGFlow && Emu.current().getTitle().equals("LM MIDP Sample"))) {
			// Back to the purchase options; buying one is answered unpaid, and the main flow opens.
			if (!Emu.current().getTitle().equals("Purchase Options")) {
				// Continue leads to "Purchase Options", as continueAsksTheServerAgain checks.
				m.commandAction(m.continueCommand, Emu.current());
			}
			title("Purchase Options");
			List options = (List) Emu.current();
			options.setSelectedIndex(0, true);
			// Sent through the display, the select reaches LMGFlow.commandAction, which passes the
			// chosen item to wrapper.purchase.
			Emu.display().commandAction(List.SELECT_COMMAND, options);
		}
		Emu.waitFor(() -> Emu.current() instanceof LMGFlow && Emu.current().getTitle().equals("LM MIDP Sample"), 5000);
	}

	private void title(String t) throws Exception {
		Emu.waitFor(() -> Emu.current() != null && t.equals(Emu.current().getTitle()), 5000);
	}

	private String text(Form form) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			// Every item on the info form is read as a StringItem.
			b.append(((StringItem) form.get(i)).getText());
		}
		return b.toString();
	}

	@Test
	public void licenceInfoShowsNoLicenseAndOkRunsTheCheckAgain() throws Exception {
		Emu.display().commandAction(m.licenseInfoCommand, Emu.current());
		Emu.waitFor(() -> Emu.current() instanceof Form, 5000);
		assertTrue(text((Form) Emu.current()).indexOf("No License") >= 0);
		Emu.display().commandAction(m.okCommand, Emu.current());
		title("Purchase Options");
	}

	@Test
	public void serviceFeeIsRefusedAndAnEmptyIdRaisesTheAlert() throws Exception {
		Emu.display().commandAction(m.serviceCommand, Emu.current());
		title("Service Api");
		// With the id "1234" the payment returns to the main flow. The second attempt, with the
		// field left empty, raises the alert.
		m.contentIdField.setString("1234");
		Emu.display().commandAction(m.payCommand, Emu.current());
		title("LM MIDP Sample");

		Emu.display().commandAction(m.serviceCommand, Emu.current());
		title("Service Api");
		Emu.display().commandAction(m.payCommand, Emu.current());
		title("ServieFee");
		assertEquals("Invalid content Id", ((Alert) Emu.current()).getString());
	}

	@Test
	public void saveDataIsStored() throws Exception {
		Emu.display().commandAction(m.saveDataCommand, Emu.current());
		// With createIfNecessary false the open throws if Save Data did not create "appdata".
		RecordStore rs = RecordStore.openRecordStore("appdata", false);
		assertEquals("Samplet Text", new String(rs.getRecord(1)));
		rs.closeRecordStore();
	}

	@Test
	public void continueAsksTheServerAgain() throws Exception {
		Emu.display().commandAction(m.continueCommand, Emu.current());
		title("Purchase Options");
	}
}
