/*
 * Routes display lookups for the game to the license MIDlet registered here, whatever object the
 * caller passes in.
 */
import javax.microedition.lcdui.Display;

public class LMVirtDispl
{
	public static LicenseMidlet mmLMMidlet = null;

	/**
	 * @return Returns the Display.
	 */
    public static Display getDisplay(Piglet midlet)
    {
    	return Display.getDisplay(LMVirtDispl.mmLMMidlet);
    }
    
    public static void vSetMidlet(LicenseMidlet inpMidlet)
    {
        mmLMMidlet = inpMidlet;
    }

}
