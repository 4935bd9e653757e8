/**
 * Holds the puzzle's 9×9 grid and its solution, plus a progress value that rises in steps of 10,
 * 20, 25 and 30 while a question downloads. Most helpers split a number into decimal digits. Each
 * digit becomes a pair: column 0 is the digit times a step chosen by style, and column 1 is always
 * 0. fetchQuestion sends a request built from inherited GameData fields, fills a caller-supplied
 * line array from the reply, and sets networkActive, networkTimer and busy around the request.
 * initCarrier overrides a GameData hook to set userId.
 */
public class PuzzleData extends GameData {
    public int[][]     grid     = new int[9][9];
    public int[][]     solution = new int[9][9];
    public int         progress;

    public PuzzleData(ImageMaze game) {
    	super(game);
    }
    
    /**
     * Row 1 gives 0 and row 2 gives 18. Row 0 gives -18.
     */
    public short rowOffset(byte row) {
        return (short) ((row - 1) * 18);
    }

    /**
     * Digits keep their order. For example, 25 gives {{8,0},{20,0}}. A negative number fails,
     * because "-" cannot be parsed as a byte.
     */
    public short[][] digitsToPairs(byte number) {
        String str = Integer.toString(number);
        short[][] result = new short[str.length()][2];
        byte cur;
        
        for(short i = 0; i < str.length(); i++) {
            cur = Byte.parseByte(str.substring(i,i+1));
            result[i][0] = (short)(cur * 4);
            result[i][1] = 0;
        }
        return result;
    }

    /**
     * Digits keep their order and each is multiplied by 9. For example, 307 gives {27,0,63}.
     */
    public int[] digitsScaled(int number) {
        StringBuffer sb = new StringBuffer();
        sb.append(number);
        
        int len = sb.toString().length();
        int[] result = new int[len];
        
        for(int i = 0; i < len; i++) {
            result[i] = Integer.parseInt(sb.toString().substring(i, i+1)) * 9;
        }
        return result;
    }

    /**
     * For example, 307 with type 0 gives {{119,0},{0,0},{51,0}}. An unknown type leaves every
     * offset at 0.
     */
    public short[][] encodeNumber(int number, byte type) {
        String str = Integer.toString(number);
        short[][] result = new short[str.length()][2];
        byte cur;
        int x = 0;

        // digits are taken from last to first
        for(int i = str.length()-1; i >= 0; i--) {
            cur = Byte.parseByte(str.substring(i,i+1));
            switch(type) {
              case 0:
                  result[x][0] = (short)(cur * 17);
                  break;
              case 1:
                  result[x][0] = (short)(cur * 6);
                  break;
              case 2:
                  // Style 2 places zero after nine: 0 maps to 90, 1 to 0, and 9 to 80.
                  if(cur == 0)
                      result[x][0] = 10 * 9;
                  else
                      result[x][0] = (short)((cur-1) * 10);
                  break;
              case 3:
                  result[x][0] = (short)(cur * 15);
                  break;
              case 4:
                  result[x][0] = (short)(cur * 11);
                  break;
              case 5:
                  result[x][0] = (short)(cur * 12);
                  break;
              default:
                  break;
            }
            result[x][1] = 0;
            x++;
        }
        return result;
    }

    /**
     * Takes a count of seconds and always returns 5 pairs in the form MM:SS. For example, 125
     * gives mins 2 and secs 5, so tmp is {0,2,-1,0,5}. Type 0 then yields offsets {0,22,110,0,55}.
     * The byte cast wraps from 7680 seconds on. From 100 minutes, tmp[0] becomes 10 or more.
     */
    public short[][] timeDigits(int number, byte type) {
        int x;
        short[][] result = new short[5][2];
        byte[] tmp = new byte[5];
        byte cur;

        byte mins = (byte)(number / 60);
        byte secs = (byte)(number - mins * 60);

        if(mins < 10) {
            tmp[0] = 0;
            tmp[1] = mins;
        } else {
            tmp[0] = (byte)(mins / 10);
            tmp[1] = (byte)(mins - tmp[0]*10);
        }
        if(secs < 10) {
            tmp[3] = 0;
            tmp[4] = secs;
        } else {
            tmp[3] = (byte)(secs / 10);
            tmp[4] = (byte)(secs - tmp[3]*10);
        }
        // -1 marks the separator between minutes and seconds
        tmp[2] = -1;

        for(x=0; x < 5; x++) {
            cur = tmp[x];
            switch(type) {
              case 0:
                  if(cur == -1)
                      result[x][0] = 10 * 11;
                  else if(cur == 0)
                      result[x][0] = 0;
                  else
                      result[x][0] = (short)(cur * 11);
                  break;
              case 1:
                  if(cur == -1)
                      result[x][0] = 10 * 8;
                  else if(cur == 0)
                      result[x][0] = 0;
                  else
                      result[x][0] = (short)(cur * 8);
                  break;
              default:
                  break;
            }
            result[x][1] = 0;
        }

        return result;
    }

    /**
     * Reads num space-separated bytes; "3 10 7" with num 3 gives {3,10,7}. Too few tokens makes
     * substring(0,-1) throw. Too many leaves "x y" for the last parse, which throws. A num of 0
     * fails when result[0] is written.
     */
    public static byte[] parseByteList(String str, byte num) {
        byte[] result = new byte[num];
        int i;
        for(i = 0; i < num - 1; i++) {
            int x = str.indexOf(" ");
            result[i] = Byte.parseByte(str.substring(0, x));
            str = str.substring(x+1);
        }
        result[i] = Byte.parseByte(str);
        return result;
    }
        
    protected void initCarrier() {
        userId="NULLGWDOCOMO";
    }
    
    /**
     * index is 1-based into levels. Column 0 is sent as qid, and columns 2, 3 and 4 set level,
     * questionValue and questionTime before the reply is read. The trimmed first line is returned
     * whether or not it is OK. The finally block always clears networkActive and networkTimer,
     * closes the request and sets busy to true, even when an exception is thrown.
     */
    public String fetchQuestion(int index, String[] questionLines) throws Exception {
        HttpRequest urlStream = null;
        byte[] data = null;
        String response;
        
        busy = false;
        urlStream = null;
        data = null;
        try {
            networkActive = true;
            networkTimer = 0;

            // progress is only ever raised, never lowered, so a value already above a step is left
            // alone.
            if(progress < 10) progress = 10;

            int[] pos = new int[1];
            String urlAddress = serverUrl + "qget.php";
            String postString = "uid=" + userId + "&appid=" + appId + "&qid=" + levels[index-1][0] + "&appver=" + appVersion;
            
            String lineToken;
            int i;            
            
            urlStream = new HttpRequest(urlAddress, postString);
            
            if(progress < 20) progress = 20;
            
            urlStream.send();
            
            if(progress < 25) progress = 25;
            
            data = urlStream.getData();            
            int length = data.length;
            pos[0] = 0;

            level = Byte.parseByte(levels[index-1][2]);
            questionValue = Integer.parseInt(levels[index-1][3]); 
            questionTime = Integer.parseInt(levels[index-1][4]);
            
            response = readLine(data, pos, length).trim();
            // On OK, questionLines must have room for every line up to and including "#", plus the
            // extra lines.
            if (response.equals("OK"))
            {
            	questionHeader = parseHeader(readLine(data, pos, length).trim());
                i = 0;
                lineToken = "";
                // lines up to and including "#"; the line before "#" starts with the count of the remaining lines
                while(!lineToken.equals("#")) {
                    lineToken = readLine(data, pos, length).trim();
                    questionLines[i++] = lineToken;
                }
                // For example, the lines "a", "3 x", "#" leave i at 3 and read the count 3 from "3
                // x". Three more lines then go to slots 3 to 5. If "#" is the first line, i-2 is
                // -1 and the read throws.
                lineToken = questionLines[i - 2];
                int nmbrPics = Integer.parseInt(lineToken.substring(0, lineToken.indexOf(" ")).trim());
                for(int j = 0; j < nmbrPics; j++) {
                    lineToken = readLine(data, pos, length).trim();
                    questionLines[i++] = lineToken;
                }
            }
            
            if(progress < 30) progress = 30;
                
            return response;
        }
        catch(Exception ex) {            
            throw ex;
        }
        finally {    
            networkActive = false;
            networkTimer = 0;
            if(urlStream != null) {
                urlStream.close();
            }        
            urlStream = null;
            data = null;
            busy = true;
        }
    }

    public int parseIntSafe(String str) {
        // A single space and any text that does not parse both give 0. A null str throws before
        // the try is reached.
        if(str.equals(" ")) return 0;
        try {
            return Integer.parseInt(str);
        }
        catch(Exception ex) {
            return 0;
        }
    }    
}
