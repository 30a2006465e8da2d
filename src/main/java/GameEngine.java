/*
 * Runs a two-player card-guessing game on its own thread. Each loop pass calls updateState for the
 * screen flow and updateMusic for the tune, then repaints a 240×320 area of CardGameScreen.
 * Screens are numbered in the static state field, with the highlighted menu entry in subState.
 * During a match (state 15), updateMode dispatches on the static mode field through asking,
 * answering, the rival's turn, scoring and scripted tutorial steps. The rival is either computed
 * here (pickQuestion, knockDownOne) or a peer on a LinkSession, reached with small byte messages
 * that are acknowledged with type 6. Both boards, the hidden cards and the hard-mode answer log
 * live in this object, and the language and three unlock flags persist through SaveStore.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class GameEngine implements Runnable {
    /**
     * Static so that static helpers such as moveSelection and leaveMatch can reach the screen; the
     * constructor assigns it.
     */
    public static CardGameScreen screen;
    public static GameMidlet midlet;
    /**
     * Index of the current screen, dispatched by updateState every frame; 15 is the match, whose
     * inner phase is mode, and 30 runs updateLink.
     */
    public static byte state;
    /**
     * 1-based entry highlighted in the current menu; cycleSubState and cycleOption keep it between
     * 1 and the entry count.
     */
    public static byte subState;
    /**
     * State that state 10 returns to on key 13; returnState plays the same role for state 7.
     */
    public static byte pendingState;
    public static byte returnState;
    /**
     * Frame counter and step index for the scripted tutorial modes 47 to 50; a scripted key is
     * issued whenever tick passes 11, that is once every 12 frames, at least 720 ms at the 60 ms
     * frame.
     */
    public static byte tick = 0;
    public static byte phase = 0;
    public static boolean isTutorial;
    /**
     * Phase of a match inside state 15, dispatched by updateMode.
     */
    public static byte mode;
    /**
     * Command read by updateMusic: 0 stops, 1 keeps the chosen tune looping, 3 and 4 switch to the
     * main or gameplay tune, 5 and 6 start a jingle and move to 7, where nothing happens until
     * another step sets 1. Value 2 has no case, so nothing plays after boot until state 3 chooses.
     */
    public static byte musicState;
    public static boolean playsMainTune;
    public static SoundPlayer sounds;
    public static byte mainTune;
    public static byte gameplayTune;
    public static byte goodTune;
    public static byte badTune;
    /**
     * setMode sets exactly one of these three: asking a question, guessing the rival's card, or
     * knocking down own cards after an answer.
     */
    public static boolean isAsking;
    public static boolean isGuessing;
    public static boolean isKnockingDown;
    /**
     * Cursors for the three-level question menu in handleNavigation; -1 marks a level that is not
     * entered.
     */
    public static byte menuCursor;
    public static byte rowCursor;
    public static byte colCursor;
    /**
     * Yes/no side of the confirm dialog in handleSelectAction, flipped by keys 4 and 6.
     */
    public static boolean isSideOpen;
    public static boolean isWaitingConfirm;
    /**
     * Question asked by the rival: the menu row and a 1-based column, so pattern lookups use
     * targetCol - 1.
     */
    public static byte targetRow;
    public static byte targetCol;
    /**
     * Card id that the rival guesses when isPending is set.
     */
    public static byte targetIndex;
    public static boolean isPending;
    /**
     * Digits typed with keys 1 and 3 while the pause menu (state 16) is shown; emptied each time
     * that menu opens.
     */
    public static String passcode;
    private Thread gameThread;
    public static boolean isRunning;
    /**
     * Cleared by loadSaveData when no record exists, which sends state 31 to the language menu.
     */
    public static boolean hasSave = true;
    public static byte language = -1;
    public static boolean isHardMode;
    /**
     * One flag each for the match lengths 1, 3 and 5 (see handleScores); allUnlocked is their
     * conjunction, computed by updateUnlockFlags.
     */
    public static boolean[] unlockFlags;
    public static boolean allUnlocked;
    public LinkSession link;
    public static boolean isOnline;
    public static String[] menuLabels;
    public static int labelCount;
    /**
     * Step of the Bluetooth flow handled by updateLink; 8 is set whenever the flow returns to the
     * connection menu.
     */
    public static byte linkState;
    public static boolean hasBluetooth;
    /**
     * The player's own 24-card board, whose selection the player toggles; targets is the rival's
     * board, from which knockDownOne removes cards. Both are indexed by position, while resetBoard
     * shuffles each card's id.
     */
    public Card[] tiles;
    public Card[] targets;
    /**
     * currentTile (and partnerTile in hard mode) is the player's hidden card that the rival asks
     * about; targetTile (and extraTile) is the rival's hidden card that the player must find.
     */
    public Card currentTile;
    public Card partnerTile;
    public Card targetTile;
    public Card extraTile;
    public Random random;
    /**
     * Position 0 to 23 of the tile cursor on the 6-wide board; cursorBase is the top-left position
     * of the visible 3×3 window.
     */
    public byte cursorIndex;
    public byte cursorBase;
    public static boolean showHints;
    /**
     * Match length, 1, 3 or 5: the match ends when hitCount or failCount reaches it.
     */
    public byte selectedValue;
    public byte failCount;
    public byte hitCount;
    public boolean lastWasHit;
    /**
     * Set when isAnswerLie corrected the player's answer; the turn then routes through notice mode
     * 13 (offline) or 14 (online).
     */
    public static boolean isConfirmed;
    /**
     * Frames left before the next card removal in the offline rival turn.
     */
    public static byte waitTimer;
    /**
     * Hard-mode answer log: each entry is row*10 + column, negated for a no answer; moveCount is
     * the last used index, -1 when the log is empty.
     */
    public static byte[] moveHistory;
    public static byte moveCount;
    /**
     * Hard mode: set by the first correct guess against a two-card hand, with lockedTile holding
     * the guessed id.
     */
    public static boolean isLocked;
    public static byte lockedTile;
    /**
     * Hard mode: the first correctly guessed card id, so that a second correct guess must name a
     * different card.
     */
    public static boolean hasSelectedTile;
    public static byte selectedTile;
    /**
     * Set by option 1 of the question menu; the following confirm dialog either starts guessing or
     * returns to the menu.
     */
    public static boolean isQuitRequested;
    /**
     * Set when the match is over, so the confirm dialog in mode 7 offers a rematch or leaving.
     */
    public static boolean isRetry;
    /**
     * Frames spent in state 26; after 25 of them the state moves on without a key press.
     */
    public static byte idleFrames = 0;

    public GameEngine(GameMidlet gameMidlet) {
        GameEngine.midlet = gameMidlet;
        random = new Random();
        screen = new CardGameScreen(this);
        gameThread = new Thread(this);
        // Class.forName throws when the Bluetooth API is absent, and the catch turns that into
        // hasBluetooth = false; the flag decides whether state 6 offers the link entry.
        try {
            if (Class.forName("javax.bluetooth.LocalDevice") != null) {
                hasBluetooth = true;
            } else {
                hasBluetooth = false;
            }
        } catch (Exception ex) {
            hasBluetooth = false;
        }
    }

    public final void startThread() {
        // state 0 must be set before the thread starts so that its first pass begins loading.
        state = 0;
        subState = 1;
        isRunning = true;
        gameThread.start();
    }

    public void run() {
        long frameStart;
        while (isRunning) {
            frameStart = System.currentTimeMillis();
            updateState();
            updateMusic();
            screen.repaint(0, 0, 240, 320);
            screen.serviceRepaints();
            long frameEnd = System.currentTimeMillis();
            // Each pass lasts at least 60 ms: a 22 ms pass collects garbage and sleeps 38 ms,
            // while a pass of 60 ms or more still sleeps 5 ms so other threads get time.
            if (frameEnd - frameStart < 60L) {
                System.gc();
                sleepMillis(60 - (int)(frameEnd - frameStart));
            } else {
                sleepMillis(5);
            }
        }
        // Reached once state 12 clears isRunning; the midlet is then told to end.
        GameEngine.midlet.notifyDestroyed();
    }

    /**
     * Interruption is ignored, so a sleep may end early.
     */
    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    public static void updateMusic() {
        switch (musicState) {
            case 0:
                // currentIndex -1 means no tune is current, so there is nothing to stop.
                if (sounds.currentIndex != -1) {
                    sounds.stop(sounds.currentIndex);
                }
                break;
            case 1:
                // Starts the chosen tune when none is current and restarts it once it has
                // finished, so the tune loops while the state stays 1.
                if (sounds.currentIndex == -1) {
                    if (playsMainTune) {
                        sounds.play(mainTune);
                    } else {
                        sounds.play(gameplayTune);
                    }
                } else if (!sounds.isPlaying(sounds.currentIndex)) {
                    if (playsMainTune) {
                        sounds.play(mainTune);
                    } else {
                        sounds.play(gameplayTune);
                    }
                }
                break;
            // States 3 and 4 act once: they stop the other tune and fall back to 1, whose next
            // pass starts the newly chosen tune.
            case 3:
                musicState = 1;
                sounds.stop(gameplayTune);
                playsMainTune = true;
                break;
            case 4:
                musicState = 1;
                sounds.stop(mainTune);
                playsMainTune = false;
                break;
            // A jingle stops the gameplay tune and parks the state at 7; handleScores and
            // handleSelectAction set 1 again.
            case 5:
                musicState = 7;
                sounds.stop(gameplayTune);
                sounds.play(goodTune);
                break;
            case 6:
                musicState = 7;
                sounds.stop(gameplayTune);
                sounds.play(badTune);
                break;
        }
    }

    public final void updateState() {
        switch (state) {
            // Boot runs over three frames: state 0 loads the first asset set, state 1 the next
            // ones, and state 31 picks between the language menu and the music menu.
            case 0:
                screen.loadAssets(new byte[]{6, 99});
                state = 1;
                musicState = 2;
                break;
            case 1:
                sleepMillis(100);
                long startLoad = System.currentTimeMillis();
                screen.loadAssets(new byte[]{14, 3, 5, 9, 1, 2, 13, 4, 96});
                screen.loadAssets(new byte[]{99, 19});
                // Loading is padded to at least 2700 ms: if both loads take 900 ms, the thread
                // sleeps another 1800 ms before state 31.
                long loadTime = System.currentTimeMillis() - startLoad;
                if (loadTime < 2700L) {
                    sleepMillis((int)(2700L - loadTime));
                }
                System.gc();
                sleepMillis(200);
                state = 31;
                break;
            // Language list; entry n stores language n - 1 and saves it before the assets that
            // depend on the language are loaded.
            case 2:
                cycleSubState(screen.languageLines.length);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    language = (byte)(subState - 1);
                    saveData();
                    screen.loadAssets(new byte[]{97, 95});
                    subState = 1;
                    state = 3;
                    screen.resetCursor();
                }
                break;
            // Music on (entry 1) or off (entry 2); either way the next stop is state 26.
            case 3:
                cycleSubState(2);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    musicState = 1;
                    playsMainTune = true;
                    if (subState == 2) {
                        musicState = 0;
                    }
                    subState = 1;
                    state = 26;
                }
                break;
            // Main menu with five entries: 1 leads to state 6, 2 to options (27), 3 and 4 to the
            // scrolling states 10 and 11, and 5 to state 12, which ends the run loop. The match
            // flags are cleared first, so a new match starts offline and easy.
            case 4:
                cycleSubState(5);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    isTutorial = false;
                    isHardMode = false;
                    isOnline = false;
                    switch (subState) {
                        case 1: state = 6; break;
                        case 2: state = 27; break;
                        case 3:
                            pendingState = 4;
                            state = 10;
                            // scrollOffset is zeroed so the text starts at the top.
                            screen.scrollOffset = 0;
                            break;
                        case 4:
                            state = 11;
                            screen.scrollOffset = 0;
                            break;
                        case 5: state = 12; break;
                    }
                    subState = 1;
                    screen.resetCursor();
                }
                break;
            case 6:
                // The Bluetooth entry exists only when the API was found, so the list has 4 or 3
                // entries, and entry 3 means either Bluetooth or back.
                cycleSubState(hasBluetooth ? 4 : 3);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    switch (subState) {
                        case 1: state = 23; break;
                        case 2: state = 24; break;
                        case 3:
                            if (hasBluetooth) {
                                state = 22; linkState = 8;
                            } else {
                                state = 4;
                            }
                            break;
                        case 4: state = 4; break;
                    }
                    subState = 1;
                    screen.resetCursor();
                }
                break;
            // Music setting reached from state 27 or from the pause menu; returnState records
            // which one to go back to.
            case 7:
                cycleSubState(2);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    musicState = 1;
                    if (subState == 2) {
                        musicState = 0;
                    }
                    subState = 1;
                    state = returnState;
                    screen.resetCursor();
                }
                break;
            case 8:
                cycleSubState(5);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    // Entry 5 is back; entries 1 to 4 pick a language and reload the assets that
                    // depend on it.
                    if (subState < 5) {
                        language = (byte)(subState - 1);
                        saveData();
                        screen.loadAssetsWithProgress(new byte[]{95, 97});
                    }
                    // Returns to state 27 with its language entry, 2, highlighted.
                    subState = 2;
                    state = 27;
                    screen.resetCursor();
                }
                break;
            // Scrolling text that returns to pendingState with entry 3 highlighted, which is the
            // entry that opens it from both state 4 and state 16.
            case 10:
                moveSelection();
                if (CardGameScreen.checkKey(13, true)) {
                    CardGameScreen.resetWrapping();
                    state = pendingState;
                    subState = 3;
                    screen.resetCursor();
                }
                break;
            case 11:
                moveSelection();
                if (CardGameScreen.checkKey(13, true)) {
                    CardGameScreen.resetWrapping();
                    state = 4;
                    subState = 4;
                    screen.resetCursor();
                }
                break;
            case 12:
                // Clearing isRunning ends run after this pass.
                isRunning = false;
                break;
            // The match screen: key 13 opens the pause menu, while updateMode keeps running the
            // current mode every frame.
            case 15:
                if (CardGameScreen.checkKey(13, true)) {
                    CardGameScreen.resetWrapping();
                    state = 16;
                    subState = 1;
                    passcode = "";
                    screen.resetCursor();
                }
                updateMode();
                break;
            // Pause menu: 1 resumes, 2 opens music, 3 opens scrolling text, and 4 leaves the
            // match; online, the peer is first sent message 10 and the link is closed.
            case 16:
                cycleSubState(4);
                appendPasscodeDigit();
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    if (passcode.compareTo("") == 0) {
                        unlockFlags[0] = true;
                        unlockFlags[1] = true;
                        unlockFlags[2] = true;
                        saveData();
                    }
                    switch (subState) {
                        case 1: state = 15; break;
                        case 2:
                            returnState = 16;
                            state = 7;
                            CardGameScreen.needsRedraw = true;
                            break;
                        case 3:
                            pendingState = 16;
                            state = 10;
                            screen.scrollOffset = 0;
                            CardGameScreen.needsRedraw = true;
                            break;
                        case 4:
                            if (isOnline) {
                                sendQuit();
                                link.disconnect();
                            }
                            leaveMatch();
                            state = 4;
                            break;
                    }
                    subState = 1;
                    screen.resetCursor();
                }
                break;
            // Connection menu: 1 joins by scanning, 2 hosts, 3 goes back. A LinkSession that
            // reports an error when created still leads to state 30, where updateLink switches to
            // the error screen.
            case 22:
                cycleSubState(3);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    if (subState == 3) {
                        state = 6;
                        subState = 3;
                        isOnline = false;
                    } else {
                        link = new LinkSession();
                        if (link.getErrorCode() == -1) {
                            if (subState == 2) {
                                link.startListening();
                                CardGameScreen.isBlue = false;
                                screen.loadAssets(new byte[]{4});
                                linkState = 0;
                            } else {
                                link.startInquiry();
                                CardGameScreen.isBlue = true;
                                screen.loadAssets(new byte[]{4});
                                linkState = 1;
                            }
                        }
                        state = 30;
                    }
                    screen.resetCursor();
                }
                break;
            // Tutorial choice; cycleOption skips entry 2 (hard) until all three flags are
            // unlocked. Each tutorial loads the match assets and starts its scripted pages: mode
            // 15 for easy, mode 32 for hard.
            case 23:
                cycleOption(3, 2);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    switch (subState) {
                        case 1:
                            loadMatch(false);
                            state = 15;
                            setMode(false, false);
                            mode = 15;
                            screen.scrollOffset = 0;
                            isTutorial = true;
                            CardGameScreen.pendingKey = -1;
                            break;
                        case 2:
                            isHardMode = true;
                            loadMatch(true);
                            state = 15;
                            setMode(false, false);
                            mode = 32;
                            screen.scrollOffset = 0;
                            isTutorial = true;
                            CardGameScreen.pendingKey = -1;
                            break;
                        case 3: state = 6; break;
                    }
                    subState = 1;
                    screen.resetCursor();
                }
                break;
            // Difficulty choice for an offline match, with hard also skipped while locked; it
            // leads to the match-length menu, state 28 for easy or 29 for hard.
            case 24:
                cycleOption(3, 2);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    switch (subState) {
                        case 1:
                            state = 28;
                            isHardMode = false;
                            break;
                        case 2:
                            state = 29;
                            isHardMode = true;
                            break;
                        case 3: state = 6; break;
                    }
                    subState = 1;
                    screen.resetCursor();
                }
                break;
            // Moves on to the main menu on key 5 or after 25 frames, about 1.5 s at 60 ms a frame.
            case 26:
                idleFrames++;
                if (CardGameScreen.checkKey(5, true) || idleFrames > 24) {
                    CardGameScreen.resetWrapping();
                    screen.fallY = 80;
                    screen.resetCursor();
                    state = 4;
                }
                break;
            // Options: 1 opens music (returning here), 2 opens language, 3 goes back to the main
            // menu with entry 2 highlighted.
            case 27:
                cycleSubState(3);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    switch (subState) {
                        case 1: state = 7; returnState = 27; subState = 1; break;
                        case 2: state = 8; subState = 1; break;
                        case 3: state = 4; subState = 2; break;
                    }
                    screen.resetCursor();
                }
                break;
            // Match length: entries 1, 2 and 3 map to selectedValue 1, 3 and 5; entry 4 goes back
            // to the difficulty menu.
            case 28:
            case 29:
                cycleSubState(4);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    if (subState < 4) {
                        selectedValue = subState;
                        if (subState == 2) {
                            selectedValue = 3;
                        } else if (subState == 3) {
                            selectedValue = 5;
                        }
                        loadMatch(isHardMode);
                        state = 15;
                        // A match starts in view mode 46, which shows the board until any listed
                        // key is pressed.
                        enterViewState();
                        CardGameScreen.pendingKey = -1;
                    } else {
                        state = 24;
                        isHardMode = false;
                    }
                    subState = 1;
                    screen.resetCursor();
                }
                break;
            case 30:
                updateLink();
                break;
            // Second loading step: chooses state 2 when no save was found, or else state 3 after
            // one more asset set. It is padded to 2700 ms like state 1.
            case 31:
                sleepMillis(100);
                long startSync = System.currentTimeMillis();
                screen.loadAssets(new byte[]{98, 11});
                screen.loadAssets(new byte[]{99, 97});
                state = 3;
                if (!hasSave) {
                    state = 2;
                } else {
                    screen.loadAssets(new byte[]{95});
                }
                long syncTime = System.currentTimeMillis() - startSync;
                if (syncTime < 2700L) {
                    sleepMillis((int)(2700L - syncTime));
                }
                CardGameScreen.resetWrapping();
                System.gc();
                sleepMillis(200);
                CardGameScreen.pendingKey = -1;
                break;
        }
    }

    public static void cycleSubState(int max) {
        // Key 8 moves down and key 2 moves up through entries 1..max with wrapping: with max 3,
        // down from 3 gives 1 and up from 1 gives 3.
        if (CardGameScreen.checkKey(8, true)) {
            subState++;
            if (subState > max) {
                subState = 1;
            }
        } else if (CardGameScreen.checkKey(2, true)) {
            subState--;
            if (subState < 1) {
                subState = (byte)max;
            }
        }
    }

    // Like cycleSubState, but steps over the skip entry until everything is unlocked
    public static void cycleOption(int max, int skip) {
        // With max 3 and skip 2 while locked, down from 1 lands on 2 and steps on to 3. With max 2
        // and skip 2, down from 1 reaches 2, steps to 3 and wraps to 1, so only entry 1 stays
        // reachable.
        if (CardGameScreen.checkKey(8, true)) {
            subState++;
            if (subState > max) {
                subState = 1;
            }
            if (subState == skip && !allUnlocked) {
                subState++;
                if (subState > max) {
                    subState = 1;
                }
            }
        } else if (CardGameScreen.checkKey(2, true)) {
            subState--;
            if (subState < 1) {
                subState = (byte)max;
            }
            if (subState == skip && !allUnlocked) {
                subState--;
                if (subState < 1) {
                    subState = (byte)max;
                }
            }
        }
    }

    public static void appendPasscodeDigit() {
        // Only keys 1 and 3 add digits, one character per press.
        if (CardGameScreen.checkKey(1, true)) {
            passcode = new StringBuffer().append(passcode).append("1").toString();
        } else if (CardGameScreen.checkKey(3, true)) {
            passcode = new StringBuffer().append(passcode).append("3").toString();
        }
    }

    public final void updateLink() {
        // Runs every frame in state 30; a link error first forces linkState 2, the error screen,
        // whatever step was active.
        if (link.getErrorCode() != -1) {
            linkState = 2;
        }
        switch (linkState) {
            case 0: // HOST_WAITING
                // Key 13 stops hosting and returns to the connection menu with the host entry
                // highlighted.
                if (CardGameScreen.checkKey(13, true)) {
                    link.disconnect();
                    subState = 2;
                    state = 22;
                    linkState = 8;
                } else if (link.connected) {
                    subState = 1;
                    linkState = 5;
                    isOnline = true;
                    screen.resetCursor();
                    CardGameScreen.pendingKey = -1;
                }
                break;
            case 1: // JOIN_SCANNING
                if (CardGameScreen.checkKey(13, true)) {
                    subState = 1;
                    link.cancelDiscovery();
                    state = 22;
                    linkState = 8;
                } else if (!link.hasPendingDevices()) {
                    if (link.serviceCount == 0) {
                        linkState = 3;
                    } else {
                        menuLabels = link.hostNames;
                        // The list gets one extra entry after the hosts, used as back.
                        labelCount = link.serviceCount;
                        subState = 1;
                        linkState = 4;
                        screen.resetCursor();
                        CardGameScreen.pendingKey = -1;
                    }
                } else {
                    link.searchNextDevice();
                }
                break;
            case 2: // LINK_ERROR
                if (CardGameScreen.checkKey(13, true)) {
                    CardGameScreen.resetWrapping();
                    leaveMatch();
                    link.disconnect();
                    state = 4;
                    subState = 1;
                    isHardMode = false;
                    isOnline = false;
                }
                break;
            case 3: // SEARCH_FAILED
                if (CardGameScreen.checkKey(13, true)) {
                    state = 22;
                    linkState = 8;
                    subState = 1;
                }
                break;
            case 4: // SERVICE_SELECT
                // With two hosts, entries 1 and 2 connect to service 0 or 1, and entry 3 returns
                // to the connection menu.
                cycleSubState(labelCount + 1);
                if (CardGameScreen.checkKey(5, true)) {
                    if (subState == labelCount + 1) {
                        state = 22;
                        linkState = 8;
                        subState = 1;
                        CardGameScreen.resetWrapping();
                    } else {
                        link.connect(subState - 1);
                        if (link.getErrorCode() != -1) {
                            linkState = 2;
                        } else {
                            // The joining side loads the match and waits in mode 12 for the host's
                            // setup message.
                            isOnline = true;
                            loadMatch(isHardMode);
                            state = 15;
                            mode = 12;
                            CardGameScreen.pendingKey = -1;
                        }
                    }
                }
                break;
            case 5: // ONLINE_SUBMENU
                // cycleOption with max 2 and skip 2 keeps the hard entry out of reach until
                // everything is unlocked.
                cycleOption(2, 2);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    switch (subState) {
                        case 1: linkState = 6; subState = 1; break;
                        case 2: linkState = 7; subState = 1; isHardMode = true; break;
                    }
                    screen.resetCursor();
                }
                break;
            case 6: // ONLINE_EASY_MENU
            case 7: // ONLINE_HARD_MENU
                // The host picks the match length 1, 3 or 5 (entry 4 goes back). The setup is then
                // sent to the peer, which waits in mode 12, and the host starts in view mode 46.
                cycleSubState(4);
                if (CardGameScreen.checkKey(5, true)) {
                    CardGameScreen.resetWrapping();
                    if (subState == 4) {
                        subState = 1;
                        linkState = 5;
                        isHardMode = false;
                    } else {
                        switch (subState) {
                            case 1: selectedValue = 1; break;
                            case 2: selectedValue = 3; break;
                            case 3: selectedValue = 5; break;
                        }
                        loadMatch(isHardMode);
                        sendMatchSetup(isHardMode);
                        state = 15;
                        enterViewState();
                        CardGameScreen.pendingKey = -1;
                    }
                }
        }
    }

    public final void updateMode() {
        // After an online link error the state moves to the error screen, but the current mode
        // still runs once in this frame.
        if (isOnline && link.getErrorCode() != -1) {
            state = 30;
            linkState = 2;
        }
        switch (mode) {
            case 1: handleConfirm(); break;
            case 2: handleNavigation(); break;
            case 3: handleQuestion(); break;
            case 4: handleRivalTurn(); break;
            case 5: handleAnswer(); break;
            case 6: handleRoundResult(); break;
            case 7: handleSelectAction(); break;
            case 8: handleChoice(); break;
            case 9: handleScores(); break;
            // Notice shown when the last unlock is earned; key 5 continues to the rematch dialog.
            case 10:
                moveSelection();
                if (CardGameScreen.checkKey(5, true)) {
                    isRetry = true;
                    mode = 7;
                }
                break;
            case 11: waitForAnswer(); break;
            // Joining side: waits for setup message 5, then loads the extra assets and starts with
            // the rival's turn (mode 4); key 13 abandons the link and the match.
            case 12:
                moveSelection();
                if (receiveCommand((byte)5)) {
                    CardGameScreen.resetWrapping();
                    screen.loadAssets(new byte[]{90, 7, 8});
                    enterResultState();
                } else if (CardGameScreen.checkKey(13, true)) {
                    CardGameScreen.resetWrapping();
                    link.disconnect();
                    leaveMatch();
                    state = 4;
                }
                break;
            // Correction notices: 13 (offline) hands over to the rival's turn and 14 (online)
            // returns to asking; both clear isConfirmed.
            case 13: toggleHints(); if (CardGameScreen.checkKey(5, true)) dismissAndShowResult(); break;
            case 14: if (CardGameScreen.checkKey(5, true)) dismissPrompt(); break;
            // Easy tutorial pages 15, 16 and 17 advance on key 5 to the scripted cursor demo, mode
            // 47.
            case 15: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 16; screen.scrollOffset = 0; } break;
            case 16: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 17; screen.scrollOffset = 0; } break;
            case 17: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 47; screen.scrollOffset = 0; } break;
            // After the demo, page 19 leads to 21, where the player moves and toggles tiles until
            // key 12 starts the scripted question demo 48, with the question menu reset.
            case 19: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 21; screen.scrollOffset = 0; } break;
            case 21: moveTileCursor(); if (CardGameScreen.checkKey(12, true)) { mode = 48; menuCursor = 0; rowCursor = -1; colCursor = -1; screen.resetCursor(); screen.scrollOffset = 0; } break;
            // Easy tutorial answer step: computes the rival's answer the same way handleQuestion
            // does offline, then shows it in mode 5.
            case 23:
                moveSelection();
                if (CardGameScreen.checkKey(5, true)) {
                    screen.scrollOffset = 0;
                    if (isGuessing) {
                        CardGameScreen.rivalAnswer = targetTile.id == tiles[cursorIndex].id;
                    } else {
                        CardGameScreen.rivalAnswer = tiles[targetTile.id].pattern[rowCursor][colCursor];
                    }
                    enterSelectState();
                    screen.scrollOffset = 0;
                }
                break;
            // Pages 24 to 26 follow the tutorial confirm; the last one hands over to the rival's
            // turn.
            case 24: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 25; screen.scrollOffset = 0; } break;
            case 25: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 26; screen.scrollOffset = 0; } break;
            case 26: moveSelection(); if (CardGameScreen.checkKey(5, true)) { enterResultState(); screen.scrollOffset = 0; } break;
            // Pages 27, 29 and 30 end the easy tutorial and return to the main menu; page 28
            // enters the knock-down step and continues in mode 51.
            case 27: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 29; screen.scrollOffset = 0; } break;
            case 28: moveSelection(); toggleHints(); if (CardGameScreen.checkKey(5, true)) { setMode(true, false); screen.scrollOffset = 0; mode = 51; } break;
            case 29: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 30; screen.scrollOffset = 0; } break;
            case 30: moveSelection(); if (CardGameScreen.checkKey(5, true)) { state = 4; screen.scrollOffset = 0; leaveMatch(); } break;
            // Mode 31 opens the question menu (mode 2).
            case 31: resetToMenu(); break;
            // Hard tutorial pages 32 to 36 lead to 37, where the player moves and toggles tiles
            // until key 12; pages 38 and 39 then reach the question menu through mode 31.
            case 32: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 33; screen.scrollOffset = 0; screen.bounceY = 0; showHints = false; } break;
            case 33: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 34; screen.scrollOffset = 0; } break;
            case 34: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 35; screen.scrollOffset = 0; } break;
            case 35: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 36; screen.scrollOffset = 0; } break;
            case 36: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 37; screen.scrollOffset = 0; } break;
            case 37: moveTileCursor(); toggleHints(); if (CardGameScreen.checkKey(12, true)) { mode = 38; screen.scrollOffset = 0; } break;
            case 38: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 39; screen.scrollOffset = 0; } break;
            case 39: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 31; screen.scrollOffset = 0; } break;
            // Hard tutorial answer: the rival holds two cards, so a guess is right when it matches
            // either card, and a feature is present when either card has it.
            case 40:
                moveSelection();
                if (CardGameScreen.checkKey(5, true)) {
                    screen.scrollOffset = 0;
                    if (isGuessing) {
                        CardGameScreen.rivalAnswer = targetTile.id == tiles[cursorIndex].id || extraTile.id == tiles[cursorIndex].id;
                    } else {
                        CardGameScreen.rivalAnswer = tiles[targetTile.id].pattern[rowCursor][colCursor] || tiles[extraTile.id].pattern[rowCursor][colCursor];
                    }
                    enterSelectState();
                    screen.scrollOffset = 0;
                }
                break;
            // Closing pages 41 to 45 of the hard tutorial; the last leaves the match.
            case 41: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 42; screen.scrollOffset = 0; } break;
            case 42: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 43; screen.scrollOffset = 0; } break;
            case 43: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 44; screen.scrollOffset = 0; } break;
            case 44: moveSelection(); if (CardGameScreen.checkKey(5, true)) { mode = 45; screen.scrollOffset = 0; } break;
            case 45: moveSelection(); if (CardGameScreen.checkKey(5, true)) { leaveMatch(); state = 4; screen.scrollOffset = 0; } break;
            case 46:
                // View mode: any of the listed keys hides the hint overlay and starts the player's
                // asking turn.
                if (CardGameScreen.checkKey(2, true) || CardGameScreen.checkKey(8, true) ||
                    CardGameScreen.checkKey(4, true) || CardGameScreen.checkKey(6, true) ||
                    CardGameScreen.checkKey(12, true) || CardGameScreen.checkKey(13, true) ||
                    CardGameScreen.checkKey(5, true) || CardGameScreen.checkKey(0, true)) {
                    showHints = false;
                    screen.bounceY = 80;
                    setMode(false, false);
                }
                break;
            case 47:
                // Scripted tile-cursor demo: every 12 frames phase selects a key (8, 6, 6, 6, 8,
                // 8, then 4), which is stored in pendingKey and applied by moveTileCursor. When
                // phase passes 7 it is parked at -20, so the next tick takes the branch that
                // resets phase and moves on to page 19.
                tick++;
                if (tick > 11) {
                    tick = 0;
                    CardGameScreen.pendingKey = -1;
                    switch (phase) {
                        case 0: CardGameScreen.pendingKey = 8; break;
                        case 1: CardGameScreen.pendingKey = 6; break;
                        case 2: CardGameScreen.pendingKey = 6; break;
                        case 3: CardGameScreen.pendingKey = 6; break;
                        case 4: CardGameScreen.pendingKey = 8; break;
                        case 5: CardGameScreen.pendingKey = 8; break;
                        default: CardGameScreen.pendingKey = 4; break;
                    }
                    phase++;
                    if (phase > 7) {
                        phase = -20;
                    } else if (phase < 0) {
                        phase = 0;
                        mode = 19;
                        screen.scrollOffset = 0;
                    } else {
                        moveTileCursor();
                        return;
                    }
                }
                break;
            case 48:
                // Scripted question-menu demo in three parts fed to handleNavigation. Mode 48
                // moves the top-level cursor down twice and up twice, ending on entry 0, then
                // confirms it to open the rows. Mode 49 presses 8 three times and then 5 to open a
                // row's columns. Mode 50 presses 8 twice, skips a tick, then presses 5 to ask
                // about the highlighted column.
                tick++;
                if (tick > 11) {
                    tick = 0;
                    CardGameScreen.pendingKey = -1;
                    switch (phase) {
                        case 0: CardGameScreen.pendingKey = 8; break;
                        case 1: CardGameScreen.pendingKey = 8; break;
                        case 2: CardGameScreen.pendingKey = 2; break;
                        case 3: CardGameScreen.pendingKey = 2; break;
                        case 4: CardGameScreen.pendingKey = 5; break;
                    }
                    phase++;
                    if (CardGameScreen.pendingKey == 5) {
                        phase = 0;
                        mode = 49;
                    }
                    handleNavigation();
                    return;
                }
                break;
            case 49:
                tick++;
                if (tick > 11) {
                    tick = 0;
                    CardGameScreen.pendingKey = -1;
                    switch (phase) {
                        case 0: CardGameScreen.pendingKey = 8; break;
                        case 1: CardGameScreen.pendingKey = 8; break;
                        case 2: CardGameScreen.pendingKey = 8; break;
                        case 3: CardGameScreen.pendingKey = 5; break;
                    }
                    phase++;
                    if (CardGameScreen.pendingKey == 5) {
                        phase = 0;
                        mode = 50;
                    }
                    handleNavigation();
                    return;
                }
                break;
            case 50:
                tick++;
                if (tick > 11) {
                    tick = 0;
                    CardGameScreen.pendingKey = -1;
                    switch (phase) {
                        case 0: CardGameScreen.pendingKey = 8; break;
                        case 1: CardGameScreen.pendingKey = 8; break;
                        case 3: CardGameScreen.pendingKey = 5; break;
                    }
                    phase++;
                    if (CardGameScreen.pendingKey == 5) {
                        phase = 0;
                    }
                    handleNavigation();
                    return;
                }
                break;
            case 51: handleConfirm(); break;
        }
    }

    public static void moveSelection() {
        // Scrolls text pages, key 2 up and key 8 down; no bounds are applied here.
        if (CardGameScreen.checkKey(2, true)) {
            screen.scrollOffset--;
        } else if (CardGameScreen.checkKey(8, true)) {
            screen.scrollOffset++;
        }
    }

    public final void handleConfirm() {
        // Board step of a turn: the player moves and toggles tiles, and key 12 ends the step.
        // Outside the tutorial, asking opens the question menu, while guessing or knocking down
        // opens the confirm dialog; in the tutorial, asking jumps to page 19 or 38 instead.
        moveTileCursor();
        toggleHints();
        if (CardGameScreen.checkKey(12, true)) {
            if (isTutorial) {
                if (isAsking) {
                    if (isHardMode) {
                        mode = 38;
                    } else {
                        mode = 19;
                    }
                } else {
                    enterTurnState();
                }
            } else if (isAsking) {
                resetToMenu();
            } else if (isGuessing || isKnockingDown) {
                enterTurnState();
            }
        }
    }

    public final void handleNavigation() {
        // Three nested levels share keys 8, 2 and 5: menuCursor picks an option, rowCursor a row
        // of menuTable, and colCursor a column of that row. A level is active when its cursor is
        // not -1, and the innermost active level moves.
        int dr = 0;
        boolean confirm = false;
        if (CardGameScreen.checkKey(8, true)) {
            dr = 1;
            CardGameScreen.resetScroll();
        } else if (CardGameScreen.checkKey(2, true)) {
            dr = -1;
            CardGameScreen.resetScroll();
        } else if (CardGameScreen.checkKey(5, true)) {
            confirm = true;
            CardGameScreen.resetScroll();
            CardGameScreen.resetWrapping();
        }
        // Columns wrap within the row; the last column of each row is a back entry which, when
        // confirmed, returns to row choice.
        if (colCursor > -1) {
            colCursor += dr;
            if (colCursor > screen.menuTable[rowCursor].length - 1) {
                colCursor = 0;
            } else if (colCursor < 0) {
                colCursor = (byte)(screen.menuTable[rowCursor].length - 1);
            }
            if (!confirm) {
                return;
            }
            // Confirming any other column asks that question (mode 3), with rowCursor and
            // colCursor left as they stand for handleQuestion and sendMessage.
            if (colCursor != screen.menuTable[rowCursor].length - 1) {
                enterMoveState();
                return;
            }
            colCursor = -1;
        } else if (rowCursor > -1) {
            rowCursor += dr;
            if (rowCursor > screen.menuTable.length) {
                rowCursor = 0;
            } else if (rowCursor < 0) {
                rowCursor = (byte)screen.menuTable.length;
            }
            if (!confirm) {
                return;
            }
            if (rowCursor != screen.menuTable.length) {
                colCursor = 0;
            } else {
                rowCursor = -1;
            }
        } else {
            // Options also get one extra index, which leaves the menu: the tutorial returns to its
            // board page, and otherwise the board step resumes.
            menuCursor += dr;
            if (menuCursor > screen.menuOptions.length) {
                menuCursor = 0;
            } else if (menuCursor < 0) {
                menuCursor = (byte)screen.menuOptions.length;
            }
            if (!confirm) {
                return;
            }
            if (menuCursor == screen.menuOptions.length) {
                if (isTutorial) {
                    mode = isHardMode ? (byte)37 : (byte)21;
                } else {
                    setMode(false, false);
                }
                return;
            }
            // Option 1 requests a guess, which is confirmed in mode 7; any other option opens the
            // rows.
            if (menuCursor == 1) {
                isQuitRequested = true;
                enterTurnState();
                return;
            }
            rowCursor = 0;
        }
        screen.resetCursor();
    }

    public final void handleQuestion() {
        // Online, it sends type 4 (the guessed card id) or type 3 (row and column) and waits in
        // mode 11. Offline, rivalAnswer is computed from the rival's hidden card or cards, and
        // mode 5 shows it.
        if (isOnline) {
            if (isGuessing) {
                sendMessage((byte)4);
            } else {
                sendMessage((byte)3);
            }
            enterCheckState();
        } else if (isTutorial) {
            if (isHardMode) {
                mode = 40;
            } else {
                mode = 23;
            }
        } else if (isHardMode) {
            // Hard mode hides two rival cards, so both lookups are ORed: a guess is right if it
            // names either card.
            if (isGuessing) {
                CardGameScreen.rivalAnswer = targetTile.id == tiles[cursorIndex].id || extraTile.id == tiles[cursorIndex].id;
            } else {
                CardGameScreen.rivalAnswer = tiles[targetTile.id].pattern[rowCursor][colCursor] || tiles[extraTile.id].pattern[rowCursor][colCursor];
            }
            enterSelectState();
        } else {
            if (isGuessing) {
                CardGameScreen.rivalAnswer = targetTile.id == tiles[cursorIndex].id;
            } else {
                // colCursor is already 0-based here, unlike targetCol, which needs the -1.
                CardGameScreen.rivalAnswer = tiles[targetTile.id].pattern[rowCursor][colCursor];
            }
            enterSelectState();
        }
    }

    public final void handleAnswer() {
        toggleHints();
        // On key 5 after the answer is shown: a right guess records a hit, while a wrong guess or
        // an answered question leads to knocking down own tiles (setMode(true, false)); the
        // tutorial goes to page 28 instead.
        if (CardGameScreen.checkKey(5, true)) {
            if (isGuessing) {
                if (CardGameScreen.rivalAnswer) {
                    if (isOnline) {
                        if (isHardMode) {
                            // Hard mode needs both rival cards: the first right guess remembers
                            // the card (online it also sends message 11 so the peer locks it) and
                            // returns to knocking down, and only a later right guess counts as a
                            // hit.
                            if (!hasSelectedTile) {
                                hasSelectedTile = true;
                                selectedTile = tiles[cursorIndex].id;
                                sendMessage((byte)11);
                                setMode(true, false);
                                return;
                            }
                            // Message 9 releases the peer, which waits for 7 or 9 in handleChoice.
                            sendMessage((byte)9);
                        } else {
                            sendMessage((byte)9);
                        }
                    } else if (isHardMode) {
                        if (!hasSelectedTile) {
                            hasSelectedTile = true;
                            selectedTile = tiles[cursorIndex].id;
                            setMode(true, false);
                            return;
                        }
                        // Offline, guessing the remembered card again earns nothing and returns to
                        // knocking down.
                        if (hasSelectedTile && selectedTile == tiles[cursorIndex].id) {
                            setMode(true, false);
                            return;
                        }
                    }
                    recordHit(true);
                } else {
                    setMode(true, false);
                }
            } else if (isTutorial) {
                mode = 28;
            } else {
                setMode(true, false);
            }
        }
    }

    public final void handleSelectAction() {
        // Key 5 acts on the chosen yes/no side according to which flag opened the dialog: rematch,
        // guess request, guessing, or the end of the player's turn.
        if (CardGameScreen.checkKey(5, true)) {
            if (isSideOpen) {
                // Rematch: the counts reset, and the new board starts with the rival's turn if the
                // player won the last round, or with the view otherwise.
                if (isRetry) {
                    isRetry = false;
                    failCount = 0;
                    hitCount = 0;
                    if (musicState == 7) {
                        musicState = 1;
                    }
                    resetBoard();
                    if (lastWasHit) {
                        enterResultState();
                    } else {
                        enterViewState();
                    }
                } else if (isQuitRequested) {
                    setMode(false, true);
                    isQuitRequested = false;
                } else if (isGuessing) {
                    enterMoveState();
                } else if (isOnline) {
                    sendMessage((byte)7);
                    if (isConfirmed) {
                        mode = 14;
                    } else {
                        enterResultState();
                    }
                } else if (isTutorial) {
                    if (isHardMode) {
                        mode = 41;
                    } else {
                        mode = 24;
                    }
                } else {
                    enterResultState();
                }
            } else if (isRetry) {
                isRetry = false;
                state = 4;
                if (musicState == 7) {
                    musicState = 1;
                }
                leaveMatch();
            } else if (isQuitRequested) {
                isQuitRequested = false;
                resetToMenu();
                mode = 2;
            } else {
                // Any other no reopens the board step in the same guessing or knock-down form.
                setMode(isKnockingDown, isGuessing);
            }
        } else if (CardGameScreen.checkKey(4, true) || CardGameScreen.checkKey(6, true)) {
            isSideOpen = !isSideOpen;
        }
    }

    public final void handleRivalTurn() {
        // Rival's turn: online it waits for a question (3) or a guess (4) from the peer and
        // returns each frame until one arrives; offline pickQuestion chooses one. Either way the
        // player then answers in mode 8.
        toggleHints();
        CardGameScreen.pendingKey = -1;
        if (isOnline) {
            if (!receiveCommand(new byte[]{3, 4})) {
                return;
            }
        } else {
            pickQuestion();
        }
        setWaitingState(true);
    }

    public final void handleChoice() {
        // Mode 8 has two phases. While isWaitingConfirm is set, the player picks yes or no with
        // keys 4 and 6; afterwards the rival's board is updated, by the peer online or locally one
        // card at a time.
        if (isWaitingConfirm) {
            toggleHints();
            if (CardGameScreen.checkKey(2, true) || CardGameScreen.checkKey(8, true)) {
                showHints = !showHints;
                screen.bounceY = 80;
            } else if (CardGameScreen.checkKey(4, true) || CardGameScreen.checkKey(6, true)) {
                CardGameScreen.playerAnswer = !CardGameScreen.playerAnswer;
            } else if (CardGameScreen.checkKey(5, true)) {
                isWaitingConfirm = false;
                if (showHints) {
                    showHints = false;
                    screen.bounceY = 80;
                }
                // A wrong answer about the player's own hidden card is flipped to the truth and
                // flagged in isConfirmed, so the rival acts on the true answer.
                if (isAnswerLie()) {
                    CardGameScreen.playerAnswer = !CardGameScreen.playerAnswer;
                    isConfirmed = true;
                }
                if (isOnline) {
                    if (isConfirmed) {
                        sendMessage((byte)8);
                    } else {
                        sendMessage((byte)1);
                    }
                } else if (isHardMode && !isPending) {
                    // Hard mode offline only: the question is logged. For example, row 3, column 2
                    // answered no becomes -32, and addMatchingMoves may then add inferred entries.
                    byte move = (byte)(targetRow * 10 + targetCol);
                    if (!CardGameScreen.playerAnswer) {
                        move = (byte)-move;
                    }
                    moveCount++;
                    moveHistory[moveCount] = move;
                    addMatchingMoves();
                }
            }
        } else if (isOnline) {
            // Online: waits for message 7 (turn passed back) or 9 (the guess won).
            if (!receiveCommand(new byte[]{7, 9})) {
                return;
            }
            if (isConfirmed && mode == 1) {
                isConfirmed = false;
                enterResultState();
            }
            // A right guess by the rival ends the round as a failure; in hard mode this happens
            // only after a card has been locked.
            if (isHardMode ? (isLocked && isPending && CardGameScreen.playerAnswer) : (isPending && CardGameScreen.playerAnswer)) {
                recordHit(false);
            }
        } else {
            // Offline removals are paced: waitTimer reloads to 5, so one card goes every 6 frames,
            // about 360 ms.
            if (waitTimer > 0) {
                waitTimer--;
                return;
            }
            waitTimer = 5;
            // When there is nothing left to remove the turn ends: tutorial page 27, correction
            // notice 13, or back to the player's asking turn.
            if (!knockDownOne()) {
                sleepMillis(1000);
                CardGameScreen.pendingKey = -1;
                if (isTutorial) {
                    mode = 27;
                    if (showHints) {
                        screen.bounceY = 80;
                    }
                    showHints = false;
                    return;
                }
                if (isConfirmed) {
                    mode = 13;
                    if (showHints) {
                        showHints = false;
                        screen.bounceY = 80;
                    }
                } else {
                    resetTurn();
                }
            }
            // A right guess (answer yes) removes every rival card, one per call; when none remain
            // the round is lost.
            if (countActive(targets) == 0 && isPending) {
                recordHit(false);
            }
        }
    }

    public static void handleRoundResult() {
        if (CardGameScreen.checkKey(5, true)) {
            mode = 9;
        }
    }

    public final void handleScores() {
        // Checks the match against selectedValue: with 3, the third hit wins and sets unlock flag
        // 1, and the third failure loses. Otherwise a new round starts, led by the rival's turn
        // after a won round and by the view after a lost one.
        if (CardGameScreen.checkKey(5, true)) {
            if (hitCount == selectedValue) {
                isRetry = true;
                mode = 7;
                if (selectedValue == 1) {
                    unlockFlags[0] = true;
                    saveData();
                } else if (selectedValue == 3) {
                    unlockFlags[1] = true;
                    saveData();
                } else if (selectedValue == 5) {
                    unlockFlags[2] = true;
                    saveData();
                }
                // When this win completes all three flags, notice mode 10 is shown before the
                // rematch dialog.
                if (!allUnlocked) {
                    updateUnlockFlags();
                    if (allUnlocked) {
                        mode = 10;
                    }
                }
            } else if (failCount == selectedValue) {
                isRetry = true;
                mode = 7;
            } else {
                if (lastWasHit) {
                    resetBoard();
                    enterResultState();
                    if (musicState == 7) {
                        musicState = 1;
                    }
                } else {
                    resetBoard();
                    enterViewState();
                    if (musicState == 7) {
                        musicState = 1;
                    }
                }
            }
        }
    }

    public final void waitForAnswer() {
        // Online: waits for the peer's answer, type 1 or the corrected type 8, which
        // receiveCommand stores in rivalAnswer, then shows it in mode 5.
        if (receiveCommand(new byte[]{1, 8})) {
            CardGameScreen.lastKey = -1;
            enterSelectState();
            CardGameScreen.pendingKey = -1;
        }
    }

    public final void moveTileCursor() {
        // The 24 positions form 4 rows of 6. Up and down step by 6 and are undone at the top or
        // bottom edge; left and right step by 1 but never leave the row. When the cursor leaves
        // the 3×3 window, cursorBase shifts the same way and slideX or slideY is set to ±80.
        if (CardGameScreen.checkKey(2, true)) {
            cursorIndex -= 6;
            if (cursorIndex < 0) {
                cursorIndex += 6;
            }
            if (!isCursorOnBoard()) {
                cursorBase -= 6;
                screen.slideY = -80;
            }
        } else if (CardGameScreen.checkKey(8, true)) {
            cursorIndex += 6;
            if (cursorIndex > 23) {
                cursorIndex -= 6;
            }
            if (!isCursorOnBoard()) {
                // With base 0 the window covers 0–2, 6–8 and 12–14; moving down from 14 to 20
                // leaves it, so the base becomes 6.
                cursorBase += 6;
                screen.slideY = 80;
            }
        } else if (CardGameScreen.checkKey(4, true)) {
            if (cursorIndex % 6 != 0) {
                cursorIndex--;
            }
            if (!isCursorOnBoard()) {
                cursorBase--;
                screen.slideX = -80;
            }
        } else if (CardGameScreen.checkKey(6, true)) {
            cursorIndex++;
            // Moving right from position 5 gives 6, a multiple of 6, so the step is undone.
            if (cursorIndex % 6 == 0) {
                cursorIndex--;
            }
            if (!isCursorOnBoard()) {
                cursorBase++;
                screen.slideX = 80;
            }
        } else if (CardGameScreen.checkKey(5, true)) {
            // Key 5 toggles the card and its counter; online, message 2 carries the position so
            // that the peer toggles the same index in its targets.
            tiles[cursorIndex].selected = !tiles[cursorIndex].selected;
            if (tiles[cursorIndex].selected) {
                CardGameScreen.incrementDigits(screen.p2Digits);
            } else {
                CardGameScreen.decrementDigits(screen.p2Digits);
            }
            if (isOnline) {
                sendMessage((byte)2);
            }
        }
    }

    public static void toggleHints() {
        if (CardGameScreen.checkKey(0, true)) {
            showHints = !showHints;
            screen.bounceY = 80;
        }
    }

    // True when the cursor lies inside the visible 3x3 window of the 6-wide board
    public final boolean isCursorOnBoard() {
        // For example, base 7 covers positions 7–9, 13–15 and 19–21.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (cursorIndex == cursorBase + col + row * 6) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateUnlockFlags() {
        allUnlocked = unlockFlags[0] && unlockFlags[1] && unlockFlags[2];
    }

    public static void resetToMenu() {
        // Opens the question menu at its top level, with rows and columns inactive.
        mode = 2;
        menuCursor = 0;
        rowCursor = -1;
        colCursor = -1;
        screen.resetCursor();
    }

    public static void setMode(boolean knockingDown, boolean guessing) {
        // Starts the board step (mode 1) in one of three forms; with both arguments false it is
        // the asking turn.
        mode = 1;
        isGuessing = guessing;
        isKnockingDown = knockingDown;
        isAsking = !knockingDown && !guessing;
    }

    public static void enterViewState() {
        mode = 46;
        showHints = true;
    }

    public static void enterTurnState() {
        mode = 7;
        isSideOpen = false;
    }

    public static void enterMoveState() {
        mode = 3;
    }

    public static void enterSelectState() {
        mode = 5;
    }

    public static void enterCheckState() {
        mode = 11;
    }

    public static void enterResultState() {
        // Enters mode 4, the rival's turn, and shows the hint overlay with the bounce animation if
        // it was hidden.
        mode = 4;
        if (!showHints) {
            showHints = true;
            screen.bounceY = 80;
        }
    }

    public final void dismissPrompt() {
        isConfirmed = false;
        setMode(false, false);
    }

    public final void dismissAndShowResult() {
        isConfirmed = false;
        enterResultState();
    }

    public static void setWaitingState(boolean waiting) {
        // Opens mode 8; each time, the answer starts as false (no).
        mode = 8;
        isWaitingConfirm = waiting;
        CardGameScreen.playerAnswer = false;
    }

    public final void resetTurn() {
        // Hands the turn back to the player's asking step, hides hints and clears a pending rival
        // guess; it also runs when the peer sends message 7.
        setMode(false, false);
        if (showHints) {
            showHints = false;
            screen.bounceY = 80;
        }
        isPending = false;
    }

    public final void recordHit(boolean hit) {
        // Ends a round as a player hit or a failure, starts a jingle if the tune is playing, and
        // then shows mode 6.
        lastWasHit = hit;
        if (hit) {
            hitCount++;
            if (musicState == 1) {
                musicState = 5;
            }
        } else {
            failCount++;
            if (musicState == 1) {
                musicState = 6;
            }
        }
        mode = 6;
        isPending = false;
    }

    public final boolean knockDownOne() {
        // Removes at most one card ruled out by the last answer from the rival's board (targets),
        // updating the p1 counter and that card's timestamp, and returns whether it did.
        // handleChoice calls it every few frames until it returns false.
        if (isHardMode) {
            // Hard-mode guess: a first yes locks the guessed card. A yes naming a card other than
            // the locked one removes the remaining cards one per call, and otherwise the guessed
            // card itself is removed.
            if (isPending) {
                if (CardGameScreen.playerAnswer) {
                    if (!isLocked) {
                        isLocked = true;
                        lockedTile = targetIndex;
                    } else if (isLocked && lockedTile != targetIndex) {
                        for (int i = 0; i < targets.length; i++) {
                            if (targets[i].selected) {
                                targets[i].selected = false;
                                CardGameScreen.decrementDigits(screen.p1Digits);
                                CardGameScreen.lastTimes[i] = System.currentTimeMillis();
                                return true;
                            }
                        }
                    }
                    if (targets[targetIndex].selected) {
                        targets[targetIndex].selected = false;
                        CardGameScreen.decrementDigits(screen.p1Digits);
                        CardGameScreen.lastTimes[targetIndex] = System.currentTimeMillis();
                        return true;
                    }
                } else if (targets[targetIndex].selected) {
                    targets[targetIndex].selected = false;
                    CardGameScreen.decrementDigits(screen.p1Digits);
                    CardGameScreen.lastTimes[targetIndex] = System.currentTimeMillis();
                    return true;
                }
                return false;
            }
            // Hard-mode questions: with two hidden cards only no answers are decisive. Each
            // negative entry removes one card whose pattern has that feature; for -32 the row is 3
            // and the pattern index is 32 - 30 - 1 = 1.
            for (int i = 0; i <= moveCount; i++) {
                if (moveHistory[i] < 0) {
                    byte tileIndex = (byte)Math.abs(moveHistory[i] / 10);
                    for (int j = 0; j < targets.length; j++) {
                        if (targets[j].selected && targets[j].pattern[tileIndex][Math.abs(moveHistory[i]) - tileIndex * 10 - 1]) {
                            targets[j].selected = false;
                            CardGameScreen.decrementDigits(screen.p1Digits);
                            CardGameScreen.lastTimes[j] = System.currentTimeMillis();
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            int oppositeIndex;
            if (isPending) {
                // Easy-mode guess: yes removes every card, one per call, while no removes only the
                // guessed card.
                if (CardGameScreen.playerAnswer) {
                    for (int i = 0; i < targets.length; i++) {
                        if (targets[i].selected) {
                            targets[i].selected = false;
                            CardGameScreen.decrementDigits(screen.p1Digits);
                            CardGameScreen.lastTimes[i] = System.currentTimeMillis();
                            return true;
                        }
                    }
                } else if (targets[targetIndex].selected) {
                    targets[targetIndex].selected = false;
                    CardGameScreen.decrementDigits(screen.p1Digits);
                    CardGameScreen.lastTimes[targetIndex] = System.currentTimeMillis();
                    return true;
                }
                return false;
            }
            // Easy-mode question: walks the cards in shuffled id order and removes the first one
            // whose feature at the 0-based column targetCol - 1 disagrees with the answer.
            for (int i = 0; i < targets.length; i++) {
                if (targets[targets[i].id].selected) {
                    oppositeIndex = targets[i].id;
                } else {
                    continue;
                }
                if (targets[oppositeIndex].pattern[targetRow][targetCol - 1] != CardGameScreen.playerAnswer) {
                    targets[targets[i].id].selected = false;
                    CardGameScreen.decrementDigits(screen.p1Digits);
                    CardGameScreen.lastTimes[targets[i].id] = System.currentTimeMillis();
                    return true;
                }
            }
            return false;
        }
    }

    public static int countActive(Card[] cards) {
        // Counts cards still selected, that is still on the board.
        int count = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i].selected) {
                count++;
            }
        }
        return count;
    }

    public final void pickQuestion() {
        // Offline rival: it guesses once the boards are small (hard: fewer than 4 cards on either
        // board; easy: fewer than 3 on the player's or 2 on its own). Otherwise it draws random
        // questions until isQuestionUseless accepts one.
        if (isHardMode) {
            if (countActive(tiles) < 4 || countActive(targets) < 4) {
                // The guess is the first remaining card in shuffled id order.
                for (int i = 0; i < targets.length; i++) {
                    if (targets[targets[i].id].selected) {
                        targetIndex = targets[i].id;
                        break;
                    }
                }
                isPending = true;
            } else {
                do {
                    // Math.abs of nextInt() % n lies in 0..n-1. The column is drawn from
                    // 1..length-1, so the back entry at the end of each row is never asked; with
                    // rows of 4 entries the column is 1, 2 or 3.
                    targetRow = (byte)Math.abs(random.nextInt() % screen.menuTable.length);
                    targetCol = (byte)(Math.abs(random.nextInt() % (screen.menuTable[targetRow].length - 1)) + 1);
                } while (isQuestionUseless());
            }
        } else if (countActive(tiles) < 3 || countActive(targets) < 2) {
            for (int i = 0; i < targets.length; i++) {
                if (targets[targets[i].id].selected) {
                    targetIndex = targets[i].id;
                    break;
                }
            }
            isPending = true;
        } else {
            do {
                targetRow = (byte)Math.abs(random.nextInt() % screen.menuTable.length);
                targetCol = (byte)(Math.abs(random.nextInt() % (screen.menuTable[targetRow].length - 1)) + 1);
            } while (isQuestionUseless());
        }
    }

    public final boolean isQuestionUseless() {
        // Hard mode rejects only questions already in the log, whatever the answer. Easy mode
        // keeps a question only if it splits the remaining cards: with 5 cards left, 2 having the
        // feature is kept, while 0 or 5 is redrawn.
        if (isHardMode) {
            for (int i = 0; i <= moveCount; i++) {
                int tileIndex;
                if ((tileIndex = Math.abs(moveHistory[i] / 10)) == targetRow && Math.abs(moveHistory[i]) - tileIndex * 10 == targetCol) {
                    return true;
                }
            }
            return false;
        } else {
            // Here tileIndex counts the remaining cards and valid counts those that have the
            // feature.
            int tileIndex = 0;
            int valid = 0;
            for (int i = 0; i < targets.length; i++) {
                if (targets[targets[i].id].selected) {
                    tileIndex++;
                    if (targets[targets[i].id].pattern[targetRow][targetCol - 1]) {
                        valid++;
                    }
                }
            }
            if (tileIndex != valid && valid != 0) {
                return false;
            }
            return true;
        }
    }

    public final void addMatchingMoves() {
        // Scans the log for yes entries (positive values) in rows 3 to 5 and 8 upward, except the
        // listed values. When a later yes falls in the same row, addSetMoves logs that row's range
        // as no answers: yes to 32 and then 34 adds -31, -33, -35 and -36.
        for (int i = 0; i <= moveCount; i++) {
            byte move;
            if (((move = moveHistory[i]) > 30 && move < 60) || move > 80) {
                if (move != 37 && move != 38 && move != 41 && move != 51 && move != 81 && move != 82) {
                    byte group = (byte)(move / 10);
                    for (int j = i + 1; j <= moveCount; j++) {
                        if (moveHistory[j] / 10 == group) {
                            addSetMoves(group);
                        }
                    }
                }
            }
        }
    }

    public final void addSetMoves(int index) {
        // Rows 3, 4, 5, 8 and 9 each have a fixed column range; any other row adds nothing.
        int base = index * 10;
        int start = 0;
        int end = 0;
        switch (index) {
            case 3: start = 1; end = 6; break;
            case 4: start = 2; end = 6; break;
            case 5: start = 2; end = 6; break;
            case 8: start = 3; end = 7; break;
            case 9: start = 1; end = 3; break;
        }
        if (start > 0) {
            for (int i = start; i <= end; i++) {
                addMove(base + i);
            }
        }
    }

    public static void addMove(int move) {
        // Skips a cell already logged with either sign, and otherwise appends it negated, as a no.
        for (int i = 0; i <= moveCount; i++) {
            if (moveHistory[i] == move || moveHistory[i] == -move) {
                return;
            }
        }
        moveCount++;
        moveHistory[moveCount] = (byte)-move;
    }

    public final boolean isAnswerLie() {
        // True when the player's answer differs from the truth about the player's own hidden card
        // or cards: for a guess, whether the guessed id is currentTile (or partnerTile in hard
        // mode); for a question, whether that card has the feature.
        if (isHardMode) {
            if (isPending) {
                if ((currentTile.id == targetIndex || partnerTile.id == targetIndex) != CardGameScreen.playerAnswer) {
                    return true;
                }
                return false;
            }
            if ((tiles[currentTile.id].pattern[targetRow][targetCol - 1] || tiles[partnerTile.id].pattern[targetRow][targetCol - 1]) != CardGameScreen.playerAnswer) {
                return true;
            }
            return false;
        } else if (isPending) {
            if (CardGameScreen.playerAnswer) {
                if (currentTile.id != targetIndex) {
                    return true;
                }
                return false;
            } else if (currentTile.id == targetIndex) {
                return true;
            }
            return false;
        } else if (tiles[currentTile.id].pattern[targetRow][targetCol - 1] != CardGameScreen.playerAnswer) {
            return true;
        }
        return false;
    }

    public final void initGame() {
        // Creates both boards with each id equal to its position; resetBoard then shuffles the ids
        // and deals the first round.
        failCount = 0;
        hitCount = 0;
        tiles = new Card[24];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Card((byte)i);
        }
        targets = new Card[24];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new Card((byte)i);
        }
        resetBoard();
    }

    public final void resetBoard() {
        // Deals a new round: both counters go back to x24, every card returns to both boards, the
        // ids are shuffled, and the hidden cards are drawn.
        screen.p1Digits[0] = 'x';
        screen.p1Digits[1] = '2';
        screen.p1Digits[2] = '4';
        screen.p2Digits[0] = 'x';
        screen.p2Digits[1] = '2';
        screen.p2Digits[2] = '4';
        CardGameScreen.lastTimes = new long[24];
        showHints = false;
        isConfirmed = false;
        screen.bounceY = 80;
        screen.slideX = 0;
        screen.slideY = 0;
        cursorBase = 0;
        cursorIndex = 0;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].selected = true;
            targets[i].selected = true;
        }
        // Each position swaps its id with a random one, so every id 0 to 23 stays present exactly
        // once.
        for (int i = 0; i < tiles.length; i++) {
            byte temp = tiles[i].id;
            int swapIndex = Math.abs(random.nextInt() % tiles.length);
            tiles[i].id = tiles[swapIndex].id;
            tiles[swapIndex].id = temp;
        }
        for (int i = 0; i < targets.length; i++) {
            byte temp = targets[i].id;
            int swapIndex = Math.abs(random.nextInt() % targets.length);
            targets[i].id = targets[swapIndex].id;
            targets[swapIndex].id = temp;
        }
        // The player's card and the rival's card must differ; hard mode also draws a second card
        // for each side, giving four distinct ids.
        currentTile = tiles[Math.abs(random.nextInt() % tiles.length)];
        do {
            targetTile = targets[Math.abs(random.nextInt() % tiles.length)];
        } while (currentTile.id == targetTile.id);
        if (isHardMode) {
            do {
                partnerTile = tiles[Math.abs(random.nextInt() % tiles.length)];
            } while (partnerTile.id == targetTile.id || partnerTile.id == currentTile.id);
            do {
                extraTile = targets[Math.abs(random.nextInt() % tiles.length)];
            } while (extraTile.id == targetTile.id || extraTile.id == currentTile.id || extraTile.id == partnerTile.id);
            // A fresh 40-entry log; moveCount -1 marks it as empty.
            moveHistory = new byte[40];
            moveCount = -1;
            isLocked = false;
            hasSelectedTile = false;
            selectedTile = -1;
            lockedTile = -1;
        }
    }

    // Asset 6: the engine's unlock flags at their start values, before a save is read
    public static void initResources() {
        unlockFlags = new boolean[]{false, false, false};
    }

    public final void loadSaveData() {
        // The record is one UTF string: a language digit, then '0' or '1' for each unlock flag, so
        // "1101" gives language 1 and flags true, false, true. A malformed record keeps whatever
        // was parsed before the failure.
        DataInputStream saveStream = SaveStore.readStore("BD_QuienEsQuien");
        unlockFlags = new boolean[]{false, false, false};
        if (saveStream == null) {
            hasSave = false;
            return;
        }
        hasSave = true;
        try {
            String data = saveStream.readUTF();
            language = (byte)Integer.parseInt(data.substring(0, 1));
            if (data.charAt(1) == '1') {
                unlockFlags[0] = true;
            }
            if (data.charAt(2) == '1') {
                unlockFlags[1] = true;
            }
            if (data.charAt(3) == '1') {
                unlockFlags[2] = true;
            }
        } catch (Exception ignored) {
        }
        updateUnlockFlags();
    }

    // writeStore replaces the old record once the new one is stored
    public static void saveData() {
        // Builds the four-character string that loadSaveData reads: language 2 with flags false,
        // true, true is stored as "2011".
        try {
            char[] data = new char[]{'0', '0', '0', '0'};
            String digit = String.valueOf(language);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            data[0] = digit.charAt(0);
            if (unlockFlags[0]) {
                data[1] = '1';
            }
            if (unlockFlags[1]) {
                data[2] = '1';
            }
            if (unlockFlags[2]) {
                data[3] = '1';
            }
            out.writeUTF(String.valueOf(data));
            SaveStore.writeStore("BD_QuienEsQuien", buffer);
        } catch (Exception ignored) {
        }
    }

    public final boolean receiveCommand(byte[] expected) {
        // Polls the link without blocking. A message is applied by its type whether or not it was
        // expected, then acknowledged with type 6, and the result tells whether its type was in
        // expected, so callers keep polling each frame until it is.
        if (!link.receive(false)) {
            if (link.getErrorCode() != -1) {
                state = 30;
                linkState = 2;
            }
            return false;
        }
        byte[] msg = link.receiveBuffer;
        switch (msg[0]) {
            case 1:
                if (msg[1] == 1) {
                    CardGameScreen.rivalAnswer = true;
                } else {
                    CardGameScreen.rivalAnswer = false;
                }
                break;
            case 2:
                // Type 2 mirrors the peer's toggle of a position on its own board onto this side's
                // targets, updating the p1 counter.
                targets[msg[1]].selected = !targets[msg[1]].selected;
                if (targets[msg[1]].selected) {
                    CardGameScreen.incrementDigits(screen.p1Digits);
                } else {
                    CardGameScreen.decrementDigits(screen.p1Digits);
                }
                CardGameScreen.lastTimes[msg[1]] = System.currentTimeMillis();
                break;
            // The peer sends its 0-based colCursor, and adding 1 gives the 1-based targetCol used
            // elsewhere.
            case 3:
                targetRow = msg[1];
                targetCol = msg[2];
                targetCol++;
                break;
            case 4:
                isPending = true;
                targetIndex = msg[1];
                break;
            case 5:
                // Match setup from the host, laid out as [5, hard, length, host card, host
                // partner]; the joining side draws its own hidden card or cards while avoiding the
                // host's ids.
                if (msg[1] == 0) {
                    selectedValue = msg[2];
                    do {
                        currentTile = tiles[Math.abs(random.nextInt() % tiles.length)];
                    } while (currentTile.id == msg[3]);
                } else {
                    isHardMode = true;
                    selectedValue = msg[2];
                    do {
                        currentTile = tiles[Math.abs(random.nextInt() % tiles.length)];
                    } while (currentTile.id == msg[3] || currentTile.id == msg[4]);
                    do {
                        partnerTile = tiles[Math.abs(random.nextInt() % tiles.length)];
                    } while (partnerTile.id == msg[3] || partnerTile.id == msg[4] || partnerTile.id == currentTile.id);
                }
                break;
            case 7:
                resetTurn();
                break;
            case 8:
                isConfirmed = true;
                if (msg[1] == 1) {
                    CardGameScreen.rivalAnswer = true;
                } else {
                    CardGameScreen.rivalAnswer = false;
                }
                break;
            // The peer quit: switches to the error screen without acknowledging.
            case 10:
                state = 30;
                linkState = 2;
                return false;
            case 11:
                isLocked = true;
                lockedTile = msg[1];
                break;
            case 6: // a late acknowledgement: acknowledged no further
                return false;
        }
        link.send(new byte[]{6});
        boolean match = false;
        for (int i = 0; i < expected.length; i++) {
            match = match || expected[i] == msg[0];
        }
        return match;
    }

    public final boolean receiveCommand(byte command) {
        return receiveCommand(new byte[]{command});
    }

    // Resends the message until the peer answers with an acknowledgement (type 6)
    public final void sendMessage(byte msgType) {
        byte[] msg = null;
        boolean isAck = false;
        // Blocks: after sending, it waits in receive(true) until a reply arrives. An
        // acknowledgement ends the loop, while any other reply is not dispatched and the message
        // is built and sent again; a link error moves to the error screen instead.
        while (!isAck) {
            switch (msgType) {
                case 1:
                    msg = new byte[2];
                    if (CardGameScreen.playerAnswer) {
                        msg[1] = 1;
                    } else {
                        msg[1] = 0;
                    }
                    break;
                case 2:
                    msg = new byte[2];
                    // Type 2 carries the board position, and type 4 the id of the card at that
                    // position.
                    msg[1] = cursorIndex;
                    break;
                case 3:
                    msg = new byte[3];
                    msg[1] = rowCursor;
                    msg[2] = colCursor;
                    break;
                case 4:
                    msg = new byte[2];
                    msg[1] = tiles[cursorIndex].id;
                    break;
                case 5:
                    msg = new byte[3];
                    msg[1] = selectedValue;
                    msg[2] = currentTile.id;
                    break;
                case 6:
                    msg = new byte[1];
                    break;
                case 7:
                    msg = new byte[1];
                    break;
                case 8:
                    msg = new byte[2];
                    if (CardGameScreen.playerAnswer) {
                        msg[1] = 1;
                    } else {
                        msg[1] = 0;
                    }
                    break;
                case 9:
                    msg = new byte[1];
                    break;
                case 10:
                    msg = new byte[1];
                    break;
                case 11:
                    msg = new byte[2];
                    msg[1] = selectedTile;
                    break;
            }
            msg[0] = msgType;
            link.send(msg);
            while (!link.receive(true)) {
                if (link.getErrorCode() != -1) {
                    state = 30;
                    linkState = 2;
                    return;
                }
            }
            if ((msg = link.receiveBuffer)[0] == 6) {
                isAck = true;
            }
        }
    }

    public final void sendQuit() {
        // Sent once without waiting for an acknowledgement; the peer's receiveCommand turns it
        // into its error screen.
        link.send(new byte[]{10});
    }

    public final void sendMatchSetup(boolean advanced) {
        // Layout read by the peer's receiveCommand type 5: [5, 1 for hard or 0, selectedValue,
        // currentTile.id, then partnerTile.id in hard mode]. It is sent without waiting, and the
        // type 6 case of a later receiveCommand absorbs the acknowledgement.
        byte[] turnData = null;
        if (advanced) {
            turnData = new byte[5];
            turnData[0] = 5;
            turnData[1] = 1;
            turnData[2] = selectedValue;
            turnData[3] = currentTile.id;
            turnData[4] = partnerTile.id;
        } else {
            turnData = new byte[4];
            turnData[0] = 5;
            turnData[1] = 0;
            turnData[2] = selectedValue;
            turnData[3] = currentTile.id;
        }
        link.send(turnData);
    }

    public static void leaveMatch() {
        // Reloads asset set 95 and, if the tune is playing, has updateMusic switch back to the
        // main tune.
        screen.loadAssetsWithProgress(new byte[]{95});
        if (musicState == 1) {
            musicState = 3;
        }
    }

    public static void loadMatch(boolean advanced) {
        // Builds the asset list for a match: 35 fixed ids, 2 more in hard mode, then 10 at the
        // last index, giving 36 or 38 bytes. It then switches to the gameplay tune if music is
        // playing.
        byte[] boardData = null;
        int offset = 0;
        if (advanced) {
            boardData = new byte[38];
        } else {
            boardData = new byte[36];
        }
        boardData[offset++] = 94;
        boardData[offset++] = 91;
        boardData[offset++] = 20;
        boardData[offset++] = 21;
        boardData[offset++] = 22;
        boardData[offset++] = 23;
        boardData[offset++] = 24;
        boardData[offset++] = 25;
        boardData[offset++] = 26;
        boardData[offset++] = 27;
        boardData[offset++] = 28;
        boardData[offset++] = 29;
        boardData[offset++] = 30;
        boardData[offset++] = 31;
        boardData[offset++] = 32;
        boardData[offset++] = 33;
        boardData[offset++] = 34;
        boardData[offset++] = 35;
        boardData[offset++] = 36;
        boardData[offset++] = 37;
        boardData[offset++] = 38;
        boardData[offset++] = 39;
        boardData[offset++] = 40;
        boardData[offset++] = 41;
        boardData[offset++] = 42;
        boardData[offset++] = 43;
        boardData[offset++] = 90;
        boardData[offset++] = 92;
        boardData[offset++] = 16;
        boardData[offset++] = 18;
        boardData[offset++] = 89;
        boardData[offset++] = 88;
        boardData[offset++] = 15;
        boardData[offset++] = 17;
        boardData[offset++] = 87;
        if (advanced) {
            boardData[offset++] = 7;
            boardData[offset++] = 8;
        }
        boardData[offset] = 10;
        screen.loadAssetsWithProgress(boardData);
        if (musicState == 1) {
            musicState = 4;
        }
    }
}
