/*
 * Checks PuzzleData's digit-frame helpers and readLine with no MIDlet or server, so they run as
 * plain JUnit tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number frames and the line reading that the screens and the server talk rest on. */
public class RulesTest {
	PuzzleData data = new PuzzleData(null);

	@Test
	public void digitFramesOfNumbersTimesAndLevels() {
		// encodeNumber runs from the last digit to the first
		assertArrayEquals(new short[][] { { 85, 0 }, { 0, 0 }, { 51, 0 } }, data.encodeNumber(305, (byte) 0));
		assertArrayEquals(new short[][] { { 90, 0 }, { 10, 0 } }, data.encodeNumber(20, (byte) 2));
		assertArrayEquals(new short[][] { { 24, 0 }, { 12, 0 } }, data.encodeNumber(12, (byte) 5));
		// 125 s is 02:05, the separator drawn from the eleventh frame
		assertArrayEquals(new short[][] { { 0, 0 }, { 22, 0 }, { 110, 0 }, { 0, 0 }, { 55, 0 } },
				data.timeDigits(125, (byte) 0));
		// 660 s is 11:00; type 1 frames lie 8 apart, so the separator sits at 80.
		assertArrayEquals(new short[][] { { 8, 0 }, { 8, 0 }, { 80, 0 }, { 0, 0 }, { 0, 0 } },
				data.timeDigits(660, (byte) 1));
		assertArrayEquals(new short[] { 30, 0 }, data.encodeDigit(3, (byte) 0));
		assertArrayEquals(new short[] { 44, 0 }, data.encodeDigit(5, (byte) 1));
	}

	@Test
	public void readLineDropsCarriageReturnAndKeepsLastLine() throws Exception {
		// Covers CRLF, a multi-byte UTF-8 line, an empty line and a last line with no '\n'. After
		// them pos stays at the end and reading gives "".
		byte[] text = "OK\r\n迷宫\n\nlast".getBytes("UTF-8");
		int[] pos = new int[1];
		assertEquals("OK", data.readLine(text, pos, text.length));
		assertEquals("迷宫", data.readLine(text, pos, text.length));
		assertEquals("", data.readLine(text, pos, text.length));
		assertEquals("last", data.readLine(text, pos, text.length));
		assertEquals(text.length, pos[0]);
		assertEquals("", data.readLine(text, pos, text.length));
	}
}
