/**
 * Base of the game. It runs inside LicenseMidlet, whose Display it uses (LMVirtDispl), and ending it
 * ends LicenseMidlet.
 */
public abstract class Piglet {

	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	public void vLMInit() {
	}

	public final void notifyDestroyed() {
		LMVirtDispl.mmLMMidlet.notifyDestroyed();
	}
}
