import java.util.TimerTask;

class RefreshTask extends TimerTask {
	public RefreshTask(PuzzleMazeCanvas target) {
		this.target = target;
	}

	/**
	 * Runs on the Timer's background thread, once per scheduled tick.
	 */
	public void run() {
		try {
			target.timerTick();
		} catch (Exception e) {
			// a failing tick is ignored so the timer keeps running
		}
	}

	PuzzleMazeCanvas target;
}
