/*
 * Builds an LCDUI form that works as a simple prompt screen. It shows the title, adds an OK
 * command and a Cancel command only for non-empty labels, appends the prompt text when one is
 * given, and listens to its own commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

class CommandForm implements CommandListener {
	protected Form form;
	protected Command cancelCommand;
	protected Command okCommand;
	public static final int KIND_ZERO = 0;
	public static final int KIND_ONE = 1;
	public MIDlet midlet;

	public CommandForm(MIDlet midlet, String prompt,
			String title, String rightCmd, String leftCmd) {
		this.midlet = midlet;
		form = new Form(title);
		form.setCommandListener(this);
		if ((rightCmd != null) && (!rightCmd.equals(""))) {
			okCommand = new Command(rightCmd, Command.OK,
					1);
			form.addCommand(okCommand);
		}
		if ((leftCmd != null) && (!leftCmd.equals(""))) {
			cancelCommand = new Command(leftCmd, Command.CANCEL, 1);
			form.addCommand(cancelCommand);
		}
		if ((prompt != null) && (!prompt.equals(""))) {
			form.append(prompt);
		}
	}

	/**
	 * Every command, OK or Cancel, starts the game. The MIDlet passed in must be an ImageMaze or
	 * the cast fails.
	 */
	public void commandAction(
			Command command, Displayable displayable) {
		((ImageMaze) this.midlet).startGame();
	}
}
