/*
 * Handlers for every screen state outside play: the transitions that drop and load resources,
 * the intro, the first loading, the menus and the screens they open. GameCanvas.dispatchState
 * calls them with event 0 on entry, 1 (update) and 2 (draw) every frame, 3 on exit and 6 from
 * showNotify. Like GameCanvas, everything is static.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenFlow {
    /**
     * Forces the neutral colour on title strips and dialog frames.
     */
    public static boolean plainColors;
    /**
     * Set while the quiz runs on its own from the menu; quizFromMenu marks that it was started
     * there, so updateQuiz returns after the outcome.
     */
    public static boolean quizMode;
    public static boolean quizFromMenu;
    /**
     * Key sounds only: while set, playSound ignores every request except the key sound (11) that
     * updateMenu plays on a cursor move; drawLevelIndicator hides the softkeys while it is set.
     */
    public static boolean keySoundsOnly;
    /**
     * Save slot (578 + specialSlot) of the level a special test resumes from: one a stage, mode 1
     * slots 0 and 1, mode 2 slots 2 to 4.
     */
    public static int specialSlot;
    public static final int[] monthDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Test states of the stages of special modes 1 and 2, in unlock order: mode 1 has two stages
     * and mode 2 three, where checkUnlocks stops. Each mode's first test (Combine, Stress) has its own
     * special instructions in drawInstructions.
     */
    public static int[] firstModeTests = { 15, 16 };
    public static int[] secondModeTests = { 24, 25, 26 };
    /**
     * State of the last menu shown (6, the main menu); nothing reads it.
     */
    public static int lastMenuState;
    /**
     * Pairs of resource id and configureImages palette mask, one per sprite slot, as
     * loadStepDone reads them. Slots 1, 3, 5 and 11 must hold ids 5, 9, 7 and 13: loadStepDone
     * tunes those slots by id.
     */
    static final int[] commonSpriteTable = { 1, 0x3, 5, 0, 2, 0x1, 9, 0, 3, 0, 7, 0, 10, 0xffff, 8, 0, 6, 0, 12, 0x1, 14, 0x1, 13, 0x1,
            15, 0x1, 16, 0x3ff, 18, 0x1, 17, 0xfff };
    static final int[] menuSpriteTable = { 20, 0x3f, 21, 0x1, 22, 0x1, 19, 0x1 };
    /**
     * Slot 0 becomes the string table and slot 1 the stat table.
     */
    static final int[] commonDataTable = { 42, 4 };
    /**
     * Sound ids by sound number. Numbers 0 to 11 are the menu music (0), cursor (1) and key (11)
     * sounds in the menus, and in play: hurry (0), warning (1), time up (2), countdown tick (3)
     * and go (4), wrong (5), right (6), fast (7) and streaks (8 to 10).
     */
    static final int[] menuSoundTable = { 55, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63 };
    static final int[] gameSoundTable = { 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63 };
    /**
     * Sprite ids of each test state's own packs, loaded into gameSprites from slot 2 on, after
     * the countdown (slot 0) and grade (slot 1) sprites.
     */
    static final int[][] testSpriteTable = { { 25 }, { 26, 27, 28 }, { 29, 30 }, { 31, 32, 33 }, { 34 }, { 35, 36 }, { 37, 38, 39 },
            { 40 }, { 41 }, { 47, 48 }, { 49 }, { 50 }, {}, {}, {} };
    static final int[] introSpriteTable = { 0, 0x1, 43, 0x1, 44, 0x1 };
    /**
     * State opened by each main menu entry; -1 ends the MIDlet.
     */
    static final int[] mainMenuStates = { 2, 12, 7, 8, 10, 11, -1 };
    static int mainMenuIndex;

    /**
     * Maps a test state 15..29 to its category.
     */
    public static final int categoryOfState(int state) {
        return (state - 15) / 3;
    }

    /**
     * Transition out (state 1): drops what the old screen loaded.
     */
    public static final void runTransitionOut(int event) {
        if (event == 1) {
            GameCanvas.clearLoadingState();
            GameCanvas.nextState();
        }
        else if (event == 2) {
            GameCanvas.drawLoadProgress(GameCanvas.gfx);
        }
    }

    /**
     * Transition in (state 0): fills the id and info tables for the next screen and loads them on
     * a second thread while the loading progress is painted.
     */
    public static final void runTransitionIn(int event) {
        if (event == 0) {
            int next = GameCanvas.nextGameState();
            int[] sprites = spritesFor(next);
            GameCanvas.gameSpriteInfo = sprites;
            GameCanvas.gameSpriteCount = sprites.length >> 1;
            GameCanvas.soundIds = next >= 15 && next <= 29 || next == 7 || next == 2 ? gameSoundTable : menuSoundTable;
            GameCanvas.soundCount = GameCanvas.commonSprites == null ? 0 : GameCanvas.soundIds.length;
            GameCanvas.sampleSizes = new int[GameCanvas.soundCount];
            for (int index = 0; index < GameCanvas.soundCount; index++) {
                GameCanvas.sampleSizes[index] = GameCanvas.spriteSizeOf(GameCanvas.soundIds[index]);
            }
            GameCanvas.loadTotal = GameCanvas.gameSpriteCount + GameCanvas.soundCount;
            new Thread(GloftMBRC.canvas).start();
        }
        else if (event == 1) {
            if (GameCanvas.loadStep >= GameCanvas.loadTotal) {
                GameCanvas.reloadPending = false;
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            GameCanvas.drawLoadProgress(GameCanvas.gfx);
        }
    }

    /**
     * Game sprite pairs for a state: the intro's logo and title, or for a test (and the level
     * start before it) the countdown and grade sprites followed by the test's own packs.
     */
    static final int[] spritesFor(int state) {
        if (state == 3) {
            return introSpriteTable;
        }
        if (state == 7 && !quizMode) {
            state = 15 + GameCanvas.category * 3 + GameCanvas.testIndex;
        }
        if (state < 15 || state > 29) {
            return new int[0];
        }
        int[] ids = testSpriteTable[state - 15];
        int[] info = new int[4 + ids.length * 2];
        info[0] = 23;
        info[2] = 45;
        for (int index = 0; index < ids.length; index++) {
            info[4 + index * 2] = ids[index];
        }
        for (int index = 1; index < info.length; index += 2) {
            info[index] = 0xffff;
        }
        return info;
    }

    /**
     * Intro (3): the logo, then the title, each for two seconds or until a key; then the first
     * loading.
     */
    public static final void runIntro(int event) {
        if (event == 0) {
            GameCanvas.stateCounter = 0;
        }
        else if (event == 1) {
            GameCanvas.stateCounter += GameCanvas.frameTime;
            if (GameCanvas.keys != 0 && GameCanvas.stateCounter > 300) {
                GameCanvas.stateCounter = GameCanvas.stateCounter < 2000 ? 2000 : 4000;
            }
            if (GameCanvas.stateCounter >= 4000 && GameCanvas.pushState(5, true)) {
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            ScaledGraphics g = GameCanvas.gfx;
            g.setClip(0, 0, 176, 208);
            g.setColor(GameCanvas.stateCounter < 2000 ? 0xffffff : 0);
            g.fillRect(0, 0, 176, 208);
            if (GameCanvas.stateCounter < 2000) {
                GameCanvas.gameSprites[0].drawComposite(g, 0, 88, 104, 0, 0, 0);
            }
            else {
                GameCanvas.gameSprites[2].drawComposite(g, 0, 88, 120, 0, 0, 0);
                GameCanvas.gameSprites[1].drawComposite(g, 0, 88, 50, 0, 0, 0);
            }
        }
    }

    /**
     * First loading (5): the common and menu sprites, the string and stat tables, one resource a
     * frame, then the main menu.
     */
    public static final void runLoading(int event) {
        if (event == 0) {
            GameCanvas.clearLoadingState();
            GameCanvas.commonSpriteInfo = commonSpriteTable;
            GameCanvas.commonSpriteCount = commonSpriteTable.length >> 1;
            GameCanvas.menuSpriteInfo = menuSpriteTable;
            GameCanvas.menuSpriteCount = menuSpriteTable.length >> 1;
            GameCanvas.commonDataIds = commonDataTable;
            GameCanvas.commonDataCount = commonDataTable.length;
        }
        else if (event == 1) {
            if (GameCanvas.reloadPending && GameCanvas.loadStepDone()) {
                GameCanvas.reloadPending = false;
                GameCanvas.pushState(6, true);
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            GameCanvas.drawLoadProgress(GameCanvas.gfx);
        }
    }

    /**
     * Fills the menu background colours and the title strip.
     */
    static final void drawMenuPage(String title) {
        GameCanvas.bgColorTop = 0x3070c0;
        GameCanvas.bgColorBottom = 0x102040;
        GameCanvas.gfx.setClip(0, 0, 176, 208);
        GameCanvas.drawTitledPage(GameCanvas.gfx, title);
    }

    /**
     * Draws count menu entries from string first on, as short buttons from y top, 20 apart.
     */
    static final void drawMenuEntries(int first, int count, int top, int palette) {
        for (int index = 0; index < count; index++) {
            drawEntry(index, GameCanvas.stringAt(GameCanvas.stringData, first + index), top + index * 20, palette);
        }
    }

    /**
     * Main menu (6): seven entries moved with the keys and chosen with select or the left soft
     * key. On the very first run (save byte 18) the name entry comes first.
     */
    public static final void runMainMenu(int event) {
        if (event == 0) {
            lastMenuState = 6;
            GameCanvas.category = 5;
            GameCanvas.gameMode = -1;
            quizMode = false;
            quizFromMenu = false;
            GameCanvas.demoMode = false;
            GameCanvas.setupMenu(1, mainMenuStates.length, mainMenuIndex, 0x7f);
            GameCanvas.setSoftkeys(-5, -1);
            if (GameCanvas.getByte(18) == 1) {
                GameCanvas.putByte(18, 0);
                GameCanvas.insertState(41);
            }
            else if (!optionsLoaded) {
                // Once a run, after the name is known: the saved options and counters, and the
                // greeting.
                optionsLoaded = true;
                applyOptions();
                GameCanvas.loadStats();
                GameCanvas.insertState(1000);
            }
        }
        else if (event == 1) {
            GameCanvas.checkSoftkeys();
            if (GameCanvas.updateMenu()) {
                mainMenuIndex = GameCanvas.menuIndex;
                int state = mainMenuStates[mainMenuIndex];
                if (state < 0) {
                    GameCanvas.runFlags &= ~1;
                    return;
                }
                GameCanvas.gameMode = mainMenuIndex == 0 ? 0 : 1;
                if (state == 7) {
                    quizMode = true;
                    quizFromMenu = true;
                }
                GameCanvas.clearStates();
                GameCanvas.pushState(state, state == 2 || state == 7);
                GameCanvas.pushState(6, true);
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            drawMenuPage(GameCanvas.stringAt(GameCanvas.stringData, 20));
            drawMenuEntries(21, mainMenuStates.length, 30, 5);
            GameCanvas.drawSoftkeys();
        }
    }

    /**
     * Name entry (41): multi-tap letters on the digit keys; select or the left soft key keeps the
     * name and returns to the screen below.
     */
    public static final void runNameEntry(int event) {
        if (event == 0) {
            GameCanvas.nameText = GameCanvas.getName(7);
            GameCanvas.resetNameEntry();
            GameCanvas.setSoftkeys(-5, -1);
        }
        else if (event == 1) {
            GameCanvas.checkSoftkeys();
            if ((GameCanvas.keys & 0x40000) != 0 || GameCanvas.softkeyPressed == 2) {
                GameCanvas.nameText = GameCanvas.nameEdit;
                GameCanvas.putName(7, GameCanvas.nameText);
                GameCanvas.syncSave(true);
                GameCanvas.nextState();
                return;
            }
            GameCanvas.handleNameKeys();
        }
        else if (event == 2) {
            drawMenuPage(GameCanvas.stringAt(GameCanvas.stringData, 28));
            BitmapFont font = GameCanvas.commonSprites[1];
            font.setPalette(6);
            GameCanvas.drawFramedRectShort(88, 60, 5, false);
            font.drawAlignedString(GameCanvas.gfx, GameCanvas.stringAt(GameCanvas.stringData, 29), 88, 40, Graphics.TOP | Graphics.HCENTER);
            String shown = GameCanvas.nameEdit;
            if (GameCanvas.blinkCounter % 20 < 10) {
                shown = shown + "_";
            }
            GameCanvas.commonSprites[3].setPalette(4);
            GameCanvas.commonSprites[3].drawAlignedString(GameCanvas.gfx, shown, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
            font.drawTextBlock(GameCanvas.gfx, GameCanvas.stringAt(GameCanvas.stringData, 30), 88, 130, 160, 60, 0, true);
            GameCanvas.drawSoftkeys();
        }
    }

    /**
     * Brain check (2), run before each test of the check: from the main menu (category still 5)
     * it starts with category 0, else it goes on with the next one. It queues the category's
     * level start, one of its unlocked tests at random, the result and itself again; after
     * category 4 the check's result (141), then the main menu.
     */
    public static final void runBrainCheck(int event) {
        if (event == 0) {
            int next = GameCanvas.category > 4 ? 0 : GameCanvas.category + 1;
            GameCanvas.gameMode = 0;
            GameCanvas.specialMode = 0;
            GameCanvas.specialTest = false;
            GameCanvas.demoMode = false;
            GameCanvas.clearStates();
            if (next < 5) {
                int test;
                do {
                    test = GameCanvas.randomRange(0, 2);
                } while (GameCanvas.isTestLocked(next, test));
                GameCanvas.category = next;
                GameCanvas.testIndex = test;
                GameCanvas.pushState(7, true);
                GameCanvas.pushState(15 + next * 3 + test, false);
                GameCanvas.pushState(13, false);
                GameCanvas.pushState(2, false);
            }
            else {
                GameCanvas.pushState(141, false);
                GameCanvas.pushState(6, true);
            }
            GameCanvas.nextState();
        }
        else if (event == 2) {
            GameCanvas.drawGradientBar(GameCanvas.gfx, 0x3070c0, 0x102040, 0, 208, 6);
        }
    }

    /**
     * Set while the pause (40) shows the test's instructions instead of its menu.
     */
    static boolean helpShown;

    /**
     * Pause in play (40), inserted over a running test: resume (or the right soft key), the
     * test's instructions, or quit to the main menu. Resuming drops this state, so the test goes
     * on without a new entry event.
     */
    public static final void runPauseMenu(int event) {
        if (event == 0) {
            helpShown = false;
            GameCanvas.setupMenu(1, 3, 0, 7);
            GameCanvas.setSoftkeys(-2, -1);
        }
        else if (event == 1) {
            GameCanvas.checkSoftkeys();
            if (helpShown) {
                helpShown = GameCanvas.keys == 0;
            }
            else if (GameCanvas.softkeyPressed == 1) {
                GameCanvas.exitAndDropState();
            }
            else if (GameCanvas.updateMenu()) {
                if (GameCanvas.menuIndex == 0) {
                    GameCanvas.exitAndDropState();
                }
                else if (GameCanvas.menuIndex == 1) {
                    helpShown = true;
                }
                else {
                    GameCanvas.clearStates();
                    GameCanvas.pushState(6, true);
                    GameCanvas.nextState();
                }
            }
        }
        else if (event == 2) {
            if (helpShown) {
                GameCanvas.drawInstructions(0);
                return;
            }
            drawMenuPage(GameCanvas.stringAt(GameCanvas.stringData, 82));
            drawMenuEntries(83, 3, 60, GameCanvas.category);
            GameCanvas.drawSoftkeys();
        }
        else if (event == 3) {
            // The test's pause icon again.
            GameCanvas.setSoftkeys(-5, -4);
        }
    }

    /**
     * Level start (7): the two-choice quiz (unless save byte 584 skips it), then the test's
     * instructions page; a key there starts the test queued next. The brain check asks the quiz
     * only before categories 3 and 4. In quizMode only the quiz runs, its answer revealed at
     * once, and the screen then returns to the menu.
     */
    public static final void runLevelStart(int event) {
        if (event == 0) {
            GameCanvas.quizStep = 4;
            GameCanvas.textPage = 0;
            GameCanvas.setSoftkeys(-5, -1);
            if (quizMode || GameCanvas.gameMode != 0 || GameCanvas.category > 2) {
                // The menu's quiz runs even when save byte 584 turns off the quiz before tests.
                byte skip = GameCanvas.saveData[584];
                if (quizMode) {
                    GameCanvas.saveData[584] = 0;
                }
                GameCanvas.startQuiz(4, 0);
                GameCanvas.saveData[584] = skip;
                GameCanvas.quizStep = GameCanvas.nextScreen;
            }
        }
        else if (event == 1) {
            if (GameCanvas.updateQuiz()) {
                // Step 0 returns at once while an earlier answer still waits to be revealed.
                if (!quizMode) {
                    if (GameCanvas.quizStep == 4) {
                        GameCanvas.nextState();
                    }
                    GameCanvas.quizStep = 4;
                }
                else if (GameCanvas.quizStep < 2) {
                    startReveal();
                }
                else {
                    GameCanvas.nextState();
                }
            }
        }
        else if (event == 2) {
            GameCanvas.drawGradientBar(GameCanvas.gfx, 0x3070c0, 0x102040, 0, 208, 6);
            GameCanvas.drawQuiz(false);
        }
    }

    /**
     * Shows the answered quiz question again (quiz step 2); select then reveals whether the
     * answer was right and the explanation (step 3).
     */
    static final void startReveal() {
        GameCanvas.resetDialog();
        GameCanvas.setDialogBounds(2, 100);
        GameCanvas.addAnimation(0, 0);
        GameCanvas.startAnimation();
        GameCanvas.quizStep = 2;
        GameCanvas.setSoftkeys(-5, -5);
    }

    public static final void runRewardStep(int event) {
    }

    /**
     * Clock screen (1000), shown once a run over the main menu: the greeting with the player's
     * name and the time, for four seconds or until a key.
     */
    public static final void runClockScreen(int event) {
        if (event == 0) {
            GameCanvas.stateCounter = 0;
            GameCanvas.setSoftkeys(-5, -5);
        }
        else if (event == 1) {
            GameCanvas.readClock();
            GameCanvas.stateCounter += GameCanvas.frameTime;
            if (GameCanvas.stateCounter > 4000 || GameCanvas.keys != 0 && GameCanvas.stateCounter > 300) {
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            ScaledGraphics g = GameCanvas.gfx;
            g.setClip(0, 0, 176, 208);
            GameCanvas.drawGradientBar(g, 0x3070c0, 0x102040, 0, 208, 6);
            GameCanvas.commonSprites[3].setPalette(4);
            GameCanvas.commonSprites[3].drawTextBlock(g, GameCanvas.greetingText(), 88, 60, 160, 50, 0, true);
            GameCanvas.commonSprites[7].setPalette(8);
            GameCanvas.commonSprites[7].drawAlignedString(g, twoDigits(GameCanvas.hourOfDay) + ":" + twoDigits(GameCanvas.minute), 88, 115, Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.commonSprites[1].setPalette(6);
            GameCanvas.drawPressKey(GameCanvas.commonSprites[1], 88, 180, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * A number below 100 with a leading zero.
     */
    static final String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * String index of the string table.
     */
    static final String screenText(int index) {
        return GameCanvas.stringAt(GameCanvas.stringData, index);
    }

    public static final void runAttract(int event) {
    }

    /**
     * Statistics (8): page 0 the counters loadStats reads, page 1 the history graph; the arrows
     * turn the page, the right soft key goes back.
     */
    public static final void runStatistics(int event) {
        if (event == 0) {
            GameCanvas.loadStats();
            int answered = GameCanvas.totalAnswered;
            int tenths = answered > 0 ? GameCanvas.totalAnswerTime / answered / 100 : 0;
            GameCanvas.playTimeText = GameCanvas.playTime / 60 + " " + screenText(216);
            GameCanvas.answeredText = "" + answered;
            GameCanvas.correctText = GameCanvas.totalCorrect + " (" + (answered > 0 ? GameCanvas.totalCorrect * 100 / answered : 0) + "%)";
            GameCanvas.answerTimeText = tenths / 10 + "." + tenths % 10 + " " + screenText(217);
            GameCanvas.favoriteCategoryText = screenText(GameCanvas.favoriteCategoryCount > 0 ? 58 + GameCanvas.favoriteCategory : 218);
            GameCanvas.favoriteTestText = screenText(GameCanvas.favoriteTestCount > 0 ? GameCanvas.favoriteTest : 218);
            GameCanvas.setupMenu(1, 2, 0, 3);
            GameCanvas.setSoftkeys(-2, -5);
        }
        else if (event == 1) {
            if (GameCanvas.checkSoftkeys() && GameCanvas.softkeyPressed == 1) {
                GameCanvas.nextState();
                return;
            }
            GameCanvas.updateMenu();
        }
        else if (event == 2) {
            ScaledGraphics g = GameCanvas.gfx;
            BitmapFont font = GameCanvas.commonSprites[1];
            drawMenuPage("");
            font.setPalette(8);
            font.drawAlignedString(g, screenText(GameCanvas.menuIndex == 0 ? 24 : 219), 88, 8, Graphics.TOP | Graphics.HCENTER);
            if (GameCanvas.menuIndex == 0) {
                String[] values = { GameCanvas.daysText, GameCanvas.lockedText, GameCanvas.playTimeText, GameCanvas.answeredText,
                        GameCanvas.correctText, GameCanvas.answerTimeText, GameCanvas.favoriteCategoryText, GameCanvas.favoriteTestText };
                // The favourites' names are long: they go on a line of their own.
                for (int index = 0; index < 8; index++) {
                    int y = index < 6 ? 30 + index * 18 : 138 + (index - 6) * 26;
                    font.setPalette(6);
                    font.drawAlignedString(g, screenText(208 + index), 8, y, 0);
                    font.setPalette(8);
                    font.drawAlignedString(g, values[index], 168, index < 6 ? y : y + 12, Graphics.RIGHT);
                }
            }
            else {
                drawHistory();
            }
            font.setPalette(6);
            font.drawAlignedString(g, GameCanvas.menuIndex + 1 + "/2", 88, 196, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawSoftkeys();
        }
    }

    /**
     * The history graph: one point a saved brain check, the mean of its five category levels
     * (row r of 481 + r*6, rows 1 to the count at 535, at most 8).
     */
    static final void drawHistory() {
        ScaledGraphics g = GameCanvas.gfx;
        int rows = GameCanvas.getByte(535);
        if (rows > 8) {
            rows = 8;
        }
        GameCanvas.drawBoard(32, 170, 112, 80, true, true, 7, 5, 6, 0, true, 1, 2, screenText(220), screenText(221));
        g.setColor(0xe02020);
        int lastX = 0;
        int lastY = 0;
        for (int row = 1; row <= rows; row++) {
            int sum = 0;
            for (int category = 0; category < 5; category++) {
                sum += GameCanvas.getByte(481 + row * 6 + category);
            }
            int x = 33 + (row - 1) * 16;
            int y = 169 - sum * 80 / 500;
            if (row > 1) {
                g.drawLine(lastX, lastY, x, y);
            }
            g.fillRect(x - 1, y - 1, 3, 3);
            lastX = x;
            lastY = y;
        }
        if (rows <= 0) {
            GameCanvas.commonSprites[1].setPalette(0);
            GameCanvas.commonSprites[1].drawTextBlock(g, screenText(222), 88, 129, 110, 60, 0, true);
        }
    }

    /**
     * Help (11): three pages, how to play, the credits and the version; the arrows or select turn
     * the page, a text too long for the box scrolls, the right soft key goes back.
     */
    public static final void runHelpPages(int event) {
        if (event == 0) {
            GameCanvas.setupMenu(1, 3, 0, 7);
            GameCanvas.stateCounter = 0;
            GameCanvas.setSoftkeys(-2, -1);
        }
        else if (event == 1) {
            GameCanvas.stateCounter += GameCanvas.frameTime;
            if (GameCanvas.checkSoftkeys() && GameCanvas.softkeyPressed == 1) {
                GameCanvas.nextState();
                return;
            }
            int page = GameCanvas.menuIndex;
            if (GameCanvas.updateMenu()) {
                GameCanvas.menuIndex = (page + 1) % 3;
            }
            if (GameCanvas.menuIndex != page) {
                GameCanvas.stateCounter = 0;
            }
        }
        else if (event == 2) {
            int page = GameCanvas.menuIndex;
            BitmapFont font = GameCanvas.commonSprites[1];
            drawMenuPage(screenText(236 + page * 2));
            font.setPalette(6);
            font.drawTextBlock(GameCanvas.gfx, screenText(237 + page * 2), 88, 108, 160, 160, GameCanvas.stateCounter / 50, true);
            font.drawAlignedString(GameCanvas.gfx, page + 1 + "/3", 88, 196, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawSoftkeys();
        }
    }

    /**
     * Page of the practice selection (12): 0 the category, 1 the test, 2 the difficulty.
     */
    static int listPage;

    /**
     * Practice selection (12): a category, one of its unlocked tests (the mask at 541), a
     * difficulty (or the demo run, entry 3), or a special mode and one of its open stages; then
     * the level start, the test and its result, and back to the main menu. The right soft key
     * goes back a page.
     */
    public static final void runPracticeMenu(int event) {
        if (event == 0) {
            openListPage(0);
        }
        else if (event == 1) {
            GameCanvas.checkSoftkeys();
            if (GameCanvas.softkeyPressed == 1) {
                if (listPage == 0) {
                    GameCanvas.nextState();
                }
                else {
                    openListPage(listPage - 1);
                }
            }
            else if (GameCanvas.updateMenu()) {
                if (listPage == 0) {
                    pickPractice(GameCanvas.menuIndex);
                    openListPage(1);
                }
                else if (listPage == 1) {
                    pickTest(GameCanvas.menuIndex);
                    openListPage(2);
                }
                else {
                    GameCanvas.demoMode = GameCanvas.menuIndex == 3;
                    GameCanvas.difficulty = GameCanvas.menuIndex % 3;
                    GameCanvas.clearStates();
                    GameCanvas.pushState(7, true);
                    GameCanvas.pushState(15 + GameCanvas.category * 3 + GameCanvas.testIndex, false);
                    GameCanvas.pushState(13, false);
                    GameCanvas.pushState(6, true);
                    GameCanvas.nextState();
                }
            }
        }
        else if (event == 2) {
            drawMenuPage(GameCanvas.stringAt(GameCanvas.stringData, 63 + listPage));
            if (listPage == 0) {
                drawMenuEntries(58, 5, 40, 5);
            }
            else if (listPage == 2) {
                drawMenuEntries(66, 3, 60, GameCanvas.category);
            }
            else if (modeTests() == null) {
                BitmapFont font = GameCanvas.commonSprites[1];
                for (int test = 0; test < 3; test++) {
                    boolean locked = GameCanvas.isTestLocked(GameCanvas.category, test);
                    boolean selected = test == GameCanvas.menuIndex;
                    GameCanvas.drawFramedRectShort(88, 60 + test * 20, locked ? 5 : GameCanvas.category, selected);
                    font.setPalette(locked ? 7 : selected ? 8 : 6);
                    font.drawAlignedString(GameCanvas.gfx, GameCanvas.stringAt(GameCanvas.stringData, locked ? 69 : GameCanvas.category * 3 + test), 88,
                            68 + test * 20, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            drawPracticeExtras();
            GameCanvas.drawSoftkeys();
        }
    }

    /**
     * Opens a page of the practice selection; the test page steps only over unlocked tests.
     */
    static final void openListPage(int page) {
        listPage = page;
        int mask = 7;
        if (page == 1) {
            mask = 0;
            for (int test = 0; test < 3; test++) {
                if (!GameCanvas.isTestLocked(GameCanvas.category, test)) {
                    mask |= 1 << test;
                }
            }
            if (modeTests() != null) {
                mask = GameCanvas.getByte(544 + GameCanvas.specialMode);
            }
        }
        GameCanvas.setupMenu(page == 1 ? 0 : 1, listCount(page), page == 0 && GameCanvas.category < 5 ? GameCanvas.category : 0, mask);
        GameCanvas.setSoftkeys(-2, -1);
    }

    /**
     * Result (13) after a test: the test's name, grade, points, score, right and wrong answers
     * and the level reached; then a page for a newly unlocked test, if any; then the reveal of
     * the quiz answered before the test. GameCanvas.nextScreen is the page (0, 1, 2); a key is
     * taken after half a second on a page.
     */
    public static final void runTestResult(int event) {
        if (event == 0) {
            GameCanvas.nextScreen = 0;
            GameCanvas.stateCounter = 0;
            GameCanvas.setSoftkeys(-5, -1);
        }
        else if (event == 1) {
            GameCanvas.stateCounter += GameCanvas.frameTime;
            if (GameCanvas.nextScreen == 2) {
                if (GameCanvas.updateQuiz()) {
                    GameCanvas.nextState();
                }
            }
            else if (GameCanvas.keys != 0 && GameCanvas.stateCounter > 500) {
                GameCanvas.stateCounter = 0;
                if (GameCanvas.nextScreen == 0 && GameCanvas.checkUnlocks()) {
                    GameCanvas.syncSave(true);
                    GameCanvas.nextScreen = 1;
                }
                else if (GameCanvas.quizAnswered) {
                    GameCanvas.nextScreen = 2;
                    startReveal();
                }
                else {
                    GameCanvas.nextState();
                }
            }
        }
        else if (event == 2) {
            ScaledGraphics g = GameCanvas.gfx;
            if (GameCanvas.nextScreen == 2) {
                GameCanvas.drawGradientBar(g, 0x3070c0, 0x102040, 0, 208, 6);
                GameCanvas.drawQuiz(false);
                return;
            }
            int category = GameCanvas.category;
            BitmapFont font = GameCanvas.commonSprites[1];
            if (GameCanvas.nextScreen == 1) {
                drawMenuPage(GameCanvas.stringAt(GameCanvas.stringData, 58 + category));
                GameCanvas.drawUnlockScreen();
                GameCanvas.updateAnimation();
                GameCanvas.drawDialog(g, category, 56);
                return;
            }
            drawMenuPage(GameCanvas.stringAt(GameCanvas.stringData, 70));
            BitmapFont title = GameCanvas.commonSprites[3];
            title.setPalette(4);
            title.drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, category * 3 + GameCanvas.testIndex), 88, 26, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.gameSprites[1].drawComposite(g, GameCanvas.grade, 88, 66, 0, 0, 0);
            title.drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, 76 + GameCanvas.grade), 88, 98, Graphics.TOP | Graphics.HCENTER);
            int[] values = { GameCanvas.points, GameCanvas.score, GameCanvas.correctCount, GameCanvas.wrongCount, GameCanvas.level + 1 };
            for (int line = 0; line < 5; line++) {
                font.setPalette(line == 0 ? 8 : 6);
                font.drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, 71 + line), 30, 120 + line * 13, Graphics.TOP);
                font.drawAlignedNumber(g, values[line], 146, 120 + line * 13, Graphics.TOP | Graphics.RIGHT);
            }
            font.setPalette(6);
            GameCanvas.drawPressKey(font, 88, 196, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The brain check just ended: its five category levels, those of the check before, the mean
     * in per cent and the comment string picked for it.
     */
    static int[] checkLevels = new int[5];
    static int[] lastLevels = new int[5];
    static int checkPercent;
    static int checkComment;

    /**
     * Brain check result (141): keeps the check in the history, then shows the mean level in per
     * cent on the brain meter, each category's level and change, and a comment on the change; a
     * key after half a second goes on.
     */
    public static final void runBrainCheckResult(int event) {
        if (event == 0) {
            saveCheck();
            GameCanvas.syncSave(true);
            GameCanvas.meterLoops = 2;
            GameCanvas.stateCounter = 0;
            GameCanvas.setSoftkeys(-5, -5);
        }
        else if (event == 1) {
            GameCanvas.stateCounter += GameCanvas.frameTime;
            if (GameCanvas.keys != 0 && GameCanvas.stateCounter > 500) {
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            ScaledGraphics g = GameCanvas.gfx;
            BitmapFont font = GameCanvas.commonSprites[1];
            drawMenuPage(screenText(21));
            font.setPalette(8);
            font.drawAlignedString(g, screenText(686), 88, 26, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawBrainMeter(88, 58, checkPercent, true);
            for (int category = 0; category < 5; category++) {
                int change = checkLevels[category] - lastLevels[category];
                font.setPalette(6);
                font.drawAlignedString(g, screenText(58 + category), 14, 76 + category * 12, Graphics.TOP);
                font.setPalette(change < 0 ? 2 : change > 0 ? 9 : 6);
                font.drawAlignedString(g, checkLevels[category] + 1 + (change < 0 ? " (" : " (+") + change + ")", 162, 76 + category * 12, Graphics.TOP | Graphics.RIGHT);
            }
            font.setPalette(6);
            font.drawTextBlock(g, screenText(checkComment), 88, 158, 160, 36, 0, true);
            GameCanvas.drawPressKey(font, 88, 196, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Keeps the check ended as a history row. finishTest leaves each category's new level in row
     * 0 (481 on), which startTest reads until a check is kept; rows 1 to 8 (481 + row*6) hold the
     * five levels of each check and their mean in per cent, oldest first, their count at 535.
     * startTest starts each category from the last row. With eight rows kept the oldest is dropped.
     */
    static final void saveCheck() {
        byte[] save = GameCanvas.saveData;
        int rows = save[535];
        int last = 481 + rows * 6;
        if (rows < 8) {
            rows++;
        }
        else {
            System.arraycopy(save, 493, save, 487, 42);
        }
        int row = 481 + rows * 6;
        int sum = 0;
        for (int category = 0; category < 5; category++) {
            lastLevels[category] = last > 481 ? save[last + category] : 0;
            checkLevels[category] = save[481 + category];
            save[row + category] = save[481 + category];
            sum += save[481 + category];
        }
        checkPercent = sum / 5;
        checkComment = GameCanvas.commentFor(last > 481 ? save[last + 5] : 0, checkPercent);
        save[row + 5] = (byte) checkPercent;
        save[535] = (byte) rows;
        // The first check keeps its day at 774, from which loadStats counts the days since.
        if (GameCanvas.getByte(641) == 0) {
            GameCanvas.putInt(774, GameCanvas.dayNumber());
            GameCanvas.putByte(641, 1);
        }
    }

    /**
     * Test states of the running special mode's stages, or null outside the special modes.
     */
    static final int[] modeTests() {
        return GameCanvas.specialMode == 1 ? firstModeTests : GameCanvas.specialMode == 2 ? secondModeTests : null;
    }

    /**
     * Entry picked on the practice category page: categories 0 to 4, or entries 5 and 6 for
     * special modes 1 and 2, which play their stages as special tests.
     */
    static final void pickPractice(int entry) {
        GameCanvas.specialMode = entry < 5 ? 0 : entry - 4;
        GameCanvas.specialTest = entry >= 5;
        GameCanvas.category = entry < 5 ? entry : categoryOfState(modeTests()[0]);
    }

    /**
     * Entry picked on the practice test page; a special stage gives its test and its level slot
     * (mode 1 slots 0 and 1, mode 2 slots 2 to 4).
     */
    static final void pickTest(int entry) {
        int[] tests = modeTests();
        GameCanvas.testIndex = entry;
        if (tests != null) {
            specialSlot = (GameCanvas.specialMode - 1) * 2 + entry;
            GameCanvas.category = categoryOfState(tests[entry]);
            GameCanvas.testIndex = (tests[entry] - 15) % 3;
        }
    }

    /**
     * Entries on a practice page: seven categories and modes, a special mode's stages or three
     * tests, and the difficulties with the demo run after them outside the special modes.
     */
    static final int listCount(int page) {
        int[] tests = modeTests();
        return page == 0 ? 7 : page == 1 ? tests != null ? tests.length : 3 : tests != null ? 3 : 4;
    }

    /**
     * Draws the practice entries that are not a run of strings: the two special modes on the
     * category page, the special stages and their mode's totals (points and levels reached, 566
     * to 577) on the test page, and the demo run on the difficulty page.
     */
    static final void drawPracticeExtras() {
        int[] tests = modeTests();
        if (listPage == 0) {
            for (int mode = 1; mode < 3; mode++) {
                drawEntry(4 + mode, screenText(602) + " " + mode, 120 + mode * 20, 5);
            }
        }
        else if (listPage == 2) {
            if (tests == null) {
                drawEntry(3, screenText(687), 120, GameCanvas.category);
            }
        }
        else if (tests != null) {
            int mask = GameCanvas.getByte(544 + GameCanvas.specialMode);
            for (int stage = 0; stage < tests.length; stage++) {
                boolean open = (mask & 1 << stage) != 0;
                drawEntry(stage, screenText(open ? tests[stage] - 15 : 69), 60 + stage * 20, open ? GameCanvas.category : 5);
            }
            BitmapFont font = GameCanvas.commonSprites[1];
            int totals = 560 + GameCanvas.specialMode * 6;
            int[] values = { GameCanvas.getInt(totals + 2), GameCanvas.getShort(totals) };
            for (int line = 0; line < 2; line++) {
                font.setPalette(6);
                font.drawAlignedString(GameCanvas.gfx, screenText(688 + line), 14, 130 + line * 13, Graphics.TOP);
                font.drawAlignedNumber(GameCanvas.gfx, values[line], 162, 130 + line * 13, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * A short menu button for entry index with its text, at y.
     */
    static final void drawEntry(int index, String text, int y, int palette) {
        boolean selected = index == GameCanvas.menuIndex;
        int shift = selected && GameCanvas.menuPressed ? 1 : 0;
        GameCanvas.drawFramedRectShort(88, y, palette, selected);
        GameCanvas.commonSprites[1].setPalette(selected ? 8 : 6);
        GameCanvas.commonSprites[1].drawAlignedString(GameCanvas.gfx, text, 88 + shift, y + 8 + shift, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static final void runResults(int event) {
    }

    public static final void runBrightness(int event) {
    }

    /**
     * Save byte 19 holds the option bits (1 sound off, 2 vibration off), byte 20 the backlight
     * level in per cent (0 until first set: 50). resetSave leaves both, so an erase keeps them.
     */
    static boolean optionsLoaded;
    static int optionsIndex;
    static boolean eraseAsked;

    static final int backlight() {
        int level = GameCanvas.getByte(20);
        return level == 0 ? 50 : level;
    }

    /**
     * Puts the saved options into force: sound, vibration and the backlight.
     */
    static final void applyOptions() {
        GameCanvas.soundEnabled = (GameCanvas.getByte(19) & 1) == 0;
        GameCanvas.vibrationEnabled = (GameCanvas.getByte(19) & 2) == 0;
        if (!GameCanvas.soundEnabled) {
            GameCanvas.stopSound();
        }
        com.nokia.mid.ui.DeviceControl.setLights(0, backlight());
    }

    /**
     * Options (10): sound and vibration on or off, the backlight level, the name (41), the birth
     * date (55), the quiz before tests on or off (save byte 584, which startQuiz reads) and
     * erasing the save after a confirmation. Select changes an entry and the save
     * is written at once; the right soft key goes back.
     */
    public static final void runOptionsMenu(int event) {
        if (event == 0) {
            eraseAsked = false;
            GameCanvas.setupMenu(1, 7, optionsIndex, 0x7f);
            GameCanvas.setSoftkeys(-2, -1);
        }
        else if (event == 1) {
            GameCanvas.checkSoftkeys();
            if (eraseAsked) {
                if (GameCanvas.softkeyPressed == 2 || (GameCanvas.keys & 0x40000) != 0) {
                    // A fresh start: the name is asked again at the main menu.
                    GameCanvas.firstRun = true;
                    GameCanvas.resetSave(true);
                    GameCanvas.syncSave(true);
                    GameCanvas.loadStats();
                    popupText = 233;
                    GameCanvas.insertState(44);
                }
                else if (GameCanvas.softkeyPressed == 1) {
                    eraseAsked = false;
                }
                return;
            }
            if (GameCanvas.softkeyPressed == 1) {
                GameCanvas.nextState();
                return;
            }
            if (GameCanvas.updateMenu()) {
                optionsIndex = GameCanvas.menuIndex;
                if (optionsIndex < 2) {
                    GameCanvas.putByte(19, GameCanvas.getByte(19) ^ 1 << optionsIndex);
                }
                else if (optionsIndex == 2) {
                    GameCanvas.putByte(20, backlight() % 100 + 25);
                }
                else if (optionsIndex == 5) {
                    GameCanvas.putByte(584, GameCanvas.getByte(584) ^ 1);
                }
                else if (optionsIndex == 6) {
                    eraseAsked = true;
                }
                else {
                    GameCanvas.insertState(optionsIndex == 3 ? 41 : 55);
                }
                applyOptions();
                if (optionsIndex == 0) {
                    GameCanvas.playSound(0);
                }
                if (optionsIndex == 1) {
                    GameCanvas.vibrate();
                }
                GameCanvas.syncSave(true);
            }
        }
        else if (event == 2) {
            drawMenuPage(screenText(25));
            int month = GameCanvas.getByte(16);
            int day = GameCanvas.getByte(17);
            String[] values = { screenText(GameCanvas.soundEnabled ? 230 : 231), screenText(GameCanvas.vibrationEnabled ? 230 : 231),
                    backlight() + "%", GameCanvas.getName(7), twoDigits(month) + "/" + twoDigits(day) + "/" + GameCanvas.getShort(14),
                    screenText(GameCanvas.getByte(584) == 1 ? 231 : 230), "" };
            for (int index = 0; index < 7; index++) {
                drawEntry(index, screenText(index < 6 ? 224 + index : 242) + values[index], 30 + index * 20, 5);
            }
            if (eraseAsked) {
                drawMessageBox(232);
            }
            GameCanvas.drawSoftkeys();
        }
    }

    /**
     * A dark box in the middle of the screen with a string in it.
     */
    static final void drawMessageBox(int stringIndex) {
        ScaledGraphics g = GameCanvas.gfx;
        g.setColor(0x102040);
        g.fillRect(12, 64, 152, 80);
        g.setColor(0xffffff);
        g.drawRect(12, 64, 151, 79);
        GameCanvas.commonSprites[1].setPalette(6);
        GameCanvas.commonSprites[1].drawTextBlock(g, screenText(stringIndex), 88, 104, 140, 70, 0, true);
    }

    public static final void runCreditsMenu(int event) {
    }

    /**
     * String the timed popup shows.
     */
    static int popupText;

    /**
     * Timed popup (44), inserted over a screen: a message for two seconds or until a key.
     */
    public static final void runTimedPopup(int event) {
        if (event == 0) {
            GameCanvas.stateCounter = 0;
            GameCanvas.setSoftkeys(-5, -5);
        }
        else if (event == 1) {
            GameCanvas.stateCounter += GameCanvas.frameTime;
            if (GameCanvas.stateCounter > 2000 || GameCanvas.keys != 0 && GameCanvas.stateCounter > 300) {
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            GameCanvas.gfx.setClip(0, 0, 176, 208);
            GameCanvas.drawGradientBar(GameCanvas.gfx, 0x3070c0, 0x102040, 0, 208, 6);
            drawMessageBox(popupText);
        }
    }

    /**
     * Date entry (55), from the options: the birth date as single digits in dateDigits (month 3-4,
     * day 5-6, year 7-10, the cursor in dateDigits[0]). A digit key types over the digit under the
     * cursor and moves on, left and right move, up and down turn it; select or the left soft key
     * keeps the date (save bytes 16 month, 17 day, short 14 year), the right soft key drops it.
     */
    public static final void runDateEntry(int event) {
        int[] digits = GameCanvas.dateDigits;
        if (event == 0) {
            int month = GameCanvas.getByte(16);
            int day = GameCanvas.getByte(17);
            int year = GameCanvas.getShort(14);
            GameCanvas.dateDigits = new int[] { 0, 0, 0, month / 10, month % 10, day / 10, day % 10, year / 1000, year / 100 % 10, year / 10 % 10, year % 10 };
            GameCanvas.setSoftkeys(-2, -1);
        }
        else if (event == 1) {
            GameCanvas.checkSoftkeys();
            int field = digits[0];
            int keys = GameCanvas.keys;
            GameCanvas.setNumberInput(0);
            int digit = GameCanvas.readNumberKey(10);
            if (GameCanvas.softkeyPressed == 1) {
                GameCanvas.nextState();
            }
            else if (GameCanvas.softkeyPressed == 2 || (keys & 0x40000) != 0) {
                GameCanvas.validateDate(4);
                GameCanvas.putByte(16, digits[3] * 10 + digits[4]);
                GameCanvas.putByte(17, digits[5] * 10 + digits[6]);
                GameCanvas.putShort(14, digits[7] * 1000 + digits[8] * 100 + digits[9] * 10 + digits[10]);
                GameCanvas.syncSave(true);
                GameCanvas.nextState();
            }
            else if (digit >= 0 || (keys & 0x24000) != 0) {
                digits[field + 3] = digit >= 0 ? digit : (digits[field + 3] + ((keys & 0x4000) != 0 ? 1 : 9)) % 10;
                GameCanvas.validateDate(field);
                if (digit >= 0 && field < 7) {
                    digits[0]++;
                }
            }
            else if ((keys & 0x8000) != 0 && field > 0) {
                digits[0]--;
            }
            else if ((keys & 0x10000) != 0 && field < 7) {
                digits[0]++;
            }
        }
        else if (event == 2) {
            ScaledGraphics g = GameCanvas.gfx;
            BitmapFont font = GameCanvas.commonSprites[3];
            drawMenuPage(screenText(234));
            for (int field = 0; field < 8; field++) {
                int x = 24 + field * 14 + (field > 1 ? 10 : 0) + (field > 3 ? 10 : 0);
                if (field == digits[0]) {
                    g.setColor(0xffe040);
                    g.fillRect(x - 5, 80, 11, 2);
                }
                font.setPalette(field == digits[0] ? 8 : 4);
                font.drawAlignedString(g, "" + digits[field + 3], x, 70, Graphics.HCENTER | Graphics.VCENTER);
            }
            font.setPalette(4);
            font.drawAlignedString(g, "/", 50, 70, Graphics.HCENTER | Graphics.VCENTER);
            font.drawAlignedString(g, "/", 88, 70, Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.commonSprites[1].setPalette(6);
            GameCanvas.commonSprites[1].drawTextBlock(g, screenText(235), 88, 140, 160, 70, 0, true);
            GameCanvas.drawSoftkeys();
        }
    }

    public static final void runKeyInput(int event) {
    }
}
