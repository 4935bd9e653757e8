/*
 * A canvas that draws splash<page>.png at the top-left corner (anchor 20 is TOP | LEFT), loading
 * it again on every paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash shown at start: the image of its page.
 */
class SplashScreen extends Canvas {
	public int page;
	private GameData data;

	public SplashScreen(GameData data, int page) {
		this.data = data;
		this.page = page;
	}

	protected void paint(Graphics graphics) {
		graphics.drawImage(data.loadImage("splash" + page + ".png"), 0, 0, 20);
	}
}
