/*
 * A dialog whose commands all go back to its MIDlet's game screen, not to the screen it covered,
 * and reach no listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * A text whose command brings back the game screen of its MIDlet.
 */
class MessageDialog extends Dialog {
	public MessageDialog(Display display, String text, String title,
			String rightCmd, String leftCmd) {
		super(display, text, title, rightCmd, leftCmd);
	}

	/**
	 * Must be set before any command arrives, since the constructor passes no MIDlet.
	 */
	public void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}

	public void commandAction(Command command, Displayable displayable) {
		display.setCurrent(((ImageMaze) midlet).gameScreen);
	}
}
