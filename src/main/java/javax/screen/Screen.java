package javax.screen;

import com.ses.j2em.Emulator;

import javax.mobile.ui.Stage;

public abstract class Screen
{

	/**
	 * Runs one pump of the shared emulator instance.
	 */
	public static void pump()
	{
        Emulator.getInstance().pump();
	}

	/**
	 * The width of the phone screen in pixels.
	 */
	public static int getWidth()
	{
		return Emulator.WIDTH;
	}

	/**
	 * The height of the phone screen in pixels.
	 */
	public static int getHeight()
	{
		return Emulator.HEIGHT;
	}

	public Stage stage = new Stage();


	protected abstract void update();

	/**
	 * Final, so every screen runs its update through this one entry point.
	 */
	public final void tick()
	{
		update();
	}

}
