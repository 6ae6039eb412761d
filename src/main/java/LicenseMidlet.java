/*
 * Serves as the platform entry point: it creates the license manager wrapper with the product
 * data, registers itself with LMVirtDispl so the game can find a display, and switches screens as
 * license events arrive. startApp either resumes a paused game or starts the license check,
 * showing the main flow when already licensed or when the check returns true. The wrapper reports
 * back through _notifyStatus, and form commands come through commandAction. startGame builds
 * GameApp, running vLMInit before its startApp.
 */
import com.tanla.LicenseInfo;
import com.tanla.LicenseManagerIntf;
import com.tanla.LmWrapper;
import com.tanla.PurchaseItem;
import com.tanla.db.DBStore;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * LicenseMidlet is the entry point on the underlying platform.
 * It creates LMWrapper, creates and shows the main GUI screens and implements the callback interfaces. 
 */
public class LicenseMidlet extends MIDlet implements LicenseManagerIntf, CommandListener
{

	Displayable displayable = null;
	Display display = null;

	Command exitCommand;
	Command continueCommand;
	Command spareCommandC;
	Command spareCommandD;
	Command spareCommandE;
	Command spareCommandF;
	Command spareCommandG;
	Command saveDataCommand;
	Command spareCommandI;
	Command licenseInfoCommand;
	Command startLicenseCommand;
	Command serviceCommand;
	Command okCommand;
	Command spareCommandN;
	Command spareCommandO;
	Command payCommand;

	TextField contentIdField;

	LmWrapper licenseWrapper;
	GameApp gameApp = null;

	/**
	 * Product information passed to the license manager.
	 */
	private static String productCode = "YOUR_PRODUCT_CODE"; 
	private static String vendorKey = "++Y";
	private static String appName = "Outland3D";

	/**
	 * Set by pauseApp when a game exists and consumed once by the next startApp.
	 */
	boolean pendingResume = false;

	/**
	 * Set by status 0; lets later starts and the continue command skip startLM.
	 */
	private boolean licensed;

	Form form;

	public LicenseMidlet()
	{
		// Passing this object makes it the target of status reports through _notifyStatus.
		licenseWrapper = new LmWrapper(vendorKey, productCode, appName, this);
		LMVirtDispl.mmLMMidlet = this;
		display = Display.getDisplay(this);
	}

	/**
	 * Show the main flow to purchase license
	 */
	private void showMainFlow()
	{
		LMGFlow lmFlow = new LMGFlow(this, licenseWrapper);
		display.setCurrent(lmFlow);
	}
        
        protected void startGame()
        {
          try
          {
            gameApp = new GameApp();
            LMVirtDispl.vSetMidlet(this);
            // vLMInit runs before startApp because it sets GameApp.inst and the random table.
            gameApp.vLMInit();
            gameApp.startApp();
          }
          catch(Exception e)
          {
            System.out.println("ERR:"+e.getMessage());
          }
        }

	/**
	 * Resumes the game if a resume is pending, otherwise starts the license check.
	 */
	private void resumeOrStart()
	{
		if (pendingResume)
		{
			pendingResume = false;
			try
			{
			  if(gameApp!=null)
				  gameApp.startApp();
			}
			catch(Exception e)
			{
			  System.out.println("ERR:"+e.getMessage());
			}
		} 
		else if (licensed || licenseWrapper.startLM()) 
		{
			showMainFlow();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp()
	{
		resumeOrStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean arg0)
	{
		notifyDestroyed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp()
	{
		pendingResume = gameApp != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command com, Displayable displayable)
	{
		Object inrCall = null;
		// Exit is matched by label, so any command labelled Exit, from either form, ends the
		// MIDlet; the rest are matched by identity with the fields, which hold the most recently
		// created commands.
		if (com.getLabel().equals("Exit"))
		{
			destroyApp(false);
		} else if (com == continueCommand)
		{
			if (licensed)
			{
				showMainFlow();
			} 
			else if (licenseWrapper.startLM())
			{
				showMainFlow();
			}
		} 
		else if (com == saveDataCommand)
		{
			licenseWrapper.setAppSpecificData("Samplet Text");
		}
		else if (com == licenseInfoCommand)
		{
			showLicenseInfo();
		}
		else if (com == okCommand)
		{
			// OK from the license information form runs the same start logic as the platform's
			// startApp.
			startApp();
		}
		else if (com == serviceCommand)
		{
			showServiceForm();
		}
		else if(com == payCommand)
		{
			payForContent();
		}
		else if(com == startLicenseCommand)
		{
			licenseWrapper.startLM();
		}
	}
	
	/**
	 * Public entry points to the protected lifecycle methods.
	 */
	public void _startApp()
	{
		startApp();
	}
	
	public void _destroyApp()
	{
		destroyApp(true);
	}

	public String[] getEmailInfo()
	{
		DBStore store = new DBStore("lminfo");
		return store.getRecords();
	}

	
	/**
	 * Pay for the content corresponding to the inputted content id
	 */
	private void payForContent()
	{
		String contId = contentIdField.getString();
		// The field is numeric with at most 8 characters, so the value fits in an int; a blank
		// entry reports status 3, which shows the invalid-content alert.
		if(contId != null && contId.trim().length() > 0)
			licenseWrapper.payServiceFee(Integer.parseInt(contId), "Sample Content");
		else
			_notifyStatus(3);
	}
	
	/**
	 * Shows form for inputting Content id.
	 */
	private void showServiceForm()
	{
		Form form = new Form("Service Api");
		contentIdField = new TextField("Enter Content ID:", "", 8, TextField.NUMERIC);
		form.append(contentIdField);
		exitCommand = new Command ("Exit", Command.EXIT, 0);
		payCommand = new Command("Ok", Command.OK, 4);
		
		form.addCommand (exitCommand);
		form.addCommand (payCommand);
		form.setCommandListener (this);
		
		display.setCurrent(form);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tanla.LicenseManagerIntf#_notifyStatus(int)
	 */
	public void _notifyStatus(int status)
	{
		// Status 0 marks the app licensed; 4 and 6 also show the main flow, 2 the purchase
		// options, 3 the alert, 5 ends the MIDlet, and other values are ignored.
		if (status == 0)
		{
			licensed = true;
			showMainFlow();
		} 
		else if (status == 2)
		{
			displayMenuOptions();
		}
		else if (status == 3)
		{
			showInvalidContentAlert();
		}
		else if(status == 4)
		{
			showMainFlow();
		}
		else if(status == 6)
		{
			showMainFlow();
		}
		else if(status == 5)
		{
			destroyApp(false);
		}
	}
	
	/**
	 * Shows the alert for an invalid content id
	 */
    private void showInvalidContentAlert()
	{
		Alert alert = new Alert("ServieFee");
		alert.setString("Invalid content Id");
		// FOREVER keeps the alert up until dismissed; the platform then returns to the screen
		// shown before it.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	/**
	 * Displays purchase options
	 */
	public void displayMenuOptions()
	{
		PurchaseItem[] pOpts = licenseWrapper.getPurchaseOptions();
		LMGFlow lmFlow = new LMGFlow(this, licenseWrapper, pOpts);
		display.setCurrent(lmFlow);
	}
	
	/**
	 * Show the license information
	 */
	private void showLicenseInfo()
	{
		Form form = new Form("LM MIDP Sample");
		form.append("License Information :");
		
		LicenseInfo lic = licenseWrapper.getLicenseInfo();
		// Type 15 is shown as no license; types 2, 0 and 4 get a type line, and any other type
		// still lists the details.
		if (lic.getLicenseType() != 15) 
		{
			if (lic.getLicenseType() == 2)
			{
				form.append("\nLicense Type: Full License\n");
			}
			else if (lic.getLicenseType() == 0)
			{
				form.append("\nLicense Type: Periodic License\n");
			}
			else if (lic.getLicenseType() == 4)
			{
				form.append("\nLicense Type: Trial License\n");
			}

			form.append("\nAID: " + lic.getAID() + "\n");
			form.append("RID: " + lic.getResellerID() + "\n");
			form.append("License Code: " + lic.getLicenseCode() + "\n");
			// Created and expiry values are taken as milliseconds for Date.
			Date date = new Date(lic.getCreatedDate());
			form.append("Created Date: " + date + "\n");
			date = new Date(lic.getExpiryDate());
			form.append("Expiration Date: " + date + "\n");
			form.append("\nSubscription: " + lic.getSubscription() + "\n");
			form.append("\nExpired: " + lic.isExpired() + "\n");

		}
		 else 
		{
			form.append("\nLicense Status: No License");
		}

		// commandAction compares OK by identity, so the new command must be kept in okCommand.
		okCommand = new Command("Ok", Command.OK, 4);
		exitCommand = new Command("Exit", Command.EXIT, 0);
		form.addCommand(okCommand);
		form.addCommand(exitCommand);

		form.setCommandListener(this);
		
		display.setCurrent(form);
	}
}
