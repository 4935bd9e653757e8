/*
 * Plays levels through the emulator: the level list's scrolling, loading and walking a server
 * maze, saving and continuing, the in-game menu and the answer. Some tests swap the server for
 * servePuzzle, a local HTTP server whose every reply is the puzzle field, to feed parseLevel
 * chosen mazes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The level list, a level from the server, playing it, its menu and its answer. */
public class PlayTest extends Phone {

	@Test
	public void levelListShowsJadLevelsAndScrollsWithinBothEnds() throws Exception {
		toLevelList();
		assertEquals(10, data.levels.length);
		assertArrayEquals(new String[] { "101", "1", "1", "100", "60", "花园小径", "沿着花丛走出小小的迷宫" },
				data.levels[0]);
		assertEquals("外星来客", data.levels[9][5]);
		// The asserts fit currentRow = firstRow + cursorRow - 1, with the cursor stopping at 6:
		// six DOWNs from row 1 give 2 + 6 - 1 = 7.
		for (int i = 0; i < 6; i++) {
			press(Canvas.DOWN);
		}
		assertEquals(7, screen.currentRow);
		assertEquals(6, screen.cursorRow);
		assertEquals(2, screen.firstRow);
		// Six more DOWNs would reach row 13, but currentRow stops at the last of the 10 rows, with
		// firstRow 5.
		for (int i = 0; i < 6; i++) {
			press(Canvas.DOWN);
		}
		assertEquals(10, screen.currentRow);
		assertEquals(5, screen.firstRow);
		assertEquals(4, screen.scrollOffset);
		for (int i = 0; i < 12; i++) {
			press(Canvas.UP);
		}
		assertEquals(1, screen.currentRow);
		assertEquals(1, screen.cursorRow);
		assertEquals(0, screen.scrollOffset);
	}

	@Test
	public void levelLoadsFromServer() throws Exception {
		toLevel();
		assertEquals(10, screen.mazeRows);
		assertEquals(10, screen.mazeCols);
		assertEquals(0, screen.playerCol);
		assertEquals(screen.startRow, screen.playerRow);
		assertEquals(1, data.level);
		assertArrayEquals(new String[] { "101", "花园小径" }, data.questionHeader);
		// Loading changes the row's status from 1 to 0 and marks a new record.
		assertEquals("0", data.levels[0][1]);
		assertTrue(data.newRecord);
	}

	@Test
	public void playerMovesAlongOpenWallsLeavingColouredPath() throws Exception {
		toLevel();
		int r = screen.playerRow, c = screen.playerCol;
		int open = -1, closed = -1;
		// open ends as the last open way, and closed as the last walled way that still leads
		// inside the maze; the test needs one of each.
		for (int d = 0; d < 4; d++) {
			int r2 = r + WAYS[d][2], c2 = c + WAYS[d][3];
			boolean inside = r2 >= 0 && r2 < 10 && c2 >= 0 && c2 < 10;
			if ((screen.mazeCells[r][c][0] & WAYS[d][1]) != 0) {
				open = d;
			} else if (inside) {
				closed = d;
			}
		}
		press(WAYS[closed][0]);
		assertEquals(r, screen.playerRow);
		assertEquals(c, screen.playerCol);

		press(WAYS[open][0]);
		int r2 = r + WAYS[open][2], c2 = c + WAYS[open][3];
		assertEquals(r2, screen.playerRow);
		assertEquals(c2, screen.playerCol);
		// mazeCells[r][c][2] now holds the wall bit of the way taken, and the cell shows the
		// colour indexed by the high four bits of [1].
		assertEquals(WAYS[open][1], screen.mazeCells[r][c][2]);
		assertEquals(colour(screen.mazeCells[r][c][1] >> 4), pixel(r, c));

		// open ^ 1 is the opposite way, since WAYS pairs 0 with 1 and 2 with 3. Going back clears
		// [2] of the cell left, which shows its low-four-bit colour again.
		press(WAYS[open ^ 1][0]);
		assertEquals(r, screen.playerRow);
		assertEquals(c, screen.playerCol);
		assertEquals(0, screen.mazeCells[r2][c2][2]);
		assertEquals(colour(screen.mazeCells[r2][c2][1] & 15), pixel(r2, c2));

		waitFor(() -> screen.elapsedSeconds >= 2);
	}

	int colour(int index) {
		int[] rgb = screen.colorTable[index];
		return (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
	}

	int pixel(int row, int col) {
		int[] rgb = new int[1];
		// Samples one point per cell, at col * 5 + 2 and row * 5 + 2 from the maze origin: column
		// 3 reads originX + 17.
		screen.offscreenImage.getRGB(rgb, 0, 1, screen.originX + col * 5 + 2, screen.originY + row * 5 + 2, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void savedLevelContinuesFromTitleAfterRestart() throws Exception {
		toLevelList();
		// Two DOWNs pick list row 3, which currentRow must show again after the restart.
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 4 && !screen.firstLoad && screen.levelReady);
		step();
		int row = screen.playerRow, col = screen.playerCol;
		nextSecond();
		command("保存");
		waitFor(() -> screen.screenState == 6);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 9);

		// This boot keeps the record store, so the title menu now stops at index 1 for the saved
		// level.
		boot(true);
		command("确定");
		waitFor(() -> screen.screenState == 1);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 2);
		press(Canvas.DOWN);
		assertEquals(1, screen.menuIndex);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 4 && !screen.firstLoad);
		assertEquals(row, screen.playerRow);
		assertEquals(col, screen.playerCol);
		assertEquals(2, data.level);
		assertEquals(3, screen.currentRow);
	}

	@Test
	public void inGameMenuRestartsLevelAndGoesBackToTitle() throws Exception {
		toLevel();
		step();
		command("菜单");
		waitFor(() -> screen.screenState == 5);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 7);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 4);
		assertEquals(screen.startRow, screen.playerRow);
		assertEquals(screen.startCol, screen.playerCol);
		assertEquals(0, screen.elapsedSeconds);

		nextSecond();
		command("菜单");
		waitFor(() -> screen.screenState == 5);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 8);
		press(Canvas.FIRE);
		waitFor(() -> screen.screenState == 2);
	}

	@Test
	public void reachingGoalSendsAnswerAndShowsGold() throws Exception {
		toLevel();
		walkToGoal();
		waitFor(() -> screen.screenState == 11);
		assertEquals("2", data.levels[0][1]);
		press(Canvas.FIRE);
		// There is no wait here: the answer must be sent and state 13 set by the time press
		// returns.
		assertEquals(13, screen.screenState);
		// The expected gold is row 0's value of 100 minus the seconds taken, and the total adds it
		// to the gold from log-in.
		assertEquals(100 - screen.elapsedSeconds, data.goldGot);
		assertEquals(data.playerGold + data.goldGot, data.goldValue);
		assertEquals(1, data.rankingValue);
	}

	@Test
	public void unknownPuzzleShowsNotFound() throws Exception {
		toLevelList();
		data.levels[0][0] = "999";
		press(Canvas.FIRE);
		formText("谜题不存在");
		command("确定");
		waitFor(() -> current() == screen);
		assertEquals(3, screen.screenState);
	}

	@Test
	public void refusedAnswerShowsUnknownUserScreen() throws Exception {
		toLevel();
		// Restarting the server drops the account made at log-in, so the answer is refused.
		server(false);
		server(true);
		walkToGoal();
		waitFor(() -> screen.screenState == 11);
		press(Canvas.FIRE);
		formText("认证失败");
		command("确定");
		waitFor(() -> current() == UnknownUserScreen.instance.screen);
	}

	/**
	 * Read on each request, so a test can change it between loads.
	 */
	String puzzle;

	/** Serves puzzle as every answer of the game's server, until stopped. */
	HttpServer servePuzzle() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = puzzle.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// Port 0 takes a free port, and serverUrl is pointed at it for this MIDlet run.
		data.serverUrl = "http://localhost:" + http.getAddress().getPort() + "/";
		return http;
	}

	@Test
	public void parseLevelReadsPuzzleAndRejectsBrokenOne() throws Exception {
		toLevelList();
		HttpServer http = servePuzzle();
		try {
			// Position lines are column then row: "0 1" gives startRow 1 and "1 0" gives goalCol
			// 1. Then come the colour count and its RGB lines, the row and column counts, a "#"
			// line, and one line of cells per row.
			puzzle = "OK\n101 x\n0 1\n1 0\n2\n240 240 240\n230 60 60\n2 2\n#\nIQEA\nBQAA\n";
			assertEquals("OK", screen.parseLevel());
			assertEquals(1, screen.startRow);
			assertEquals(1, screen.goalCol);
			assertArrayEquals(new int[] { 230, 60, 60 }, screen.colorTable[1]);
			assertArrayEquals(new byte[] { 8, 16, 0 }, screen.mazeCells[0][0]);
			assertArrayEquals(new byte[] { 1, 16, 0 }, screen.mazeCells[1][0]);

			puzzle = "OK\n101 x\n0 1\n1 0\n2\n240 240 240\n230 60 60\n2 2\n#\nIQEA\n";
			assertEquals("error", screen.parseLevel());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void playerWalksToGoalOfMazeWithOtherRowAndColumnCounts() throws Exception {
		// a row of three cells walked right, then a column of three walked down
		String[] mazes = { "0 0\n2 0\n1\n240 240 240\n1 3\n#\nIAMAEA\n",
				"0 0\n0 2\n1\n240 240 240\n3 1\n#\nCA\nDA\nBA\n" };
		// The size line gives rows then columns, so walkToGoal, which needs a square maze, is not
		// used. Two presses reach the goal, where row + column is 2.
		int[] ways = { Canvas.RIGHT, Canvas.DOWN };
		for (int i = 0; i < 2; i++) {
			toLevelList();
			HttpServer http = servePuzzle();
			try {
				puzzle = "OK\n101 x\n" + mazes[i];
				press(Canvas.FIRE);
				waitFor(() -> screen.screenState == 4 && !screen.firstLoad && screen.levelReady);
				press(ways[i]);
				press(ways[i]);
				assertEquals(2, screen.playerRow + screen.playerCol);
				waitFor(() -> screen.screenState == 11);
			} finally {
				http.stop(0);
			}
		}
	}
}
