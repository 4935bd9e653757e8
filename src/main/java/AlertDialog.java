/*
 * A titled dialog whose only command is 确定; each setText call appends one more form item.
 */
import javax.microedition.lcdui.Display;

/**
 * A message with one OK command.
 */
class AlertDialog extends Dialog {
	public AlertDialog(Display display, String title) {
		super(display, null, title, "确定", null);
	}

	public void setText(String text) {
		form.append(text);
	}
}
