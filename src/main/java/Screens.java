/*
 * The fifteen tests the player plays (states 15 to 29, three per category) and the drawing
 * helpers they share. GameCanvas.dispatchState sends each test's state to its runTest handler
 * with the same events as ScreenFlow's handlers.
 */
import javax.microedition.lcdui.Graphics;

public final class Screens {

    /**
     * Fills a box in color, then shades its lower part (shade per cent of its height) darker.
     */
    public static final void drawShadedBox(ScaledGraphics g, int color, int x, int y, int width, int height, int shade) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor((color >> 1) & 0x7f7f7f);
        g.fillRect(x, y + height - height * shade / 100, width, height * shade / 100);
    }

    /**
     * Correct answers counted before the question on screen, and whether the last answer was
     * right: the frame compares correctCount once answer() has stopped the answer timer.
     */
    static int rightBefore;
    static boolean lastRight;

    /**
     * The frame every test runs in; test is the state less 15. gamePhase 1 counts down, 2 plays a
     * question, 3 shows the right or wrong panel, and 0 shows the time-up box once the test has
     * ended (so neither the pause key nor hideNotify pauses it any more). The pause (state 40)
     * resumes with exitAndDropState, so the entry event here always starts a new run.
     */
    static final void runTest(int event, int test) {
        if (event == 0) {
            GameCanvas.testIndex = test % 3;
            GameCanvas.startTest();
            GameCanvas.setTimer(1, 60);
            GameCanvas.setSoftkeys(-5, -4);
            GameCanvas.bgColorTop = GameCanvas.paletteE[test / 3];
            GameCanvas.bgColorBottom = 0x102040;
            GameCanvas.gamePhase = 1;
        }
        else if (event == 1) {
            if (GameCanvas.gamePhase == 1) {
                if (GameCanvas.updateCountdown()) {
                    nextQuestion(test);
                }
            }
            else if (GameCanvas.gamePhase > 1) {
                if (GameCanvas.tickTimer(false)) {
                    GameCanvas.finishTest();
                    GameCanvas.syncSave(true);
                    GameCanvas.answerTime = -1;
                    GameCanvas.resultTime = 0;
                    GameCanvas.gamePhase = 0;
                    return;
                }
                GameCanvas.updateAnswerTimer();
                if (GameCanvas.gamePhase == 3) {
                    if (GameCanvas.updateResult()) {
                        nextQuestion(test);
                    }
                    return;
                }
                updateQuestion(test);
                if (GameCanvas.answerTime < 0) {
                    lastRight = GameCanvas.correctCount > rightBefore;
                    GameCanvas.resultTime = 0;
                    GameCanvas.gamePhase = 3;
                }
            }
            else if (GameCanvas.updateResult()) {
                GameCanvas.nextState();
            }
        }
        else if (event == 2) {
            ScaledGraphics g = GameCanvas.gfx;
            g.setClip(0, 0, 176, 208);
            GameCanvas.drawTitledPage(g, GameCanvas.stringAt(GameCanvas.stringData, test));
            GameCanvas.drawTimer();
            GameCanvas.drawLevelIndicator();
            if (GameCanvas.gamePhase == 1) {
                // The countdown sprite frames the box in red, orange, yellow, then green for go.
                GameCanvas.gameSprites[0].setPalette(3 - GameCanvas.countdownTime / 1000);
                GameCanvas.gameSprites[0].drawComposite(g, 0, 88, 104, 0, 0, 0);
                GameCanvas.drawCountdown(GameCanvas.countdownTime);
                return;
            }
            drawQuestion(test);
            g.setClip(0, 0, 176, 208);
            if (GameCanvas.gamePhase == 3) {
                GameCanvas.drawPanel(lastRight);
            }
            else if (GameCanvas.gamePhase == 0) {
                GameCanvas.drawTimeUpPanel();
            }
        }
    }

    /**
     * Puts up a new question and starts timing the answer.
     */
    static final void nextQuestion(int test) {
        newQuestion(test);
        rightBefore = GameCanvas.correctCount;
        GameCanvas.answerTime = 0;
        GameCanvas.gamePhase = 2;
    }

    /**
     * Makes a new question of a test from GameCanvas.level (0 to 99, harder as it rises).
     */
    static final void newQuestion(int test) {
        switch (test) {
        case 0:
            newQuestion0();
            break;
        case 1:
            newQuestion1();
            break;
        case 2:
            newQuestion2();
            break;
        case 3:
            newQuestion3();
            break;
        case 4:
            newQuestion4();
            break;
        case 5:
            newQuestion5();
            break;
        case 6:
            newQuestion6();
            break;
        case 7:
            newQuestion7();
            break;
        case 8:
            newQuestion8();
            break;
        case 9:
            newQuestion9();
            break;
        case 10:
            newQuestion10();
            break;
        case 11:
            newQuestion11();
            break;
        case 12:
            newQuestion12();
            break;
        case 13:
            newQuestion13();
            break;
        case 14:
            newQuestion14();
            break;
        default:
            break;
        }
    }

    /**
     * Reads this frame's keys for the question on screen; a test scores its answer once, through
     * GameCanvas.answer or checkChoice.
     */
    static final void updateQuestion(int test) {
        switch (test) {
        case 0:
            updateQuestion0();
            break;
        case 1:
            updateQuestion1();
            break;
        case 2:
            updateQuestion2();
            break;
        case 3:
            updateQuestion3();
            break;
        case 4:
            updateQuestion4();
            break;
        case 5:
            updateQuestion5();
            break;
        case 6:
            updateQuestion6();
            break;
        case 7:
            updateQuestion7();
            break;
        case 8:
            updateQuestion8();
            break;
        case 9:
            updateQuestion9();
            break;
        case 10:
            updateQuestion10();
            break;
        case 11:
            updateQuestion11();
            break;
        case 12:
            updateQuestion12();
            break;
        case 13:
            updateQuestion13();
            break;
        case 14:
            updateQuestion14();
            break;
        default:
            break;
        }
    }

    /**
     * Draws the question on screen below the title strip.
     */
    static final void drawQuestion(int test) {
        switch (test) {
        case 0:
            drawQuestion0();
            break;
        case 1:
            drawQuestion1();
            break;
        case 2:
            drawQuestion2();
            break;
        case 3:
            drawQuestion3();
            break;
        case 4:
            drawQuestion4();
            break;
        case 5:
            drawQuestion5();
            break;
        case 6:
            drawQuestion6();
            break;
        case 7:
            drawQuestion7();
            break;
        case 8:
            drawQuestion8();
            break;
        case 9:
            drawQuestion9();
            break;
        case 10:
            drawQuestion10();
            break;
        case 11:
            drawQuestion11();
            break;
        case 12:
            drawQuestion12();
            break;
        case 13:
            drawQuestion13();
            break;
        case 14:
            drawQuestion14();
            break;
        default:
            break;
        }
    }

    /**
     * Combine (test 0): "a ? b = c", and the player picks the sign (+, -, x, /) that makes it
     * true with left and right and select. The signs asked grow with the level (+ and - first, x
     * from 25, / from 50) and so do the numbers; a question is drawn again until one sign only
     * fits.
     */
    static int combineA;
    static int combineB;
    static int combineC;
    static int combineSign;
    static final String combineSigns = "+-X/";

    /**
     * The value of a sign applied to a and b; a division that is not exact gives no value.
     */
    static final int combine(int sign, int a, int b) {
        switch (sign) {
        case 0:
            return a + b;
        case 1:
            return a - b;
        case 2:
            return a * b;
        default:
            return b != 0 && a % b == 0 ? a / b : Integer.MIN_VALUE;
        }
    }

    static final void newQuestion0() {
        int level = GameCanvas.level;
        int fits;
        do {
            combineSign = GameCanvas.randomRange(0, level < 25 ? 1 : level < 50 ? 2 : 3);
            if (combineSign < 2) {
                combineA = GameCanvas.randomRange(1, 9 + level);
                combineB = GameCanvas.randomRange(1, 9 + level);
                if (combineSign == 1 && combineA < combineB) {
                    int swap = combineA;
                    combineA = combineB;
                    combineB = swap;
                }
                combineC = combine(combineSign, combineA, combineB);
            }
            else {
                combineB = GameCanvas.randomRange(2, 4 + level / 8);
                combineC = GameCanvas.randomRange(2, 4 + level / 8);
                combineA = combineSign == 2 ? combineC : combineB * combineC;
                combineC = combine(combineSign, combineA, combineB);
            }
            fits = 0;
            for (int sign = 0; sign < 4; sign++) {
                if (combine(sign, combineA, combineB) == combineC) {
                    fits++;
                }
            }
        } while (fits != 1);
        GameCanvas.choiceIndex = 0;
    }

    static final void updateQuestion0() {
        GameCanvas.updateChoice(0, 4);
        if ((GameCanvas.keys & 0x40020) != 0) {
            GameCanvas.checkChoice(combineSign);
        }
    }

    static final void drawQuestion0() {
        ScaledGraphics g = GameCanvas.gfx;
        BitmapFont tiles = GameCanvas.gameSprites[2];
        BitmapFont font = GameCanvas.commonSprites[3];
        GameCanvas.commonSprites[1].setPalette(6);
        GameCanvas.commonSprites[1].drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, 86), 88, 34, Graphics.TOP | Graphics.HCENTER);
        int[] numbers = { combineA, combineB, combineC };
        for (int index = 0; index < 3; index++) {
            tiles.setPalette(0);
            tiles.drawComposite(g, 0, 25 + index * 63, 80, 0, 0, 0);
            font.setPalette(5);
            font.drawAlignedNumber(g, numbers[index], 25 + index * 63, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
        font.setPalette(6);
        font.drawAlignedString(g, "=", 119, 80, Graphics.HCENTER | Graphics.VCENTER);
        // The sign slot shows the sign under the cursor, blinking.
        tiles.setPalette(1);
        tiles.drawComposite(g, 1, 57, 80, 0, 0, 0);
        font.setPalette(5);
        font.drawAlignedString(g, GameCanvas.blinkCounter % 20 < 10 ? combineSigns.substring(GameCanvas.choiceIndex, GameCanvas.choiceIndex + 1) : "?", 57, 80, Graphics.HCENTER | Graphics.VCENTER);
        for (int sign = 0; sign < 4; sign++) {
            int x = 31 + sign * 38;
            tiles.setPalette(sign == GameCanvas.choiceIndex ? 1 : 0);
            tiles.drawComposite(g, 1, x, 140, 0, 0, 0);
            font.setPalette(5);
            font.drawAlignedString(g, combineSigns.substring(sign, sign + 1), x, 140, Graphics.HCENTER | Graphics.VCENTER);
        }
        GameCanvas.drawFramedSprite(GameCanvas.commonSprites[10], 2, 27 + GameCanvas.choiceIndex * 38, 164, 0, 2, 4);
    }

    /**
     * Bubbles (test 1): three to five bubbles (a fourth from level 40, a fifth from 80) each hold
     * a sum, and the player picks the one worth most with left and right and select. Minus joins
     * from level 30 and times from 60; all values differ.
     */
    static int bubbleCount;
    static int[] bubbleA = new int[5];
    static int[] bubbleB = new int[5];
    static int[] bubbleSign = new int[5];
    static int bubbleBest;

    static final void newQuestion1() {
        int level = GameCanvas.level;
        bubbleCount = 3 + level / 40;
        boolean same;
        do {
            same = false;
            bubbleBest = 0;
            for (int index = 0; index < bubbleCount; index++) {
                int sign = GameCanvas.randomRange(0, level < 30 ? 0 : level < 60 ? 1 : 2);
                int most = sign == 2 ? 3 + level / 12 : 5 + level / 3;
                int a = GameCanvas.randomRange(sign == 2 ? 2 : 1, most);
                int b = GameCanvas.randomRange(sign == 2 ? 2 : 1, most);
                bubbleSign[index] = sign;
                bubbleA[index] = sign == 1 && a < b ? b : a;
                bubbleB[index] = sign == 1 && a < b ? a : b;
                for (int other = 0; other < index; other++) {
                    same |= bubbleValue(other) == bubbleValue(index);
                }
                if (bubbleValue(index) > bubbleValue(bubbleBest)) {
                    bubbleBest = index;
                }
            }
        } while (same);
        GameCanvas.choiceIndex = -1;
    }

    static final int bubbleValue(int index) {
        return combine(bubbleSign[index], bubbleA[index], bubbleB[index]);
    }

    static final void updateQuestion1() {
        GameCanvas.updateChoice(0, bubbleCount);
        if ((GameCanvas.keys & 0x40020) != 0) {
            GameCanvas.checkChoice(bubbleBest);
        }
    }

    static final void drawQuestion1() {
        ScaledGraphics g = GameCanvas.gfx;
        BitmapFont font = GameCanvas.commonSprites[1];
        font.setPalette(6);
        font.drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, 87), 88, 26, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.gameSprites[4].drawComposite(g, 0, 0, 176, 0, 0, 0);
        for (int index = 0; index < bubbleCount; index++) {
            int x = 176 * (2 * index + 1) / (2 * bubbleCount);
            // Bubbles zigzag in two rows and bob up and down out of step.
            int y = ((index & 1) == 0 ? 80 : 132) + ((GameCanvas.frameCount / 6 + index * 2) & 3) - 2;
            if (index == GameCanvas.choiceIndex) {
                GameCanvas.gameSprites[3].drawComposite(g, 0, x, y, 0, 0, 0);
            }
            GameCanvas.gameSprites[2].setPalette(index);
            GameCanvas.gameSprites[2].drawComposite(g, 0, x, y, 0, 0, 0);
            font.setPalette(5);
            font.drawAlignedString(g, "" + bubbleA[index] + combineSigns.charAt(bubbleSign[index]) + bubbleB[index],
                    x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Sailor frog (test 2): the frog's boat sets off with some passengers, and at each stop some
     * get on (green) or off (red); the player keys in how many are on board at the end, confirms
     * with select or '#' and clears with '*'. Stops grow from two to five with the level (one
     * more every 25) and the numbers from 1..3 to 1..15; the count never drops below zero.
     */
    static int frogStart;
    static int frogStopCount;
    static int[] frogStops = new int[5];
    static int frogTotal;
    static boolean frogTyped;

    static final void newQuestion2() {
        int level = GameCanvas.level;
        int most = 3 + level / 8;
        frogStopCount = 2 + level / 25;
        frogStart = GameCanvas.randomRange(1, most);
        frogTotal = frogStart;
        for (int stop = 0; stop < frogStopCount; stop++) {
            int change = GameCanvas.randomRange(1, most);
            if (change <= frogTotal && GameCanvas.randomRange(0, 1) == 0) {
                change = -change;
            }
            frogStops[stop] = change;
            frogTotal += change;
        }
        GameCanvas.setNumberInput(0);
        frogTyped = false;
    }

    static final void updateQuestion2() {
        if (GameCanvas.readNumberKey(1000) >= 0) {
            frogTyped = true;
        }
        if ((GameCanvas.keys & 0x800) != 0) {
            GameCanvas.setNumberInput(0);
            frogTyped = false;
        }
        // The select key alone (not '5', a digit here) or '#' confirms.
        if ((GameCanvas.keys & 0x40400) != 0 && frogTyped) {
            GameCanvas.answer(GameCanvas.numberInput == frogTotal);
        }
    }

    static final void drawQuestion2() {
        ScaledGraphics g = GameCanvas.gfx;
        BitmapFont font = GameCanvas.commonSprites[1];
        BitmapFont boat = GameCanvas.gameSprites[3];
        int bob = (GameCanvas.frameCount / 8 & 1);
        boat.setPalette(0);
        boat.drawComposite(g, 0, 44, 62 + bob, 0, 0, 0);
        GameCanvas.gameSprites[2].drawComposite(g, GameCanvas.frameCount / 10 & 1, 44, 62 + bob, 0, 0, 0);
        font.setPalette(6);
        font.drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, 91), 84, 40, Graphics.TOP);
        GameCanvas.commonSprites[3].setPalette(8);
        GameCanvas.commonSprites[3].drawAlignedNumber(g, frogStart, 130, 56, Graphics.TOP | Graphics.HCENTER);
        int width = 176 / frogStopCount;
        for (int stop = 0; stop < frogStopCount; stop++) {
            int x = width * stop + width / 2;
            boat.setPalette(frogStops[stop] > 0 ? 0 : 1);
            boat.drawComposite(g, 1, x, 108, 0, 0, 0);
            font.setPalette(6);
            String change = (frogStops[stop] > 0 ? "+" : "") + frogStops[stop];
            font.drawAlignedString(g, change, x, 108, Graphics.HCENTER | Graphics.VCENTER);
        }
        font.drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, 89), 88, 132, Graphics.TOP | Graphics.HCENTER);
        drawShadedBox(g, 0xffffff, 58, 148, 60, 24, 20);
        GameCanvas.commonSprites[3].setPalette(5);
        GameCanvas.commonSprites[3].drawAlignedString(g, frogTyped ? String.valueOf(GameCanvas.numberInput) : "?", 88, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws string index in the small font, yellow, centred on x 88 from y down.
     */
    static final void drawPrompt(int index, int y) {
        GameCanvas.commonSprites[1].setPalette(8);
        GameCanvas.commonSprites[1].drawAlignedString(GameCanvas.gfx, GameCanvas.stringAt(GameCanvas.stringData, index), 88, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Constellations (test 3): the stars shown, one bit per cell of a side x side grid, and the
     * three skies offered, constellationRight being the one shown; phase 0 shows, 1 asks.
     */
    static int constellationSide;
    static int constellationStars;
    static int[] constellationChoices = new int[3];
    static int constellationRight;
    static int constellationPhase;
    static int constellationTime;

    /**
     * Puts 3 to 9 stars on a 4x4 grid (5x5 from level 50); each wrong sky moves two of them (one
     * from level 50).
     */
    static final void newQuestion3() {
        int level = GameCanvas.level;
        constellationSide = level < 50 ? 4 : 5;
        int cells = constellationSide * constellationSide;
        constellationStars = 0;
        for (int count = 0; count < 3 + level / 15; count++) {
            constellationStars = addStar(constellationStars, cells);
        }
        constellationRight = GameCanvas.randomRange(0, 2);
        constellationChoices = new int[3];
        constellationChoices[constellationRight] = constellationStars;
        for (int index = 0; index < 3; index++) {
            while (constellationChoices[index] == 0) {
                int stars = constellationStars;
                for (int move = level < 50 ? 2 : 1; move > 0; move--) {
                    stars = moveStar(stars, cells);
                }
                if (stars != constellationStars && stars != constellationChoices[0] && stars != constellationChoices[1] && stars != constellationChoices[2]) {
                    constellationChoices[index] = stars;
                }
            }
        }
        constellationPhase = 0;
        constellationTime = 0;
    }

    /**
     * Adds a star on a free cell.
     */
    static final int addStar(int stars, int cells) {
        int cell;
        do {
            cell = GameCanvas.randomRange(0, cells - 1);
        } while ((stars >> cell & 1) != 0);
        return stars | 1 << cell;
    }

    /**
     * Moves one star to a free cell.
     */
    static final int moveStar(int stars, int cells) {
        int cell;
        do {
            cell = GameCanvas.randomRange(0, cells - 1);
        } while ((stars >> cell & 1) == 0);
        return addStar(stars, cells) & ~(1 << cell);
    }

    /**
     * The sky shows for 3 s down to 1 s (select hides it sooner); then left and right pick a sky
     * and select answers.
     */
    static final void updateQuestion3() {
        if (constellationPhase == 0) {
            constellationTime += GameCanvas.frameTime;
            if (constellationTime > 3000 - GameCanvas.level * 20 || (GameCanvas.keys & 0x40020) != 0) {
                constellationPhase = 1;
                GameCanvas.choiceIndex = 1;
                GameCanvas.answerTime = 0;
            }
        }
        else {
            GameCanvas.updateChoice(0, 3);
            if ((GameCanvas.keys & 0x40020) != 0) {
                GameCanvas.checkChoice(constellationRight);
            }
        }
    }

    static final void drawQuestion3() {
        if (constellationPhase == 0) {
            drawPrompt(469, 30);
            drawSky(constellationStars, 48, 60, 80, 0);
        }
        else {
            drawPrompt(470, 30);
            for (int index = 0; index < 3; index++) {
                if (index == GameCanvas.choiceIndex) {
                    GameCanvas.gameSprites[4].drawComposite(GameCanvas.gfx, 0, 32 + index * 56, 136, 0, 0, 0);
                }
                drawSky(constellationChoices[index], 8 + index * 56, 112, 48, 1);
            }
        }
    }

    /**
     * Draws a sky size pixels wide at x, y: a dot (id 32) per cell, the stars (id 31 frame star)
     * joined by lines in cell order.
     */
    static final void drawSky(int stars, int x, int y, int size, int star) {
        ScaledGraphics g = GameCanvas.gfx;
        g.setColor(0x101838);
        g.fillRect(x, y, size, size);
        int side = constellationSide;
        int cell = size / side;
        int lastX = -1;
        int lastY = 0;
        g.setColor(0x5068b0);
        for (int index = 0; index < side * side; index++) {
            int cx = x + index % side * cell + cell / 2;
            int cy = y + index / side * cell + cell / 2;
            GameCanvas.gameSprites[3].drawComposite(g, 0, cx, cy, 0, 0, 0);
            if ((stars >> index & 1) != 0) {
                if (lastX >= 0) {
                    g.drawLine(lastX, lastY, cx, cy);
                }
                lastX = cx;
                lastY = cy;
            }
        }
        for (int index = 0; index < side * side; index++) {
            if ((stars >> index & 1) != 0) {
                GameCanvas.gameSprites[2].drawComposite(g, star, x + index % side * cell + cell / 2, y + index / side * cell + cell / 2, 0, 0, 0);
            }
        }
    }

    /**
     * Illuminate (test 4): the cells (0 to 8 of a 3x3 grid) that light up in turn, how many, how
     * many the player has repeated, the cursor and the cell the player last pressed; phase 0
     * shows, 1 asks. illuminateTime runs from the start of each phase or press.
     */
    static int[] illuminateCells = new int[9];
    static int illuminateLength;
    static int illuminateStep;
    static int illuminateCursor;
    static int illuminatePressed;
    static int illuminatePhase;
    static int illuminateTime;

    /**
     * Lights 2 to 9 cells in turn, never the same one twice in a row.
     */
    static final void newQuestion4() {
        illuminateLength = 2 + GameCanvas.level / 14;
        for (int index = 0; index < illuminateLength; index++) {
            int cell;
            do {
                cell = GameCanvas.randomRange(0, 8);
            } while (index > 0 && cell == illuminateCells[index - 1]);
            illuminateCells[index] = cell;
        }
        illuminateStep = 0;
        illuminateCursor = 4;
        illuminatePressed = -1;
        illuminatePhase = 0;
        illuminateTime = 0;
    }

    /**
     * Milliseconds each light of the sequence takes: 800 down to 404.
     */
    static final int illuminateStepTime() {
        return 800 - GameCanvas.level * 4;
    }

    /**
     * After the sequence, digits 1 to 9 press a cell, or the arrows move the cursor and select
     * presses it; a wrong cell answers wrong, the whole sequence answers right.
     */
    static final void updateQuestion4() {
        illuminateTime += GameCanvas.frameTime;
        int keys = GameCanvas.keys;
        if (illuminatePhase == 0) {
            if (illuminateTime >= illuminateLength * illuminateStepTime()) {
                illuminatePhase = 1;
                GameCanvas.answerTime = 0;
            }
            return;
        }
        int cell = -1;
        if ((keys & 0x3fe) != 0) {
            for (cell = 0; (keys & 2 << cell) == 0; cell++) {
            }
        }
        else if ((keys & 0x40000) != 0) {
            cell = illuminateCursor;
        }
        else if ((keys & 0x4000) != 0 && illuminateCursor > 2) {
            illuminateCursor -= 3;
        }
        else if ((keys & 0x20000) != 0 && illuminateCursor < 6) {
            illuminateCursor += 3;
        }
        else if ((keys & 0x8000) != 0 && illuminateCursor % 3 > 0) {
            illuminateCursor--;
        }
        else if ((keys & 0x10000) != 0 && illuminateCursor % 3 < 2) {
            illuminateCursor++;
        }
        if (cell >= 0) {
            illuminatePressed = cell;
            illuminateCursor = cell;
            illuminateTime = 0;
            if (cell != illuminateCells[illuminateStep]) {
                GameCanvas.answer(false);
            }
            else if (++illuminateStep == illuminateLength) {
                GameCanvas.answer(true);
            }
        }
    }

    static final void drawQuestion4() {
        ScaledGraphics g = GameCanvas.gfx;
        int step = illuminateStepTime();
        int lit = illuminatePressed;
        if (illuminatePhase == 0) {
            lit = illuminateTime % step < step * 3 / 4 ? illuminateCells[Math.min(illuminateTime / step, illuminateLength - 1)] : -1;
        }
        else if (illuminateTime > 300) {
            lit = -1;
        }
        drawPrompt(illuminatePhase == 0 ? 471 : 472, 28);
        BitmapFont font = GameCanvas.commonSprites[1];
        for (int cell = 0; cell < 9; cell++) {
            int x = 40 + cell % 3 * 48;
            int y = 64 + cell / 3 * 42;
            GameCanvas.gameSprites[2].setPalette(cell == lit ? 1 : 0);
            GameCanvas.gameSprites[2].drawComposite(g, 0, x, y, 0, 0, 0);
            font.setPalette(6);
            font.drawAlignedString(g, String.valueOf(cell + 1), x - 17, y - 16, 0);
            if (illuminatePhase == 1 && cell == illuminateCursor) {
                g.setColor(0xffffff);
                g.drawRect(x - 22, y - 20, 43, 39);
            }
        }
        font.drawAlignedString(g, illuminateStep + " / " + illuminateLength, 88, 176, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Pit stop (test 5): the car colour (palette of id 36) in each of pitstopCount boxes and the
     * box of the car asked about; phase 0 shows, 1 asks, 2 is answered.
     */
    static int[] pitstopCars = new int[7];
    static int pitstopCount;
    static int pitstopAsked;
    static int pitstopPhase;
    static int pitstopTime;

    /**
     * Parks 3 to 7 cars of different colours.
     */
    static final void newQuestion5() {
        pitstopCount = 3 + GameCanvas.level / 20;
        for (int box = 0; box < pitstopCount; box++) {
            int other;
            do {
                pitstopCars[box] = GameCanvas.randomRange(0, 7);
                for (other = 0; other < box && pitstopCars[other] != pitstopCars[box]; other++) {
                }
            } while (other < box);
        }
        pitstopAsked = GameCanvas.randomRange(0, pitstopCount - 1);
        pitstopPhase = 0;
        pitstopTime = 0;
    }

    /**
     * The cars show for 1 s each, down to half that (select hides them sooner); then a digit
     * picks a box at once, or left and right move to a box and select answers.
     */
    static final void updateQuestion5() {
        int keys = GameCanvas.keys;
        if (pitstopPhase == 0) {
            pitstopTime += GameCanvas.frameTime;
            if (pitstopTime > pitstopCount * (1000 - GameCanvas.level * 5) || (keys & 0x40020) != 0) {
                pitstopPhase = 1;
                GameCanvas.choiceIndex = pitstopCount / 2;
                GameCanvas.answerTime = 0;
            }
        }
        else if (pitstopPhase == 1) {
            int box = 0;
            while (box < pitstopCount && (keys & 2 << box) == 0) {
                box++;
            }
            if (box < pitstopCount) {
                GameCanvas.choiceIndex = box;
            }
            else {
                GameCanvas.updateChoice(0, pitstopCount);
            }
            if (box < pitstopCount || (keys & 0x40000) != 0) {
                pitstopPhase = 2;
                GameCanvas.checkChoice(pitstopAsked);
            }
        }
    }

    static final void drawQuestion5() {
        ScaledGraphics g = GameCanvas.gfx;
        BitmapFont font = GameCanvas.commonSprites[1];
        drawPrompt(pitstopPhase == 0 ? 487 : 488, 28);
        g.setColor(0x404040);
        g.fillRect(0, 104, 176, 74);
        int width = 168 / pitstopCount;
        for (int box = 0; box < pitstopCount; box++) {
            int x = 4 + box * width + width / 2;
            GameCanvas.gameSprites[2].setPalette(pitstopPhase == 1 && box == GameCanvas.choiceIndex ? 1 : 0);
            GameCanvas.gameSprites[2].drawComposite(g, 0, x, 124, 0, 0, 0);
            font.setPalette(6);
            font.drawAlignedString(g, String.valueOf(box + 1), x, 108, Graphics.TOP | Graphics.HCENTER);
            if (pitstopPhase != 1) {
                GameCanvas.gameSprites[3].setPalette(pitstopCars[box]);
                GameCanvas.gameSprites[3].drawComposite(g, 0, x, 147, 0, 0, 0);
            }
        }
        if (pitstopPhase > 0) {
            GameCanvas.gameSprites[3].setPalette(pitstopCars[pitstopAsked]);
            GameCanvas.gameSprites[3].drawComposite(g, 0, 88, 70, 0, 0, 0);
        }
    }

    /**
     * Fractions (test 6): the left and right fractions (numerator, denominator, numerator,
     * denominator) and whether the smaller one is asked for.
     */
    static int[] fractionValues = new int[4];
    static boolean fractionSmaller;

    /**
     * Denominators up to 4 rising to 15; the two values differ by a quarter at level 0, by less
     * as the level rises. From level 34 the smaller one may be asked for.
     */
    static final void newQuestion6() {
        int level = GameCanvas.level;
        int top = 4 + level / 9;
        int[] v = fractionValues;
        int gap;
        do {
            v[1] = GameCanvas.randomRange(2, top);
            v[3] = GameCanvas.randomRange(2, top);
            v[0] = GameCanvas.randomRange(1, v[1] - 1);
            v[2] = GameCanvas.randomRange(1, v[3] - 1);
            gap = v[0] * v[3] - v[2] * v[1];
        } while (gap == 0 || Math.abs(gap) * 400 < (100 - level) * v[1] * v[3]);
        fractionSmaller = level >= 34 && GameCanvas.randomRange(0, 1) == 0;
    }

    /**
     * Left or right picks that fraction.
     */
    static final void updateQuestion6() {
        int keys = GameCanvas.keys;
        if ((keys & 0x18050) != 0) {
            boolean leftBigger = fractionValues[0] * fractionValues[3] > fractionValues[2] * fractionValues[1];
            GameCanvas.answer(((keys & 0x8010) != 0) == (leftBigger != fractionSmaller));
        }
    }

    /**
     * Each fraction on a card (id 37), with a bar of its parts (id 38) below level 50, and the key
     * to pick it (id 39).
     */
    static final void drawQuestion6() {
        ScaledGraphics g = GameCanvas.gfx;
        drawPrompt(fractionSmaller ? 474 : 473, 28);
        for (int side = 0; side < 2; side++) {
            int x = 44 + side * 88;
            int parts = fractionValues[side * 2 + 1];
            GameCanvas.gameSprites[2].drawComposite(g, 0, x, 46, 0, 0, 0);
            BitmapFont big = GameCanvas.commonSprites[7];
            big.setPalette(5);
            big.drawAlignedString(g, String.valueOf(fractionValues[side * 2]), x, 52, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x102060);
            g.fillRect(x - 20, 85, 40, 3);
            big.drawAlignedString(g, String.valueOf(parts), x, 92, Graphics.TOP | Graphics.HCENTER);
            if (GameCanvas.level < 50) {
                GameCanvas.gameSprites[3].drawComposite(g, 0, x, 140, 0, 0, 0);
                g.setColor(0xf0a030);
                for (int part = 0; part < fractionValues[side * 2]; part++) {
                    g.fillRect(x - 30 + part * 60 / parts + 1, 141, 60 / parts - 1, 12);
                }
            }
            GameCanvas.gameSprites[4].drawComposite(g, 0, x, 176, 0, 0, 0);
            GameCanvas.commonSprites[1].setPalette(6);
            GameCanvas.commonSprites[1].drawAlignedString(g, side == 0 ? "<" : ">", x, 176, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Yes or no (test 7): the shapes on show (colour 0 to 2 is the value % 3, size 0 big or 1
     * small the value / 3), how many, the statement about them in two lines and whether it is
     * true.
     */
    static int[] yesNoShapes = new int[12];
    static int yesNoCount;
    static String[] yesNoStatement = new String[2];
    static boolean yesNoTrue;

    /**
     * 4 to 12 shapes and a statement: all, some or no shapes of a colour have a size; from level
     * 40 also one colour outnumbering another, from 70 all shapes of a size having a colour.
     * Redrawn until its truth is a coin's toss.
     */
    static final void newQuestion7() {
        int level = GameCanvas.level;
        boolean wanted = GameCanvas.randomRange(0, 1) == 0;
        int kind;
        int colour;
        int other;
        int size;
        do {
            yesNoCount = 4 + level / 12;
            kind = GameCanvas.randomRange(0, level < 40 ? 2 : level < 70 ? 3 : 4);
            colour = GameCanvas.randomRange(0, 2);
            other = (colour + GameCanvas.randomRange(1, 2)) % 3;
            size = GameCanvas.randomRange(0, 1);
            int colourCount = 0;
            int otherCount = 0;
            int sizeCount = 0;
            int both = 0;
            for (int index = 0; index < yesNoCount; index++) {
                int shape = yesNoShapes[index] = GameCanvas.randomRange(0, 5);
                colourCount += shape % 3 == colour ? 1 : 0;
                otherCount += shape % 3 == other ? 1 : 0;
                sizeCount += shape / 3 == size ? 1 : 0;
                both += shape == size * 3 + colour ? 1 : 0;
            }
            yesNoTrue = kind == 0 ? both == colourCount : kind == 1 ? both > 0 : kind == 2 ? both == 0 : kind == 3 ? colourCount > otherCount : both == sizeCount;
            if (kind == 4 ? sizeCount == 0 : colourCount == 0) {
                yesNoTrue = !wanted;
            }
        } while (yesNoTrue != wanted);
        String shapes = GameCanvas.stringAt(GameCanvas.stringData, 483);
        String colourName = GameCanvas.stringAt(GameCanvas.stringData, 478 + colour);
        String sizeName = GameCanvas.stringAt(GameCanvas.stringData, 481 + size);
        StringBuffer first = new StringBuffer().append(GameCanvas.stringAt(GameCanvas.stringData, kind == 3 ? 485 : kind == 4 ? 475 : 475 + kind)).append(' ');
        if (kind == 4) {
            first.append(sizeName).append(' ').append(shapes);
            yesNoStatement[1] = new StringBuffer().append(GameCanvas.stringAt(GameCanvas.stringData, 484)).append(' ').append(colourName).toString();
        }
        else {
            first.append(colourName).append(' ').append(shapes);
            yesNoStatement[1] = new StringBuffer().append(GameCanvas.stringAt(GameCanvas.stringData, kind == 3 ? 486 : 484)).append(' ')
                    .append(kind == 3 ? GameCanvas.stringAt(GameCanvas.stringData, 478 + other) : sizeName).toString();
        }
        yesNoStatement[0] = first.toString();
    }

    /**
     * Left answers yes, right answers no.
     */
    static final void updateQuestion7() {
        int keys = GameCanvas.keys;
        if ((keys & 0x18050) != 0) {
            GameCanvas.answer(((keys & 0x8010) != 0) == yesNoTrue);
        }
    }

    /**
     * The statement, the shapes (id 40: frame 0 big, 1 small; palette = colour) four to a row,
     * and the keys for yes and no.
     */
    static final void drawQuestion7() {
        ScaledGraphics g = GameCanvas.gfx;
        BitmapFont font = GameCanvas.commonSprites[4];
        font.setPalette(8);
        font.drawAlignedString(g, yesNoStatement[0], 88, 26, Graphics.TOP | Graphics.HCENTER);
        font.drawAlignedString(g, yesNoStatement[1], 88, 42, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xe0e0e0);
        g.fillRect(8, 60, 160, 102);
        for (int index = 0; index < yesNoCount; index++) {
            GameCanvas.gameSprites[2].setPalette(yesNoShapes[index] % 3);
            GameCanvas.gameSprites[2].drawComposite(g, yesNoShapes[index] / 3, 28 + index % 4 * 40, 77 + index / 4 * 34, 0, 0, 0);
        }
        font = GameCanvas.commonSprites[1];
        font.setPalette(6);
        font.drawAlignedString(g, "< " + GameCanvas.stringAt(GameCanvas.stringData, 200), 40, 172, Graphics.TOP | Graphics.HCENTER);
        font.drawAlignedString(g, GameCanvas.stringAt(GameCanvas.stringData, 201) + " >", 136, 172, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Domino (test 8): the five dominoes of the row (top * 7 + bottom), the last one hidden, the
     * three offered for it, dominoRight being the one that follows the rule.
     */
    static int[] dominoRow = new int[5];
    /**
     * The dots of 0 to 6, one bit per place of a 3x3 grid.
     */
    static final int[] dominoDots = { 0, 0x10, 0x101, 0x111, 0x145, 0x155, 0x16d };
    static int[] dominoChoices = new int[3];
    static int dominoRight;

    /**
     * Each half steps through 0 to 6 by its own rule: by 0 or 1 without passing 6 below level
     * 30, by -2 to 2 going round from 6 to 0 below 60, then alternating two steps of -3 to 3.
     * Wrong choices change one half of the right one, by just one from level 50.
     */
    static final void newQuestion8() {
        int level = GameCanvas.level;
        for (int half = 1; half <= 7; half *= 7) {
            int start;
            int first;
            int second;
            do {
                first = level < 30 ? GameCanvas.randomRange(0, 1) : GameCanvas.randomRange(level < 60 ? -2 : -3, level < 60 ? 2 : 3);
                second = level < 60 ? first : GameCanvas.randomRange(-3, 3);
            } while (half == 7 && first == 0 && second == 0 && dominoRow[1] == dominoRow[0]);
            start = GameCanvas.randomRange(0, level < 30 ? 6 - 4 * first : 6);
            for (int index = 0; index < 5; index++) {
                int value = ((start + (index + 1) / 2 * first + index / 2 * second) % 7 + 7) % 7;
                dominoRow[index] = half == 1 ? value : dominoRow[index] + value * 7;
            }
        }
        int right = dominoRow[4];
        dominoRight = GameCanvas.randomRange(0, 2);
        dominoChoices = new int[] { -1, -1, -1 };
        dominoChoices[dominoRight] = right;
        for (int index = 0; index < 3; index++) {
            while (dominoChoices[index] < 0) {
                int change = level < 50 ? GameCanvas.randomRange(1, 6) : GameCanvas.randomRange(0, 1) * 5 + 1;
                int wrong = GameCanvas.randomRange(0, 1) == 0 ? right / 7 * 7 + (right + change) % 7 : (right + change * 7) % 49;
                if (wrong != dominoChoices[0] && wrong != dominoChoices[1] && wrong != dominoChoices[2]) {
                    dominoChoices[index] = wrong;
                }
            }
        }
        GameCanvas.choiceIndex = 1;
    }

    /**
     * Left and right pick a domino, select answers.
     */
    static final void updateQuestion8() {
        GameCanvas.updateChoice(0, 3);
        if ((GameCanvas.keys & 0x40020) != 0) {
            GameCanvas.checkChoice(dominoRight);
        }
    }

    static final void drawQuestion8() {
        drawPrompt(489, 28);
        for (int index = 0; index < 5; index++) {
            drawDomino(index < 4 ? dominoRow[index] : -1, 7 + index * 34, 46);
        }
        for (int index = 0; index < 3; index++) {
            drawDomino(dominoChoices[index], 32 + index * 44, 122);
            if (index == GameCanvas.choiceIndex) {
                GameCanvas.gfx.setColor(0xffe040);
                GameCanvas.gfx.drawRect(29 + index * 44, 119, 29, 53);
            }
        }
    }

    /**
     * Draws a domino (top * 7 + bottom, or -1 for the hidden one) at x, y: two halves of id 41
     * with their dots.
     */
    static final void drawDomino(int domino, int x, int y) {
        ScaledGraphics g = GameCanvas.gfx;
        for (int half = 0; half < 2; half++) {
            GameCanvas.gameSprites[2].setPalette(domino < 0 ? 1 : 0);
            GameCanvas.gameSprites[2].drawComposite(g, 0, x, y + half * 24, 0, 0, 0);
            int dots = domino < 0 ? 0 : dominoDots[half == 0 ? domino / 7 : domino % 7];
            g.setColor(0x202020);
            for (int dot = 0; dot < 9; dot++) {
                if ((dots >> dot & 1) != 0) {
                    g.fillArc(x + 3 + dot % 3 * 7, y + half * 24 + 3 + dot / 3 * 7, 5, 5, 0, 360);
                }
            }
        }
        if (domino < 0) {
            GameCanvas.commonSprites[4].setPalette(6);
            GameCanvas.commonSprites[4].drawAlignedString(g, "?", x + 12, y + 24, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Key bits of the four arrow positions 0 up, 1 left, 2 right and 3 down, the answer keys of
     * tests 9 and 11 to 14.
     */
    static final int[] arrowKeys = { 0x4004, 0x8010, 0x10040, 0x20100 };

    /**
     * The arrow position pressed this frame, or -1.
     */
    static final int arrowPressed() {
        for (int index = 0; index < 4; index++) {
            if ((GameCanvas.keys & arrowKeys[index]) != 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Stress (test 9): a colour word printed in the ink of a colour; the swatch of that ink colour
     * is answered with its arrow. The word names the ink less often as the level rises, and from
     * level 34 on the swatches change places every question.
     */
    static int stressWord;
    static int stressInk;
    /**
     * Colour (0 red, 1 green, 2 blue, 3 yellow) of the swatch at each arrow position.
     */
    static final int[] stressSwatches = new int[4];
    /**
     * Font palettes of the four colours; their names are strings 531 to 534.
     */
    static final int[] stressPalettes = { 2, 9, 15, 8 };

    static final void newQuestion9() {
        int level = GameCanvas.level;
        stressInk = GameCanvas.randomRange(0, 3);
        stressWord = GameCanvas.randomRange(0, 99) < 50 - level / 2 ? stressInk : (stressInk + GameCanvas.randomRange(1, 3)) % 4;
        for (int index = 0; index < 4; index++) {
            stressSwatches[index] = index;
        }
        for (int index = 3; level >= 34 && index > 0; index--) {
            int other = GameCanvas.randomRange(0, index);
            int swap = stressSwatches[index];
            stressSwatches[index] = stressSwatches[other];
            stressSwatches[other] = swap;
        }
    }

    static final void updateQuestion9() {
        int pressed = arrowPressed();
        if (pressed >= 0) {
            GameCanvas.choiceIndex = pressed;
            int expected = 0;
            while (stressSwatches[expected] != stressInk) {
                expected++;
            }
            GameCanvas.checkChoice(expected);
        }
    }

    static final void drawQuestion9() {
        BitmapFont swatches = GameCanvas.gameSprites[2];
        for (int index = 0; index < 4; index++) {
            swatches.setPalette(stressSwatches[index]);
            swatches.drawComposite(GameCanvas.gfx, index == 1 || index == 2 ? 1 : 0, index == 1 ? 16 : index == 2 ? 160 : 88,
                    index == 0 ? 50 : index == 3 ? 160 : 105, 0, 0, 0);
        }
        GameCanvas.gameSprites[3].drawComposite(GameCanvas.gfx, 0, 88, 105, 0, 0, 0);
        GameCanvas.commonSprites[3].setPalette(stressPalettes[stressInk]);
        GameCanvas.commonSprites[3].drawAlignedString(GameCanvas.gfx, GameCanvas.stringAt(GameCanvas.stringData, 531 + stressWord), 88, 105, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Numbers (test 10): a grid of digit tiles; the player counts the tiles showing the target
     * digit and answers with the digit key of that count. The grid grows from 3x3 to 6x5 with the
     * level, and from level 50 half the other tiles show a digit that looks like the target.
     */
    static int numbersTarget;
    static int numbersCount;
    static int numbersColumns;
    static int numbersRows;
    static final int[] numbersDigits = new int[30];
    static final int[] numbersPalettes = new int[30];
    static final int[] numbersLookalikes = { 8, 7, 7, 8, 1, 6, 5, 1, 3, 6 };

    static final void newQuestion10() {
        int level = GameCanvas.level;
        numbersColumns = 3 + level / 25;
        numbersRows = 3 + level / 34;
        int cells = numbersColumns * numbersRows;
        numbersTarget = GameCanvas.randomRange(0, 9);
        numbersCount = GameCanvas.randomRange(1, Math.min(9, 2 + cells / 4));
        for (int index = 0; index < cells; index++) {
            numbersDigits[index] = level >= 50 && GameCanvas.randomRange(0, 1) == 0 ? numbersLookalikes[numbersTarget]
                    : (numbersTarget + GameCanvas.randomRange(1, 9)) % 10;
            numbersPalettes[index] = level >= 34 ? GameCanvas.randomRange(0, 3) : 0;
        }
        for (int placed = 0; placed < numbersCount; ) {
            int index = GameCanvas.randomRange(0, cells - 1);
            if (numbersDigits[index] != numbersTarget) {
                numbersDigits[index] = numbersTarget;
                placed++;
            }
        }
    }

    static final void updateQuestion10() {
        for (int digit = 0; digit <= 9; digit++) {
            if ((GameCanvas.keys & 1 << digit) != 0) {
                GameCanvas.answer(digit == numbersCount);
                return;
            }
        }
    }

    static final void drawQuestion10() {
        BitmapFont tiles = GameCanvas.gameSprites[2];
        BitmapFont font = GameCanvas.commonSprites[4];
        font.setPalette(6);
        tiles.setPalette(0);
        tiles.drawComposite(GameCanvas.gfx, 0, 120, 34, 0, 0, 0);
        font.drawAlignedNumber(GameCanvas.gfx, numbersTarget, 120, 34, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.commonSprites[1].setPalette(6);
        GameCanvas.commonSprites[1].drawAlignedString(GameCanvas.gfx, GameCanvas.stringAt(GameCanvas.stringData, 530), 106, 34, Graphics.VCENTER | Graphics.RIGHT);
        int left = 88 - (numbersColumns - 1) * 12;
        int top = 112 - (numbersRows - 1) * 12;
        for (int index = 0; index < numbersColumns * numbersRows; index++) {
            int x = left + index % numbersColumns * 24;
            int y = top + index / numbersColumns * 24;
            tiles.setPalette(numbersPalettes[index]);
            tiles.drawComposite(GameCanvas.gfx, 0, x, y, 0, 0, 0);
            font.drawAlignedNumber(GameCanvas.gfx, numbersDigits[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Escape (test 11): a maze with an exit on each side, of which the runner can reach only one;
     * its side is answered with its arrow. The maze grows from 7x7 to 13x13 squares with the
     * level. Odd squares are rooms, the squares between them walls or passages.
     */
    static int escapeSize;
    static int escapeRunner;
    static int escapeExit;
    static final byte[] escapeMaze = new byte[169];
    static final int[] escapeDoors = new int[4];

    static final void newQuestion11() {
        int size = escapeSize = 7 + GameCanvas.level / 25 * 2;
        int[] parent = new int[size * size];
        int[] stack = new int[size * size];
        int[] inner = new int[4];
        int[] next = new int[4];
        boolean[] onPath = new boolean[size * size];
        boolean retry = true;
        while (retry) {
            // Carves a perfect maze (a tree of rooms) by a random depth-first walk from the runner.
            for (int index = 0; index < size * size; index++) {
                escapeMaze[index] = 1;
                onPath[index] = false;
            }
            int room = escapeRunner = (GameCanvas.randomRange(0, size / 2 - 1) * 2 + 1) * size + GameCanvas.randomRange(0, size / 2 - 1) * 2 + 1;
            escapeMaze[room] = 0;
            parent[room] = -1;
            int depth = 0;
            stack[depth++] = room;
            while (depth > 0) {
                room = stack[depth - 1];
                int x = room % size;
                int count = 0;
                if (x > 1 && escapeMaze[room - 2] == 1) {
                    next[count++] = room - 2;
                }
                if (x < size - 2 && escapeMaze[room + 2] == 1) {
                    next[count++] = room + 2;
                }
                if (room > size * 2 && escapeMaze[room - size * 2] == 1) {
                    next[count++] = room - size * 2;
                }
                if (room < size * (size - 2) && escapeMaze[room + size * 2] == 1) {
                    next[count++] = room + size * 2;
                }
                if (count == 0) {
                    depth--;
                    continue;
                }
                int chosen = next[GameCanvas.randomRange(0, count - 1)];
                escapeMaze[chosen] = 0;
                escapeMaze[(room + chosen) / 2] = 0;
                parent[chosen] = room;
                stack[depth++] = chosen;
            }
            // A door on each side (up, left, right, down) next to a border room.
            for (int side = 0; side < 4; side++) {
                int along = GameCanvas.randomRange(0, size / 2 - 1) * 2 + 1;
                escapeDoors[side] = side == 0 ? along : side == 1 ? along * size : side == 2 ? along * size + size - 1 : size * (size - 1) + along;
                inner[side] = escapeDoors[side] + (side == 0 ? size : side == 1 ? 1 : side == 2 ? -1 : -size);
            }
            escapeExit = GameCanvas.randomRange(0, 3);
            for (room = inner[escapeExit]; room >= 0; room = parent[room]) {
                onPath[room] = true;
            }
            retry = false;
            for (int side = 0; side < 4; side++) {
                retry |= side != escapeExit && onPath[inner[side]];
            }
        }
        // Walls off each other door's branch where it leaves the exit's path.
        for (int side = 0; side < 4; side++) {
            int room = inner[side];
            while (side != escapeExit && !onPath[parent[room]]) {
                room = parent[room];
            }
            if (side != escapeExit) {
                escapeMaze[(room + parent[room]) / 2] = 1;
            }
            escapeMaze[escapeDoors[side]] = 0;
        }
    }

    static final void updateQuestion11() {
        int pressed = arrowPressed();
        if (pressed >= 0) {
            GameCanvas.choiceIndex = pressed;
            GameCanvas.checkChoice(escapeExit);
        }
    }

    static final void drawQuestion11() {
        int size = escapeSize;
        int step = 144 / size;
        int frame = (size - 7) / 2;
        int left = 88 - size * step / 2;
        int top = 108 - size * step / 2;
        BitmapFont maze = GameCanvas.gameSprites[2];
        maze.setPalette(0);
        GameCanvas.gfx.setColor(0xd0d0c0);
        GameCanvas.gfx.fillRect(left, top, size * step, size * step);
        for (int index = 0; index < size * size; index++) {
            if (escapeMaze[index] == 1) {
                maze.drawComposite(GameCanvas.gfx, frame, left + index % size * step, top + index / size * step, 0, 0, 0);
            }
        }
        for (int side = 0; side < 4; side++) {
            maze.drawComposite(GameCanvas.gfx, 8 + frame, left + escapeDoors[side] % size * step, top + escapeDoors[side] / size * step, 0, 0, 0);
        }
        maze.drawComposite(GameCanvas.gfx, 4 + frame, left + escapeRunner % size * step, top + escapeRunner / size * step, 0, 0, 0);
    }

    /**
     * Quick sign (test 12): a sum with its sign missing; the sign is answered with its arrow (up
     * +, left x, right /, down -). Plus and minus come first, times from level 34, divide from
     * level 67; the numbers grow with the level, and only one sign ever fits.
     */
    static int signFirst;
    static int signSecond;
    static int signResult;
    static int signOperator;
    /**
     * How many operators the level offers (the first ones of signOrder); each is drawn at the
     * arrow position of its number.
     */
    static int signOperators;
    static final String signSymbols = "+X/-";
    /**
     * Operators in the order the levels bring them in.
     */
    static final int[] signOrder = { 0, 3, 1, 2 };

    /**
     * The result of an operator (0 +, 1 x, 2 /, 3 -) or -1 when it has none.
     */
    static final int signApply(int operator, int first, int second) {
        if (operator == 0) {
            return first + second;
        }
        if (operator == 1) {
            return first * second;
        }
        if (operator == 2) {
            return first % second == 0 ? first / second : -1;
        }
        return first - second;
    }

    static final void newQuestion12() {
        int level = GameCanvas.level;
        signOperators = level < 34 ? 2 : level < 67 ? 3 : 4;
        boolean unique = false;
        while (!unique) {
            signOperator = signOrder[GameCanvas.randomRange(0, signOperators - 1)];
            if (signOperator == 0 || signOperator == 3) {
                signFirst = GameCanvas.randomRange(2, 9 + level);
                signSecond = GameCanvas.randomRange(2, 9 + level);
                if (signFirst < signSecond) {
                    signFirst += signSecond;
                }
            }
            else {
                signFirst = GameCanvas.randomRange(2, 3 + level / 10);
                signSecond = GameCanvas.randomRange(2, 3 + level / 10);
                if (signOperator == 2) {
                    signFirst *= signSecond;
                }
            }
            signResult = signApply(signOperator, signFirst, signSecond);
            unique = true;
            for (int pick = 0; pick < signOperators; pick++) {
                unique &= signOrder[pick] == signOperator || signApply(signOrder[pick], signFirst, signSecond) != signResult;
            }
        }
    }

    static final void updateQuestion12() {
        int pressed = arrowPressed();
        if (pressed >= 0) {
            GameCanvas.choiceIndex = pressed;
            GameCanvas.checkChoice(signOperator);
        }
    }

    static final void drawQuestion12() {
        BitmapFont font = GameCanvas.commonSprites[3];
        for (int index = 0; index < 4; index++) {
            if (index == 0 || index == 3 || index == 1 && signOperators > 2 || signOperators > 3) {
                int x = index == 1 ? 48 : index == 2 ? 128 : 88;
                int y = index == 0 ? 100 : index == 3 ? 160 : 130;
                drawShadedBox(GameCanvas.gfx, 0x3060d0, x - 14, y - 12, 28, 24, 40);
                font.setPalette(6);
                font.drawAlignedString(GameCanvas.gfx, signSymbols.substring(index, index + 1), x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        font.setPalette(8);
        font.drawAlignedString(GameCanvas.gfx, signFirst + " ? " + signSecond + " = " + signResult, 88, 50, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Arrows (test 13): a row of arrows; the middle one's direction is answered with its arrow.
     * The row grows from 3 to 7 arrows, the others point elsewhere more often, up and down join
     * from level 50, and from level 75 the others point every way.
     */
    static int arrowsCount;
    static final int[] arrowsDirections = new int[7];

    static final void newQuestion13() {
        int level = GameCanvas.level;
        arrowsCount = 3 + level / 34 * 2;
        int middle = GameCanvas.randomRange(0, 3);
        if (level < 50) {
            middle = middle / 2 + 1;
        }
        int others = middle;
        if (GameCanvas.randomRange(0, 99) >= 60 - level / 2) {
            others = level < 50 ? 3 - middle : (middle + GameCanvas.randomRange(1, 3)) % 4;
        }
        for (int index = 0; index < arrowsCount; index++) {
            arrowsDirections[index] = level >= 75 && others != middle ? (middle + GameCanvas.randomRange(1, 3)) % 4 : others;
        }
        arrowsDirections[arrowsCount / 2] = middle;
    }

    static final void updateQuestion13() {
        int pressed = arrowPressed();
        if (pressed >= 0) {
            GameCanvas.choiceIndex = pressed;
            GameCanvas.checkChoice(arrowsDirections[arrowsCount / 2]);
        }
    }

    static final void drawQuestion13() {
        ScaledGraphics g = GameCanvas.gfx;
        g.setColor(0xffffff);
        for (int index = 0; index < arrowsCount; index++) {
            int direction = arrowsDirections[index];
            int dx = direction == 1 ? -1 : direction == 2 ? 1 : 0;
            int dy = direction == 0 ? -1 : direction == 3 ? 1 : 0;
            int x = 88 + (index - arrowsCount / 2) * 23;
            g.fillTriangle(x + dx * 10, 105 + dy * 10, x + dy * 8, 105 + dx * 8, x - dy * 8, 105 - dx * 8);
            g.fillRect(x - (dx != 0 ? 5 + dx * 5 : 2), 105 - (dy != 0 ? 5 + dy * 5 : 2), dx != 0 ? 10 : 5, dy != 0 ? 10 : 5);
        }
    }

    /**
     * Bigger (test 14): two numbers, one printed large and one small; the side of the bigger
     * value is answered with left or right. The numbers grow and draw closer with the level, and
     * the bigger value is printed small more often.
     */
    static final int[] biggerValues = new int[2];
    static int biggerLarge;

    static final void newQuestion14() {
        int level = GameCanvas.level;
        int top = level < 34 ? 9 : level < 67 ? 50 : 99;
        int gap = GameCanvas.randomRange(1, Math.max(1, 8 - level / 12));
        int low = GameCanvas.randomRange(1, top - gap);
        int side = GameCanvas.randomRange(0, 1);
        biggerValues[side] = low + gap;
        biggerValues[1 - side] = low;
        biggerLarge = GameCanvas.randomRange(0, 99) < 20 + level / 2 ? 1 - side : side;
    }

    static final void updateQuestion14() {
        int pressed = arrowPressed();
        if (pressed == 1 || pressed == 2) {
            GameCanvas.choiceIndex = pressed;
            GameCanvas.checkChoice(biggerValues[0] > biggerValues[1] ? 1 : 2);
        }
    }

    static final void drawQuestion14() {
        for (int side = 0; side < 2; side++) {
            drawShadedBox(GameCanvas.gfx, 0x606878, 12 + side * 82, 65, 70, 80, 30);
            BitmapFont font = GameCanvas.commonSprites[side == biggerLarge ? 7 : 4];
            font.setPalette(side == biggerLarge ? 8 : 6);
            font.drawAlignedNumber(GameCanvas.gfx, biggerValues[side], 47 + side * 82, 105, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static final void runTest0(int event) {
        runTest(event, 0);
    }

    public static final void runTest1(int event) {
        runTest(event, 1);
    }

    public static final void runTest2(int event) {
        runTest(event, 2);
    }

    public static final void runTest3(int event) {
        runTest(event, 3);
    }

    public static final void runTest4(int event) {
        runTest(event, 4);
    }

    public static final void runTest5(int event) {
        runTest(event, 5);
    }

    public static final void runTest6(int event) {
        runTest(event, 6);
    }

    public static final void runTest7(int event) {
        runTest(event, 7);
    }

    public static final void runTest8(int event) {
        runTest(event, 8);
    }

    public static final void runTest9(int event) {
        runTest(event, 9);
    }

    public static final void runTest10(int event) {
        runTest(event, 10);
    }

    public static final void runTest11(int event) {
        runTest(event, 11);
    }

    public static final void runTest12(int event) {
        runTest(event, 12);
    }

    public static final void runTest13(int event) {
        runTest(event, 13);
    }

    public static final void runTest14(int event) {
        runTest(event, 14);
    }
}
