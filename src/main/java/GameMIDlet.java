/*
 * Builds the canvas on the first startApp only and shows it on every start; pause and destroy do
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{

	GameCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

}
