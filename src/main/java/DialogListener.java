/**
 * What a dialog reports its result to.
 */
public interface DialogListener {
	/**
	 * Called once the dialog is off the display, with 0 for OK and 1 for anything else.
	 */
	void onDialogResult(Dialog source, int result);
}
