package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener {

    public static byte[] stationaryBlocks;
    public static byte[] stationaryBlocksStored;
    public static int[] blockX;
    public static int[] blockY;
    public static int[] blockXStored;
    public static int[] blockYStored;
    public static byte[] blockType;
    public static byte[] blockTypeStored;
    public static byte[] blockAttributes;
    public static byte[] blockAttributesStored;
    public static short[] p_indexTable2;

    public static int gamemode;
    public static int gamemodeTimer;

    public static byte blocksOnScreen;
    public static byte blocksOnScreenStored;

    public static short[] sinTable;

    public static byte cursorX;
    public static byte cursorY;

    public static int timer;
    public static int timerStart;

    public static byte gameState;

    public static boolean needRowSpawn;

    public static int currentMusic;

    public static boolean showTextbox = false;
    public static int[] textboxQueue;
    public static byte textboxesInQueue;

    public static int backgroundImage;
    public static int backgroundColor;

    public static byte shakingColumns[];

    public static int floatingScoreAmount[];
    public static int floatingScoreTime[];
    public static int floatingScoreX[];
    public static int floatingScoreY[];

    public static byte[] levelData;

    public static boolean closeCall;
    public static boolean warningSoundPlayed;
    public static boolean needPuzzleAndStrategyGameOverCheck;
    public static byte gameOverReady;
    public static int coinsWon;
    public static boolean startNextLevel;
    public static boolean goldSpawnScoreGiven;
    public static byte lastHighlightBlockCount;
    public static boolean goToMap;

    public static boolean scoreEffectActive;
    public static int scoreOnScreen;

    public static int minigameData[];
    public static int shopData[];

    public static int bombsLeft;
    public static byte bombs;
    public static int bombsLeftToSpawn;
    public static int bombX[];
    public static int bombY[];
    public static byte bombType[];

    public static byte[] element;
    public static int elementTime;
    public static int rowsSpawned;

    public static byte elements;
    public static int bombCatchingCursor;

    public static int yMarginScrolling;
    public static int marginBetweenTextboxAndImages;

    public static byte starsInPlace;
    public static byte coinsInPlace;
    public static byte starsOnGate;

    public static boolean doGateOpenedAnimation;
    public static boolean doItemShoppedAnimation;

    public static int mapX;
    public static int mapY;

    public static int mapCursorX;
    public static int mapCursorY;

    public static int mapWorldWidth;
    public static int mapWorldHeight;

    public static byte scrollYElements;
    public static boolean forceRowSpawn;
    public static boolean strategyState;
    public static int cursorLagTimer;

    public static byte questCompletedAnimation;

    public static boolean singleHanded;

    public static int accuracy;

    public static boolean blocksSlidingThisRound;

    public static boolean normalGravity;
    public static boolean cursorMovementHappenedThisRound;
    public static boolean memoryGameWaitingForInput;

    public static int spriteChosen;

    public static String levelStartString;

    public static boolean lastLevelUnlocked;

    public static boolean exitGame;
    public static int panicPauseTimer;
    public static boolean calculateStartPos;
    public static boolean checkForTrophies;
    public static int trophyTimer;
    public static byte blocksDestroyedInOneClick;

    public static int flashTime0;
    public static int flashTime1;

    public static int shuffleTimer;
    public static byte powerupMenu;

    public static int powerupTimer;
    public static boolean keyPressedLastRound;
    public static int hits;
    public static int misses;
    public static int levelTime;
    public static boolean levelCompleted;

    public static boolean resetScore;
    public static byte[] gateInfoShown;

    public static int loading_counter;

    public static int[] sideScrollingSprites;

    public static boolean repaintAll;

    public static byte oldStationaryBlockTypes[];

    public static int hourglassTimer;
    public static int sideScrollingX;

    public static boolean resetShopItem;
    public static boolean showBuyPowerupsText;
    public static boolean needSpecialInit;
    public static byte[] introEffectParams;

    public static byte shopItem;

    public static boolean questmode;

    public static byte questPlace;

    public static byte[] questProgression;
    public static int questProgressionArraySize;
    public static int questProgressionArraySizeFinal;
    public static int questProgressionArraySizeFinal2;
    public static byte questScreen;

    public static int[] questData;

    public static byte minigameState;

    public static int puzzleBestSolution;

    public static int maxItemsOnScreen;

    public static int backgroundImageXSize;
    public static int backgroundImageYSize;

    public static boolean doSlideCheck;
    public static boolean doFallCheck;

    public static boolean acceptPointerSoftKeyPresses;

    public static int dynamic_Y_RES;
    public static byte[] fillArray;
    public static int moneyInGame;
    public static byte[] nextBlocks;
    public static byte[] nextBlocksTop;
    public static int score;
    public static boolean strategyFeedIndicator;

    /**
     * dynamic_Y_RES must already be set, since the margins below are derived from it.
     */
    public static void game_preinit() {
        loading_counter = 0;
        sinTable = allocSinCosTable(14, true);
        sideScrollingSprites = new int[5];
        questProgressionArraySize = 69;
        // 69 + 23 = 92, and 92 + 16 = 108 for the second final size.
        questProgressionArraySizeFinal = questProgressionArraySize + 23;
        questProgressionArraySizeFinal2 = questProgressionArraySizeFinal + 16;
        gateInfoShown = new byte[3];
        for (int i = 0; i < 3; i++)
            gateInfoShown[i] = 0;

        // For a 480-pixel height: 480 / 5 = 96 and 480 / 10 = 48.
        yMarginScrolling = dynamic_Y_RES / 5;
        marginBetweenTextboxAndImages = dynamic_Y_RES / 10;

        doGateOpenedAnimation = false;
        doItemShoppedAnimation = false;
        mapWorldWidth = 360;
        mapWorldHeight = 275;

        doMapLayout();
        questCompletedAnimation = 0;
        accuracy = 0;
        // -1 is used for non-puzzle modes; initGame sets 0 for mode 2.
        puzzleBestSolution = -1;
        hits = 0;
        singleHanded = false;
        closeCall = false;
        resetShopItem = true;
        showBuyPowerupsText = false;
        needSpecialInit = false;
        currentMusic = -1;             // no music

        levelData = null;
        questData = null;
        minigameData = null;
        shopData = null;

        acceptPointerSoftKeyPresses = false;
    }

    public static void game_free() {

    }

    /**
     * Loads the assets and data for the screen chosen by gamemode. Negative values are map, shop,
     * casino and minigames; any other value is a playable level mode. game_unload must see the
     * same gamemode so it frees the same groups.
     */
    public static void game_start() {

        mrg_startAccelerationSensor();

        showTextbox = false;
        sfx_stopAll();
        repaintAll = true;
        p_indexTable2[829] = 1;

        mrg_resetKeys();
        // This loads on every start and is released in game_unload. The file offsets used here are
        // 3564 for shop data, 2604 for quest data and 3648 for minigame data.
        shopData = p_getFile_int(0, 3564, 84, null);
        textboxQueue = new int[6];
        gfx_loadGroup(11);

        textboxesInQueue = 0;
        sideScrollingX = 0;
        // Cleared here, so initGame's special path is not taken when reached from game_start.
        needSpecialInit = false;

        if (gamemode == -1)    // quest map
        {

            coinsInPlace = 0;
            starsInPlace = 0;
            starsOnGate = 0;
            resetParticles();
            gfx_loadGroup(7);
            txt_loadGroup(4);
            sfx_loadGroup(2);
            sfx_loadGroup(3);
            // This must load before the cursor lines below, which index into questData.
            questData = p_getFile_int(0, 2604, 960, null);
            calculateQuestStuff(calculateStartPos);

            mapX = calculateMapX();
            mapY = calculateMapY();
            // questData holds five ints per quest place, and fields 3 and 4 are per-mille map
            // positions. Multiplying before dividing keeps precision, and << 8 gives 8-bit fixed
            // point: 500 * 360 / 1000 = 180, then 180 << 8 = 46080.
            mapCursorX = (questData[(questPlace * 5) + 3] * mapWorldWidth / 1000) << 8;
            mapCursorY = (questData[(questPlace * 5) + 4] * mapWorldHeight / 1000) << 8;
            timer = 0;
            lastLevelUnlocked = false;
            checkForTrophies = true;
            showHelpText(52, -1);
            if (showBuyPowerupsText) {
                showBuyPowerupsText = false;
                showHelpText(61, -1);
            }
        } else if (gamemode == -2)    // shop
        {
            gfx_loadGroup(10);
            gfx_loadGroup(8);
            gfx_loadGroup(12);
            gfx_loadGroup(11);
            txt_loadGroup(5);
            sfx_loadGroup(1);

            int shopItemYDistance = 45;
            shopItem = 0;
            scrollYElements = 0;
            // The shop lists items 45 pixels apart and leaves two rows spare: 480 / 45 = 10, so 8
            // items fit.
            maxItemsOnScreen = (dynamic_Y_RES / shopItemYDistance) - 2;

            makeShopWindow();
            showHelpText(53, -1);
        } else if (gamemode == -3)    // casino
        {
            // The casino keeps the last selected item across visits until resetShopItem is set
            // again.
            if (resetShopItem) {
                shopItem = 0;
                resetShopItem = false;
            }

            minigameData = p_getFile_int(0, 3648, 136, null);
            gfx_loadGroup(10);
            gfx_loadGroup(11);
            gfx_loadGroup(9);
            txt_loadGroup(6);

            timer = 0;
            makeCasinoWindow();
            showHelpText(54, -1);
        } else if (gamemode == -4)    // bomb catching minigame
        {
            resetParticles();
            // The minigame works on a copy of the quest money in slot 48.
            moneyInGame = questProgression[48];
            gfx_loadGroup(13);
            gfx_loadGroup(10);
            sfx_loadGroup(3);
            sfx_loadGroup(1);
            txt_loadGroup(7);
            gfx_loadGroup(11);
            gfx_loadGroup(9);
            txt_loadGroup(6);
            minigameData = p_getFile_int(0, 3648, 136, null);

            bombX = new int[10];
            bombY = new int[10];
            bombType = new byte[10];
            bombCatchingCursor = 32768;
            bombs = 0;
            timer = 0;

            // Each minigame reads its own progression slot from gamemode: -4 gives 59 + 4 - 3 =
            // 60, -5 gives 61 and -6 gives 62. Renumbering a gamemode moves which slot it reads.
            bombsLeft = minigameData[20] + (minigameData[21] * questProgression[59 - gamemode - 3]);
            // Both counters start equal; bombsLeftToSpawn counts spawns separately from bombsLeft.
            bombsLeftToSpawn = bombsLeft;
            minigameState = 1;
            initGame();
            showHelpText(62, -1);
        } else if (gamemode == -5)    // element minigame
        {
            resetParticles();
            moneyInGame = questProgression[48];
            gfx_loadGroup(12);
            gfx_loadGroup(10);
            sfx_loadGroup(3);
            sfx_loadGroup(1);
            txt_loadGroup(7);
            gfx_loadGroup(9);
            txt_loadGroup(6);
            minigameData = p_getFile_int(0, 3648, 136, null);

            element = new byte[3];
            bombCatchingCursor = 0;

            timer = 0;
            // The count grows with progression but is capped at minigameData[27] below. The cap is
            // compared after the byte cast.
            elements = (byte) (minigameData[25] + minigameData[26] * questProgression[59 - gamemode - 3]);

            if (elements > minigameData[27])
                elements = (byte) minigameData[27];

            for (int i = 0; i < 3; i++) {
                // The three element values depend on the capped count, so this loop must come
                // after the cap.
                element[i] = ((byte) (rand() % (elements)));
            }
            minigameState = 1;
            initGame();
            showHelpText(63, -1);
        } else if (gamemode == -6)    // memory minigame
        {
            moneyInGame = questProgression[48];
            resetParticles();
            timer = -1600;
            gfx_loadGroup(12);
            gfx_loadGroup(10);
            sfx_loadGroup(3);
            sfx_loadGroup(1);
            txt_loadGroup(7);
            gfx_loadGroup(9);
            txt_loadGroup(6);
            minigameData = p_getFile_int(0, 3648, 136, null);

            bombCatchingCursor = 0;

            timer = 0;
            spriteChosen = -1;
            elements = (byte) (minigameData[31] + minigameData[32] * questProgression[59 - gamemode - 3]);

            if (elements > minigameData[33])
                elements = (byte) minigameData[33];

            // The display time shrinks as progression rises and is floored at minigameData[30].
            // For example, 1000 - 100 * 3 = 700 is kept if the floor is 500.
            elementTime = minigameData[28] - (minigameData[29] * questProgression[59 - gamemode - 3]);

            if (elementTime < minigameData[30])
                elementTime = minigameData[30];

            element = new byte[elements];
            // The array is sized by the capped count, so the sequence length follows progression.
            for (int i = 0; i < elements; i++) {
                byte newnumber;
                // never repeat the previous number
                do {
                    newnumber = (byte) (rand() % (4));
                } while ((i > 0) && (newnumber == element[i - 1]));

                element[i] = newnumber;
            }

            minigameState = 1;
            memoryGameWaitingForInput = false;
            initGame();
            showHelpText(64, -1);
        } else    // levels/normal levels
        {
            if (questmode) {
                backgroundImageYSize = 250;
                backgroundImageXSize = 104;
                if (questScreen == 0) {
                    backgroundImage = 145;
                    backgroundColor = 22161;
                    gfx_loadGroup(2);
                } else if (questScreen == 1) {
                    backgroundImage = 146;
                    backgroundColor = 5954037;
                    gfx_loadGroup(3);
                } else if (questScreen == 2) {
                    backgroundImage = 147;
                    backgroundColor = 36810;
                    gfx_loadGroup(4);
                } else if (questScreen == 3) {
                    backgroundImage = 148;
                    backgroundColor = 4794459;
                    gfx_loadGroup(5);
                }
            }
            txt_loadGroup(3);
            gfx_loadGroup(6);
            gfx_loadGroup(13);
            setLevelStartingString();
            sfx_loadGroup(1);

            // All grid arrays share 80 slots and the per-column arrays share 8. Index ranges
            // elsewhere must match these sizes.
            stationaryBlocks = new byte[80];
            stationaryBlocksStored = new byte[80];

            oldStationaryBlockTypes = new byte[80];
            blockType = new byte[80];
            blockTypeStored = new byte[80];

            fillArray = new byte[80];

            blockAttributes = new byte[80];
            blockAttributesStored = new byte[80];

            nextBlocks = new byte[8];
            nextBlocksTop = new byte[8];

            shakingColumns = new byte[8];

            blockX = new int[80];
            blockY = new int[80];
            blockXStored = new int[80];
            blockYStored = new int[80];


            // Up to 12 floating score popups exist at once.
            floatingScoreAmount = new int[12];
            floatingScoreTime = new int[12];
            floatingScoreX = new int[12];
            floatingScoreY = new int[12];

            showTextbox = false;

            switch (gamemode) {
                case 0:
                    showHelpText(55, 46);
                    // The level tables sit back to back in file 0: 0+260=260, 260+210=470,
                    // 470+1620=2090, 2090+12=2102, 2102+12=2114, 2114+260=2374. Changing one
                    // length shifts every range after it.
                    levelData = p_getFile_byte(0, 0, 260, null);
                    break;
                case 1:
                    // In quest mode the help text is skipped at quest place 47 only.
                    if (!questmode || questPlace != 47)
                        showHelpText(56, 47);
                    levelData = p_getFile_byte(0, 260, 210, null);
                    break;
                case 2:
                    showHelpText(57, 48);
                    levelData = p_getFile_byte(0, 470, 1620, null);
                    break;
                case 5:
                    showHelpText(58, 51);
                    levelData = p_getFile_byte(0, 2114, 260, null);
                    break;
                case 3:
                    showHelpText(59, 49);
                    levelData = p_getFile_byte(0, 2090, 12, null);
                    break;
                case 4:
                    showHelpText(60, 50);
                    levelData = p_getFile_byte(0, 2102, 12, null);
                    break;
                default:
                    break;
            }

            introEffectParams = new byte[9];

            // The score carries over into this start only if a caller cleared resetScore
            // beforehand. It is re-armed right after, so the next start resets again unless
            // cleared again.
            if (resetScore)
                score = 0;

            resetScore = true;

            // levelData must already be loaded by the switch above, because initGame ends by
            // reading the level.
            initGame();
        }

    }

    /**
     * Mirrors game_start branch by branch. The level branch frees its background by questScreen.
     */
    public static void game_unload() {
        textboxQueue = null;
        shopData = null;
        gfx_unloadGroup(11);

        if (gamemode == -1)    // quest map
        {
            gfx_unloadGroup(7);
            txt_unloadGroup(4);
            sfx_unloadGroup(2);
            sfx_unloadGroup(3);
            questData = null;
        } else if (gamemode == -2)    // shop
        {
            gfx_unloadGroup(10);
            gfx_unloadGroup(8);
            gfx_unloadGroup(12);
            gfx_unloadGroup(11);
            txt_unloadGroup(5);
            sfx_unloadGroup(1);
        } else if (gamemode == -3)    // casino
        {
            gfx_unloadGroup(10);
            gfx_unloadGroup(11);
            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            minigameData = null;
        } else if (gamemode == -4)    // bomb catching minigame
        {
            bombX = null;
            bombY = null;
            bombType = null;
            minigameData = null;
            gfx_unloadGroup(13);
            gfx_unloadGroup(11);
            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            gfx_unloadGroup(10);
            sfx_unloadGroup(3);
            sfx_unloadGroup(1);
            txt_unloadGroup(7);
        } else if (gamemode == -5)    // element minigame
        {
            minigameData = null;
            element = null;

            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            gfx_unloadGroup(12);
            gfx_unloadGroup(10);
            sfx_unloadGroup(3);
            sfx_unloadGroup(1);
            txt_unloadGroup(7);
        } else if (gamemode == -6)    // memory minigame
        {
            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            gfx_unloadGroup(12);
            gfx_unloadGroup(10);
            sfx_unloadGroup(3);
            sfx_unloadGroup(1);
            txt_unloadGroup(7);
            minigameData = null;
            element = null;
        } else    // levels/normal levels
        {
            txt_unloadGroup(3);
            gfx_unloadGroup(6);
            sfx_unloadGroup(1);
            // Background groups 2 to 5 follow questScreen 0 to 3, as loaded in game_start.
            if (questScreen == 0)
                gfx_unloadGroup(2);
            else if (questScreen == 1)
                gfx_unloadGroup(3);
            else if (questScreen == 2)
                gfx_unloadGroup(4);
            else if (questScreen == 3)
                gfx_unloadGroup(5);

            levelStartString = null;
            stationaryBlocks = null;
            stationaryBlocksStored = null;
            oldStationaryBlockTypes = null;
            blockType = null;
            blockTypeStored = null;

            fillArray = null;

            blockAttributes = null;
            blockAttributesStored = null;

            nextBlocks = null;
            nextBlocksTop = null;

            shakingColumns = null;

            blockX = null;
            blockY = null;
            blockXStored = null;
            blockYStored = null;

            floatingScoreAmount = null;
            floatingScoreTime = null;
            floatingScoreX = null;
            floatingScoreY = null;

            introEffectParams = null;

            levelData = null;
        }
    }


    /**
     * Resets per-round state for level modes and for minigames -4 to -6. The grid part needs the
     * block arrays that only the level branch of game_start allocates.
     */
    public static void initGame() {
        // This one-shot flag overrides gamemode before the gamemode checks below read it. Moving
        // it lower would leave singleHanded and puzzleBestSolution set for the old mode.
        if (needSpecialInit) {
            needSpecialInit = false;
            gamemode = 1;
            setRowSpawningTimes(5000, 0, 100);
        }
        singleHanded = true;
        // Single-handed play applies only in quest mode. It is never used for puzzle mode 2 or for
        // gamemodes -3 and below.
        if ((gamemode == 2) || (gamemode <= -3) || !questmode)
            singleHanded = false;
        keyPressedLastRound = false;
        strategyFeedIndicator = false;
        if (gamemode == 2)
            puzzleBestSolution = 0;
        else
            puzzleBestSolution = -1;
        flashTime0 = 0;
        flashTime1 = 0;
        warningSoundPlayed = false;
        closeCall = false;
        goToMap = false;
        coinsWon = 0;
        powerupMenu = 0;
        cursorMovementHappenedThisRound = false;
        normalGravity = true;
        goldSpawnScoreGiven = false;
        scoreEffectActive = false;
        scoreOnScreen = score;
        trophyTimer = 0;
        blocksDestroyedInOneClick = 0;
        hits = 0;
        misses = 0;
        levelTime = 0;
        levelCompleted = false;
        needPuzzleAndStrategyGameOverCheck = false;
        forceRowSpawn = false;
        strategyState = false;
        cursorLagTimer = 0;
        startNextLevel = false;
        lastHighlightBlockCount = 0;
        gameOverReady = 0;
        needRowSpawn = false;
        hourglassTimer = 0;
        shuffleTimer = 0;
        powerupTimer = 0;
        blocksSlidingThisRound = false;
        panicPauseTimer = 0;
        // Only mode 4 gets a countdown here, 120000 ms. Other modes keep whatever gamemodeTimer
        // already held.
        if (gamemode == 4)
            gamemodeTimer = 120000;                    // 120*1000
        doSlideCheck = false;
        doFallCheck = false;

        rowsSpawned = 0;

        blocksOnScreen = 0;
        blocksOnScreenStored = -1;

        gameState = 0;

        timer = 1600;
        timerStart = 1600;
        // The memory minigame starts from -1600 instead of 1600. This runs after the two lines
        // above, so it wins.
        if (gamemode == -6)
            timer = -1600;
        cursorX = 4;
        cursorY = 9;

        exitGame = false;
        goToMap = false;
        repaintAll = true;

        // The minigames never allocate the block, floating score or shaking column arrays, so
        // touching them here would fail on null.
        if ((gamemode != -4) && (gamemode != -5) && (gamemode != -6)) {
            randomizeIntroEffectParams();
            resetParticles();

            for (int i = 0; i < 80; i++) {
                stationaryBlocks[i] = -1;
                blockAttributes[i] = 0;
            }
            int i;
            for (i = 0; i < 12; i++)
                floatingScoreTime[i] = 0;
            for (i = 0; i < 8; i++)
                shakingColumns[i] = 0;
            // The grid is cleared first so the level read can build on empty slots with no
            // attributes.
            readLevelBinary();
        }
    }

}
