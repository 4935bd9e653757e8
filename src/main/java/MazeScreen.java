/*
 * Runs one maze level on a canvas. A level is parsed from text lines into a grid of cells, whose
 * three bytes hold the wall openings, the colour nibbles and the path directions, and the grid can
 * also be saved to and restored from a record store. The first paint composes a static picture of
 * the maze into a private offscreen image. After that, each move redraws only the cell left behind
 * and the player, in both that image and the base class's screen buffer. Key presses move the
 * player at once and store a direction that the timer tick repeats; the tick also counts time,
 * blinks the start and goal markers and plays the goal animation before the screen state changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MazeScreen extends PuzzleMazeCanvas {
	int stepCount, bestSteps, cellCount, cellIndex, wallTop, wallLeft, prevCol,
			prevRow, hintCount, moveCount;
	/**
	 * Images come from loadImages. The background pieces are dropped after the first paint copies
	 * them into offscreenImage2, while the player, the markers and the digit sheets stay for later
	 * redraws.
	 */
	private Image mazeBgImage, backgroundImage, playerImage, goalImage,
			goalBackImage/* 背景 under the goal marker, used for blinking */,
			startImage, startBackImage/* 背景 under the start marker */,
			levelTitleImage, levelNumberImage, sideImage, sideSenImage,
			scoreDigitsImage, timeDigitsImage, timerBackImage,
			offscreenImage2/* オフスクリーン*/;
	/**
	 * Grid positions as column and row indices. Start and player are both set from the level's
	 * first line, and the goal from its second.
	 */
	int startCol/*スタートの列*/, startRow/*スタートの行*/, goalCol/*ゴールの列*/,
			goalRow/*ゴールの行*/, playerCol, playerRow/*プレイヤーの行*/,
			mazeRows, mazeCols;
	// [row][col][0] = wall openings, [1] = colour indices, [2] = path directions
	byte[][][] mazeCells;
	/**
	 * colorTable holds one R, G, B triple per colour index named by a cell nibble, so any nibble
	 * that drawCell reads must be below colorCount. cellSize is the cell width and height in
	 * pixels, set to 5 by loadLevel and loadGame.
	 */
	int colorCount/* カラー数*/, colorTable[][], cellSize/* サイズ*/;
	/**
	 * firstMove keeps the start and goal markers blinking and the clock stopped until the first
	 * successful move. pathDirty then asks drawStartGoal to erase the markers once.
	 */
	boolean goalReached/* ゴールに達した*/= false, firstMove = true,
			pathDirty = false, blinkOn2/* 点滅*/= true,
			debugFlag = false;
	byte wallBitDefault = 0x01, wallBitZero = 0x00;
	/**
	 * Direction bits shared by the wall byte, where a set bit means that side is open, and the
	 * path byte, where it means the trail leaves the cell that way.
	 */
	static byte cellEmpty = 0x00, cellUp/* セルを上に*/= 0x01,
			cellDown/* セルを下に*/= 0x02, cellLeft/* セルを左に*/= 0x04,
			cellRight/* セルを右に */= 0x08;
	/**
	 * Pixel position of the top-left cell. Cell (col, row) is drawn at originX + col * cellSize,
	 * originY + row * cellSize; for example col 2, row 1 lands at (30, 39) with 5 px cells.
	 */
	int originX = 20, originY = 34;
	/**
	 * Draws into offscreenImage2, which holds the maze and trail without markers or timer digits,
	 * so a forceReload paint can restore it.
	 */
	Graphics offGraphics;
	/**
	 * Top-left pixels of the start and goal marker images, fixed in the first paint. lastCol and
	 * lastRow are the cell where the player was last drawn, which redrawCursor repaints on the
	 * next move.
	 */
	int startX/*スタートのx*/, startY/*スタートのy*/, goalX/*ゴールのx*/, goalY/* ゴールのy*/,
			lastCol/*最後の列*/, lastRow/*最後の行*/;
	/**
	 * pendingKey is the direction the tick repeats: 1 left, 2 right, 3 up, 4 down, and (byte)
	 * 0xff, that is -1, for none. lastKey is the last key code in the range 0 to 11.
	 */
	private byte pathColor/* パスカラー*/= 0x00, pendingKey = (byte) 0xff, lastMove = 0x00
			, lastKey/* 最後のキー*/= (byte) 0xff;
	/**
	 * ignoreKey is set on every press so the tick right after it skips the repeat, which gives one
	 * tick of delay before auto-repeat starts.
	 */
	private boolean ignoreKey = true, keyChanged;
	/**
	 * Counts ticks of the goal animation. It reaches 2 on the first tick after the goal, and the
	 * screen changes when it reaches 25.
	 */
	private int goalAnimFrame = 0;
	private boolean paused/* 一時停止*/ = false, goalFlash = false;

	public MazeScreen(ImageMaze midlet,
			PuzzleData gameData) {
		super(midlet, gameData);
		resetState();
	}

	public void resetState() {
		screenState = 0;
		levelListPressed = 0;
	}

	// 時間を描く
	protected void drawTimer() {
		short varTimeDigits[][];
		// timeDigits gives one pair of values per digit, and each pair is passed with an 8 by 14
		// size when the digit is drawn from timeDigitsImage.
		varTimeDigits = data.timeDigits(elapsedSeconds, (byte) 1);

		// While painting is set the digits are still computed but nothing is drawn that tick.
		if (painting)
			return;
		// timerBackImage is the clean background saved at 170,13 in paintMaze. Drawing it first
		// erases the previous digits before the new ones go on at 8 px spacing.
		offscreenGraphics.drawImage(timerBackImage,
				170, 13, Graphics.TOP | Graphics.LEFT);

		// Digit i goes at x = 170 + 8i, so the 40 px wide background snapshot covers five such
		// digits.
		for (int i = 0; i < varTimeDigits.length; i++)
			drawSpriteSimple(timeDigitsImage, (170 + (i * 8)), 13,
					varTimeDigits[i][0],
					varTimeDigits[i][1], 8, 14);
		repaintFrame();
	}

	/**
	 * Builds the static picture once per level when firstLoad is set, and afterwards only blits it
	 * back on forceReload. Both paths set levelReady and the two soft key labels.
	 */
	protected void paintMaze(Graphics g) {
		int initX, initY;
		if (firstLoad) {
			// init images first (before creating offscreen buffers)
			loadImages();
			// The buffer matches the canvas size. Everything drawn into it from here on becomes
			// the permanent background that later moves update.
			offscreenImage2 = Image.createImage(getWidth(),
					getHeight());
			offGraphics = offscreenImage2.getGraphics();
			offGraphics
					.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT); // 背景
			offGraphics.drawImage(mazeBgImage, 18, 32, Graphics.TOP
					| Graphics.LEFT);
			offGraphics.drawImage(levelTitleImage, 18, 7, Graphics.TOP
					| Graphics.LEFT);
			// The level number is drawn as a single 11 by 13 digit at (62, 6), so only the first
			// encoded pair is used.
			short varLevelDigits[] = data.encodeDigit(
					(data.level), (byte) 1);
			drawSpriteSimpleTo(offGraphics, levelNumberImage, 62,
					6, varLevelDigits[0], varLevelDigits[1], 11, 13);

			short varScoreDigits[][] = data.encodeNumber((data.score),
					(byte) 1);
			// The first encoded score digit goes at x = 76 and each next one 7 px further left;
			// for example, three digits span x 62 to 76.
			for (int i = 0; i < varScoreDigits.length; i++)
				drawSpriteSimpleTo(offGraphics, scoreDigitsImage, (76 - (i * 7)),
						20, varScoreDigits[i][0], varScoreDigits[i][1], 6, 9);

			offGraphics.drawImage(sideImage, 109, 6, Graphics.TOP
					| Graphics.LEFT);
			offGraphics.drawImage(sideSenImage, 210, 2, Graphics.TOP
					| Graphics.LEFT);

			// free images not needed for offscreen buffer
			mazeBgImage = null;
			backgroundImage = null;
			levelTitleImage = null;
			sideImage = null;
			sideSenImage = null;
			scoreDigitsImage = null;
			System.gc();

			initX = 0;
			initY = 0;
			// Every cell is drawn with its stored walls, colours and path, so a game restored by
			// loadGame shows its trail.
			for (int row = 0; row < mazeRows; row++) {
				for (int col = 0; col < mazeCols; col++) {
					initX = originX + (col * cellSize);
					initY = originY + (row * cellSize);
					drawCell(offGraphics, initX, initY, mazeCells[row][col][0],
							mazeCells[row][col][1],
							mazeCells[row][col][2]);
				}
			}

			// スタートの位置
			int tgtX, tgtY;
			// A start on column 0 gets a 3 px strip at originX - 3 and a marker inside the maze at
			// +5. Otherwise the marker sits 33 px left of the cell, clear of its 31 px width; for
			// example startCol 4 gives cell x 40 and marker x 7.
			if (startCol == 0) { // スタートが左の壁にある場合
				tgtX = originX + (startCol * cellSize) - 3;
				startX = originX + (startCol * cellSize) + 5;
			} else {
				tgtX = originX + (startCol * cellSize);
				startX = originX + (startCol * cellSize) - 33;
			}

			// Rows follow the same rule: row 0 opens a 3 px strip above the cell and puts the
			// marker 5 px down, while other rows raise the marker 7 px above the cell top.
			if (startRow == 0) { // スタートが上壁にある場合
				tgtY = originY + (startRow * cellSize) - 3;
				startY = originY + (startRow * cellSize) + 5;
			} else {
				tgtY = originY + (startRow * cellSize);
				startY = originY + (startRow * cellSize) - 7;
			}
			// White strips are painted only on the edge the start touches. A start on neither
			// column 0 nor row 0 gets no strip at all.
			offGraphics.setColor(255, 255, 255);
			if (startCol == 0)
				offGraphics.fillRect(tgtX, tgtY,
						3, cellSize);
			if (startRow == 0)
				offGraphics.fillRect(tgtX, tgtY, cellSize, 3);

			// ゴールの位置
			if (goalCol == 0) { // ゴールが左の壁にある場合
				tgtX = originX + (goalCol * cellSize) - 3;
				goalX = originX + (goalCol * cellSize) + 5;
			} else {
				tgtX = originX + (goalCol * cellSize);
				// Away from column 0 the goal marker starts 2 px right of the cell's left edge,
				// and away from row 0 it starts 7 px below the cell top, unlike the start marker.
				goalX = originX + (goalCol * cellSize) + 2;
			}

			if (goalRow == 0) { // ゴールが上の壁にある場合
				tgtY = originY + (goalRow * cellSize) - 3;
				goalY = originY + (goalRow * cellSize) + 5;
			} else {
				tgtY = originY + (goalRow * cellSize);
				goalY = originY + (goalRow * cellSize) + 7;
			}
			offGraphics.setColor(255, 255, 255);
			if (goalCol == 0)
				offGraphics.fillRect(tgtX, tgtY, 3,
						cellSize);
			if (goalRow == 0)
				offGraphics.fillRect(tgtX, tgtY, cellSize, 3);
			// The snapshots below are cut from the marker-free background, so drawing them later
			// erases a marker or old timer digits.
			g.drawImage(offscreenImage2, 0, 0, Graphics.TOP | Graphics.LEFT);

			// スタートとゴールの背景を保存（点滅用）
			startBackImage = createSubImage(offscreenImage2,
					startX, startY, 31, 11);
			goalBackImage = createSubImage(offscreenImage2, goalX, goalY, 29,
					11);
			timerBackImage = createSubImage(offscreenImage2, 170, 13, 40, 14);
			// The player is drawn straight to g, not into offscreenImage2, so the stored
			// background stays without the player until redrawCursor draws it there.
			g.drawImage(playerImage, originX + (playerCol * cellSize),
					(originY + (playerRow * cellSize)),
					Graphics.TOP | Graphics.LEFT);
			// Starting lastCol and lastRow on the player's cell makes the first move repaint that
			// cell.
			lastCol = playerCol;
			lastRow = playerRow;
			System.gc();
			firstLoad = false;
		} else if (forceReload) {
			// キャンバスを復元中
			g.drawImage(offscreenImage2, 0, 0, Graphics.TOP
					| Graphics.LEFT);
		}
		// onLevelKey ignores all keys until this is set by a paint.
		levelReady = true;
		setSoftKey(SOFTKEY_LEFT, "菜单");
		setSoftKey(SOFTKEY_RIGHT, "保存");
	}

	protected void prepareLevel() {
	}

	protected void onStop() {
		// Blocks key handling in onLevelKey until the next paint sets levelReady again.
		levelReady = false;
	}

	/**
	 * Record layout, which loadGame must read in the same order: level, points, score,
	 * colour count, three ints per colour, rows, cols, three bytes per cell, player col and row,
	 * elapsedSeconds, firstMove and goalReached flags, start and goal as ints, pathColor, the level's
	 * row in the list.
	 */
	public void saveGame() {
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		RecordStore recordStore = null;
		try {
			// シリアライズデータをバイト配列ストリームに書き込む
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			// Single-byte fields keep only their low 8 bits and loadGame reads them signed. Level,
			// sizes, positions, pathColor and currentRow must stay within 0 to 127 to come back
			// unchanged; for example 130 reads back as -126.
			dos.writeByte(data.level);
			dos.writeInt(data.points);
			dos.writeInt(data.score);
			dos.writeByte(colorCount);
			for (int i = 0; i < colorCount; i++) {
				dos.writeInt(colorTable[i][0]);
				dos.writeInt(colorTable[i][1]);
				dos.writeInt(colorTable[i][2]);
			}
			dos.writeByte(mazeRows);
			dos.writeByte(mazeCols);
			for (int row = 0; row < mazeRows; row++) {
				for (int col = 0; col < mazeCols; col++) {
					dos.writeByte(mazeCells[row][col][0]);
					dos.writeByte(mazeCells[row][col][1]);
					dos.writeByte(mazeCells[row][col][2]);
				}
			}
			dos.writeByte(playerCol);
			dos.writeByte(playerRow);
			dos.writeInt(elapsedSeconds);
			if (firstMove)
				dos.writeByte(1);
			else
				dos.writeByte(0);
			if (goalReached)
				dos.writeByte(1);
			else
				dos.writeByte(0);
			dos.writeInt(startCol);
			dos.writeInt(startRow);
			dos.writeInt(goalCol);
			dos.writeInt(goalRow);
			dos.writeByte(pathColor);
			dos.writeByte(currentRow);
			// cellSize is set to 5 here as in loadLevel and loadGame; it is not part of the
			// record.
			cellSize = 5;

			// バイト配列を記録ストアに書き込む
			byte buffer[] = bos.toByteArray();
			// Opening with true creates the store on first save. Once the store holds a record,
			// record 1 is overwritten; otherwise a new record is added.
			recordStore = RecordStore.openRecordStore("scratchpad3",
					true);
			dos.close();
			bos.close();
			if (recordStore.getNumRecords() < 1)
				recordStore.addRecord(buffer, 0, buffer.length);
			else
				recordStore.setRecord(1, buffer, 0, buffer.length);
			recordStore.closeRecordStore();
			// Set only after the record is written. Any failure above skips it and is otherwise
			// silent.
			hasSavedProgress = true;
		} catch (Exception e) {
			try {
				if (dos != null) {
					dos.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
		bos = null;
		dos = null;
		recordStore = null;
		System.gc();
	}

	/**
	 * Reads the record in saveGame's order. Returns false if the store or record is missing, if
	 * the level byte is 0 or less, or if any read fails; fields read before a failure keep their
	 * new values.
	 */
	protected boolean loadGame() {
		RecordStore recordStore = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			// バイト配列をレコードから復元
			recordStore = RecordStore.openRecordStore("scratchpad3",
					false);
			if (recordStore.getNumRecords() <= 0) {
				recordStore.closeRecordStore();
				return false;
			}
			byte buffer[] = recordStore
					.getRecord(1);
			bis = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bis);
			data.level = dis.readByte();
			// A level of 0 or below counts as no saved game.
			if (data.level <= 0) {
				dis.close();
				recordStore.closeRecordStore();
				return false;
			}
			data.points = dis.readInt();
			data.score = dis.readInt();
			colorCount = dis.readByte();
			colorTable = new int[colorCount][3];
			for (int i = 0; i < colorCount; i++) {
				colorTable[i][0] = dis.readInt();
				colorTable[i][1] = dis.readInt();
				colorTable[i][2] = dis.readInt();
			}
			mazeRows = dis.readByte();
			mazeCols = dis.readByte();
			mazeCells = new byte[mazeRows][mazeCols][3];
			for (int row = 0; row < mazeRows; row++) {
				for (int col = 0; col < mazeCols; col++) {
					mazeCells[row][col][0] = dis.readByte();
					mazeCells[row][col][1] = dis.readByte();
					mazeCells[row][col][2] = dis.readByte();
				}
			}
			playerCol = dis.readByte();
			playerRow = dis.readByte();
			elapsedSeconds = dis.readInt();
			if (dis.readByte() == 1)
				firstMove = true;
			else
				firstMove = false;
			if (dis.readByte() == 1)
				goalReached = true;
			else
				goalReached = false;
			startCol = dis.readInt();
			startRow = dis.readInt();
			goalCol = dis.readInt();
			goalRow = dis.readInt();
			pathColor = dis.readByte();
			currentRow = dis.readByte();
			// After a full read, firstLoad makes the next paintMaze rebuild the background from
			// the restored cells, using freshly loaded images.
			cellSize = 5;
			blinkOn2 = true;
			tick = 0;
			firstLoad = true;
			loadImages();
			dis.close();
			bis.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				if (dis != null) {
					dis.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
			return false;
		}
	}

	protected void resetLevelHelper() {
	}

	protected boolean checkGoal() {
		return checkGoalReached();
	}

	/**
	 * Ignores keys after the goal and until levelReady is set. Releasing the left soft key opens
	 * the menu overlay (state 5), releasing the right one opens the save prompt (state 6) unless
	 * isSameSecond holds, and releasing any other key checks for the goal. Every release stops the
	 * repeating move, and a press moves at once through handleInput.
	 */
	public void onLevelKey(int keyType,
			int key) {
		if (goalReached)
			return;

		if (levelReady)
			if (keyType == KEY_RELEASE) {
				if (key == SOFTKEY_LEFT) {
					loadMenuImages();
					screenState = 5;
					menuSelection = 1;
					mode = 1;
					lastTimeKey = currentTimeKey();
					repaintWithOverlay();
				} else if (key == SOFTKEY_RIGHT) {
					if (!isSameSecond()) {
						screenState = 6;
						mode = 2;
						repaintWithOverlay();
					}
				} else
					checkGoalReached();
				// cancel the repeating key
				pendingKey = (byte) 0xff;
			} else if (keyType == KEY_PRESS) {
				// Set before handleInput so the next tick does not repeat the move just made.
				ignoreKey = true;
				handleInput(key);
			}
	}

	protected void drawGame(Graphics g) {
		
	}

	/**
	 * Acts only in state 4. Each call advances the clock and the blink, draws the timer and
	 * markers, runs the goal animation, and, unless the animation returned early, repeats the held
	 * direction.
	 */
	protected void updateGame() {
		if (screenState == 4) {
			// The clock adds one second every 5 ticks once the player has moved, stops at the goal
			// and never goes past 3600.
			if ((tick % 5 == 0) && (!firstMove) && (goalReached == false)
					&& (screenState != 14) && (elapsedSeconds < 3600))
				elapsedSeconds++;
			// blinkOn2 flips on every even tick, so each blink phase lasts two ticks.
			if ((tick % 2 == 0) && (blinkOn2 == true))
				blinkOn2 = false;
			else if (tick % 2 == 0)
				blinkOn2 = true;

			if (!firstLoad) {
				// 時間を描く
				drawTimer();

				// スタートゴールを描く（スタート前）
				drawStartGoal();

				// ゴール達成アニメーション
				if (goalAnimFrame == 0)
				{
					// On the first tick after the goal the goal icon is loaded and drawn at its
					// marker position. A load failure is ignored and the animation still runs.
					if (goalReached) {
						goalAnimFrame++;
						try {
							goalImage = data
									.loadImage("meiro_icon_goal.png");
							offscreenGraphics.drawImage(goalImage,
									goalX, goalY, Graphics.TOP
									| Graphics.LEFT);
							repaint();
						} catch (Exception localException) {
						}
					}
				}
				// Each tick before frame 25 returns here, so no move is repeated during the
				// animation. The frame runs 0, 2, 3 ... 25, and the state changes on the 25th tick
				// after the goal.
				if ((goalAnimFrame < 25) && (goalReached)) {
					goalAnimFrame++;
					return;
				} else if ((goalAnimFrame == 25) && (goalReached)) {
					goalAnimFrame = 0;
					goalFlash = false;
					// Online, the level's row in data.levels gets status "2" and the screen goes
					// to state 11; offline it goes to state 10.
					if (data.online) {
						data.levels[(currentRow - 1)][1] = "2";
						screenState = 11;

					} else {
						screenState = 10;
					}
					choiceIndex = 0;
					repaint();
					goalReached = false;
				}
			}
			
			// pendingKey is a byte, so this is always true
			if (pendingKey != 255)
			{
				// The first tick after a press only clears ignoreKey. Later ticks repeat the move
				// while pendingKey holds 1 to 4, and the -1 left by a release matches no case.
				if (ignoreKey) {
					ignoreKey = false;
				} else
					switch (pendingKey) {
					case 1:
						moveLeft();
						break;
					case 2:
						moveRight();
						break;
					case 3:
						moveUp();
						break;
					case 4:
						moveDown();
						break;
					default:
						break;
					}
			}
		}
	}

	protected void onTimerTick() {
		tick++;
		// updateGame runs only in states outside this list. State 2 instead advances noticeOffset
		// every 5 ticks and wraps it to 0 past noticeSteps.
		if ((screenState != 14) && (screenState != 0)
				&& (screenState != 1)
				&& (screenState != 2)
				&& (screenState != 3)
				&& (screenState != 12)
				&& (screenState != 10) &&
						(screenState != 11)
				&& (screenState != 13))
			updateGame();
		else if ((screenState == 2) && (tick % 5 == 0)) {
			noticeOffset++;
			if (noticeOffset > data.noticeSteps)
				noticeOffset = 0;
			drawTitleBar();
		}
		// Wrapping keeps tick small: after 999 and 1000, the next value handled is 2.
		if (tick == 1000)
			tick = 1;
	}

	private Image createSubImage(Image src, int x, int y,
			int w, int h) {
		// Copies the w by h area at (x, y) of src into a new mutable image, for example the 40 by
		// 14 area behind the timer.
		Image result = Image.createImage(w, h);
		Graphics graphics = result.getGraphics();
		drawSpriteSimpleTo(graphics, src, 0, 0, x, y, w, h);
		return result;
	}

	// 押されたキーを処理する
	private void handleInput(int key) {
		if ((key >= 0) && (key <= 11)) {
			if (lastKey != (byte) 0xff && lastKey != key)
				keyChanged = true;
			else
				keyChanged = false;
		}
		// The first matching direction wins. It becomes the repeat direction even when a wall
		// blocks the move.
		if (isKeyPressed(key, Canvas.LEFT))
			{
			pendingKey = 1;
			moveLeft();
		} else if (isKeyPressed(key, Canvas.RIGHT)) {
			pendingKey = 2;
			moveRight();
		} else if (isKeyPressed(key, Canvas.UP)) {
			pendingKey = 3;
			moveUp();
		} else if (isKeyPressed(key, Canvas.DOWN)) {
			pendingKey = 4;
			moveDown();
		} else if (isKeyPressed(key, Canvas.FIRE)) {
		}

		if ((key >= 0) && (key <= 11)) {
			lastKey = (byte) key;
		}
	}

	// fills a cell with its path colour (or base colour) and draws its closed walls
	private void drawCell(Graphics g,
			int x, int y, byte wallMask, byte colors,
			byte pathBits) {
		int xp = 0;
		// Cells with any path bits use the high nibble of the colour byte and other cells the low
		// one; for example colour byte 0x31 picks index 3 on the trail and index 1 off it.
		if (pathBits != 0) {
			int colorIndex = (colors >> 4) & 0x0f;
			// RGBを取得
			g.setColor(colorTable[colorIndex][0], colorTable[colorIndex][1],
					colorTable[colorIndex][2]);
		} else {
			int colorIndex = (colors & 0x0f);
			g.setColor(colorTable[colorIndex][0], colorTable[colorIndex][1],
					colorTable[colorIndex][2]);
		}
		g.fillRect(x, y, cellSize, cellSize);
		g.setColor(80, 80, 80);// 壁の色
		// a set bit in wallMask means that side is open
		if ((wallMask & 0x01) == 0x00) { // Draw up wall
			g.drawLine(x, y, x + (cellSize - 1), y);
		}
		if ((wallMask & 0x02) == 0x00) { // Draw down wall
			g.drawLine(x, y + (cellSize - 1), x + (cellSize - 1),
					y + (cellSize - 1));
		}
		if ((wallMask & 0x04) == 0x00) { // Draw left wall
			g.drawLine(x, y, x, y + (cellSize - 1));
		}
		if ((wallMask & 0x08) == 0x00) { // Draw right wall
			// Walls are the cell's own edge pixels. With 5 px cells at x = 20, the right wall is x
			// = 24 and the neighbour's left wall is x = 25, so two closed sides make a 2 px wall.
			g.drawLine(x + (cellSize - 1), y, x + (cellSize - 1), y
					+ (cellSize - 1));
		}
	}

	// redraws the previous cell and the player at its new position
	private void redrawCursor() {
		int initX, initY;

		// Both buffers get the same update, which keeps the screen buffer and the stored
		// background in step.
		initX = originX + (lastCol * cellSize);
		initY = originY + (lastRow * cellSize);
		drawCell(offscreenGraphics, initX, initY,
				mazeCells[lastRow][lastCol][0], mazeCells[lastRow][lastCol][1],
				mazeCells[lastRow][lastCol][2]);
		drawCell(offGraphics, initX, initY, mazeCells[lastRow][lastCol][0],
				mazeCells[lastRow][lastCol][1], mazeCells[lastRow][lastCol][2]);

		// 新しい行と列に画像を描画する
		offscreenGraphics.drawImage(playerImage, originX + (playerCol
				* cellSize), (originY + (playerRow * cellSize)),
				Graphics.TOP | Graphics.LEFT);
		offGraphics.drawImage(playerImage, originX + (playerCol * cellSize),
				(originY + (playerRow * cellSize)), Graphics.TOP
						| Graphics.LEFT);
		lastCol = playerCol;
		lastRow = playerRow;
		System.gc();
	}

	// blinks the start and goal markers until the first move
	private void drawStartGoal() {
		if (firstMove) {
			if (blinkOn2)
			{
				offscreenGraphics.drawImage(startImage,
						startX,
						startY, Graphics.TOP | Graphics.LEFT);// スタートアイコン描画
				offscreenGraphics.drawImage(goalImage, goalX, goalY,
						Graphics.TOP | Graphics.LEFT);// ゴールを描画
			} else {
				offscreenGraphics.drawImage(startBackImage, startX,
						startY, Graphics.TOP | Graphics.LEFT);
				offscreenGraphics.drawImage(goalBackImage, goalX,
						goalY, Graphics.TOP | Graphics.LEFT);
			}
		} else if (pathDirty) {
			// After the first move one pass erases both markers, and clearing pathDirty stops
			// further erasing.
			offscreenGraphics.drawImage(startBackImage, startX,
					startY, Graphics.TOP | Graphics.LEFT);
			offscreenGraphics.drawImage(goalBackImage, goalX,
					goalY, Graphics.TOP | Graphics.LEFT);
			pathDirty = false;
		}
	}

	/**
	 * Fills the level from the lines that data.fetchQuestion writes into line, in this order:
	 * start col and row, goal col and row, colour count, one R G B line per colour, rows and cols,
	 * one skipped line, then one line per maze row. Any parse or index error, including more than
	 * 60 lines, returns "error".
	 */
	public String parseLevel() {
		int spaceIdx;
		int Y = 0; // current line
		int X = 0;
		String line[] = new String[60];
		String ret = "OK";
		try {
			ret = data.fetchQuestion(currentRow, line);
			if (ret.equals("OK")) {
				// スタートの位置
				spaceIdx = line[Y].indexOf(" ");
				X = Integer.parseInt(line[Y].substring(0,
						spaceIdx).trim());
				// The player starts on the start cell. Both position lines give the column first
				// and then the row, split at the first space.
				playerCol = startCol = X;
				playerRow = startRow = Integer.parseInt(line[Y].substring(
						spaceIdx).trim());
				Y++;
				// ゴールの位置
				spaceIdx = line[Y].indexOf(" ");
				X = Integer.parseInt(line[Y].substring(0,
						spaceIdx).trim());
				goalCol = X;
				goalRow = Integer.parseInt(line[Y].substring(
						spaceIdx).trim());
				Y++;

				// 使用するカラー数
				colorCount = Integer.parseInt(line[Y++].trim());

				// 各色（RGB）の割り当て
				colorTable = new int[colorCount][3];

				// The first three space-separated numbers on each colour line become R, G and B.
				// The line is used up token by token until it is empty.
				for (int i = 0; i < colorCount; i++) {
					int rgbIndex = 0;
					while (!line[Y].trim()
					.equals("")) {
						spaceIdx = line[Y].indexOf(" ");
						if (spaceIdx > 0) {
							if (rgbIndex < 3) {
								colorTable[i][rgbIndex++] = Integer
										.parseInt((line[Y]
												.substring(0, spaceIdx)));
							} else
								rgbIndex = 0;
							line[Y] = line[Y].substring(
									spaceIdx).trim();
						} else {
							if (rgbIndex < 3)
								colorTable[i][rgbIndex++] = Integer
										.parseInt(line[Y].trim());
							else
								rgbIndex = 0;
							line[Y] = "";
						}
					}
					Y++;
				}
				spaceIdx = line[Y].indexOf(" ");
				mazeRows = Integer.parseInt(
						line[Y].substring(0, spaceIdx).trim()); // 全部行数
				mazeCols = Integer.parseInt(
						line[Y].substring(spaceIdx).trim()); // 最大桁数
				// Only the wall and colour bytes come from the text, so path bytes start at 0.
				mazeCells = new byte[mazeRows][mazeCols][3];
				Y++;
				// The line after the size line is skipped.
				Y++;
				// two letters per cell: walls, colours
				for (int row = 0; row < mazeRows; row++) {
					for (int col = 0; col < mazeCols; col++) {
						// Each letter stores its offset from 'A'. For example 'P' gives 15, with
						// all four sides open, and 'B' gives colour byte 1, meaning base colour 1
						// with no path colour.
						mazeCells[row][col][0] = (byte) ((line[Y]
								.charAt(col * 2)) - 'A');
						mazeCells[row][col][1] = (byte) ((line[Y]
								.charAt(((col * 2) + 1))) - 'A');
					}
					Y++;
				}
				line = null;
				System.gc();
			}
		} catch (Exception e) {
			ret = "error";
		}
		return ret;
	}

	private boolean checkGoalReached() {
		// Sets goalReached when the player stands on the goal cell. That blocks every move and
		// starts the goal animation in updateGame.
		if ((playerCol == goalCol)
				&& (playerRow == goalRow)) {
			goalReached = true;
			return true;
		}
		return false;
	}

	public void loadImages() {
		// Called by loadLevel, loadGame and the first paint, and each call replaces all eleven
		// images.
		mazeBgImage = data.loadImage("meiro_pzlbg.png");
		backgroundImage = data
				.loadImage("meiro_bg.png");// メイン背景
		playerImage = data.loadImage("meiro_icon2.png");// 駒
		goalImage = data.loadImage("meiro_icon_goal.png");// ゴール
		startImage = data.loadImage("meiro_icon_start.png");// スタート
		levelTitleImage = data.loadImage("level_seikai.png");
		levelNumberImage = data.loadImage("level1-5.png");
		sideImage = data.loadImage("utyujin.png");
		sideSenImage = data
				.loadImage("meiro_utyusen.png");
		scoreDigitsImage = data.loadImage("seikai0-9.png");
		timeDigitsImage = data.loadImage("time0-9.png");
	}

	/**
	 * Moves one cell left if the left side is open and the player is not on column 0, and returns
	 * false with nothing changed otherwise. The cell being left records the exit in its path bits
	 * and stores pathColor in its high nibble.
	 */
	private boolean moveLeft() {
		if (goalReached)
			return false;
		if ((playerCol > 0)
				&& ((mazeCells[playerRow][playerCol][0] & cellLeft) == cellLeft)) {
			if (mazeCells[playerRow][playerCol][2] == cellEmpty)
				mazeCells[playerRow][playerCol][2] = cellLeft;
			else
				mazeCells[playerRow][playerCol][2] |= cellLeft;
			// A non-zero colour byte sets pathColor and a non-zero high nibble overrides it: 0x02
			// gives 2, 0x32 gives 3, and 0x00 leaves pathColor as it was.
			if (0 != (mazeCells[playerRow][playerCol][1] << 4))
				pathColor = mazeCells[playerRow][playerCol][1];
			if (0 != (mazeCells[playerRow][playerCol][1] >> 4))
				pathColor = (byte) (mazeCells[playerRow][playerCol][1] >> 4);

			// stepping back onto the path erases it
			if (((mazeCells[playerRow][playerCol - 1][2] & cellRight) == cellRight)) {
				mazeCells[playerRow][playerCol][2] = cellEmpty;
				// On a backtrack the cell being left loses its path bits. A plain cell takes back
				// the colour of the trail it rejoins, and a coloured cell resets pathColor to 0.
				if (0 == (mazeCells[playerRow][playerCol][1] << 4))
					pathColor = (byte) (mazeCells[playerRow][playerCol - 1][1] >> 4);
				else
					pathColor = 0;
			}

			// Keeps the base colour in the low nibble and puts pathColor in the high one; for
			// example 0x01 with pathColor 3 becomes 0x31.
			mazeCells[playerRow][playerCol][1] &= 0x00f;
			mazeCells[playerRow][playerCol][1] |= (pathColor << 4);
			if (playerCol > 0)
				playerCol--;
			// The first move starts the clock and has drawStartGoal clear the markers once.
			if (firstMove) {
				firstMove = false;
				pathDirty = true;
			}
			lastMove = cellLeft;
			redrawCursor();
			return true;
		}
		return false;
	}

	private boolean moveRight() {
		if (goalReached)
			return false;
		// playerCol < mazeCols holds for any cell in the grid. An open right side on the last
		// column still marks the path and returns true, but leaves the player in place.
		if ((playerCol < mazeCols)
				&& ((mazeCells[playerRow][playerCol][0] & cellRight) == cellRight)) {
			if (mazeCells[playerRow][playerCol][2] == cellEmpty)
				mazeCells[playerRow][playerCol][2] = cellRight;
			else
				mazeCells[playerRow][playerCol][2] |= cellRight;
			if (0 != (mazeCells[playerRow][playerCol][1] << 4))
				pathColor = mazeCells[playerRow][playerCol][1];
			if (0 != (mazeCells[playerRow][playerCol][1] >> 4))
				pathColor = (byte) (mazeCells[playerRow][playerCol][1] >> 4);

			// stepping back onto the path erases it
			if ((playerCol + 1 < mazeCols)
					&& ((mazeCells[playerRow][playerCol + 1][2] & cellLeft) == cellLeft)) {
				mazeCells[playerRow][playerCol][2] = cellEmpty;
				if (0 == (mazeCells[playerRow][playerCol][1] << 4))
					pathColor = (byte) (mazeCells[playerRow][playerCol + 1][1] >> 4);
				else
					pathColor = 0;
			}

			mazeCells[playerRow][playerCol][1] &= 0x00f;
			mazeCells[playerRow][playerCol][1] |= (pathColor << 4);

			if (playerCol + 1 < mazeCols)
				playerCol++;
			if (firstMove) {
				firstMove = false;
				pathDirty = true;
			}
			lastMove = cellRight;
			redrawCursor();
			return true;
		}
		return false;
	}

	private boolean moveDown() {
		if (goalReached)
			return false;
		// Follows the same steps as moveRight, downward. On the last row an open bottom side marks
		// the path without moving the player.
		if ((playerRow < mazeRows)
				&& ((mazeCells[playerRow][playerCol][0] & cellDown) == cellDown)) {
			if (mazeCells[playerRow][playerCol][2] == cellEmpty)
				mazeCells[playerRow][playerCol][2] = cellDown;
			else
				mazeCells[playerRow][playerCol][2] |= cellDown;
			if (0 != (mazeCells[playerRow][playerCol][1] << 4))
				pathColor = mazeCells[playerRow][playerCol][1];
			if (0 != (mazeCells[playerRow][playerCol][1] >> 4))
				pathColor = (byte) (mazeCells[playerRow][playerCol][1] >> 4);

			// stepping back onto the path erases it
			if ((playerRow + 1 < mazeRows)
					&& ((mazeCells[playerRow + 1][playerCol][2] & cellUp) == cellUp)) {
				mazeCells[playerRow][playerCol][2] = cellEmpty;
				if (0 == (mazeCells[playerRow][playerCol][1] << 4))
					pathColor = (byte) (mazeCells[playerRow + 1][playerCol][1] >> 4);
				else
					pathColor = 0;
			}

			mazeCells[playerRow][playerCol][1] &= 0x00f;
			mazeCells[playerRow][playerCol][1] |= (pathColor << 4);

			if (playerRow + 1 < mazeRows)
				playerRow++;
			if (firstMove) {
				firstMove = false;
				pathDirty = true;
			}
			lastMove = cellDown;
			redrawCursor();
			return true;
		}
		return false;
	}

	private boolean moveUp() {
		if (goalReached)
			return false;
		// Mirror of moveLeft upward: on row 0 the move is refused before anything changes.
		if ((playerRow > 0)
				&& ((mazeCells[playerRow][playerCol][0] & cellUp) == cellUp)) {
			if (mazeCells[playerRow][playerCol][2] == cellEmpty)
				mazeCells[playerRow][playerCol][2] = cellUp;
			else
				mazeCells[playerRow][playerCol][2] |= cellUp;
			if (0 != (mazeCells[playerRow][playerCol][1] << 4))
				pathColor = mazeCells[playerRow][playerCol][1];
			if (0 != (mazeCells[playerRow][playerCol][1] >> 4))
				pathColor = (byte) (mazeCells[playerRow][playerCol][1] >> 4);

			// stepping back onto the path erases it
			if (((mazeCells[playerRow - 1][playerCol][2] & cellDown) == cellDown)) {
				mazeCells[playerRow][playerCol][2] = cellEmpty;
				if (0 == (mazeCells[playerRow][playerCol][1] << 4))
					pathColor = (byte) (mazeCells[playerRow - 1][playerCol][1] >> 4);
				else
					pathColor = 0;
			}
			mazeCells[playerRow][playerCol][1] &= 0x00f;
			mazeCells[playerRow][playerCol][1] |= (pathColor << 4);

			if (playerRow > 0)
				playerRow--;

			if (firstMove) {
				firstMove = false;
				pathDirty = true;
			}

			lastMove = cellUp;
			redrawCursor();
			return true;
		}
		return false;
	}

	/**
	 * Parses the level, then on success loads the images and resets the player, clock and path.
	 * The result is "OK" or the error string from parsing.
	 */
	public String loadLevel() {
		String ret = "OK";
		cellSize = 5;
		try {
			ret = parseLevel();
			if (ret.equals("OK")) {
				loadImages();
				resetLevel();
			}
		} catch (Exception e) {
			ret = "error";
		}
		return ret;
	}

	/**
	 * Clears only the path bits. The high colour nibbles stay, but drawCell ignores them while a
	 * cell has no path.
	 */
	public void resetLevel() {
		playerCol = startCol;
		playerRow = startRow;
		goalReached = false;
		firstMove = true;
		blinkOn2 = true;
		elapsedSeconds = 0;
		tick = 0;

		for (int row = 0; row < mazeRows; row++) {
			for (int col = 0; col < mazeCols; col++) {
				mazeCells[row][col][2] = 0;
			}
		}
	}
}
