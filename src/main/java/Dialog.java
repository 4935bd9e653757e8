/*
 * Shows itself over the current screen and, on any command, puts that screen back, then tells the
 * optional listener which command was used.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A dialog that reports to a DialogListener: show() puts it on the display, and a command puts back
 * the screen that was there and reports 0 for the OK command, 1 for the other.
 */
class Dialog extends CommandForm {
	protected Display display;
	protected Displayable previous;
	protected DialogListener listener;

	public Dialog(Display display, String prompt, String title,
			String rightCmd, String leftCmd) {
		super(null, prompt, title, rightCmd, leftCmd);
		this.display = display;
	}

	public void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public void show() {
		previous = display.getCurrent();
		display.setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		// The screen is restored before the listener runs, so a screen the listener shows itself
		// is not covered again.
		display.setCurrent(previous);
		if (listener != null) {
			listener.onDialogResult(this, (command == okCommand) ? 0 : 1);
		}
	}
}
