/*
 * Draws every screen of a 240x320 card-guessing game and turns key presses into small internal key
 * codes for the game engine. Assets load by numeric id through loadAsset, either silently or
 * behind a progress screen, and some ids rely on others having run first: the banner (id 4) comes
 * before the card images (94) and the font (96). paint reads the engine's static state, subState
 * and mode and hands off to helpers that build frames, lists, text boxes and the board from shared
 * static layout fields and decaying animation offsets. Language and menu text come from line-based
 * files split into '#'-terminated sections. Split list text is cached in static arrays that
 * resetWrapping must clear when the list changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All layout math assumes a fixed 240x320 screen, with 120,160 used as the centre throughout.
 */
public final class CardGameScreen extends Canvas {

	/**
	 * Internal code of the last key pressed and not yet consumed by checkKey; -1 means none.
	 * keyPressed writes it and checkKey may clear it.
	 */
	public static byte pendingKey;
	/**
	 * Copy of pendingKey that checkKey never clears, so drawList can still tell whether the last
	 * move was code 8 or code 2 when it shifts its scroll window.
	 */
	public static int lastKey;

	/**
	 * Loading progress in hundredths of a percent, 0 to 10000, written by loadAssetsWithProgress
	 * and read by drawLoading.
	 */
	private static int progress;
	public static GameEngine engine;

	/**
	 * Board spacing derived in loadCardImages; the offsets are half a card so animations centre on
	 * each card.
	 */
	public static byte cardGapX = 0;
	public static byte cardGapY = 0;
	public static byte cardOffsetX = 0;
	public static byte cardOffsetY = 0;
	/**
	 * Centre of the top banner, used to anchor banner text; set in loadBannerImages.
	 */
	public static short bannerOffsetX = 0;
	public static byte bannerOffsetY = 0;
	/**
	 * When true, the pause screen (state 16) repaints the board once under its list and then
	 * clears the flag.
	 */
	public static boolean needsRedraw = false;

	/**
	 * Question groups from the menu file: row i holds a heading at column 0 followed by entries of
	 * the form text;extra, and screens show the part before the semicolon.
	 */
	public String[][] menuTable;
	public String[] menuOptions;

	/**
	 * Picks the side of a yes/no row: false selects noYesLines[0], true selects noYesLines[1].
	 */
	public static boolean rivalAnswer;
	public static boolean playerAnswer;

	/**
	 * Text sections filled by loadLanguage in file order.
	 */
	public String[] pauseMenuLines;
	public String[] onOffLines;
	public String helpText;
	public String aboutText;
	public String[] mainMenuLines;
	public String[] playMenuLines;
	public String[] optionsMenuLines;
	public String[] languageLines;
	public String[] modeLines;
	public String[] seriesLines;
	public String[] tutorialLines;
	public String[] advancedTutorialLines;

	public String backLabel;
	public String cancelLabel;
	public String[] stageLines;
	public String[] endLines;
	public String[] hintLines;
	public String[] ruleLines;
	public String[] noYesLines;
	public String[] joinHostLines;
	public String[] choiceLines;
	public String[] guessLines;

	public ResourceLoader resources = new ResourceLoader();
	public BitmapFont font;
	public BitmapFont largeFont;
	/**
	 * First line of the scrolled text box; drawTextBox returns the clamped value and paint stores
	 * it back each frame.
	 */
	public byte scrollOffset;
	/**
	 * First visible row of the current list; drawList returns the adjusted value each frame and
	 * resetCursor sets it back to 0.
	 */
	public byte cursor;
	/**
	 * One animation per card id, indexed 0..23 in the same order initCards names the cards; filled
	 * by asset ids 20 to 43.
	 */
	public Animation[] characters;

	/**
	 * Pixel offsets that shrink toward zero each frame: slide for board scrolling, bounce for the
	 * card slot, fall for the title image. Setting one starts the matching ease-out.
	 */
	public byte slideX;
	public byte slideY;
	public byte bounceY;
	public byte fallY;

	public Animation currentCharacter;
	public Animation arrowAnim;

	/**
	 * Frame counter for the blinking hint in modes 21, 37 and 51; counts down from 13 and restarts
	 * after passing 0.
	 */
	public byte blinkTimer = 0;
	/**
	 * Per-target start times for the token animation in drawTable; needs at least 24 entries and
	 * is not set in this class.
	 */
	public static long[] lastTimes;

	/**
	 * Position and size of the large list panel, set in loadBannerImages so the panel leaves two
	 * banner heights free at top and bottom.
	 */
	public static byte wrapX;
	public static byte wrapY;
	public static short panelWidth;
	public static short panelHeight;
	public static byte panelPadding;
	/**
	 * Marquee state for the highlighted list row: textOffset is the first visible character and
	 * maxChars the window width in characters computed by loadFontMetrics.
	 */
	public static int textOffset;
	public static int maxChars;

	/**
	 * scrollTimer paces the marquee in textSlice; dotTimer drives the animated dots of dotsSuffix.
	 */
	public static byte scrollTimer;
	public static byte dotTimer;

	public Image logoImage;
	public Image titleImage;
	public Image cardBackImage;
	public Image cardHiddenImage;
	public Image cardSlotImage;
	public Image tableImage;
	public Image tableTileImage;
	public Image cpuImage;
	public Image backgroundTile;
	public Image alphaMask;
	public Image hitImage;
	public Image hitCpuImage;
	public Image bannerImage;
	public Image selectTile;
	public Image smallCardImage;
	public Image hasbroLogo;

	public Image miniIconOne;
	public Image miniIconTwo;

	public Image popupImage;
	public Image popupImageAlt;
	public Image popupLoadingImage;

	/**
	 * Chosen once in the constructor; selects one of two colour variants for card backs, covers,
	 * banner, table and falling token. The table and token use the variant opposite to the card
	 * backs.
	 */
	public static boolean isBlue;

	/**
	 * Pixel width of the sample string "x 24" in the menu font; drawDialog uses it to space the
	 * counters in the banner.
	 */
	public int textWidth;

	/**
	 * Three-character decimal counters drawn in the banner, changed through incrementDigits and
	 * decrementDigits.
	 */
	public char[] p1Digits = new char[3];
	public char[] p2Digits = new char[3];

	/**
	 * Cache of list text split by wrapLines: the short parts, and for text;full entries the part
	 * after the semicolon. Filled once and reused until resetWrapping clears it.
	 */
	public static String[] wrappedLines;
	public static String[] wrappedFullLines;

	/**
	 * Starts with no key pending (both key fields -1), stores the engine in the static field that
	 * drawing and loading code reads, switches to full-screen mode and picks the colour variant.
	 */
	public CardGameScreen(GameEngine engine) {
		pendingKey = -1;
		lastKey = -1;
		CardGameScreen.engine = engine;
		setFullScreenMode(true);
		isBlue = engine.random.nextInt() > 0;
	}

	/**
	 * Loads each asset id in order without updating the screen; see loadAsset for the ids.
	 */
	public final void loadAssets(byte[] data) {
		for(int i=0; i<data.length; i++) {
			loadAsset(data[i]);
		}
	}

	/**
	 * Shows the loading screen while assets load: state switches to 5 so paint draws the progress
	 * bar, and a synchronous repaint follows each asset. With 3 ids the step is 3333, so progress
	 * ends at 9999 and shows 99%. An empty array divides by zero, and the saved state is put back
	 * only after the loop completes, so an exception from a load leaves state at 5.
	 */
	public final void loadAssetsWithProgress(byte[] data) {
		int step = 10000 / data.length;
		byte savedState = GameEngine.state;
		GameEngine.state = 5;
		progress = 0;
		for(int i=0; i<data.length; i++) {
			loadAsset(data[i]);
			progress += step;
			// serviceRepaints blocks until the queued paint has run, so the bar moves between
			// loads and not only at the end.
			repaint();
			serviceRepaints();
		}
		GameEngine.state = savedState;
	}

	/**
	 * Needs bannerImage already loaded (asset 4), because the vertical gap subtracts the top and
	 * bottom banner heights.
	 */
	private void loadCardImages() {
		if(isBlue) {
			cardBackImage = resources.loadImage("fondocartaazul.png");
			miniIconTwo = resources.loadImage("miniroja.png");
			miniIconOne = resources.loadImage("miniazul.png");
		} else {
			cardBackImage = resources.loadImage("fondocartarojo.png");
			miniIconTwo = resources.loadImage("miniazul.png");
			miniIconOne = resources.loadImage("miniroja.png");
		}
		cardSlotImage = resources.loadImage("cartanuestra.png");

		// Lays out a 3x3 window of cards with four equal gaps around three cards. Example with a
		// 60x70 card and 30 px banners: gapX = (240-180)/4 = 15, usable height 260, gapY =
		// (260-210)/4 = 12. Cards too big for the space give zero or negative gaps, which are
		// clamped to 1 below.
		int totalHeight = 320 - bannerImage.getHeight() - bannerImage.getHeight();
		cardGapX = (byte) ((240 - cardBackImage.getWidth() * 3) / 4);
		cardGapY = (byte) ((totalHeight - cardBackImage.getHeight() * 3) / 4);
		cardOffsetX = (byte) (cardBackImage.getWidth() >> 1);
		cardOffsetY = (byte) (cardBackImage.getHeight() >> 1);

		if(cardGapY < 1) cardGapY = 1;
		if(cardGapX < 1) cardGapX = 1;
	}

	private void loadCoverImages() {
		if(isBlue) {
			cardHiddenImage = resources.loadImage("tapadaazul.png");
		} else {
			cardHiddenImage = resources.loadImage("tapadarojo.png");
		}
	}

	/**
	 * Names the 24 card entries by index and gives each a pattern of ten flag groups of sizes 2,
	 * 2, 2, 8, 6, 6, 2, 2, 7 and 3. The array must hold 24 non-null Card objects; asset ids 88 and
	 * 89 run this on engine.targets and engine.tiles.
	 */
	private static void initCards(Card[] cards) {
		cards[0].name = "Anita";
		cards[0].pattern = new boolean[][] {
			{false,true}, {true,false}, {false,true},
			{false,true,false,false,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,true,false,false,false,false},
			{false,false,false}
		};

		cards[1].name = "Anne";
		cards[1].pattern = new boolean[][] {
			{false,true}, {true,false}, {false,true},
			{false,false,false,false,false,true,true,false},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,false,false,false,false,true},
			{false,true,true}
		};

		cards[2].name = "Bernard";
		cards[2].pattern = new boolean[][] {
			{true,false}, {false,true}, {true,false},
			{false,false,false,true,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {true,false},
			{true,false,false,false,true,false,false},
			{true,false,false}
		};

		cards[3].name = "Carmen";
		cards[3].pattern = new boolean[][] {
			{false,true}, {false,true}, {true,false},
			{false,false,false,true,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,false,false,true,false,false},
			{false,false,false}
		};

		cards[4].name = "Charles";
		cards[4].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{true,false,false,false,false,false,false,false},
			{true,false,false,false,false,true},
			{false,false,false,false,false,false},
			{false,true}, {true,false},
			{false,true,false,false,false,false,true},
			{false,true,false}
		};

		cards[5].name = "Daniel";
		cards[5].pattern = new boolean[][] {
			{true,false}, {true,false}, {false,true},
			{true,false,false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{true,false,false,true,false,false,false},
			{false,true,false}
		};

		cards[6].name = "Eric";
		cards[6].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{false,true,false,false,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{true,false}, {false,true},
			{false,true,true,false,false,false,false},
			{true,false,false}
		};

		cards[7].name = "Frank";
		cards[7].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{false,false,true,false,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{true,false}, {true,false},
			{false,true,false,true,false,false,false},
			{true,false,false}
		};

		cards[8].name = "Hans";
		cards[8].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{false,true,false,false,false,false,true,false},
			{true,true,false,false,false,false},
			{false,false,false,false,false,false},
			{true,false}, {false,true},
			{false,true,true,false,false,false,false},
			{false,false,false}
		};

		cards[9].name = "Herman";
		cards[9].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{true,false,false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {true,false},
			{true,false,false,false,false,true,false},
			{false,false,false}
		};

		cards[10].name = "Isabelle";
		cards[10].pattern = new boolean[][] {
			{false,true}, {true,false}, {true,false},
			{false,false,false,false,true,false,true,false},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,false,false,false,true,false},
			{false,false,false}
		};

		cards[11].name = "Joe";
		cards[11].pattern = new boolean[][] {
			{true,false}, {true,false}, {false,true},
			{false,true,false,false,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{true,false}, {false,true},
			{false,true,true,false,false,false,false},
			{false,false,false}
		};

		cards[12].name = "Katrin";
		cards[12].pattern = new boolean[][] {
			{false,true}, {true,false}, {true,false},
			{false,false,false,true,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,false,false,true,false,false},
			{false,false,true}
		};

		cards[13].name = "Lucas";
		cards[13].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{false,true,false,false,false,false,true,false},
			{true,true,false,false,false,false},
			{true,true,false,false,false,false},
			{false,true}, {false,true},
			{false,true,true,false,false,false,false},
			{false,false,false}
		};

		cards[14].name = "Maria";
		cards[14].pattern = new boolean[][] {
			{false,true}, {true,false}, {true,false},
			{false,false,false,true,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,false,false,true,false,false},
			{true,false,true}
		};

		cards[15].name = "Max";
		cards[15].pattern = new boolean[][] {
			{true,false}, {false,true}, {true,false},
			{false,false,true,false,false,false,true,false},
			{false,false,false,false,false,false},
			{true,false,true,false,false,false},
			{true,false}, {false,true},
			{true,false,false,true,false,false,false},
			{false,false,false}
		};

		cards[16].name = "Paul";
		cards[16].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{false,false,false,false,false,true,false,true},
			{false,false,false,false,false,false},
			{true,false,false,false,false,true},
			{false,true}, {false,true},
			{false,true,false,true,false,false,false},
			{false,true,false}
		};

		cards[17].name = "Phillippe";
		cards[17].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{true,false,false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{true,false,false,false,true,false},
			{false,true}, {false,true},
			{true,false,false,false,false,true,false},
			{false,false,false}
		};

		cards[18].name = "Roger";
		cards[18].pattern = new boolean[][] {
			{true,false}, {false,true}, {true,false},
			{true,false,false,false,false,false,false,false},
			{true,false,false,true,false,false},
			{true,false,false,true,false,false},
			{false,true}, {false,true},
			{false,true,false,false,true,false,false},
			{false,false,false}
		};

		cards[19].name = "Sarah";
		cards[19].pattern = new boolean[][] {
			{false,true}, {true,false}, {true,false},
			{false,true,false,false,false,false,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,true,false,false,false,false},
			{true,true,true}
		};

		cards[20].name = "Sophie";
		cards[20].pattern = new boolean[][] {
			{false,true}, {false,true}, {true,false},
			{false,false,true,false,false,false,true,false},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{true,false}, {true,false},
			{false,true,false,true,false,false,false},
			{false,true,false}
		};

		cards[21].name = "Stephen";
		cards[21].pattern = new boolean[][] {
			{true,false}, {true,false}, {false,true},
			{false,false,false,false,true,false,false,true},
			{true,false,false,false,true,false},
			{false,false,false,false,false,false},
			{false,true}, {false,true},
			{false,true,false,false,false,true,false},
			{false,false,false}
		};

		cards[22].name = "Theo";
		cards[22].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{false,false,true,false,false,false,true,false},
			{true,false,true,false,false,false},
			{false,false,false,false,false,false},
			{true,false}, {true,false},
			{true,false,false,true,false,false,false},
			{false,false,false}
		};

		cards[23].name = "Victor";
		cards[23].pattern = new boolean[][] {
			{true,false}, {true,false}, {true,false},
			{false,false,false,false,false,true,false,true},
			{false,false,false,false,false,false},
			{false,false,false,false,false,false},
			{true,false}, {true,false},
			{false,true,false,false,false,false,true},
			{false,false,false}
		};
	}

	/**
	 * Sets the banner and, from its height, the big list panel. With a 30 px banner, wrapY is 60
	 * and panelHeight is 320-120 = 200. Must run before the font metrics (asset 96), which measure
	 * text against panelWidth.
	 */
	private void loadBannerImages() {
		if(isBlue) {
			bannerImage = resources.loadImage("bannerarribaazul.png");
		} else {
			bannerImage = resources.loadImage("bannerarribarojo.png");
		}

		bannerOffsetX = (short) (bannerImage.getWidth() / 2);
		bannerOffsetY = (byte) (bannerImage.getHeight() / 2);
		wrapX = 10;
		wrapY = (byte) (bannerImage.getHeight() << 1);
		panelWidth = (short) 220;
		panelHeight = (short) (320 - (wrapY << 1));
		panelPadding = 10;
	}

	/**
	 * Runs on every request for asset 15; unlike most image assets it has no null guard, so the
	 * image is loaded again each time.
	 */
	private void loadTableImage() {
		if(isBlue) {
			tableImage = resources.loadImage("tablerocpurojo.png");
		} else {
			tableImage = resources.loadImage("tablerocpuazul.png");
		}
	}

	private void loadCharacterAnim() {
		if(isBlue) {
			currentCharacter = new Animation(resources.loadAnimationData("ficha_cae_rojo.lqa"));
		} else {
			currentCharacter = new Animation(resources.loadAnimationData("ficha_cae_azul.lqa"));
		}
	}

	/**
	 * Loads or sets up one asset by id. Most image ids check for null first, so repeating them is
	 * harmless, but ids 15, 19, 95 and 21 to 43 load again on every call, and 6, 11, 88, 89, 90,
	 * 92, 97 and 98 rerun their setup. Id 12 and any unlisted id do nothing.
	 */
	private void loadAsset(byte assetId) {
		switch(assetId)
		{
			case 1:
				if(selectTile == null)
				selectTile = resources.loadImage("tileseleccion.png");
				break;
			case 2:
				if(arrowAnim == null)
				arrowAnim = new Animation(resources.loadAnimationData("flechitas.lqa"));
				break;
			case 3:
				if(popupImage == null)
				popupImage = resources.loadImage("popup.png");
				break;
			case 4:
				if(bannerImage == null)
				loadBannerImages();
				break;
			case 5:
				if(popupLoadingImage == null)
				popupLoadingImage = resources.loadImage("popuploading.png");
				break;
			case 6:
				GameEngine.initResources();
				break;
			case 7:
				if(hitImage == null)
				hitImage = resources.loadImage("acierto.png");
				break;
			case 8:
				if(hitCpuImage == null)
				hitCpuImage = resources.loadImage("aciertocpu.png");
				break;
			case 9:
				if(popupImageAlt == null)
				popupImageAlt = resources.loadImage("popup2.png");
				break;
			case 10:
				if(smallCardImage == null)
				smallCardImage = resources.loadImage("tarjetita.png");
				break;
			case 11:
				// Creates a new sound player and loads four tunes; the returned handles are
				// narrowed to byte for the engine's static fields.
				GameEngine.sounds = new SoundPlayer();
				GameEngine.gameplayTune = (byte) GameEngine.sounds.load(resources.loadBytes("gameplay.mid"), 0);
				GameEngine.mainTune = (byte) GameEngine.sounds.load(resources.loadBytes("main.mid"), 0);
				GameEngine.goodTune = (byte) GameEngine.sounds.load(resources.loadBytes("good.mid"), 0);
				GameEngine.badTune = (byte) GameEngine.sounds.load(resources.loadBytes("bad.mid"), 0);
				break;
			case 12:
				break;
			case 13:
				if(alphaMask == null)
				alphaMask = resources.loadImage("alpha.png");
				break;
			case 14:
				if(backgroundTile == null)
				backgroundTile = resources.loadImage("tilefondo.png");
				break;
			case 15:
				loadTableImage();
				break;
			case 16:
				if(currentCharacter == null)
				loadCharacterAnim();
				break;
			case 17:
				if(tableTileImage == null)
				tableTileImage = resources.loadImage("tilemesa.png");
				break;
			case 18:
				if(cpuImage == null)
				cpuImage = resources.loadImage("cpu.png");
				break;
			case 19:
				hasbroLogo = resources.loadImage("logohasbro.png");
				break;
			// Creates the 24-slot animation array; ids 21 to 43 write into it and fail with a null
			// array if this id has not run first.
			case 20:
				if(characters == null) {
					characters = new Animation[24];
					characters[0] = new Animation(resources.loadAnimationData("anita.lqa"));
				}
				break;
			case 21:
				characters[1] = new Animation(resources.loadAnimationData("anne.lqa"));
				break;
			case 22:
				characters[2] = new Animation(resources.loadAnimationData("bernard.lqa"));
				break;
			case 23:
				characters[3] = new Animation(resources.loadAnimationData("carmen.lqa"));
				break;
			case 24:
				characters[4] = new Animation(resources.loadAnimationData("charles.lqa"));
				break;
			case 25:
				characters[5] = new Animation(resources.loadAnimationData("daniel.lqa"));
				break;
			case 26:
				characters[6] = new Animation(resources.loadAnimationData("eric.lqa"));
				break;
			case 27:
				characters[7] = new Animation(resources.loadAnimationData("frank.lqa"));
				break;
			case 28:
				characters[8] = new Animation(resources.loadAnimationData("hans.lqa"));
				break;
			case 29:
				characters[9] = new Animation(resources.loadAnimationData("hernan.lqa"));
				break;
			case 30:
				characters[10] = new Animation(resources.loadAnimationData("isabelle.lqa"));
				break;
			case 31:
				characters[11] = new Animation(resources.loadAnimationData("joe.lqa"));
				break;
			case 32:
				characters[12] = new Animation(resources.loadAnimationData("katrin.lqa"));
				break;
			case 33:
				characters[13] = new Animation(resources.loadAnimationData("lucas.lqa"));
				break;
			case 34:
				characters[14] = new Animation(resources.loadAnimationData("maria.lqa"));
				break;
			case 35:
				characters[15] = new Animation(resources.loadAnimationData("max.lqa"));
				break;
			case 36:
				characters[16] = new Animation(resources.loadAnimationData("paul.lqa"));
				break;
			case 37:
				characters[17] = new Animation(resources.loadAnimationData("phillippe.lqa"));
				break;
			case 38:
				characters[18] = new Animation(resources.loadAnimationData("roger.lqa"));
				break;
			case 39:
				characters[19] = new Animation(resources.loadAnimationData("sarah.lqa"));
				break;
			case 40:
				characters[20] = new Animation(resources.loadAnimationData("sophie.lqa"));
				break;
			case 41:
				characters[21] = new Animation(resources.loadAnimationData("stephen.lqa"));
				break;
			case 42:
				characters[22] = new Animation(resources.loadAnimationData("theo.lqa"));
				break;
			case 43:
				characters[23] = new Animation(resources.loadAnimationData("victor.lqa"));
				break;

			// Ids 87 to 99 cover fonts, text, game setup and save data. Id 90 reads
			// GameEngine.language, which id 97 fills with a default when none is set.
			case 87:
				if(largeFont == null) {
					largeFont = new BitmapFont(resources.loadBytes("grande.ssf"));
				}
				break;
			case 88:
				// The target list and the tile grid receive the same names and patterns.
				initCards(engine.targets);
				break;
			case 89:
				initCards(engine.tiles);
				break;
			case 90:
				// A language outside 0..3 leaves the file name empty.
				String menuFile = "";
				switch(GameEngine.language) {
					case 0:
						menuFile = "menuESP.lng";
						break;
					case 1:
						menuFile = "menuENG.lng";
						break;
					case 2:
						menuFile = "menuFRA.lng";
						break;
					case 3:
						menuFile = "menuALE.lng";
						break;
				}
				// In hard mode the first block of menu groups is skipped; see loadMenu.
				loadMenu(menuFile, GameEngine.isHardMode);
				break;
			case 91:
				if(cardHiddenImage == null) {
					loadCoverImages();
				}
				break;
			case 92:
				engine.initGame();
				break;
			case 94:
				if(cardBackImage == null) {
					loadCardImages();
				}
				break;
			case 95:
				// The image name includes the language number, and there is no null guard, so each
				// call picks up a language change.
				titleImage = resources.loadImage("titulo" + GameEngine.language + ".png");
				break;
			case 96:
				if(font == null) {
					font = new BitmapFont(resources.loadBytes("menu.ssf"));
					// The metrics depend on panelWidth, so asset 4 must load first; otherwise
					// panelWidth is 0 and maxChars comes out as 4.
					loadFontMetrics();
				}
				break;
			case 97:
				// -1 means no language chosen yet; it falls back to 1 and is stored, so later
				// loads such as id 90 use it too.
				if(GameEngine.language == -1) {
					GameEngine.language = 1;
				}
				loadLanguage(GameEngine.language);
				break;
			case 98:
				engine.loadSaveData();
				break;
			case 99:
				if(logoImage == null) {
					logoImage = resources.loadImage("logo.png");
				}
				break;
		}
	}

	/**
	 * Draws one frame for the current GameEngine.state; a state with no case draws nothing. List
	 * screens pass subState-1 as the highlighted row and keep the returned scroll start in cursor,
	 * so the list remembers its window between frames.
	 */
	public final void paint(Graphics graphics) {
		switch(GameEngine.state) {
			// State 1 shows the logo centred on white; state 31 shows the asset-19 image centred
			// on black.
			case 1:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(logoImage, 120, 160, 3);
				break;
			case 2:
				drawBackground(graphics);
				// Lists in the lower half use a 115x105 panel at 63,187, with the prompt text
				// wrapped and centred in the 187 pixels above.
				cursor = (byte) drawList(graphics, 63, 187, languageLines, GameEngine.subState-1, cursor, false, 115, 105, 10, 17, false);
				font.drawWrapped(graphics, endLines[4].toCharArray(), 0, 0, 240, 187, 3);
				break;
			case 3:
				drawBackground(graphics);
				cursor = (byte) drawList(graphics, 63, 187, onOffLines, GameEngine.subState-1, cursor, false, 115, 105, 10, 17, false);
				font.drawWrapped(graphics, endLines[5].toCharArray(), 0, 0, 240, 187, 3);
				break;
			case 4:
				drawBackground(graphics);
				drawCpuCard(graphics);
				break;
			case 5:
				drawBackground(graphics);
				drawLoading(graphics);
				break;
			case 6:
				// Without Bluetooth, the last entry of playMenuLines is left out by copying all
				// entries but that one.
				if(GameEngine.hasBluetooth) {
					cursor = (byte) drawList(graphics, 63, 187, playMenuLines, GameEngine.subState-1, cursor, true, 115, 105, 10, 17, false);
				} else {
					String[] filtered = new String[playMenuLines.length - 1];
					for(int i=0; i<filtered.length; i++) {
						filtered[i] = playMenuLines[i];
					}
					cursor = (byte) drawList(graphics, 63, 187, filtered, GameEngine.subState-1, cursor, true, 115, 105, 10, 17, false);
				}
				break;
			case 7:
				// Options screens stack a one-line title frame over the list: the list moves down
				// by lineHeight+6 and shrinks by the same amount, and the title is centred in a
				// frame lineHeight+12 tall.
				cursor = (byte) drawList(graphics, 63, 187 + font.lineHeight + 6, onOffLines,
					GameEngine.subState-1, cursor, false, 115, 105 - (font.lineHeight + 6), 10, 17, false);
				drawFrame(graphics, 63, 187, 115, font.lineHeight + 12, false);
				font.drawString(graphics, optionsMenuLines[0].toCharArray(), 120, 187 + (font.lineHeight + 12 >> 1), 3);
				break;
			case 8:
				cursor = (byte) drawList(graphics, 63, 187 + font.lineHeight + 6, languageLines,
					GameEngine.subState-1, cursor, true, 115, 105 - (font.lineHeight + 6), 10, 17, false);
				drawFrame(graphics, 63, 187, 115, font.lineHeight + 12, false);
				font.drawString(graphics, optionsMenuLines[1].toCharArray(), 120, 187 + (font.lineHeight + 12 >> 1), 3);
				break;
			case 10:
				// A width of 260 is over 240, which makes drawTextBox draw its full-screen frame
				// for the help and about text.
				scrollOffset=(byte)drawTextBox(graphics, helpText, font, 260, 320-bannerImage.getHeight(), scrollOffset, 120, 320-bannerImage.getHeight()>>1, false, false, false);
				drawDialog(graphics, null, new String[]{null, backLabel});
				break;
			case 11:
				scrollOffset=(byte)drawTextBox(graphics, aboutText, font, 260, 320-bannerImage.getHeight(), scrollOffset, 120, 320-bannerImage.getHeight()>>1, false, false, false);
				drawDialog(graphics, null, new String[]{null, backLabel});
				break;
			case 12:
				break;
			case 15:
				// In-game screens choose their layout from GameEngine.mode; a mode with no case
				// draws nothing.
				switch(GameEngine.mode) {
					case 1:
					case 31:
					case 46:
						clearScreen(graphics);
						drawBoard(graphics);
						break;
					case 2:
					case 48:
					case 49:
					case 50:
						drawMenuList(graphics);
						break;
					case 4:
						clearScreen(graphics);
						drawTable(graphics);
						scrollOffset=(byte)drawTextBox(graphics, choiceLines[0], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawTableInfo(graphics);
						drawDialog(graphics, "", new String[]{null, hintLines[0]});
						break;
					case 5:
						clearScreen(graphics);
						drawTable(graphics);
						drawTurnText(graphics);
						drawTableInfo(graphics);
						drawDialog(graphics, "", new String[]{null, hintLines[0]});
						break;
					case 6:
						clearScreen(graphics);
						drawTable(graphics);
						drawRules(graphics);
						drawDialog(graphics, "", new String[]{null, hintLines[0]});
						break;
					case 7:
						drawOptions(graphics);
						break;
					case 8:
						clearScreen(graphics);
						drawTable(graphics);
						// A pending guess shows the guess line for the target; otherwise the
						// question text before the semicolon. playerAnswer chooses which of the
						// two answers is highlighted.
						if(GameEngine.isWaitingConfirm) {
							String msg;
							if(GameEngine.isPending) {
								msg = guessLines[GameEngine.targetIndex];
							} else {
								String question = menuTable[GameEngine.targetRow][GameEngine.targetCol];
								msg = question.substring(0, question.indexOf(";"));
							}
							scrollOffset=(byte)drawTextBox(graphics, msg, font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, true, playerAnswer, false);
						}
						drawTableInfo(graphics);
						drawDialog(graphics, "", new String[]{null, hintLines[0]});
						break;
					case 9:
						clearScreen(graphics);
						drawTable(graphics);
						drawScores(graphics);
						drawDialog(graphics, "", new String[]{null, hintLines[0]});
						break;
					case 10:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, ruleLines[6], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 11:
						clearScreen(graphics);
						drawTable(graphics);
						drawTableInfo(graphics);
						drawDialog(graphics, "", new String[]{null, hintLines[0]});
						break;
					case 12:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, stageLines[3] + dotsSuffix(), font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawDialog(graphics, null, new String[]{null, cancelLabel});
						break;
					case 13:
						clearScreen(graphics);
						drawTable(graphics);
						scrollOffset=(byte)drawTextBox(graphics, choiceLines[1], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawTableInfo(graphics);
						drawDialog(graphics, "", new String[]{null, hintLines[0]});
						break;
					case 14:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, choiceLines[2], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 15:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[0], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 16:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[1], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 17:
						clearScreen(graphics);
						drawBoard(graphics);
						drawDialog(graphics, null, new String[]{"", hintLines[0]});
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[2], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 19:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[4], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 21:
						clearScreen(graphics);
						drawBoard(graphics);
						// The hint blinks as blinkTimer counts 13 down to 0: the text shows for
						// 9..0 and is blank for 13..10, a cycle of 14 frames.
						if(blinkTimer < 10) {
							drawDialog(graphics, null, new String[]{hintLines[1], hintLines[0]});
						} else {
							drawDialog(graphics, null, new String[]{"", hintLines[0]});
						}
						blinkTimer--;
						if(blinkTimer < 0) {
							blinkTimer = 13;
						}
						break;
					case 23:
						clearScreen(graphics);
						drawBoard(graphics);
						drawDialog(graphics, null, new String[]{"", hintLines[0]});
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[7], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 24:
						clearScreen(graphics);
						drawTable(graphics);
						drawDialog(graphics, "", new String[]{"", hintLines[0]});
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[8], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 25:
						clearScreen(graphics);
						drawTable(graphics);
						drawDialog(graphics, "", new String[]{"", hintLines[0]});
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[9], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 26:
						clearScreen(graphics);
						drawTable(graphics);
						drawDialog(graphics, "", new String[]{"", hintLines[0]});
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[10], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 27:
						clearScreen(graphics);
						drawBoard(graphics);
						drawDialog(graphics, null, new String[]{"", hintLines[0]});
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[11], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 28:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[12], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawDialog(graphics, null, new String[]{"", hintLines[0]});
						break;
					case 29:
						clearScreen(graphics);
						drawBoard(graphics);
						drawDialog(graphics, null, new String[]{"", hintLines[0]});
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[13], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 30:
						clearScreen(graphics);
						scrollOffset=(byte)drawTextBox(graphics, tutorialLines[14], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 32:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[0], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 33:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[1], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 34:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[2], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 35:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[3], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 36:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[4], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 37:
						clearScreen(graphics);
						drawBoard(graphics);
						if(blinkTimer < 10) {
							drawDialog(graphics, null, new String[]{hintLines[1], hintLines[0]});
						} else {
							drawDialog(graphics, null, new String[]{"", hintLines[0]});
						}
						blinkTimer--;
						if(blinkTimer < 0) {
							blinkTimer = 13;
						}
						break;
					case 38:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[5], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 39:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[6], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 40:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[7], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 41:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[8], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 42:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[9], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 43:
						clearScreen(graphics);
						drawBoard(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[10], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 44:
						clearScreen(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[11], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 45:
						clearScreen(graphics);
						scrollOffset=(byte)drawTextBox(graphics, advancedTutorialLines[12], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						break;
					case 47:
						clearScreen(graphics);
						drawBoard(graphics);
						drawDialog(graphics, null, new String[]{"", hintLines[0]});
						break;
					case 51:
						clearScreen(graphics);
						drawBoard(graphics);
						if(blinkTimer < 10) {
							drawDialog(graphics, null, new String[]{hintLines[2], hintLines[0]});
						} else {
							drawDialog(graphics, null, new String[]{"", hintLines[0]});
						}
						blinkTimer--;
						if(blinkTimer < 0) {
							blinkTimer = 13;
						}
						break;
				}
				break;
			case 16:
				// The board is drawn only on the frame after needsRedraw is set; later frames draw
				// just the pause list and the bars.
				if(needsRedraw) {
					clearScreen(graphics);
					drawBoard(graphics);
					needsRedraw = false;
				}
				drawIntro(graphics);
				break;
			case 22:
			case 30:
				// Link screens take their content from GameEngine.linkState: messages with
				// animated dots, single messages with a back label, the engine's label list, and
				// mode or series choices.
				switch(GameEngine.linkState) {
					case 0:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, stageLines[3] + dotsSuffix(), font, 240, 320-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawDialog(graphics,null,new String[]{null,cancelLabel});
						break;
					case 1:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, stageLines[1] + dotsSuffix(), font, 240, 320-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawDialog(graphics,null,new String[]{null,cancelLabel});
						break;
					case 2:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, stageLines[0], font, 240, 320-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawDialog(graphics,null,new String[]{null,backLabel});
						break;
					case 3:
						drawBackground(graphics);
						scrollOffset=(byte)drawTextBox(graphics, stageLines[2], font, 240, 320-bannerImage.getHeight(), scrollOffset, 120, 160, false, false, false);
						drawDialog(graphics,null,new String[]{null,backLabel});
						break;
					case 4:
						drawBackground(graphics);
						drawGameList(graphics);
						break;
					case 5:
						drawBackground(graphics);
						cursor = (byte) drawList(graphics, 63, 187, modeLines, GameEngine.subState-1,
							cursor, false, 115, 105, 10, 17, true);
						break;
					case 6:
					case 7:
						drawBackground(graphics);
						cursor = (byte) drawList(graphics, 63, 187, seriesLines, GameEngine.subState-1,
							cursor, true, 115, 105, 10, 17, false);
						break;
					case 8:
						drawBackground(graphics);
						graphics.drawImage(titleImage, 120, 80, 3);
						cursor = (byte) drawList(graphics, 63, 187, joinHostLines, GameEngine.subState-1,
							cursor, true, 115, 105, 10, 17, false);
						break;
				}
				break;
			case 23:
				// Mode lists pass locksAdvanced, so row 1 stays masked until everything is
				// unlocked.
				cursor = (byte) drawList(graphics, 63, 187, modeLines, GameEngine.subState-1, cursor, true, 115, 105, 10, 17, true);
				break;
			case 24:
				cursor = (byte) drawList(graphics, 63, 187, modeLines, GameEngine.subState-1, cursor, true, 115, 105, 10, 17, true);
				break;
			case 26:
				drawBackground(graphics);
				graphics.drawImage(titleImage, 120, 160, 3);
				break;
			case 27:
				drawBackground(graphics);
				graphics.drawImage(titleImage, 120, 80, 3);
				cursor = (byte) drawList(graphics, 63, 187 + font.lineHeight + 6, optionsMenuLines,
					GameEngine.subState-1, cursor, true, 115, 105 - (font.lineHeight + 6), 10, 17, false);
				drawFrame(graphics, 63, 187, 115, font.lineHeight + 12, false);
				font.drawString(graphics, mainMenuLines[1].toCharArray(), 120, 187 + (font.lineHeight + 12 >> 1), 3);
				break;
			case 28:
				cursor = (byte) drawList(graphics, 63, 187, seriesLines, GameEngine.subState-1, cursor, true, 115, 105, 10, 17, false);
				break;
			case 29:
				cursor = (byte) drawList(graphics, 63, 187, seriesLines, GameEngine.subState-1, cursor, true, 115, 105, 10, 17, false);
				break;
			case 31:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(hasbroLogo, 120, 160, 3);
				break;
		}
	}

	/**
	 * Draws a window onto the 6-column, 4-row grid of 24 tiles, starting at engine.cursorBase.
	 * Here rows counts cards across and cols counts cards down. During a slide one extra card is
	 * drawn on that axis; a positive slide starts one card further left or up and shifts the index
	 * by -1 or -6, so the card scrolling out is still drawn.
	 */
	private void drawBoard(Graphics graphics) {
		int rows = 3;
		int cols = 3;
		int startX = cardGapX;
		int startY = bannerImage.getHeight() + cardGapY;
		int offset = 0;
		if(slideX != 0) {
			rows = 4;
			if(slideX > 0) {
				startX = -cardBackImage.getWidth();
				offset--;
			}
		}
		if(slideY != 0) {
			cols = 4;
			if(slideY > 0) {
				startY = bannerImage.getHeight() - cardBackImage.getHeight();
				offset -= 6;
			}
		}
		graphics.setColor(255, 255, 255);
		int posY = startY;
		for(int i=0; i<cols; i++) {
			int posX = startX;
			for(int j=0; j<rows; j++) {
				int idx;
				// Index = cursorBase + 6 per row down + column; indices past 23 fall outside the
				// grid and are skipped.
				if((idx = engine.cursorBase + i * 6 + j + offset) > 23) {
					continue;
				}
				graphics.setClip(posX + slideX, posY + slideY, cardBackImage.getWidth(), cardBackImage.getHeight());
				// Tiles with selected set show the card back and the character animation (sequence
				// 1 under the cursor, 0 elsewhere); the rest show the cover image. The cursor gets
				// a white outline in both cases.
				if(engine.tiles[idx].selected) {
					graphics.drawImage(cardBackImage, posX + slideX, posY + slideY, 20);
					if(idx == engine.cursorIndex) {
						graphics.drawRect(posX + slideX, posY + slideY, cardBackImage.getWidth() - 1, cardBackImage.getHeight() - 1);
						characters[engine.tiles[idx].id]
							.play(graphics, 1, System.currentTimeMillis(), posX + slideX + cardOffsetX, posY + slideY + cardOffsetY, true);
					} else {
						characters[engine.tiles[idx].id]
							.play(graphics, 0, System.currentTimeMillis(), posX + slideX + cardOffsetX, posY + slideY + cardOffsetY, true);
					}
				} else {
					graphics.drawImage(cardHiddenImage, posX + slideX, posY + slideY, 20);
					if(idx == engine.cursorIndex) {
						graphics.drawRect(posX + slideX, posY + slideY, cardBackImage.getWidth() - 1, cardBackImage.getHeight() - 1);
					}
				}
				// The hit overlay marks the tile whose id matches the engine's selected tile.
				if(GameEngine.hasSelectedTile && GameEngine.selectedTile == engine.tiles[idx].id) {
					graphics.setClip(posX + slideX, posY + slideY, hitImage.getWidth(), hitImage.getHeight());
					graphics.drawImage(hitImage, posX + slideX, posY + slideY, 20);
				}
				posX += cardBackImage.getWidth() + cardGapX;
			}
			posY += cardBackImage.getHeight() + cardGapY;
		}
		// Slides shrink by a third each frame and reach 0 through integer division: 30, 20, 13, 8,
		// 5, 3, 2, 1, 0.
		slideX = (byte) (slideX * 2 / 3);
		slideY = (byte) (slideY * 2 / 3);
		int col = engine.cursorBase % 6;
		int row = engine.cursorBase / 6;
		long currentTime = System.currentTimeMillis();
		// Arrows show where the window can move: right while its three columns end before column
		// 6, and down only from row 0, because 3 of the 4 rows are visible.
		if(col + 3 < 6) {
			arrowAnim.play(graphics, 4, currentTime, 240, 160, true);
		}
		if(col > 0) {
			arrowAnim.play(graphics, 5, currentTime, 0, 160, true);
		}
		if(row + 3 < 4) {
			arrowAnim.play(graphics, 3, currentTime, 120, 320-bannerImage.getHeight(), true);
		}
		if(row > 0) {
			arrowAnim.play(graphics, 2, currentTime, 120, bannerImage.getHeight(), true);
		}
		String[] hints = new String[]{null, hintLines[0]};
		// The banner title is the name of the tile whose index equals the id of the card under the
		// cursor.
		String title = engine.tiles[engine.tiles[engine.cursorIndex].id].name;
		// Only one action hint is shown, by priority: asking, then knocking down, then guessing.
		if(GameEngine.isAsking) {
			hints[0] = hintLines[1];
		} else if(GameEngine.isKnockingDown) {
			hints[0] = hintLines[2];
		} else {
			if(GameEngine.isGuessing) {
				hints[0] = hintLines[3];
			}
		}
		drawTableInfo(graphics);
		drawDialog(graphics, title, hints);
	}

	/**
	 * In hard mode two slots sit side by side, the current tile ending just left of centre and the
	 * partner tile starting at x=121; otherwise one slot is centred. Both rest on the bottom bar.
	 */
	private void drawTableInfo(Graphics graphics) {
		int posX, posY;
		Card tile;
		int slotX;
		if(GameEngine.isHardMode) {
			posX = 120-cardSlotImage.getWidth()-1;
			posY = 320-cardSlotImage.getHeight()-bannerImage.getHeight();
			drawCardSlot(graphics, engine.currentTile, posX, posY);
			tile = engine.partnerTile;
			slotX = 121;
		} else {
			posX = 120-(cardSlotImage.getWidth()>>1);
			posY = 320-cardSlotImage.getHeight()-bannerImage.getHeight();
			tile = engine.currentTile;
			slotX = posX;
		}
		drawCardSlot(graphics, tile, slotX, posY);
		// Same decay of one third per frame as the board slide.
		bounceY = (byte) (bounceY * 2 / 3);
	}

	/**
	 * With hints on, the slot is drawn in place, shifted by bounceY, with the character and the
	 * card name near its bottom edge. With hints off it starts one slot height lower, at the top
	 * of the bottom bar, so only the bounceY part rises above the bar that the callers' drawDialog
	 * paints afterwards.
	 */
	private void drawCardSlot(Graphics graphics, Card tile, int posX, int posY) {
		if(GameEngine.showHints) {
			posY += bounceY;
			graphics.setClip(posX, posY, cardSlotImage.getWidth(), cardSlotImage.getHeight());
			graphics.drawImage(cardSlotImage, posX, posY, 20);
			characters[tile.id].play(graphics, 1, System.currentTimeMillis(), posX + (cardSlotImage.getWidth()>>1), posY + (cardSlotImage.getHeight() - font.lineHeight >> 1), true);
			// The CPU hit overlay marks the slot whose tile id equals GameEngine.lockedTile while
			// isLocked is set.
			if(GameEngine.isLocked && GameEngine.lockedTile == tile.id) {
				graphics.setClip(posX, posY, hitCpuImage.getWidth(), hitCpuImage.getHeight());
				graphics.drawImage(hitCpuImage, posX, posY, 20);
			}
			posY += cardSlotImage.getHeight() - font.lineHeight - font.lineGap - font.lineGap;
			font.drawString(graphics, engine.tiles[tile.id].name.toCharArray(), posX + (cardSlotImage.getWidth() >> 1), posY, 17);
		} else {
			posY += cardSlotImage.getHeight() - bounceY;
			graphics.setClip(posX, posY, cardSlotImage.getWidth(), cardSlotImage.getHeight());
			graphics.drawImage(cardSlotImage, posX, posY, 20);
			characters[tile.id].play(graphics, 1, System.currentTimeMillis(), posX + (cardSlotImage.getWidth()>>1), posY + (cardSlotImage.getHeight() >> 1), true);
			if(GameEngine.isLocked && GameEngine.lockedTile == tile.id) {
				graphics.setClip(posX, posY, hitCpuImage.getWidth(), hitCpuImage.getHeight());
				graphics.drawImage(hitCpuImage, posX, posY, 20);
			}
		}
	}

	/**
	 * Three menu levels: with a column chosen, that row's entries after its heading; with only a
	 * row chosen, the heading of each row; otherwise the two top-level options.
	 */
	private void drawMenuList(Graphics graphics) {
		if(GameEngine.colCursor > -1) {
			String[] temp = new String[menuTable[GameEngine.rowCursor].length - 1];
			for(int i=0; i<temp.length; i++) {
				temp[i] = menuTable[GameEngine.rowCursor][i + 1];
			}
			cursor = (byte) drawList(graphics, wrapX, wrapY, temp, GameEngine.colCursor, cursor, true, panelWidth, panelHeight, panelPadding, 20, false);
		} else if(GameEngine.rowCursor > -1) {
			String[] temp = new String[menuTable.length];
			for(int i=0; i<temp.length; i++) {
				temp[i] = menuTable[i][0];
			}
			cursor = (byte) drawList(graphics, wrapX, wrapY, temp, GameEngine.rowCursor, cursor, true, panelWidth, panelHeight, panelPadding, 20, false);
		} else {
			cursor = (byte) drawList(graphics, wrapX, wrapY, menuOptions, GameEngine.menuCursor, cursor, true, panelWidth, panelHeight, panelPadding, 20, false);
		}
		String[] info = new String[]{null, hintLines[0]};
		drawDialog(graphics, null, info);
	}

	private void drawTurnText(Graphics graphics) {
		String msg;
		if(GameEngine.isGuessing) {
			msg = guessLines[engine.tiles[engine.cursorIndex].id];
		} else {
			// colCursor+1 skips the heading in column 0, matching the list that drawMenuList
			// draws.
			msg = menuTable[GameEngine.rowCursor][GameEngine.colCursor + 1];
			msg = msg.substring(0, msg.indexOf(";"));
		}
		// help mode draws a single answer under the text: noYesLines[1] when rivalAnswer is true,
		// else noYesLines[0].
		drawTextBox(graphics, msg, font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), 0, 120, 160, false, rivalAnswer, true);
	}

	/**
	 * Picks one yes/no prompt by priority: retry, quit, guess, then the default.
	 * GameEngine.isSideOpen chooses the highlighted answer.
	 */
	private void drawOptions(Graphics graphics) {
		if(GameEngine.isRetry) {
			drawTable(graphics);
			drawDialog(graphics, "", new String[]{null, hintLines[0]});
			drawTextBox(graphics, endLines[3], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), 0, 120, 160, true, GameEngine.isSideOpen, false);
			return;
		}
		if(GameEngine.isQuitRequested) {
			drawTextBox(graphics, endLines[2], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), 0, 120, 160, true, GameEngine.isSideOpen, false);
			return;
		}
		if(GameEngine.isGuessing) {
			drawTextBox(graphics, endLines[0], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), 0, 120, 160, true, GameEngine.isSideOpen, false);
			return;
		}
		drawTextBox(graphics, endLines[1], font, 240, 320-bannerImage.getHeight()-bannerImage.getHeight(), 0, 120, 160, true, GameEngine.isSideOpen, false);
	}

	/**
	 * Shows ruleLines[0] after a hit and ruleLines[1] otherwise, in a frame two lines taller than
	 * the wrapped text, placed around y=160 with a step of two line gaps per line.
	 */
	private void drawRules(Graphics graphics) {
		int idx = 1;
		if(engine.lastWasHit) {
			idx = 0;
		}

		int lineCount = font.wrapLines(ruleLines[idx].toCharArray(), 220).length;
		lineCount += 2;
		drawFrame(graphics, 10, 160 - lineCount * (font.lineGap + font.lineGap), 220, lineCount * (font.lineHeight + font.lineGap), true);
		lineCount -= 2;
		font.drawWrapped(graphics, ruleLines[idx].toCharArray(), 10, 160 - lineCount * (font.lineGap + font.lineGap), 220, 320, 17);
	}

	/**
	 * A fixed four-line frame with two 110-pixel columns: the labels ruleLines[4] and [5] on top,
	 * and the engine's hit and fail counts below them at y=160.
	 */
	private void drawScores(Graphics graphics) {
		int lineCount = 4;
		drawFrame(graphics, 10, 160 - lineCount * (font.lineGap + font.lineGap), 220, lineCount * (font.lineHeight + font.lineGap), true);
		font.drawWrapped(graphics, ruleLines[4].toCharArray(), 10, 160 - (lineCount - 2) * (font.lineGap + font.lineGap), 110, 320, 17);
		font.drawWrapped(graphics, ruleLines[5].toCharArray(), 10 + 110, 160 - (lineCount - 2) * (font.lineGap + font.lineGap), 110, 320, 17);
		font.drawWrapped(graphics, ("" + engine.hitCount).toCharArray(), 10, 160 - (lineCount - 4) * (font.lineGap + font.lineGap), 110, 320, 17);
		font.drawWrapped(graphics, ("" + engine.failCount).toCharArray(), 10 + 110, 160 - (lineCount - 4) * (font.lineGap + font.lineGap), 110, 320, 17);
	}

	/**
	 * Tiles the strip under the banner, places the CPU image and the table image centred below it,
	 * then draws 24 tokens in 4 rows of 6.
	 */
	private void drawTable(Graphics graphics) {
		int cols = (240 / tableTileImage.getWidth()) + 1;
		int posX = 0;
		int posY = bannerImage.getHeight();
		for(int i=0; i<cols; i++) {
			graphics.drawImage(tableTileImage, posX, posY, 20);
			posX += tableTileImage.getWidth();
		}
		posY = bannerImage.getHeight() + 2;
		graphics.drawImage(cpuImage, 120, posY, 17);
		graphics.drawImage(tableImage, 120, bannerImage.getHeight() + cpuImage.getHeight() + 2, 17);
		int temp = 0;
		int pos = 23;
		int offset = 17;
		// Row i draws targets from pos down to offset+1: 23..18, 17..12, 11..6, then 5..0. Each
		// row starts 2 px further left and 15 px lower, and its spacing grows by one pixel per row
		// (29, 30, 31, 32).
		for(int i=0; i<4; i++) {
			posX = 42 - i * 2;
			posY = 133 + i * 15;
			temp++;
			for(int j=pos; j>offset; j--) {
				// A selected target shows a still frame; the others play sequence 1, timed from
				// their lastTimes entry and not looping.
				if(engine.targets[j].selected) {
					currentCharacter.play(graphics, 0, 0L, posX, posY, true);
				} else {
					currentCharacter.play(graphics, 1, System.currentTimeMillis() - lastTimes[j], posX, posY, false);
				}
				posX += (temp + 28);
			}
			pos = offset;
			offset -= 6;
		}
	}

	/**
	 * The bar width scales progress to 220 pixels: progress 5000 gives 110 and the text 50%.
	 */
	private void drawLoading(Graphics graphics) {
		int bar = progress * 220 / 10000;
		// The full-width box is drawn first from the loading skin, then the bar over it from the
		// other skin, with no right edge.
		drawBox(graphics, 10, 148, 218, 24, true);
		drawBox(graphics, 10, 148, bar, 24, false);
		font.drawString(graphics, ((progress / 100) + "%").toCharArray(), 120, 160, 3);
	}

	/**
	 * All pause lines but the final one form the list; pauseMenuLines[4] is drawn as the banner
	 * title.
	 */
	private void drawIntro(Graphics graphics) {
		String[] temp = new String[pauseMenuLines.length - 1];
		for(int i=0; i<temp.length; i++) {
			temp[i] = pauseMenuLines[i];
		}
		cursor = (byte) drawList(graphics, wrapX, wrapY, temp, GameEngine.subState-1, cursor, false, panelWidth, panelHeight, panelPadding, 20, false);
		graphics.setClip(0, 0, bannerImage.getWidth(), bannerImage.getHeight());
		graphics.drawImage(bannerImage, 0, 0, 20);
		font.drawString(graphics, pauseMenuLines[4].toCharArray(), bannerOffsetX, bannerOffsetY, 3);
		drawStatusBar(graphics);
	}

	/**
	 * fallY shrinks to three fifths each frame, easing the title image into place at y=80 above
	 * the main menu.
	 */
	private void drawCpuCard(Graphics graphics) {
		fallY = (byte) (fallY * 3 / 5);
		graphics.drawImage(titleImage, 120, 80 + fallY, 3);
		cursor = (byte) drawList(graphics, 63, 187, mainMenuLines, GameEngine.subState-1, cursor, false, 115, 105, 10, 17, false);
	}

	/**
	 * Counts entries of GameEngine.menuLabels up to labelCount or the first null, and lists that
	 * prefix.
	 */
	private void drawGameList(Graphics graphics) {
		int lineCount = 0;
		for(int i=0; i<GameEngine.labelCount && GameEngine.menuLabels[i] != null; i++) {
			lineCount++;
		}
		String[] temp = new String[lineCount];
		for(int i=0; i<temp.length; i++) {
			temp[i] = GameEngine.menuLabels[i];
		}
		cursor = (byte) drawList(graphics, 63, 187, temp, GameEngine.subState-1, cursor, true, 115, 105, 10, 17, false);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws two tiles per loop pass because i is also advanced inside the body, so it can draw one
	 * tile past cols. With a 50 px tile, cols is 5 and passes at i=0, 2 and 4 draw 6 tiles.
	 */
	private void drawBackground(Graphics graphics) {
		int cols = (240 / backgroundTile.getWidth()) + 1;
		int posX = 0;
		// Resets any clip left by earlier drawing so the tiles cover the whole screen.
		graphics.setClip(0, 0, 240, 320);
		for(int i=0; i<cols; i++) {
			graphics.drawImage(backgroundTile, posX, 0, 20);
			posX += backgroundTile.getWidth();
			i++;
			graphics.drawImage(backgroundTile, posX, 0, 20);
			posX += backgroundTile.getWidth();
		}
	}

	/**
	 * Draws a framed list and returns the first visible row, which callers keep in cursor.
	 * canScroll adds one extra row that shows backLabel, and locksAdvanced masks row 1 unless
	 * everything is unlocked. The highlighted row gets the selection strip, and its text scrolls
	 * as a marquee.
	 */
	private int drawList(Graphics graphics, int x, int y, String[] text, int selectedRow, int scrollStart, boolean canScroll, int width, int height, int padding, int anchor, boolean locksAdvanced) {
		boolean result = false;
		// result becomes true when entries use the text;full form and at least one short part is
		// longer than maxChars; rows that are not highlighted then show their full part plus
		// "...".
		if(wrapLines(text)) {
			for(int i=0; i<wrappedLines.length; i++) {
				if(wrappedLines[i].length() > maxChars) {
					result = true;
				}
			}
		}
		int totalRows = text.length;
		int px = x;
		int py = y;
		int tw = width - padding - padding;
		// h is the inner height minus 12 pixels kept for the scroll arrows.
		int h = height - padding - padding - 12;
		int tx = px + padding;
		int ty = py + padding;
		int yi = font.lineHeight + font.lineGap;
		if(canScroll) {
			totalRows++;
		}
		int maxRows;
		// As many rows as fit, capped at the number of entries.
		if((maxRows = h / (font.lineHeight + font.lineGap)) > totalRows) {
			maxRows = totalRows;
		}
		// When the highlighted row is outside the window, the window moves one row forward after
		// key 8, one row back with wrap-around after key 2, and otherwise starts at the
		// highlighted row.
		if(!inRange(scrollStart, maxRows, totalRows, selectedRow)) {
			if(lastKey == 8) {
				scrollStart = (scrollStart + 1) % totalRows;
			} else if(lastKey == 2) {
				if((scrollStart = (scrollStart - 1) % totalRows) < 0) {
					scrollStart += totalRows;
				}
			} else {
				scrollStart = 0;
				while(selectedRow > scrollStart) {
					scrollStart++;
				}
			}
		}
		if(maxRows < totalRows) {
			// In a scrolling list, centres the visible rows vertically in h plus the arrow space;
			// the shift binds looser than + and -, so the whole difference is halved. With
			// lineHeight 10, lineGap 2, height 105 and padding 10: h is 73, 6 rows fit, and ty
			// moves down by (12+73-70)>>1 = 7.
			ty += 12 + h - (((maxRows * (font.lineHeight + font.lineGap))) - font.lineGap) >> 1;
		}
		drawFrame(graphics, px, py, width, height, true);
		for(int j = 0; j < maxRows; j++) {
			int id;
			// Row ids wrap modulo totalRows, so the window can run past the end and continue from
			// the top.
			if((id = (scrollStart + j) % totalRows) == selectedRow) {
				tileStrip(graphics, px + (padding / 2), ty, width - padding, font.lineHeight, selectTile);
			}
			// An id equal to text.length is the extra back row added by canScroll.
			if(id == text.length) {
				font.drawWrapped(graphics, backLabel.toCharArray(), tx, ty, tw, h, anchor);
			} else {
				font.drawWrapped(graphics, textSlice(id, (id == selectedRow), result).toCharArray(), tx, ty, tw, h, anchor);
			}
			// Row 1 of a lock-aware list is covered with the alphaMask strip until
			// GameEngine.allUnlocked is set.
			if(locksAdvanced && id == 1 && !GameEngine.allUnlocked) {
				tileStrip(graphics, px + (padding / 2), ty, width - padding, font.lineHeight, alphaMask);
			}
			ty += yi;
		}
		if(maxRows < totalRows) {
			arrowAnim.play(graphics, 0, 0L, x + width / 2, y + 6, false);
			arrowAnim.play(graphics, 1, 0L, x + width / 2, y + height - 6, false);
		}
		return scrollStart;
	}

	/**
	 * Clears the split-text cache; call it whenever a different list is shown, or drawList keeps
	 * using the old entries.
	 */
	public static void resetWrapping() {
		wrappedLines = null;
		wrappedFullLines = null;
	}

	// entries of the form "short;long" are split into the two cached arrays
	private static boolean wrapLines(String[] text) {
		// Only the first entry decides the format. Plain lists are cached as the same array, and
		// in both cases a filled cache is kept no matter what text is passed.
		if(text[0].indexOf(";") < 0) {
			if(wrappedLines == null) {
				wrappedLines = text;
			}
			return false;
		}
		if(wrappedLines == null) {
			wrappedLines = new String[text.length];
			wrappedFullLines = new String[text.length];
			String raw;
			for(int i=0; i<text.length; i++) {
				raw = text[i];
				int idx;
				// Once the first entry contains a semicolon, every entry must contain one, or
				// indexOf returns -1 and substring throws.
				wrappedLines[i] = raw.substring(0, (idx = raw.indexOf(";")));
				wrappedFullLines[i] = raw.substring(idx + 1);
			}
		}
		return true;
	}

	/**
	 * Returns the text for one row. Rows that are not highlighted get their short part, or their
	 * full part plus "..." when reSlice is set. The highlighted row gets a window of maxChars
	 * characters of its short part, starting at textOffset.
	 */
	private String textSlice(int font1, boolean isClosest, boolean reSlice) {
		int off = textOffset;
		if(!isClosest) {
			off = 0;
		} else {
			// Marquee pacing: once scrollTimer drops below 0, the window advances one character
			// and the timer is set to 1, so it moves on every second call. At the end the timer
			// keeps falling, and below -18 resetScroll returns to the start with a 12-call pause.
			if(scrollTimer < 0) {
				if(textOffset + maxChars > wrappedLines[font1].length()) {
					if(scrollTimer < -18) {
						resetScroll();
					}
				} else {
					scrollTimer = 1;
					textOffset++;
				}
			}
			scrollTimer--;
		}
		// The window end is clamped to the string length. off is read before the advance above, so
		// the shown window lags one call behind textOffset.
		int to = off + maxChars;
		String sliced;
		if(!isClosest) {
			if(reSlice) {
				sliced = wrappedFullLines[font1] + "...";
			} else {
				sliced = wrappedLines[font1];
			}
		} else {
			if(to > wrappedLines[font1].length()) {
				to = wrappedLines[font1].length();
			}
			sliced = wrappedLines[font1].substring(off, to);
		}
		return sliced;
	}

	/**
	 * Puts the marquee back at the first character, with a pause of about 12 calls before it moves
	 * again.
	 */
	public static void resetScroll() {
		textOffset = 0;
		scrollTimer = 12;
	}

	/**
	 * maxChars becomes the length of the longest string, "MMMMM" followed by a's, that stays
	 * narrower than panelWidth; a narrow panel gives 4.
	 */
	private void loadFontMetrics() {
		textWidth = font.stringWidth("x 24".toCharArray());
		String str = "MMMMM";
		while(font.stringWidth(str.toCharArray()) < panelWidth) {
			str += "a";
		}
		maxChars = str.length() - 1;
	}

	/**
	 * Tests whether value lies in the circular window of length rows that starts at start within
	 * total rows. Example: start 4, length 3, total 6 give end 1 and the window 4, 5, 0, so 5 and
	 * 0 are inside and 2 is not. A window as long as the list contains every value; total must be
	 * positive for the modulo.
	 */
	private static boolean inRange(int start, int length, int total, int value) {
		int end = (start + length) % total;
		if(length >= total) {
			return true;
		} else if(value >= start && value < end) {
			return true;
		} else if(end < start) {
			if(value >= end && value < start) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final void resetCursor() {
		cursor = 0;
	}

	/**
	 * A panel with all four edges; shift selects the skin image.
	 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean shift) {
		drawPanel(graphics, x, y, width, height, shift, false);
	}

	/**
	 * override true gives a full panel from the loading skin; false gives the other skin with its
	 * right edge left open, as used for the progress bar.
	 */
	private void drawBox(Graphics graphics, int x, int y, int width, int height, boolean override) {
		if(override) {
			drawPanel(graphics, x, y, width, height, false, true);
		} else {
			drawPanel(graphics, x, y, width, height, true, true);
		}
	}

	// draws a panel from a skin image with 12px borders; leftOnly skips the right border
	private void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean light, boolean leftOnly) {
		// Image choice: leftOnly without light falls back to a full panel from popupLoadingImage,
		// or from popupImage if that is not loaded; leftOnly with light uses popupImageAlt and
		// skips the right side; otherwise light picks popupImage and dark picks popupImageAlt.
		Image image;
		if(leftOnly) {
			if(!light) {
				leftOnly = false;
				image = popupLoadingImage != null ? popupLoadingImage : popupImage;
			} else {
				image = popupImageAlt;
			}
		} else if(light) {
			image = popupImage;
		} else {
			image = popupImageAlt;
		}
		// Nine-slice layout: the 12 px corners come from the image corners, and the image's
		// middle, width-24 by height-24, is repeated along the edges and across the fill. The last
		// piece of each run is clipped to stop 12 px before the far edge. With width 115 and a 40
		// px image the pieces are 16 px wide: six of them, the last clipped to 11.
		int innerWidth = width - 24;
		int innerHeight = height - 24;
		int tileWidth = image.getWidth() - 24;
		int tileHeight = image.getHeight() - 24;
		int posX = x + 12;
		int bottomY = y + height - 12;
		for(int i=0; i<=innerWidth / tileWidth; i++) {
			int clipWidth = posX + tileWidth >= x + width - 12 ? x + width - 12 - posX : tileWidth;
			graphics.setClip(posX, y, clipWidth, 12);
			graphics.drawImage(image, posX - 12, y, 20);
			graphics.setClip(posX, bottomY, clipWidth, 12);
			graphics.drawImage(image, posX - 12, bottomY - (image.getHeight() - 12), 20);
			posX += tileWidth;
		}
		int rightX = x + width - 12;
		int posY = y + 12;
		for(int i=0; i<=innerHeight / tileHeight; i++) {
			int clipHeight = posY + tileHeight >= y + height - 12 ? y + height - 12 - posY : tileHeight;
			graphics.setClip(x, posY, 12, clipHeight);
			graphics.drawImage(image, x, posY - 12, 20);
			if(!leftOnly) {
				graphics.setClip(rightX, posY, 12, clipHeight);
				graphics.drawImage(image, rightX - (image.getWidth() - 12), posY - 12, 20);
			}
			posY += tileHeight;
		}
		int cornerY = y + height - 12;
		graphics.setClip(x, y, 12, 12);
		graphics.drawImage(image, x, y, 20);
		graphics.setClip(x, cornerY, 12, 12);
		graphics.drawImage(image, x, cornerY - (image.getWidth() - 12), 20);
		if(!leftOnly) {
			int cornerX = x + width - 12;
			graphics.setClip(cornerX, y, 12, 12);
			graphics.drawImage(image, cornerX - (image.getWidth() - 12), y, 20);
			graphics.setClip(cornerX, cornerY, 12, 12);
			graphics.drawImage(image, cornerX - (image.getWidth() - 12), cornerY - (image.getWidth() - 12), 20);
		}
		int fillY = y + 12;
		for(int i=0; i<=innerHeight / tileHeight; i++) {
			int fillX = x + 12;
			for(int j=0; j<=innerWidth / tileWidth; j++) {
				graphics.setClip(fillX, fillY, fillX + tileWidth >= x + width - 12 ? x + width - 12 - fillX : tileWidth,
					fillY + tileHeight >= y + height - 12 ? y + height - 12 - fillY : tileHeight);
				graphics.drawImage(image, fillX - 12, fillY - 12, 20);
				fillX += tileWidth;
			}
			fillY += tileHeight;
		}
	}

	/**
	 * Repeats the image across width from x, with a clip 2 pixels taller than height so nothing
	 * spills outside the strip.
	 */
	private static void tileStrip(Graphics graphics, int x, int y, int width, int height, Image image) {
		int cols = (width / image.getWidth()) + 1;
		int posX = x;
		graphics.setClip(x, y, width, height + 2);
		for(int i=0; i<cols; i++) {
			graphics.drawImage(image, posX, y, 20);
			posX += image.getWidth();
		}
	}

	/**
	 * Tests the pending key against key. With shouldWait true a match also clears pendingKey, so
	 * one press counts once; with false the key stays for later checks.
	 */
	public static boolean checkKey(int key, boolean shouldWait) {
		if(pendingKey == key) {
			if(shouldWait) {
				pendingKey = -1;
			}
			return true;
		}
		return false;
	}

	/**
	 * Folds device key codes onto internal codes: the negative codes map to 2, 8, 4, 6 and 5 like
	 * the matching number keys, plus 12 and 13, and star and pound become 10 and 11. An unlisted
	 * key leaves pendingKey as it was, and lastKey copies it either way.
	 */
	public final void keyPressed(int i) {
		switch(i) {
			case -7:
				pendingKey = 13;
				break;
			case -6:
				pendingKey = 12;
				break;
			case -5:
				pendingKey = 5;
				break;
			case -4:
				pendingKey = 6;
				break;
			case -3:
				pendingKey = 4;
				break;
			case -2:
				pendingKey = 8;
				break;
			case -1:
				pendingKey = 2;
				break;
			case KEY_POUND:
				pendingKey = 11;
				break;
			case KEY_STAR:
				pendingKey = 10;
				break;
			case KEY_NUM0:
				pendingKey = 0;
				break;
			case KEY_NUM1:
				pendingKey = 1;
				break;
			case KEY_NUM2:
				pendingKey = 2;
				break;
			case KEY_NUM3:
				pendingKey = 3;
				break;
			case KEY_NUM4:
				pendingKey = 4;
				break;
			case KEY_NUM5:
				pendingKey = 5;
				break;
			case KEY_NUM6:
				pendingKey = 6;
				break;
			case KEY_NUM7:
				pendingKey = 7;
				break;
			case KEY_NUM8:
				pendingKey = 8;
				break;
			case KEY_NUM9:
				pendingKey = 9;
				break;
		}
		lastKey = pendingKey;
	}

	public final void keyReleased(int i)
	{
	}

	/**
	 * Losing the screen pauses the game through the midlet.
	 */
	public final void hideNotify()
	{
		GameEngine.midlet.pauseApp();
	}

	/**
	 * Draws a framed block of wrapped text centred on x,y and returns the new first line. hint
	 * adds a two-answer row with one side highlighted and help adds a single answer line, both
	 * returning 0; otherwise the text is paged from textOffset, with arrows when more lines exist.
	 * The textOffset parameter hides the static marquee field of the same name.
	 */
	private int drawTextBox(Graphics g, String text, BitmapFont font, int width, int height, int textOffset, int x, int y, boolean hint, boolean moreAnim, boolean help) {
		boolean fullScreen = false;
		// A width over 240 switches to a frame covering the screen above the bottom bar; width
		// becomes 250, so padding works out to 5.
		if(width > 240) {
			width = 250;
			fullScreen = true;
		}
		// Example for width 240 at x=120: padding is 10, width becomes 220, text width is 200, the
		// text starts at x=20 and the frame spans 10 to 230.
		int padding = 10 + ((240 - width) >> 1);
		width -= 20;
		int lineCount = font.wrapLines(text.toCharArray(), width - padding - padding).length;
		int maxRows = font.rowsFitting(height - padding - padding);
		int tx = x - (width - padding - padding >> 1);
		int hintOffset = 0;
		// The answer row counts as one more line, and hintOffset is the top of the last text line
		// relative to the first.
		if(hint || help) {
			hintOffset = (lineCount - 1) * (font.lineHeight + font.lineGap) + font.lineGap;
			lineCount++;
		}
		int rx = maxRows < lineCount ? maxRows : lineCount;
		int end;
		// Clamps the page start. With 8 lines and 5 rows, an offset of 4 gives end 8 and is pulled
		// back to 3, the last full page. Only one step comes off per call, so a larger overshoot
		// settles over several frames.
		if((end = textOffset + rx) > lineCount) {
			end = lineCount;
		}
		if(textOffset < 0) {
			textOffset = 0;
		}
		if(textOffset + rx > end) {
			if(--textOffset < 0) {
				textOffset = 0;
			}
		}
		// The block is centred vertically on y.
		int ty = y - rx * (font.lineHeight + font.lineGap) / 2;
		if(fullScreen) {
			drawFrame(g, 0, 0, 240, 320-bannerImage.getHeight(), true);
		} else {
			drawFrame(g, tx - padding, ty - padding, width, rx * (font.lineHeight + font.lineGap) + padding + padding, true);
		}
		if(hint) {
			font.drawWrapped(g, text.toCharArray(), x - (width - padding - padding >> 1), ty, width - padding - padding, height, 17);
			int optionY = ty + hintOffset;
			if(!moreAnim) {
				// moreAnim false highlights the left answer (noYesLines[0]); true highlights the
				// right one (noYesLines[1]).
				tileStrip(g, tx, optionY + font.lineHeight + font.lineGap, (width - padding - padding) / 2, font.lineHeight, selectTile);
			} else {
				tileStrip(g, tx + (width - padding - padding) / 2, optionY + font.lineHeight + font.lineGap, (width - padding - padding) / 2, font.lineHeight, selectTile);
			}
			font.drawString(g, noYesLines[0].toCharArray(), tx + (width - padding - padding) / 4, optionY + font.lineHeight + font.lineGap, 17);
			font.drawString(g, noYesLines[1].toCharArray(), tx + ((width - padding - padding) * 3) / 4, optionY + font.lineHeight + font.lineGap, 17);
			return 0;
		} else if(help) {
			int ix = 0;
			if(moreAnim) {
				ix++;
			}
			font.drawWrapped(g, text.toCharArray(), x - (width - padding - padding >> 1), ty, width - padding - padding, height, 17);
			font.drawString(g, noYesLines[ix].toCharArray(), x, ty + hintOffset + font.lineHeight + font.lineGap, 17);
			return 0;
		} else {
			// The page is drawn one line height above ty, and the up and down arrows appear only
			// when lines exist before or after it.
			font.drawWrappedPage(g, text.toCharArray(), tx, ty - (font.lineHeight), width - padding - padding, height - padding - padding, 20, textOffset, rx);
			if(rx < lineCount) {
				if(textOffset > 0) {
					arrowAnim.play(g, 0, 0L, x, y + (-height + 12 >> 1), false);
				}
				if(textOffset + rx < lineCount) {
					arrowAnim.play(g, 1, 0L, x, y + (height - 12 >> 1), false);
				}
			}
		}
		return textOffset;
	}

	/**
	 * Adds one to a three-character decimal counter, so "019" becomes "020". The carry goes only
	 * into text[1]; text[0] is never changed.
	 */
	public static void incrementDigits(char[] text) {
		if(text[2] == '9') {
			text[2] = '0';
			text[1]++;
		} else {
			text[2]++;
		}
	}

	/**
	 * Subtracts one, so "020" becomes "019"; when the last two digits are both '0' nothing
	 * changes, and the value stops there.
	 */
	public static void decrementDigits(char[] text) {
		if(text[2] == '0') {
			if(text[1] == '0') {
				return;
			}
			text[2] = '9';
			text[1]--;
		} else {
			text[2]--;
		}
	}

	/**
	 * When title is non-null (an empty title counts), draws the top banner with the title in the
	 * large font and the two counters with their mini icons at the right. It then draws the bottom
	 * bar, with text[0] at the left and text[1] right-aligned at x=230. In state 15 the small card
	 * image is centred in the bottom bar.
	 */
	private void drawDialog(Graphics graphics, String title, String[] text) {
		int v2 = bannerImage.getHeight() >> 1;
		if(title != null) {
			graphics.setClip(0, 0, bannerImage.getWidth(), bannerImage.getHeight());
			graphics.drawImage(bannerImage, 0, 0, 20);
			graphics.drawImage(miniIconTwo, 239 - miniIconOne.getWidth() - textWidth, bannerOffsetY, 6);
			graphics.drawImage(miniIconOne, 240 + (-1 - miniIconOne.getWidth() - textWidth) * 2, bannerOffsetY, 6);
			largeFont.drawString(graphics, title.toCharArray(), 10, bannerOffsetY, 6);
			font.drawString(graphics, p1Digits, 240 - textWidth, bannerOffsetY, 6);
			font.drawString(graphics, p2Digits, 239 - textWidth - miniIconOne.getWidth() - textWidth, bannerOffsetY, 6);
		}
		drawStatusBar(graphics);
		if(text[0] != null) {
			font.drawString(graphics, text[0].toCharArray(), 10, 320 - (v2) - (font.lineHeight >> 1), 20);
		}
		if(text[1] != null) {
			font.drawString(graphics, text[1].toCharArray(), 230, 320 - (v2) - (font.lineHeight >> 1), 24);
		}
		if(GameEngine.state != 15) {
			return;
		}
		if(smallCardImage != null) {
			graphics.setClip(0, 320 - bannerImage.getHeight(), 240, 320);
			graphics.drawImage(smallCardImage, 120, 320 - v2, 3);
		}
	}

	private void drawStatusBar(Graphics graphics) {
		int x = 0;
		int y = 320 - bannerImage.getHeight();
		int width = bannerImage.getWidth();
		int height = bannerImage.getHeight();
		graphics.setClip(x, y, width, height);
		// The bottom bar is a one-pixel lighter line over a darker fill, the size of the banner
		// image.
		graphics.setColor(0x7E, 0x7E, 0x7E);
		graphics.drawLine(x, y, x + width, y);
		y += 1;
		graphics.setColor(0x67, 0x67, 0x67);
		graphics.fillRect(x, y, width, height - 1);
	}

	/**
	 * A 40-call cycle: blank for 10 (the reset call and -9..-1), then one, two and three dots for
	 * 10 calls each. It is called once per paint, so the dots advance per frame.
	 */
	private static String dotsSuffix() {
		dotTimer++;
		if(dotTimer < 0) {
			return "";
		}
		if(dotTimer < 10) {
			return ".";
		}
		if(dotTimer < 20) {
			return "..";
		}
		if(dotTimer < 30) {
			return "...";
		}
		if(dotTimer < 40) {
			dotTimer = -10;
		}
		return "";
	}

	private void loadLanguage(int id) {
		String file = "";
		switch(id) {
			case 0:
				file = "idiomaESP.lng";
				break;
			case 1:
				file = "idiomaENG.lng";
				break;
			case 2:
				file = "idiomaFRA.lng";
				break;
			case 3:
				file = "idiomaALE.lng";
				break;
		}
		String[] data = SaveStore.splitLines(resources.loadBytes(file));

		pauseMenuLines = readSection(data, 1);
		int i = 1;
		i += pauseMenuLines.length + 1;
		onOffLines = readSection(data, i);
		i += onOffLines.length + 1;
		// helpText and aboutText are single lines; aboutText has its $SRL$ placeholder replaced
		// with a fixed string.
		helpText = data[i];
		i += 2;
		aboutText = data[i];
		aboutText = SaveStore.replaceAll(aboutText, "$SRL$", "LQNS63002BT");
		i += 2;
		mainMenuLines = readSection(data, i);
		i += mainMenuLines.length + 1;
		languageLines = readSection(data, i);
		i += languageLines.length + 1;
		// One more single line after the language list, and its separator, are skipped.
		i += 2;
		playMenuLines = readSection(data, i);
		i += playMenuLines.length + 1;
		optionsMenuLines = readSection(data, i);
		i += optionsMenuLines.length + 1;
		modeLines = readSection(data, i);
		i += modeLines.length + 1;
		backLabel = data[i];
		i += 2;
		cancelLabel = data[i];
		i += 2;
		seriesLines = readSection(data, i);
		i += seriesLines.length + 1;
		noYesLines = readSection(data, i);
		i += noYesLines.length + 1;
		hintLines = readSection(data, i);
		i += hintLines.length + 1;
		joinHostLines = readSection(data, i);
		i += joinHostLines.length + 1;
		ruleLines = readSection(data, i);
		i += ruleLines.length + 1;
		endLines = readSection(data, i);
		i += endLines.length + 1;
		choiceLines = readSection(data, i);
		i += choiceLines.length + 1;
		stageLines = readSection(data, i);
		i += stageLines.length + 1;
		guessLines = readSection(data, i);
		i += guessLines.length + 1;
		tutorialLines = readSection(data, i);
		i += tutorialLines.length + 1;
		advancedTutorialLines = readSection(data, i);
	}

	// reads lines from start up to the next line beginning with '#'
	private static String[] readSection(String[] raw, int start) {
		// Stops at the first '#' line or the end of the data; a '#' at start, or a start past the
		// end, gives an empty array.
		int length = 0;
		for(int i=start; i<raw.length; i++) {
			if(raw[i].startsWith("#")) {
				break;
			}
			length++;
		}
		String[] result = new String[length];
		int index = 0;
		for(int i=start; i<start+length; i++) {
			result[index] = raw[i];
			index++;
		}
		return result;
	}

	private void loadMenu(String file, boolean ignoreSections) {
		String[] ignoreMask = SaveStore.splitLines(resources.loadBytes(file));
		// A first line that is not a number throws NumberFormatException.
		int max = Integer.parseInt(ignoreMask[0]);
		menuOptions = new String[2];
		menuOptions[0] = ignoreMask[1];
		menuOptions[1] = ignoreMask[2];
		int offset = 4;
		if(ignoreSections) {
			int loaded = 0;
			while(loaded < max) {
				if(ignoreMask[offset].startsWith("#")) {
					loaded++;
				}
				offset++;
			}
		}
		menuTable = new String[max][];
		for(int i = 0; i < max; i++) {
			menuTable[i] = readSection(ignoreMask, offset);
			offset += menuTable[i].length + 1;
		}
	}
}
