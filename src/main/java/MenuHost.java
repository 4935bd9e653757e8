/**
 * What a dialog reports its result to.
 */
public interface MenuHost {
	void onDialogResult(DialogListener listener, int result);
}
