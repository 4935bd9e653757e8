/*
 * A dialog titled 确认 that shows the given text with 确定 and 取消 as its two commands.
 */
import javax.microedition.lcdui.Display;

/**
 * A question with OK and cancel.
 */
class ConfirmDialog extends Dialog {
	public ConfirmDialog(Display display, String text) {
		super(display, text, "确认", "确定", "取消");
	}
}
