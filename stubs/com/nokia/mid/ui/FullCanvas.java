// Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which a Nokia phone supplies and no
// registry serves: only what GameCanvas uses. It is a MIDP 2.0 Canvas in full-screen mode, so that
// the soft keys reach keyPressed as they do on the phone.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}

}
