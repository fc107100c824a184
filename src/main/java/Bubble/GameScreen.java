/*
 * Provides a full-screen MIDP canvas that the rest of the game draws through. Drawing helpers
 * paint into an off-screen back buffer, and only while drawEnabled is set; flushFrame then asks
 * the platform to paint that buffer, and on small screens text is queued and drawn over it at
 * paint time. frameDelay paces each frame against a running time debt and turns drawEnabled off to
 * skip frames when the loop falls behind. keyPressed/keyReleased record keys in two boolean arrays
 * that the polling helpers read, so the blocking loops end only when key events update them. Text
 * resources are read in buffered chunks, wrapped to the screen width and kept in line arrays, and
 * RecordStore helpers keep registration codes; initScreen and initTrig must run before any drawing
 * or trigonometry.
 */
package Bubble;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameScreen extends Canvas {
    /**
     * Bottom reference for the loading progress bar; initScreen sets it to canvasHeight and
     * drawLoadingScreen places the bar 25 pixels above it.
     */
    int maxY;
    /**
     * Horizontal offset added to the progress bar's x position in drawLoadingScreen; initScreen
     * resets it to 0.
     */
    int scrollX;
    int clipRight;
    int scrollY;
    boolean newGame;
    /**
     * Image slots indexed by number. loadImage fills a slot, and callers free one by assigning
     * null before System.gc(). drawPointer and selectLanguage use slots 1 and 2, and
     * drawLoadingScreen uses slot 3.
     */
    Image[] images;
    /**
     * Chunk size in bytes for every stream read; readByte moves bufferBase up by this amount on
     * each refill.
     */
    int bufferSize;
    /**
     * Running total of bufferSize per refill; readByte subtracts it to turn the absolute position
     * readPos into an index in buffer.
     */
    int bufferBase;
    /**
     * Total number of bytes read from the stream so far; when readPos passes it, the next chunk is
     * read.
     */
    int bufferLimit;
    /**
     * Fill color that drawBox paints with. Callers set it, together with borderColor, right before
     * each drawBox call, and drawSoftKey overwrites it.
     */
    int textColor;
    int borderColor;
    /**
     * Milliseconds of slack accumulated by frameDelay. A positive value means frames finished
     * early and the time is paid back as waiting; a negative value means the loop is behind and
     * frames get skipped.
     */
    long frameDebt;
    /**
     * Offset at which paint copies the back buffer to the screen; drawText adds it to queued text
     * so the overlay lines up with the buffer. initScreen sets both shifts to 0.
     */
    int binShiftX;
    int binShiftY;
    /**
     * Cosine for each whole degree 0..360 in fixed point, with 128 standing for 1.0, filled by
     * initTrig; the 361 entries make index 360 valid.
     */
    int[] cosTable;
    /**
     * Progress bar position, advanced by one on each drawLoadingScreen call and capped at
     * progressMax.
     */
    int introStep;
    int menuIndex;
    /**
     * Currently selected language, 1-based, matching the N in the /lang/lang_N.txt names.
     */
    int langIndex;
    int fontSize;
    /**
     * Index 0..5 into the size list cycled by cycleScreenSize.
     */
    int screenMode;
    /**
     * Chunk buffer shared by loadResource and readByte; openLangFile allocates a fresh one and
     * resetInput drops it.
     */
    byte[] buffer;
    /**
     * When true, flushFrame also polls the star key to cycle the screen size.
     */
    boolean showingMenu;
    /**
     * Set by readLine once readByte reports the end of data; wrapText loops until it is set, and
     * openLangFile and resetInput clear it.
     */
    boolean endOfFile;
    int[] spriteWidths;
    int[] spriteHeights;
    /**
     * Makes the first paint blank the screen before any back buffer copy; paint then clears it,
     * and showMessage clears it as well.
     */
    boolean needsRedraw;
    /**
     * Wraps from 10 back to 0 on each selectLanguage frame.
     */
    int blinkCounter;
    /**
     * Set by flushFrame when a new frame is ready; paint copies the back buffer only while it is
     * set, then clears it.
     */
    boolean frameDirty;
    /**
     * Together with the nine arrays below, forms a 20-entry queue of strings that drawText fills
     * on small screens. Each entry keeps the mode, position, anchor, color and clip rectangle,
     * with positions already shifted by binShiftX/binShiftY, so that drawQueuedText can replay it.
     */
    int[] textStyles;
    int[] textClipH;
    int[] textClipW;
    int[] textClipX;
    int[] textClipY;
    int[] textColors;
    int[] textX;
    int[] textY;
    int[] textModes;
    String[] textStrings;
    int screenWidth;
    int screenHeight;
    InputStream inputStream;
    /**
     * Held state for negative key codes, stored at index -code, so codes from -1 to -99 fit.
     */
    boolean[] actionKeys;
    /**
     * Held state for key codes 0..149; keyPressed sets it, and keyReleased or the clear helpers
     * reset it.
     */
    boolean[] keyStates;
    /**
     * Line index where wrapText stopped storing: one past the last line for a full read. runDialog
     * reads it.
     */
    int lineCount;
    /**
     * Font used for measuring text (fontHeight, stringWidth) and for the back buffer; it stays
     * null until setFont runs.
     */
    Font font;
    int counter;
    /**
     * Highest clip stack index. saveClip clamps there, so the stack arrays are one entry larger.
     */
    int maxClipDepth;
    /**
     * Set to 29 by initSpriteSizes, the last filled index of spriteWidths and spriteHeights.
     */
    int pointCount;
    /**
     * Number of queued strings; paint and showMessage reset it to 0.
     */
    int textQueueSize;
    /**
     * Step count of a full progress bar. drawLoadingScreen divides by it, so it must be positive
     * before any loading screen is drawn.
     */
    int progressMax;
    /**
     * Size of the back buffer and drawing area. initScreen sets it to the smaller of the requested
     * size and the adjusted screen size.
     */
    int canvasWidth;
    int centerX;
    int canvasHeight;
    int centerY;
    /**
     * Lines of the selected language, filled by wrapText from selectLanguage; runDialog uses entry
     * 9 as its soft key label.
     */
    String[] menuItems;
    /**
     * Vertical offset added to every drawText y, computed in initScreen from the font height.
     */
    int lineHeightPad;
    boolean flagAr;
    /**
     * Number of consecutive /lang/lang_N.txt resources found by selectLanguage.
     */
    int languageCount;
    boolean flagZ;

    public byte[] digitBytes = new byte[96];

    /**
     * Set by hideNotify; the next flushFrame shows pauseLabel and clears the flag.
     */
    boolean pausedFlag;
    String pauseLabel;
    /**
     * Eased copies of the target position passed to drawPointer. Each call moves them by a quarter
     * of the gap plus one unit.
     */
    int smoothX;
    int smoothY;
    /**
     * Set when initScreen sees width 176 or height 208. drawText then queues strings for paint
     * instead of drawing them into the back buffer.
     */
    boolean smallScreen;
    int[] sinTable;
    boolean soundOn;
    /**
     * Style flag: 0 makes drawBox use square corners, and runDialog passes the flag to drawText as
     * the shadow mode.
     */
    int textMode;
    /**
     * Time stamp from which frameDelay measures how long the current frame took.
     */
    long frameStart;
    int speed;
    /**
     * Count of bytes consumed through readByte. It starts at 0 and is incremented before use, so
     * the first byte has position 1.
     */
    int readPos;
    /**
     * Byte count that loadResource measured when a language resource was opened; 0 means it is
     * missing or empty.
     */
    int fileSize;
    /**
     * When true, every loadImage call also redraws the loading screen, which moves the progress
     * bar one step.
     */
    boolean showLoading;
    /**
     * Together with the fields below, holds the camera and scale parameters of projectPoint.
     * initScreen sets the defaults, and projX/projY hold the last result.
     */
    int originX;
    int projX;
    int relX;
    int eyeZ;
    int projY;
    int relY;
    int eyeY;
    int depth;
    int focal;
    int centerPx;
    int centerPy;
    int scaleX;
    int scaleY;
    int perspective;
    /**
     * Cleared only by checkRegistration when the entered code matches.
     */
    boolean registrationNeeded;
    /**
     * Master switch for all drawing helpers. frameDelay turns it off to skip a frame when the loop
     * is behind; resetTimer and the modal screens turn it back on.
     */
    boolean drawEnabled;
    /**
     * Clip rectangle stack used by saveClip and popClip, maxClipDepth + 1 entries deep.
     */
    int[] clipH;
    int[] clipW;
    int[] clipX;
    int[] clipY;
    /**
     * Graphics of backBuffer; every helper except drawQueuedText draws through it rather than
     * through paint's Graphics.
     */
    Graphics graphics;
    int readOffset;
    int clipDepth;
    Image backBuffer;
    /**
     * Suffix for the registration store names, and the three-character input of buildCode.
     */
    String userId;
    Random random;
    /**
     * Store used by openStore, saveRecord, setRecord, getRecordString, deleteRecord and
     * closeStore; the registration methods open their own local stores instead.
     */
    RecordStore recordStore;

    /**
     * Only sets defaults: initScreen must still create the back buffer and font, and initTrig must
     * fill the trig tables. Array sizes follow their index rules: 150 key codes, 100 negated
     * action codes, 361 degrees, 20 queued strings and maxClipDepth + 1 clip slots.
     */
    public GameScreen() {
        flagAr = false;
        font = null;
        textMode = 1;
        fontSize = 8;
        lineHeightPad = 4;
        speed = 100;
        smallScreen = false;
        showLoading = false;
        showingMenu = false;
        pausedFlag = false;
        pauseLabel = "Pause";
        progressMax = 0;
        introStep = 0;
        clipDepth = 0;
        maxClipDepth = 5;
        clipX = new int[maxClipDepth + 1];
        clipY = new int[maxClipDepth + 1];
        clipW = new int[maxClipDepth + 1];
        clipH = new int[maxClipDepth + 1];
        smoothX = 0;
        smoothY = 0;
        buffer = null;
        bufferSize = 1024;
        screenMode = 0;
        endOfFile = false;
        readOffset = 0;
        menuIndex = 0;
        readPos = 0;
        fileSize = 0;
        bufferLimit = 0;
        bufferBase = 0;
        menuItems = new String[100];
        languageCount = 0;
        langIndex = 0;
        needsRedraw = true;
        frameDirty = true;
        registrationNeeded = true;
        blinkCounter = 0;
        userId = "000";
        textStrings = new String[20];
        textStyles = new int[20];
        textColors = new int[20];
        textX = new int[20];
        textY = new int[20];
        textModes = new int[20];
        textClipX = new int[20];
        textClipY = new int[20];
        textClipW = new int[20];
        textClipH = new int[20];
        textQueueSize = 0;
        flagZ = false;
        newGame = false;
        random = new Random();
        cosTable = new int[360 + 1];
        sinTable = new int[360 + 1];
        spriteWidths = new int[30];
        spriteHeights = new int[30];
        pointCount = 0;
        keyStates = new boolean[150];
        actionKeys = new boolean[100];
        images = new Image[64];
        counter = 0;
        soundOn = true;
    }

    int abs(int n) {
        return n <= 0 ? -n : n;
    }

    /**
     * Appends the string's bytes as a new record to recordStore, which openStore must have opened.
     * Any failure, including a store that was never opened, is swallowed.
     */
    void saveRecord(String value) {
        byte[] buf = value.getBytes();
        try {
            recordStore.addRecord(buf, 0, buf.length);
        } catch (Exception exc) {
        }
    }

    /**
     * Returns the index of the first held key, scanning keyStates before actionKeys. For an action
     * key it returns the array index y, not the negative code -y. It returns 0 when nothing is
     * held.
     */
    int firstPressedKey() {
        int firstKey = 0;
        for (int x = 0; x < keyStates.length; x++) {
            if (keyStates[x]) {
                firstKey = x;
                return firstKey;
            }
        }
        for (int y = 0; y < actionKeys.length; y++) {
            if (actionKeys[y]) {
                firstKey = y;
                return firstKey;
            }
        }
        return firstKey;
    }

    /**
     * Appends the string's bytes as a new record of the given store. Unlike saveRecord it lets
     * exceptions reach the caller, and initRegistration and initStore use them to stop.
     */
    void writeRecord(String fileName, RecordStore recordStore) throws
            Exception {
        byte[] buf = new byte[fileName.length()];
        buf = fileName.getBytes();
        recordStore.addRecord(buf, 0, buf.length);
    }

    /**
     * Finds the angle whose table cosine xp crosses. It walks i from 0 to 180 and stops at the
     * first i where the sign of xp - cos(i) differs from its sign at 0; the sign of yp then picks
     * i or 360 - i. Example: xp 0, yp 50 changes sign at 90, and sin(90) is positive like yp, so
     * the result is 90; with yp -50 it is mod(-90, 360) = 270. An xp outside -128..128 never
     * changes sign and yields -1.
     */
    int findAngle(int xp, int yp) {
        int angle = -1;
        int i = 0;

        int xp1 = 0;
        int xp2 = 0;
        int yp2 = 0;
        xp1 = xp - cosine(0);
        xp1 = signOf(xp1);
        while (i <= 180) {
            xp2 = xp - cosine(i);
            if (signOf(xp2) != xp1) {
                yp2 = sinLookup(i);
                xp2 = signOf(yp);
                yp2 = signOf(yp2);
                if (xp2 == yp2) {
                    return i;
                } else {
                    return mod( -i, 360);
                }
            }
            i++;
        }
        return angle;
    }

    /**
     * Returns 0 and logs a message when the slot is empty. Callers that divide by this size
     * therefore fail on an empty slot unless they catch the error, as drawScrollImage does.
     */
    short imageHeight(int iNum) {
        if (images[iNum] != null) {
            return (short) images[iNum].getHeight();
        } else {
            System.out.println("BobH [" + iNum + "] not avail");
        }
        return 0;
    }

    /**
     * Width counterpart of imageHeight with the same 0-on-empty rule.
     */
    short imageWidth(int iNum) {
        if (images[iNum] != null) {
            return (short) images[iNum].getWidth();
        } else {
            System.out.println("BobW [" + iNum + "] not avail");
        }
        return 0;
    }

    /**
     * Maps '0'..'9' to 0..9 and any other character to -1; the char is narrowed to its low byte
     * first.
     */
    byte digitValue(char chr) {
        byte result = -1;
        byte temp_byte = 0;
        temp_byte = (byte) chr;
        if (temp_byte >= 48 && temp_byte <= 57) {
            result = (byte) (temp_byte - 48);
        }
        return result;
    }

    /**
     * Resets the back buffer clip to the whole canvas and fills it black. It does nothing while
     * drawEnabled is off, such as on a frame that frameDelay skips.
     */
    void clearScreen() {
        if (drawEnabled) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Closes the store held in recordStore; errors are ignored.
     */
    void closeStore(String storeName) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception exc) {
        }
    }

    /**
     * Closes the open resource stream and rewinds every read cursor, so the next openLangFile
     * starts at byte 1 with a new buffer. A failed close is ignored, and the cursors are reset
     * either way.
     */
    void resetInput() {
        try {
            inputStream.close();
            endOfFile = false;
        } catch (IOException ie) {
        }

        endOfFile = false;
        buffer = null;
        readOffset = 0;
        menuIndex = 0;
        readPos = 0;
        bufferLimit = 0;
        bufferBase = 0;
        System.gc();
    }

    /**
     * Derives an eight-digit code from appC (at least 12 characters) and pCode (at least 7), and
     * returns "NULL" otherwise. It gathers sixteen digits: for each of four groups, three
     * consecutive characters of the uppercased appC and one of pCode's characters 3 to 6. Each
     * digit then has the matching digit of key added mod 10, and neighbouring digits are summed in
     * pairs mod 10. Example: if adjusted digits 0 and 1 are 3 and 9, output digit 0 is (3 + 9) %
     * 10 = 2.
     */
    String makeCode(String appC, String pCode) {
        byte[] digit16 = new byte[16];
        byte[] No72 = new byte[appC.length()];
        byte[] No62 = new byte[pCode.length()];
        byte[] N16b = new byte[16];
        String SN = "";
        String key = "2754318209768193";
        SN = "";
        N16b = new byte[16];
        if (appC.length() < 12 || pCode.length() < 7) {
            return "NULL";
        }
        No72 = appC.toUpperCase().getBytes();
        No62 = pCode.getBytes();
        byte[] key16_64 = new byte[16];
        key16_64 = key.getBytes();
        for (byte i = 0; i < 4; i++) {
            digit16[i * 4] = digitValue( (char) No72[i * 3]);
            digit16[i * 4 + 1] = digitValue( (char) No72[i * 3 + 1]);
            digit16[i * 4 + 2] = digitValue( (char) No72[i * 3 + 2]);
            // For codes made by buildCode, pCode characters 3 to 6 are the three random digits and
            // the check digit.
            digit16[i * 4 + 3] = digitValue( (char) No62[i+3]);
        }
        for (byte i = 0; i < 16; i++) {
            digit16[i] = (byte) ( (int) (digit16[i] +
                                         digitValue( (char) key16_64[i])) % 10);
        }
        for (byte i = 0; i < 8; i++) {
            N16b[i] = (byte) ( (digit16[i * 2] + digit16[i * 2 + 1]) % 10);
            SN += digitChar(N16b[i]);
        }

        return SN;
    }

    /**
     * Passes a character through unchanged when its low byte is positive. The listed negative
     * low-byte values are replaced with fixed characters, and a low byte that is zero, or negative
     * but not listed, comes back unchanged. readLine produces these negative low bytes because it
     * stores each byte sign-extended.
     */
    char latin1Char(char inputChar) {
        byte b = 0;
        b = (byte) inputChar;
        if (b > 0) {
            return inputChar;
        } else if (b == -2) {
            return 0336;
        } else if (b == -3) {
            return 0375;
        } else if (b == -4) {
            return 0374;
        } else if (b == -5) {
            return 0373;
        } else if (b == -6) {
            return 0372;
        } else if (b == -7) {
            return 0371;
        } else if (b == -10) {
            return 0366;
        } else if (b == -11) {
            return 0365;
        } else if (b == -12) {
            return 0364;
        } else if (b == -13) {
            return 0363;
        } else if (b == -14) {
            return 0362;
        } else if (b == -15) {
            return 0361;
        } else if (b == -16) {
            return 0360;
        } else if (b == -17) {
            return 0357;
        } else if (b == -18) {
            return 0356;
        } else if (b == -19) {
            return 0355;
        } else if (b == -20) {
            return 0354;
        } else if (b == -21) {
            return 0353;
        } else if (b == -22) {
            return 0352;
        } else if (b == -23) {
            return 0351;
        } else if (b == -24) {
            return 0350;
        } else if (b == -25) {
            return 0347;
        } else if (b == -26) {
            return 0346;
        } else if (b == -27) {
            return 0345;
        } else if (b == -28) {
            return 0344;
        } else if (b == -29) {
            return 0343;
        } else if (b == -30) {
            return 0342;
        } else if (b == -31) {
            return 0341;
        } else if (b == -32) {
            return 0340;
        } else if (b == -33) {
            return 0337;
        }
        return inputChar;
    }

    /**
     * Runs latin1Char over every character; an empty input gives an empty result.
     */
    String mapString(String inputString) {
        String outputString = "";
        for (int i = 0; i <= inputString.length() - 1; i++) {
            outputString += latin1Char(inputString.charAt(i));
        }
        return outputString;
    }

    /**
     * Looks up the fixed-point cosine (128 = 1.0) of a whole degree. Angles above 360 are reduced
     * with %, negative ones with mod, and 360 itself reads the table's last entry. Example:
     * cosine(-90) reads cosTable[270] = 0, and cosine(450) reads cosTable[90] = 0.
     */
    int cosine(int n) {
        int result;
        if (n > 360) {
            n = n % 360;
        } else if (n < 0) {
            n = mod(n, 360);
        }
        result = cosTable[n];
        return result;
    }

    /**
     * Deletes the named store; errors are ignored.
     */
    void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception exc) {
        }
    }

    void deleteRecord(int recordID) {
        try {
            recordStore.deleteRecord(recordID);
        } catch (Exception exc) {
        }
    }

    /**
     * Busy-waits while the key is held. Nothing in the loop changes key state, so it ends only
     * when keyReleased clears the flag.
     */
    void drainKey(int code) {
        while (isKeyDown(code)) {
        }
    }

    /**
     * Waits, code by code from -99 up to 149, until each held key has been released.
     */
    void drainAllKeys() {
        int i;
        for (i = -actionKeys.length + 1; i < keyStates.length; i++) {
            while (isKeyDown(i)) {}
        }
    }

    /**
     * Polls a fixed set of codes and reports true if any one is held; the left, right, up and
     * confirm helpers work the same way with their own codes.
     */
    boolean isDownKeyPressed() {
        return (isKeyDown( -6) | isKeyDown(6) |
                isKeyDown( -11) | isKeyDown( -60) |
                isKeyDown(11) | isKeyDown(60));
    }

    /**
     * Plays a blocking full-screen transition chosen by value. Modes 0 and 1 paint lines in the
     * color (r, g, b) over four passes 125 ms apart and then fill the screen. Mode 2 instead
     * treats r as an image slot, scrt as its resource name, g as the total time in ms and b as the
     * phase step between rows. resetTimer runs at both ends so that frameDelay does not count the
     * transition as lag.
     */
    void drawTransition(int value, int r, int g, int b, String scrt) {
        int i, w, y, x;
        int imgW, dx, dy;
        int startTime, totalTime, scrTime;
        drawEnabled = true;
        resetTimer();
        // Each pass w draws one-pixel-high rectangle outlines every 4 rows starting at row w, so
        // the color builds up in stripes before the final fill.
        if (value == 0) {
            graphics.setColor(r, g, b);
            for (w = 0; w <= 3; w++) {
                drawEnabled = true;
                for (y = w; y <= canvasHeight; y += 4) {
                    graphics.drawRect(0, y, canvasWidth, 1);
                }
                flushFrame();
                frameDelay(125);
            }
            drawEnabled = true;
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            flushFrame();
            frameDelay(125);
        }
        // Same as mode 0, but with horizontal and vertical lines every 8 pixels, which gives a
        // growing grid.
        if (value == 1) {
            graphics.setColor(r, g, b);
            for (w = 0; w <= 3; w++) {
                drawEnabled = true;
                for (y = w; y <= canvasHeight; y += 8) {
                    graphics.drawRect(0, y, canvasWidth, 1);
                }
                for (x = w; x <= canvasWidth; x += 8) {
                    graphics.drawRect(x, 0, 1, canvasHeight);
                }
                flushFrame();
                frameDelay(125);
            }
            drawEnabled = true;
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            flushFrame();
            frameDelay(125);
        }
        if (value == 2) {
            // The wobble lasts totalTime ms. scrTime rescales the elapsed time to 0..1000 so that
            // it can drive both amplitude and phase.
            totalTime = 1500;
            loadImage(r, scrt);
            startTime = (int) System.currentTimeMillis();
            imgW = imageWidth(r);
            dx = centerX - (imgW >> 1);
            dy = centerY - (imageHeight(r) >> 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            do {
                saveClip();
                graphics.fillRect(0, dy - 1, canvasWidth, imageHeight(r) + 2);
                scrTime = ( (int) System.currentTimeMillis() - startTime) * 1000 /
                    totalTime;
                // Each image row is drawn through its own one-pixel clip, shifted sideways by
                // ((1000 - scrTime) * cos(phase) >> 7) / 20. At scrTime 0 a cosine of 128 gives
                // 1000 / 20 = 50 pixels, shrinking to 0 at scrTime 1000. The phase advances with
                // time and by b degrees per row.
                for (i = 0; i < imageHeight(r); i++) {
                    graphics.setClip(0, dy + i, canvasWidth, 1);
                    drawImageMode(r,
                                  dx +
                                  ( ( (1000 - scrTime) * cosine( ( ( (scrTime *
                                        360 / 1000) + i * b) % 360)) >> 7) /
                    20), dy, 0);
                }
                flushFrame();
                popClip();
            } while (scrTime < 1000);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            drawImageMode(r, dx, dy, 0);
            flushFrame();
            startTime = (int) System.currentTimeMillis();
            // After the wobble the image stays still until g ms have passed in total, and then its
            // slot is freed.
            while ( (int) System.currentTimeMillis() - startTime <
                   (g - totalTime));
            images[r] = null;
            System.gc();
        }
        resetTimer();
    }

    void drawTransitionSimple(int value, int r, int g, int b) {
        drawTransition(value, r, g, b, "");
    }

    /**
     * Measures a resource's size by reading it to the end in bufferSize chunks and summing the
     * counts, then closes the stream; openLangFile reopens it for the actual reading. read returns
     * -1 at the end, which becomes 65535 after the char cast, and a read of 0 also stops the loop.
     * Example: a 2500-byte resource read in full chunks sums 1024 + 1024 + 452. A missing resource
     * or an error gives 0.
     */
    int loadResource(String fileName) {
        int loadedBytes = 0;
        buffer = null;
        buffer = new byte[bufferSize];
        char inputByte = (char) -1;
        try {
            inputStream = getClass().getResourceAsStream(fileName.toLowerCase());
            if (inputStream == null) {
                return 0;
            }
            do {
                inputByte = (char) inputStream.read(buffer);
                if (inputByte != 65535) {
                    loadedBytes = loadedBytes + inputByte;
                }
            } while ( (inputByte != 65535) & (inputByte != 0));
            inputStream.close();
            return loadedBytes;
        } catch (Exception exc) {
            return 0;
        }
    }

    /**
     * Draws t with anchor 1 = left, 0 = centered and -1 = right, all top-aligned; any other anchor
     * leaves a = 0, which MIDP treats like TOP|LEFT. format matters only for queued text, where 1
     * adds a grey shadow.
     */
    void drawText(int format, int x, int y, String t, int anchor) {
        int a = 0;
        if (!drawEnabled) {
            return;
        }
        if (anchor == 1) {
            a = Graphics.TOP | Graphics.LEFT;
        }
        if (anchor == 0) {
            a = Graphics.TOP | Graphics.HCENTER;
        }
        if (anchor == -1) {
            a = Graphics.TOP | Graphics.RIGHT;
        }
        if (!smallScreen) {
            graphics.drawString(t, x, y + lineHeightPad, a);
        } else if ( (y < canvasHeight) & (y > -15)) {
            // queued text is drawn directly on the screen in paint()
            textModes[textQueueSize] = format;
            // Only text whose top lies between -15 and canvasHeight reaches this point, so
            // off-screen rows do not use up the 20 slots.
            textX[textQueueSize] = x + binShiftX;
            textY[textQueueSize] = y + binShiftY + lineHeightPad;
            textStrings[textQueueSize] = t;
            textStyles[textQueueSize] = a;
            textColors[textQueueSize] = graphics.getColor();
            textClipX[textQueueSize] = (graphics.getClipX() + binShiftX);
            textClipY[textQueueSize] = (graphics.getClipY() + binShiftY);
            textClipW[textQueueSize] = (graphics.getClipWidth());
            textClipH[textQueueSize] = (graphics.getClipHeight());
            textQueueSize++;
            // The queue never grows past 20 entries; once it is full, each new string overwrites
            // slot 19.
            if (textQueueSize > 19) {
                textQueueSize = 19;
            }
        }
    }

    /**
     * Builds a seven-character code from a three-character input: the input, three random digits,
     * and a check digit. The check digit is the sum of the random digits and the input's digit
     * values, mod 10. Example: input "123" with random digits 4, 0 and 7 gives 4 + 0 + 7 + 1 + 2 +
     * 3 = 17, so the result is "1234077". Any other input length returns an empty string, and a
     * non-digit input character counts as -1.
     */
    String buildCode(String input) {
        String value = "";
        int checksum = 0;
        byte tempByte = 0;
        if (input.length() != 3) {
            return "";
        }
        value = input;
        for (byte i = 0; i < 3; i++) {
            tempByte = (byte) randomInt(10);
            checksum += tempByte;
            value = value + digitChar(tempByte);
        }
        char[] temp = new char[input.length()];
        temp = input.toCharArray();
        for (byte j = 0; j < temp.length; j++) {
            checksum += digitValue(temp[j]);
        }
        tempByte = (byte) (checksum % 10);
        value = value + digitChar(tempByte);
        return value;
    }

    /**
     * Fills the entries strictly between from and to in both tables by linear interpolation of
     * their end values, using truncating integer division. Example for cosine between 0 (128) and
     * 22 (117): k = 11 gives 128 + (-11 * 11) / 22 = 128 - 5 = 123.
     */
    void interpolateSine(int from, int to) {
        final int stepCos = cosTable[from];
        final int rangeCos = cosTable[to];
        final int stepSin = sinTable[from];
        final int rangeSin = sinTable[to];
        final int range = to - from;
        for (int k = from + 1; k < to; k++) {
            cosTable[k] = stepCos + ( (rangeCos - stepCos) * (k - from) / range);
            sinTable[k] = stepSin + ( (rangeSin - stepSin) * (k - from) / range);
        }
    }

    /**
     * Shows the digit entry screen with a blinking prompt and returns what was typed once confirm
     * or star is pressed.
     */
    String askCode(String strT) {
        return promptCode(strT, "", true);
    }

    /**
     * Returns the wantedLine-th '#'-separated field of input, counting from 1, or the whole input
     * for -1; the last field runs to the end of the string. Example: for "Alpha#7" with wantedLine
     * 2, the '#' at index 5 ends field 1 and sets sp = 6, and the last character at 6 ends field
     * 2, so the result is "7". A field number that does not exist gives an empty string.
     */
    String getLine(String input, int wantedLine) {
        int sp = 0;
        int i = 0;
        int lineNum = 0;
        if (wantedLine == -1) {
            return input;
        }
        for (i = 0; i < input.length(); i++) {
            if ( (input.charAt(i) == '#') | (i == input.length() - 1)) {
                lineNum++;
                if (wantedLine == lineNum) {
                    if (i == input.length() - 1) {
                        return input.substring(sp, i + 1);
                    } else {
                        return input.substring(sp, i);
                    }
                } else {
                    sp = i + 1;
                }
            }
        }
        return "";
    }

    /**
     * Replays the queued strings onto the screen Graphics on top of the back buffer copy. Each
     * string uses its saved clip, color and anchor and a small monospace font. Mode 1 entries are
     * first drawn in grey one pixel down and to the right as a shadow. The clip is reset to the
     * full screen afterwards.
     */
    void drawQueuedText(Graphics g) {
        int i;
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (i = 0; i < textQueueSize; i++) {
            g.setClip(textClipX[i], textClipY[i], textClipW[i], textClipH[i]);
            if (textModes[i] == 1) {
                g.setColor(150, 150, 150);
                g.drawString(textStrings[i], textX[i] + 1, textY[i] + 1, textStyles[i]);
            }
            g.setColor(textColors[i]);
            g.drawString(textStrings[i], textX[i], textY[i], textStyles[i]);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Records fixed widths and heights for indices 1 to 29; index 0 stays 0.
     */
    void initSpriteSizes() {
        spriteWidths[1] = 23;
        spriteHeights[1] = 20;
        spriteWidths[2] = 53;
        spriteHeights[2] = 22;
        spriteWidths[3] = 60;
        spriteHeights[3] = 20;
        spriteWidths[4] = 22;
        spriteHeights[4] = 25;
        spriteWidths[5] = 52;
        spriteHeights[5] = 15;
        spriteWidths[6] = 51;
        spriteHeights[6] = 17;
        spriteWidths[7] = 88;
        spriteHeights[7] = 21;
        spriteWidths[8] = 56;
        spriteHeights[8] = 11;
        spriteWidths[9] = 47;
        spriteHeights[9] = 16;
        spriteWidths[10] = 54;
        spriteHeights[10] = 11;
        spriteWidths[11] = 53;
        spriteHeights[11] = 16;
        spriteWidths[12] = 55;
        spriteHeights[12] = 11;
        spriteWidths[13] = 48;
        spriteHeights[13] = 20;
        spriteWidths[14] = 54;
        spriteHeights[14] = 19;
        spriteWidths[15] = 64;
        spriteHeights[15] = 13;
        spriteWidths[16] = 49;
        spriteHeights[16] = 14;
        spriteWidths[17] = 56;
        spriteHeights[17] = 20;
        spriteWidths[18] = 51;
        spriteHeights[18] = 17;
        spriteWidths[19] = 19;
        spriteHeights[19] = 11;
        spriteWidths[20] = 51;
        spriteHeights[20] = 18;
        spriteWidths[21] = 80;
        spriteHeights[21] = 32;
        spriteWidths[22] = 50;
        spriteHeights[22] = 17;
        spriteWidths[23] = 56;
        spriteHeights[23] = 37;
        spriteWidths[24] = 52;
        spriteHeights[24] = 16;
        spriteWidths[25] = 60;
        spriteHeights[25] = 15;
        spriteWidths[26] = 61;
        spriteHeights[26] = 14;
        spriteWidths[27] = 58;
        spriteHeights[27] = 33;
        spriteWidths[28] = 56;
        spriteHeights[28] = 32;
        spriteWidths[29] = 26;
        spriteHeights[29] = 25;
        pointCount = 29;
    }

    /**
     * Sets up the drawing surface for a width × height screen and must run before any drawing,
     * because it creates backBuffer, graphics and the font. A height of 146 is treated as 160 for
     * screenHeight while the canvas keeps the smaller value, so the canvas ends up as the minimum
     * of the requested and screen sizes. It also seeds the random generator, recomputes the
     * centers and text padding, and resets the projection parameters.
     */
    void initScreen(int width, int height) {
        setFullScreenMode(true);
        canvasWidth = width;
        canvasHeight = height;
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        if ( (screenWidth == 176) | (screenHeight == 208)) {
            smallScreen = true;
        }
        if (screenHeight == 146) {
            screenHeight = 160;
        }
        if (screenWidth <= canvasWidth) {
            canvasWidth = screenWidth;
        }
        if (screenHeight <= canvasHeight) {
            canvasHeight = screenHeight;
        }
        binShiftX = 0;
        binShiftY = 0;
        scrollX = 0;
        clipRight = canvasWidth;
        scrollY = 0;
        maxY = canvasHeight;
        backBuffer = null;
        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        graphics = backBuffer.getGraphics();
        setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random.setSeed(System.currentTimeMillis());
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        needsRedraw = true;
        frameDirty = true;
        textQueueSize = 0;
        fontSize = fontHeight();
        // Shift binds looser than minus, so this is (14 - fontSize) >> 1; a 12-pixel font gives a
        // pad of 1.
        lineHeightPad = 14 - fontSize >> 1;
        originX = 0;
        eyeZ = 2000;
        eyeY = -1000;
        scaleX = 1000;
        scaleY = 1000;
        // Defaults for projectPoint: at depth 0 the divisor is focal (9500), and each unit of
        // depth adds perspective / 4 = 12 to it.
        perspective = 48;
        focal = 9500;
        centerPx = -1 + centerX;
        centerPy = -5 + centerY;
    }

    /**
     * Sets exact cosine and sine values every 22 or 23 degrees on the 128 = 1.0 scale and
     * interpolates the rest, so both tables are piecewise linear. Must run before cosine,
     * sinLookup or findAngle, whose tables hold zeros until then.
     */
    void initTrig() {
        cosTable[0] = 128;
        cosTable[22] = 117;
        cosTable[45] = 89;
        cosTable[68] = 47;
        cosTable[90] = 0;
        cosTable[112] = -47;
        cosTable[135] = -89;
        cosTable[158] = -117;
        cosTable[180] = -128;
        cosTable[202] = -117;
        cosTable[225] = -89;
        cosTable[248] = -47;
        cosTable[270] = 0;
        cosTable[292] = 47;
        cosTable[315] = 89;
        cosTable[338] = 117;
        cosTable[360] = 128;

        sinTable[0] = 0;
        sinTable[22] = 47;
        sinTable[45] = 89;
        sinTable[68] = 117;
        sinTable[90] = 128;
        sinTable[112] = 117;
        sinTable[135] = 89;
        sinTable[158] = 47;
        sinTable[180] = 0;
        sinTable[202] = -47;
        sinTable[225] = -89;
        sinTable[248] = -117;
        sinTable[270] = -128;
        sinTable[292] = -117;
        sinTable[315] = -89;
        sinTable[338] = -47;
        sinTable[360] = 0;

        interpolateSine(0, 22);
        interpolateSine(22, 45);
        interpolateSine(45, 68);
        interpolateSine(68, 90);
        interpolateSine(90, 112);
        interpolateSine(112, 135);
        interpolateSine(135, 158);
        interpolateSine(158, 180);
        interpolateSine(180, 202);
        interpolateSine(202, 225);
        interpolateSine(225, 248);
        interpolateSine(248, 270);
        interpolateSine(270, 292);
        interpolateSine(292, 315);
        interpolateSine(315, 338);
        interpolateSine(338, 360);
    }

    /**
     * Reads a text resource line by line, converts its characters with mapString and splits lines
     * wider than width pixels with wrapLine, storing the pieces in lines from startLine on. When
     * wantedline is reached it stops and returns field mode of that line through getLine; with -1
     * it stores everything and returns an empty string. lines must be big enough for every wrapped
     * line.
     */
    String wrapText(String fileName, int wantedline, int mode, String[] lines, int startLine, int width) {
        String bufferA = "";
        int lineNum = startLine;
        openLangFile(fileName);
        while (!endOfFile) {
            bufferA = readLine();
            if (!endOfFile) {
                bufferA = mapString(bufferA);
                // wrapLine returns at least one character of a line that is too wide, so each pass
                // shortens bufferA.
                while (stringWidth(bufferA) > width) {
                    lines[lineNum] = wrapLine(bufferA, width);
                    bufferA = bufferA.substring(lines[lineNum].length(),
                                                bufferA.length());
                    lineNum++;
                }
                lines[lineNum] = bufferA;
                if (wantedline == lineNum) {
                    resetInput();
                    lineCount = lineNum;
                    return getLine(lines[lineNum], mode);
                }
                lineNum++;
            }
        }
        resetInput();
        lineCount = lineNum;
        return "";
    }

    /**
     * Starts a fresh frame-timing period: clears the accumulated debt and re-enables drawing, so
     * time spent in loading or modal screens is not paid back later as skipped frames.
     */
    void resetTimer() {
        frameStart = System.currentTimeMillis();
        frameDebt = 0;
        drawEnabled = true;
    }

    /**
     * Reads the held state of a code: codes 0..149 from keyStates, negative codes from actionKeys
     * at index -code. key must lie between -99 and 149.
     */
    boolean isKeyDown(int key) {
        int value = 0;
        if (key >= 0) {
            value = keyStates[key] ? 1 : 0;
        } else {
            value = actionKeys[ -key] ? 1 : 0;
        }
        if (value == 0) {
            return false;
        } else {
            return true;
        }
    }

    boolean isLeftKeyPressed() {
        return (isKeyDown( -2) | isKeyDown(3) | isKeyDown(12) |
                isKeyDown(61));
    }

    /**
     * Collects bytes into a string until CR, LF, end of data (65535) or a zero byte, and sets
     * endOfFile on the last two. Each byte is stored sign-extended, so a non-ASCII byte becomes a
     * character whose low byte is negative, the form latin1Char expects. Lines need a two-byte
     * terminator such as CR LF, because one extra byte is consumed after the terminator.
     */
    String readLine() {
        String outputString = "";
        char inputChar = 0;
        int value;
        inputChar = 0;
        value = -1;
        while ( (inputChar != '\n') & (inputChar != '\r') & (value != 65535) &
               (value != 0)) {
            value = readByte();
            if ( (value == 65535) | (value == 0)) {
                endOfFile = true;
            }
            inputChar = (char) (byte) value;
            if ( (inputChar != '\n') & (inputChar != '\r') &
                (value != 65535) & (value != 0)) {
                outputString += inputChar;
            }
        }
        // skip the byte following the line end
        inputChar = (char) (byte) readByte();
        return outputString;
    }

    /**
     * Loads name.png (lowercased) into slot iNum; when loading fails with an IOException, the slot
     * keeps its previous value. With showLoading set, each call also advances and redraws the
     * loading screen.
     */
    void loadImage(int iNum, String iName) {
        try {
            images[iNum] = Image.createImage(iName.toLowerCase() + ".png");
        } catch (IOException exc) {}
        if (showLoading) {
            drawLoadingScreen();
        }
    }

    /**
     * Pops the clip stack and re-applies the saved rectangle. Popping an empty stack re-applies
     * slot 0 instead of going negative. Each call must pair with a saveClip.
     */
    void popClip() {
        clipDepth--;
        if (clipDepth < 0) {
            clipDepth = 0;
        }
        graphics.setClip(clipX[clipDepth], clipY[clipDepth], clipW[clipDepth],
                         clipH[clipDepth]);
    }

    /**
     * Shows msg in red on a centered box, blocks until any key is held, then clears every key flag
     * so the caller does not see that press again. needsRedraw is cleared because paint's
     * first-frame branch would otherwise blank the back buffer and wipe the box.
     */
    void showMessage(String msg) {
        resetTimer();
        textQueueSize = 0;
        drawEnabled = true;
        needsRedraw = false;
        graphics.setColor(0, 0, 0);

        borderColor = rgb(150, 150, 150);
        textColor = rgb(255, 255, 255);
        drawBox(5, centerY - 5, canvasWidth - 10, 20, 18, 18);
        graphics.setColor(255, 0, 0);
        drawText(1, centerX, centerY, msg, 0);
        flushFrame();
        waitForKey();
        clearKeyStates();
    }

    /**
     * Mathematical modulo. Java's % keeps the dividend's sign, so a negative remainder is shifted
     * up by modulus. Example: mod(-30, 360) computes -30 - 0 = -30 and adds 360 to give 330.
     * modulus must be positive.
     */
    int mod(int number, int modulus) {
        int result = number - (number / modulus) * modulus;
        if (result < 0) {
            result += modulus;
        }
        return result;
    }

    /**
     * Replaces the contents of record recordID in recordStore; failures are ignored.
     */
    void setRecord(String value, int recordID) {
        byte[] buf = value.getBytes();
        try {
            recordStore.setRecord(recordID, buf, 0, buf.length);
        } catch (Exception exc) {
        }
    }

    /**
     * Maps 0..9 to '0'..'9' and values above 9 to '?'. Negative values are not checked and map
     * below '0'; for example, -1 gives '/'.
     */
    char digitChar(byte digit) {
        char result = '?';
        if (digit <= 9) {
            result = (char) (digit + 48);
        }
        return result;
    }

    /**
     * Returns the store's record count, or -1 when the store cannot be queried, including a null
     * store.
     */
    int numRecords(RecordStore store) {
        int result = -1;
        try {
            result = store.getNumRecords();
        } catch (Exception exc) {
        }
        return result;
    }

    boolean isConfirmKeyPressed() {
        return (isKeyDown( -21) | isKeyDown( -20));
    }

    /**
     * Opens or creates the named store in recordStore; on failure the field keeps its previous
     * value.
     */
    void openStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception exc) {
        }
    }

    /**
     * Prepares a resource for readByte and readLine. It resets all cursors, measures the size with
     * loadResource (which closes its own stream), then opens a second stream and a fresh buffer.
     * It returns false when the resource is missing or empty, which is how selectLanguage counts
     * language resources.
     */
    boolean openLangFile(String fileName) {
        endOfFile = false;
        readOffset = 0;
        menuIndex = 0;
        bufferLimit = 0;
        readPos = 0;
        bufferBase = 0;
        inputStream = null;
        fileSize = loadResource(fileName.toLowerCase());

        if (fileSize == 0) {
            return false;
        } else {
            inputStream = getClass().getResourceAsStream(fileName.
                toLowerCase());
            buffer = null;
            buffer = new byte[bufferSize];
            if (inputStream == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    // creates the registration stores and saves a new application code on first use
    void initRegistration(String id) {
        RecordStore recordStore2;
        userId = id;
        try {
            // This store is only opened with create set and then closed, so that it exists for
            // initStore and hasSavedRecord.
            recordStore2 = RecordStore.openRecordStore("PR" + userId, true);
        } catch (Exception exc) {
            return;
        }
        try {
            recordStore2.closeRecordStore();
        } catch (Exception exc) {
        }
        try {
            recordStore2 = RecordStore.openRecordStore("PAC" + userId, true);
        } catch (Exception exc) {
            return;
        }
        // A code is written only into an empty store, so the code from the first run is kept and
        // readCode returns it on every later run.
        if (numRecords(recordStore2) == 0) {
            String code = buildCode(userId);
            try {
                writeRecord(code, recordStore2);
            } catch (Exception exc) {
                return;
            }
        }
        try {
            recordStore2.closeRecordStore();
        } catch (Exception exc) {
        }
    }

    /**
     * Draws image slot imageNum centered on (x, y) for mode 1, and otherwise with its top-left
     * corner there. An empty slot throws inside the try and is only logged. Nothing is drawn while
     * drawEnabled is off.
     */
    void drawImageMode(int imageNum, int x, int y, int mode) {
        if (drawEnabled) {
            try {
                if (mode == 1) {
                    graphics.drawImage(images[imageNum], x, y,
                                       graphics.VCENTER | graphics.HCENTER);
                } else {
                    graphics.drawImage(images[imageNum], x, y,
                                       graphics.TOP | graphics.LEFT);
                }
            } catch (Exception exc) {
                System.out.println(imageNum + "Bob Null");
            }
        }
    }

    /**
     * Same as drawImageMode, but for an Image object instead of a slot number.
     */
    void drawImage(Image img, int x, int y, int mode) {
        if (drawEnabled) {
            try {
                if (mode == 1) {
                    graphics.drawImage(img, x, y,
                                       graphics.VCENTER | graphics.HCENTER);
                } else {
                    graphics.drawImage(img, x, y,
                                       graphics.TOP | graphics.LEFT);
                }
            } catch (Exception exc) {
                System.out.println("Image Bob Null");
            }
        }
    }

    /**
     * Draws one of 29 fixed color patterns made of rectangles, lines and an arc inside a 15 × 10
     * box at (x, y). A non-zero offset first draws a 15 × 10 block in the current color, shifted
     * by offset, as a shadow. The caller's color is restored at the end, and values outside 1..29
     * draw only the shadow. For drawPrimitive shape 0 the last two arguments are end coordinates,
     * which is why line calls pass x + … and y + ….
     */
    void drawIcon(int value, int x, int y, int offset) {
        int oldColor;
        if (!drawEnabled) {
            return;
        }
        if (offset != 0) {
            drawPrimitive(2, x + offset, y + offset, 15, 10);
        }
        oldColor = graphics.getColor();
        if (value == 1) {
            graphics.setColor(225, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            for (int i = 0; i < 10; i += 2) {
                drawPrimitive(0, x, y + i, x + 15, y + i);
            }
            graphics.setColor(0, 0, 225);
            drawPrimitive(2, x, y, 5, 5);
        } else if (value == 2) {
            graphics.setColor(0, 190, 0);
            drawPrimitive(2, x, y, 5, 10);
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            graphics.setColor(255, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (value == 3) {
            graphics.setColor(250, 250, 250);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(0, 0, 225);
            drawPrimitive(2, x, y + 1, 15, 2);
            drawPrimitive(2, x, y + 7, 15, 2);
            drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
            drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
            drawPrimitive(0, x + 5, y + 5, x + 9, y + 5);
        } else if (value == 4) {
            graphics.setColor(0, 225, 0);
            drawPrimitive(2, x, y, 5, 10);
            graphics.setColor(250, 250, 250);
            drawPrimitive(2, x + 5, y, 5, 10);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
            graphics.setColor(190, 190, 0);
            drawPrimitive(2, x + 6, y + 3, 3, 4);
        } else if (value == 5) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (value == 6) {
            graphics.setColor(0, 0, 0);
            drawPrimitive(2, x, y, 5, 10);
            graphics.setColor(190, 190, 0);
            drawPrimitive(2, x + 5, y, 5, 10);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (value == 7) {
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(190, 0, 0);
            graphics.fillArc(x + 5, y + 3, 5, 5, 0, 360);
        } else if (value == 8) {
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(0, 0, 190);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (value == 9) {
            graphics.setColor(0, 190, 0);
            drawPrimitive(2, x, y, 5, 10);
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            graphics.setColor(190, 100, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (value == 10) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(0, 0, 230);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (value == 11) {
            graphics.setColor(0, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(190, 190, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (value == 12) {
            graphics.setColor(50, 50, 190);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(190, 190, 0);
            drawPrimitive(2, x + 5, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (value == 13) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(230, 230, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (value == 14) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (value == 15) {
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (value == 16) {
            graphics.setColor(0, 0, 190);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            drawPrimitive(0, x + 1, y, x + 15, y + 9);
            drawPrimitive(0, x + 14, y, x, y + 9);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x + 7, y, 2, 10);
            drawPrimitive(2, x, y + 4, 15, 2);
        } else if (value == 17) {
            graphics.setColor(100, 100, 190);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            for (int i = 0; i < 10; i += 2) {
                drawPrimitive(0, x, y + i, x + 15, y + i);
            }
            graphics.setColor(100, 100, 190);
            drawPrimitive(2, x, y, 5, 5);
            graphics.setColor(230, 230, 230);
            drawPrimitive(0, x + 2, y + 1, x + 2, y + 5);
            drawPrimitive(0, x, y + 3, x + 4, y + 3);
        } else if (value == 18) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x + 7, y + 2, 2, 6);
            drawPrimitive(2, x + 5, y + 4, 6, 2);
        } else if (value == 19) {
            graphics.setColor(250, 250, 250);
            drawPrimitive(2, x + 5, y, 5, 10);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 5, 10);
            drawPrimitive(2, x + 10, y, 5, 10);
            drawPrimitive(2, x + 6, y + 3, 3, 3);
            drawPrimitive(0, x + 7, y + 2, x + 7, y + 7);
        } else if (value == 20) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);
            graphics.setColor(0, 0, 0);
            drawPrimitive(0, x + 6, y + 5, x + 8, y + 5);
            drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
            drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
        } else if (value == 21) {
            graphics.setColor(50, 50, 190);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            drawPrimitive(0, x + 10, y + 2, x + 10, y + 2);
            drawPrimitive(0, x + 3, y + 7, x + 3, y + 7);
            drawPrimitive(0, x + 13, y + 4, x + 13, y + 4);
            graphics.setColor(50, 50, 190);
            drawPrimitive(2, x, y, 7, 5);
            graphics.setColor(230, 230, 230);
            drawPrimitive(0, x, y, x + 7, y + 5);
            drawPrimitive(0, x + 7, y, x, y + 5);
            graphics.setColor(190, 0, 0);
            drawPrimitive(0, x + 4, y, x + 4, y + 5);
            drawPrimitive(0, x, y + 3, x + 7, y + 3);
        } else if (value == 22) {
            graphics.setColor(0, 0, 230);
            drawPrimitive(2, x, y, 5, 10);
            graphics.setColor(230, 230, 230);
            drawPrimitive(2, x + 5, y, 5, 10);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x + 10, y, 5, 10);
        } else if (value == 23) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 5);
            graphics.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 5, 15, 5);
            graphics.setColor(0, 0, 0);
            drawPrimitive(2, x, y + 1, 2, 8);
            drawPrimitive(2, x + 2, y + 3, 2, 4);
            graphics.setColor(0, 190, 0);
            drawPrimitive(0, x, y, x + 5, y + 5);
            drawPrimitive(0, x, y + 9, x + 4, y + 5);
            drawPrimitive(2, x + 5, y + 4, 10, 2);
        } else if (value == 24) {
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(250, 250, 250);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 7, 15, 3);
        } else if (value == 25) {
            graphics.setColor(255, 255, 255);
            drawPrimitive(2, x, y, 15, 5);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 5, 15, 5);
            graphics.setColor(0, 0, 190);
            drawPrimitive(2, x, y + 2, 3, 6);
            drawPrimitive(0, x, y, x + 5, y + 5);
            drawPrimitive(0, x, y + 9, x + 4, y + 5);
            drawPrimitive(0, x, y + 1, x + 4, y + 5);
            drawPrimitive(0, x, y + 8, x + 3, y + 5);
        } else if (value == 26) {
            graphics.setColor(240, 240, 0);
            drawPrimitive(2, x, y, 15, 4);
            graphics.setColor(0, 190, 190);
            drawPrimitive(2, x, y + 5, 15, 4);
            graphics.setColor(120, 215, 85);
            drawPrimitive(2, x, y + 4, 15, 1);
        } else if (value == 27) {
            graphics.setColor(0, 0, 0);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(250, 0, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(0, 190, 0);
            drawPrimitive(2, x, y + 7, 15, 3);

        } else if (value == 28) {
            graphics.setColor(0, 190, 0);
            drawPrimitive(2, x, y, 15, 3);
            graphics.setColor(190, 190, 0);
            drawPrimitive(2, x, y + 3, 15, 4);
            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 7, 15, 3);

        } else if (value == 29) {
            graphics.setColor(50, 50, 250);
            drawPrimitive(2, x, y, 15, 10);
            graphics.setColor(225, 225, 225);
            drawPrimitive(2, x, y + 2, 15, 2);
            drawPrimitive(2, x, y + 6, 15, 2);

            graphics.setColor(190, 0, 0);
            drawPrimitive(2, x, y + 2, 3, 6);
            drawPrimitive(0, x, y, x + 5, y + 5);
            drawPrimitive(0, x, y + 9, x + 4, y + 5);
            drawPrimitive(0, x, y + 1, x + 4, y + 5);
            drawPrimitive(0, x, y + 8, x + 3, y + 5);
        }

        graphics.setColor(oldColor);

    }

    /**
     * Shape 0 draws a line from (x, y) to (w, h), 1 an outlined rectangle and 2 a filled
     * rectangle; any other shape draws nothing.
     */
    void drawPrimitive(int shape, int x, int y, int w, int h) {
        if (!drawEnabled) {
            return;
        }
        if (shape == 0) {
            graphics.drawLine(x, y, w, h);
        }
        if (shape == 1) {
            graphics.drawRect(x, y, w, h);
        }

        if (shape == 2) {
            graphics.fillRect(x, y, w, h);
        }

    }

    /**
     * Shape 3 outlines and shape 4 fills a rounded rectangle with corner arcs of ew × eh; other
     * shapes draw nothing.
     */
    void drawRoundPrimitive(int shape, int x, int y,
                            int w, int h, int ew, int eh) {
        if (!drawEnabled) {
            return;
        }
        if (shape == 3) {
            graphics.drawRoundRect(x, y, w, h, ew, eh);
        }
        if (shape == 4) {
            graphics.fillRoundRect(x, y, w, h, ew, eh);
        }
    }

    /**
     * Fits image imageNum into a box from y down to height2, centered horizontally on x, without
     * scaling. The image is drawn four times, each copy anchored at one corner and clipped to one
     * quadrant of the box, so a smaller box shows the image's corners and hides its middle. The
     * width follows the image's aspect ratio, and neither side exceeds the image.
     */
    void drawScrollImage(int imageNum, int x, int y, int height2) {

        int w1;
        int imgH;
        int imgW;
        int hh, offX, offY;
        if (!drawEnabled) {
            return;
        }
        saveClip();

        try {
            imgH = height2 - y;
            imgW = imageWidth(imageNum) * imgH / imageHeight(imageNum);
            if (imgW - imageWidth(imageNum) > 0) {
                imgW = imageWidth(imageNum);
            }
            if (imgH - imageHeight(imageNum) > 0) {
                imgH = imageHeight(imageNum);
            }
            w1 = imgW >> 1;
            hh = imgH >> 1;
            // offX and offY push each corner copy outward by an eighth of the shrink, never
            // inward. Example: an 80 × 40 image in a 20-pixel-high box gives imgW = 40, w1 = 20,
            // hh = 10, offX = -40 >> 3 = -5 and offY = -20 >> 3 = -3.
            offX = (imgW - imageWidth(imageNum)) >> 3;
            offY = (imgH - imageHeight(imageNum)) >> 3;
            if (offX > 0) {
                offX = 0;
            }
            if (offY > 0) {
                offY = 0;
            }
            graphics.setClip(x - w1, y, w1, hh);
            graphics.drawImage(images[imageNum], x - w1 + offX, y + offY,
                               graphics.TOP | graphics.LEFT);
            graphics.setClip(x, y, w1, hh);
            graphics.drawImage(images[imageNum], x + w1 - offX, y + offY,
                               graphics.TOP | graphics.RIGHT);
            graphics.setClip(x - w1, y + hh, w1, hh);
            graphics.drawImage(images[imageNum], x - w1 + offX, y + imgH - offY,
                               graphics.BOTTOM | graphics.LEFT);
            graphics.setClip(x, y + hh, w1, hh);
            graphics.drawImage(images[imageNum], x + w1 - offX, y + imgH - offY,
                               graphics.BOTTOM | graphics.RIGHT);
        } catch (Exception exc) {
            // A missing image makes imageHeight return 0, so the division above throws. The
            // exception is logged, and the clip is still restored below.
            System.out.println(imageNum + "Bob Null");
        }
        popClip();
    }

    /**
     * Draws a horizontally scrolling view. Image 1 is tiled three times with a wrapping offset
     * taken from the eased smoothX and clipped to the area of image 2, and image 2 is drawn
     * centered on top. With shwPnt, a small red dot is placed at vertical offset smoothY from the
     * top of image 2. Nothing happens without image 2, and the caller's clip is restored.
     */
    void drawPointer(int x, int y, int xp, int yp, boolean shwPnt) {
        int startX, startY, w, hh, startXP, startYP, wp, hp;
        int shiftX;
        if (images[2] == null) {
            return;
        }
        // Eases toward the target by a quarter of the gap plus one unit in its direction, so small
        // gaps still close. Example: smoothX 0 with xp 10 moves to 0 + 2 + 1 = 3, then to 3 + 1 +
        // 1 = 5.
        smoothX += ( (xp - smoothX) >> 2) + signOf(xp - smoothX);
        smoothY += ( (yp - smoothY) >> 2) + signOf(yp - smoothY);
        // The remainder keeps the sign of its dividend, so shiftX lies strictly between minus and
        // plus image 1's width.
        shiftX = (-smoothX +
                  imageWidth(1)) % imageWidth(1);
        if (drawEnabled) {
            startXP = graphics.getClipX();
            startYP = graphics.getClipY();
            wp = graphics.getClipWidth();
            hp = graphics.getClipHeight();
            startX = x - (imageWidth(2) >> 1);
            startY = y - (imageHeight(2) >> 1);
            w = imageWidth(2);
            hh = imageHeight(2);
            // Trims the left and top of image 2's rectangle to the current clip and caps its size
            // at the clip's size before clipping to it.
            if (startXP > startX) {
                w -= (startXP - startX);
                startX = startXP;
            }
            if (startYP > startY) {
                hh -= (startYP - startY);
                startY = startYP;
            }
            if (wp < w) {
                w = wp;
            }
            if (hp < hh) {
                hh = hp;
            }
            graphics.setClip(startX, startY, w, hh);
            drawImageMode(1, x + shiftX + (imageWidth(1) >> 1), y, 1);
            drawImageMode(1, x + shiftX - (imageWidth(1) >> 1), y, 1);
            drawImageMode(1, x + shiftX - (imageWidth(1) >> 1) - imageWidth(1),
                          y, 1);
            if (images[2] != null) {
                drawImageMode(2, x, y, 1);
            }
            if (drawEnabled & shwPnt) {
                graphics.setColor(255, 0, 0);
                drawRoundPrimitive(4, x - 2, y + smoothY - 2 -
                                   (imageHeight(2) >> 1), 4, 4, 4, 4);
            }
            graphics.setClip(startXP, startYP, wp, hp);
        }
    }

    /**
     * Packs 0..255 components into 0xRRGGBB; for example, rgb(190, 190, 190) = 0xBEBEBE.
     * Components outside that range spill into the neighbouring channels.
     */
    int rgb(int red, int green, int blue) {
        int value = 0;
        red = red << 8 * 2;
        green = green << 8;
        value = red + green + blue;
        return value;
    }

    /**
     * Scales the absolute value of a random int into 0..limit. The result equals limit only when
     * that absolute value is at least 2147483647. Doing the arithmetic in long keeps limit * value
     * from overflowing for small limits.
     */
    int randomInt(int limit) {
        long value = 0;
        long maxValue = 2147483647;
        value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return (int) (limit * value / maxValue);
    }

    /**
     * Reads the record whose ID is one below the next ID to be assigned, which is the last record
     * added, and turns each byte into a char. Errors, such as that record being missing, propagate
     * to the caller.
     */
    String readRecord(RecordStore recordStore2) throws Exception {
        String outputString = "";
        byte[] buf = new byte[150];
        buf = (byte[]) (recordStore2.getRecord(recordStore2.getNextRecordID() - 1));
        for (int i = 0; i < buf.length; i++) {
            outputString += (char) buf[i];
        }
        return outputString;
    }

    // next byte of the open resource, refilling the buffer when needed; 65535 marks the end
    int readByte() {
        // readPos is the 1-based position of the wanted byte. When it passes bufferLimit, the next
        // chunk is read into buffer and bufferBase moves up by bufferSize. Example: the first call
        // reads 1024 bytes, sets bufferLimit and bufferBase to 1024 and returns buffer[1 - 1024 +
        // 1023] = buffer[0]; call 1025 refills, bufferBase becomes 2048, and the index is 0 again.
        // Data bytes come back signed (-128..127), and a read error returns 0, which readLine
        // treats as the end.
        char inputByte = 0;
        readPos++;
        if (readPos > bufferLimit) {
            inputByte = 0;
            try {
                inputByte = (char) inputStream.read(buffer);
                if ( (inputByte == 65535) | (inputByte == 0)) {
                    return 65535;
                }
            } catch (Exception exc) {
                System.out.println("Can't read");
                return 0;
            }
            bufferLimit = bufferLimit + inputByte;
            bufferBase = bufferBase + bufferSize;
        }
        return (buffer[readPos - bufferBase + bufferSize - 1]);
    }

    /**
     * Busy-waits until some code from -99 to 149 is held and returns the last held one in scan
     * order. Code 0 cannot end the wait, because 0 is the loop's value for nothing held yet.
     */
    int waitForKey() {
        int key = 0;
        while (key == 0) {
            for (int i = -actionKeys.length + 1; i < keyStates.length; i++) {
                if (isKeyDown(i)) {
                    key = i;
                }
            }
        }
        return key;
    }

    /**
     * Returns record recordID of recordStore as one char per byte, or an empty string on any
     * failure.
     */
    String getRecordString(int recordID) {
        String outputString = "";
        byte[] buf;
        try {
            buf = recordStore.getRecord(recordID);
            for (int i = 0; i < buf.length; i++) {
                outputString += (char) buf[i];
            }
            return outputString;
        } catch (Exception exc) {
        }
        return outputString;
    }

    /**
     * Alias of clearKeyStates, as are clearInput, resetInputState, releaseAll and flushInput
     * below.
     */
    void clearKeys() {
        clearKeyStates();
    }

    /**
     * Releases one code, using the same index rule as isKeyDown.
     */
    void clearKey(int key) {
        if (key >= 0) {
            keyStates[key] = false;
        } else {
            actionKeys[ -key] = false;
        }

    }

    /**
     * Marks every key as released, so a key that is still physically held is not seen again until
     * it is pressed anew.
     */
    void clearKeyStates() {
        int i;
        for (i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
        for (i = 0; i < actionKeys.length; i++) {
            actionKeys[i] = false;
        }
    }

    void clearInput() {
        clearKeyStates();
    }

    void resetInputState() {
        clearKeyStates();
    }

    void releaseAll() {
        clearKeyStates();
    }

    void flushInput() {
        clearKeyStates();
    }

    /**
     * Opens the store without creating it, so a missing store throws and every caller gives up.
     * Otherwise it returns the store's last record.
     */
    String readCode() throws Exception {
        String outputString = "";
        RecordStore recordStore2 = null;
        recordStore2 = RecordStore.openRecordStore("PAC" + userId, false);
        recordStore2.getNextRecordID();
        outputString = readRecord(recordStore2);
        recordStore2.closeRecordStore();
        return outputString;
    }

    boolean isRightKeyPressed() {
        return (isKeyDown( -5) | isKeyDown(4) | isKeyDown(13) |
                isKeyDown(62));
    }

    /**
     * Pushes the current clip and advances the depth, which is clamped at maxClipDepth, so deeper
     * nesting keeps overwriting the top slot. Each call must pair with a popClip.
     */
    void saveClip() {
        clipX[clipDepth] = graphics.getClipX();
        clipY[clipDepth] = graphics.getClipY();
        clipW[clipDepth] = graphics.getClipWidth();
        clipH[clipDepth] = graphics.getClipHeight();
        clipDepth++;
        if (clipDepth > maxClipDepth) {
            clipDepth = maxClipDepth;
        }
    }

    /**
     * Counts the language resources /lang/lang_1.txt, /lang/lang_2.txt and so on until one is
     * missing. It then runs an interactive selection screen and returns the chosen 1-based index,
     * or 0 when there is none. After the choice, the chosen language is loaded into menuItems.
     */
    int selectLanguage() {
        int selection = 0;
        boolean loaded = true;
        String fileName = "";
        languageCount = 1;

        while (loaded == true) {
            fileName = "/lang/lang_" + languageCount + ".txt";
            loaded = openLangFile(fileName);
            if (loaded == true) {
                resetInput();
                languageCount++;
            }
        }
        languageCount--;
        if (languageCount < 1) {
            return languageCount;
        } else {
            // Sized one larger because languages are indexed from 1.
            int[] langIDs = new int[languageCount + 1];
            String[] langNames = new String[languageCount + 1];
            resetTimer();
            drawEnabled = true;
            langIndex = 1;
            for (int aPos = 1; aPos <= languageCount; aPos++) {
                // From the first line of each language, field 1 is the name shown in the panel and
                // field 2 the pattern number passed to drawIcon; a non-numeric field becomes -1,
                // which draws only the shadow.
                langNames[aPos] = wrapText("/lang/lang_" + aPos + ".txt", 0,
                                           1, menuItems, 0, 176);
                langIDs[aPos] =
                    parseIntSafe(wrapText("/lang/lang_" + aPos + ".txt", 0,
                                          2, menuItems, 0, 176));
            }
            int ringAngle = 0;
            int wobblePhase = 0;
            int degrees, idx, targetAngle;
            int boxTop, wobbleX, wobbleY, drawRadius;
            loadImage(1, "/pics/acc/planisfero");
            loadImage(2, "/pics/acc/planimask");
            int globeScroll = 0;
            while (selection == 0) {
                drawRadius = canvasWidth;
                // The name panel takes the bottom quarter of the canvas.
                boxTop = canvasHeight - (canvasHeight >> 2) + 1;
                if (canvasHeight < canvasWidth) {
                    drawRadius = canvasHeight;
                }
                blinkCounter++;
                if (blinkCounter > 10) {
                    blinkCounter = 0;
                }
                textColor = rgb(255, 255, 255);
                borderColor = rgb(190, 190, 190);
                drawBox(0, 0, canvasWidth - 1, canvasHeight - 1, 8, 8);
                globeScroll -= 2;
                // The scroll target drops by 2 each frame, so image 1 drifts steadily while
                // drawPointer eases after it.
                drawPointer(centerX, centerY, globeScroll, 0, false);

                // box below
                textColor = rgb(190, 190, 190);
                borderColor = rgb(150, 150, 150);
                drawBox(5, boxTop - 3, canvasWidth - 11,
                        canvasHeight - (boxTop - 3) - 6, 8, 8);
                // turn the ring of flags towards the selected language
                targetAngle = mod(360 * (langIndex - 1) / languageCount - 90, 360);
                // targetAngle places the selected entry at 90 degrees: its own angle, 360 *
                // (langIndex - 1) / languageCount, minus targetAngle is 90, where cosine is 0 and
                // sine 128, straight below the center. The ring turns only by decreasing
                // ringAngle, in steps of 10, 5 and then 1 as it closes in. Example: with 4
                // languages, langIndex 1 and ringAngle 0, the target is 270, and ringAngle steps
                // 350, 340 and on down to 270.
                if (abs(ringAngle - targetAngle) > 20) {
                    ringAngle -= 10;
                } else if (abs(ringAngle - targetAngle) > 10) {
                    ringAngle -= 5;
                } else if (abs(ringAngle - targetAngle) > 0) {
                    ringAngle--;
                }
                if (ringAngle < 0) {
                    ringAngle += 360;
                }
                wobblePhase += 30;
                wobblePhase = mod(wobblePhase, 360);
                wobbleX = cosine(wobblePhase) >> 6;
                wobbleY = sinLookup(wobblePhase) >> 6;

                for (idx = 1; idx <= languageCount; idx++) {
                    degrees = mod( -ringAngle + 360 * (idx - 1) / languageCount, 360);
                    graphics.setColor(140, 140, 140);
                    if (idx == langIndex) {
                        // Icons sit on a ring of radius 128 * drawRadius / 300; a 176-pixel
                        // drawRadius gives 75 pixels. Only the selected one adds the wobble of at
                        // most 2 pixels per axis and a shadow offset that follows it.
                        drawIcon(langIDs[idx],
                                 centerX +
                                 cosine(degrees) * drawRadius / 300 - 7 +
                                 wobbleX,
                                 centerY +
                                 sinLookup(degrees) * drawRadius / 300 +
                                 wobbleY - 3,
                                 3 + (wobbleX >> 1));
                    } else {
                        drawIcon(langIDs[idx],
                                 centerX +
                                 cosine(degrees) * drawRadius / 300 - 7,
                                 centerY +
                                 sinLookup(degrees) * drawRadius / 300 - 3, 3);
                    }
                }

                graphics.setColor(50, 50, 50);
                drawText(0, centerX, boxTop - 1, langNames[langIndex], 0);
                // Every direction key steps the selection back by one, wrapping from 1 to
                // languageCount; clearing all key flags makes one press move one step.
                if (isLeftKeyPressed() | isDownKeyPressed() | isRightKeyPressed() | isUpKeyPressed()) {
                    drawEnabled = true;
                    releaseAll();
                    clearInput();
                    clearKeys();
                    flushInput();
                    langIndex--;
                    if (langIndex < 1) {
                        langIndex = languageCount;
                    }
                }
                // Confirm or the 5 key ends the loop, and the flags are cleared so the press does
                // not carry over into the next screen.
                if (isConfirmKeyPressed() | isKeyDown(KEY_NUM5)) {
                    drawEnabled = true;
                    resetInputState();
                    clearKey( -1);
                    clearKey(KEY_NUM5);
                    selection = 1;
                }
                drawSoftKey(true, rgb(255, 255, 255),
                            rgb(190, 190, 190), rgb(0, 0, 255),
                            "OK");
                flushFrame();
                frameDelay(100);
            }
            // Frees both images, then reloads the chosen language in full (wantedline -1) into
            // menuItems for later screens such as runDialog.
            images[1] = null;
            images[2] = null;
            System.gc();
            wrapText("/lang/lang_" + langIndex + ".txt", -1, -1, menuItems,
                     0, 176);
            return langIndex;
        }
    }

    /**
     * Sign of a long as -1, 0 or 1; signOf below does the same for an int.
     */
    int signum(long value) {
        int result = 0;
        if (value < 0) {
            result = -1;
        }
        if (value > 0) {
            result = 1;
        }
        return result;
    }

    int signOf(int value) {
        int result = 0;
        if (value > 0) {
            result = 1;
        } else if (value < 0) {
            result = -1;
        }
        return result;
    }

    /**
     * Shows the stored code above a press-star line; returns silently when the code store does not
     * exist.
     */
    void showActivationCode() {
        String rdCode = "";
        String code = "APP.CODE ";
        String msg = "PRESS *";
        try {
            rdCode = readCode();
        } catch (Exception exc) {
            return;
        }
        code += rdCode;
        showTwoLines(code, msg);
    }

    /**
     * Uses promptCode in display mode: the two lines stay on screen until confirm or star is
     * pressed, and any digits typed meanwhile are discarded.
     */
    void showTwoLines(String firstLine, String secondLine) {
        promptCode(firstLine, secondLine, false);
    }

    /**
     * Shows the stored code, asks for two numbers, and accepts when makeCode(box code, stored
     * code) equals the second. makeCode needs a box code of at least 12 characters and reads
     * characters 3 to 6 of the stored code. A shorter box code yields "NULL", which input typed on
     * the digit keys never matches. On success, initStore writes the record that hasSavedRecord
     * checks.
     */
    void checkRegistration() {
        String rdCode = "";
        String usrRegCode = "";
        String usrBoxCode = "";
        try {
            rdCode = readCode();
        } catch (Exception exc) {
            return;
        }
        showTwoLines("APP.CODE: " + rdCode, "PRESS *");
        usrBoxCode = askCode("ENTER BOX.CODE");
        usrRegCode = askCode("ENTER REG.CODE");
        String ck;
        ck = makeCode(usrBoxCode, rdCode);
        if (ck.equals(usrRegCode.toUpperCase())) {
            initStore();
            showTwoLines("APPLICATION", "REGISTERED");
            registrationNeeded = false;
        } else {
            showTwoLines("INVALID", "REGISTRATION");
            registrationNeeded = true;
        }
    }

    /**
     * Runs a modal screen until confirm or star is pressed, then returns the digits typed so far.
     * With waitConfirm it shows a blinking prompt, help lines and the growing entry; otherwise it
     * shows only promptText and hit. Each digit key is cleared after being read, so holding a key
     * adds one digit, and # deletes the last digit. The loop has no frame pacing and redraws as
     * fast as it can.
     */
    String promptCode(String promptText, String hit, boolean waitConfirm) {
        String buffer;
        int time;
        buffer = "";
        drawEnabled = true;
        time = 0;
        while (true) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, canvasWidth - 1, canvasHeight - 1);

            // draw the textbox

            graphics.setColor(0xFF, 0xBE, 0x33);
            graphics.fillRoundRect(0, 0, canvasWidth - 1, canvasHeight - 1, 10, 10);
            // draw the textbox label

            if (waitConfirm) {
                graphics.setColor(190, 190, 190);
                graphics.fillRoundRect(0, 0, canvasWidth - 1, 20, 10, 10);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(0, 20, canvasWidth, 20);
                graphics.drawLine(0, 21, canvasWidth, 21);
                // the prompt blinks until it has been shown for a while
                if ( (System.currentTimeMillis() / 400 % 2 > 0) | (time > 100)) {
                    time++;
                    graphics.setColor(255, 255, 255);
                    drawText(1, centerX, 6, promptText, 0);
                }
                graphics.drawLine(0, 20, canvasWidth, 20);
                graphics.drawLine(0, 22, canvasWidth, 22);
                graphics.setColor(255, 255, 255);
                drawText(1, centerX, centerY - (canvasHeight >> 2) + 7,
                         "#  TO DELETE", 0);
                drawText(1, centerX, centerY + 4,
                         "*  TO CONFIRM", 0);
                drawText(1, centerX, centerY + (canvasHeight >> 2),
                         buffer + "-", 0);
            } else {
                graphics.setColor(255, 255, 255);
                drawText(1, centerX, centerY - (canvasHeight >> 2), promptText, 0);
                drawText(1, centerX, centerY + (canvasHeight >> 2),
                         hit, 0);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRoundRect(0, 0, canvasWidth - 1, canvasHeight - 1, 10, 10);
            flushFrame();

            if (isKeyDown(KEY_NUM0)) {
                clearKey(KEY_NUM0);
                buffer += "0";
            }
            if (isKeyDown(KEY_NUM1)) {
                clearKey(KEY_NUM1);
                buffer += "1";
            }
            if (isKeyDown(KEY_NUM2)) {
                clearKey(KEY_NUM2);
                buffer += "2";
            }
            if (isKeyDown(KEY_NUM3)) {
                clearKey(KEY_NUM3);
                buffer += "3";
            }
            if (isKeyDown(KEY_NUM4)) {
                clearKey(KEY_NUM4);
                buffer += "4";
            }
            if (isKeyDown(KEY_NUM5)) {
                clearKey(KEY_NUM5);
                buffer += "5";
            }
            if (isKeyDown(KEY_NUM6)) {
                clearKey(KEY_NUM6);
                buffer += "6";
            }
            if (isKeyDown(KEY_NUM7)) {
                clearKey(KEY_NUM7);
                buffer += "7";
            }
            if (isKeyDown(KEY_NUM8)) {
                clearKey(KEY_NUM8);
                buffer += "8";
            }
            if (isKeyDown(KEY_NUM9)) {
                clearKey(KEY_NUM9);
                buffer += "9";
            }
            if (isConfirmKeyPressed() || isKeyDown(KEY_STAR)) {
                clearKey(KEY_STAR);
                return buffer;
            }
            if (isKeyDown(KEY_POUND)) {
                clearKey(KEY_POUND);
                if (buffer.length() > 0) {
                    buffer = buffer.substring(0, buffer.length() - 1);
                }
            }
        }
    }

    /**
     * Sine counterpart of cosine with the same angle reduction; for example, sinLookup(-90) reads
     * sinTable[270] = -128.
     */
    int sinLookup(int n) {
        int result;
        if (n > 360) {
            n = n % 360;
        } else if (n < 0) {
            n = mod(n, 360);
        }
        result = sinTable[n];
        return result;
    }

    /**
     * Approximate integer square root from a rounding-up Newton step on n = v - 1, repeated until
     * a step returns its own input. A negative v gives 0, and v below 3 gives 1. Example: v = 17
     * uses n = 16 and steps 16, 9, 5, 4, 4, returning 4; v = 10 steps 9, 5, 3, 3 and returns 3.
     */
    static int integerSqrt(long v) {
        if (v < 0) {
            return 0;
        } else if (v < 3) {
            return 1;
        }
        long n = v - 1;
        long result = n, previous = 0;
        while (result != previous) {
            previous = result;
            result = (previous + n / previous + 1) >> 1;
        }
        return (int) result;
    }

    /**
     * Returns the longest prefix of inLine that ends at a space or period, inclusive, and whose
     * text before that break fits in width pixels; if no break point overflows, the whole line is
     * returned. Example: for "ab cd ef" where "ab cd" fits but "ab cd e" does not, the breaks at 2
     * and 5 fit, the check at the last character fails, and "ab cd " is returned. If even the
     * first break overflows, only the first character is returned.
     */
    String wrapLine(String inLine, int width) {
        int i = 0;
        int lastBreak = 0;
        for (i = 0; i < inLine.length(); i++) {
            if ( (inLine.charAt(i) == ' ') | (inLine.charAt(i) == '.') |
                (i == inLine.length() - 1)) {
                if (stringWidth(inLine.substring(0, i)) >
                    width) {
                    return inLine.substring(0, lastBreak + 1);
                } else {
                    lastBreak = i;
                }
            }
        }
        return inLine;
    }

    /**
     * While * is held, advances screenMode through six fixed sizes in a cycle and rebuilds the
     * screen with initScreen, which replaces the back buffer. flushFrame calls this only while
     * showingMenu is set. Example: from mode 5 the next press wraps to mode 0, 176 × 208.
     */
    void cycleScreenSize() {
        if (isKeyDown(KEY_STAR)) {
            clearKey(KEY_STAR);
            int width = 0;
            int height = 0;
            screenMode++;
            if (screenMode == 6) {
                screenMode = 0;
            }
            if (screenMode == 0) {
                width = 176;
                height = 208;
            }
            if (screenMode == 1) {
                width = 120;
                height = 160;
            }
            if (screenMode == 2) {
                width = 128;
                height = 128;
            }
            if (screenMode == 3) {
                width = 128;
                height = 127;
            }
            if (screenMode == 4) {
                width = 101;
                height = 80;
            }
            if (screenMode == 5) {
                width = 96;
                height = 65;
            }
            initScreen(width, height);
        }
    }

    /**
     * Paces frames against a running debt; each call adds targetFrameTime minus the time since
     * frameStart. With debt left and drawing on, it busy-waits that long and deducts the actual
     * wait. With no debt left, it turns drawing off so the next frame's drawing calls do nothing,
     * unless the debt has fallen below -8 × targetFrameTime; then it stops catching up and clears
     * the debt. Example at 100 ms: a 60 ms frame waits about 40 ms, and a 250 ms frame leaves
     * -150, so the next frame is skipped.
     */
    void frameDelay(int targetFrameTime) {
        long endTime = System.currentTimeMillis();
        long procTime = endTime - frameStart;
        frameDebt += targetFrameTime - procTime;
        if (frameDebt > 0) {
            long debtStart;
            // A frame that still has debt but arrives while drawing is off does not wait; it only
            // re-enables drawing and keeps the debt.
            if (drawEnabled) {
                debtStart = 0;
                while (frameDebt - debtStart > 0) {
                    debtStart = System.currentTimeMillis() - endTime;
                }
                frameDebt -= debtStart;
            }
            drawEnabled = true;
        } else {
            drawEnabled = false;
            // Unary minus binds first, so -targetFrameTime << 3 is -800 for a 100 ms target.
            if (frameDebt < -targetFrameTime << 3) {
                drawEnabled = true;
                frameDebt = 0;
            }
        }
        frameStart = System.currentTimeMillis();
    }

    /**
     * Needs font to be set by setFont, which initScreen calls.
     */
    int fontHeight() {
        return font.getHeight();
    }

    int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Returns -1 for text that is not a decimal int, including null.
     */
    int parseIntSafe(String value) {

        try {
            return Integer.parseInt(value);
        } catch (java.lang.NumberFormatException nfe) {
            return -1;
        }

    }

    // perspective projection of a 3D point onto the screen
    public void projectPoint(int x, int y, int z) {
        // Moves the point into camera space, with y offset by eyeZ and z by eyeY, and divides by
        // depth * perspective / 4 + focal, so farther points move toward (centerPx, centerPy); a
        // negative depth is clamped to 0. Screen y grows downward, hence the negation. Example
        // with the defaults: (1000, 3000, 3000) gives relX = relY = 1000, depth 4000 and divisor
        // 48000 + 9500 = 57500, so projX = centerPx + 17 and projY = centerPy - 17.
        relX = x - originX;
        relY = y - eyeZ;
        depth = z - eyeY;
        if (depth < 0) {
            depth = 0;
        }
        projX = (relX * scaleX) / ( (depth * perspective >> 2) + focal) +
            centerPx;
        projY = -((relY * scaleY) / ( (depth * perspective >> 2) + focal)) +
            centerPy;
    }

    /**
     * Writes a fixed marker string into the "PR" store when it is empty, which makes
     * hasSavedRecord return true from then on. A missing store ends the method without creating
     * it.
     */
    void initStore() {
        String rdCode = "";
        rdCode = "";
        RecordStore recordStore2;
        recordStore2 = null;
        try {
            recordStore2 = RecordStore.openRecordStore("PR" + userId, false);
        } catch (Exception exc) {
            return;
        }
        if (numRecords(recordStore2) == 0) {
            try {
                rdCode = "Ondrea";
                writeRecord(rdCode, recordStore2);
            } catch (Exception exc) {
                return;
            }
        } else {
            try {
                recordStore2.closeRecordStore();
            } catch (Exception exc) {
            }
        }
    }

    boolean isUpKeyPressed() {
        return (isKeyDown( -1) | isKeyDown( -10) | isKeyDown( -59) |
                isKeyDown(1) | isKeyDown(10) | isKeyDown(59));
    }

    /**
     * Publishes the back buffer. A pending pause from hideNotify first shows the pause message,
     * which waits for a key, and then restarts frame timing. Skipped frames return without
     * repainting. serviceRepaints blocks until paint has run, so the caller cannot draw into the
     * back buffer while it is being copied.
     */
    void flushFrame() {
        if (pausedFlag) {
            pausedFlag = false;
            showMessage(pauseLabel);
            resetTimer();
        }
        if (!drawEnabled) {
            return;
        }
        frameDirty = true;
        repaint(binShiftX, binShiftY, canvasWidth, canvasHeight);
        serviceRepaints();
        if (showingMenu) {
            cycleScreenSize();
        }
    }

    /**
     * Redraws the loading screen with image 3 and a progress bar one step further along. If image
     * 3 does not fit the canvas height, only a 49-pixel band around the center is shown.
     */
    void drawLoadingScreen() {
        drawEnabled = true;
        clearScreen();

        textColor = rgb(190, 190, 190);
        borderColor = rgb(250, 250, 250);
        drawBox(0, 0, canvasWidth - 1, canvasHeight - 1, 8, 8);

        if (canvasHeight > (imageHeight(3)) + 2) {
            drawImageMode(3, centerX, centerY, 1);
        } else {
            saveClip();
            graphics.setClip(0, centerY - 25, canvasWidth, 49);
            drawImageMode(3, (canvasWidth -
                              imageWidth(3)) >> 1, centerY - 25, 0);
            popClip();
        }

        // progress bar
        introStep++;
        if (introStep > progressMax) {
            introStep = progressMax;
        }
        saveClip();

        // The bar is (canvasWidth - 20) * introStep / progressMax wide; on a 176-pixel canvas at
        // step 3 of 10 that is 156 * 3 / 10 = 46 pixels. The fill is clipped to that width, and
        // the outline is drawn at full width.
        graphics.setClip(10 + scrollX, maxY - 25, (canvasWidth - 10 - 10) *
                         introStep / progressMax, 15);
        graphics.setColor(150, 10, 10);
        drawRoundPrimitive(4, 10 + scrollX, maxY - 25,
                           (canvasWidth - 10 - 10) *
                           introStep / progressMax, 15,
                           8, 8);
        popClip();
        graphics.setColor(255, 255, 255);
        drawRoundPrimitive(3, 10 + scrollX, maxY - 25, (canvasWidth - 10 - 10), 15,
                           8, 8);

        drawText(1, centerX, maxY - 23, "Loading...", 0);

        flushFrame();
    }

    /**
     * Shows a text resource as a scrolling panel until it has scrolled past the end or an exit key
     * is pressed, with grid transitions before and after. Lines are wrapped to canvasWidth - 12
     * into a local 100-line array. Each frame moves the text up one pixel, and after 14 frames the
     * top line index advances; it starts at -5, so the text first rises from below empty rows.
     */
    void runDialog(String fileName, int align) {
        int lineNum = 0, cLines;
        int i, y;
        int sline = 1;
        int offset = 0;
        boolean done = false;
        String[] lines = new String[100];
        boolean scroll = false;
        drawTransition(1, 0, 0, 0, "");
        clearKeyStates();
        resetTimer();
        wrapText(fileName, -1, -1, lines, 0, canvasWidth - 12);
        lineNum = -5;
        cLines = lineCount - 1;
        while (!done) {
            graphics.setColor(0, 0, 0);
            drawPrimitive(2, 0, 0, canvasWidth, canvasHeight);
            // Rows that fit in the panel at 13 pixels each; a 208-pixel canvas gives (208 - 40) /
            // 13 = 12. Fewer than 3 rows is raised to 3, and a canvas that small uses a taller
            // box.
            sline = ( (canvasHeight - 40) / 13);
            if (sline > 2) {
                scroll = true;
            } else {
                scroll = false;
            }
            if (sline < 3) {
                sline = 3;
            }
            textColor = rgb(50, 50, 50);
            borderColor = rgb(250, 250, 250);
            if (scroll) {
                drawBox(5, 20, canvasWidth - 10, canvasHeight - 35, 8, 8);
            } else {
                drawBox(5, 20, canvasWidth - 10, canvasHeight - 25, 8, 8);
            }
            graphics.setColor(255, 255, 255);
            saveClip();
            if (scroll) {
                graphics.setClip(5, 22, canvasWidth - 10, canvasHeight - 38);
            } else {
                graphics.setClip(5, 22, canvasWidth - 10, canvasHeight - 28);
            }
            y = 0;
            // Two extra rows are drawn so the partly scrolled lines at both edges are filled; rows
            // outside 0..lineCount - 1 stay blank.
            for (i = lineNum; i < lineNum + sline + 2; i++) {
                y++;
                if ( (i >= 0) & (i < lineCount)) {
                    if (align == 1) {
                        drawText(textMode, 8, 10 + y * 13 - offset, lines[i], 1);
                    } else {
                        drawText(textMode, centerX, 10 + y * 13 - offset, lines[i], 0);
                    }
                }
            }
            offset++;
            if (offset > 13) {
                offset = 0;
                lineNum++;
                // Example: with 30 lines and 12 rows, the panel closes when the top index reaches
                // 20.
                if (lineNum >= lineCount - sline + 2) {
                    done = true;
                }
            }
            popClip();
            if (isDownKeyPressed()) {
                offset = 13; // force page to scroll for showing next readable lines
                clearKeys();
                if (lineNum < lineCount - sline) {
                    lineNum++;
                }
            }
            if (isUpKeyPressed()) {
                offset = 0; // show current page readable lines
                flushInput();
                if (lineNum > 0) {
                    lineNum--;
                }
            }
            // Any of these codes closes the panel. The soft key label is menuItems[9], taken from
            // the loaded language.
            if (isKeyDown( -22) | isKeyDown(35) | isKeyDown(53) |
                isKeyDown( -26) | isKeyDown(32) | isKeyDown( -32) |
                isKeyDown(13) | isKeyDown( -4)) {
                done = true;
                clearKeyStates();
            }
            drawSoftKey(false, rgb(255, 255, 255),
                        rgb(190, 190, 190), rgb(0, 0, 255),
                        menuItems[9]);
            flushFrame();
            frameDelay(100);
        }
        clearKeyStates();
        drawTransition(1, 0, 0, 0, "");
    }

    /**
     * Draws a box filled with textColor and outlined with borderColor, rounded by ew × eh unless
     * textMode is 0. Callers must set both color fields first.
     */
    void drawBox(int x, int y, int w, int h, int ew, int eh) {

        if (!drawEnabled) {
            return;
        }
        if (textMode == 0) {
            eh = ew = 0;
        }
        if ( (ew != 0) | (eh != 0)) {
            graphics.setColor(textColor);
            drawRoundPrimitive(4, x, y, w, h, ew, eh);
            graphics.setColor(borderColor);
            drawRoundPrimitive(3, x, y, w, h, ew, eh);
        } else {
            graphics.setColor(textColor);
            drawPrimitive(2, x, y, w, h);
            graphics.setColor(borderColor);
            drawRoundPrimitive(3, x, y, w, h, 0, 0);
        }
    }

    /**
     * Draws a soft key label in a box at the bottom-left or bottom-right corner. The box starts 4
     * pixels off the left edge, or ends 2 pixels past the right edge, so only its inner rounded
     * corners show. It overwrites the textColor and borderColor fields.
     */
    void drawSoftKey(boolean left, int boxColor, int borderColor2,
                     int textColor2, String label) {
        textColor = boxColor;
        borderColor = borderColor2;
        if (left) {
            drawBox( -4, canvasHeight - 14, stringWidth(label) + 10, 20, 8, 8);
            graphics.setColor(textColor2);
            drawText(1, 4, screenHeight - 12, label, 1);
        } else {
            drawBox(canvasWidth -
                    (stringWidth(label) + 8),
                    canvasHeight - 14, stringWidth(label) + 10, 20, 8, 8);
            graphics.setColor(textColor2);
            drawText(1, canvasWidth - 4, screenHeight - 12,
                     label, -1);
        }
    }

    /**
     * Called by the platform when the canvas is hidden; the flag makes the next flushFrame show
     * the pause message.
     */
    protected void hideNotify() {
        pausedFlag = true;
    }

    /**
     * True when the "PR" store exists and holds at least one record; a failed count (-1) also
     * yields true. The store is not created when missing.
     */
    boolean hasSavedRecord() {
        int recordNum = 0;
        RecordStore recordStore2;
        recordStore2 = null;
        try {
            recordStore2 = RecordStore.openRecordStore("PR" + userId, false);
        } catch (Exception exc) {
            return false;
        }
        if (numRecords(recordStore2) == 0) {
            recordNum = 0;
        } else {
            recordNum = 1;
        }
        try {
            recordStore2.closeRecordStore();
        } catch (Exception exc) {
        }
        return (recordNum == 1);
    }

    /**
     * Records a press. Codes above 149 are ignored, and the rest use the same index rule as
     * isKeyDown, so negative codes must not go below -99.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode > 149) {
            return;
        }
        if (keyCode >= 0) {
            keyStates[keyCode] = true;
        } else {
            actionKeys[-keyCode] = true;
        }

    }

    /**
     * Mirror of keyPressed that clears the flag, which is what ends the busy-wait loops.
     */
    protected void keyReleased(int keyCode) {

        if (keyCode > 149) {
            return;
        }
        if (keyCode >= 0) {
            keyStates[keyCode] = false;
        } else {
            actionKeys[ -keyCode] = false;
        }

    }

    /**
     * On the first frame (needsRedraw) it clears both the back buffer and the screen to black and
     * requests another paint. Afterwards it copies the back buffer only when flushFrame has marked
     * a new frame and drawing is enabled. It then overlays queued text on small screens and
     * empties the queue.
     */
    protected void paint(Graphics g) {
        if (needsRedraw & frameDirty) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0, 0, 0);
            clearScreen();
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            repaint();

            needsRedraw = false;
        }
        if (drawEnabled & frameDirty) {
            frameDirty = false;
            g.drawImage(backBuffer, binShiftX, binShiftY,
                        Graphics.TOP | Graphics.LEFT);
            if (smallScreen) {
                drawQueuedText(g);
            }
            textQueueSize = 0;
        }
    }

    /**
     * Changes the font used for measuring and for drawing into the back buffer; queued
     * small-screen text always uses its own small monospace font.
     */
    void setFont(int fontType, int fontStyle, int fontSize2) {
        font = Font.getFont(fontType, fontStyle, fontSize2);
        graphics.setFont(font);
    }

    /**
     * Same computation and results as integerSqrt.
     */
    static int squareRoot(long v) {
        if (v < 0) {
            return 0;
        } else if (v < 3) {
            return 1;
        }
        long n = v - 1;
        long result = n, previous = 0;
        while (result != previous) {
            previous = result;
            result = (previous + n / previous + 1) >> 1;
        }
        return (int) result;
    }
}
