/*
 * Runs a puzzle-maze game's screens on a MIDP Canvas. A byte screenState picks which draw method
 * paint renders into an off-screen image, and which handler handleKey sends each key press, key
 * release, soft-key command or timer tick to. Handlers change screenState, load the image set the
 * next screen needs and drop the one it no longer needs, then call repaintWithOverlay to render
 * the new screen. To show a pressed button they draw straight into the buffer and call
 * repaintFrame instead. A level request runs on a worker thread through run, while a 200 ms timer
 * feeds ticks that advance the busy-wait counters. Subclasses supply maze drawing, level loading,
 * saving and the goal check through the abstract methods.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Abstract base for the game canvas. It listens for its own soft-key commands and for dialog
 * results, and its run method performs one level request off the key-event thread.
 */
public abstract class PuzzleMazeCanvas extends Canvas implements CommandListener,
		DialogListener, Runnable {

	public static final boolean DEBUG_LOG = false;

	public static final boolean VERBOSE_LOG = false;

	public static final boolean CHEAT_ENABLED = false;

	public static final boolean SOUND_ENABLED = true;

	/**
	 * The initial value of nextMode.
	 */
	public static final int MODE_PLAY = 1;

	/**
	 * Set to 0 when a level restarts and sent with currentRow when an answer is submitted.
	 */
	protected int elapsedSeconds = 0;

	/**
	 * Set to savedState each time a handler enters the level screen (4).
	 */
	protected int returnState = 0;

	protected int savedState = 0;

	protected int initialState = 1;

	protected int startPhase = 2;

	/**
	 * Screen selector shared by paint and handleKey: 0 network wait, 1 start, 2 title menu, 3
	 * level list, 4 level, 5 game menu, 6 save prompt, 7 restart prompt, 8 back-to-title prompt, 9
	 * saved, 10 goal reached without a new record, 11 submit prompt, 12 goal not reached, 13
	 * submission results, 14 drawGame screen, 15 save-confirm prompt.
	 */
	protected byte screenState = 0;

	/**
	 * Written just before entering screen 4: 1 after a level load or restart, 4 when coming back
	 * from a menu screen, 5 after loading a saved game or cancelling a return to the title.
	 */
	protected byte nextMode = MODE_PLAY;

	/**
	 * Read by the save handlers: 1 sends them back to the game menu, 2 back to the level screen.
	 */
	protected byte mode;

	/**
	 * Set by the right soft key on screen 14, so that cancelling the back-to-title prompt returns
	 * to the level screen instead of the game menu.
	 */
	protected boolean quitRequested;

	/**
	 * 1 selects the pressed row of the start button sprite.
	 */
	protected byte startSelected = 0;

	/**
	 * Title menu row: 0 start, 1 continue a saved game, 2 help.
	 */
	protected short menuIndex = 0;

	/**
	 * 1 makes the next title paint draw the selected row in its pressed look.
	 */
	protected byte titleMenuPressed = 0;

	/**
	 * Shifts the notice text in drawTitleBar left by 20 px per unit.
	 */
	protected short noticeOffset = 0;

	/**
	 * Number of levels, taken from data.levels by initPageLayout.
	 */
	protected short levelCount;

	/**
	 * Rows the level list shows, at most 6.
	 */
	protected short visibleCount;

	/**
	 * Height in pixels of the level list's scroll track.
	 */
	protected short listHeight;

	/**
	 * Height of the scroll thumb. It is 0 when the list does not scroll.
	 */
	protected short scrollThumbHeight;

	/**
	 * Pixels the scroll thumb moves per row scrolled.
	 */
	protected short rowStep;

	/**
	 * 1-based level number shown in the top visible row.
	 */
	protected short firstRow;

	/**
	 * 1-based position of the highlight among the visible rows, from 1 to visibleCount.
	 */
	protected short cursorRow;

	/**
	 * 1-based index of the selected level, so data.levels[currentRow - 1] is its row. It equals
	 * firstRow + cursorRow - 1.
	 */
	protected short currentRow;

	/**
	 * Rows scrolled past the top, kept equal to firstRow - 1.
	 */
	protected short scrollOffset;

	/**
	 * 1 makes the next level list paint draw the highlight in blue as pressed, after which it
	 * reverts to 0.
	 */
	protected byte levelListPressed = 0;

	protected byte gameMenuPressed = 0;

	/**
	 * Selected game menu row. The arrow keys cycle it through 1 to 3. Handlers reset it to 0, the
	 * row that runs the goal check.
	 */
	protected byte menuSelection = 0;

	/**
	 * Selected half of a yes/no box, 0 or 1, toggled by left and right. drawGameMenu resets it to
	 * 0, so each prompt opened from the menu starts on choice 0.
	 */
	protected byte choiceIndex = 0;

	/**
	 * Shared game model. It holds the level table, the loaded images, the network flags busy,
	 * retryCount and errorShown, and the results of a submission.
	 */
	protected PuzzleData data;

	protected boolean dialogShown = false;

	/**
	 * Last hour-minute-second key from currentTimeKey. Handlers act only when the current key
	 * differs, which drops a repeat action within the same second.
	 */
	protected String lastTimeKey;

	/**
	 * True while repaintWithOverlay or repaintFrame is waiting for paint. drawTitleBar and
	 * drawProgressBar skip their drawing during that time.
	 */
	protected boolean painting = false;

	protected Timer timer;

	protected RefreshTask timerTask;

	/**
	 * Canvas size read once at construction. The sprite methods restore the full clip with it.
	 */
	final int canvasWidth = getWidth();

	final int canvasHeight = getHeight();

	/**
	 * Every screen is drawn into this buffer, and paint then copies it to the display.
	 */
	Image offscreenImage = Image.createImage(canvasWidth, canvasHeight);

	protected Graphics offscreenGraphics = offscreenImage.getGraphics();

	protected final int connectRetries = 0;

	protected final int connectTimeoutSec = 0;

	/**
	 * When true, paint copies the buffer without rendering the current screen again.
	 */
	protected boolean skipPaint = false;

	ImageMaze midlet;

	protected String levelLabel = "";

	/**
	 * True while no level request is running. loadSelectedLevel clears it for the length of one
	 * request.
	 */
	boolean syncing = true;

	Image menuBox;

	Image menuButton1;

	Image menuButton3;

	Image menuButton2;

	/**
	 * Event types passed to handleKey as keyType.
	 */
	static byte KEY_PRESS = 0;

	static byte KEY_RELEASE = 1;

	static byte TIMER_TICK = 2;

	/**
	 * Key codes that commandAction passes for the two soft-key commands, so handlers treat a
	 * command like the release of a key.
	 */
	static byte SOFTKEY_LEFT = -39;

	static byte SOFTKEY_RIGHT = -40;

	/**
	 * The network wait screen draws its text image only on the first paint. Later paints only
	 * blink two dots.
	 */
	boolean firstPaint = true;

	boolean blinkOn = false;

	Image startBackground;

	Image startButton;

	Image rankingImage;

	Image pushmanIcon;

	Image menuTop1;

	Image menuTop2;

	Image menuTop3;

	Image menuTopBar;

	/**
	 * Set by the constructor from the saved level in the record store. When false, the title menu
	 * skips the continue row.
	 */
	protected boolean hasSavedProgress = false;

	/**
	 * False makes the next title paint draw the full background and set the soft keys.
	 */
	protected boolean menuDrawn = false;

	/**
	 * Cleared while the start choice is being handled on the title menu, and checked by
	 * loadSelectedLevel before it starts a request.
	 */
	protected boolean canSubmit = true;

	Image listBackground;

	Image timeLabel;

	Image levelNumbers;

	protected boolean levelReady = false;

	/**
	 * True makes the next level list paint set the soft keys once.
	 */
	boolean resetHighlight = true;

	/**
	 * Top-left position at which every prompt and result text image is drawn.
	 */
	static final int SCREEN_OFFSET_X = 42;

	static final int SCREEN_OFFSET_Y = 57;

	Image yesNoBox;

	Image choiceImage;

	Image choicePressedImage;

	Image extraImage;

	Image player;

	Image iconA;

	Image spareImage;

	Image progressImage;

	Image hintImage;

	Image keyImage;

	/**
	 * Commands currently on the canvas. commandAction identifies them by reference.
	 */
	Command leftCommand = null;

	Command rightCommand = null;

	/**
	 * Exit confirmation opened from the title menu. onDialogResult quits when its result is 0.
	 */
	protected ConfirmDialog confirmDialog;

	/**
	 * Alert shown after more than 30 busy calls on the network wait screen.
	 */
	protected AlertDialog timeoutDialog;

	protected ConfirmDialog dialog;

	protected AlertDialog alertDialog;

	protected AlertDialog pendingDialog;

	/**
	 * Set to true when a level is loaded or restarted.
	 */
	boolean firstLoad = true;

	/**
	 * Set to true when the level screen is re-entered from the saved screen or from the game
	 * menu's right soft key.
	 */
	boolean forceReload = false;

	/**
	 * Read modulo 5 by updateNetworkWait to pace the blink.
	 */
	int tick = 0;

	/**
	 * Reads the first byte of record 1 in the record store "scratchpad3" into data.savedLevel,
	 * then sets hasSavedProgress to whether that byte is positive. An empty store gives a saved
	 * level of 0. An IOException gives no saved progress. Any other exception is swallowed, which
	 * leaves hasSavedProgress at its default false. Finally it loads the start screen images and
	 * sets the soft keys.
	 */
	public PuzzleMazeCanvas(ImageMaze midlet, PuzzleData data) {
		this.data = data;
		ByteArrayInputStream is = null;
		DataInputStream is2 = null;
		try {
			// The second argument creates the store when it does not exist, so a first run reads
			// zero records.
			RecordStore store = RecordStore.openRecordStore("scratchpad3", true);
			int num = store.getNumRecords();
			if (num > 0) {
				// Record IDs start at 1, so this is the first record ever added.
				byte[] record = store.getRecord(1);
				is = new ByteArrayInputStream(record);
				is2 = new DataInputStream(is);
				data.savedLevel = is2.readByte();
			} else {
				data.savedLevel = 0;
			}
			// Zero and negative values both mean no saved game.
			if (data.savedLevel <= 0) {
				hasSavedProgress = false;
			} else {
				hasSavedProgress = true;
			}
			if (is2 != null) {
				is2.close();
			}
			store.closeRecordStore();
		} catch (IOException e) {
			if (is2 != null) {
				try {
					is2.close();
				} catch (IOException e2) {
				}
			}
			// A failed read counts as no saved game, so the title menu hides the continue row.
			hasSavedProgress = false;
		} catch (Exception e) {
		}
		this.midlet = midlet;
		loadStartImages();
		// An empty label removes the left command. Only the right exit command stays.
		setSoftKey(SOFTKEY_LEFT, "");
		setSoftKey(SOFTKEY_RIGHT, "退出");
	}

	/**
	 * Sets up the scroll bar and resets the list to the first level. With more levels than rows,
	 * the 84 px track is split into one step per scroll position, and the thumb takes one step
	 * plus the leftover pixels. For 10 levels: range 4, rowStep 84 / 5 = 16, remainder 4, thumb
	 * 20. At the last position, scrollOffset 4, the thumb runs from y 117 to 137.
	 */
	protected void initPageLayout() {
		levelCount = (short) (data.levels.length);
		visibleCount = 6;
		listHeight = 84;
		int range = levelCount - visibleCount;
		if (range > 0) {
			rowStep = (short) (listHeight / (range + 1));
			int remainder = listHeight % (range + 1);
			scrollThumbHeight = (short) (rowStep + remainder);
		} else {
			// Exactly six levels need no scrolling, so no thumb is drawn.
			if (range == 0) {
				rowStep = 0;
				scrollThumbHeight = 0;
			} else {
				// With fewer levels than rows, the list shows only levelCount rows, so
				// drawLevelList never indexes past data.levels.
				if (range < 0) {
					rowStep = 0;
					scrollThumbHeight = 0;
					visibleCount = (short) (levelCount);
				}
			}
		}
		scrollOffset = 0;
		firstRow = 1;
		cursorRow = 1;
		currentRow = 1;
	}

	/**
	 * Each paint either just copies the buffer (skipPaint) or first renders the current screen
	 * into it. Anchor 20 is TOP|LEFT, so the buffer lands at the canvas origin.
	 */
	public void paint(Graphics graphics) {
		if (skipPaint) {
			graphics.drawImage(offscreenImage, 0, 0, 20);
		} else {
			switch (screenState) {
			case 1:
				drawStartScreen(offscreenGraphics);
				break;
			case 0:
				drawNetworkWait(offscreenGraphics);
				break;
			case 2:
				drawTitleMenu(offscreenGraphics);
				break;
			case 3:
				drawLevelList(offscreenGraphics);
				break;
			case 4:
				paintMaze(offscreenGraphics);
				break;
			case 5:
				drawGameMenu(offscreenGraphics);
				break;
			case 6:
				drawSave(offscreenGraphics);
				break;
			case 7:
				drawRestart(offscreenGraphics);
				break;
			case 8:
				drawTitleBack(offscreenGraphics);
				break;
			case 9:
				drawSaveOk(offscreenGraphics);
				break;
			case 10:
				drawSeikai(offscreenGraphics);
				break;
			case 11:
				drawSuccessDialog(offscreenGraphics);
				break;
			case 12:
				drawHuseikai(offscreenGraphics);
				break;
			case 13:
				drawDataEntry(offscreenGraphics);
				break;
			case 14:
				drawGame(offscreenGraphics);
				break;
			case 15:
				drawSaveConfirm(offscreenGraphics);
				break;
			}
			graphics.drawImage(offscreenImage, 0, 0, 20);
		}
		// A collection runs after every paint to free images dropped by the load and unload
		// methods.
		System.gc();
	}

	/**
	 * Images for the game menu. They stay loaded from entering a level until returning to the
	 * title.
	 */
	protected void loadMenuImages() {
		menuBox = data.loadImage("gamemenu_menubox.png");
		menuButton1 = data.loadImage("gamemenu_btn-1.png");
		menuButton3 = data.loadImage("gamemenu_btn-3.png");
		menuButton2 = data.loadImage("gamemenu_btn-2.png");
	}

	/**
	 * Dropping the references and collecting frees the images while another screen's set is
	 * loaded.
	 */
	protected void unloadMenuImages() {
		menuBox = null;
		menuButton1 = null;
		menuButton3 = null;
		menuButton2 = null;
		System.gc();
	}

	/**
	 * The prompt text image is reloaded on every paint, not kept in a field.
	 */
	protected void drawSaveConfirm(Graphics graphics) {
		Image textImage = data
				.loadImage("gamemenu_saikai-kakunin.png");
		graphics.drawImage(textImage, SCREEN_OFFSET_X, SCREEN_OFFSET_Y, 20);
		// Choice highlight in its normal look at the current choiceIndex.
		drawYesNoBox(65, 140, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	protected abstract void updateGame();

	protected abstract void drawGame(Graphics graphics);

	protected abstract void onTimerTick();

	// Dispatches a key event or timer tick to the handler of the current screen.
	public void handleKey(int keyType, int keyCode) {
		// The timer tick first runs onTimerTick, then also reaches the current screen's handler.
		// Most handlers ignore this key type, but the busy counters still advance on it.
		if (keyType == TIMER_TICK) {
			onTimerTick();
		}
		switch (screenState) {
		case 0:
			updateNetworkWait(keyType, keyCode);
			break;
		case 1:
			handleStartKeys(keyType, keyCode);
			break;
		case 2:
			handleTitleMenuKeys(keyType, keyCode);
			break;
		case 3:
			handleLevelListKeys(keyType, keyCode);
			break;
		case 4:
			onLevelKey(keyType, keyCode);
			break;
		case 5:
			handleGameMenuKeys(keyType, keyCode);
			break;
		case 6:
			handleSaveKeys(keyType, keyCode);
			break;
		case 7:
			handleRestartKeys(keyType, keyCode);
			break;
		case 8:
			handleTitleBackKeys(keyType, keyCode);
			break;
		case 9:
			handleSaveOkKeys(keyType, keyCode);
			break;
		case 10:
			handleSeikaiKeys(keyType, keyCode);
			break;
		case 11:
			handleSuccessDialogKeys(keyType, keyCode);
			break;
		case 12:
			handleHuseikaiKeys(keyType, keyCode);
			break;
		case 13:
			handleDataEntryKeys(keyType, keyCode);
			break;
		case 14:
			onBackPressed(keyType, keyCode);
			break;
		case 15:
			handleSaveConfirmKeys(keyType, keyCode);
			break;
		}
	}

	/**
	 * Presses and releases both go through handleKey. Handlers usually show a pressed look on
	 * press and act on release.
	 */
	protected void keyPressed(int keyCode) {
		handleKey(KEY_PRESS, keyCode);
	}

	protected void keyReleased(int keyCode) {
		handleKey(KEY_RELEASE, keyCode);
	}

	/**
	 * Held keys are ignored, so each arrow release moves the selection once.
	 */
	protected void keyRepeated(int keyCode) {
	}

	/**
	 * A soft-key command is delivered only as a release of its key code. Press branches therefore
	 * never see SOFTKEY_LEFT from a command, only from a real key.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (leftCommand != null && command == leftCommand) {
			handleKey(KEY_RELEASE, SOFTKEY_LEFT);
		} else if (rightCommand != null && command == rightCommand) {
			handleKey(KEY_RELEASE, SOFTKEY_RIGHT);
		}
	}

	/**
	 * Redraws the strip at y 55 from the title image and the scrolling notice, then shows the
	 * buffer. It does nothing while a repaint is in progress.
	 */
	protected void drawTitleBar() {
		if (!painting) {
			offscreenGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			offscreenGraphics.setColor(0, 0, 255);
			drawSprite(menuTopBar, 0, 55, 240, 21, 0, 0, 55, 20);
			// The notice starts at the right edge and moves 20 px left per noticeOffset. Anchor 36 is
			// BOTTOM|LEFT.
			offscreenGraphics.drawString(data.notice, 240
					- noticeOffset * 20, 75, 36);
			repaintFrame();
		}
	}

	/**
	 * A FIRE press draws the pressed choice straight into the buffer and uses repaintFrame,
	 * because a full repaint would draw the normal look again.
	 */
	protected void handleSaveConfirmKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS) {
			if (isKeyPressed(keyCode, Canvas.FIRE)) {
				drawYesNoBox(65, 140, (byte) 1);
				repaintFrame();
			}
		} else {
			if (keyType == KEY_RELEASE) {
				// Choice 0 returns to the level screen (14). Choice 1 returns to the game menu.
				if (((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))
						&& (choiceIndex == 0)) {
					setSoftKey(SOFTKEY_LEFT, "");
					setSoftKey(SOFTKEY_RIGHT, "返回");
					data.newRecord = false;
					screenState = 14;
					menuSelection = 0;
					repaintWithOverlay();
				} else if (((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))
						&& (choiceIndex == 1)) {
					screenState = 5;
					setQuitSoftKeys();
					repaintWithOverlay();
				} else if ((isKeyPressed(keyCode, Canvas.RIGHT)) || (isKeyPressed(keyCode, Canvas.LEFT))) {
					if (choiceIndex == 0) {
						choiceIndex = 1;
					} else {
						choiceIndex = 0;
					}
					drawYesNoBox(65, 140, (byte) 0);
					repaintFrame();
				}
			}
		}
	}

	/**
	 * On screen 14 only the right soft key release does anything. It opens the back-to-title
	 * prompt with quitRequested set.
	 */
	protected void onBackPressed(int keyType, int keyCode) {
		if ((keyType == KEY_RELEASE) && (keyCode == SOFTKEY_RIGHT)) {
			quitRequested = true;
			screenState = 8;
			repaintWithOverlay();
		}
	}

	/**
	 * The buffer keeps earlier paints, so after the first paint each paint only recolors two 2x1
	 * dots at y 110. That makes them blink white and black.
	 */
	protected void drawNetworkWait(Graphics graphics) {
		if (firstPaint) {
			firstPaint = false;
			Image introTexts = data.loadImage("tusin.png");
			graphics.drawImage(introTexts, 80, 100, 20);
		} else if (blinkOn) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(140, 110, 2, 1);
			graphics.fillRect(147, 110, 2, 1);
		} else {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(140, 110, 2, 1);
			graphics.fillRect(147, 110, 2, 1);
		}
	}

	/**
	 * While data.busy, each call adds one to retryCount and blocks for a second. Timer ticks
	 * therefore count seconds of waiting. After more than 30, a timeout alert opens and the
	 * counters reset. A tick moves on to the start screen once data.ready is set. The right soft
	 * key quits at any time.
	 */
	protected void updateNetworkWait(int keyType, int keyCode) {
		if (data.busy) {
			data.retryCount += 1;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		if (data.retryCount > 30) {
			timeoutDialog = new AlertDialog(midlet.display,
					"通信超时");
			timeoutDialog.setText("\n\n\n无法连接服务器\n请稍后重试！\n\n\n");
			timeoutDialog.setListener(this);
			timeoutDialog.show();
			data.busy = false;
			data.retryCount = 0;
		}
		if (keyType == TIMER_TICK) {
			if (!data.ready) {
				// The blink toggles only on ticks where tick is a multiple of 5.
				if (tick % 5 == 0) {
					blinkOn = !blinkOn;
				}
			} else {
				screenState = 1;
				data.busy = false;
				data.retryCount = 0;
			}
			// Every tick repaints, so the dots blink or the start screen appears.
			repaintWithOverlay();
		}
		if ((keyType == KEY_RELEASE) && (keyCode == SOFTKEY_RIGHT)) {
			midlet.quit();
		}
	}

	protected void loadStartImages() {
		startBackground = data.loadImage("start_bg.png");
		startButton = data.loadImage("all_start_btn.png");
		rankingImage = data.loadImage("start_ranking.png");
	}

	protected void unloadStartImages() {
		startBackground = null;
		startButton = null;
		rankingImage = null;
		System.gc();
	}

	/**
	 * Shows the player's gold in digit sprites 17x24 from the ranking image. Digit i is drawn 17
	 * px left of digit i - 1, starting at x 120, so entry 0 is the rightmost. The start button
	 * uses source row 0 normally and row 38 once pressed.
	 */
	protected void drawStartScreen(Graphics graphics) {
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "信息");
		fillBackground(graphics, 0, 50, 240, 240);
		graphics.drawImage(startBackground, 0, 0, 20);
		short[][] digits = data.encodeNumber(data.playerGold, (byte) 0);
		for (int i = 0; i < digits.length; i++) {
			drawSprite(rankingImage, digits[i][0], digits[i][1], 17, 24, 0,
					120 - i * 17, 90, 20);
		}
		if (startSelected == 0) {
			drawSprite(startButton, 0, 0, 120, 38, 0, 55, 160, 20);
		} else {
			drawSprite(startButton, 0, 38, 120, 38, 0, 55, 160, 20);
		}
	}

	/**
	 * A FIRE or left soft key press shows the pressed button, and the release enters the title
	 * menu. The right soft key opens an account dialog with the password cut to its first two
	 * characters.
	 */
	protected void handleStartKeys(int keyType, int keyCode) {
		if ((keyType == KEY_PRESS)
				&& ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))) {
			startSelected = 1;
			repaintWithOverlay();
		}
		if ((keyType == KEY_RELEASE)
				&& ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))) {
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// Storing the key here lets the title menu ignore a start choice made in the same
			// second as this release.
			StringBuffer sb = new StringBuffer();
			// The hour, minute and second are joined without
			// padding: 9:05:07 gives "957". Handlers compare against this key to ignore a second
			// action within the same second.
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
			sb.append(cal.get(Calendar.MINUTE));
			sb.append(cal.get(Calendar.SECOND));
			lastTimeKey = sb.toString();
			unloadStartImages();
			loadTitleImages();
			resetTitleState();
			screenState = 2;
			repaintWithOverlay();
		} else if ((keyType == KEY_RELEASE) && (keyCode == SOFTKEY_RIGHT)) {
			// A password shorter than two characters makes substring throw. The catch swallows it
			// and no dialog appears.
			try {
				String body = "用户帐号:" + data.userName + "\n登陆密码:"
						+ data.password.substring(0, 2) + "******"
						+ "\n注册类型：" + "充值";
				String title = "个人注册信息";
				MessageDialog dialog = new MessageDialog(midlet.display,
						body, title, null, "返回");
				dialog.setMidlet(data.midlet);
				dialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Images for the title menu. The top bar image also supplies the strip drawTitleBar uses.
	 */
	protected void loadTitleImages() {
		menuTopBar = data.loadImage("meiro_top.png");
		pushmanIcon = data.loadImage("menutop_pushman.png");
		menuTop1 = data.loadImage("menutop-1.png");
		menuTop2 = data.loadImage("menutop-2.png");
		menuTop3 = data.loadImage("menutop-3.png");
	}

	protected void unloadTitleImages() {
		menuTopBar = null;
		pushmanIcon = null;
		menuTop1 = null;
		menuTop2 = null;
		menuTop3 = null;
		System.gc();
	}

	/**
	 * Also sets the buffer's color to black for the next drawing.
	 */
	protected void resetTitleState() {
		menuDrawn = false;
		offscreenGraphics.setColor(0);
	}

	protected abstract void onStop();

	/**
	 * Row i of the menu is drawn at y 100 + 40i from source row i * 32. The selected row is drawn
	 * again from the highlight or pressed image, with the icon beside it at x 25. For example,
	 * menuIndex 2 draws at y 180 from source y 64. The icon's pressed frame starts at source x 48.
	 */
	protected void drawTitleMenu(Graphics graphics) {
		// The full top image, and the soft keys, are drawn only once per visit. Later paints
		// redraw only the menu area below y 75.
		if (!menuDrawn) {
			graphics.drawImage(menuTopBar, 0, 0, 20);
			setSoftKey(SOFTKEY_LEFT, "确定");
			setSoftKey(SOFTKEY_RIGHT, "退出");
			menuDrawn = true;
		}
		drawSprite(menuTopBar, 0, 75, 240, 165, 0, 0, 75, 20);
		// titleMenuPressed 1 draws the pressed look once, then reverts to 0 for the next paint.
		if (titleMenuPressed == 0) {
			for (int i = 0; i < 3; i++) {
				drawSprite(menuTop1, 0, i * 32, 145, 32, 0, 50,
						100 + i * 40, 20);
			}
			drawSprite(menuTop2, 0, menuIndex * 32, 145, 32, 0, 50,
					100 + menuIndex * 40, 20);
			drawSprite(pushmanIcon, 0, 0, 16, 22, 0, 25,
					100 + menuIndex * 40, 20);
		} else if (titleMenuPressed == 1) {
			for (int i = 0; i < 3; i++) {
				drawSprite(menuTop1, 0, i * 32, 145, 32, 0, 50,
						100 + i * 40, 20);
			}
			drawSprite(menuTop3, 0, menuIndex * 32, 145, 32, 0, 50,
					100 + menuIndex * 40, 20);
			drawSprite(pushmanIcon, 48, 0, 16, 22, 0, 25,
					100 + menuIndex * 40, 20);
			titleMenuPressed = 0;
		}
	}

	/**
	 * getGameAction throws IllegalArgumentException for a code that is not a valid key, such as a
	 * soft-key code on some devices. That case counts as no match.
	 */
	protected boolean isKeyPressed(int keyCode, int gameAction) {
		try {
			if (getGameAction(keyCode) == gameAction) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A FIRE or left soft key press shows the pressed row, and the release runs the row. The start
	 * row opens the level list when data.useCarrier is set, and otherwise reports result 3. The
	 * continue row enters the level screen only if loadGame succeeds. The help row opens a message
	 * dialog. The right soft key asks to confirm exit, and its answer arrives in onDialogResult.
	 */
	protected void handleTitleMenuKeys(int keyType, int keyCode) {
		if ((keyType == KEY_PRESS)
				&& ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))) {
			titleMenuPressed = 1;
			repaintWithOverlay();
		} else if (keyType == KEY_RELEASE) {
			String currentKey = currentTimeKey();
			if ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT)) {
				if (menuIndex == 0) {
					// The start row acts only when the current second differs from the key stored
					// on the start screen, and when no start is already being handled.
					if (!currentKey.equals(lastTimeKey) && canSubmit) {
						canSubmit = false;
						if (data.useCarrier) {
							screenState = 3;
							initPageLayout();
							unloadTitleImages();
							loadLevelListImages();
							resetSolveFlags();
							repaintWithOverlay();
						} else {
							// The title stays in place and is redrawn in full after the result is
							// reported.
							data.setResult(3);
							menuDrawn = false;
							repaintWithOverlay();
						}
						canSubmit = true;
						// The key is refreshed, so a second start release within the same second
						// does nothing.
						lastTimeKey = currentTimeKey();
					}
				} else if (menuIndex == 1) {
					if (loadGame()) {
						data.newRecord = false;
						nextMode = 5;
						screenState = 4;
						menuSelection = 0;
						returnState = savedState;
						unloadTitleImages();
						// The level is prepared before the menu and yes/no images are loaded and
						// the helper is reset. Then the first level paint follows.
						prepareLevel();
						loadMenuImages();
						loadYesNoImages();
						resetLevelHelper();
						repaintWithOverlay();
					}
				} else if (menuIndex == 2) {
					try {
						MessageDialog dialog = new MessageDialog(
								midlet.display,
								"拼图迷宫游戏帮助\n\n"
										+ "1.游戏规则\n"
										+ "呵呵！深陷迷宫了吧，赶快找到出口，您会发现迷宫很漂亮哟！。\n"
										+ "2.游戏使用\n"
										+ "1）方向键：移动。\n"
										+ "2）游戏提供保存、重新开始、提交答案网络排名功能。\n"
										+ " ☆ 详情请参考www.game-help.example\n", "帮助", null,
								"返回");
						dialog.setMidlet(data.midlet);
						dialog.show();
					} catch (Exception e) {
					}
					// The full title is redrawn because the dialog replaced this canvas on the
					// display.
					menuDrawn = false;
					repaintWithOverlay();
				}
			} else if (keyCode == SOFTKEY_RIGHT) {
				confirmDialog = new ConfirmDialog(midlet.display,
						"\n\n\n您确认退出游戏吗?");
				confirmDialog.setListener(this);
				confirmDialog.show();
			} else {
				// Down and up: without saved progress, index 1 (continue) is
				// skipped in both directions, and the list wraps between 0 and 2.
				if (isKeyPressed(keyCode, Canvas.DOWN)) {
					if (menuIndex < 2) {
						if (hasSavedProgress) {
							menuIndex++;
						} else {
							menuIndex += 2;
						}
						repaintWithOverlay();
					} else {
						menuIndex = 0;
						repaintWithOverlay();
					}
				} else {
					if (isKeyPressed(keyCode, Canvas.UP)) {
						if (menuIndex == 0) {
							menuIndex = 2;
							repaintWithOverlay();
						} else {
							if (hasSavedProgress) {
								menuIndex--;
							} else {
								menuIndex -= 2;
							}
							repaintWithOverlay();
						}
					}
				}
			}
		}
	}

	protected abstract void saveGame();

	protected abstract boolean loadGame();

	/**
	 * Images for the level list: background, level digit strip and time digit strip.
	 */
	protected void loadLevelListImages() {
		listBackground = data.loadImage("pzllist_bg.png");
		levelNumbers = data.loadImage("pzllist_level12345.png");
		timeLabel = data.loadImage("pzllist_time.png");
	}

	protected void unloadLevelListImages() {
		listBackground = null;
		levelNumbers = null;
		timeLabel = null;
		System.gc();
	}

	/**
	 * Makes the next level list paint set its soft keys again.
	 */
	protected void resetSolveFlags() {
		levelReady = false;
		resetHighlight = true;
	}

	protected abstract void resetLevel();

	protected abstract String loadLevel();

	/**
	 * Makes one level request, run on the worker thread. It proceeds only when no request is
	 * running, canSubmit is set and data.online is true. loadLevel answers "OK", "NOTFOUND" or
	 * something else. An exception or any answer other than those two reports result 1, unless the
	 * busy-timeout path already reported it. Every path ends with syncing true and the busy
	 * counters reset.
	 */
	public void loadSelectedLevel() {
		String result = null;
		String currentKey = currentTimeKey();
		if ((syncing) && (canSubmit) && (data.online)) {
			syncing = false;
			lastTimeKey = currentKey;
			try {
				result = loadLevel();
			} catch (Exception e) {
				syncing = true;
				if (!data.errorShown) {
					data.setResult(1);
				}
				data.errorShown = false;
				data.busy = false;
				data.retryCount = 0;
				return;
			}
			// On success the level list images are swapped for the level's menu and yes/no images
			// before the level screen is entered.
			if ((result != null) && (result.equals("OK"))) {
				unloadLevelListImages();
				loadMenuImages();
				loadYesNoImages();
				resetLevelHelper();
				// A level whose status column is "1" (drawn with a star in the list) is changed to
				// "0" and marks this play as a new record. A later goal check then offers to
				// submit it.
				if (data.levels[currentRow - 1][1].equals("1")) {
					data.levels[currentRow - 1][1] = "0";
					data.newRecord = true;
				} else {
					data.newRecord = false;
				}
				firstLoad = true;
				nextMode = 1;
				screenState = 4;
				returnState = savedState;
				data.errorShown = false;
				data.busy = false;
				data.retryCount = 0;
				repaintWithOverlay();
			} else {
				if ((result != null) && (result.equals("NOTFOUND"))) {
					syncing = true;
					// A missing level reports result 4 instead of the generic result 1.
					data.setResult(4);
					data.errorShown = false;
					data.busy = false;
					data.retryCount = 0;
					return;
				}
				syncing = true;
				if (!data.errorShown) {
					data.setResult(1);
				}
				data.errorShown = false;
				data.busy = false;
				data.retryCount = 0;
				return;
			}
			syncing = true;
		}
	}

	public void run() {
		loadSelectedLevel();
	}

	/**
	 * Draws a 150x5 grey track at y 227 on the first busy call. On each call while fewer than 30
	 * calls have passed, it draws loadTicks blue segments, at most 30, each 4 px wide and 5 px
	 * apart. With loadTicks 3, segments go at x 45, 50 and 55. loadTicks grows on every call, even
	 * while painting.
	 */
	public void drawProgressBar() {
		if (!painting) {
			if (data.retryCount == 1) {
				offscreenGraphics.setColor(200, 200, 200);
				offscreenGraphics.fillRect(45, 227, 150, 5);
			}
			if (data.retryCount < 30) {
				for (int i = 0; (i < 30) && (i < data.loadTicks); i++) {
					offscreenGraphics.setColor(0, 0, 255);
					offscreenGraphics.fillRect(45 + i * 5, 227, 4, 5);
				}
				repaintFrame();
			}
		}
		data.loadTicks += 1;
	}

	protected void handleLevelListKeys(int keyType, int keyCode) {
		// Each call while busy, including the timer's ticks, adds one to retryCount
		// and blocks this thread for 1 s. After more than 30 such calls the wait ends with result
		// 1.
		if (data.busy) {
			data.retryCount += 1;
			drawProgressBar();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// A timeout sets errorShown before reporting, so a failing request that ends later does
		// not report result 1 again.
		if (data.retryCount > 30) {
			data.errorShown = true;
			data.setResult(1);
			data.busy = false;
			data.retryCount = 0;
		}
		// A FIRE press or a left soft key release shows the highlight in its pressed look.
		if (((keyType == KEY_PRESS && isKeyPressed(keyCode, Canvas.FIRE)) || (keyType == KEY_RELEASE && (keyCode == SOFTKEY_LEFT)))) {
			levelListPressed = 1;
			repaintWithOverlay();
		}
		if (keyType == KEY_RELEASE) {
			// Back to the title. The busy state is cleared, even though a request may still be
			// running.
			if (keyCode == SOFTKEY_RIGHT) {
				unloadLevelListImages();
				loadTitleImages();
				resetTitleState();
				screenState = 2;
				data.errorShown = false;
				data.busy = false;
				data.retryCount = 0;
				repaintWithOverlay();
			} else {
				if ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT)) {
					data.loadTicks = 0;
					// The level request runs on its own thread through run(), so the key handler
					// returns at once. syncing in loadSelectedLevel stops a second start while
					// one is running.
					new Thread(this).start();
				} else {
					// Down moves the highlight until the bottom visible row, then scrolls while
					// levels remain. With 6 visible rows and 10 levels, cursorRow 6 and currentRow
					// 6 become currentRow 7, firstRow 2 and scrollOffset 1. Up mirrors this at row
					// 1.
					if (isKeyPressed(keyCode, Canvas.DOWN)) {
						if (cursorRow == visibleCount) {
							if (currentRow < levelCount) {
								currentRow += 1;
								firstRow += 1;
								scrollOffset += 1;
							}
						} else {
							cursorRow += 1;
							currentRow += 1;
						}
						repaintWithOverlay();
					} else if (isKeyPressed(keyCode, Canvas.UP)) {
						if (cursorRow == 1) {
							if (currentRow > 1) {
								currentRow -= 1;
								firstRow -= 1;
								scrollOffset -= 1;
							}
						} else {
							cursorRow -= 1;
							currentRow -= 1;
						}
						repaintWithOverlay();
					}
				}
			}
		}
	}

	/**
	 * Choice 0 saves and opens the saved screen, whose handler returns to the level screen with
	 * forceReload set.
	 */
	protected void handleSaveKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS) {
			if (isKeyPressed(keyCode, Canvas.FIRE)) {
				drawYesNoBox(65, 130, (byte) 1);
				repaintFrame();
			}
		} else if (keyType == KEY_RELEASE) {
			if ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT)) {
				// Choice 0 runs saveGame and shows the saved screen. Otherwise mode decides
				// between the game menu and the level screen.
				if (choiceIndex == 0) {
					saveGame();
					screenState = 9;
					repaintWithOverlay();
				} else if (mode == 1) {
					screenState = 5;
					setQuitSoftKeys();
					repaintWithOverlay();
				} else if (mode == 2) {
					nextMode = 4;
					screenState = 4;
					returnState = savedState;
					repaintWithOverlay();
				}
			} else if ((isKeyPressed(keyCode, Canvas.RIGHT)) || (isKeyPressed(keyCode, Canvas.LEFT))) {
				if (choiceIndex == 0) {
					choiceIndex = 1;
				} else {
					choiceIndex = 0;
				}
				drawYesNoBox(65, 130, (byte) 0);
				repaintFrame();
			}
		}
	}

	/**
	 * Returns to the level screen with forceReload set. For mode 1 it also resets the game menu
	 * selection to row 0.
	 */
	protected void handleSaveOkKeys(int keyType, int keyCode) {
		if ((keyType == KEY_PRESS) && (isKeyPressed(keyCode, Canvas.FIRE))) {
			drawYesNoButtons(90, 140, (byte) 1);
			repaintFrame();
		} else if ((keyType == KEY_RELEASE)
				&& ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))) {
			if (mode == 1) {
				menuSelection = 0;
			}
			nextMode = 4;
			screenState = 4;
			returnState = savedState;
			forceReload = true;
			repaintWithOverlay();
		}
	}

	/**
	 * Choice 0 restarts the level with the timer cleared and the new-record flag off. Choice 1 and
	 * the right soft key go back to the game menu.
	 */
	protected void handleRestartKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS) {
			if (isKeyPressed(keyCode, Canvas.FIRE)) {
				drawYesNoBox(65, 140, (byte) 1);
				repaintFrame();
			}
		} else if (keyType == KEY_RELEASE) {
			if ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT)) {
				// Choice 0 restarts the level with the timer at 0. Choice 1 and the right soft key go
				// back to the game menu.
				if (choiceIndex == 0) {
					data.newRecord = false;
					elapsedSeconds = 0;
					nextMode = 1;
					screenState = 4;
					returnState = savedState;
					resetLevel();
					// The state fields are set again after resetLevel, so these values hold
					// whatever resetLevel does.
					firstLoad = true;
					elapsedSeconds = 0;
					nextMode = 1;
					screenState = 4;
					returnState = savedState;
				} else {
					screenState = 5;
					setQuitSoftKeys();
				}
				repaintWithOverlay();
			} else if (keyCode == SOFTKEY_RIGHT) {
				screenState = 5;
				setQuitSoftKeys();
				repaintWithOverlay();
			} else if ((isKeyPressed(keyCode, Canvas.RIGHT)) || (isKeyPressed(keyCode, Canvas.LEFT))) {
				if (choiceIndex == 0) {
					choiceIndex = 1;
				} else {
					choiceIndex = 0;
				}
				drawYesNoBox(65, 140, (byte) 0);
				repaintFrame();
			}
		}
	}

	/**
	 * Left "confirm" and right "back" labels, the same pair setQuitSoftKeys sets.
	 */
	protected void setLevelSoftKeys() {
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "返回");
	}

	/**
	 * Draws the visible rows, then draws the selected row over its slot in black (or blue while
	 * pressed). Below the list it draws the selected level's time and level digits and its
	 * description. Row i has its baseline at y 67 + 14i with anchor 36 (BOTTOM|LEFT), so the
	 * highlight box at y 53 + 14(cursorRow - 1), 14 px high, ends on that baseline.
	 */
	protected void drawLevelList(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		String[][] levels = data.levels;
		fillBackground(graphics, 0, 50, 240, 240);
		graphics.drawImage(listBackground, 0, 0, 20);
		graphics.setColor(125, 125, 125);
		graphics.fillRect(207, 52, 10, 84);
		graphics.setColor(255, 0, 0);
		// The thumb starts one pixel below the top of the track and moves rowStep pixels per
		// scrolled row.
		graphics.fillRect(207, 53 + rowStep * scrollOffset, 10, scrollThumbHeight);
		int baseY = 67;
		for (int i = 0; i < visibleCount; i++) {
			graphics.setColor(0, 0, 0);
			int lv = firstRow + i;
			StringBuffer nameBuf = new StringBuffer();
			// Level row columns used here: 1 status, 2 level, 4 time, 5 name, 6 description.
			// Byte.parseByte throws if the status is not numeric.
			String sceneName = levels[firstRow - 1 + i][5];
			// Numbers below 10 get a leading space, so level 7 shows as " 7 name" and lines up
			// with two-digit numbers.
			if (lv < 10) {
				nameBuf.append(" ");
			}
			nameBuf.append(lv);
			nameBuf.append(" ");
			nameBuf.append(sceneName);
			String nameStr = nameBuf.toString();
			int saveState = Byte.parseByte(levels[firstRow - 1 + i][1]);
			String starText = "";
			// Status 1 draws a red star, and the next row starts in black again. Status 2 and any
			// other value draw no star.
			if (saveState == 1) {
				graphics.setColor(255, 0, 0);
				starText = "★";
			} else if (saveState == 2) {
				starText = "";
			}
			graphics.drawString(starText, 185, baseY + 14 * i, 36);
			graphics.drawString(nameStr, 25, baseY + 14 * i, 36);
			if (resetHighlight) {
				setLevelSoftKeys();
				resetHighlight = false;
			}
		}
		if (levelListPressed == 0) {
			StringBuffer nameBuf = new StringBuffer();
			String sceneName = levels[currentRow - 1][5];
			if (currentRow < 10) {
				nameBuf.append(" ");
			}
			nameBuf.append(currentRow);
			nameBuf.append(" ");
			nameBuf.append(sceneName);
			String nameStr = nameBuf.toString();
			graphics.setColor(0, 0, 0);
			graphics.fillRect(25, 53 + 14 * (cursorRow - 1), 182, 14);
			graphics.setColor(255, 255, 0);
			int saveState = Byte.parseByte(levels[currentRow - 1][1]);
			String starText = "";
			if (saveState == 1) {
				starText = "★";
			} else if (saveState == 2) {
				starText = "";
			}
			graphics.drawString(starText, 185, baseY + 14 * (cursorRow - 1), 36);
			graphics.drawString(nameStr, 25, baseY + 14 * (cursorRow - 1), 36);
		} else {
			StringBuffer nameBuf = new StringBuffer();
			String sceneName = levels[currentRow - 1][5];
			if (currentRow < 10) {
				nameBuf.append(" ");
			}
			nameBuf.append(currentRow);
			nameBuf.append(" ");
			nameBuf.append(sceneName);
			String nameStr = nameBuf.toString();
			graphics.setColor(0, 0, 255);
			graphics.fillRect(25, 53 + 14 * (cursorRow - 1), 182, 14);
			graphics.setColor(255, 255, 0);
			int saveState = Byte.parseByte(levels[currentRow - 1][1]);
			String starText = "";
			if (saveState == 1) {
				starText = "★";
			} else if (saveState == 2) {
				starText = "";
			}
			graphics.drawString(starText, 185, baseY + 14 * (cursorRow - 1), 36);
			graphics.drawString(nameStr, 25, baseY + 14 * (cursorRow - 1), 36);
			levelListPressed = 0;
		}
		// Column 4 holds the best time and column 2 the level number. Both are parsed on every
		// paint.
		int timeVal = Integer.parseInt(levels[currentRow - 1][4]);
		byte level = Byte.parseByte(levels[currentRow - 1][2]);
		short[][] timeDigits = data.timeDigits(timeVal, (byte) 0);
		graphics.setColor(255, 255, 255);
		for (int i = 0; i < timeDigits.length; i++) {
			drawSprite(timeLabel, timeDigits[i][0], timeDigits[i][1], 11,
					20, 0, 170 + i * 11, 160, 20);
		}
		short[] levelDigits = data.encodeDigit(level, (byte) 0);
		drawSprite(levelNumbers, levelDigits[0], levelDigits[1], 15, 20, 0, 70,
				160, 20);
		graphics.setColor(0, 0, 255);
		String battleTarget = levels[currentRow - 1][6];
		// Up to 16 characters fit on one line. A description of 17 or more is split into the first
		// 16 characters and the rest. For a 20-character text, lineCount is 20 / 17 + 1 = 2,
		// giving lines of 16 and 4. A second line is drawn 15 px below the first.
		int lineCount = battleTarget.length() / 17 + 1;
		Vector temp = new Vector();
		switch (lineCount) {
		case 1:
			temp.addElement(battleTarget);
			break;
		default:
			temp.addElement(battleTarget.substring(0, 16));
			temp.addElement(battleTarget.substring(16));
		}
		for (int i = 0; i < temp.size(); i++) {
			String part = (String) temp.elementAt(i);
			graphics.drawString(part, 22, 205 + i * 15, 36);
		}
	}

	protected void setQuitSoftKeys() {
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "返回");
	}

	/**
	 * Game menu rows 1 to 3 are drawn at y 69 + 40i (109, 149, 189) from source row i * 25. The
	 * selected row is drawn over its slot from the highlight or pressed image. Row 0 has no base
	 * button and sits at y 69.
	 */
	protected void drawGameMenu(Graphics graphics) {
		choiceIndex = 0;
		graphics.drawImage(menuBox, SCREEN_OFFSET_X, SCREEN_OFFSET_Y, 20);
		for (int i = 1; i < 4; i++) {
			drawSprite(menuButton1, 0, i * 25, 138, 25, 0, 53, 69 + i * 40,
					20);
		}
		// gameMenuPressed 1 shows the pressed image for one paint, then reverts.
		if (gameMenuPressed == 1) {
			drawSprite(menuButton3, 0, menuSelection * 25, 138, 25, 0, 53,
					69 + menuSelection * 40, 20);
			gameMenuPressed = 0;
		} else {
			drawSprite(menuButton2, 0, menuSelection * 25, 138, 25, 0, 53,
					69 + menuSelection * 40, 20);
		}
		setQuitSoftKeys();
	}

	protected void handleGameMenuKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS) {
			if (isKeyPressed(keyCode, Canvas.FIRE)) {
				gameMenuPressed = 1;
				repaintWithOverlay();
			}
		} else {
			if (keyType == KEY_RELEASE) {
				if ((isKeyPressed(keyCode, Canvas.FIRE))
						|| (keyCode == SOFTKEY_LEFT)) {
					// Row 0 runs the goal check. A reached goal on a new record marks the level's
					// status "2" and opens the submit prompt (11). A reached goal otherwise opens
					// screen 10, and a missed goal opens screen 12. Rows 1 to 3 open the save,
					// restart and back-to-title prompts. Row 4 opens the save-confirm prompt.
					switch (menuSelection) {
					case 0:
						if (checkGoal()) {
							if (data.newRecord) {
								data.levels[currentRow - 1][1] = "2";
								screenState = 11;
							} else {
								screenState = 10;
							}
						} else {
							screenState = 12;
						}
						repaintWithOverlay();
						break;
					case 1:
						screenState = 6;
						repaintWithOverlay();
						break;
					case 2:
						screenState = 7;
						repaintWithOverlay();
						break;
					case 3:
						screenState = 8;
						repaintWithOverlay();
						break;
					case 4:
						screenState = 15;
						repaintWithOverlay();
						break;
					}
				} else if (keyCode == SOFTKEY_RIGHT) {
					// The right soft key returns to the level screen, at most once per second.
					String current = currentTimeKey();
					if (!current.equals(lastTimeKey)) {
						screenState = 4;
						nextMode = 4;
						returnState = savedState;
						forceReload = true;
						lastTimeKey = current;
						repaintWithOverlay();
					}
				} else if (keyType == KEY_RELEASE
						&& isKeyPressed(keyCode, Canvas.DOWN)) {
					// Down wraps from 3 to 1 and up wraps from 1 to 3.
					if (menuSelection < 3) {
						menuSelection += 1;
						repaintWithOverlay();
					} else {
						menuSelection = 1;
						repaintWithOverlay();
					}
				} else if (keyType == KEY_RELEASE
						&& isKeyPressed(keyCode, Canvas.UP)) {
					if (menuSelection == 1) {
						menuSelection = 3;
						repaintWithOverlay();
					} else {
						menuSelection -= 1;
						repaintWithOverlay();
					}
				}
			}
		}
	}

	/**
	 * Submit prompt shown after reaching the goal on a new record. The text image is loaded on
	 * every paint.
	 */
	protected void drawSuccessDialog(Graphics graphics) {
		graphics.drawImage(data.loadImage("seikaisosin_text_seikai.png"),
				SCREEN_OFFSET_X, SCREEN_OFFSET_Y, 20);
		drawYesNoBox(67, 160, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	/**
	 * Counts busy seconds like the other wait handlers. Choice 0 submits the answer and opens the
	 * results screen after a 3 s pause. Choice 1 skips the submission, stops the level and returns
	 * to the title with the busy state cleared.
	 */
	protected void handleSuccessDialogKeys(int keyType, int keyCode) {
		if (data.busy) {
			data.retryCount += 1;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		if (data.retryCount > 30) {
			data.errorShown = true;
			data.setResult(1);
			data.busy = false;
			data.retryCount = 0;
		}
		if ((keyType == KEY_PRESS) && (isKeyPressed(keyCode, Canvas.FIRE))) {
			drawYesNoBox(67, 160, (byte) 1);
			repaintFrame();
		}
		if ((keyType == KEY_RELEASE)
				&& ((isKeyPressed(keyCode, Canvas.RIGHT)) || (isKeyPressed(keyCode, Canvas.LEFT)))) {
			if (choiceIndex == 0) {
				choiceIndex = 1;
			} else {
				choiceIndex = 0;
			}
			drawYesNoBox(67, 160, (byte) 0);
			repaintFrame();
		}
		if (keyType == KEY_RELEASE) {
			if (((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))
					&& (choiceIndex == 0)) {
				// The call runs on the key-event thread and blocks until the network answers.
				if (submitAnswer()) {
					try {
						// Keeps the sending image drawn by submitAnswer on screen for 3 s
						// before the results screen.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					screenState = 13;
					data.errorShown = false;
					data.busy = false;
					data.retryCount = 0;
					repaintWithOverlay();
				} else {
					// A failed submission leaves the prompt up. The reported result is shown
					// elsewhere, so no repaint happens here.
					return;
				}
			} else if (((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))
					&& (choiceIndex == 1)) {
				onStop();
				unloadMenuImages();
				unloadYesNoImages();
				loadTitleImages();
				resetTitleState();
				screenState = 2;
				menuSelection = 0;
				data.errorShown = false;
				data.busy = false;
				data.retryCount = 0;
			}
			repaintWithOverlay();
		}
	}

	/**
	 * Results screen. It shows three numbers from the last submission: gold got (15x26 digits
	 * ending at x 100), total gold (11x19 digits ending at x 150) and ranking (12x18 digits ending
	 * at x 149), separated by a rule image. Each number's entry 0 is its rightmost digit. Every
	 * image is loaded on every paint.
	 */
	protected void drawDataEntry(Graphics graphics) {
		graphics.drawImage(data.loadImage("gamemenu_bg.png"), SCREEN_OFFSET_X,
				SCREEN_OFFSET_Y, 20);
		Image delimiter = data.loadImage("dataentry_text_hr.png");
		graphics.drawImage(data.loadImage("dataentry_text_data.png"), 51, 67, 20);
		Image digitImg = data.loadImage("dataentry_g-get.png");
		short[][] digits = data.encodeNumber(data.goldGot, (byte) 3);
		for (int i = 0; i < digits.length; i++) {
			drawSprite(digitImg, digits[i][0], digits[i][1], 15, 26, 0,
					100 - i * 15, 90, 20);
		}
		graphics.drawImage(data.loadImage("dataentry_text_gget.png"), 123, 90, 20);
		graphics.drawImage(delimiter, 50, 119, 20);
		graphics.drawImage(data.loadImage("dataentry_text_gold.png"), 50, 121, 20);
		digitImg = data.loadImage("dataentry_gold.png");
		digits = data.encodeNumber(data.goldValue, (byte) 4);
		for (int i = 0; i < digits.length; i++) {
			drawSprite(digitImg, digits[i][0], digits[i][1], 11, 19, 0,
					150 - i * 11, 136, 20);
		}
		graphics.drawImage(data.loadImage("dataentry_text_g.png"), 170, 140, 20);
		graphics.drawImage(delimiter, 50, 158, 20);
		graphics.drawImage(data.loadImage("dataentry_text_ranking.png"), 50, 161, 20);
		digitImg = data.loadImage("dataentry_ranking.png");
		digits = data.encodeNumber(data.rankingValue, (byte) 5);
		for (int i = 0; i < digits.length; i++) {
			drawSprite(digitImg, digits[i][0], digits[i][1], 12, 18, 0,
					149 - i * 12, 178, 20);
		}
		graphics.drawImage(data.loadImage("dataentry_text_rank.png"), 168, 178, 20);
		drawYesNoButtons(85, 200, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	/**
	 * A single button from source row 50 of the choice strips, in the normal or pressed look.
	 */
	protected void drawYesNoButtons(int x, int y, byte selected) {
		switch (selected) {
		case 0:
			drawSprite(choiceImage, 0, 50, 60, 25, 0, x, y, 20);
			break;
		case 1:
			drawSprite(choicePressedImage, 0, 50, 60, 25, 0, x, y, 20);
			break;
		}
	}

	/**
	 * Confirming the results stops the level, drops the level images and returns to the title with
	 * the menu selection reset.
	 */
	protected void handleDataEntryKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS) {
			if (isKeyPressed(keyCode, Canvas.FIRE)) {
				drawYesNoButtons(85, 200, (byte) 1);
				repaintFrame();
			}
		}
		if (keyType == KEY_RELEASE
				&& ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))) {
			onStop();
			unloadMenuImages();
			unloadYesNoImages();
			loadTitleImages();
			resetTitleState();
			screenState = 2;
			menuSelection = 0;
			repaintWithOverlay();
		}
	}

	/**
	 * Screen 10, goal reached without a new record. Confirming it stops the level and returns to
	 * the title.
	 */
	protected void drawSeikai(Graphics graphics) {
		graphics.drawImage(data.loadImage("seikai_text.png"), SCREEN_OFFSET_X,
				SCREEN_OFFSET_Y, 20);
		drawYesNoButtons(90, 170, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	protected void handleSeikaiKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS && isKeyPressed(keyCode, Canvas.FIRE)) {
			drawYesNoButtons(90, 170, (byte) 1);
			repaintFrame();
		}
		if (keyType == KEY_RELEASE
				&& ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))) {
			onStop();
			unloadMenuImages();
			unloadYesNoImages();
			loadTitleImages();
			resetTitleState();
			screenState = 2;
			menuSelection = 0;
			repaintWithOverlay();
		}
	}

	protected void drawHuseikai(Graphics graphics) {
		graphics.drawImage(data.loadImage("huseikai_text.png"),
				SCREEN_OFFSET_X, SCREEN_OFFSET_Y, 20);
		drawYesNoButtons(90, 170, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	/**
	 * Screen 12, goal not reached. Confirming it goes back to the game menu on row 0.
	 */
	protected void handleHuseikaiKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS && isKeyPressed(keyCode, Canvas.FIRE)) {
			drawYesNoButtons(90, 170, (byte) 1);
			repaintFrame();
		}
		if (keyType == KEY_RELEASE
				&& ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT))) {
			screenState = 5;
			setQuitSoftKeys();
			menuSelection = 0;
			repaintWithOverlay();
		}
	}

	protected void drawSave(Graphics graphics) {
		graphics.drawImage(data.loadImage("save_text.png"), SCREEN_OFFSET_X,
				SCREEN_OFFSET_Y, 20);
		drawYesNoBox(65, 130, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	/**
	 * Images for every yes/no box and single-button screen. They are loaded when a level starts
	 * and dropped on the way back to the title.
	 */
	protected void loadYesNoImages() {
		yesNoBox = data.loadImage("yes_no-1.png");
		choiceImage = data.loadImage("yes_no_return-1.png");
		choicePressedImage = data.loadImage("yes_no_return-2.png");
	}

	protected void unloadYesNoImages() {
		yesNoBox = null;
		choiceImage = null;
		choicePressedImage = null;
		System.gc();
	}

	/**
	 * Draws both 60x25 boxes side by side from rows 0 and 25 of the box image. It then covers the
	 * chosen one with the same row of the normal or pressed choice image. For choiceIndex 1 at x
	 * 65, the cover is drawn at x 125 from source y 25.
	 */
	protected void drawYesNoBox(int x, int y, byte selected) {
		for (int i = 0; i < 2; i++) {
			drawSprite(yesNoBox, 0, i * 25, 60, 25, 0, x + i * 60, y, 20);
		}
		switch (selected) {
		case 0:
			drawSprite(choiceImage, 0, choiceIndex * 25, 60, 25, 0, x
					+ (choiceIndex * 60), y, 20);
			break;
		case 1:
			drawSprite(choicePressedImage, 0, choiceIndex * 25, 60, 25, 0, x
					+ (choiceIndex * 60), y, 20);
			break;
		}
	}

	/**
	 * Unlike the other prompts, this screen sets no soft keys. It keeps those left from the save
	 * prompt.
	 */
	protected void drawSaveOk(Graphics graphics) {
		graphics.drawImage(data.loadImage("saveok_text.png"), SCREEN_OFFSET_X,
				SCREEN_OFFSET_Y, 20);
		drawYesNoButtons(90, 140, (byte) 0);
	}

	protected void drawRestart(Graphics graphics) {
		graphics.drawImage(data.loadImage("restart-ok_text.png"),
				SCREEN_OFFSET_X, SCREEN_OFFSET_Y, 20);
		drawYesNoBox(65, 140, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	protected void drawTitleBack(Graphics graphics) {
		graphics.drawImage(data.loadImage("titleback_text.png"),
				SCREEN_OFFSET_X, SCREEN_OFFSET_Y, 20);
		drawYesNoBox(65, 140, (byte) 0);
		setSoftKey(SOFTKEY_LEFT, "确定");
		setSoftKey(SOFTKEY_RIGHT, "");
	}

	/**
	 * Choice 0 stops the level and returns to the title. Choice 1 goes back to the level screen
	 * (nextMode 5) when entered from screen 14, and to the game menu otherwise.
	 */
	protected void handleTitleBackKeys(int keyType, int keyCode) {
		if (keyType == KEY_PRESS) {
			if (isKeyPressed(keyCode, Canvas.FIRE)) {
				drawYesNoBox(65, 140, (byte) 1);
				repaintFrame();
			}
		}
		if (keyType == KEY_RELEASE) {
			if ((isKeyPressed(keyCode, Canvas.RIGHT)) || (isKeyPressed(keyCode, Canvas.LEFT))) {
				if (choiceIndex == 0) {
					choiceIndex = 1;
				} else {
					choiceIndex = 0;
				}
				drawYesNoBox(65, 140, (byte) 0);
				repaintFrame();
			} else if ((isKeyPressed(keyCode, Canvas.FIRE)) || (keyCode == SOFTKEY_LEFT)) {
				if (choiceIndex == 0) {
					dialogShown = false;
					onStop();
					unloadMenuImages();
					unloadYesNoImages();
					loadTitleImages();
					resetTitleState();
					screenState = 2;
					repaintWithOverlay();
				} else if (choiceIndex == 1) {
					if (quitRequested) {
						nextMode = 5;
						screenState = 4;
						quitRequested = false;
					} else {
						screenState = 5;
						setQuitSoftKeys();
					}
					repaintWithOverlay();
				}
			}
		}
	}

	protected abstract void onLevelKey(int keyType, int keyCode);

	protected abstract void paintMaze(Graphics graphics);

	protected abstract void prepareLevel();

	protected abstract void resetLevelHelper();

	protected abstract boolean checkGoal();

	/**
	 * Shows the sending image right away with repaintFrame, because sendAnswer blocks. It then
	 * sends the selected level and elapsed seconds. A reply of "OK" carries gold got, total gold
	 * and ranking in entries 1 to 3, stored in data, and returns true. "AUTH_NG" reports result 5.
	 * Any other reply or exception reports result 1 unless that was already done, and returns
	 * false.
	 */
	protected boolean submitAnswer() {
		Image textImg = data.loadImage("sosinchu-ok_text.png");
		offscreenGraphics.drawImage(textImg, SCREEN_OFFSET_X, SCREEN_OFFSET_Y,
				20);
		repaintFrame();
		Vector temp = null;
		try {
			temp = data.sendAnswer(currentRow, elapsedSeconds);
		} catch (Exception e) {
			if (!data.errorShown) {
				data.setResult(1);
			}
			data.errorShown = false;
			data.busy = false;
			data.retryCount = 0;
			return false;
		}
		String status = (String) temp.elementAt(0);
		if (status.equals("OK")) {
			data.goldGot = Integer.parseInt((String) temp.elementAt(1));
			data.goldValue = Integer.parseInt((String) temp.elementAt(2));
			data.rankingValue = Integer.parseInt((String) temp.elementAt(3));
			return true;
		}
		if (status.equals("AUTH_NG")) {
			data.setResult(5);
			data.errorShown = false;
			data.busy = false;
			data.retryCount = 0;
			return false;
		}
		if (!data.errorShown) {
			data.setResult(1);
		}
		data.errorShown = false;
		data.busy = false;
		data.retryCount = 0;
		return false;
	}

	/**
	 * Returns true when the current second's key equals lastTimeKey. Otherwise it stores the new
	 * key and returns false, so only the first call within a second gets false.
	 */
	protected boolean isSameSecond() {
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.HOUR_OF_DAY));
		sb.append(cal.get(Calendar.MINUTE));
		sb.append(cal.get(Calendar.SECOND));
		String now = sb.toString();
		if (now.equals(lastTimeKey)) {
			return true;
		}
		lastTimeKey = now;
		return false;
	}

	/**
	 * Hour, minute and second joined without padding. Unlike isSameSecond, it does not store the
	 * key.
	 */
	protected String currentTimeKey() {
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.HOUR_OF_DAY));
		sb.append(cal.get(Calendar.MINUTE));
		sb.append(cal.get(Calendar.SECOND));
		return sb.toString();
	}

	/**
	 * Schedules a new RefreshTask at once, then every 200 ms.
	 */
	public void startTimer() {
		timerTask = new RefreshTask(this);
		timer = new Timer();
		timer.schedule(timerTask, 0L, 200L);
	}

	/**
	 * Cancelling stops further runs of the task. Clearing both fields lets startTimer build a
	 * fresh pair.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timerTask = null;
		timer = null;
	}

	/**
	 * Sends a tick through handleKey, which first runs onTimerTick.
	 */
	public void timerTick() {
		handleKey(TIMER_TICK, 0);
	}

	/**
	 * Removes the old command for that key before adding a new one, so each soft key has at most
	 * one command. Left uses type OK with priority 0, right uses EXIT with priority 1. The
	 * listener is set again on each call.
	 */
	protected void setSoftKey(int key, String label) {
		if (key == SOFTKEY_LEFT) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
				leftCommand = null;
			}
			if (label != null && !label.equals("")) {
				// An empty or null label removes the
				// command. commandAction matches by identity, so a replaced command no longer
				// fires.
				leftCommand = new Command(label, Command.OK, 0);
				addCommand(leftCommand);
			}
		} else if (key == SOFTKEY_RIGHT) {
			if (rightCommand != null) {
				removeCommand(rightCommand);
				rightCommand = null;
			}
			if (label != null && !label.equals("")) {
				rightCommand = new Command(label, Command.EXIT, 1);
				addCommand(rightCommand);
			}
		}
		setCommandListener(this);
	}

	/**
	 * Fills with white (0xFFFFFF) and restores the caller's color, so later drawing is unchanged.
	 */
	protected void fillBackground(Graphics graphics, int x, int y,
			int width, int height) {
		int color = graphics.getColor();
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(color);
	}

	/**
	 * The exit confirmation quits on result 0 and otherwise redraws the title in full. The timeout
	 * alert quits on result 0. data.failureDialog quits, and data.userDialog switches the display
	 * to the unknown-user screen. After any result the soft keys become an empty left key and the
	 * exit label on the right.
	 */
	public void onDialogResult(Dialog source, int result) {
		if (source == confirmDialog) {
			if (result == 0) {
				midlet.quit();
			} else {
				menuDrawn = false;
				repaintWithOverlay();
			}
		} else if (source == timeoutDialog) {
			if (result == 0) {
				midlet.quit();
			}
		} else if (source != dialog) {
			if (source == data.failureDialog) {
				midlet.quit();
			} else if (source == data.userDialog) {
				midlet.display.setCurrent(UnknownUserScreen.instance.screen);
			}
		}
		setSoftKey(SOFTKEY_LEFT, "");
		setSoftKey(SOFTKEY_RIGHT, "退出");
	}

	// Renders the current screen into the off-screen buffer and shows it.
	protected void repaintWithOverlay() {
		// serviceRepaints blocks until paint has run, so the flags are reset only after this
		// screen has been drawn and shown.
		painting = true;
		skipPaint = false;
		repaint();
		serviceRepaints();
		skipPaint = false;
		painting = false;
	}

	// Shows the off-screen buffer as it is, without rendering the screen again.
	protected void repaintFrame() {
		painting = true;
		// With skipPaint set, paint only copies the buffer, which keeps a pressed button drawn
		// straight into it.
		skipPaint = true;
		repaint();
		serviceRepaints();
		skipPaint = false;
		painting = false;
	}

	/**
	 * Draws a width x height region of a sprite strip, starting at srcX, srcY. It clips to the
	 * destination rectangle and draws the whole image shifted so that region lands in it. For srcX
	 * 48 and width 16 at x 25, the image goes to x -23, so its columns 48 to 63 show at 25 to 40.
	 * Anchor bits 8 (RIGHT), 1 (HCENTER), 32 (BOTTOM) and 2 (VCENTER) move the rectangle first. 20
	 * (TOP|LEFT) leaves it as given.
	 */
	protected void drawSprite(Image image, int srcX, int srcY, int width,
			int height, int transform, int x, int y, int anchor) {
		if (anchor != 20) {
			if ((anchor & 8) != 0) {
				x -= width;
			} else if ((anchor & 1) != 0) {
				x -= width / 2;
			}
			if ((anchor & 32) != 0) {
				y -= height;
			} else if ((anchor & 2) != 0) {
				y -= height / 2;
			}
		}
		offscreenGraphics.setClip(x, y, width, height);
		offscreenGraphics.drawImage(image, x - srcX, y - srcY, 20);
		// Restores the full clip so later full-size drawing is not cut to the sprite.
		offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Same as drawSprite with TOP|LEFT, but it takes the destination before the source region.
	 */
	protected void drawSpriteSimple(Image image, int x, int y, int srcX,
			int srcY, int width, int height) {
		drawSprite(image, srcX, srcY, width, height, 0, x, y, 20);
	}

	/**
	 * Same cropping as drawSprite, but on a given Graphics instead of the off-screen one.
	 */
	protected void drawSpriteTo(Graphics graphics, Image image, int srcX,
			int srcY, int width, int height, int transform, int x, int y,
			int anchor) {
		if (anchor != 20) {
			if ((anchor & 8) != 0) {
				x -= width;
			} else if ((anchor & 1) != 0) {
				x -= width / 2;
			}
			if ((anchor & 32) != 0) {
				y -= height;
			} else if ((anchor & 2) != 0) {
				y -= height / 2;
			}
		}
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	protected void drawSpriteSimpleTo(Graphics graphics, Image image,
			int x, int y, int srcX, int srcY, int width, int height) {
		drawSpriteTo(graphics, image, srcX, srcY, width, height, 0, x, y, 20);
	}

	/**
	 * Writes the loading text at the top of the buffer through a new Graphics and asks for a
	 * repaint that only copies the buffer. repaint does not wait here, so skipPaint stays set
	 * until the next repaintWithOverlay or repaintFrame clears it.
	 */
	public void showLoading() {
		Graphics g = this.offscreenImage.getGraphics();
		g.setColor(0, 0, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString(data.loadingText, 5, 25, 20);
		skipPaint = true;
		repaint();
	}
}
