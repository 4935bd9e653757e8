/*
 * A form whose one command, labelled 退出, quits the game. GameData.setResult creates the static
 * instance once, and screen exposes its form so callers can see when it shows.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The screen for a phone whose user the game cannot identify; its command quits.
 */
class UnknownUserScreen extends CommandForm {
	public static UnknownUserScreen instance;
	public Form screen;

	public UnknownUserScreen(ImageMaze midlet) {
		super(midlet, "无法确认您的用户身份，请确认手机设置后再启动游戏。", "拼图迷宫", null, "退出");
		screen = form;
	}

	public void commandAction(Command command, Displayable displayable) {
		((ImageMaze) midlet).quit();
	}
}
