/*
 * Drives the game from boot to the start screen and title menu, checks the account shown, and
 * checks what happens when the server is down or never answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** Start, start screen, title menu, help, and a server that is down or slow. */
public class MenuTest extends Phone {

	@Test
	public void startShowsSplashTipThenPointsFromServer() throws Exception {
		toStartScreen();
		assertTrue(sawSplash);
		assertSame(screen, current());
		assertTrue(data.online);
		// Posts a second log-in for the same uid. The equalities need the server to answer a known
		// uid with the same account and, since no answer has been sent yet, the same gold.
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:18090/uget.php").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(("uid=" + data.userId).getBytes("UTF-8"));
		}
		String[] login = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next().split("\n");
		assertEquals(login[1], data.userName);
		assertEquals(Integer.parseInt(login[3]), data.playerGold);
		assertEquals(login[4], data.notice);
	}

	@Test
	public void accountInfoShowsNameAndMaskedPassword() throws Exception {
		toStartScreen();
		command("信息");
		String text = formText("个人注册信息");
		assertTrue(text, text.contains("用户帐号:" + data.userName + "\n"));
		assertTrue(text, text.contains("登陆密码:" + data.password.substring(0, 2) + "******\n"));
		command("返回");
		waitFor(() -> current() == screen);
	}

	@Test
	public void titleMenuSkipsContinueWithoutSaveAndAsksBeforeExit() throws Exception {
		toTitle();
		// boot cleared the store, so with no save DOWN goes from 0 straight to 2.
		press(Canvas.DOWN);
		assertEquals(2, screen.menuIndex);
		press(Canvas.UP);
		assertEquals(0, screen.menuIndex);
		command("退出");
		formText("确认");
		command("取消");
		waitFor(() -> current() == screen);
		assertEquals(2, screen.screenState);
		command("退出");
		formText("确认");
		command("确定");
		// The MIDlet has gone once the current one is no longer an ImageMaze.
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ImageMaze));
	}

	@Test
	public void helpFromTitleReturnsToGame() throws Exception {
		toTitle();
		// UP from the first item lands on the item that opens help.
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertTrue(formText("帮助").startsWith("拼图迷宫游戏帮助"));
		command("返回");
		waitFor(() -> current() == screen);
	}

	@Test
	public void serverDownShowsCommunicationFailureThenQuits() throws Exception {
		server(false);
		boot(false);
		command("确定");
		formText("通信失败");
		assertFalse(data.online);
		command("确定");
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ImageMaze));
	}

	@Test
	public void quitWhileLoggingInQuits() throws Exception {
		server(false);
		CountDownLatch quit = new CountDownLatch(1);
		// Takes port 18090, which server(false) freed, and holds every reply until the latch
		// opens, so the log-in hangs while the test quits.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 18090), 0);
		http.createContext("/", exchange -> {
			try {
				quit.await();
			} catch (InterruptedException e) {
			}
			byte[] body = "OK\nplayer\n12345678\n0\n\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			boot(false);
			command("确定");
			waitFor(() -> current() == screen);
			// The log-in is still held, so the screen stays in state 0.
			assertEquals(0, screen.screenState);
			command("退出");
			waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ImageMaze));
		} finally {
			// Opening the latch lets the handler thread finish before stop waits up to one second.
			quit.countDown();
			http.stop(1);
		}
	}
}
