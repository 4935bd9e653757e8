/*
 * Shared base of the emulator tests. Statics hold the puzzle server process and the emulator for
 * the whole JVM, and fields hold the MIDlet, screen and data of the current test. boot starts the
 * MIDlet afresh, and the to... methods chain on it to reach deeper screens. press, command and
 * formText act on what is shown. All waits poll through waitFor, because the MIDlet works on its
 * own threads.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs ImageMaze in MicroEmulator, headless, with the project's JAD and device, against the
 * puzzle server stand-in, and plays it through its screen's keys and commands.
 */
public abstract class Phone {
	/**
	 * The system class loader is the one the tests load ImageMaze and MazeScreen from, so the
	 * casts and field reads below see the MIDlet's own objects.
	 */
	static final String[] ARGS = { "--device", "imagemaze/device.xml", "--propertiesjad",
			"ImageMaze.jad", "--appclassloader", "system", "ImageMaze" };
	static Process server;
	/**
	 * Null until the first boot, which runs Headless.main; later boots restart the MIDlet inside
	 * it.
	 */
	static Common emulator;
	ImageMaze midlet;
	MazeScreen screen;
	PuzzleData data;
	/**
	 * Each new test instance starts false; boot sets it if any poll saw the splash.
	 */
	boolean sawSplash;

	@Before
	public void serverUp() throws Exception {
		server(true);
	}

	static void server(boolean up) throws Exception {
		if (!up && server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		} else if (up && server == null) {
			server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/PuzzleServer.java", "ImageMaze.jad").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Polls the port up to 100 times, 100 ms apart. If it never opens, this returns anyway
			// and later waits time out.
			for (int i = 0; i < 100; i++) {
				try (Socket socket = new Socket("localhost", 18090)) {
					return;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
		}
	}

	/** Starts the MIDlet afresh, keeping or clearing the record store, and waits for the tip. */
	void boot(boolean keepStore) throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof ImageMaze) {
			((ImageMaze) MIDletBridge.getCurrentMIDlet()).quit();
		}
		if (!keepStore && emulator != null) {
			// Before the first boot there is no emulator whose stores could be cleared.
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		// Started on its own thread so this one can poll the display meanwhile.
		new Thread(() -> {
			if (emulator == null) {
				Headless.main(ARGS);
			} else {
				emulator.initMIDlet(true);
			}
		}).start();
		waitFor(() -> {
			sawSplash |= current() instanceof SplashScreen;
			return current() instanceof Form && "游戏提示".equals(current().getTitle());
		});
		emulator = (Common) MIDletBridge.getMicroEmulator();
		midlet = (ImageMaze) MIDletBridge.getCurrentMIDlet();
		screen = midlet.gameScreen;
		data = midlet.state;
	}

	/** The tip's command starts the game; the log-in leads to the start screen. */
	void toStartScreen() throws Exception {
		boot(false);
		command("确定");
		waitFor(() -> screen.screenState == 1);
	}

	void toTitle() throws Exception {
		toStartScreen();
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 2);
	}

	void toLevelList() throws Exception {
		toTitle();
		// The FIRE that opened the title falls in a second the game still holds, so the next FIRE
		// waits for a new one.
		nextSecond();
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 3);
	}

	void toLevel() throws Exception {
		toLevelList();
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 4 && !screen.firstLoad && screen.levelReady);
	}

	/** Waits out the second of the last timed action, in which the game ignores a repeat. */
	void nextSecond() throws Exception {
		waitFor(() -> !screen.currentTimeKey().equals(screen.lastTimeKey));
	}

	/** Game action, wall bit, row and column step of each way. */
	static final int[][] WAYS = { { Canvas.UP, 1, -1, 0 }, { Canvas.DOWN, 2, 1, 0 },
			{ Canvas.LEFT, 4, 0, -1 }, { Canvas.RIGHT, 8, 0, 1 } };

	/** Walks the player along open walls to the goal. */
	void walkToGoal() {
		// Breadth-first search back from the goal: way[r][c] holds the direction to press in that
		// cell, 4 marks the goal and -1 a cell not reached. The table is n by n from mazeRows, so
		// the maze must be square.
		int n = screen.mazeRows;
		int[][] way = new int[n][n];
		for (int[] row : way) {
			java.util.Arrays.fill(row, -1);
		}
		java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
		queue.add(new int[] { screen.goalRow, screen.goalCol });
		way[screen.goalRow][screen.goalCol] = 4;
		while (!queue.isEmpty()) {
			int[] cell = queue.poll();
			for (int d = 0; d < 4; d++) {
				// (r, c) is the cell from which way d leads into cell, so it needs the d bit open
				// in its own walls. For goal (2, 3) and RIGHT, cell (2, 2) with bit 8 gets way 3.
				int r = cell[0] - WAYS[d][2], c = cell[1] - WAYS[d][3];
				if (r >= 0 && r < n && c >= 0 && c < n && way[r][c] < 0
						&& (screen.mazeCells[r][c][0] & WAYS[d][1]) != 0) {
					way[r][c] = d;
					queue.add(new int[] { r, c });
				}
			}
		}
		while (way[screen.playerRow][screen.playerCol] < 4) {
			press(WAYS[way[screen.playerRow][screen.playerCol]][0]);
		}
	}

	/** Moves the player one cell through an open wall. */
	void step() {
		for (int d = 0; d < 4; d++) {
			if ((screen.mazeCells[screen.playerRow][screen.playerCol][0] & WAYS[d][1]) != 0) {
				press(WAYS[d][0]);
				return;
			}
		}
	}

	void press(int gameAction) {
		// Calls the canvas key handlers directly on the test thread, with the device key for the
		// game action.
		int code = screen.getKeyCode(gameAction);
		screen.keyPressed(code);
		screen.keyReleased(code);
	}

	static Displayable current() {
		MIDletAccess midletAccess = MIDletBridge.getMIDletAccess();
		return midletAccess == null ? null : midletAccess.getDisplayAccess().getCurrent();
	}

	/**
	 * Chooses the command with this label on the current screen, as its soft key does, once it
	 * shows: a canvas sets its soft keys anew in each paint.
	 */
	static void command(String label) throws Exception {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Command[] found = new Command[1];
		waitFor(() -> {
			for (Object ui : access.getCurrentUI().getCommandsUI().toArray()) {
				if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
					found[0] = ((CommandUI) ui).getCommand();
					return true;
				}
			}
			return false;
		});
		access.commandAction(found[0], access.getCurrent());
	}

	/** The text of the form on the display, once it has this title. */
	static String formText(String title) throws Exception {
		waitFor(() -> current() instanceof Form && title.equals(current().getTitle()));
		return ((StringItem) ((Form) current()).get(0)).getText();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Makes 400 polls 50 ms apart, about 20 s, then a last check that fails the test.
		for (int i = 0; i < 400; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}
}
