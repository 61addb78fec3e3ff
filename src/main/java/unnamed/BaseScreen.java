package unnamed;

import javax.mobile.ui.Graphics;
import javax.screen.Screen;

/**
 * The lifecycle GameClock drives for the menu and the level: initialize and startLevel when the
 * screen is set, update (through Screen.tick) and render every frame, unload when it is replaced,
 * and setActive while the window is hidden or shown.
 */
public abstract class BaseScreen extends Screen
{

	public abstract void initialize();

	public abstract void unload();

	public abstract void render( Graphics g );

	public abstract void setActive( boolean active );

	/**
	 * Runs after initialize; only the level has work here.
	 */
	public boolean startLevel()
	{
		return true;
	}

}
