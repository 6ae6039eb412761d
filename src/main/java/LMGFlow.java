/*
 * Builds the licence sample's two list screens and routes their commands. The first constructor
 * puts the midlet's command set on a titled list and adds a Play command only when the wrapper's
 * license info passes a type and expiry check. The second lists purchase items by name.
 * commandAction sends Play to midlet.startGame, a selection on the purchase list to
 * wrapper.purchase, and every other command back to the midlet's own commandAction.
 */
import com.tanla.LicenseInfo;
import com.tanla.LmWrapper;
import com.tanla.PurchaseItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * LMGFlow shows the license screens: the main flow, or the purchase options.
 */
public class LMGFlow extends List implements CommandListener
{
	private LicenseMidlet midlet;
	private LmWrapper wrapper;
	private PurchaseItem[] items;
	private Command playCommand;

	/**
	 * The main flow. Its commands are handled by the midlet; the game is offered only with a
	 * valid, unexpired license.
	 */
	public LMGFlow(LicenseMidlet midlet, LmWrapper wrapper)
	{
		super("LM MIDP Sample", List.IMPLICIT);
		this.midlet = midlet;
		// The midlet's command fields are reassigned on each construction, so the midlet's
		// identity checks match the commands on the screen built last.
		midlet.continueCommand = new Command("Continue", Command.SCREEN, 1);
		midlet.saveDataCommand = new Command("Save Data", Command.SCREEN, 2);
		midlet.licenseInfoCommand = new Command("License Info", Command.SCREEN, 3);
		midlet.startLicenseCommand = new Command("Start License", Command.SCREEN, 4);
		midlet.serviceCommand = new Command("Service", Command.SCREEN, 5);
		midlet.exitCommand = new Command("Exit", Command.EXIT, 0);
		addCommand(midlet.continueCommand);
		addCommand(midlet.saveDataCommand);
		addCommand(midlet.licenseInfoCommand);
		addCommand(midlet.startLicenseCommand);
		addCommand(midlet.serviceCommand);
		addCommand(midlet.exitCommand);
		setCommandListener(midlet);

		LicenseInfo lic = wrapper.getLicenseInfo();
		if (lic.getLicenseType() != 15 && !lic.isExpired())
		{
			playCommand = new Command("Play", Command.SCREEN, 0);
			addCommand(playCommand);
			// This replaces the midlet as listener, but commands other than Play still reach it
			// through the else branch of commandAction.
			setCommandListener(this);
		}
	}

	/**
	 * The purchase options: choosing one asks the wrapper to buy it.
	 */
	public LMGFlow(LicenseMidlet midlet, LmWrapper wrapper, PurchaseItem[] items)
	{
		super("Purchase Options", List.IMPLICIT);
		this.midlet = midlet;
		this.wrapper = wrapper;
		this.items = items;
		for (int i = 0; i < items.length; i++)
		{
			append(items[i].getName(), null);
		}
		midlet.exitCommand = new Command("Exit", Command.EXIT, 0);
		addCommand(midlet.exitCommand);
		setCommandListener(this);
	}

	public void commandAction(Command com, Displayable displayable)
	{
		if (com == playCommand)
		{
			midlet.startGame();
		}
		else if (com == List.SELECT_COMMAND && items != null)
		{
			// The list entries were appended in array order, so the selected index picks the
			// matching item.
			wrapper.purchase(items[getSelectedIndex()]);
		}
		else
		{
			midlet.commandAction(com, displayable);
		}
	}
}
