/*
 * Entry point of a phone app that fills one shared PuzzleData from the application descriptor,
 * then hands that object to MazeScreen. At first start it shows a splash page. It then either
 * starts the game or shows UnknownUserScreen, depending on state.prepare(). The constructor must
 * run before startApp, because startApp relies on state, gameScreen and display being set. quit
 * tears everything down in a set order: stop the screen's timer, drop the references, then tell
 * the platform the app is finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ImageMaze extends MIDlet {
    PuzzleData         state         = null;
         
    MazeScreen         gameScreen;
    Display            display;
    boolean            started;

    public ImageMaze() {
        int i;        
        
        // state is created first so that its fields are filled before MazeScreen receives it.
        state = new PuzzleData(this);
        String[] arr = new String[1];
        arr[0] = getAppProperty("MIDlet-Info-URL");
        
        // The info property is read as space-separated tokens taken in this order. Once one token
        // is left, every later call returns it again. With only three tokens, thirdInfoToken,
        // fourthInfoToken and appVersion all get the third one.
        state.appId = shiftToken(arr);
        state.serverUrl = shiftToken(arr);
        state.thirdInfoToken=shiftToken(arr);
        state.fourthInfoToken=shiftToken(arr);
        state.appVersion=shiftToken(arr);
        
        state.vendor = getAppProperty("MIDlet-Vendor");
  
                
        // The array length is set by the data class. The keys are PUZZLE990 followed by the index
        // 0, 1, 2 and so on, and a key that is absent is stored as null.
        for(i = 0; i < state.puzzleProperties.length; i++) {    
            state.puzzleProperties[i] = getAppProperty("PUZZLE990" + i);
        }
        
        gameScreen = new MazeScreen(this, state);        
            
        display = Display.getDisplay(this);
    }

    /**
     * The screen is made current before the state thread and the timer start, so the first ticks
     * already draw on the visible screen.
     */
    public void startGame() {
        display.setCurrent(gameScreen);
        (new Thread(state)).start();
        gameScreen.startTimer();
    }

    public void showHelpDialog() {
        String sText;
        // Any exception while building the form is swallowed, so the current screen simply stays.
        try {
			sText = "谜题久久大世界目前包含6款益智游戏，不同类型的数独游戏和迷宫拼图游戏等已风靡欧、美、日。"
					  + "\n热爱手机益智游戏，关注示例工作室"
					  + "\n更多精彩尽在 www.brainplay.example"
	          + "\n此版本为免费体验版，wap下载: wap.brainplay.example";
			
      CommandForm cf = new CommandForm(this, sText, "游戏提示", "确定", null);
      display.setCurrent(cf.form);
		} 
        catch (Exception e) 
		{
		}
    }

    /**
     * Blocks the caller. The loop runs once, for page 2: it repaints and then sleeps 2000 ms, so
     * startApp is held up by about two seconds.
     */
    public void showSplash() {
        int i;
        
        SplashScreen splash = new SplashScreen(state, 2);
        display.setCurrent(splash);
        for(i = 2; i < 3; i++) {
            splash.page = i;  
            splash.repaint();
            try {
               if(i == 0)
                   Thread.sleep(2000);
               else if(i == 1)
                   Thread.sleep(2000);
               else if(i == 2)
                   Thread.sleep(2000);
                
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /********************************************************************************************
        Event Handlers
     *******************************************************************************************/

    /**
     * Gets called when the app starts; only does its work the first time.
     */
    public void startApp() throws MIDletStateChangeException {
        // The platform calls startApp again after a pause. This guard keeps the splash and prepare
        // from running a second time.
        if(started)
            return;
        
        showSplash();        
        // If prepare succeeds but autoStart is false, the splash stays as the current display.
        if(state.prepare()) {            
            if(state.autoStart) {
                startGame();
            }
        }        
        else {            
            // The new screen is kept in the static field UnknownUserScreen.instance before it is
            // shown.
            UnknownUserScreen.instance = new UnknownUserScreen(this);
            display.setCurrent(UnknownUserScreen.instance.screen);            
        }

        started = true;
    }

    /**
     * Called by the platform for pausing.
     */
    public void pauseApp() {        
    }

    public void idle() {
    }

    /**
     * Called by the platform when the app is destroyed.
     */
    public void destroyApp(boolean b) throws MIDletStateChangeException {
    }

    /********************************************************************************************
        Exit Procedure
     *******************************************************************************************/

    /**
     * Releases the screen and data and destroys the app.
     */
    void quit() {
        try {                        
            // destroyApp in this class is empty, so the steps after it always run.
            destroyApp(false);
            if(gameScreen != null)
            {
                // The timer is stopped before the reference is dropped, so it does not keep firing
                // on a screen that has been released.
                gameScreen.stopTimer();
                gameScreen = null;
            }            
            if(state != null)
            {
                state = null;
            }
            
            System.gc();
            notifyDestroyed();
        }
        catch(MIDletStateChangeException ex) {
        }
    }

    /**
     * Returns the first space-separated token of arr[0] and removes it from arr[0];
     * if there is no further space, returns arr[0] unchanged.
     */
     private String shiftToken(String[] arr) {
        int i;
        String result;
        
        // The test is i > 0, not i >= 0. A string that starts with a space is therefore returned
        // whole and left unchanged.
        i = arr[0].indexOf(" ");
        if(i > 0) {
            result = arr[0].substring(0, i);
            arr[0] = arr[0].substring(i+1);
        } else {
            result = arr[0];
        }
        
        return result;
    }    
}
