/*
 * Runs the front-end menus: loading, logo screens, main menu, career hub, options, help and
 * credits, car lists, race map, car shop and upgrade shop. tick, paint and handleKeys each switch
 * on screenState and hand off to a per-state update, painter or input handler. A state change is
 * two-step: requestState stores pendingState and sets phase 2 (leaving); the current state's
 * update method waits for its fade, rectangle animation or timer and then calls commitState.
 * commitState records previousState, runs the matching enter method and sets phase 0. The update
 * method later calls startPhaseActive to reach phase 1, where input is accepted. While a dialog is
 * open (overlayState not -1), it takes over both updates and input from the current state. Layout,
 * map cursor and animation fields are static, so they are shared by every instance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceScreen extends Screen {
	/**
	 * Set to false when the exit command is chosen from the menu and to true when the exit dialog
	 * is confirmed. It picks which text the exit screen shows and whether the "no" key ends the
	 * game or returns to the main menu.
	 */
	public static boolean alternateExit = false;

	/**
	 * Loaded the first time state 12 is entered and kept afterwards; paint draws it centred on
	 * that screen.
	 */
	Image exitImage;

	/**
	 * Menu lists made by GameCanvas.newList. mainCommands is rebuilt on each main-menu entry,
	 * settingsCommands and categoryList are built once, careerCommands is cleared and refilled,
	 * and carList is replaced by whichever car-list builder ran last.
	 */
	private short[] mainCommands = null;
	private short[] settingsCommands = null;
	private short[] careerCommands = null;
	private short[] carList = null;
	private short[] categoryList = null;

	// Map cursor and its nearest neighbour in each direction.
	private static byte selectedRow;
	private static byte selectedCol;
	/**
	 * Filled by findNeighbours. When no race lies in a direction, that pair keeps the cursor's own
	 * row and column, so pressing that way leaves the cursor where it is.
	 */
	private static byte upRow;
	private static byte rightRow;
	private static byte downRow;
	private static byte leftRow;
	private static byte upCol;
	private static byte rightCol;
	private static byte downCol;
	private static byte leftCol;

	/**
	 * Set by enterMap when the screen is entered through states 23 and 22. Both make the selected
	 * row's matching tokens blink in paintMap.
	 */
	private static boolean bossRaceOpened;
	private static boolean bossRaceWon;

	/**
	 * Plays animation 315 in a loop from enterMap, is advanced only in the map's active phase, and
	 * is drawn at the selected race's anchor when no message is shown.
	 */
	private FrameAnimator cursorSprite;

	// Transition phase: 0 entering, 1 active, 2 leaving.
	private byte phase = -1;

	// FSM: current active screen state
	private byte screenState = -1;

	// FSM: pending state to transition to
	private byte pendingState = -1;

	// FSM: previous screen state
	private byte previousState = -1;

	/**
	 * Milliseconds since the last commitState, startPhaseActive or requestState. It drives the
	 * timed phases (800 ms entry, 400 ms exit, 3000 ms logos), stepMove progress, the header scale
	 * and blinking.
	 */
	private int stateTimer;
	/**
	 * Reset by commitState, startPhaseActive and both highlight helpers; advanced every tick.
	 */
	private int elapsedTicks;

	// Id of the open dialog.
	private byte dialogId = -1;
	// Dialog state: -1 closed, 0 opening, 1 shown, 2 closing.
	private byte overlayState = -1;

	/**
	 * Reset when a dialog opens or is answered; advanced every tick.
	 */
	private int totalTicks;

	/**
	 * Screen width minus 20, used as the wrap width of dialog text and, plus margins, as the
	 * dialog panel width.
	 */
	private int contentWidth;
	/**
	 * Set by showDialog to centre the dialog and passed to animateRect. paintDialog reads the
	 * animated rectangle back from the game instead of these fields.
	 */
	private int panelX, panelY;
	private int panelWidth, panelHeight;

	/**
	 * Next entry of GameCanvas.imageGroups to try while loading.
	 */
	private int loadIndex;
	/**
	 * Flagged images loaded so far; numerator of the loading progress.
	 */
	private int loadedCount;
	/**
	 * Loading progress in percent. It is 0 before counting, 10 to 30 while images load, then 97
	 * and finally 100.
	 */
	private int loadProgress;
	/**
	 * Number of entries carrying flag bit 2, counted on the first loading tick; denominator of the
	 * progress.
	 */
	private int totalLoadable;
	private int loadDelay = 0;

	/**
	 * State requested by setState and applied once loading reaches 100. -1 routes to the loading
	 * logo (state 3) instead.
	 */
	private int entryState;

	// List Dimensions ----------------------------------------------------

	private static final int rowHeight = GameCanvas.smallFont.getHeight() + 1;

	/**
	 * Outer left and right edges of panels, 8 pixels in from the screen sides. innerLeft and
	 * innerRight sit 6 pixels further in and hold text and lists.
	 */
	private static int leftX;
	private static int rightX;
	private static int innerLeft;
	private static int innerRight;

	/**
	 * Divider of the header bar and right limit of the title width. midXOffset is the slide
	 * distance of the stats and money in drawHeader.
	 */
	private static int midX;
	private static int midXOffset;
	/**
	 * Header bar spans topY to headerBottom (two title lines plus 4). Panels start at bodyTop, and
	 * bottomY leaves 18 pixels below them.
	 */
	private static int topY;
	private static int headerBottom;
	private static int bodyTop;
	private static int bottomY;

	/**
	 * Rows and panels of each screen, computed bottom-up from bottomY in buildLayout.
	 */
	private static int careerMenuY;
	private static int upgradeListBottom;
	private static int raceInfoTop;
	private static int raceInfoBottom;
	private static int raceInfoRowsTop;
	private static int raceInfoInnerBottom;
	private static int raceHeaderY;
	private static int raceHeaderBottom;
	private static int upgradePanelTop;
	private static int upgradeIconsTop;
	private static int upgradeInfoTop;
	private static int listTop;
	private static int listRowsTop;
	private static int listBottom;
	private static int listRowsBottom;
	private static int messageTop;
	private static int messageIndent;

	/**
	 * Clip rectangle of the scrolling race map, inside the panel and above the race header.
	 */
	private static int mapViewLeft;
	private static int mapViewTop;
	private static int mapViewRight;
	private static int mapViewBottom;

	/**
	 * Where the main menu list settles, read from the anchor of frame 261.
	 */
	private static int mainMenuX;
	private static int mainMenuY;

	// Animation State ----------------------------------------------------

	private static int animX;
	/**
	 * animX and animY are the map scroll position. paintMap centres this point in the map view,
	 * and updateCursorMove eases it toward the selected race's anchor.
	 */
	private static int animY;
	private static int animStartX;
	private static int animStartY;
	private static int animTargetX;
	private static int animTargetY;
	private static int animDuration;
	private static int animElapsed;

	// Position State -----------------------------------------------------

	private static int posX;
	/**
	 * posX and posY are the menu list origin, eased from startX/startY to targetX/targetY by
	 * stepMove. posX starts at a quarter of the screen width.
	 */
	private static int posY;
	private static int startX;
	private static int startY;
	private static int targetX;
	private static int targetY;
	private static int moveDuration;
	private static int moveElapsed;

	// Text buffers -------------------------------------------------------

	private TextBuffer rewardText = null;
	/**
	 * Text buffers taken from GameCanvas.newTextBuffer in initStatRanges and handed back in exit.
	 * updateRaceDetails, updatePriceText and updateMoneyText rewrite them, and the painters read
	 * them.
	 */
	private TextBuffer goalText = null;
	private TextBuffer recordText = null;
	private TextBuffer distanceText = null;
	private TextBuffer priceText = null;
	private TextBuffer cashText = null;
	/**
	 * Length of priceText kept when it is rewritten. initPriceText sets it to zero, so
	 * updatePriceText replaces the whole buffer.
	 */
	private int pricePrefixLength;

	/**
	 * Narrator portrait in the message panel. Animation 285 plays once and then 281 loops; 284 is
	 * the closing animation, and the message ends when it stops.
	 */
	private FrameAnimator narratorAnim;
	/**
	 * messagePage is the page shown, messagePageCount the number of pages, and messageLinesPerPage
	 * the wrapped lines that fit the panel height.
	 */
	private int messagePage;
	private int messagePageCount;
	private int messageLinesPerPage;
	/**
	 * Set when buildCarsForSaleList finds no unowned car and cleared by startNewCareer. While set,
	 * the shop list does not move and buying is off.
	 */
	private boolean noCarsForSale = false;
	/**
	 * Written by refreshSoftKeys. The map, shop and upgrade handlers accept the select key only
	 * while it is true.
	 */
	private boolean canSelect;

	/**
	 * Animation of the car picture drawn by paintCarPicture. loadedCar is the car whose image is
	 * loaded, or -1 for none; it lets loadCarPicture skip reloading and free the old image.
	 */
	private int carPictureAnim = -1;
	private int loadedCar = -1;

	// Tile frames of the race-select map background, indexed
	// mapTiles[row][column]; each tile is 16x16 pixels.
	private static final byte[][] mapTiles = { { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
			{ 5, 5, 5, 5, 5, 5, 0, 1, 1, 2, 5, 5, 5, 5 },
			{ 5, 5, 5, 5, 5, 5, 7, 4, 16, 7, 2, 5, 5, 5 },
			{ 5, 5, 1, 1, 11, 1, 3, 3, 10, 7, 7, 2, 5, 5 },
			{ 5, 0, 9, 7, 17, 8, 9, 10, 4, 3, 0, 7, 2, 5 },
			{ 0, 7, 11, 7, 7, 2, 7, 9, 14, 3, 4, 17, 8, 5 },
			{ 6, 10, 4, 3, 3, 7, 2, 1, 0, 11, 9, 17, 4, 8 },
			{ 12, 15, 16, 17, 17, 13, 16, 17, 3, 17, 3, 11, 4, 8 },
			{ 5, 6, 7, 17, 0, 3, 1, 1, 4, 7, 13, 4, 7, 5 },
			{ 5, 12, 13, 1, 9, 10, 11, 17, 2, 1, 1, 9, 8, 5 }, { 5, 5, 5, 6, 15, 16, 3, 7, 13, 11, 17, 9, 8, 5 },
			{ 5, 5, 5, 12, 13, 14, 6, 9, 1, 17, 3, 7, 14, 5 }, { 5, 5, 5, 5, 5, 5, 12, 13, 13, 3, 13, 14, 5, 5 },
			{ 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 } };

	/**
	 * Set on a fresh start with no save and the tutorial offer not skipped. The logo screens then
	 * go once to the tutorial offer (state 5) instead of the main menu, and clear the flag.
	 */
	private boolean firstRun;

	// Highest car index that may be picked at each player rank.
	private static byte[] rankThresholds = { 2, 4, 5, 6, 7 };

	// Fixed-point ranges used to scale the three stat bars.
	private static int speedBarMin;
	private static int speedBarMax;
	private static int accelBarMin;
	private static int accelBarMax;
	private static int handlingBarMin;
	private static int handlingBarMax;
	/**
	 * 262144 is 4 << 16, so category 3's level is divided by 4.0 in 16.16 fixed point to get a bar
	 * fraction.
	 */
	private static int barScale = 262144;

	/**
	 * -1 means no message. 0 is the career introduction, 1 to 3 are set by enterMap after a boss
	 * race, and 4 means the closing animation is running.
	 */
	private byte messageState = -1;

	// Per-row stat bar values: current, upgraded, previewed.
	private int[][] rowValues = new int[4][3];

	/**
	 * Shared two-int output of AnimManager.findAnchor. Each caller reads it right after its own
	 * call, because the next call overwrites it.
	 */
	private static final int[] scratchPoint = new int[2];

	public RaceScreen(GameCanvas game) {
		super(game);

		// The short cast keeps the value in short range.
		contentWidth = (short) (game.getWidth() - 20);
		initStatRanges();
		// initPriceText writes to priceText, so it must run after initStatRanges, which creates
		// that buffer.
		initPriceText();
		buildLayout();
		// The overlay stays off during loading; updateLoading turns it back on when loading ends.
		game.setOverlayEnabled(false);
		game.startTween(-1, -1, game.getWidth() + 1, game.getHeight() + 1, -1, -1, game.getWidth() + 1,
				game.getHeight() + 1, 200);

		cursorSprite = new FrameAnimator();
	}

	public void setState(int logoType) {
		// Entry id 25 opens the career menu with the introductory message queued (messageState 0);
		// after the first run's tutorial, the career begins there.
		if (logoType == 25) {
			// Entry 25 continues as the career menu (7), with message 0 queued for enterCareerMenu
			// to wrap.
			logoType = 7;
			messageState = 0;
			if (!game.hasContinue()) {
				beginCareer();
			}
		}

		// -1 is the fresh-start entry. Only then can firstRun route the logos to the tutorial
		// offer.
		if (logoType == -1 && !game.isTutorialOfferSkipped() && !game.hasContinue()) {
			firstRun = true;
		}
		// Progress 0 makes the next updateLoading restart the counting pass.
		loadProgress = 0;
		entryState = logoType;
		narratorAnim = AnimManager.createAnimState();
		// 99 sends tick and paint to the loading code until updateLoading commits the real entry
		// state.
		screenState = 99;
	}

	private final void loadMenuSounds() {
		SoundPlayer sound = game.getSoundPlayer();
		// Tracks 0, 6 and 7 are loaded here, and unloadMenuSounds releases the same three;
		// playBackSound plays track 7.
		sound.loadTrack(0, 1, 1);
		sound.loadTrack(6, 1, 1);
		sound.loadTrack(7, 1, 1);
	}

	private final void unloadMenuSounds() {
		SoundPlayer sound = game.getSoundPlayer();
		sound.stopAll();
		sound.unload(0);
		sound.unload(6);
		sound.unload(7);
	}

	/**
	 * Called once per tick while screenState is 99. Each call moves the progress through one
	 * stage: count flagged images, load them one at a time, jump to 97, load menu sounds and reach
	 * 100, and then switch to the entry state in that same call.
	 */
	public void updateLoading(int deltaTime) {
		int startProgress = 10;
		int loadedProgress = 30;
		int readyProgress = 97;
		int doneProgress = 100;
		ResourceLoader loader = game.getResourceLoader();
		// First tick only counts the flagged images and sets progress to 10; loading starts on the
		// next tick.
		if (loadProgress <= 0) {
			loadedCount = 0;
			totalLoadable = 0;
			loadIndex = 0;
			for (int entry = 0; entry < game.imageCount; entry++) {
				// Each entry uses two longs, resource id then flags. Flag bit 2 marks images
				// loaded here and released by unloadImages(2L) in exit.
				if ((GameCanvas.imageGroups[(entry << 1) + 1] & 2L) != 0L) {
					totalLoadable++;
				}
			}
			loadProgress = startProgress;
		} else if (loadProgress < loadedProgress) {
			if (loadDelay > 0) {
				loadDelay -= deltaTime;
			} else {
				int loadedThisTick = 0;
				// At most one flagged image is loaded per tick, so the bar redraws between loads.
				// Unflagged entries are stepped over inside the same loop without counting.
				while (loadedThisTick < 1 && loadIndex < game.imageCount) {
					int entry = loadIndex << 1;
					int resourceId = (int) GameCanvas.imageGroups[entry + 0];
					long flags = GameCanvas.imageGroups[entry + 1];
					int failed = 0;
					if ((flags & 2L) != 0L) {
						if (AnimManager.loadImage(loader, resourceId)) {
							loadedThisTick++;
							loadedCount++;
							logMessage("...loaded");
						} else {
							failed = 1;
							logMessage("... failed to load.");
						}
					}
					// A failed load leaves loadIndex unchanged and ends this tick's loop, so the
					// same entry is tried again on the next tick.
					if (failed == 0) {
						loadIndex++;
						loadDelay = 0;
					} else {
						break;
					}
				}
				// Maps loaded images onto the 10..30 band. For example, with 4 flagged images and
				// 2 loaded, the result is 10 + 20 * 2 / 4 = 20.
				loadProgress = startProgress + (loadedProgress - startProgress) * loadedCount / totalLoadable;
			}
		} else if (loadProgress < readyProgress) {
			// One tick is spent at 97, so the bar shows nearly full before the sound load that
			// follows.
			loadProgress = readyProgress;
		} else if (loadProgress < doneProgress) {
			loadMenuSounds();
			loadProgress = doneProgress;
		}

		if (loadProgress >= doneProgress) {
			// screenState is set to -1 first so that requestState commits at once instead of
			// starting a leaving phase. From a fresh start the first screen is the loading logo
			// (3); otherwise it is the entry state.
			if (entryState == -1) {
				screenState = (byte) entryState;
				requestState((byte) 3);
				game.getSoundPlayer().unload(SoundConstants.loadingSound);
			} else {
				screenState = -1;
				requestState((byte) entryState);
			}
			game.setOverlayEnabled(true);
			game.setFadeSpeed(394758);
			game.startFadeIn();
			game.setUpdateMode(0);
		}
	}

	public void onHide() {
	}

	public void onShow() {
	}

	public void handleKey(int key) {
	}

	/**
	 * Releases what this screen acquired: the current car picture, the images loaded with flag bit
	 * 2, the three menu tracks and the six text buffers.
	 */
	public void exit() {
		if (loadedCar != -1) {
			AnimManager.unloadImage(game.getCarPictureImage(loadedCar));
		}
		game.unloadImages(2L);
		unloadMenuSounds();
		game.setMenuMode(false);
		GameCanvas.releaseTextBuffer(priceText);
		GameCanvas.releaseTextBuffer(cashText);
		GameCanvas.releaseTextBuffer(rewardText);
		GameCanvas.releaseTextBuffer(goalText);
		GameCanvas.releaseTextBuffer(recordText);
		GameCanvas.releaseTextBuffer(distanceText);
	}

	/**
	 * Opening (0) becomes shown (1) once the dialog rectangle finishes growing. Closing (2) calls
	 * closeOverlay once it finishes shrinking. While shown, only handleDialogInput moves it on.
	 */
	private void updateOverlay(int deltaTime) {
		if (overlayState == 0) {
			if (game.isRectAnimDone()) {
				overlayState = 1;
			}
		} else if (overlayState == 1) {
		} else if (overlayState == 2) {
			if (game.isRectAnimDone()) {
				closeOverlay();
			}
		}
	}

	/**
	 * Phase 0 waits for the tween and opens dialog 0. tick runs no state update while the dialog
	 * is open, so phase 1 only runs after it is answered; it then collapses the rectangle and
	 * leaves for state 2.
	 */
	private void updateIntro(int deltaTime) {
		if (phase == 0) {
			if (game.isTweenSettled()) {
				startPhaseActive();
				showDialog((byte) 0);
				return;
			}
		} else if (phase == 1) {
			game.animateRect(game.centerX(), game.centerY(), game.centerX(), game.centerY(), 200);
			requestState((byte) 2);
		} else if (phase == 2 && game.isRectAnimDone()) {
			commitState();
		}
	}

	/**
	 * Shows image 72 for 3000 ms, fades out fast toward state 3, and unloads the image after the
	 * fade so it stays loaded while still visible.
	 */
	private void updateTitle(int deltaTime) {
		if (phase == 0) {
			if (game.isFadeDone()) {
				startPhaseActive();
			}
		} else if (phase == 1) {
			if (stateTimer >= 3000) {
				requestState((byte) 3);
				game.startFadeOutFast();
			}
		} else if (phase == 2 && game.isFadeDone()) {
			AnimManager.unloadImage(72);
			commitState();
		}
	}

	/**
	 * Shows image 32, loaded by enterLoading, for 3000 ms, then goes to the tutorial offer on a
	 * first run or to the main menu otherwise.
	 */
	private void updateLoadingLogo(int deltaTime) {
		if (phase == 0) {
			if (game.isFadeDone()) {
				startPhaseActive();
			}
		} else if (phase == 1) {
			if (stateTimer >= 3000) {
				if (firstRun) {
					firstRun = false;
					requestState((byte) 5);
				} else {
					requestState((byte) 6);
				}
				game.startFadeOutFast();
			}
		} else if (phase == 2 && game.isFadeDone()) {
			AnimManager.unloadImage(32);
			commitState();
		}
	}

	/**
	 * Same timing and routing as the loading logo, but for the wrapped text screen, which has no
	 * image to unload.
	 */
	private void updateLogo(int deltaTime) {
		if (phase == 0) {
			if (game.isFadeDone()) {
				startPhaseActive();
			}
		} else if (phase == 1) {
			if (stateTimer >= 3000) {
				if (firstRun) {
					firstRun = false;
					requestState((byte) 5);
				} else {
					requestState((byte) 6);
				}
				game.startFadeOutFast();
			}
		} else if (phase == 2 && game.isFadeDone()) {
			commitState();
		}
	}

	/**
	 * Dialog 6 opens as the fade-in ends. Accepting it starts a race, which requests state 26 and
	 * sets phase 2, so the phase 1 branch does not run. Declining leaves phase 1, which sends the
	 * player to the main menu.
	 */
	private void updateTutorialOffer(int deltaTime) {
		if (phase == 0) {
			if (game.isFadeDone()) {
				showDialog((byte) 6);
				startPhaseActive();
			}
		} else if (phase == 1) {
			game.animateRect(game.centerX(), game.centerY(), game.centerX(), game.centerY(), 200);
			requestState((byte) 6);
		} else if (phase == 2 && game.isRectAnimDone()) {
			commitState();
		}
	}

	/**
	 * In phase 0 the list slides via stepMove until isMoveFinished, and then the highlight grows
	 * around the selected item. When the menu was placed with setPosition, start and target are
	 * equal, so it stays still until stateTimer passes the stored moveDuration.
	 */
	private void updateMainMenu(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (isMoveFinished()) {
				highlightSelected(mainCommands);
				startPhaseActive();
			} else {
				stepMove();
			}
		} else if (phase == 1) {
			// active phase
		} else if (phase == 2) {
			// exit phase
			if (pendingState == 14 || pendingState == 7) {
				if (game.isFadeDone()) {
					commitState();
				}
			} else {
				commitState();
			}
		}
	}

	private void updateCareerMenu(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (stateTimer > 800) {
				if (messageState != -1) {
					game.animateRect(leftX - 1, messageTop - 1, rightX + 1, bottomY + 1, 400);
				} else {
					highlightSelected(careerCommands);
				}
				startPhaseActive();
			} else {
				stepMove();
			}
		} else if (phase == 1) {
			// active phase
			narratorAnim.update(deltaTime);
			// After the opening animation 285 finishes, 281 loops. When the closing animation 284
			// finishes, the message is cleared, the menu highlight returns, and soft keys switch
			// back from message paging.
			if (narratorAnim.getAnimation() == 285) {
				if (!narratorAnim.isPlaying()) {
					narratorAnim.play(281, true, true);
				}
			} else if (narratorAnim.getAnimation() == 284) {
				if (!narratorAnim.isPlaying()) {
					if (messageState != -1) {
						messageState = -1;
						highlightSelected(careerCommands);
						refreshSoftKeys();
					}
				}
			}
		} else if (phase == 2) {
			// exit phase
			if (game.isFadeDone() && pendingState == 6 && game.isTweenSettled()
					|| stateTimer > 400 && pendingState != 6) {
				commitState();
			} else {
				stepMove();
			}
		}
	}

	private void updateOptions(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (game.isRectAnimDone()) {
				startPhaseActive();
			}
		} else if (phase == 1) {
			// active phase
		} else if (phase == 2) {
			// exit phase
			commitState();
		}
	}

	private void updateInfoScreen(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (game.isRectAnimDone()) {
				startPhaseActive();
			}
		} else if (phase == 1) {
			// active phase
		} else if (phase == 2) {
			// exit phase
			commitState();
		}
	}

	/**
	 * Shared by the quick-race car list (14) and the owned car list (19). The panel rectangle
	 * opens after the 800 ms header animation.
	 */
	private void updateCarList(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (stateTimer > 800) {
				game.animateRect(leftX - 1, listTop - 1, rightX + 1, listBottom + 1, 200);
				startPhaseActive();
			}
		} else if (phase == 1) {
			// active phase
		} else if (phase == 2) {
			// exit phase
			if (game.isFadeDone() && pendingState == 6 || stateTimer > 400 && pendingState != 6) {
				commitState();
			}
		}
	}

	private void updateMap(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (stateTimer > 800) {
				game.animateRect(leftX - 1, bodyTop - 1, rightX + 1, bottomY + 1, 200);
				startPhaseActive();
			}
		} else if (phase == 1) {
			// active phase
			cursorSprite.update(deltaTime);
			narratorAnim.update(deltaTime);
			if (narratorAnim.getAnimation() == 285) {
				if (!narratorAnim.isPlaying()) {
					narratorAnim.play(281, true, true);
				}
			} else if (narratorAnim.getAnimation() == 284) {
				if (!narratorAnim.isPlaying()) {
					if (messageState != -1) {
						messageState = -1;
						refreshSoftKeys();
					}
				}
			}
		} else if (phase == 2) {
			// exit phase
			if (stateTimer > 400) {
				if (game.isFadeDone()) {
					commitState();
				}
			}
		}
		updateCursorMove(deltaTime);
	}

	private void updatePayScreen(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (stateTimer > 800) {
				game.animateRect(leftX - 1, listTop - 1, rightX + 1, listBottom + 1, 200);
				startPhaseActive();
			}
		} else if (phase == 1) {
			// active phase
		} else if (phase == 2) {
			// exit phase
			if (stateTimer > 400) {
				commitState();
			}
		}
	}

	/**
	 * Like the car list, but the rectangle frames the taller upgrade panel starting at
	 * upgradePanelTop.
	 */
	private void updateUpgrades(int deltaTime) {
		if (phase == 0) {
			// initialize phase
			if (stateTimer > 800) {
				game.animateRect(leftX - 1, upgradePanelTop - 1, rightX + 1, bottomY + 1, 200);
				startPhaseActive();
			}
		} else if (phase == 1) {
			// active phase
		} else if (phase == 2) {
			// exit phase
			if (stateTimer > 400) {
				commitState();
			}
		}
	}

	/**
	 * Cheats run first so that their soft-key refresh applies before this frame. An open dialog
	 * replaces the state update. State 26 starts the race and 13 exits the game, both only once
	 * the fade has stopped.
	 */
	public void tick(int deltaTime) {
		if (game.isCheatOn(1) || game.isCheatOn(0)) {
			handleCheats();
		}

		if (isOverlayOpen()) {
			updateOverlay(deltaTime);
		} else {
			switch (screenState) {
			case 1:
				updateIntro(deltaTime);
				break;
			case 2:
				updateTitle(deltaTime);
				break;
			case 3:
				updateLoadingLogo(deltaTime);
				break;
			case 4:
				updateLogo(deltaTime);
				break;
			case 5:
				updateTutorialOffer(deltaTime);
				break;
			case 6:
				updateMainMenu(deltaTime);
				break;
			case 7:
				updateCareerMenu(deltaTime);
				break;
			case 8:
				updateOptions(deltaTime);
				break;
			case 14:
			case 19:
				updateCarList(deltaTime);
				break;
			case 15:
			case 21:
				updateMap(deltaTime);
				break;
			case 17:
				updatePayScreen(deltaTime);
				break;
			case 20:
				updateUpgrades(deltaTime);
				break;
			case 10:
			case 11:
			case 12:
				updateInfoScreen(deltaTime);
				break;
			case 26:
				if (!game.isFadeActive()) {
					game.startGame(1);
				}
				break;
			case 13:
				if (!game.isFadeActive()) {
					game.exitGame();
				}
				break;
			case 99:
				updateLoading(deltaTime);
				break;
			default:
				break;
			}
		}

		// Timers are advanced after the dispatch. A state committed during this tick therefore
		// starts the next tick with stateTimer equal to this deltaTime.
		game.updateAnimations(deltaTime);

		stateTimer += deltaTime;
		elapsedTicks += deltaTime;
		totalTicks += deltaTime;
	}

	// Drawing helpers ----------------------------------------------------

	private void clearScreen(Graphics graphics) {
		AnimManager.setColorFromPalette(graphics, 0);
		graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
	}

	/**
	 * Positions are computed bottom-up from bottomY. For example, with a 176 x 208 screen: rightX
	 * = 168, midX = (176 - 8) >> 1 = 84, bottomY = 190 and upgradeListBottom = 188. With a
	 * 13-pixel rowHeight, careerMenuY = 188 - 52 = 136.
	 */
	private void buildLayout() {
		int width = game.getWidth();
		int height = game.getHeight();
		leftX = 8;
		rightX = width - 8;
		topY = 8;
		headerBottom = topY + game.getLineHeight(3) * 2 + 4;
		bodyTop = headerBottom + 8;
		midX = width - 8 >> 1;
		midXOffset = midX + 8;
		innerLeft = leftX + 6;
		innerRight = rightX - 6;
		bottomY = height - 14 - 4;

		upgradeListBottom = bottomY - 2;
		careerMenuY = upgradeListBottom - rowHeight * 4;
		upgradeInfoTop = upgradeListBottom - rowHeight * 2;
		upgradeIconsTop = upgradeInfoTop - AnimManager.getFrameHeight(276, 0) - 2 - 8;
		upgradePanelTop = upgradeIconsTop - game.getLineHeight(3) - 4;

		raceInfoBottom = bottomY;
		raceInfoInnerBottom = raceInfoBottom - 2;
		raceInfoRowsTop = raceInfoInnerBottom - rowHeight * 3;
		raceInfoTop = raceInfoRowsTop - 2;
		raceHeaderBottom = raceInfoTop;
		raceHeaderY = raceHeaderBottom - AnimManager.getFrameHeight(312, 0) - 2 - 2;

		mapViewLeft = innerLeft;
		mapViewRight = innerRight;
		mapViewTop = bodyTop + 8;
		mapViewBottom = raceHeaderY - 8;

		listBottom = bottomY;
		listRowsBottom = bottomY - 2;
		listRowsTop = listRowsBottom - rowHeight * 4;
		listTop = listRowsTop - 2;

		messageTop = bottomY - 4 - AnimManager.getFrameHeight(281, 0);
		messageIndent = 6 + AnimManager.getFrameWidth(281, 0) + 6;

		int[] point = scratchPoint;
		AnimManager.findAnchor(point, 261, 0, 0);
		mainMenuX = point[0];
		mainMenuY = point[1];
	}

	/**
	 * Builds the stat-bar ranges from every playable car's stock stats. Bars can then show any car
	 * relative to the weakest and the best fully upgraded car.
	 */
	private void initStatRanges() {
		posX = game.getWidth() >> 2;
		int maxNameWidth = 0;
		for (int car = 0; car < game.getPlayableCarCount(); car++) {
			int nameWidth = game.textWidth(game.getCarNameId(car), 1);
			if (nameWidth > maxNameWidth) {
				maxNameWidth = nameWidth;
			}
		}
		priceText = GameCanvas.newTextBuffer();
		cashText = GameCanvas.newTextBuffer();
		rewardText = GameCanvas.newTextBuffer();
		goalText = GameCanvas.newTextBuffer();
		recordText = GameCanvas.newTextBuffer();
		distanceText = GameCanvas.newTextBuffer();
		int carCount = game.getPlayableCarCount();
		short[][] upgrades = game.getUpgradeNames();
		int length = upgrades.length;
		int maxSpeed = 0;
		int maxAcceleration = 0;
		int maxHandling = 0;
		int minSpeed = Integer.MAX_VALUE;
		int minAcceleration = Integer.MAX_VALUE;
		int minHandling = Integer.MAX_VALUE;
		for (int car = 0; car < carCount; car++) {
			// The stat loop runs once per upgrade category, but only categories 0 to 2 read a car
			// stat; any further index falls to default.
			for (int stat = 0; stat < length; stat++) {
				switch (stat) {
				case 0: {
					// Speed is the speed of the car's last gear.
					int speed = game.getGearSpeed(car, (byte) (game.getGearCount(car) - 1));
					if (minSpeed > speed) {
						minSpeed = speed;
					}
					if (maxSpeed < speed) {
						maxSpeed = speed;
					}
					break;
				}
				case 1: {
					int acceleration = game.getAcceleration(car, (byte) 0);
					if (minAcceleration > acceleration) {
						minAcceleration = acceleration;
					}
					if (maxAcceleration < acceleration) {
						maxAcceleration = acceleration;
					}
					break;
				}
				case 2: {
					int handling = game.getCarHandling(car);
					if (minHandling > handling) {
						minHandling = handling;
					}
					if (maxHandling < handling) {
						maxHandling = handling;
					}
					break;
				}
				default:
					break;
				}
			}
		}
		int speedFactor = game.getUpgradeFactor(0, 0, upgrades[0].length);
		// The bar minimum is three quarters of the weakest stock value, so even the weakest car
		// shows some bar. The maximum is the best stock value at full upgrade. For example, a
		// minimum of 100 gives 100 - 25 = 75.
		speedBarMin = minSpeed - (minSpeed >> 2);
		speedBarMax = Fixed.mul(maxSpeed, speedFactor);
		int accelerationFactor = game.getUpgradeFactor(1, 0, upgrades[1].length);
		accelBarMin = minAcceleration - (minAcceleration >> 2);
		accelBarMax = Fixed.mul(maxAcceleration, accelerationFactor);
		int handlingFactor = game.getUpgradeFactor(2, 0, upgrades[2].length);
		handlingBarMin = minHandling - (minHandling >> 2);
		handlingBarMax = Fixed.mul(maxHandling, handlingFactor);
	}

	private void initPriceText() {
		priceText.setLength(0);
		pricePrefixLength = priceText.getLength();
	}

	/**
	 * Draws the base frame 262, adds frame 260 behind the main-menu-style screens (6, 8, 10, 11),
	 * and scrolls frame 313 across the screen.
	 */
	private void drawMenuBackground(Graphics graphics) {
		AnimManager.getFrameWidth(262, 0);
		AnimManager.getFrameHeight(262, 0);
		int width = game.getWidth();
		game.getHeight();
		clearScreen(graphics);
		AnimManager.drawFrame(graphics, 262, 0, 0, 0, false);
		if (screenState == 6 || screenState == 8 || screenState == 10 || screenState == 11) {
			AnimManager.drawFrame(graphics, 260, 0, 0, 0, false);
		}
		// Moves 1 pixel per 10 ms and wraps every four screen widths, starting one width off the
		// left edge. For example, with width 176 and stateTimer 1000: 100 % 704 - 176 = -76.
		AnimManager.drawFrame(graphics, 313, 0, stateTimer / 10 % (width << 2) - width, 0, false);
	}

	private void drawMapBackground(Graphics graphics) {
		AnimManager.getFrameWidth(262, 0);
		AnimManager.getFrameHeight(262, 0);
		game.getWidth();
		game.getHeight();
		clearScreen(graphics);
		AnimManager.drawFrame(graphics, 261, 0, 0, 0, false);
	}

	/**
	 * Loading gets its own painter and returns early. Otherwise the state's screen is drawn, then
	 * the dialog, but only once fully open, and then the soft keys, but only when neither the
	 * screen nor the dialog is animating.
	 */
	public void paint(Graphics graphics) {

		if (screenState == 99) {
			clearScreen(graphics);
			game.paintLoading(graphics, loadProgress);
			return;
		}
		switch (screenState) {
		case 1:
			paintIntro(graphics);
			break;
		case 2:
			paintTitle(graphics);
			break;
		case 3:
			paintLoadingLogo(graphics);
			break;
		case 4:
			paintLogo(graphics);
			break;
		case 5:
			clearScreen(graphics);
			break;
		case 6:
			paintMainMenu(graphics);
			break;
		case 7:
			paintBackdrop(graphics);
			paintCareerMenu(graphics);
			break;
		case 8:
			paintOptions(graphics);
			break;
		case 14:
		case 19:
			paintBackdrop(graphics);
			paintCarList(graphics);
			break;
		case 15:
		case 21:
			paintBackdrop(graphics);
			paintMap(graphics);
			break;
		case 17:
			paintBackdrop(graphics);
			paintCarList(graphics);
			break;
		case 20:
			paintBackdrop(graphics);
			paintUpgrades(graphics);
			break;
		case 10:
		case 11:
			paintInfo(graphics);
			break;
		// Exit screen. The image is centred by hand with anchor 20 (TOP | LEFT), and three text
		// lines chosen by alternateExit are centred around half the screen height.
		case 12:
			int scrHeight = game.getHeight() / 2;
			int lineSpacing = 20;
			graphics.setColor(0);
			graphics.setClip(0, 0, game.getWidth(), game.getHeight());
			graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
			graphics.setColor(0xFFFFFF);
			graphics.drawImage(exitImage, (game.getWidth() - exitImage.getWidth()) / 2,
					(game.getHeight() - exitImage.getHeight()) / 2, 20);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			if (alternateExit) {
				graphics.drawString("更多精彩游戏", game.getWidth() / 2, scrHeight - (lineSpacing), Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("尽在游戏频道", game.getWidth() / 2, scrHeight, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("games.example", game.getWidth() / 2, scrHeight + (lineSpacing), Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawString("你确定访问", game.getWidth() / 2, scrHeight - (lineSpacing), Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(" 游戏频道 ", game.getWidth() / 2, scrHeight, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("并退出游戏吗？", game.getWidth() / 2, scrHeight + (lineSpacing), Graphics.HCENTER | Graphics.TOP);
			}
			break;
		default:
			break;
		}

		if (isOverlayOpen() && overlayState == 1) {
			paintDialog(graphics);
		}

		if (!isTransitioning() && !isOverlayTransitioning()) {
			game.paintSoftKeys(graphics);
		}
	}

	private void paintIntro(Graphics graphics) {
		clearScreen(graphics);
	}

	private void paintTitle(Graphics graphics) {

		clearScreen(graphics);
		AnimManager.drawFrame(graphics, 151, 0, game.centerX(), game.centerY(), false);
	}

	private void paintLoadingLogo(Graphics graphics) {
		clearScreen(graphics);
		AnimManager.drawFrame(graphics, 271, 0, 0, 0, false);
	}

	/**
	 * Wraps text 142 to the screen width minus 10-pixel margins and centres the block vertically.
	 * For example, with height 208 and 5 lines of 14 pixels: (208 - 70) >> 1 = 69. Anchor 17 is
	 * TOP | HCENTER.
	 */
	private void paintLogo(Graphics graphics) {
		int margin = 10;
		int width = game.getWidth() - (margin << 1);

		clearScreen(graphics);
		game.wrapText(142, 1, width);
		int rowSpan = game.getWrappedLines() * game.getLineHeight(1);
		int top = game.getHeight() - rowSpan >> 1;
		game.drawWrappedText(graphics, 1, game.centerX(), top, 17);
	}

	private void paintMainMenu(Graphics graphics) {

		drawMenuBackground(graphics);
		// The selection is drawn as active only after the highlight has settled, in phase 1, with
		// no dialog open.
		game.drawMenu(graphics, posX, posY, mainCommands, game.isRectAnimDone() && phase == 1 && !isOverlayOpen());
	}

	private void paintCareerMenu(Graphics graphics) {

		drawHeader(graphics, false, false, true);
		// The career list is drawn one small-font height above posY.
		game.drawMenu(graphics, posX, posY - GameCanvas.smallFont.getHeight(), careerCommands,
				game.isRectAnimDone() && phase == 1);

		paintMessage(graphics);
	}

	/**
	 * The panel appears only when a message is queued, the screen is active and its rectangle has
	 * settled. It sits at messageTop on the career menu and at raceHeaderY on the map; both use
	 * the career menu's height.
	 */
	private void paintMessage(Graphics graphics) {

		int left = leftX;
		int top = screenState == 7 ? messageTop : raceHeaderY;
		int w = rightX - leftX;
		int h = bottomY - messageTop;
		int pad = 2;
		int labelW = pad + AnimManager.getFrameWidth(281, 0) + pad;

		if (messageState != -1 && phase == 1 && game.isRectAnimDone()) {
			game.drawPanel(graphics, -1, left, top, w, h);
			AnimManager.drawAnim(graphics, narratorAnim, left + pad, top + pad);
			// Draws one page of wrapped lines, starting at page messagePage.
			game.drawScrollText(graphics, 1, left + labelW, top + pad, 20, messagePage * messageLinesPerPage, messageLinesPerPage);
		}
	}

	/**
	 * Draws the main menu inactive and dimmed, then the settings box in phase 1. The box size
	 * repeats enterOptions so that it matches the rectangle animated there.
	 */
	private void paintOptions(Graphics graphics) {

		drawMenuBackground(graphics);
		game.drawMenu(graphics, posX, posY, mainCommands, false);
		game.dimBackground(graphics, true);

		if (phase == 1) {
			int pad = 8;
			int boxWidth = GameCanvas.getMaxItemWidth(3, settingsCommands) + (pad << 1);
			int boxHeight = GameCanvas.getListSize(settingsCommands) * game.getLineHeight(3) + (pad << 2)
					+ game.getTitleBarHeight();
			int boxX = game.getWidth() - boxWidth >> 1;
			game.drawPanel(graphics, 22, boxX, posY - game.getTitleBarHeight() - pad, boxWidth, boxHeight);
			game.drawMenu(graphics, boxX + pad, posY, settingsCommands, true);
		}
	}

	private void paintInfo(Graphics graphics) {

		drawMenuBackground(graphics);
		game.drawMenu(graphics, posX, posY, mainCommands, false);
		game.dimBackground(graphics, true);

		if (phase == 1) {
			game.paintTextBox(graphics);
		}
	}

	/**
	 * True when the list is null or its selected name matches no car. For example, at rank 1 the
	 * threshold is 4, so cars 0 to 4 are allowed and car 5 is locked.
	 */
	private boolean isCarUnlocked(short[] list) {
		if (list != null) {
			byte car = game.findCarByName(GameCanvas.getSelectedId(list));
			int playerRank = game.getRank();
			// rankThresholds is indexed by player rank, so the rank must be 0..4. A car beyond
			// the threshold for that rank is locked unless cheat 0 is on.
			if (car != -1 && car > rankThresholds[playerRank] && !game.isCheatOn(0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the list is null, the car is not found, or the money covers the car's price.
	 */
	private boolean canAfford(short[] list) {

		if (list != null) {
			int money = game.getMoney();
			byte index = game.findCarByName(GameCanvas.getSelectedId(list));
			if (index != -1 && money < game.getCarPrice(index)) {
				return false;
			}
		}
		return true;
	}

	private void drawStatBars(Graphics graphics, int x, int y) {
		drawStatBarRows(graphics, x, y);
	}

	/**
	 * The shop (17) shows one row fewer than the number of categories; other screens show one row
	 * per category. Each row reads current, upgraded and preview fractions from rowValues, which
	 * computeStatValues fills.
	 */
	private void drawStatBarRows(Graphics graphics, int x, int y) {
		int barHeight = 4;
		int count = (byte) game.getUpgradeCategories().length - 1;
		if (screenState != 17) {
			count++;
		}

		for (byte row = 0; row < count; row++) {
			int rowY = y + game.getLineHeight(1) * row;
			int labelId = 0;
			switch (row) {
			case 0:
				labelId = 222;
				break;
			case 1:
				labelId = 223;
				break;
			case 2:
				labelId = 225;
				break;
			case 3:
				labelId = 224;
				break;
			default:
				break;
			}
			drawStatBar(graphics, x, rowY, barHeight, 60, labelId, rowValues[row][0], rowValues[row][1], rowValues[row][2]);
		}
	}

	/**
	 * Values are 16.16 fractions of the bar width w. For example, 0.5 (32768) on a 60-pixel bar
	 * fills 30 pixels. Layers are painted widest first (preview, upgraded, then current on top),
	 * so each longer part shows past the shorter one.
	 */
	private void drawStatBar(Graphics graphics, int x, int y, int h, int w, int labelId, int v1, int v2, int v3) {
		int font = 1;
		// Every bar starts past the width of label 223 plus 8 pixels, so all rows line up whatever
		// their own label's width.
		int barX = x + game.textWidth(223, font) + 8;
		int fixedWidth = w << 16;

		game.drawTextCentered(graphics, labelId, font, x, y, 24);
		y++;
		// Bar background
		AnimManager.setColorFromPalette(graphics, 110);
		graphics.fillRect(barX, y, w, h);

		AnimManager.setColorFromPalette(graphics, 102);
		int upgradedWidth = Fixed.mul(v2, fixedWidth) >> 16;
		int previewWidth = Fixed.mul(v3, fixedWidth) >> 16;
		// A preview above the upgraded value always shows at least one pixel.
		if (v3 > v2 && previewWidth - upgradedWidth < 1) {
			previewWidth = upgradedWidth + 1;
		}
		graphics.fillRect(barX, y, previewWidth, h);

		AnimManager.setColorFromPalette(graphics, 84);
		graphics.fillRect(barX, y, upgradedWidth, h);

		AnimManager.setColorFromPalette(graphics, 89);
		graphics.fillRect(barX, y, Fixed.mul(v1, fixedWidth) >> 16, h);

		// Border
		AnimManager.setColorFromPalette(graphics, 0);
		graphics.drawRect(barX - 1, y - 1, w + 1, h + 1);

		// Outer outline
		AnimManager.setColorFromPalette(graphics, 112);
		graphics.fillRect(barX - 1, y - 2, w + 2, 1);
		graphics.fillRect(barX - 2, y - 1, 1, h + 2);
		graphics.fillRect(barX + w + 1, y - 1, 1, h + 2);
		graphics.fillRect(barX - 1, y + h + 1, w + 2, 1);
	}

	/**
	 * The header shows stats on both car-list screens and money only off state 14. The list body
	 * is drawn once the rectangle settles or while a dialog is up. On the shop, one rowHeight at
	 * the top is kept for the price line.
	 */
	private void paintCarList(Graphics graphics) {
		int width = game.getWidth();

		if (screenState == 14) {
			drawHeader(graphics, true, false, false);
		} else {
			drawHeader(graphics, true, false, true);
		}

		if (game.isRectAnimDone() && phase == 1 || overlayState != -1) {
			int headerHeight = screenState == 17 ? rowHeight : 0;
			int arrowWidth = AnimManager.getFrameWidth(323, 0);
			AnimManager.setColorFromPalette(graphics, 115);
			graphics.fillRect(leftX, listTop, rightX - leftX, listBottom - listTop);
			game.drawStripes(graphics, leftX, listRowsTop, rightX - leftX, rowHeight, 4, 115, 117);

			AnimManager.setColorFromPalette(graphics, 114);
			graphics.fillRect(leftX, listTop, rightX - leftX, 1);
			graphics.fillRect(leftX, listBottom - 1, rightX - leftX, 1);

			// Scroll arrows when the list does not fit.
			if (GameCanvas.getListSize(carList) > GameCanvas.getVisibleCount(carList)) {
				int arrowX = width - 8 - arrowWidth;
				AnimManager.drawFrame(graphics, 323, 0, arrowX, listRowsTop + headerHeight, false);
				AnimManager.drawFrame(graphics, 320, 0, arrowX, listRowsBottom, false);
			}
			// The list width stops short of the scroll arrow column.
			game.drawList(graphics, innerLeft, listRowsTop + headerHeight, listBottom - listTop - headerHeight, carList,
					width - innerLeft - 8 - arrowWidth);

			if (screenState == 17) {
				game.drawTextCenteredLc(graphics, priceText, 1, innerRight, listRowsTop, 24);
				AnimManager.setColorFromPalette(graphics, 114);
				graphics.fillRect(leftX, listTop + headerHeight, rightX - leftX, 1);
			}
		}
		// Lock icon drawn over the car picture for a car the rank does not yet allow; the
		// quick-race list (14) never shows it.
		if (!isCarUnlocked(carList) && screenState != 14) {
			AnimManager.drawFrame(graphics, 207, 0, 64, game.getHeight() - 106, false);
		}
	}

	// Finds the nearest race in each of the four directions from the cursor.
	private void findNeighbours() {
		// Each race anchor is compared with the cursor's anchor on rotated axes, so each direction
		// covers a 90-degree cone. Down needs dy > |dx|, right needs dx > |dy|, left needs -dx >
		// |dy| and up needs -dy > |dx|. For example, dx = 3 and dy = 5 give downA = 8 and downB =
		// 2, so the race counts as down.
		byte count = game.getRowCount();
		int[] point = scratchPoint;
		AnimManager.findAnchor(point, 314, selectedRow, selectedCol);
		int originX = point[0];
		int originY = point[1];

		upRow = selectedRow;
		rightRow = selectedRow;
		downRow = selectedRow;
		leftRow = selectedRow;
		upCol = selectedCol;
		rightCol = selectedCol;
		downCol = selectedCol;
		leftCol = selectedCol;

		int bestDown = Integer.MAX_VALUE;
		int bestRight = Integer.MAX_VALUE;
		int bestLeft = Integer.MAX_VALUE;
		int bestUp = Integer.MAX_VALUE;

		for (byte row = 0; row < count; row++) {
			byte raceCount = game.getRaceCount(row);
			for (byte col = 0; col < raceCount; col++) {
				AnimManager.findAnchor(point, 314, row, col);
				int dx = point[0] - originX;
				int dy = point[1] - originY;
				int distance = dx * dx + dy * dy;
				int downA = dx * 1 + dy * 1;
				int downB = dx * -1 + dy * 1;
				int rightA = dx * 1 + dy * -1;
				int rightB = dx * 1 + dy * 1;
				int leftA = dx * -1 + dy * -1;
				int leftB = dx * -1 + dy * 1;
				int upA = dx * 1 + dy * -1;
				int upB = dx * -1 + dy * -1;

				// distance > 0 skips the cursor itself and any race on the same anchor. The strict
				// < keeps the first of equally near races in row-major order.
				if (downA > 0 && downB > 0 && distance < bestDown && distance > 0) {
					bestDown = distance;
					downRow = row;
					downCol = col;
				}
				if (rightA > 0 && rightB > 0 && distance < bestRight && distance > 0) {
					bestRight = distance;
					rightRow = row;
					rightCol = col;
				}
				if (leftA > 0 && leftB > 0 && distance < bestLeft && distance > 0) {
					bestLeft = distance;
					leftRow = row;
					leftCol = col;
				}
				if (upA > 0 && upB > 0 && distance < bestUp && distance > 0) {
					bestUp = distance;
					upRow = row;
					upCol = col;
				}
			}
		}
	}

	/**
	 * Row 0 has no previous row. Any other row counts as unfinished until the last race of the row
	 * before it is done.
	 */
	private boolean isPreviousRowUnfinished(byte row) {

		int prev = row - 1;
		if (prev < 0) {
			return false;
		}

		return !game.isEventDone((byte) prev, (byte) (game.getRaceCount((byte) prev) - 1));
	}

	/**
	 * On the quick-race map (15), only races already done are open, plus race (0, 0). On the
	 * career map, a closed row, or a type-6 race in a row without its special unlock, is locked.
	 * Cheat 0 unlocks everything.
	 */
	private boolean isRaceLocked(byte row, byte col) {

		boolean locked = false;
		if (screenState == 15) {
			if (row == 0 && col == 0) {
				locked = false;
			} else {
				locked = !game.isEventDone(row, col);
			}
		} else if (game.isRowClosed(row) || game.getEventTypeAt(row, col) == 6 && !game.isSpecialUnlocked(row)) {
			locked = true;
		}

		if (game.isCheatOn(0)) {
			locked = false;
		}
		return locked;
	}

	/**
	 * Draws the scrolling map inside the clipped map view: tiles, row overlays with the selected
	 * one outlined, race tokens and the cursor. Below it come the selected race's header and
	 * detail rows, then the message panel.
	 */
	private void paintMap(Graphics graphics) {

		byte selRowSaved = selectedRow;
		byte selColSaved = selectedCol;
		int width = mapViewRight - mapViewLeft;

		drawHeader(graphics, false, false, screenState != 15);

		if (game.isRectAnimDone() && phase == 1) {
			AnimManager.setColorFromPalette(graphics, 115);
			graphics.fillRect(leftX, bodyTop, rightX - leftX, bottomY - bodyTop);

			AnimManager.setColorFromPalette(graphics, 114);
			graphics.fillRect(leftX, bodyTop, rightX - leftX, 1);
			graphics.fillRect(leftX, bottomY - 1, rightX - leftX, 1);

			graphics.setColor(-16312286);
			graphics.fillRect(mapViewLeft, mapViewTop, width, mapViewBottom - mapViewTop);

			// The current clip is saved here and restored after the map, so the frame and info
			// rows below can draw outside the map view.
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();

			graphics.setClip(mapViewLeft, mapViewTop, width, mapViewBottom - mapViewTop);

			int[] point = scratchPoint;

			// Map origin that puts the scroll point (animX, animY) at the centre of the view.
			int originX = mapViewLeft - animX + (width >> 1);
			int originY = mapViewTop - animY + (mapViewBottom - mapViewTop >> 1);

			for (int tileRow = 0; tileRow < mapTiles.length; tileRow++) {
				for (int tileCol = 0; tileCol < mapTiles[0].length; tileCol++) {
					AnimManager.drawFrame(graphics, 317, mapTiles[tileRow][tileCol], originX + tileCol * 16,
							originY + tileRow * 16, false);
				}
			}

			// Row overlays of frame 314 use index row + rowCount while the previous row is
			// unfinished. Rows other than the selected one are drawn first, unfinished before
			// finished, so the selected row ends up on top.
			for (byte row = 0; row < game.getRowCount(); row++) {
				if (isPreviousRowUnfinished(row) && row != selectedRow) {
					AnimManager.drawFrame(graphics, 314, row + game.getRowCount(), originX, originY, false);
				}
			}
			for (byte row = 0; row < game.getRowCount(); row++) {
				if (!isPreviousRowUnfinished(row) && row != selectedRow) {
					AnimManager.drawFrame(graphics, 314, row, originX, originY, false);
				}
			}
			byte frameOffset = isPreviousRowUnfinished(selectedRow) ? game.getRowCount() : 0;
			AnimManager.drawFrame(graphics, 314, selectedRow + frameOffset, originX, originY, false);
			// Four copies offset by one pixel thicken the selected row's outline. During a message
			// this blinks, shown when stateTimer % 400 > 200.
			if (messageState == -1 || stateTimer % 400 > 200) {
				AnimManager.drawFrame(graphics, 314, selectedRow + frameOffset, originX + 1, originY, false);
				AnimManager.drawFrame(graphics, 314, selectedRow + frameOffset, originX - 1, originY, false);
				AnimManager.drawFrame(graphics, 314, selectedRow + frameOffset, originX, originY + 1, false);
				AnimManager.drawFrame(graphics, 314, selectedRow + frameOffset, originX, originY - 1, false);
			}

			for (byte row = 0; row < game.getRowCount(); row++) {
				for (int col = 0; col < game.getRaceCount(row); col++) {
					// Token frames: 0 locked, 1 race, 3 last race of a row,
					// plus one when completed.
					int token = 1;
					AnimManager.findAnchor(point, 314, row, col);
					if (col == game.getRaceCount(row) - 1) {
						token = 3;
					}
					if (game.isEventDone(row, (byte) col)) {
						token++;
					}
					if (isRaceLocked(row, (byte) col)) {
						token = 0;
					}
					// Tokens are always drawn except on the selected row while a boss race opens,
					// after a boss race is won or during a message. There the matching tokens blink,
					// visible for the second half of each 400 ms period.
					if (messageState == -1 && !bossRaceOpened || token == 0 || row != selectedRow
							|| bossRaceOpened && token != 3 || bossRaceWon && token != 1
							|| stateTimer % 400 > 200) {
						AnimManager.drawFrame(graphics, 316, token, originX + point[0], originY + point[1], false);
					}
				}
			}
			// Uses the cursor saved at entry, so the sprite, header and details below all describe
			// the same race.
			AnimManager.findAnchor(point, 314, selRowSaved, selColSaved);
			if (messageState == -1) {
				cursorSprite.draw(graphics, originX + point[0], originY + point[1], false);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);

			AnimManager.setColorFromPalette(graphics, 112);
			graphics.fillRect(mapViewLeft, mapViewTop - 1, width, 1);
			graphics.fillRect(mapViewLeft, mapViewTop + mapViewBottom - mapViewTop, width, 1);
			graphics.fillRect(mapViewLeft - 1, mapViewTop, 1, mapViewBottom - mapViewTop);
			graphics.fillRect(mapViewLeft + width, mapViewTop, 1, mapViewBottom - mapViewTop);

			int textY = raceInfoRowsTop + 2;
			AnimManager.setColorFromPalette(graphics, 114);
			graphics.fillRect(leftX, raceInfoTop, rightX - leftX, 1);
			game.drawStripes(graphics, leftX, raceInfoRowsTop, rightX - leftX, rowHeight, 3, 117, 115);

			byte raceType = game.getEventTypeAt(selRowSaved, selColSaved);
			short typeNameId = game.getRaceTypeName(raceType);
			int font = 1;
			int anchorLeft = 20;
			int anchorRight = 24;
			int left = innerLeft;
			int right = innerRight;

			int unitWidth = game.textWidth(18, 1);
			int iconX = left;

			int iconWidth = AnimManager.getFrameWidth(312, 1);
			int gap = 2;
			AnimManager.drawFrame(graphics, 312, 1, iconX, raceHeaderY, false);
			AnimManager.drawFrame(graphics, 312, 2 + raceType, iconX, raceHeaderY, false);

			TextBuffer lc = GameCanvas.newTextBuffer();
			lc.appendBuffer(game.getText(game.getRowNameId(selRowSaved)));
			lc.appendText("(");
			lc.appendBuffer(game.getText(typeNameId));
			lc.appendText(")");
			game.drawText(graphics, lc, 3, iconX + iconWidth + gap, raceHeaderY, 20);
			GameCanvas.releaseTextBuffer(lc);

			if (isRaceLocked(selectedRow, selectedCol)) {
				AnimManager.drawFrame(graphics, 318, 0, right - AnimManager.getFrameWidth(318, 0),
						raceHeaderY + rowHeight, false);
			}

			// Race types 0, 1, 2 and 6 show a distance row with a unit. Types 3 and 4 show a goal
			// row with different labels, 0 and 2 add a laps row, and every type ends with a record
			// row.
			if (raceType == 0 || raceType == 2 || raceType == 1 || raceType == 6) {
				game.drawTextId(graphics, 17, font, left, textY, anchorLeft);
				game.drawText(graphics, distanceText, font, right - unitWidth, textY, anchorRight);
				game.drawTextId(graphics, 18, font, right, textY, anchorRight);
				textY += rowHeight;
			}

			if (raceType == 4) {
				game.drawTextId(graphics, 241, font, left, textY, anchorLeft);
				game.drawText(graphics, goalText, font, right, textY, anchorRight);
				textY += rowHeight;
			}

			if (raceType == 3) {
				game.drawTextId(graphics, 243, font, left, textY, anchorLeft);
				game.drawText(graphics, goalText, font, right, textY, anchorRight);
				textY += rowHeight;
			}

			if (raceType == 0 || raceType == 2) {
				game.drawTextId(graphics, 33, font, left, textY, anchorLeft);
				game.drawText(graphics, goalText, font, right, textY, anchorRight);
				textY += rowHeight;
			}

			if (raceType == 4) {
				game.drawTextId(graphics, 76, font, left, textY, anchorLeft);
				game.drawText(graphics, recordText, font, right, textY, anchorRight);
				textY += rowHeight;
			} else {
				game.drawTextId(graphics, 77, font, left, textY, anchorLeft);
				game.drawText(graphics, recordText, font, right, textY, anchorRight);
				textY += rowHeight;
			}

			game.drawText(graphics, rewardText, font, right, raceHeaderY, anchorRight);
		}
		paintMessage(graphics);
	}

	/**
	 * Cheat 1 adds cash once and is then cleared. Cheat 0 stays on, so tick calls this every frame
	 * and refreshSoftKeys keeps the keys in step with unlocked races and cars.
	 */
	private void handleCheats() {
		if (game.isCheatOn(1)) {
			game.addCash(1000000);
			updateMoneyText();
			if (screenState == 17 && canAfford(carList)) {
				game.findCarByName(GameCanvas.getSelectedId(carList));
			}
			game.clearCheat(1);
		}

		refreshSoftKeys();
	}

	private void updateMoneyText() {
		game.formatMoney(game.getMoney(), cashText);
	}

	/**
	 * scale is 1.0 (65536) once active. It grows from 0 to 1 between 400 and 800 ms of the entry
	 * phase and falls from 1 to 0 over 400 ms of the exit phase. The bar height and divider
	 * animate only when entering from or leaving to the main menu.
	 */
	private void drawHeader(Graphics graphics, boolean showStats, boolean showCarName, boolean showMoney) {
		int width = game.getWidth();
		int barHeight = headerBottom - topY;
		int barCenterY = topY + (barHeight >> 1);
		int font = 1;
		int scale = 65536;
		int height = barHeight;
		int dividerX = midX;
		int moneyX = rightX;
		if (phase == 0) {
			scale = Fixed.ratio(400, 800, stateTimer);
		} else if (phase == 2) {
			scale = 65536 - Fixed.ratio(0, 400, stateTimer);
		}
		if (pendingState == 6 && phase == 2 || phase == 0 && previousState == 6) {
			height = Fixed.mul(barHeight, scale);
			dividerX = Fixed.mul(midX, scale);
			moneyX = rightX + (midXOffset - Fixed.mul(midXOffset, scale));
		}
		// Stats and money slide in from the right by midXOffset * (1 - scale). The title runs from
		// -midX to leftX; for example, at scale 0.5 with leftX 8 and midX 84, titleX = -84 + 46 =
		// -38.
		int statsX = rightX + (midXOffset - Fixed.mul(midXOffset, scale));
		int titleX = -midX + Fixed.mul(leftX + midX, scale);
		if (height > 0) {
			int halfHeight = height >> 1;
			AnimManager.setColorFromPalette(graphics, 110);
			graphics.fillRect(0, barCenterY - halfHeight, width, height);
			AnimManager.setColorFromPalette(graphics, 100);
			graphics.fillRect(dividerX, barCenterY - halfHeight, 2, height);
			AnimManager.setColorFromPalette(graphics, 112);
			graphics.fillRect(0, barCenterY - halfHeight, width, 1);
			graphics.fillRect(0, barCenterY + halfHeight, width, 1);
		}
		game.drawTextSlot(0, graphics, 3, titleX, topY + 2, 20);

		if (showMoney) {
			TextBuffer lc = GameCanvas.newTextBuffer();
			game.appendTextId(lc, 93);
			game.appendTextId(lc, 80);
			game.appendString(lc, " ");
			game.appendText(lc, cashText);
			game.drawText(graphics, lc, font, moneyX, topY + 2 + 1, 24);
			GameCanvas.releaseTextBuffer(lc);
		}

		if (showStats) {
			drawStatBars(graphics, statsX - 85, bodyTop);
		}

		if (showCarName) {
			short locationTextId = game.getCarMaker(game.getCareerCar());
			short nameTextId = game.getCarNameId(game.getCareerCar());

			game.drawTextId(graphics, locationTextId, font, titleX, bodyTop, 20);
			game.drawTextId(graphics, nameTextId, font, titleX, bodyTop + game.getLineHeight(font), 20);
		}
	}

	private void paintBackdrop(Graphics graphics) {
		drawMapBackground(graphics);
		paintCarPicture(graphics);
	}

	/**
	 * Messages take input only on the career menu (7) and the career map (21).
	 */
	private boolean isShowingMessage() {
		return messageState != -1 && screenState == 7 || messageState != -1 && screenState == 21;
	}

	/**
	 * Each press moves one page on. A press past the last page stays on it and starts the closing
	 * animation.
	 */
	private void handleMessageInput(int x, int y) {
		if (isAction(x, y, 4128, 8) && messageState != 4) {
			messagePage++;
			// Reaching the last page clamps to it and plays the closing animation. In state 4 the
			// panel is closing, and a repeat press neither turns the page nor restarts it.
			if (messagePage >= messagePageCount) {
				messagePage = messagePageCount - 1;
				narratorAnim.play(284, true, false);
				messageState = 4;
			}
		}
	}

	/**
	 * Draws the selected category's name, four category icons with one dot per level, and the next
	 * level's name and price. When the category has no levels left, a single line replaces the
	 * name and price.
	 */
	private void paintUpgrades(Graphics graphics) {
		short selected = GameCanvas.getSelectedIndex(categoryList);
		int pad = 2;
		int iconWidth = AnimManager.getFrameWidth(272, 0);
		int iconHeight = AnimManager.getFrameHeight(272, 0);
		int spacing = 8;
		int dotSize = 3;
		int dotPad = 2;
		int categoryCount = 4;
		byte car = game.getCareerCar();
		drawHeader(graphics, true, false, true);

		if (game.isRectAnimDone() && phase == 1 || overlayState != -1) {
			AnimManager.setColorFromPalette(graphics, 115);
			graphics.fillRect(leftX, upgradePanelTop, rightX - leftX, upgradeIconsTop - upgradePanelTop);
			graphics.fillRect(leftX, upgradeListBottom, rightX - leftX, bottomY - upgradeListBottom);

			AnimManager.setColorFromPalette(graphics, 114);
			graphics.fillRect(leftX, upgradePanelTop, rightX - leftX, 1);
			graphics.fillRect(leftX, bottomY - 1, rightX - leftX, 1);

			AnimManager.setColorFromPalette(graphics, 110);
			graphics.fillRect(leftX, upgradeIconsTop, rightX - leftX, upgradeInfoTop - upgradeIconsTop);

			game.drawStripes(graphics, leftX, upgradeInfoTop, rightX - leftX, rowHeight, 2, 117, 115);
			game.drawTextId(graphics, GameCanvas.getSelectedId(categoryList), 3, innerLeft, upgradePanelTop + 2, 20);
			AnimManager.drawFrame(graphics, 321, 0, leftX, upgradeIconsTop + (iconHeight >> 1), false);

			AnimManager.drawFrame(graphics, 322, 0, innerLeft + 1 + (iconWidth + spacing) * categoryCount,
					upgradeIconsTop + (iconHeight >> 1), false);

			for (int category = 0; category < categoryCount; category++) {
				int iconX = innerLeft + category * (iconWidth + spacing);
				AnimManager.drawFrame(graphics, 272, category == selected ? 1 : 0, iconX, upgradeIconsTop + 2, false);
				AnimManager.drawFrame(graphics, 272, category + 2, iconX, upgradeIconsTop + 2, false);
				int length = game.getUpgradeNames()[category].length;
				byte level = game.getUpgradeLevel(game.getCareerCar(), category);
				for (int dot = 0; dot < length; dot++) {
					// Filled dots equal the level bought. For example, level 2 fills dots 0 and 1.
					if (dot <= level - 1) {
						AnimManager.setColorFromPalette(graphics, 100);
					} else {
						AnimManager.setColorFromPalette(graphics, 112);
					}
					graphics.fillRect(pad + iconX + dot * (dotSize + dotPad), upgradeIconsTop + 2 + iconHeight + 1, dotSize, dotSize);
				}
			}

			if (remainingUpgrades() > 0) {
				int[][] prices = game.getUpgradePrices();
				byte level = game.getUpgradeLevel(car, selected);
				int priceFactor = game.getUpgradeCostFactor(car);
				// The price of the next level is the base price for that level times the car's
				// price factor.
				int price = Fixed.mul(prices[selected][level], priceFactor);
				game.drawTextId(graphics, 244, 1, innerLeft, upgradeInfoTop + 1, 20);
				game.drawTextId(graphics, game.getUpgradeNames()[selected][level], 1, innerLeft,
						upgradeInfoTop + rowHeight + 1, 20);

				TextBuffer lc = GameCanvas.newTextBuffer();
				game.formatMoney(price, lc);
				game.drawTextCenteredLc(graphics, lc, 1, innerRight, upgradeInfoTop + rowHeight + 1, 12);
				GameCanvas.releaseTextBuffer(lc);
			} else {
				game.drawTextId(graphics, 245, 1, innerLeft, upgradeInfoTop + 1, 20);
			}
		}
	}

	/**
	 * The box follows the animated dialog rectangle, inset by 1 pixel, and the text appears only
	 * when fully open. top uses the same centring formula as showDialog.
	 */
	private void paintDialog(Graphics graphics) {
		int width = game.getWidth();
		int margin = 6;
		int descent = game.getFontDescent(0);
		int lineHeight = game.getLineHeight(0);
		int textHeight = game.getSlotLineCount(1) * lineHeight - descent + (margin << 1);
		int top = game.getHeight() - textHeight >> 1;
		game.dimBackground(graphics, true);
		int boxX = game.getRectX() + 1;
		int boxY = game.getRectY() + 1;
		int boxW = game.getRectW() - 2;
		int boxH = game.getRectH() - 2;
		AnimManager.setColorFromPalette(graphics, 112);
		graphics.fillRect(boxX, boxY, boxW, boxH);
		AnimManager.setColorFromPalette(graphics, 110);
		graphics.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);

		if (overlayState == 1) {
			game.drawTextSlot(1, graphics, 0, width >> 1, top + margin, 17);
		}
	}

	/**
	 * Input goes to the open dialog first, is ignored during transitions, then goes to a shown
	 * message, and only then to the state's own handler.
	 */
	public void handleKeys(int key, int action) {
		if (isOverlayOpen()) {
			handleDialogInput(key, action);
			return;
		}

		if (isTransitioning()) {
			return;
		}

		if (isShowingMessage()) {
			handleMessageInput(key, action);
			return;
		}

		switch (screenState) {
		case 6:
		case 7:
		case 8:
			// The command may come from the main, career or options list.
			short[] commandList = mainCommands;
			if (screenState == 6) {
				commandList = mainCommands;
			} else if (screenState == 7) {
				commandList = careerCommands;
			} else if (screenState == 8) {
				commandList = settingsCommands;
			}

			// The shared menu states move up and down their own list. The options box keeps no
			// highlight rectangle; the other two move it to the new item.
			if (isAction(key, action, 8196, 0)) {
				GameCanvas.selectPrevious(commandList);
				if (screenState != 8) {
					highlightSelected(commandList);
				}
			} else if (isAction(key, action, 16640, 0)) {
				GameCanvas.selectNext(commandList);
				if (screenState != 8) {
					highlightSelected(commandList);
				}
			} else if (isAction(key, action, 4128, 16)) {
				selectCommand();
			} else if (isAction(key, action, 0, 68)) {
				goBack();
				if (screenState == 7) {
					shrinkHighlight(commandList, leftX, careerMenuY);
				}
			}
			break;
		case 10:
		case 11:
			game.handleTextBoxInput(key, action);
			if (isAction(key, action, 0, 4)) {
				requestState((byte) 6);
			}
			break;
		case 14:
		case 19:
			handleCarListInput(key, action);
			break;
		case 15:
		case 21:
			handleMapInput(key, action);
			break;
		case 17:
			handlePayInput(key, action);
			break;
		case 20:
			handleUpgradeInput(key, action);
			break;
		// Exit screen: the "no" action ends the game after a confirmed exit dialog and returns to
		// the main menu otherwise.
		case 12:
			if (isAction(key, action, 0, 256)) {
				System.out.println("COMMAND_NO");
				if (alternateExit) {
					game.exitGame();
					break;
				}
				requestState((byte) 6);
			} else if (isAction(key, action, 0, 128)) {
				System.out.println("COMMAND_YES");
				game.launchUrl("");
			}
			break;
		default:
			break;
		}
	}

	private final void playSelectSound() {
	}

	private final void playBackSound() {
		SoundPlayer sound = game.getSoundPlayer();
		sound.play(7);
	}

	/**
	 * Acts on the selected item of the current state. On the menus this opens a dialog or requests
	 * the next state; on the race screens it starts a race; on the shops it opens a purchase
	 * confirmation or a dialog saying the player cannot afford it.
	 */
	private void selectCommand() {
		playSelectSound();
		switch (screenState) {
		case 6:
			switch (GameCanvas.getSelectedId(mainCommands)) {
			case 14:
				showDialog((byte) 8);
				break;
			case 19:
				resetRaceSetup();
				game.collapseRect(200);
				game.startFadeOutFast();
				requestState((byte) 14);
				break;
			case 20:
				resetRaceSetup();
				game.collapseRect(200);
				game.startFadeOutFast();
				game.setRaceCar(game.getCareerCar());
				requestState((byte) 7);
				break;
			// Starting a new career over an existing save asks first through dialog 1; with no
			// save it starts at once.
			case 21:
				resetRaceSetup();
				if (game.hasContinue()) {
					showDialog((byte) 1);
				} else {
					startNewCareer();
				}
				break;
			case 22:
				requestState((byte) 8);
				break;
			case 24:
				requestState((byte) 11);
				break;
			case 25:
				requestState((byte) 10);
				break;
			case 26:
				alternateExit = false;
				requestState((byte) 12);
				break;
			default:
				break;
			}
			break;
		case 7:
			switch (GameCanvas.getSelectedId(careerCommands)) {
			case 27:
				requestState((byte) 19);
				break;
			case 28:
				requestState((byte) 20);
				break;
			case 29:
				requestState((byte) 21);
				break;
			case 101:
				requestState((byte) 17);
				break;
			default:
				break;
			}
			// Every career choice slides the menu off to the left and collapses its highlight
			// while the next state loads.
			moveTo(innerLeft - game.getWidth(), careerMenuY, 400);
			shrinkHighlight(careerCommands, innerLeft, careerMenuY);
			break;
		case 8:
			short code = GameCanvas.getSelectedId(settingsCommands);
			short selected = GameCanvas.getSelectedIndex(settingsCommands);
			switch (code) {
			case 60:
				SoundPlayer sound = game.getSoundPlayer();
				// Each toggle flips the checkbox's stored state, applies it, and writes back the
				// value actually in effect.
				sound.setEnabled(!GameCanvas.isToggleOn(settingsCommands, selected));
				GameCanvas.setChecked(settingsCommands, selected, sound.isEnabled());
				if (sound.isEnabled()) {
					playSelectSound();
				}
				break;
			case 61:
				game.setBacklight(!GameCanvas.isToggleOn(settingsCommands, selected));
				game.flashBacklight(400);
				GameCanvas.setChecked(settingsCommands, selected, game.isBacklightOn());
				break;
			case 62:
				game.setVibration(!GameCanvas.isToggleOn(settingsCommands, selected));
				GameCanvas.setChecked(settingsCommands, selected, game.isVibrationOn());
				break;
			case 63:
				showDialog((byte) 5);
				break;
			case 143:
				showDialog((byte) 2);
				break;
			default:
				break;
			}
			break;
		case 14:
			game.setRaceCar(game.findCarByName(GameCanvas.getSelectedId(carList)));
			startRace(2, false);
			break;
		case 15:
			startRace(2, false);
			break;
		case 17:
			if (canAfford(carList)) {
				showDialog((byte) 9);
			} else {
				showDialog((byte) 7);
			}
			break;
		// Picking an owned car makes it both the race car and the career car and saves before
		// returning to the career menu.
		case 19:
			byte chosenCar = game.findCarByName(GameCanvas.getSelectedId(carList));
			game.setRaceCar(chosenCar);
			game.setCareerCar(chosenCar);
			game.saveGameSettings();
			requestState((byte) 7);
			break;
		// The price of the next level is the base price times the car's cost factor, the same as
		// paintUpgrades shows.
		case 20:
			short category = GameCanvas.getSelectedIndex(categoryList);
			byte car = game.getCareerCar();
			byte level = game.getUpgradeLevel(car, category);
			int price = Fixed.mul(game.getUpgradePrices()[category][level], game.getUpgradeCostFactor(car));
			if (game.getMoney() < price) {
				showDialog((byte) 7);
			} else {
				showDialog((byte) 4);
			}
			break;
		case 21:
			startRace(3, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Main menu back asks to exit through dialog 8. The career menu and the quick-race car list
	 * fade back to the main menu, the quick-race map returns to its car list, and the career
	 * sub-screens return to the career menu.
	 */
	private void goBack() {
		playBackSound();
		switch (screenState) {
		case 6:
			showDialog((byte) 8);
			break;
		case 7:
		case 14:
			game.startFadeOutFast();
			moveTo(innerLeft - game.getWidth(), careerMenuY, 400);
			requestState((byte) 6); // Back to main menu.
			break;
		case 8:
			requestState((byte) 6);
			break;
		case 15:
			requestState((byte) 14);
			break;
		case 17:
		case 19:
			requestState((byte) 7);
			break;
		case 20:
			requestState((byte) 7);
			break;
		case 21:
			requestState((byte) 7);
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only while the dialog is fully shown. One action answers "yes" and another answers
	 * "no". After acting on the answer by dialogId, the dialog starts closing; updateOverlay
	 * finishes the close once the rectangle has shrunk.
	 */
	private void handleDialogInput(int key, int action) {
		int answered = 0;
		boolean menuItemSelected = false;
		if (overlayState != 1) {
			return;
		}
		if (isAction(key, action, 4128, 128)) {
			menuItemSelected = true;
			answered = 1;
		} else if (isAction(key, action, 0, 260)) {
			menuItemSelected = false;
			answered = 1;
		}

		if (answered != 0) {
			switch (dialogId) {
			case 0:
				// Dialog 0 turns sound on or off from the answer.
				game.getSoundPlayer().setEnabled(menuItemSelected);
				break;
			case 1:
				if (menuItemSelected) {
					startNewCareer();
				}
				break;
			// Dialog 2 resets and saves the game data on "yes" and returns to the options box
			// either way.
			case 2:
				if (menuItemSelected) {
					game.resetGameData();
					game.saveGameSettings();
				}
				enterOptions();
				break;
			// A "yes" restarts the current race, on the career map when it was a career race and
			// as a quick race otherwise. A "no" returns to the career or main menu.
			case 3:
				if (menuItemSelected) {
					if (game.isCareerRace()) {
						startRace(3, true);
						break;
					}
					startRace(2, true);
					break;
				}
				if (game.isCareerRace()) {
					requestState((byte) 7);
					break;
				}
				requestState((byte) 6);
				break;
			// A confirmed upgrade raises the level by one, saves, and refreshes the bars and money
			// before the panel rectangle is restored.
			case 4:
				if (menuItemSelected) {
					byte car = game.getCareerCar();
					short category = GameCanvas.getSelectedIndex(categoryList);
					game.setUpgradeLevel(car, category, (byte) (game.getUpgradeLevel(car, category) + 1));
					game.saveGameSettings();
					computeStatValues(game.getCareerCar());
					updateMoneyText();
				}
				game.animateRect(leftX - 1, upgradePanelTop - 1, rightX + 1, bottomY + 1, 200);
				break;
			case 5:
				if (menuItemSelected) {
					game.setGameMode((byte) 6);
					game.animateRect(-1, -1, game.getWidth() + 1, game.getHeight() + 1, 200);
					startRace(0, false);
					break;
				}
				enterOptions();
				break;
			case 6:
				if (menuItemSelected) {
					game.animateRect(-1, -1, game.getWidth() + 1, game.getHeight() + 1, 200);
					game.setGameMode((byte) 6);
					startRace(0, false);
				}
				break;
			case 7:
				switch (screenState) {
				case 17:
					game.animateRect(leftX - 1, listTop - 1, rightX + 1, listBottom + 1, 200);
					break;
				case 20:
					game.animateRect(leftX - 1, upgradePanelTop - 1, rightX + 1, bottomY + 1, 200);
					break;
				default:
					break;
				}
				break;
			case 8:
				if (menuItemSelected) {
					alternateExit = true;
					requestState((byte) 12);
				}
				break;
			// A confirmed purchase takes the car, makes it current, rebuilds the sale list without
			// it, and keeps the selection index where possible.
			case 9:
				if (menuItemSelected) {
					byte car = game.findCarByName(GameCanvas.getSelectedId(carList));
					game.buyCar(car);
					game.setCareerCar(car);
					game.setRaceCar(car);
					game.saveGameSettings();
					short selected = GameCanvas.getSelectedIndex(carList);
					updateMoneyText();
					buildCarsForSaleList();
					// Keeps the same index after the bought car leaves the list, clamped to the
					// new last item.
					if (GameCanvas.getListSize(carList) - 1 >= selected) {
						GameCanvas.setSelected(carList, selected);
					} else {
						GameCanvas.setSelected(carList, (short) (GameCanvas.getListSize(carList) - 1));
					}
					fitList(carList);
					showCarPicture(game.findCarByName(GameCanvas.getSelectedId(carList)));
				}

				// Once every car is owned, the pay screen has nothing left to show.
				if (game.getOwnedCarCount() >= game.getPlayableCarCount()) {
					requestState((byte) 7);
				} else {
					game.animateRect(leftX - 1, upgradePanelTop - 1, rightX + 1, bottomY + 1, 200);
				}
				game.animateRect(leftX - 1, listTop - 1, rightX + 1, listBottom + 1, 200);
				break;
			default:
				break;
			}
			totalTicks = 0;
			overlayState = 2;

			// After a "no", the main menu highlight is restored, except for dialogs that return to
			// their own screen.
			if (!menuItemSelected && dialogId != 2 && dialogId != 5 && dialogId != 4
					&& dialogId != 9) {
				highlightSelected(mainCommands);
			}
		}
	}

	/**
	 * The arrows jump to the neighbour chosen by findNeighbours. Select and back also collapse the
	 * map panel rectangle toward its centre.
	 */
	private void handleMapInput(int key, int action) {
		int moved = 0;
		if (isAction(key, action, 8196, 0)) {
			selectedRow = upRow;
			selectedCol = upCol;
			moved = 1;
		} else if (isAction(key, action, 16640, 0)) {
			selectedRow = downRow;
			selectedCol = downCol;
			moved = 1;
		} else if (isAction(key, action, 32784, 0)) {
			selectedRow = leftRow;
			selectedCol = leftCol;
			moved = 1;
		} else if (isAction(key, action, 65600, 0)) {
			selectedRow = rightRow;
			selectedCol = rightCol;
			moved = 1;
		} else if (isAction(key, action, 4128, 16) && canSelect) {
			selectCommand();
			game.animateRect(game.centerX(), bottomY + bodyTop >> 1, game.centerX(), bottomY + bodyTop >> 1, 200);
		} else if (isAction(key, action, 0, 68)) {
			goBack();
			game.animateRect(game.centerX(), bottomY + bodyTop >> 1, game.centerX(), bottomY + bodyTop >> 1, 200);
		}

		// After a move, the race details are redone, the neighbours are recomputed from the new
		// cursor, the map starts scrolling there, and the soft keys follow the new race's lock
		// state.
		if (moved != 0) {
			updateRaceDetails(selectedRow, selectedCol);
			findNeighbours();
			startCursorMove();
			refreshSoftKeys();
		}
	}

	/**
	 * Fills rowValues with 16.16 bar fractions for one car. Each row gets its stock value, its
	 * value with the car's current upgrades (not on the quick-race list) and, on the upgrade
	 * screen, the next level of the selected category. Fixed.smoothstep maps each stat between its
	 * bar minimum and maximum.
	 */
	private void computeStatValues(int car) {
		int[][] rows = this.rowValues;
		int length = rows.length;
		int showUpgraded = screenState == 14 ? 0 : 1;
		int showPreview = 0;
		int level = 0;
		if (categoryList != null) {
			short category = GameCanvas.getSelectedIndex(categoryList);
			level = game.getUpgradeLevel(car, category);
			// The level is clamped to the last defined level, so a maxed category previews its
			// last level.
			if (level > game.getUpgradeNames()[category].length - 1) {
				level = game.getUpgradeNames()[category].length - 1;
			}
		}
		for (int stat = 0; stat < length; stat++) {
			int current = 0;
			int upgraded = 0;
			int preview = 0;
			int multiplier = game.getCarUpgradeFactor(stat, car);
			int previewFactor = 0;
			if (screenState == 20 && GameCanvas.getSelectedIndex(categoryList) == stat) {
				int nextLevel = level + 1;
				showPreview = 1;
				previewFactor = game.getUpgradeFactor(stat, car, nextLevel);
			}
			switch (stat) {
			case 0: {
				int speed = game.getGearSpeed(car, (byte) (game.getGearCount(car) - 1));
				current = Fixed.smoothstep(speedBarMin, speedBarMax, speed);
				if (showUpgraded != 0) {
					upgraded = Fixed.smoothstep(speedBarMin, speedBarMax, Fixed.mul(speed, multiplier));
				}
				if (showPreview != 0) {
					int previewSpeed = Fixed.mul(speed, previewFactor);
					preview = Fixed.smoothstep(speedBarMin, speedBarMax, previewSpeed);
				}
				break;
			}
			case 1: {
				int acceleration = game.getAcceleration(car, (byte) 0);
				current = Fixed.smoothstep(accelBarMin, accelBarMax, acceleration);
				if (showUpgraded != 0) {
					upgraded = Fixed.smoothstep(accelBarMin, accelBarMax, Fixed.mul(acceleration, multiplier));
				}
				if (showPreview != 0) {
					int previewAcceleration = Fixed.mul(acceleration, previewFactor);
					preview = Fixed.smoothstep(accelBarMin, accelBarMax, previewAcceleration);
				}
				break;
			}
			case 2: {
				int handling = game.getCarHandling(car);
				current = Fixed.smoothstep(handlingBarMin, handlingBarMax, handling);
				if (showUpgraded != 0) {
					upgraded = Fixed.smoothstep(handlingBarMin, handlingBarMax, Fixed.mul(handling, multiplier));
				}
				if (showPreview != 0) {
					int previewHandling = Fixed.mul(handling, previewFactor);
					preview = Fixed.smoothstep(handlingBarMin, handlingBarMax, previewHandling);
				}
				break;
			}
			case 3:
				current = 0;
				// The fourth category scales its level against barScale (4.0). The car list shows
				// a fixed 1.0 there.
				upgraded = Fixed.div(screenState == 14 ? 65536 : game.getUpgradeLevel(car, 3) << 16, barScale);
				if (showPreview != 0) {
					preview = Fixed.div(level + 1 << 16, barScale);
				}
				break;
			default:
				break;
			}
			// Cleared after each row, so only the selected category's row carries a preview.
			if (showPreview != 0) {
				showPreview = 0;
			}
			rows[stat][0] = current;
			rows[stat][1] = upgraded;
			rows[stat][2] = preview;
		}

		this.rowValues = rows;
	}

	/**
	 * Movement is blocked when nothing is for sale. Each move refreshes the soft keys for the rank
	 * lock, then the price, bars and picture of the newly selected car.
	 */
	private void handlePayInput(int key, int action) {
		int moved = 0;
		if (isAction(key, action, 8196, 0)) {
			if (!noCarsForSale) {
				GameCanvas.selectPrevious(carList);
				moved = 1;
			}
		} else if (isAction(key, action, 16640, 0)) {
			if (!noCarsForSale) {
				GameCanvas.selectNext(carList);
				moved = 1;
			}
		} else if (isAction(key, action, 4128, 16) && canSelect) {
			selectCommand();
		} else if (isAction(key, action, 0, 68)) {
			goBack();
			game.animateRect(game.centerX(), listBottom + listTop >> 1, game.centerX(), listBottom + listTop >> 1, 200);
		}

		if (moved != 0) {
			byte car = game.findCarByName(GameCanvas.getSelectedId(carList));
			refreshSoftKeys();
			updatePriceText(car);
			computeStatValues(car);
			showCarPicture(car);
		}
	}

	private void handleCarListInput(int key, int action) {
		int moved = 0;
		if (isAction(key, action, 8196, 0)) {
			GameCanvas.selectPrevious(carList);
			moved = 1;
		} else if (isAction(key, action, 16640, 0)) {
			GameCanvas.selectNext(carList);
			moved = 1;
		} else if (isAction(key, action, 4128, 16)) {
			selectCommand();
			game.animateRect(game.centerX(), listBottom + listTop >> 1, game.centerX(), listBottom + listTop >> 1, 200);
		} else if (isAction(key, action, 0, 68)) {
			goBack();
			game.animateRect(game.centerX(), listBottom + listTop >> 1, game.centerX(), listBottom + listTop >> 1, 200);
		}

		if (moved != 0) {
			refreshSoftKeys();
			byte car = game.findCarByName(GameCanvas.getSelectedId(carList));
			computeStatValues(car);
			showCarPicture(car);
		}
	}

	private void refreshUpgradeSelection() {
		short row = GameCanvas.getSelectedIndex(categoryList);
		GameCanvas.logMessage(true, "argh!");
		GameCanvas.logMessage(true, "argh!");
		GameCanvas.logMessage(true, "argh!");
		GameCanvas.logMessage(true, "argh!");
		GameCanvas.logMessage(true, "argh!");
		GameCanvas.logMessage(row <= 4, "argh!");
		previewUpgrade(row, false);
	}

	private void resetRaceSetup() {
	}

	private void previewUpgrade(int category, boolean upgraded) {
	}

	/**
	 * Left and right switch category, then the bars are recomputed so the preview follows the new
	 * category.
	 */
	private void handleUpgradeInput(int key, int action) {
		int moved = 0;
		boolean resetDisplay = false;
		if (isAction(key, action, 32784, 0)) {
			moved = 1;
			resetDisplay = true;
			GameCanvas.selectPrevious(categoryList);
		} else if (isAction(key, action, 65600, 0)) {
			moved = 1;
			resetDisplay = true;
			GameCanvas.selectNext(categoryList);
		} else if (isAction(key, action, 4128, 16) && canSelect) {
			selectCommand();
		} else if (isAction(key, action, 0, 68)) {
			goBack();
			game.animateRect(game.centerX(), upgradePanelTop + bottomY >> 1, game.centerX(), upgradePanelTop + bottomY >> 1, 200);
		}

		if (moved != 0) {
			computeStatValues(game.getCareerCar());
			refreshSoftKeys();
			if (resetDisplay) {
				refreshUpgradeSelection();
			}
		}
	}

	/**
	 * Room for 8 items. The continue-career item is added only with a save and at least one owned
	 * car, so the list may hold 7.
	 */
	private void buildMainCommands() {

		int count = 7;
		count++;

		short[] list = GameCanvas.newList(count);

		GameCanvas.addItem(list, 19);
		if (game.hasContinue() && game.getOwnedCarCount() > 0) {
			GameCanvas.addItem(list, 20);
		}
		GameCanvas.addItem(list, 21);
		GameCanvas.addItem(list, 26);
		GameCanvas.addItem(list, 22);
		GameCanvas.addItem(list, 25);
		GameCanvas.addItem(list, 24);
		GameCanvas.addItem(list, 14);

		mainCommands = list;
		restoreMainSelection();
	}

	/**
	 * Built once; the checkbox items start from the current sound and vibration settings.
	 */
	private void buildSettingsCommands() {
		if (settingsCommands == null) {
			short[] list = GameCanvas.newList(4);

			GameCanvas.addItem(list, 60, true, game.getSoundPlayer().isEnabled());
			GameCanvas.addItem(list, 62, true, game.isVibrationOn());
			GameCanvas.addItem(list, 63);
			GameCanvas.addItem(list, 143);

			settingsCommands = list;
		}
	}

	/**
	 * The title slot is clamped to the header's left half, one pixel narrower when hasSpace is
	 * true for the text.
	 */
	private void setTitle(int textId) {
		int titleWidth = game.textWidth(textId, 3);
		if (titleWidth > midX - leftX) {
			titleWidth = midX - leftX;
		}
		if (game.hasSpace(textId)) {
			titleWidth--;
		}
		game.setTextSlot(0, textId, 3, titleWidth);
	}

	/**
	 * Selects the owned car that is the current race car, or index 0. With no owned cars, the list
	 * falls back to car 0 alone so that the screen still has a car to show.
	 */
	private void buildOwnedCarList() {
		short selected = 0;
		byte count = game.getOwnedCarCount();
		short[] list;

		if (count > 0) {
			list = GameCanvas.newList(count);
			for (byte index = 0; index != count; index++) {
				byte car = game.getOwnedCar(index);
				GameCanvas.addItem(list, game.getCarNameId(car));
				if (car == game.getRaceCar()) {
					selected = index;
				}
			}
		} else {
			list = GameCanvas.newList(1);
			GameCanvas.addItem(list, game.getCarNameId(0));
		}

		GameCanvas.setSelected(list, selected);
		fitList(list);
		byte car = game.findCarByName(GameCanvas.getSelectedId(list));
		carList = list;
		computeStatValues(car);
		showCarPicture(car);
	}

	private void buildPlayableCarList() {
		int count = game.getPlayableCarCount();
		short[] list = GameCanvas.newList(count);

		for (byte car = 0; car != count; car++) {
			GameCanvas.addItem(list, game.getCarNameId(car));
		}

		carList = list;
		fitList(carList);
		byte car = game.findCarByName(GameCanvas.getSelectedId(list));
		updatePriceText(car);
		showCarPicture(car);
		computeStatValues(car);
	}

	/**
	 * Grows the highlight rectangle around the selected item. Rows are fontHeight + 6 apart; for
	 * example, index 2 with a 12-pixel font sits 36 pixels below posY. A null list collapses it to
	 * the screen centre.
	 */
	private void highlightSelected(short[] list) {
		int margin = 6;
		elapsedTicks = 0;

		if (list != null) {
			int itemWidth = GameCanvas.getMaxItemWidth(3, list);
			int itemY = posY + GameCanvas.getSelectedIndex(list) * (GameCanvas.fontHeight + margin);

			game.animateRect(posX - margin + 1, itemY - 2, posX + itemWidth + margin, itemY + GameCanvas.fontHeight,
					200);
		} else {
			game.animateRect(game.centerX(), game.centerY(), game.centerX(), game.centerY(), 200);
		}
	}

	/**
	 * Shrinks the highlight to the centre point of the selected item measured from (x, y), over
	 * 400 ms.
	 */
	private void shrinkHighlight(short[] list, int x, int y) {

		elapsedTicks = 0;

		if (list != null) {
			int itemWidth = GameCanvas.getMaxItemWidth(3, list);
			int itemY = y + GameCanvas.getSelectedIndex(list) * (GameCanvas.fontHeight + 6);

			game.animateRect(x + (itemWidth >> 1), itemY + (GameCanvas.fontHeight >> 1), x + (itemWidth >> 1),
					itemY + (GameCanvas.fontHeight >> 1), 400);
		} else {
			game.animateRect(game.centerX(), game.centerY(), game.centerX(), game.centerY(), 400);
		}
	}

	/**
	 * Eases the map scroll from its current point to the selected race's anchor over 400 ms.
	 */
	public void startCursorMove() {
		int[] point = scratchPoint;
		AnimManager.findAnchor(point, 314, selectedRow, selectedCol);
		animStartX = animX;
		animStartY = animY;
		animTargetX = point[0];
		animTargetY = point[1];
		animDuration = 400;
		animElapsed = 0;
	}

	private void updateCursorMove(int deltaTime) {
		animElapsed += deltaTime;
		int progress = Fixed.ratio(0, animDuration, animElapsed);

		animX = animStartX + Fixed.mul(progress, animTargetX - animStartX);
		animY = animStartY + Fixed.mul(progress, animTargetY - animStartY);

		// Capping animElapsed keeps later ticks computing the end point instead of letting the
		// count grow without limit.
		if (animElapsed > animDuration) {
			animElapsed = animDuration;
		}
	}

	/**
	 * Jumps to the start point and then eases to the target. moveTo instead starts from wherever
	 * the list is now.
	 */
	public void beginMove(int fromX, int fromY, int toX, int toY, int duration) {
		startX = fromX;
		startY = fromY;
		posX = startX;
		posY = startY;

		targetX = toX;
		targetY = toY;
		moveDuration = duration;
		moveElapsed = 0;
	}

	public void moveTo(int toX, int toY, int duration) {
		startX = posX;
		startY = posY;
		targetX = toX;
		targetY = toY;
		moveDuration = duration;
		moveElapsed = 0;
	}

	/**
	 * Progress comes from stateTimer, not moveElapsed, so a move must begin when stateTimer was
	 * reset by requestState or commitState.
	 */
	private void stepMove() {
		int progress = Fixed.ratio(0, moveDuration, stateTimer);

		posX = startX + Fixed.mul(progress, targetX - startX);
		posY = startY + Fixed.mul(progress, targetY - startY);
		moveElapsed = stateTimer;
	}

	private boolean isMoveFinished() {
		return moveElapsed > moveDuration;
	}

	/**
	 * Start, target and position all become equal, so stepMove holds the list still.
	 */
	private void setPosition(int x, int y) {
		startX = x;
		startY = y;
		targetX = x;
		targetY = y;
		posX = x;
		posY = y;
	}

	/**
	 * Lists only unowned cars. With none left, noCarsForSale is set and no car details are shown.
	 */
	private void buildCarsForSaleList() {
		int count = game.getPlayableCarCount();
		short[] list = GameCanvas.newList(count);

		for (byte car = 0; car != count; car++) {
			if (!game.isCarOwned(car)) {
				GameCanvas.addItem(list, game.getCarNameId(car));
			}
		}

		carList = list;
		fitList(carList);

		if (GameCanvas.getListSize(list) == 0) {
			noCarsForSale = true;
		} else {
			byte car = game.findCarByName(GameCanvas.getSelectedId(list));
			updatePriceText(car);
			showCarPicture(car);
			computeStatValues(car);
		}
		refreshSoftKeys();
	}

	private void updatePriceText(byte car) {
		TextBuffer lc = GameCanvas.newTextBuffer();
		game.formatMoney(game.getCarPrice(car), lc);

		priceText.setLength(pricePrefixLength);
		priceText.appendBuffer(lc);

		GameCanvas.releaseTextBuffer(lc);
	}

	/**
	 * Rewrites the race detail buffers for one race: reward, distance (track length times laps)
	 * with one decimal, goal, laps and the best record. A record of zero or less shows text 78
	 * instead.
	 */
	private void updateRaceDetails(byte row, byte col) {
		byte track = game.getTrackId(row, col);
		game.formatMoney(game.getReward(row, col), rewardText);
		byte raceType = game.getEventTypeAt(row, col);
		if (raceType == 0 || raceType == 2 || raceType == 1 || raceType == 6) {
			int scale = 296;
			int distance = Fixed.mul(game.getTrackLength(track), scale);
			byte laps = game.getLapCount(row, col);
			if (laps > 0) {
				distance *= laps;
			}

			game.appendInt(distance >> 16, false, distanceText);
			game.appendTextId(distanceText, 81);
			// First decimal digit of the fixed-point distance.
			game.appendNumber(distanceText, (distance & 0xFFFF) / 6554);
			game.appendString(distanceText, " ");
		}
		if (raceType == 4) {
			game.formatMoney(game.getTargetValue(row, col), goalText);
		}

		if (raceType == 3) {
			game.formatTime(game.getTargetValue(row, col) * 1000, 1, goalText);
		}

		if (raceType == 0 || raceType == 2) {
			byte laps = game.getLapCount(row, col);
			if (laps > 0) {
				game.appendInt(laps, false, goalText);
			} else {
				goalText.setLength(0);
				game.appendTextId(goalText, 78);
			}
		}

		int record = raceType == 4 ? game.getBestScore(track) : game.getBestTime(track);
		if (record <= 0) {
			game.setTextId(recordText, 78);
		} else if (raceType == 4) {
			game.formatMoney(record, recordText);
		} else {
			game.formatTime(record, 1, recordText);
		}
	}

	private void enterUpgrades() {

		// The category list is built once and kept, so the selected category survives leaving and
		// re-entering.
		if (categoryList == null) {
			short[] categories = game.getUpgradeCategories();
			int length = categories.length;
			short[] list = GameCanvas.newList(length);
			for (int i = 0; i != length; i++) {
				GameCanvas.addItem(list, categories[i]);
			}
			categoryList = list;
		}

		computeStatValues((byte) game.getRaceCar());
		refreshSoftKeys();
		refreshUpgradeSelection();
		setTitle(94);
		game.animateRect(game.centerX(), upgradePanelTop + bottomY >> 1, game.centerX(), upgradePanelTop + bottomY >> 1, 200);
	}

	/**
	 * Visible rows are the list height, less the price row on the shop, divided by the line
	 * height. If the selection falls below that, the list scrolls so it sits on the last visible
	 * row; for example, selection 5 with 4 visible rows gives offset 2.
	 */
	private void fitList(short[] list) {
		int lineHeight = game.getLineHeight(1);
		GameCanvas.setVisibleCount(list, (listRowsBottom - listRowsTop - (screenState == 17 ? rowHeight : 0)) / lineHeight);

		if (GameCanvas.getSelectedIndex(list) >= GameCanvas.getVisibleCount(list)) {
			GameCanvas.setScrollOffset(list,
					(short) (GameCanvas.getSelectedIndex(list) - (GameCanvas.getVisibleCount(list) - 1)));
		}
	}

	// Selects the main menu entry that leads back to the previous screen.
	private void restoreMainSelection() {
		short commandId = 0;

		// The main menu highlight is restored only when not on a car-list screen.
		if (screenState != 14 && screenState != 17 && screenState != 19 && screenState != 18) {
			switch (previousState) {
			case 7:
				if (game.getOwnedCarCount() < 1) {
					commandId = 19;
					break;
				}
				if (game.getOwnedCarCount() > 0) {
					commandId = 20;
				}
				break;
			case 8:
				commandId = 22;
				break;
			case 10:
				commandId = 25;
				break;
			case 11:
				commandId = 24;
				break;
			case 12:
				commandId = 26;
				break;
			case 14:
				commandId = 19;
				break;
			case 17:
				commandId = 101;
				break;
			case 19:
				commandId = 27;
				break;
			case 20:
				commandId = 28;
				break;
			case 21:
				commandId = 29;
				break;
			default:
				break;
			}

			// Entering a map picks the item whose id is the name of the row at the current
			// selection index.
			if (pendingState == 15 || pendingState == 21) {
				commandId = game.getRowNameId(GameCanvas.getSelectedIndex(mainCommands));
			}

			GameCanvas.selectById(mainCommands, commandId);
			return;
		}
	}

	/**
	 * The list is reused when it already exists. The shop item appears only while some playable
	 * car is unowned.
	 */
	private void buildCareerCommands() {

		int capacity = 4;
		short[] list;
		if (careerCommands == null) {
			list = GameCanvas.newList(capacity);
		} else {
			list = careerCommands;
			GameCanvas.clearList(list, -1);
		}

		GameCanvas.addItem(list, 29);
		GameCanvas.addItem(list, 27);
		if (game.getOwnedCarCount() != game.getPlayableCarCount()) {
			GameCanvas.addItem(list, 101);
		}
		GameCanvas.addItem(list, 28);

		careerCommands = list;
	}

	/**
	 * Unlike requestState, the fade itself marks the exit and stateTimer is not reset. With no
	 * current state, the switch happens at once.
	 */
	private void requestStateWithFade(byte state) {
		if (screenState == state) {
			return;
		}

		this.pendingState = state;

		if (screenState != -1) {
			game.startFadeOut();
			phase = 2;
		} else {
			commitState();
		}
	}

	private void requestState(byte state) {
		if (screenState == state) {
			return;
		}

		stateTimer = 0;
		this.pendingState = state;

		// From no state or from the exit screen (12), the switch is immediate, with no leaving
		// phase.
		if (screenState != -1 && screenState != 12) {
			phase = 2;
		} else {
			commitState();
		}
	}

	private boolean isTransitioning() {
		return phase == 0 || phase == 2;
	}

	private boolean isOverlayTransitioning() {
		return overlayState == 0 || overlayState == 2;
	}

	private void enterIntro() {
		game.startTween(0, 0, game.getWidth(), game.getHeight(), game.centerX(), game.centerY(), game.centerX(),
				game.centerY(), 400);
	}

	private void enterTitle() {
		game.startFadeIn();
		AnimManager.loadImage(game.getResourceLoader(), 72);
		game.animateRect(0, 0, game.getWidth(), game.getHeight(), 400);
	}

	private void enterLoading() {
		AnimManager.loadImage(game.getResourceLoader(), 32);
		game.startFadeIn();
	}

	private void enterLogo() {
		game.startFadeIn();
	}

	/**
	 * Coming from the logo screens, the quick-race list or the career menu, the list fades in and
	 * slides up from the screen bottom over 1000 ms. Otherwise it is placed directly, and the
	 * highlight starts collapsed at the selected item.
	 */
	private void enterMainMenu() {
		int x = mainMenuX;
		int y = mainMenuY;

		buildMainCommands();

		// Coming from the logo screens, the car list or the career menu, the menu slides up from
		// the bottom over 1000 ms; otherwise it appears in place.
		if (previousState != 4 && previousState != 2 && previousState != 3 && previousState != 14
				&& previousState != 7) {
			setPosition(x, y);
		} else {
			game.startFadeIn();
			beginMove(x, game.getHeight(), x, y, 1000);
		}

		shrinkHighlight(mainCommands, x, y);
	}

	/**
	 * Syncs the race car with the career car, rebuilds the menu, restarts the narrator, and slides
	 * the menu in from off-screen left. It then wraps the queued message and splits it into pages.
	 */
	private void enterCareerMenu() {
		game.setRaceCar(game.getCareerCar());
		buildCareerCommands();
		byte car = (byte) game.getRaceCar();
		updateMoneyText();
		showCarPicture(car);
		narratorAnim.play(285, true, false);

		beginMove(innerLeft - game.getWidth(), careerMenuY - GameCanvas.smallFont.getHeight(), innerLeft, careerMenuY, 400);
		if (previousState == 6) {
			game.startFadeIn();
		}
		shrinkHighlight(careerCommands, innerLeft, careerMenuY);
		setTitle(95);

		int textWidth = innerRight - messageIndent;
		switch (messageState) {
		case 0:
			game.wrapText(228, 1, textWidth);
			break;
		default:
			break;
		}
		messagePage = 0;
		// Rows per message page. messagePageCount rounds the page count up; for example 7 lines at
		// 3 rows gives 3 pages.
		messageLinesPerPage = (bottomY - messageTop - 2) / game.getLineHeight(1);
		messagePageCount = game.getWrappedLines() / messageLinesPerPage;
		if (game.getWrappedLines() % messageLinesPerPage != 0) {
			messagePageCount++;
		}
	}

	private void enterOptions() {
		buildSettingsCommands();
		int pad = 8;
		int boxWidth = GameCanvas.getMaxItemWidth(3, settingsCommands) + (pad << 1);
		int boxHeight = GameCanvas.getListSize(settingsCommands) * game.getLineHeight(3) + (pad << 2)
				+ game.getTitleBarHeight();
		int boxX = game.getWidth() - boxWidth >> 1;
		int boxY = posY - game.getTitleBarHeight() - pad;
		game.animateRect(boxX - 1, boxY - 1, boxX + boxWidth + 1, boxY + boxHeight + 1, 200);
	}

	/**
	 * Help and credits share one text box inset 5 pixels from the screen edge, leaving 14 pixels
	 * at the bottom as bottomY does.
	 */
	private void enterHelp() {
		game.showTextBox(25, 31, 5, 5, game.getWidth() - 10, game.getHeight() - (14) - (5 << 1));
		game.animateRect(4, 4, game.getWidth() - 5 + 1, game.getHeight() - (14) - 5 + 1, 400);
	}

	private void enterCredits() {
		game.showTextBox(24, 30, 5, 5, game.getWidth() - 10, game.getHeight() - (14) - (5 << 1));
		game.animateRect(4, 4, game.getWidth() - 5 + 1, game.getHeight() - (14) - 5 + 1, 400);
	}

	private void enterCarList() {
		if (screenState == 14) {
			buildPlayableCarList();
		} else {
			buildOwnedCarList();
		}

		if (previousState == 6) {
			game.startFadeIn();
		} else {
			previewUpgrade(5, false);
		}
		game.animateRect(game.centerX(), listTop + listBottom >> 1, game.centerX(), listTop + listBottom >> 1, 400);
		setTitle(98);
	}

	/**
	 * Shared by the quick-race map (15) and the career map entries 21 to 23. Entries 22 and 23
	 * become 21, with boss flags and an optional message. The scroll moves to the chosen race and
	 * the cursor animation starts.
	 */
	private void enterMap() {

		previewUpgrade(6, previousState == -1);
		buildOwnedCarList();

		byte car = (byte) game.getRaceCar();
		computeStatValues(car);
		updateMoneyText();
		showCarPicture(car);
		game.animateRect(game.centerX(), bodyTop + bottomY >> 1, game.centerX(), bodyTop + bottomY >> 1, 400);

		byte count = game.getRowCount();
		// The break only leaves the inner loop, so the pick is the first open, unfinished race in
		// the last row that has one.
		for (byte row = 0; row < count; row++) {
			byte raceCount = game.getRaceCount(row);
			for (byte col = 0; col < raceCount; col++) {
				if (!isRaceLocked(row, col) && !game.isEventDone(row, col)) {
					selectedRow = row;
					selectedCol = col;
					break;
				}
			}
		}
		if (screenState == 15) {
			selectedRow = 0;
			selectedCol = 0;
		}
		updateRaceDetails(selectedRow, selectedCol);

		findNeighbours();
		startCursorMove();

		setTitle(96);

		cursorSprite.play(315, true, true);

		bossRaceOpened = false;
		bossRaceWon = false;
		if (screenState == 23) {
			screenState = 21;
			bossRaceOpened = true;
		}

		if (screenState == 22) {
			bossRaceWon = true;
			narratorAnim.play(285, true, false);
			screenState = 21;

			int textWidth = innerRight - messageIndent;
			switch (selectedRow) {
			case 1:
				messageState = 1;
				game.wrapText(219, 1, textWidth);
				break;
			case 2:
				messageState = 2;
				game.wrapText(220, 1, textWidth);
				break;
			case 3:
				if (game.hasUnlocked(3)) {
					messageState = 1;
					game.wrapText(218, 1, textWidth);
					break;
				}
				messageState = 3;
				game.wrapText(221, 1, textWidth);
				break;
			default:
				break;
			}
			messagePage = 0;
			messageLinesPerPage = (bottomY - messageTop - 2) / game.getLineHeight(1);
			// Here the page count always adds one, unlike the rounding in enterCareerMenu.
			messagePageCount = game.getWrappedLines() / messageLinesPerPage + 1;
		}
	}

	private void enterPayScreen() {

		buildCarsForSaleList();

		game.animateRect(game.centerX(), listTop + listBottom >> 1, game.centerX(), listTop + listBottom >> 1, 400);
		setTitle(100);
	}

	/**
	 * The leaving state becomes previousState before the enter method runs, because the enter
	 * methods use it to choose their animation. Each entry resets the timers and starts in phase
	 * 0.
	 */
	private void commitState() {

		previousState = screenState;
		screenState = pendingState;
		phase = 0;
		stateTimer = 0;
		elapsedTicks = 0;
		switch (screenState) {
		case 1:
			enterIntro();
			break;
		case 2:
			enterTitle();
			break;
		case 3:
			enterLoading();
			break;
		case 4:
			enterLogo();
			break;
		case 5:
			game.startFadeIn();
			break;
		case 6:
			enterMainMenu();
			break;
		case 7:
			enterCareerMenu();
			break;
		case 8:
			enterOptions();
			break;
		case 10:
			enterHelp();
			break;
		case 11:
			enterCredits();
			break;
		case 12:
			if (exitImage == null) {
				try {
					exitImage = Image.createImage("/exit.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case 19:
		case 14:
			enterCarList();
			break;
		case 15:
		case 21:
		case 22:
		case 23:
			enterMap();
			break;
		case 17:
			enterPayScreen();
			break;
		case 20:
			enterUpgrades();
			break;
		default:
			break;
		}
		refreshSoftKeys();
	}

	/**
	 * Moves to the active phase and restarts the timers, so active-phase timing counts from here.
	 */
	private void startPhaseActive() {
		phase = 1;
		stateTimer = 0;
		elapsedTicks = 0;
	}

	private boolean isOverlayOpen() {
		return overlayState != -1;
	}

	/**
	 * Sets the dialog text and grows a centred panel sized to the wrapped lines. For example, with
	 * width 176, contentWidth is 156, panelWidth is 168 and panelX is 4.
	 */
	private void showDialog(byte message) {
		int textWidth = this.contentWidth;
		int textId = 0;

		switch (message) {
		case 0:
			textId = 35;
			break;
		case 1:
			textId = 37;
			break;
		case 2:
			textId = 144;
			break;
		case 3:
			textId = 85;
			break;
		case 4:
			textId = 178;
			break;
		case 5:
			textId = 64;
			break;
		case 6:
			textId = 248;
			break;
		case 7:
			textId = 249;
			break;
		case 8:
			textId = 36;
			break;
		case 9:
			textId = 178;
			break;
		default:
			break;
		}
		game.setTextSlot(1, textId, 0, textWidth);

		dialogId = message;

		int width = game.getWidth();
		int marginX = 6;
		int marginY = 6;

		int descent = game.getFontDescent(0);
		int lineHeight = game.getLineHeight(0);
		panelWidth = this.contentWidth + (marginX << 1);
		panelX = width - panelWidth >> 1;
		panelHeight = game.getSlotLineCount(1) * lineHeight - descent + (marginY << 1);
		panelY = game.getHeight() - panelHeight >> 1;
		game.animateRect(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 200);

		totalTicks = 0;
		overlayState = 0;

		refreshSoftKeys();
	}

	private void closeOverlay() {
		overlayState = -1;

		refreshSoftKeys();
	}

	/**
	 * Picks the soft keys for the current context and sets canSelect, the select-key gate used by
	 * some input handlers. Dialog 7 has only one key, and locked races or cars, or a maxed
	 * upgrade, remove the select key.
	 */
	private void refreshSoftKeys() {
		int rightKey = 0;
		int leftKey = 0;
		canSelect = false;
		if (isOverlayOpen()) {
			rightKey = 128;
			leftKey = 256;
			if (dialogId == 7) {
				leftKey = 0;
			}
		} else if (isShowingMessage()) {
			rightKey = 8;
		} else {
			switch (screenState) {
			case 6:
				rightKey = 16;
				leftKey = 64;
				break;
			case 12:
				rightKey = 128;
				leftKey = 256;
				break;
			case 10:
			case 11:
				leftKey = 4;
				break;
			case 7:
			case 8:
			case 14:
			case 19:
				rightKey = 16;
				leftKey = 4;
				canSelect = true;
				break;
			case 15:
			case 21:
				rightKey = 16;
				leftKey = 4;
				canSelect = true;

				if (isRaceLocked(selectedRow, selectedCol)) {
					rightKey = 0;
					canSelect = false;
				}
				break;
			case 17:
				leftKey = 4;
				// Buying needs the rank to allow the selected car and at least one unowned car.
				if (isCarUnlocked(carList) && !noCarsForSale) {
					rightKey = 16;
					canSelect = true;
				}
				break;
			case 20:
				if (remainingUpgrades() > 0) {
					rightKey = 16;
					leftKey = 4;
					canSelect = true;
				} else {
					leftKey = 4;
					canSelect = false;
				}
				break;
			default:
				break;
			}
		}
		game.setSoftKeys(leftKey, rightKey);
	}

	/**
	 * With car -1, the car is looked up by the list's selected name and falls back to index 0 when
	 * there is no match.
	 */
	private void pickCarPicture(int car) {

		game.getResourceLoader();
		int index = 0;
		if (car == -1) {
			for (int i = 0; i < game.getCarCount(); i++) {
				if (game.getCarNameId(i) == GameCanvas.getSelectedId(carList)) {
					index = i;
					break;
				}
			}
		} else {
			index = car;
		}
		loadCarPicture(index);
	}

	private void paintCarPicture(Graphics graphics) {
		AnimManager.drawFrame(graphics, carPictureAnim, 0, 64, game.getHeight() - 106, false);
	}

	private void showCarPicture(int car) {
		pickCarPicture(car);
	}

	/**
	 * Loads only when the car changes: the old image is freed first, and the new one is tried up
	 * to 8 times.
	 */
	private void loadCarPicture(int car) {
		if (car != loadedCar) {
			if (loadedCar != -1) {
				AnimManager.unloadImage(game.getCarPictureImage(loadedCar));
			}
			int attempts = 8;
			// Retry the load a few times before giving up.
			for (int i = 0; i < attempts && !AnimManager.loadImage(game.getResourceLoader(), game.getCarPictureImage(car)); i++) {
			}
			carPictureAnim = game.getCarPictureAnim(car);
			loadedCar = car;
		}
	}

	/**
	 * Type 0 uses the last row's first race with car 0, type 2 uses the quick-race race for the
	 * race car, and type 3 uses the map cursor. A jump start reuses the game's current sector and
	 * event. Then it fades out to state 26, which starts the race.
	 */
	private void startRace(int raceType, boolean jumpStart) {
		int row = 0;
		int col = 0;
		byte track = -1;
		if (jumpStart) {
			row = game.getSectorId();
			col = game.getEventId();
			track = game.getTrackId(row, col);
		} else {
			switch (raceType) {
			case 0:
				row = game.getRowTotal() - 1;
				col = 0;
				track = game.getTrackId(row, col);
				game.setRaceCar(0);
				break;
			case 2:
				row = game.getQuickRaceRow(game.getRaceCar());
				col = game.getQuickRaceCol(row);
				track = game.getTrackId(row, col);
				break;
			case 3:
				row = selectedRow;
				col = selectedCol;
				track = game.getTrackId(row, col);
				break;
			default:
				GameCanvas.logMessage(false, "Unknown race type for startRace()");
				break;
			}
		}

		byte laps = game.getLapCount(row, col);
		game.setupRace(raceType, row, col);
		game.setLaps(laps);
		game.setTrack(track);
		requestStateWithFade((byte) 26);
	}

	/**
	 * Resets and saves the career, then fades to the career menu with the introduction message
	 * queued.
	 */
	private void startNewCareer() {
		beginCareer();

		noCarsForSale = false;
		game.startFadeOutFast();
		requestState((byte) 7);
		messageState = 0;
		logMessage("starting new career");
	}

	/** Resets the saved career and buys car 0 with the starting cash. */
	private void beginCareer() {

		game.resetGameData();
		game.setCareerStarted(true);
		game.buyCar((byte) 0);
		game.setCareerCar((byte) 0);
		game.setRaceCar(0);
		game.saveGameSettings();
	}

	/**
	 * Levels left in the selected category for the career car. For example, 3 levels defined and
	 * level 1 bought leaves 2.
	 */
	private int remainingUpgrades() {
		byte car = game.getCareerCar();
		short category = GameCanvas.getSelectedIndex(categoryList);
		byte level = game.getUpgradeLevel(car, category);
		return game.getUpgradeNames()[category].length - level;
	}

	private void logMessage(String text) {
	}
}
