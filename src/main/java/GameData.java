/*
 * Holds the game's settings, level table and logged-in account, and does the log-in and answer
 * exchanges with the puzzle server. prepare builds the level table that sendAnswer later reads,
 * once puzzleProperties and userId are set. run logs in and fills the account fields, and
 * sendAnswer posts a solved level. Both send one form POST through request, which reads the reply
 * as lines with readLine. run turns a failure into setResult, which shows an AlertDialog reporting
 * to the game screen, while sendAnswer leaves errors to its caller.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's settings, level table and account, and the talk with the puzzle server that
 * PuzzleData does not do itself.
 */
public class GameData implements Runnable {
    public ImageMaze   midlet;
    public String      appId, serverUrl, thirdInfoToken, fourthInfoToken, appVersion, vendor;
    public String[]    puzzleProperties = new String[10];
    public String      userId;
    // one row per level: 0 qid, 1 status, 2 level 1-5, 3 value, 4 time, 5 name, 6 description
    public String[][]  levels;
    /**
     * False only while sendAnswer waits on the server; its finally sets it back to true on every
     * path.
     */
    public boolean     busy = true;
    public boolean     autoStart, ready, online, useCarrier, newRecord, errorShown, networkActive;
    public int         networkTimer, retryCount, savedLevel, level, score, points;
    public int         playerGold, goldGot, goldValue, rankingValue, questionValue, questionTime;
    public int         loadTicks, noticeSteps;
    public String      notice = "", loadingText = "读取中...", userName, password;
    public String[]    questionHeader;
    public AlertDialog failureDialog, userDialog;

    public GameData(ImageMaze game) {
        midlet = game;
    }

    protected void initCarrier() {
    }

    /**
     * Builds the level table from the JAD rows. Returns false when the user has no id; otherwise
     * shows the game tip, whose command starts the game.
     */
    public boolean prepare() {
        Vector rows = new Vector();
        int i;

        initCarrier();
        // Each filled slot is cut into at most seven fields, so commas in a description stay in
        // field 6; null and empty slots are skipped.
        for(i = 0; i < puzzleProperties.length; i++) {
            if(puzzleProperties[i] != null && !puzzleProperties[i].equals("")) {
                rows.addElement(split(puzzleProperties[i], ',', 7));
            }
        }
        levels = new String[rows.size()][];
        rows.copyInto(levels);

        // Without a userId the tip is not shown and prepare returns false.
        useCarrier = (userId != null) && !userId.equals("");
        if(!useCarrier)
            return false;
        midlet.showHelpDialog();
        return true;
    }

    /**
     * Logs in: the answer gives the user name, the password, the player's gold and the notice
     * scrolled on the title bar.
     */
    public void run() {
        try {
            networkActive = true;
            // Exactly five lines are read, and a shorter reply gives empty strings for the rest. A
            // missing gold number then fails parseInt and shows the communication failure.
            String[] lines = request("uget.php", "uid=" + userId + "&appid=" + appId + "&appver=" + appVersion, 5);
            if(lines[0].equals("OK")) {
                userName = lines[1];
                password = lines[2];
                playerGold = Integer.parseInt(lines[3]);
                notice = lines[4];
                // This is the ceiling of (240 + notice width) / 20, got by adding 19 before the
                // division: a 100 px notice gives 359 / 20 = 17.
                noticeSteps = (240 + Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                        .stringWidth(notice) + 19) / 20;
                online = true;
                ready = true;
            } else if(lines[0].equals("AUTH_NG")) {
                setResult(5);
            } else {
                setResult(1);
            }
        }
        catch(Exception ex) {
            setResult(1);
        }
        finally {
            // Cleared only after setResult has shown its dialog, on every path.
            networkActive = false;
        }
    }

    /**
     * Sends the answer to level index, solved in seconds. The Vector holds the status, then on
     * "OK" the gold got, the player's gold after it and the ranking.
     */
    public Vector sendAnswer(int index, int seconds) throws Exception {
        Vector result = new Vector();

        // There is no catch, so request errors reach the caller once finally has reset the flags.
        busy = false;
        try {
            networkActive = true;
            networkTimer = 0;
            // index counts from 1, so level 1 sends the qid of row 0.
            String[] lines = request("aset.php", "uid=" + userId + "&appid=" + appId + "&qid=" + levels[index-1][0]
                    + "&time=" + seconds + "&appver=" + appVersion, 4);
            for(int i = 0; i < lines.length; i++) {
                result.addElement(lines[i]);
            }
            return result;
        }
        finally {
            networkActive = false;
            networkTimer = 0;
            busy = true;
        }
    }

    // POSTs postString to serverUrl + page and returns the first count lines of the answer
    private String[] request(String page, String postString, int count) throws Exception {
        // One connection per call, closed in finally even when sending or reading throws; pos
        // carries readLine's position from each line to the next.
        HttpRequest urlStream = null;
        try {
            urlStream = new HttpRequest(serverUrl + page, postString);
            urlStream.send();
            byte[] data = urlStream.getData();
            int[] pos = new int[1];
            String[] lines = new String[count];
            for(int i = 0; i < count; i++) {
                lines[i] = readLine(data, pos, data.length).trim();
            }
            return lines;
        }
        finally {
            if(urlStream != null) {
                urlStream.close();
            }
        }
    }

    /**
     * Shows the message for code: 1 communication failed, 3 user not identified, 4 puzzle not
     * found, 5 authentication refused.
     */
    public void setResult(int code) {
        AlertDialog dialog;

        if(code == 1) {
            dialog = failureDialog = new AlertDialog(midlet.display, "通信失败");
            dialog.setText("\n\n\n网络通信失败\n请稍后重试！");
        } else if(code == 4) {
            dialog = new AlertDialog(midlet.display, "谜题不存在");
            dialog.setText("\n\n\n服务器上没有这个谜题");
        } else {
            if(UnknownUserScreen.instance == null) {
                UnknownUserScreen.instance = new UnknownUserScreen(midlet);
            }
            if(code == 3) {
                dialog = userDialog = new AlertDialog(midlet.display, "无法识别用户");
                dialog.setText("\n\n\n无法识别您的用户信息");
            } else {
                dialog = userDialog = new AlertDialog(midlet.display, "认证失败");
                dialog.setText("\n\n\n用户认证被拒绝");
            }
        }
        dialog.setListener(midlet.gameScreen);
        dialog.show();
    }

    public Image loadImage(String name) {
        try {
            return Image.createImage(getClass().getResourceAsStream("/" + name));
        }
        catch(IOException ex) {
            return null;
        }
    }

    /**
     * Returns the UTF-8 text from pos[0] to the next '\n', without a '\r' before it, and moves
     * pos[0] past the '\n'. At the end of data it returns what is left.
     */
    public String readLine(byte[] data, int[] pos, int length) throws UnsupportedEncodingException {
        // end stops at '\n' or at length. pos[0] skips the '\n' only when one was found, so past
        // the end every call returns "" and pos[0] stays at length.
        int start = pos[0];
        int end = start;

        while(end < length && data[end] != '\n') {
            end++;
        }
        pos[0] = (end < length) ? end + 1 : end;
        // The end > start test keeps an empty line from looking back before start.
        if(end > start && data[end - 1] == '\r') {
            end--;
        }
        return new String(data, start, end - start, "UTF-8");
    }

    public String[] parseHeader(String line) {
        // There is no limit on fields: "101 x" gives "101" and "x", and two adjacent spaces give
        // an empty field.
        return split(line, ' ', 0);
    }

    /**
     * One frame of a 1-5 strip: 15 px wide for type 0, 11 px for type 1.
     */
    public short[] encodeDigit(int number, byte type) {
        short[] result = new short[2];
        // Frames lie side by side along x: 3 with type 0 gives 30, and 5 with type 1 gives 44.
        result[0] = (short) ((number - 1) * ((type == 0) ? 15 : 11));
        result[1] = 0;
        return result;
    }

    // the fields of str between sep; with max > 0 the last of max fields keeps the rest
    private static String[] split(String str, char sep, int max) {
        Vector fields = new Vector();
        int i;

        // With max 7 the loop stops after six fields and the rest goes whole into the seventh:
        // split("a,b,c", ',', 2) gives "a" and "b,c". With max 0 every separator cuts.
        while((i = str.indexOf(sep)) >= 0 && (max <= 0 || fields.size() < max - 1)) {
            fields.addElement(str.substring(0, i));
            str = str.substring(i + 1);
        }
        fields.addElement(str);
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
