/*
 * Drives the game's front-end menus on the MIDP LCDUI and RMS APIs. A startup script loads images,
 * fonts, records and sounds one step per call, then a language picker or the main menu appears,
 * and a numeric state machine builds every menu page, confirmation, text page and high-score name
 * entry. setState fills the shared parallel item arrays through showMessage or showText, addOption
 * and showHint, and restoreSelection then runs layoutList; handleInput turns key bits from
 * GameContext into cursor moves, slide animation and pollAction results that become the next
 * state. paint picks a renderer by mode, not by state, and draws with layout values from
 * layoutMetrics and initLayoutSizes, so both must run before any menu page is built or drawn.
 * Settings, progress and eight high scores live in one record that loadRecords and saveRecords
 * handle in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuScreen implements GameData {

    /**
     * Characters the name entry cycles through; charIndex indexes this string, and its 64 entries
     * wrap at both ends.
     */
    private static final String NAMEENTRY_VALID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-";

    /**
     * Time, in the same units as the delta passed to updateNameEntry, between blink toggles of the
     * last name character.
     */
    private static final int NAMEENTRY_BLINK_LENGTH = 150;

    /**
     * The held-key repeat for name entry starts at this interval and shrinks by
     * NAMEENTRY_SCROLLWHEEL_DECREMENT per step down to NAMEENTRY_SCROLLWHEEL_FINAL_LENGTH: 200,
     * 190 and so on, reaching 80 after twelve repeats.
     */
    private static final int NAMEENTRY_SCROLLWHEEL_INITIAL_LENGTH = 200;

    private static final int NAMEENTRY_SCROLLWHEEL_FINAL_LENGTH = 80;

    private static final int NAMEENTRY_SCROLLWHEEL_DECREMENT = 10;

    /**
     * Name slots drawn and stored; saveRecords writes exactly this many chars per name whatever
     * the name's length.
     */
    private static final int NAMEENTRY_MAX_LENGTH = 8;

    /**
     * Logical frame of 352 by 416 that layout and clipping assume; centerX and listY are its
     * halves.
     */
    private static final int FRAME_HEIGHT = 416;

    private static final int FRAME_WIDTH = 352;

    /**
     * Extra pixels on each side of the slide menu's clip so text touching the box edge is not cut.
     */
    private static final int CLIP_EXTRA = 1;

    /**
     * ONE and HALF are 1.0 and just under 0.5 in 8.8 fixed point, used by drawFrame,
     * drawVerticalTicks and fillGradient; adding HALF makes the later shift by 8 round to the
     * nearest pixel.
     */
    private static final int ONE = 256;

    private static final int HALF = 127;

    private static final int PANEL_BORDER = 15;

    /**
     * Size of one frame-strip cell and the largest spacing between edge cells in drawFrame.
     */
    private static final int PANEL_LINE_GAPWIDTH = 24;

    private static final int PANEL_WIDTH = 200;

    private static final int PANEL_HEIGHT = 64;

    /**
     * Used both as the top of the header panel and as the vertical gap between layout blocks.
     */
    private static final int MENU_YTOP = 20;

    private static final int BKG_WIDTH = 95;

    private static final int BKG_HEIGHT = 95;

    /**
     * Start of the tiled background; advanceAnim moves bgY down and wraps it by BKG_HEIGHT so the
     * pattern scrolls without a jump.
     */
    private static final int BKG_LEFT = -62;

    private static final int BKG_TOP = -77;

    /**
     * Length of a horizontal label slide in frameDelta units; stepSlide ends the slide once
     * slideFrames passes it.
     */
    private static final int BAR_SLIDE_FRAMES = 200;

    private static final int CURSOR_BLINK_FRAMES = 20;

    private static final int REPEAT_INITIAL_FRAMES = 65;

    private static final int VERTMENU_PADY = 9;

    private static final int VERTMENU_SLIDE_FRAMES = 4;

    private static final int TEXT_LINE_SPACING = 16;

    private static final int CURSOR_HEIGHT = 22;

    private static final int ARROW_WIDTH = 12;

    /**
     * Cursor memory per menu state: setState stores the id of the highlighted entry when leaving a
     * state from 0 to 13, and restoreSelection looks it up on return, so the array needs one entry
     * per such state.
     */
    private int[] savedPositions = new int[14];

    /**
     * Read position in script; it stays even because each step consumes an opcode and its
     * argument.
     */
    private static int scriptPos = 0;

    public static GameContext game = null;

    /**
     * Menu logic state; mode separately chooses what paint draws.
     */
    public int state = 0;

    /**
     * Target chosen in handleIdle and applied on its next call, so the change lands one call after
     * the key press.
     */
    private int pendingState = 0;

    public int mode = 0;

    /**
     * Language chosen on the picker and written by saveRecords; -1 until one is picked or read
     * from storage.
     */
    public int languageId = -1;

    /**
     * Menu that state 92 returns to; set by the main menu and the menus of states 4 and 5, and
     * checked by state 2 to show entries meant only for the main menu.
     */
    static int parentMenu;

    static int centerX = 176;

    static int listY = 208;

    /**
     * Image slots addressed by the indices of uiImageNames; loadImage fills a slot and leaves it
     * null on failure.
     */
    public static Image[] images = new Image[10];

    public static Image logo = null;

    // Startup script as (opcode, argument) pairs, see processScript()
    static final short[] script = { 2, 0, 1, 1, 4, 4, 3, 0, 3, 1, 3, 2, 2, 1,
            1, 2, 5, 0, 2, 2, 2, 3, 2, 4, 2, 5, 2, 6, 2, 7, 2, 9, 2, 8, 1, 6 };

    /**
     * Layout values written by layoutMetrics for the 352x416 frame; the comments there trace their
     * numbers.
     */
    private static int bgStartX;

    private static int bgY;

    private static int menuTop;

    private static int listTop;

    private static int headerHeight;

    private static int listHeight;

    private static int boxX;

    private static int boxWidth;

    private static int padding;

    private static int itemOffset;

    private static int titleY;

    private static int iconX;

    private static int iconY;

    private static int riderImageY;

    private static int innerWidth;

    private static int listSpan;

    private static int innerX;

    private static int listStart;

    private static int listEnd;

    private static int sliderTop;

    private static int sliderY;

    private static int sliderHeight;

    private static int sliderInset;

    /**
     * Parallel per-entry arrays for up to ten entries: label text, optional right-aligned value,
     * the state the entry leads to, and an extra number such as a level, language or toggle index.
     */
    String[] labels = new String[10];

    String[] values = new String[10];

    int[] itemTypes = new int[10];

    int[] itemIds = new int[10];

    /**
     * Entries in use; addOption ignores anything past ten.
     */
    int itemCount;

    /**
     * Highlighted entry, or -1 when clearMenu left the page without a selection, in which case
     * updateCursor scrolls the window instead of moving a highlight.
     */
    int cursor;

    /**
     * Heights from fonts 0 and 2 set by initLayoutSizes; rowGap and firstRowOffset are derived
     * from them by layoutList.
     */
    int rowHeight;

    int rowGap;

    int firstRowOffset;

    /**
     * Top of the first drawn row, computed by layoutList.
     */
    int drawY;

    int drawX;

    int holdTimer;

    int holdDelay;

    int repeatCounter;

    /**
     * How many entries fit in the list area; computed by layoutList, as is textRows for text
     * lines.
     */
    int visibleRows;

    int textLineHeight;

    int textRows;

    /**
     * First visible entry or text line.
     */
    int scrollTop;

    /**
     * Bit 1 means more above, bit 2 more below; rebuilt by updateCursor.
     */
    int scrollFlags;

    boolean itemsOverflow;

    boolean textOverflows;

    boolean hasTitle;

    /**
     * True on the main menu, which shows one label at a time with sideways slides instead of a
     * list.
     */
    boolean inSlide;

    boolean blockInput;

    String titleText;

    /**
     * States returned by pollAction when the page is confirmed or backed out of; 0 means that key
     * does nothing.
     */
    int selectAction;

    int backAction;

    /**
     * Slide progress; 0 means no slide, and a running slide counts up from 1 by frameDelta.
     */
    static int slideFrames = 0;

    /**
     * 10 or 11 while sliding, 1 once finished until handleIdle clears it to 0; state changes wait
     * for 0.
     */
    static int slideDir;

    static int slideFrom;

    static int slideTo;

    static int slideSpeed;

    static int slideX;

    /**
     * Colours of the three nested outline rings drawn by drawListBackground, outermost first.
     */
    static final int[] gradientColors = { 11312814, 7757183, 2166312 };

    private static String alphabet = NAMEENTRY_VALID_CHARS;

    /**
     * Name being typed, kept between entries since only the constructor resets it; unused slots
     * hold '\0'.
     */
    static char[] nameChars = new char[NAMEENTRY_MAX_LENGTH];

    static int nameLength;

    static int editIndex;

    static int blinkTimer = 0;

    static int blinkOn = 0;

    /**
     * Position in alphabet of the character at nameLength - 1.
     */
    static int charIndex;

    /**
     * Time since the last held-key step and the current repeat interval for name entry.
     */
    private static long repeatTime;

    private static int repeatInterval;

    /**
     * Whether menu music should be playing, so resumeMenuMusic can restart it.
     */
    boolean menuMusicOn = false;

    public MenuScreen(GameContext container) {
        game = container;
        mode = 0;
        // With true this only clears the slide; images and fonts are loaded later by the startup
        // script, which state 130 rewinds and handleInput runs.
        loadResources(true);
        setState(130);
        initNameChars();
    }

    /**
     * With preserveFonts false, restarts menu music, reloads the five images that releaseResources
     * drops and rebuilds the three fonts; with true it only stops any slide.
     */
    public void loadResources(boolean preserveFonts) {
        slideFrames = 0;
        if (!preserveFonts) {
            startMenuMusic();

            loadImage(4);

            loadImage(3);

            loadImage(9);

            loadImage(8);

            loadImage(2);
            GameContext.fonts[0] = new BitmapFont(fontNames[0],
                    fontPalettes[0]);

            GameContext.fonts[1] = new BitmapFont(fontNames[1],
                    fontPalettes[1]);

            GameContext.fonts[2] = new BitmapFont(fontNames[2],
                    fontPalettes[2]);

        }
    }

    /**
     * Stops menu music and drops images 2, 3, 4, 8 and 9; with preserveFonts true each font only
     * unloads one page (font n unloads page n), otherwise all three fonts are rebuilt from their
     * names and palettes, and a collection is then requested to reclaim the memory.
     */
    public void releaseResources(boolean preserveFonts) {
        stopMenuMusic();

        images[9] = null;
        images[4] = null;

        images[3] = null;

        images[2] = null;

        images[8] = null;
        if (preserveFonts) {
            GameContext.fonts[0].unloadPage(0);
            GameContext.fonts[1].unloadPage(1);
            GameContext.fonts[2].unloadPage(2);
        } else {
            GameContext.fonts[0] = new BitmapFont(fontNames[0],
                    fontPalettes[0]);

            GameContext.fonts[1] = new BitmapFont(fontNames[1],
                    fontPalettes[1]);

            GameContext.fonts[2] = new BitmapFont(fontNames[2],
                    fontPalettes[2]);

        }
        System.gc();
    }

    public void handleInput(int delta) {
        // stepSlide runs first so the slide and the background scroll advance in every state,
        // startup included.
        stepSlide();
        switch (state) {
            case 16:
                updateNameEntry(delta);
                break;
            case 120:
                // The picker confirms on any bit of 0x21020, saves the record so the choice
                // persists, and state 99 loads that language and opens the main menu.
                if ((game.keysPressed & 0x21020) != 0) {
                    languageId = itemIds[cursor];
                    saveRecords();
                    setState(99);
                } else if ((game.keysPressed & 0x40000) != 0) {
                    // Back does nothing while backAction is 0, which is what setState leaves for
                    // this picker.
                    if (backAction != 0) {
                        game.previewLanguage(languageId, 3);
                        setState(backAction);
                    }
                } else {
                    // Each change of highlight calls previewLanguage for the newly highlighted id;
                    // playFlags stays 0 when the picker has no back target.
                    int old = cursor;
                    updateCursor();
                    if (old != cursor) {
                        int playFlags = 0;
                        if (backAction != 0) {
                            playFlags = 3;
                        }
                        game.previewLanguage(itemIds[cursor], playFlags);
                    }
                }
                break;
            case 130:
                // Startup runs one script step per call until processScript reports the end;
                // initLayoutSizes must follow so layoutList gets nonzero row heights.
                if (processScript()) {
                    initLayoutSizes();
                    languageId = game.getStoredLanguage();
                    // A stored id outside 0 to 32767 means no usable language, so the picker is
                    // shown; otherwise the main menu opens directly.
                    if (languageId < 0 || languageId >= 32768) {
                        setState(120);
                    } else {
                        setState(99);
                    }
                }
                break;
            default:
                // All other states share the list handling with its deferred state change.
                handleIdle();
                break;
        }
    }

    /**
     * Wrap-around neighbours for the slide menu: with five entries, prevIndex(0) is 4 and
     * nextIndex(4) is 0.
     */
    int prevIndex(int pos) {
        if (pos > 0) {
            return pos - 1;
        }
        return itemCount - 1;
    }

    int nextIndex(int pos) {
        if (pos < itemCount - 1) {
            return pos + 1;
        }
        return 0;
    }

    /**
     * Leaving a state from 0 to 13 records the highlighted entry's id so restoreSelection can put
     * the cursor back on return. Each page case clears the menu through showMessage or showText,
     * adds entries or hint text, and ends with restoreSelection to lay the list out.
     */
    public void setState(int newState) {
        int lastState = state;

        if (lastState <= 13) {
            savedPositions[lastState] = currentId();
        }
        state = newState;
        switch (state) {

            // Loads the chosen language, starts music, loads the remaining content unless in demo
            // mode, then sets state 1 and falls into the main menu case.
            case 99:

                GameContext.loadLanguage(
                        "/language", null, languageId);

                if (game.selection < 0) {
                    game.selection = 0;
                }
                startMenuMusic();
                game.applyLanguage();

                if (!GameContext.demoMode) {
                    game.loadFullContent();
                }
                state = 1;
                // falls through into the main menu

            case 1:
                // Main menu: no title, soft keys 1 and 2, back goes to state 90; each entry's type
                // is the state it opens.
                showMessage(0, 1, 2, 0, 90);

                inSlide = true;
                parentMenu = 1;

                // Demo mode forces savedLevel to 0, which hides the entry for state 101 and makes
                // state 96 start at level 0 without asking.
                if (GameContext.demoMode) {
                    GameContext.savedLevel = 0;
                }

                if (GameContext.savedLevel > 0) {
                    addOptionById(27, 101);
                }

                addOptionById(26, 96);

                // The level picker entry appears only when at least one level is unlocked.
                if (GameContext.unlockedLevels > 0) {
                    addOptionById(36, 12);
                }
                addOptionById(38, 15);

                addOptionById(28, 2);

                addOptionById(29, 3);

                addOptionById(30, 24);

                // Each link flag adds its own entry with the same text, one leading to state 51
                // and the other to 50.
                if (GameContext.linkEnabled) {
                    addOptionText(GameContext.linkText, 51);
                }

                if (GameContext.linkPromptEnabled) {
                    addOptionText(GameContext.linkText, 50);
                }

                addOptionById(33, 90);

                restoreSelection();

                break;

            // Options page with the music and sound toggles; entries of type 30 are told apart by
            // itemIds, 0 for music and 1 for sound.
            case 2:
                showMessage(28, 1, 3, 0, 92);

                if (parentMenu == 1) {
                    addOptionByIdWithValue(49, 30, 0);

                    // The value text id is 52 plus the flag, so a flag of 1 shows text 53.
                    setValue(52 + GameContext.musicEnabled);
                }

                addOptionByIdWithValue(50, 30, 1);

                setValue(52 + GameContext.soundEnabled);

                // The reset entry is offered only when the options were reached from the main
                // menu.
                if (parentMenu == 1) {
                    addOptionById(54, 93);
                }

                restoreSelection();

                break;

            case 3:
                showMessage(29, 1, 3, 0, 92);

                addOptionById(45, 20);

                addOptionById(46, 21);

                addOptionById(47, 22);

                addOptionById(48, 23);

                restoreSelection();

                break;

            // Menu with back disabled; parentMenu makes state 92 return here from its sub-pages.
            case 4:
                showMessage(39, 1, 9, 0, 0);

                blockInput = true;
                parentMenu = 4;

                addOptionById(58, 111);

                addOptionById(59, 110);

                addOptionById(34, 2);

                addOptionById(35, 3);

                addOptionById(62, 45);

                restoreSelection();

                break;

            // Same as state 4 without its first two entries.
            case 5:
                showMessage(39, 1, 9, 0, 0);

                blockInput = true;
                parentMenu = 5;

                addOptionById(34, 2);

                addOptionById(35, 3);

                addOptionById(62, 45);

                restoreSelection();

                break;

            // One entry per unlocked level; itemIds holds the level number for state 115, and the
            // label text id is 62 plus that number.
            case 12:
                showMessage(36, 1, 3, 0, 1);

                for (int n = 1; n <= GameContext.unlockedLevels; n++) {
                    addOptionByIdWithValue(62 + n, 115, n);

                }

                restoreSelection();

                break;

            // High-score table: eight names with scores as right-aligned values; left soft key 0
            // and selectAction 0 leave only back to state 1.
            case 15:
                showMessage(38, 0, 3, 0, 1);

                for (int n = 0; n < 8; n++) {
                    addOptionText(GameContext.highScoreNames[n], 0);

                    values[n] = "" + GameContext.highScores[n];
                }

                restoreSelection();

                break;

            // Name entry for the new high score at GameContext.newHighScoreIndex; no list is
            // built, and storing the name is handled by updateNameEntry.
            case 16:
                showMessage(37, 13, 0, 15, 0);

                editIndex = GameContext.newHighScoreIndex;
                resetNameEntry(GameContext.newHighScoreIndex);

                showHint(75);
                break;

            // Text pages 20 to 23 carry no entries, so each showHint call adds its text.
            case 20:
                showMessage(40, 0, 3, 0, 3);

                showHint(69);

                restoreSelection();

                break;

            case 21:
                showMessage(41, 0, 3, 0, 3);

                showHint(70);

                restoreSelection();

                break;

            case 22:
                showMessage(42, 0, 3, 0, 3);

                showHint(71);

                // The link text is placed between two hints when either link flag is set.
                if (GameContext.linkPromptEnabled || GameContext.linkEnabled) {
                    showHintText("\n\n" + GameContext.linkText);

                    showHint(72);
                }

                restoreSelection();

                break;

            case 23:
                showMessage(43, 0, 3, 0, 3);

                showHint(73);

                restoreSelection();

                break;

            // Text page with a fixed first line, the version text and hint 4.
            case 24:
                showMessage(30, 0, 3, 0, 1);

                showHintText("Ghost Rider\n");
                showHintText(game.versionText + "\n\n");
                showHint(4);

                restoreSelection();

                break;

            // Applies a toggle from the options list, then saves and rebuilds the options page.
            // Because the toggle's id was stored when state 2 was left, restoreSelection puts the
            // cursor back on the toggled entry.
            case 30:
                switch (selectedValue()) {
                    case 0:

                        // XOR with 1 flips the flag between 0 and 1.
                        GameContext.musicEnabled ^= 1;
                        GameContext.sound.setMusicEnabled(GameContext.musicEnabled != 0);

                        if (GameContext.musicEnabled != 0) {
                            startMenuMusic();
                        }

                        break;
                    case 1:
                        GameContext.soundEnabled ^= 1;
                        GameContext.sound.setSoundEnabled(GameContext.soundEnabled != 0);

                        break;
                    default:
                        break;
                }

                saveRecords();

                setState(2);

                break;

            // Confirmation page for the menus of states 4 and 5: select leads to 114, back to 92.
            case 45:
                showMessage(33, 4, 5, 114, 92);

                showHint(76);

                restoreSelection();

                break;

            // Link pages: select opens the link through state 52.
            case 50:
                showText(GameContext.linkText, 4, 5, 52, 1);

                showHint(77);
                showHint(78);

                restoreSelection();

                break;

            case 51:
                showText(GameContext.linkText, 4, 5, 52, 1);

                showHint(81);

                restoreSelection();

                break;

            case 52:
                // Opens the link and asks the game to exit.
                game.openLink();
                game.exitRequested = true;

                break;

            // Demo-mode step after state 90: with a link enabled the page offers to open it,
            // otherwise it only continues to state 91.
            case 60:
                if (GameContext.linkEnabled) {
                    showText(GameContext.linkText, 4, 5, 52, 91);

                } else {
                    showText(GameContext.linkText, 0, 2, 0, 91);
                }
                showHint(81);

                restoreSelection();

                break;

            // Page reached by back from the main menu; in demo mode select passes through the link
            // page 60 before 91.
            case 90:
                showMessage(33, 4, 5, GameContext.demoMode ? 60 : 91, 1);
                showHint(76);

                restoreSelection();

                break;

            // Saves, loads image 0 and switches paint to mode 7, which draws that image with
            // strings 0 to 3.
            case 91:
                saveRecords();
                loadImage(0);

                mode = 7;

                game.showTitle();

                break;

            // Returns to whichever menu last set parentMenu.
            case 92:
                setState(parentMenu);
                break;

            // Reset confirmation; select goes to 94, which resets data, saves and shows the
            // options again.
            case 93:
                showMessage(44, 4, 5, 94, 2);

                showHint(55);

                restoreSelection();

                break;

            case 94:

                game.resetData(true);
                saveRecords();
                setState(2);
                break;

            // With no saved level a new game starts at once; otherwise the page asks before state
            // 100 is entered.
            case 96:
                if (GameContext.savedLevel == 0) {
                    setState(100);
                } else {
                    showMessage(26, 4, 5, 100, 1);

                    showHint(79);
                    showHint(77);

                    restoreSelection();

                }
                break;

            // Clears progress flag 12 and the score and starts level 0.
            case 100:
                GameContext.progressFlags[12] = 0;
                GameContext.score = 0;
                game.startLevel(0);
                break;

            // Keeps progress but restarts the score at the saved level.
            case 101:
                GameContext.score = 0;
                game.startLevel(GameContext.savedLevel);
                break;

            // Level picker entries hand their level number to loadLevel; 116 does the same with
            // the flag true.
            case 115:
                game.loadLevel(selectedValue(), false);
                break;

            case 116:
                game.loadLevel(selectedValue(), true);
                break;

            // Language picker with no title, left soft key 1 and no back target. languageIndex is
            // set to each language's index before its label is fetched with text id 6.
            case 120:
                showText(null, 1, 0, 0, 0);
                for (int n = 0; n < game.availableLanguages.length; n++) {
                    if (game.availableLanguages[n]) {
                        GameContext.languageIndex = (byte) n;

                        addOptionByIdWithValue(6, 120, n);

                    }
                }
                // The first available language is highlighted and becomes the current choice, and
                // languageIndex is reset to it rather than left at the last language of the loop.
                cursor = 0;
                languageId = itemIds[0];
                GameContext.languageIndex = (byte) languageId;

                restoreSelection();
                break;

            case 130:
                // Rewinds the startup script so handleInput runs it from the start.
                scriptPos = 0;
                break;

            default:
                break;
        }
    }

    void gotoState(int newState) {
        setState(newState);
    }

    /**
     * Moves the cursor and polls the keys; results of 100 and over are returned to the caller
     * unapplied, smaller nonzero results change state here, and 0 is returned otherwise.
     */
    int tickMenu() {
        int result = updateCursor();
        if (result >= 100) {
            return result;
        }
        if (result > 0) {
            setState(result);
        }
        return 0;
    }

    public void paint(Graphics g) {
        // mode is set by processScript and state 91; other values paint nothing.
        switch (mode) {
            case 1:
                paintMain(g, false);
                break;
            case 2:
                paintLoading(g);
                break;
            case 6:
                paintFrame(g);
                break;
            case 7:
                paintMain(g, true);
                break;
            default:
                break;
        }
    }

    /**
     * Paints image 0 centred on black; with inGame it adds strings 0 and 1 at the top and 2 and 3
     * at the bottom, raised by MENU_YTOP when a soft key bar is present.
     */
    void paintMain(Graphics g, boolean inGame) {
        g.setColor(0, 0, 0);
        clearBackground(g);
        // An offset of MENU_YTOP lifts the image by 10 pixels, because drawCenteredImage halves
        // the offset with the rest.
        drawCenteredImage(g, 0, inGame && GameContext.hasSoftKeyBar ? MENU_YTOP : 0);

        if (inGame) {
            g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
            GameContext.fonts[0].setPage(0);
            int lineHeight = GameContext.fonts[0].getLineHeight();
            GameContext.fonts[0].drawString(g, GameContext.getString(0) + " "
                    + GameContext.getString(1), centerX, 0, Graphics.TOP | Graphics.HCENTER);

            int baseY = FRAME_HEIGHT;
            if (GameContext.hasSoftKeyBar) {
                baseY -= MENU_YTOP;
            }
            GameContext.fonts[0].drawString(g, GameContext.getString(2), centerX, baseY
                    - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);

            GameContext.fonts[0].drawString(g, GameContext.getString(3), centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER);

        }
    }

    void paintLoading(Graphics g) {
        g.setColor(0, 0, 0);
        clearBackground(g);
        drawCenteredImage(g, 1, 0);

    }

    /**
     * Fills the 352x416 frame when the screen fits inside it, otherwise the whole screen, leaving
     * the clip at the filled area; the colour must be set before the call.
     */
    void clearBackground(Graphics g) {
        int height = game.getHeight();
        int width = game.getWidth();

        if (height <= FRAME_HEIGHT && width <= FRAME_WIDTH) {
            g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
            g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        } else {
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
        }
    }

    /**
     * Centres an image in the frame above a bottom reserve: a 200x100 image with offset 0 lands at
     * 76, 158. A null slot is skipped.
     */
    void drawCenteredImage(Graphics g, int index, int offset) {
        if (images[index] != null) {

            g.drawImage(images[index], (FRAME_WIDTH - images[index].getWidth()) >> 1,
                    (FRAME_HEIGHT - offset - images[index].getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Fixes the menu layout for the 352x416 frame: the header panel spans x 76 to 276 from y 20
     * with height 64, the title line sits at 104, and the list panel starts at 140 with height
     * 236, ending at 376. Images 4 and 9 must be loaded first, since the icon and image 9
     * positions use their sizes; processScript calls this when switching to mode 6.
     */
    void layoutMetrics() {
        bgY = BKG_TOP;
        bgStartX = BKG_LEFT;
        itemOffset = 264;
        padding = PANEL_BORDER;
        // Panel width is 200 unless the frame minus both borders is narrower; here 352 - 30 = 322,
        // so 200.
        boxWidth = Math.min(PANEL_WIDTH, FRAME_WIDTH - (padding << 1));

        headerHeight = PANEL_HEIGHT;
        menuTop = MENU_YTOP;

        boxX = (FRAME_WIDTH - boxWidth) >> 1;
        titleY = menuTop + headerHeight + MENU_YTOP;
        listTop = titleY + TEXT_LINE_SPACING + MENU_YTOP;
        listHeight = FRAME_HEIGHT - listTop - MENU_YTOP - MENU_YTOP;
        // Places image 9 so its bottom sits 1 pixel above the list's bottom edge: 376 - 9 + 8 -
        // height.
        riderImageY = listTop + listHeight - VERTMENU_PADY
                - images[9].getHeight() + 8;

        iconX = boxX + ((boxWidth - images[4].getWidth()) >> 1);
        iconY = menuTop + ((headerHeight - images[4].getHeight()) >> 1);
        listStart = listTop;
        listEnd = listTop + listHeight;
        listSpan = listEnd - listStart;
        innerWidth = boxWidth;

        // The inner area is at least PANEL_WIDTH wide, so with a 200 panel innerX is 76.
        if (innerWidth < PANEL_WIDTH) {
            innerWidth = PANEL_WIDTH;
        }
        innerX = (FRAME_WIDTH - innerWidth) >> 1;
        // The usable list area runs from 149 to 367, 218 high, and sliderInset gives a wrap width
        // of 176 for hints.
        sliderTop = listStart;
        sliderY = sliderTop + VERTMENU_PADY;
        sliderHeight = listEnd - sliderY - VERTMENU_PADY;
        sliderInset = innerWidth - 2 * VERTMENU_PADY;
    }

    /**
     * Tiles image 2 in 95-pixel steps from (bgStartX, bgY); starting above and left of the frame
     * keeps it covered as bgY scrolls.
     */
    void drawBackgroundTiles(Graphics g) {
        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);

        for (int y = bgY; y <= FRAME_HEIGHT; y += BKG_HEIGHT) {
            for (int x = bgStartX; x <= FRAME_WIDTH; x += BKG_WIDTH) {
                g.drawImage(images[2], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a border from cells of the strip image: corners 0, 2, 3 and 5 and edge cells 1 and 4,
     * placed 15 pixels outside the box at top and left and 9 pixels inside at right and bottom.
     * Edge cells are spread in 8.8 fixed point: for width 200 the span is 182, giving 8 cells at a
     * step of 206 * 256 / 9 = 5859, so the first top cell lands at x 84 when the box starts at 76.
     */
    void drawFrame(Graphics g, int x, int y, int width, int height) {
        drawTab(g, 0, x - padding, y - padding);

        int span = width - 18;
        // Rounds up so no gap between cells exceeds 24 pixels.
        int segments = (span + PANEL_LINE_GAPWIDTH - 1) / PANEL_LINE_GAPWIDTH;

        int stepFixed = (span + PANEL_LINE_GAPWIDTH) * ONE / (segments + 1);
        int posFixed = ((x - padding) << 8) + HALF;

        for (int seg = 0; seg < segments; seg++) {
            posFixed += stepFixed;
            drawTab(g, 1, posFixed >> 8, y - padding);
            drawTab(g, 1, posFixed >> 8, y + height - 9);
        }

        drawTab(g, 2, x + width - 9, y - padding);

        int vSpan = height - 18;

        int vSegments = (vSpan + PANEL_LINE_GAPWIDTH - 1)
                / PANEL_LINE_GAPWIDTH;

        int vStep = (vSpan + PANEL_LINE_GAPWIDTH) * ONE / (vSegments + 1);
        int vPos = ((y - padding) << 8) + HALF;

        for (int vSeg = 0; vSeg < vSegments; vSeg++) {
            vPos += vStep;
            drawTab(g, 4, x - padding, vPos >> 8);
            drawTab(g, 4, x + width - 9, vPos >> 8);
        }

        drawTab(g, 3, x - padding, y + height - 9);

        drawTab(g, 5, x + width - 9, y + height - 9);
        // drawTab leaves the clip at its last cell, so the full frame clip is restored here.
        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
    }

    /**
     * Redraws only the left column of edge cells with drawFrame's spacing; drawPanels calls it
     * after image 9, so that edge shows over the image.
     */
    void drawVerticalTicks(Graphics g, int x, int y, int width, int height) {
        int tickX = PANEL_BORDER;
        int span = height - 18;
        int segments = (span + PANEL_LINE_GAPWIDTH - 1) / PANEL_LINE_GAPWIDTH;
        int segStep = (span + PANEL_LINE_GAPWIDTH) * ONE / (segments + 1);
        int pos = ((y - tickX) << 8) + HALF;

        for (int seg = 0; seg < segments; seg++) {
            pos += segStep;
            drawTab(g, 4, x - tickX, pos >> 8);
        }

        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
    }

    // Draws one 24x24 cell of the frame strip image
    void drawTab(Graphics g, int tabIndex, int tabX, int tabY) {
        // Clipping to one 24x24 cell and shifting the strip left by tabIndex cells shows only cell
        // tabIndex; for cell 2 the strip is drawn 48 pixels left of tabX. The clip stays set to
        // that cell.
        int renderOffset = tabIndex * PANEL_LINE_GAPWIDTH;
        g.setClip(tabX, tabY, PANEL_LINE_GAPWIDTH, PANEL_LINE_GAPWIDTH);
        g.drawImage(images[3], tabX - renderOffset, tabY,
                Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Copies a sub-rectangle of an image slot, untransformed, to dx, dy.
     */
    void drawImageRegion(Graphics g, int imageId, int sx, int sy, int sw,
            int sh, int dx, int dy) {
        g.drawRegion(images[imageId], sx, sy, sw, sh, 0, dx, dy,
                Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Header panel with a red gradient from 0 to 100, icon and border, then the list panel with
     * the reverse gradient; the main menu also shows image 9 with the left edge cells redrawn.
     */
    void drawPanels(Graphics g) {
        fillGradient(g, boxX, menuTop, boxWidth, headerHeight, 0, 100);

        g.drawImage(images[4], iconX, iconY, Graphics.TOP | Graphics.LEFT);

        drawFrame(g, boxX, menuTop, boxWidth, headerHeight);

        fillGradient(g, boxX, listTop, boxWidth, listHeight, 100, 0);

        drawFrame(g, boxX, listTop, boxWidth, listHeight);

        if (inSlide) {
            g.drawImage(images[9], boxX - 8, riderImageY,
                    Graphics.TOP | Graphics.LEFT);

            drawVerticalTicks(g, boxX, listTop, boxWidth, listHeight);
        }
    }

    // Fills rows with a red shade going from fromColor to toColor
    void fillGradient(Graphics g, int x, int y, int width, int height,
            int fromColor, int toColor) {
        // Red advances in 8.8 fixed point: for a 64-row band from 0 to 100 the step is 25600 / 64
        // = 400, so the last row reaches 63 * 400 >> 8 = 98.
        int step = (toColor - fromColor) * ONE / height;
        int colorAcc = fromColor << 8;

        for (int row = y; row < y + height; row++) {
            g.setColor(colorAcc >> 8, 0, 0);
            g.fillRect(x, row, width, 1);
            colorAcc += step;
        }
    }

    /**
     * Loading screen: black frame, optional loading text at listY, string 7 above the bar, and a
     * 176 by 14 bar centred on x 176 whose yellow fill is 176 * value / max, so 50 of 200 fills 44
     * pixels. The bar's top is listEnd - 28, which is 348 once layoutMetrics has run.
     */
    public void drawProgressBar(Graphics g, int value, int max) {
        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);

        g.setColor(0);
        g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);

        int barW = 176;
        int barH = 14;
        int fill = 0;
        // Negative progress is clamped to an empty bar, and 0 skips the division.
        if (value < 0) {
            value = 0;
        }
        if (value > 0) {
            fill = barW * value / max;
        }

        int barX = centerX - (barW / 2);
        int barY = listEnd - (barH * 2);

        if (GameContext.loadingTextId > 0) {

            GameContext.fonts[1].setPage(0);

            GameContext.fonts[1].drawString(g, GameContext.getString(GameContext.loadingTextId), centerX, listY,
                    Graphics.HCENTER | Graphics.VCENTER);

        }

        GameContext.fonts[2].setPage(0);

        GameContext.fonts[2].drawString(g, GameContext.getString(7), centerX, barY - barH, Graphics.BOTTOM |
                Graphics.HCENTER);

        g.setColor(0x7F0000);

        g.fillRect(barX, barY, barW, barH);

        g.setColor(0xFFCF00);
        g.fillRect(barX, barY, fill, barH);
        g.setColor(0xFFFFFF);
        g.drawRect(barX, barY, barW, barH);
    }

    // Runs one startup step: 1 = switch mode, 2 = load image, 3 = load font,
    // 4 = load records, 5 = load sounds
    public boolean processScript() {
        // After the last pair every call reports completion.
        if (scriptPos >= script.length) {
            return true;
        }

        short opcode = script[scriptPos++];
        short arg = script[scriptPos++];
        switch (opcode) {
            case 1:
                // A mode switch waits while loadDelay is above zero: stepping back two entries
                // makes the same pair run again on the next call.
                if (GameContext.loadDelay > 0) {
                    scriptPos -= 2;
                    return false;
                }

                mode = arg;
                switch (mode) {
                    // Sets loadDelay so the next mode switch waits; the instances created here are
                    // not stored, only their constructors run, with collections requested around
                    // them.
                    case 1:
                        GameContext.loadDelay = 4500;
                        System.gc();

                        new GameEngine(null);
                        System.gc();
                        new ScriptPlayer(null);
                        System.gc();
                        System.gc();
                        return false;
                    case 2:
                        // Drops image 0 before the loading screen mode.
                        images[0] = null;

                        GameContext.loadDelay = 2500;
                        System.gc();

                        new BattleScene(null);
                        System.gc();
                        System.gc();
                        return false;
                    case 6:
                        // Final mode: fixes the layout, which needs images 4 and 9 from the
                        // earlier load steps, and drops image 1.
                        layoutMetrics();

                        images[1] = null;
                        System.gc();
                        return false;
                    default:
                        System.gc();
                        return false;
                }
            case 2:
                // Load steps report false so handleInput keeps calling; only a call made after the
                // last pair returns true.
                loadImage(arg);
                break;
            case 3:
                GameContext.fonts[arg] = new BitmapFont(fontNames[arg], fontPalettes[arg]);

                break;
            case 4:
                loadRecords();
                break;
            case 5:
                GameContext.sound.loadSounds();
                break;
            default:
                break;
        }

        System.gc();
        return false;
    }

    /**
     * Builds "/<name>.png" from uiImageNames; any load failure leaves the slot null, which
     * drawCenteredImage skips.
     */
    void loadImage(int index) {
        String path = "/" + uiImageNames[index] + ".png";
        try {
            images[index] = GhostRider.loadImage(path);
        } catch (Exception e) {
            images[index] = null;
        }
    }

    /**
     * Looks up the title text, treating ids of 0 or less as no title.
     */
    public void showMessage(int titleId, int leftKey,
            int rightKey, int selectAction, int backAction) {
        showText(titleId > 0 ? GameContext.getString(titleId) : null,
                leftKey, rightKey, selectAction, backAction);

    }

    /**
     * Starts a new page: clears the entries and shared text, records the title and the states for
     * select and back, and sets the soft key labels. Callers then add entries and call
     * restoreSelection.
     */
    public void showText(String titleText, int leftKey,
            int rightKey, int selectAction, int backAction) {
        clearMenu();

        this.titleText = titleText;
        hasTitle = titleText != null;
        this.selectAction = selectAction;
        this.backAction = backAction;
        repeatCounter = 0;
        holdTimer = CURSOR_BLINK_FRAMES;
        holdDelay = REPEAT_INITIAL_FRAMES;

        game.setSoftKeys(leftKey, rightKey);
    }

    /**
     * Leaves the page empty with cursor -1 and no select or back target, and clears the shared
     * text lines through GameContext.clearText.
     */
    public void clearMenu() {
        itemCount = 0;
        inSlide = false;
        itemsOverflow = false;
        textOverflows = false;
        blockInput = false;
        scrollTop = 0;
        cursor = -1;
        backAction = 0;
        selectAction = 0;

        for (int n = 0; n < 10; n++) {
            labels[n] = null;
            values[n] = null;
            itemTypes[n] = 0;
        }

        GameContext.clearText();
        System.gc();
    }

    public void addOptionById(int textId, int menuType) {
        addOption(GameContext.getString(textId), menuType, 0);
    }

    public void addOptionByIdWithValue(int textId, int menuType,
            int highlightId) {
        addOption(GameContext.getString(textId), menuType, highlightId);
    }

    public void addOptionText(String optionText, int menuType) {
        addOption(optionText, menuType, 0);
    }

    /**
     * Appends an entry to the parallel arrays; from the eleventh on, entries are dropped without
     * notice.
     */
    public void addOption(String optionText, int menuType, int menuOpt) {
        if (itemCount < 10) {
            labels[itemCount] = optionText;
            itemTypes[itemCount] = menuType;

            itemIds[itemCount] = menuOpt;
            itemCount++;
        }
    }

    /**
     * Sets the value text of the entry added last, so it must follow an addOption call.
     */
    public void setValue(int textId) {
        int last = itemCount - 1;

        values[last] = GameContext.getString(textId);
    }

    /**
     * Hints belong to pages without entries; on a list page the call does nothing. The text is
     * wrapped to sliderInset - 6, which is 176 with the standard layout.
     */
    public void showHint(int textId) {
        if (itemCount > 0) {
            return;
        }

        GameContext.wrapText(GameContext.getString(textId), 2,
                sliderInset - 6);
    }

    public void showHintText(String msg) {
        if (itemCount > 0) {
            return;
        }

        GameContext.wrapText(msg, 2, sliderInset - 6);
    }

    /**
     * Fits the visible rows into the 218-pixel list area: spare height becomes a gap of at most
     * half a row, and the block is centred. With rowHeight 20 and five entries, visibleRows is 10,
     * free is 118, rowGap is min(118 / 6, 21 / 2) = 10 and firstRowOffset is (118 - 40) / 2 = 39,
     * so rows start at y 188. It then scrolls until the cursor is visible.
     */
    public void layoutList() {
        drawY = listY;
        drawX = centerX;

        int sliderPos;
        int sliderSize;

        int count;
        int step;
        if (itemCount > 0) {
            sliderPos = sliderY;
            sliderSize = sliderHeight;
            visibleRows = sliderHeight / rowHeight;

            count = Math.min(itemCount, visibleRows);
            step = rowHeight;
            itemsOverflow = itemCount > visibleRows;
        } else {
            sliderPos = sliderY;
            sliderSize = sliderHeight;

            textRows = sliderHeight / textLineHeight;
            count = Math.min(GameContext.textLines.size(), textRows);
            step = textLineHeight;
            textOverflows = GameContext.textLines.size() > textRows;
        }

        int free = sliderSize - count * step;

        rowGap = Math.min(free / (count + 1), (step + 1) / 2);

        firstRowOffset = (free - rowGap * (count - 1)) / 2;

        drawY = sliderPos + firstRowOffset;
        scrollFlags = 0;
        while (cursor > scrollTop + visibleRows - 1) {
            scrollTop++;
        }
    }

    /**
     * Maps key bits to a state. With left soft key 1, 6, 7 or 11, mask 0x21020 takes the
     * highlighted entry's type, falling back to selectAction when there is no highlight or the
     * type is 0 or less; with any other left key only 0x20000 gives selectAction. Back uses
     * 0xC0000 for right keys 3 and 12 and 0x40000 otherwise, and being checked second it wins when
     * both fire. Any nonzero result plays sound 15.
     */
    public int pollAction() {
        int action = 0;

        switch (game.leftSoftKey) {
            case 1:
            case 6:
            case 7:
            case 11:

                if ((game.keysPressed & 0x21020) != 0) {
                    if (cursor >= 0) {
                        action = itemTypes[cursor];
                    }
                    if (action <= 0) {
                        action = selectAction;
                    }
                }
                break;
            default:
                if ((game.keysPressed & 0x20000) != 0) {
                    action = selectAction;
                }
                break;
        }

        switch (game.rightSoftKey) {
            case 3:
            case 12:

                if ((game.keysPressed & 0xC0000) != 0) {
                    action = backAction;
                }
                break;
            default:
                if ((game.keysPressed & 0x40000) != 0) {
                    action = backAction;
                }
                break;
        }

        if (action != 0) {
            GameContext.sound.playSound(15);
        }
        return action;
    }

    /**
     * Id saved for cursor memory: the entry's type, except toggles of type 30, which share a type
     * and are told apart by itemIds. Requires cursor to be a valid index.
     */
    public int currentId() {
        int type = itemTypes[cursor];
        if (type == 30) {
            type = itemIds[cursor];
        }
        return type;
    }

    public int selectedValue() {

        return itemIds[cursor];
    }

    /**
     * Puts the cursor on the first entry whose id, computed as in currentId, equals targetId, or
     * on entry 0 when none matches.
     */
    public void selectById(int targetId) {
        cursor = 0;
        for (int n = 0; n < itemCount; n++) {
            if (itemTypes[n] == targetId
                    || (itemTypes[n] == 30 && itemIds[n] == targetId)) {
                cursor = n;
                return;
            }
        }
    }

    /**
     * Moves the highlight or scrolls, rebuilds scrollFlags, and ends by polling for a state. The
     * slide menu reads different key masks for up and down than the list does.
     */
    public int updateCursor() {
        scrollFlags = 0;

        boolean downKey = inSlide ? (game.keysPressed & 0x4040) != 0 : (game.keysPressed & 0x8100) != 0;

        boolean upKey = inSlide ? (game.keysPressed & 0x10010) != 0 : (game.keysPressed & 0x2004) != 0;

        if (itemCount > 0) {
            if (cursor >= 0) {
                boolean changed = false;
                if (downKey) {
                    // Down past the last entry wraps to the top; otherwise scrollTop follows so
                    // the cursor stays within visibleRows.
                    if (cursor < itemCount - 1) {
                        cursor++;
                        while (cursor > scrollTop + visibleRows - 1) {
                            scrollTop++;
                        }
                    } else {
                        cursor = 0;
                        scrollTop = 0;
                    }
                    changed = true;
                    // Moving down slides the new label in from the right, moving up from the left.
                    if (inSlide) {
                        startSlide(11);
                    }
                }

                if (upKey) {
                    if (cursor > 0) {
                        cursor--;
                        while (cursor < scrollTop) {
                            scrollTop--;
                        }
                    } else {
                        // Up past the first entry wraps to the end with the last rows shown: with
                        // 12 entries and 10 visible rows scrollTop becomes 2, and with fewer
                        // entries than rows it clamps to 0.
                        cursor = itemCount - 1;
                        scrollTop = itemCount - visibleRows;
                        if (scrollTop < 0) {
                            scrollTop = 0;
                        }
                    }
                    changed = true;
                    if (inSlide) {
                        startSlide(10);
                    }
                }
                if (changed) {
                    GameContext.sound.playSound(16);
                }

                if (cursor > 0) {
                    scrollFlags |= 0x1;
                }
                if (cursor < itemCount - 1) {
                    scrollFlags |= 0x2;
                }
            } else {
                // Without a highlight the keys only scroll the list window.
                if ((game.keysPressed & 0x8100) != 0
                        && scrollTop < itemCount - visibleRows) {
                    scrollTop++;
                }
                if ((game.keysPressed & 0x2004) != 0 && scrollTop > 0) {
                    scrollTop--;
                }
                if (scrollTop > 0) {
                    scrollFlags |= 0x1;
                }
            }
            if (scrollTop < itemCount - visibleRows) {
                scrollFlags |= 0x2;
            }
        } else if (!GameContext.textLines.isEmpty()) {
            // Text pages scroll one line per call while the key is held, reading keysHeld rather
            // than keysPressed; with 12 lines and 10 rows scrollTop stops at 2.
            if ((game.keysHeld & 0x8100) != 0
                    && scrollTop < GameContext.textLines.size() - textRows) {
                scrollTop++;
            }
            if ((game.keysHeld & 0x2004) != 0 && scrollTop > 0) {
                scrollTop--;
            }
            if (scrollTop > 0) {
                scrollFlags |= 0x1;
            }
            if (scrollTop < GameContext.textLines.size() - textRows) {
                scrollFlags |= 0x2;
            }
        }
        return pollAction();
    }

    // 1 stops the slide, 10 slides in from the left, 11 from the right
    void startSlide(int dir) {
        slideDir = dir;
        switch (slideDir) {
            case 1:
                slideFrames = 0;
                return;
            case 10:
                // The incoming label starts 264 pixels left or right of centre, at -88 or 440, and
                // ends at centerX.
                slideFrom = centerX - itemOffset;
                slideTo = centerX;
                slideSpeed = VERTMENU_SLIDE_FRAMES;
                break;
            case 11:
                slideFrom = centerX + itemOffset;
                slideTo = centerX;
                slideSpeed = VERTMENU_SLIDE_FRAMES;
                break;
            default:
                break;
        }
        slideX = slideFrom;
        slideFrames = 1;
    }

    /**
     * Advances the background scroll on every call and a running slide by frameDelta,
     * interpolating slideX; past BAR_SLIDE_FRAMES the slide ends, which leaves slideDir at 1.
     */
    void stepSlide() {
        int delta = GameContext.frameDelta;
        advanceAnim();

        if (slideFrames > 0) {
            slideFrames += delta;

            slideX = GameContext.interpolate(slideFrom, slideTo, slideFrames,
                    BAR_SLIDE_FRAMES, slideSpeed);

            if (slideFrames > BAR_SLIDE_FRAMES) {
                startSlide(1);
            }
        }
    }

    /**
     * Moves the background down one pixel per call; once bgY passes 0 it steps back one tile
     * height, from 1 to -94, so the tiles repeat without a jump.
     */
    public void advanceAnim() {
        if (++bgY > 0) {
            bgY -= BKG_HEIGHT;
        }
    }

    /**
     * Highlights entry 0, or for states 0 to 13 the entry remembered for that state, then lays the
     * list out.
     */
    public void restoreSelection() {
        cursor = 0;

        if (state <= 13) {
            selectById(savedPositions[state]);
        }
        layoutList();
    }

    /**
     * State changes wait for any slide to finish: slideDir 1 is cleared to 0 here, and only then
     * is a pending state applied or the keys polled. A chosen state is applied on the next call,
     * so one frame passes between the key press and the new page.
     */
    public void handleIdle() {
        if (slideDir == 1) {
            slideDir = 0;
        }

        if (slideDir == 0) {
            if (pendingState != 0) {
                setState(pendingState);
                pendingState = 0;
            } else {
                int newState = updateCursor();
                if (newState > 0) {
                    pendingState = newState;
                }
            }
        }
    }

    /**
     * Reads record 1 if the store has one and its first int is 191006; otherwise the current
     * values stay. Fields come in the order saveRecords writes them, and any exception ends
     * reading with the fields read so far kept; the sound and music settings reach
     * GameContext.sound only after the whole record was read.
     */
    void loadRecords() {
        ByteArrayInputStream bi = null;
        DataInputStream input = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("jarbasename-1", true);

            if (store.getNumRecords() == 0) {
                return;
            }

            byte[] rawData = store.getRecord(1);
            bi = new ByteArrayInputStream(rawData);
            input = new DataInputStream(bi);
            if (input.readInt() != 191006) {
                return;
            }
            // stored language id, read elsewhere
            input.readInt();
            GameContext.musicEnabled = input.readInt();

            GameContext.soundEnabled = input.readInt();

            GameContext.savedSetting = input.readInt();

            GameContext.savedProgress = input.readInt();
            GameContext.savedLevel = input.readInt();

            GameContext.unlockedLevels = input.readInt();

            input.read(GameContext.progressFlags, 0, 16);

            // each name is stored as its length followed by 8 chars
            for (int i = 0; i < 8; i++) {
                // Each name is len followed by eight chars; chars past len are read and skipped,
                // so for "BOB" three are kept and five discarded.
                int len = input.readInt();
                char[] chars = new char[len];
                for (int j = 0; j < NAMEENTRY_MAX_LENGTH; j++) {
                    char ch = input.readChar();
                    if (j < len) {
                        chars[j] = ch;
                    }
                }
                GameContext.highScoreNames[i] = new String(chars);
                GameContext.highScores[i] = input.readInt();
            }

            GameContext.sound.setSoundEnabled(GameContext.soundEnabled != 0);

            GameContext.sound.setMusicEnabled(GameContext.musicEnabled != 0);

        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the full record in the layout loadRecords expects, replacing record 1 or adding it
     * when the store is empty. Names are cut to eight chars, and any exception drops the save.
     */
    void saveRecords() {
        ByteArrayOutputStream bo = null;
        DataOutputStream output = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("jarbasename-1", true);

            bo = new ByteArrayOutputStream();
            output = new DataOutputStream(bo);

            output.writeInt(191006);

            output.writeInt(languageId);

            output.writeInt(GameContext.musicEnabled);

            output.writeInt(GameContext.soundEnabled);

            output.writeInt(GameContext.savedSetting);

            output.writeInt(GameContext.savedProgress);

            output.writeInt(GameContext.savedLevel);

            output.writeInt(GameContext.unlockedLevels);

            output.write(GameContext.progressFlags, 0, 16);

            // The buffer is shared by all names, so chars past len may still hold an earlier
            // name's characters; loadRecords reads len first and ignores them.
            char[] chars = new char[NAMEENTRY_MAX_LENGTH];
            for (int i = 0; i < 8; i++) {
                int len = Math.min(GameContext.highScoreNames[i].length(), NAMEENTRY_MAX_LENGTH);

                GameContext.highScoreNames[i].getChars(0, len, chars, 0);
                output.writeInt(len);
                for (int j = 0; j < NAMEENTRY_MAX_LENGTH; j++) {
                    output.writeChar(chars[j]);
                }
                output.writeInt(GameContext.highScores[i]);
            }
            output.close();
            byte[] rawData = bo.toByteArray();

            if (store.getNumRecords() > 0) {

                store.setRecord(1, rawData, 0, rawData.length);
            } else {
                store.addRecord(rawData, 0, rawData.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes the row height from font 0 and the text line height from font 2; layoutList divides by
     * both, so this must run after the fonts exist and before any page is built.
     */
    public void initLayoutSizes() {
        drawY = 0;
        drawX = centerX;

        rowHeight = GameContext.fonts[0].getLineHeight();

        textLineHeight = GameContext.fonts[2].getLineHeight();

    }

    void drawTitle(Graphics g) {
        drawTextLine(g, titleText, centerX, titleY, 0);
    }

    /**
     * Draws with font 1 on the given page, with the baseline 13 pixels below lineY.
     */
    void drawTextLine(Graphics g, String text, int x, int lineY, int page) {
        GameContext.fonts[1].setPage(page);

        GameContext.fonts[1].drawString(g, text, x, lineY + 13, Graphics.BASELINE | Graphics.HCENTER);

    }

    /**
     * Only the highlighted label is drawn at the title line, between two arrow halves from image
     * 8. During a slide the incoming label sits at slideX and the label it replaces is drawn 264
     * pixels toward the side it leaves by; the clip keeps both inside the panel.
     */
    void drawSlideMenu(Graphics g) {
        int cx = centerX;

        int prevIdx = prevIndex(cursor);
        int nextIdx = nextIndex(cursor);

        g.setClip(boxX - CLIP_EXTRA, 0, boxWidth + 2 * CLIP_EXTRA, FRAME_HEIGHT);

        if (slideFrames > 0) {
            cx = slideX;
            if (slideDir == 11) {
                drawTextLine(g, labels[prevIdx], cx - itemOffset, titleY, 1);

            } else if (slideDir == 10) {
                drawTextLine(g, labels[nextIdx], cx + itemOffset, titleY, 1);

            }
        }
        drawTextLine(g, labels[cursor], cx, titleY, 0);

        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);

        int half = boxWidth / 2;
        // Image 8 holds two 12-pixel halves: the left one goes at x 64 and the right one at 276
        // when the panel is 200 wide.
        drawImageRegion(g, 8, 0, 0, ARROW_WIDTH, CURSOR_HEIGHT, centerX - half
                - ARROW_WIDTH, titleY - 2);

        drawImageRegion(g, 8, ARROW_WIDTH, 0, ARROW_WIDTH, CURSOR_HEIGHT, centerX
                + half, titleY - 2);

        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
    }

    /**
     * Draws the visible slice of entries from drawY, each row rowHeight plus rowGap below the
     * last, then the scrollbar.
     */
    void drawList(Graphics g) {
        if (itemCount <= 0) {
            return;
        }

        int rowY = drawY;
        drawListBackground(g, centerX, rowY);

        for (int n = scrollTop; n < scrollTop + visibleRows
                && n < itemCount; n++) {
            int cx = centerX;

            int left = ((FRAME_WIDTH - innerWidth) >> 1) + 3;

            int right = ((FRAME_WIDTH + innerWidth) >> 1) - 3;

            int rowTop = rowY;

            // The highlighted row gets a filled bar from x 79 to 273 and font page 2; other rows
            // use page 1.
            if (n == cursor) {
                g.setColor(0xA02020);

                g.fillRect(left, rowTop, right - left, rowHeight);

                GameContext.fonts[0].setPage(2);

            } else {
                GameContext.fonts[0].setPage(1);
            }

            // Entries without a value are centred; with one, the label is left-aligned 6 pixels in
            // and the value right-aligned 7 pixels from the bar's right edge.
            if (values[n] == null) {
                GameContext.fonts[0].drawString(g, labels[n], cx, rowTop + 14, Graphics.BASELINE |
                        Graphics.HCENTER);

            } else {
                int margin = 6;
                GameContext.fonts[0].drawString(g, labels[n], left + margin, rowTop + 14,
                        Graphics.BASELINE | Graphics.LEFT);

                GameContext.fonts[0].drawString(g, values[n], right - margin - 1, rowTop +
                        14, Graphics.BASELINE | Graphics.RIGHT);

            }
            rowY += rowHeight + rowGap;
        }
        drawListScrollbar(g, centerX, drawY);
    }

    /**
     * Fills the list area from sliderTop to listEnd with a red gradient from 86 to 32, then draws
     * three nested one-pixel rings, each inset one more pixel, in the colours of gradientColors.
     */
    void drawListBackground(Graphics g, int x, int y) {
        int bx = innerX + (x - centerX);

        int by = sliderTop;
        int bh = listEnd - sliderTop;
        int bw = innerWidth;

        int count = gradientColors.length;

        fillGradient(g, bx, by, bw, bh, 86, 32);

        for (int band = 0; band < count; band++) {
            g.setColor(gradientColors[band]);

            g.fillRect(bx + band, by + band, bw - (band << 1) - 1, 1);

            g.fillRect(bx + band, by + band, 1, bh - (band << 1) - 1);

            g.fillRect(bx + bw - count + band, by + count - 1 - band, 1, bh
                    - ((count - 1 - band) << 1));

            g.fillRect(bx + count - 1 - band, by + bh - count + band, bw
                    - ((count - 1 - band) << 1), 1);

        }
    }

    /**
     * Shown only when entries or text lines overflow: images 5 and 6 at the top and bottom of the
     * list area and image 7 placed in proportion to scrollTop. With sliderHeight 218 the track is
     * 202 pixels, so scrollTop 1 of 2 puts image 7 at sliderY + 101.
     */
    void drawListScrollbar(Graphics g, int x, int y) {
        int bx = innerX + (x - centerX);

        int by = sliderTop;

        if (textOverflows || itemsOverflow) {
            g.drawImage(images[5], bx + innerWidth - 7, by
                    - 1, Graphics.TOP | Graphics.LEFT);

            g.drawImage(images[6], bx + innerWidth - 7, listEnd
                    - 5, Graphics.TOP | Graphics.LEFT);

            int total;
            if (textOverflows) {
                total = GameContext.textLines.size() - textRows;
            } else {
                total = itemCount - visibleRows;
            }
            int thumbOffset = scrollTop
                    * (sliderHeight - 16) / total;

            g.drawImage(images[7], bx + innerWidth - 7, sliderY
                    + thumbOffset, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Draws the shared text lines with font 2 page 1, centred 3 pixels left of centre; it draws
     * nothing when there are no text lines.
     */
    void drawDetails(Graphics g) {
        int rowY = drawY;

        int cx = centerX - 3;

        if (!GameContext.textLines.isEmpty()) {

            drawListBackground(g, centerX, drawY);

            GameContext.fonts[2].setPage(1);

            for (int n = scrollTop; n < scrollTop + textRows
                    && n < GameContext.textLines.size()
                    ; n++) {
                GameContext.fonts[2].drawString(g, (String) GameContext.textLines.elementAt(n), cx, rowY + 10,
                        Graphics.BASELINE | Graphics.HCENTER);

                rowY += textLineHeight + rowGap;
            }
            drawListScrollbar(g, centerX, drawY);
        }
    }

    /**
     * Full menu frame for mode 6: scrolling tiles, panels, then the slide menu, the name entry, or
     * the list and text.
     */
    void paintFrame(Graphics g) {
        drawBackgroundTiles(g);
        drawPanels(g);

        if (inSlide) {
            drawSlideMenu(g);
        } else {
            if (hasTitle) {
                drawTitle(g);
            }

            if (state == 16) {

                drawListBackground(g, centerX, drawY);
                drawNameEntry(g, false);

                drawListScrollbar(g, centerX, drawY);
            } else {
                drawList(g);
                drawDetails(g);
            }
        }
    }

    /**
     * Plain variant on black without tiles or panels, drawing either the list or the text.
     */
    void paintSimple(Graphics g) {
        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        g.setColor(0);

        g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        if (hasTitle) {
            drawTitle(g);
        }

        if (itemCount <= 0) {
            drawDetails(g);
            return;
        }
        drawList(g);
    }

    /**
     * The score sits at the top of the list area, the hint lines stack upward from its bottom, and
     * eight character cells from x 106 in 20-pixel steps are centred in the space between. Empty
     * cells show '_', and the last entered character uses font page 1 while blinkOn is set.
     */
    void drawNameEntry(Graphics g, boolean hasCursor) {
        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);

        int top = sliderY;
        int bottom = top + sliderHeight;

        GameContext.fonts[0].setPage(1);

        GameContext.fonts[0].drawString(g, "" + GameContext.highScores[editIndex],
                centerX, top, Graphics.TOP | Graphics.HCENTER);

        int inputY = top + rowHeight;

        GameContext.fonts[2].setPage(1);

        // Walks the lines from last to first so each is drawn above the previous, leaving bottom
        // at the top of the hint block.
        for (int n = GameContext.textLines.size() - 1; n >= 0; n--) {
            GameContext.fonts[2].drawString(g, (String) GameContext.textLines.elementAt(n), centerX,
                    bottom, Graphics.BOTTOM | Graphics.HCENTER);

            bottom -= textLineHeight;
        }

        int charX = 106;

        int charY = (bottom + inputY) >> 1;

        for (int n = 0; n < NAMEENTRY_MAX_LENGTH; n++) {
            int page = 0;

            char ch = '_';

            if (n < nameLength) {
                ch = nameChars[n];
                if (n == nameLength - 1 && blinkOn > 0) {
                    page = 1;
                }
            }
            GameContext.fonts[1].setPage(page);

            GameContext.fonts[1].drawChar(g, ch, charX, charY, Graphics.HCENTER |
                    Graphics.VCENTER);

            charX += 20;
        }

        g.setClip(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
    }

    /**
     * Starts the name as a single 'A', at index 0 of the alphabet.
     */
    void initNameChars() {
        nameChars[0] = 'A';
        nameLength = 1;
        charIndex = alphabet.indexOf(nameChars[nameLength - 1]);
        if (charIndex < 0) {
            charIndex = 0;
        }
    }

    /**
     * Restarts blinking and the key repeat for another entry; nameChars and nameLength stay as
     * they are, so the previous name is offered again.
     */
    void resetNameEntry(int index) {
        editIndex = index;
        blinkTimer = 0;
        blinkOn = 1;
        repeatTime = NAMEENTRY_SCROLLWHEEL_INITIAL_LENGTH;

        repeatInterval = NAMEENTRY_SCROLLWHEEL_INITIAL_LENGTH;

    }

    /**
     * One frame of name entry with timers advanced by delta: held keys change the last character,
     * pressed keys remove or add a character, and mask 0x21020 stores the name, saves and opens
     * the high-score table.
     */
    int updateNameEntry(int delta) {
        repeatTime += delta;
        blinkTimer += delta;
        if (blinkTimer >= NAMEENTRY_BLINK_LENGTH) {
            blinkTimer = 0;
            blinkOn ^= 1;
        }
        int charPos = nameLength - 1;

        // held up/down keys cycle the current character, speeding up while held
        if (repeatTime >= repeatInterval) {
            // Mask 0x8100 steps back through the alphabet, wrapping from 0 to 63, and 0x2004 steps
            // forward; each step shortens the interval by 10 until it reaches 80.
            if ((game.keysHeld & 0x8100) != 0) {
                if (charIndex == 0) {
                    charIndex = alphabet.length() - 1;
                } else {
                    charIndex--;
                }

                nameChars[charPos] = alphabet.charAt(charIndex);
                repeatTime = 0;
                if (repeatInterval > NAMEENTRY_SCROLLWHEEL_FINAL_LENGTH) {
                    repeatInterval -= NAMEENTRY_SCROLLWHEEL_DECREMENT;
                }
            } else if ((game.keysHeld & 0x2004) != 0) {
                if (charIndex == alphabet.length() - 1) {
                    charIndex = 0;
                } else {
                    charIndex++;
                }
                nameChars[charPos] = alphabet.charAt(charIndex);
                repeatTime = 0;
                if (repeatInterval > NAMEENTRY_SCROLLWHEEL_FINAL_LENGTH) {
                    repeatInterval -= NAMEENTRY_SCROLLWHEEL_DECREMENT;
                }
            } else {
                // With no key held both timers return to 200, so the next press acts on the
                // following frame.
                repeatTime = NAMEENTRY_SCROLLWHEEL_INITIAL_LENGTH;
                repeatInterval = NAMEENTRY_SCROLLWHEEL_INITIAL_LENGTH;
            }
        }

        // Removing clears the last cell to '\0' and resumes cycling from the character before it;
        // the first character can never be removed.
        if ((game.keysPressed & 0x90010) != 0 && charPos > 0) {
            nameChars[charPos] = '\0';
            charPos--;
            nameLength--;
            charIndex = alphabet.indexOf(nameChars[charPos]);
            if (charIndex < 0) {
                charIndex = 0;
            }
        } else if ((game.keysPressed & 0x4040) != 0 && charPos < NAMEENTRY_MAX_LENGTH - 1) {
            charPos++;
            nameLength++;
            if (nameChars[charPos] == '\0') {
                nameChars[charPos] = alphabet.charAt(charIndex);
            } else {
                charIndex = alphabet.indexOf(nameChars[charPos]);
            }
            if (charIndex < 0) {
                charIndex = 0;
            }
        }

        if ((game.keysPressed & 0x21020) != 0) {
            // The name is copied from the first nameLength cells only.
            GameContext.highScoreNames[editIndex] = new String(nameChars, 0,
                    nameLength);

            saveRecords();
            setState(15);
        }
        return pollAction();
    }

    /**
     * Marks menu music as on and starts track 0.
     */
    void startMenuMusic() {
        menuMusicOn = true;

        GameContext.sound.playMusic(0, -1);
    }

    void stopMenuMusic() {
        menuMusicOn = false;

        GameContext.sound.stopMusic();
    }

    /**
     * Restarts menu music only if it was last started rather than stopped.
     */
    void resumeMenuMusic() {
        if (menuMusicOn) {
            startMenuMusic();
        }
    }
}
