package program;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ItemData;
import unnamed.Storage;

public final class GameMenu extends GameLoader {

  public static boolean debugMode = false;

  private static String[] commandLabels; // 加载界面的提示文字

  private static Sprite bannerSprite;

  private static Sprite iconSprite;

  private static Sprite frameImages;

  private static Sprite banner;

  private static SpriteSheet arrows;

  private static SpriteSheet borderTiles;

  static SpriteSheet cursorFrame;

  private static SpriteSheet iconSword;

  private static SpriteSheet buttonTiles;

  private static SpriteSheet barTiles;

  private static SpriteSheet iconRing;

  private static SpriteSheet iconScroll;

  private static SpriteSheet battleState;

  private static SpriteSheet iconGem;

  private static Image backgroundImage;

  static Image loadingBack;

  static Image loadingBar;

  private static Item dialogBox;

  private static TextRenderer font;

  public static boolean inResult;

  private static int[] bounds = new int[6];

  private static int battleMode;

  private static boolean inDialog;

  private static int dialogIndex;

  private static int cursorX;

  private static boolean hasLink;

  static boolean loaded;

  static int counter;

  static int frameCounter2;

  static boolean isDirty;

  private static int battleTurn;

  private static Hero focusUnit;

  static int levelCap; // 当前画面状态

  private static int animTimer;

  static int dayCount;

  private static int actionChoice;

  private static int focusIndex;

  private static boolean actionPending;

  private static boolean actionDone;

  private static int optionCursor;

  private static String[] optionLabels = {"新游戏",
      "继续游戏",
      "声音",
      "帮助",
      "关于",
      "退出"};

  static boolean isNightMode = false;

  static boolean isWeatherOn = false;

  static boolean creditsActive = false;

  static byte lastKey = -1;

  static int frameDelay = 60;

  static int scrollBottom = 120;

  static int scrollStep;

  static int scrollStepBottom;

  static int difficulty = 0;

  static int bossCount = 0;

  static int creditsTime = 0;

  static int creditsSpeed = 1;

  private static boolean firstFrame = true;

  public static Image creditsImage;

  public static String[] creditLines;

  public static int creditScrollY;

  public static int creditMode = 0;

  public static boolean blurEnabled = false;

  private static int overlayColor = Integer.MIN_VALUE;

  private static int rainSpeedScale = 1774;

  private static short[][] rainDrops = new short[100][4]; // 雨滴：x, y, 长度, 速度

  static boolean rainEnabled = false;

  private Image sweepImage = null;

  private int arrowTick = 0;

  private int arrowFrame = 1;

  private int arrowWidth;

  private int arrowHeight;

  public static boolean autoSave = false;

  static int[] expTable;

  private static boolean closing = false;

  private int mouseY;

  private static String[] menuLabels = {"保存游戏",
      "读取游戏",
      "声音",
      "游戏帮助",
      "回主菜单"};

  private static int menuCursor;

  private static int eventIndex;

  private static int cursorRow;

  private static boolean hasBuffDouble = false;

  private static boolean gridFocused = false;

  private static boolean menuLocked = false;

  private static boolean menuFocused = true;

  public static boolean discountActive = false;

  public final boolean drawScreen(Graphics drawingContext) {
    drawingContext.setFont(Display.font);
    animTimer++;
    // Screen state machine; each case draws one frame and may switch screens via setScreen or by
    // writing levelCap directly. Splash runs 0 -> 22 -> 1 -> 2, then the sound prompt (13).
    switch (levelCap) {
      case 0:
        bannerSprite = Sprite.create(188, 0, Display.centerX, Display.centerY);
        bannerSprite.setPosition(Display.centerX, Display.centerY);
        levelCap = 22;
        break;
      case 1:
        fillArea(drawingContext, 0, 0, Display.screenWidth, Display.screenHeight, 16777215);
        bannerSprite.draw(drawingContext, 0, 0);
        // State 1 plays banner animation 1 and creates the bottom icon sprite; state 2 then
        // switches to a black background.
        if (bannerSprite.finished) {
          bannerSprite.play(1, 15);
          bannerSprite.setPosition(Display.centerX, Display.centerY);
          iconSprite = Sprite.create(188, 2, 0, 0);
          iconSprite.setPosition(Display.centerX, Display.screenHeight - 10);
          levelCap = 2;
        }
        break;
      case 2:
        fillArea(drawingContext, 0, 0, Display.screenWidth, Display.screenHeight, 0);
        bannerSprite.draw(drawingContext, 0, 0);
        iconSprite.draw(drawingContext, 0, 0);
        if (bannerSprite.finished) {
          // The banner image is unloaded and both sprites are nulled before the gc hint, so the
          // splash assets are not kept once the title screen starts.
          unloadImage(bannerSprite.frames.image);
          bannerSprite.reset(true);
          bannerSprite = null;
          iconSprite.reset(true);
          iconSprite = null;
          System.gc();
          setScreen(13);
        }
        break;
      case 4:
        // The cursor cycles over the six entries of optionLabels; the fourth argument passed to
        // cycleOption is 3.
        optionCursor = cycleOption(optionCursor, 0, 6, 3);
        drawingContext.drawImage(backgroundImage, Display.centerX, 0, 17);
        Display.setupGraphics(drawingContext);
        String _s = optionLabels[optionCursor];
        // Only the sound entry gets its current on/off state appended, so the label always matches
        // soundEnabled.
        if (optionCursor == 2) {
          _s = _s + (soundEnabled ? "开启" : "关闭");
        }
        textRenderers[0].draw(_s, drawingContext, Display.centerX, Display.screenHeight - 10, 17);
        arrows.draw(drawingContext, 26, Display.centerX - 35, Display.screenHeight - 10, false);
        arrows.draw(drawingContext, 27, Display.centerX + 35, Display.screenHeight - 10, false);
        if (Display.isPressed(32772)) {
          switch (optionCursor) {
            case 0:
              updateState(-3, 0);
              PurchaseMenu.loadGame();
              Hero.needsSave = true;
              blurEnabled = false;
              // firstFrame makes state 6 paint one fully black frame before the first map frame is
              // shown.
              firstFrame = true;
              break;
            case 1:
              setScreen(19);
              // menuCursor 1 selects the load title from menuLabels on the slot screen (19).
              menuCursor = 1;
              break;
            case 2:
              soundEnabled = !soundEnabled;
              if (soundEnabled) {
                playSound(5, -1);
              } else {
                stopSound();
              }
              break;
            case 3:
              setScreen(8);
              break;
            case 4:
              setScreen(9);
              break;
            case 5:
              setScreen(12);
              break;
          }
        }
        break;
      case 5:
        // loadStep moves the progress on; the bar and the exit check both depend on the value it
        // returns.
        animTimer = loadStep(currentMap, animTimer);
        fillArea(drawingContext, 0, 0, Display.screenWidth, Display.screenHeight, 0);
        drawingContext.drawImage(loadingBack, Display.centerX, (Display.screenHeight << 1) / 3, 17);
        // The clip width grows in proportion to animTimer: at 50, a 100-pixel-wide bar shows 50
        // pixels. The clip is reset by setupGraphics below.
        drawingContext.setClip(Display.centerX - 35, 22 + (Display.screenHeight << 1) / 3, animTimer * loadingBar.getWidth() / 100, 9);
        drawingContext.drawImage(loadingBar, Display.centerX + 27, 22 + (Display.screenHeight << 1) / 3, 17);
        Display.setupGraphics(drawingContext);
        drawingContext.setColor(0);
        for (int _i = 0; _i < commandLabels.length; _i++) {
          drawColoredText(drawingContext, commandLabels[_i], Display.screenHeight / 2 + 25 * _i);
        }
        // The exact test against 110 relies on loadStep reaching 110 exactly. If it overshoots,
        // this state never leaves.
        if (animTimer == 110) {
          Level2.reset();
          setScreen(6);
        }
        break;
      case 6:
        // State 6 has three modes. With closing false and isNightMode false the map is drawn. With
        // isNightMode true the scrolling text is drawn. With closing true the in-game menu is
        // drawn.
        if (!closing) {
          if (!isNightMode) {
            // While a bar transition is running (layoutCursor >= 0), input is cleared every frame
            // so the player cannot act during it.
            if (layoutCursor >= 0) {
              Display.clearKeys();
            }
            Level2.draw(drawingContext);
            if (autoSave) {
              if (sweepImage == null) {
                sweepImage = Display.loadImage("/res/ci.png");
                // sweepImage holds four frames side by side, so each frame is one quarter of the
                // image width.
                arrowWidth = sweepImage.getWidth() >> 2;
                arrowHeight = sweepImage.getHeight();
              }
              if (sweepImage != null) {
                // Frames 1 to 4 show the columns already finished in full, and the current column
                // is revealed downward 3 pixels per tick. After frame 4, the clip width shrinks 3
                // pixels per tick until nothing is left.
                if (arrowFrame <= 4) {
                  drawingContext.setClip(Display.centerX + 50 - (arrowWidth << 1) + (5 - arrowFrame) * arrowWidth,
                      Display.centerY - 80 - (arrowHeight >> 1), arrowWidth * (arrowFrame - 1), arrowHeight);
                  drawingContext.drawImage(sweepImage, Display.centerX + 50, Display.centerY - 80, 3);
                  drawingContext.setClip(Display.centerX + 50 - (arrowWidth << 1) + (4 - arrowFrame) * arrowWidth,
                      Display.centerY - 80 - (arrowHeight >> 1), arrowWidth, arrowTick);
                  drawingContext.drawImage(sweepImage, Display.centerX + 50, Display.centerY - 80, 3);
                  arrowTick += 3;
                  if (arrowTick >= arrowHeight) {
                    arrowTick = 0;
                    arrowFrame++;
                  }
                  // The clip is restored so that later overlays draw over the whole screen.
                  drawingContext.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                } else {
                  arrowTick += 3;
                  drawingContext.setClip(Display.centerX + 50 - (arrowWidth << 1), Display.centerY - 80 - (arrowHeight >> 1),
                      (arrowWidth << 2) - arrowTick, arrowHeight);
                  drawingContext.drawImage(sweepImage, Display.centerX + 50, Display.centerY - 80, 3);
                }
              }
            } else if (sweepImage != null) {
              // Releasing the image once autoSave is off means the sweep loads again next time.
              // arrowTick and arrowFrame are not reset here.
              sweepImage = null;
            }
            // 上下黑边
            if (lastKey != -1) {
              // Letterbox bars. Mode 0 grows the top bar toward frameDelay, mode 1 shrinks it
              // toward frameDelay. Each branch adds the scroll steps every frame, so the signs of
              // scrollStep and scrollStepBottom must suit the mode.
              switch (lastKey) {
                case 0:
                  if (difficulty < frameDelay) {
                    difficulty += scrollStep;
                    bossCount += scrollStepBottom;
                    drawingContext.setColor(0);
                    drawingContext.fillRect(0, 0, Display.screenWidth, difficulty);
                    drawingContext.fillRect(0, Display.screenHeight - bossCount, Display.screenWidth, bossCount);
                  } else {
                    drawingContext.setColor(0);
                    drawingContext.fillRect(0, 0, Display.screenWidth, frameDelay);
                    drawingContext.fillRect(0, Display.screenHeight - scrollBottom, Display.screenWidth, scrollBottom);
                    // After the bars settle, drawing is clipped to the band between them. The
                    // credits, dialog and overlay code below inherit this clip.
                    drawingContext.setClip(0, frameDelay, Display.screenWidth, Display.screenHeight - frameDelay - scrollBottom);
                  }
                  break;
                case 1:
                  if (difficulty > frameDelay) {
                    difficulty += scrollStep;
                    bossCount += scrollStepBottom;
                    drawingContext.setColor(0);
                    drawingContext.fillRect(0, 0, Display.screenWidth, difficulty);
                    drawingContext.fillRect(0, Display.screenHeight - bossCount, Display.screenWidth, bossCount);
                  } else {
                    drawingContext.setColor(0);
                    drawingContext.fillRect(0, 0, Display.screenWidth, frameDelay);
                    drawingContext.fillRect(0, Display.screenHeight - scrollBottom, Display.screenWidth, scrollBottom);
                    drawingContext.setClip(0, frameDelay, Display.screenWidth, Display.screenHeight - frameDelay - scrollBottom);
                  }
                  break;
                default:
                  break;
              }
            }
            if (creditsActive) {
              creditsTime++;
              drawingContext.setClip(0, Display.screenHeight - scrollBottom + 5, Display.screenWidth, scrollBottom - 5);
              drawingContext.setColor(10462616);
              if (creditLines != null) {
                for (int _i = 0; _i < creditLines.length; _i++) {
                  // Line i sits at screenHeight + 25*i - creditsTime*creditsSpeed. It is drawn
                  // only while it lies between the vertical centre and the bottom edge, which
                  // gives a lower-half scroll.
                  if ((Display.screenHeight + _i * 25 - creditsTime * creditsSpeed > Display.centerY)
                      && (Display.screenHeight + _i * 25 - creditsTime * creditsSpeed < Display.screenHeight)) {
                    drawOutlinedText(drawingContext, creditLines[_i], Display.centerX, Display.screenHeight + _i * 25
                        - creditsTime * creditsSpeed, 14794359, 3674113, 17);
                  }
                }
              }
              // The clip returns to the letterbox band, not to the full screen.
              drawingContext.setClip(0, frameDelay, Display.screenWidth, Display.screenHeight - frameDelay - scrollBottom);
            }
            if (blurEnabled) {
              // The overlay buffer holds one ARGB pixel per screen pixel, built once and reused.
              // The blur and rain overlays share expTable, so a buffer filled for one is reused by
              // the other until both are off.
              if (expTable == null) {
                expTable = new int[Display.screenWidth * Display.screenHeight];
                for (int _i = 0; _i < Display.screenWidth * Display.screenHeight; _i++) {
                  expTable[_i] = overlayColor;
                }
              }
              drawingContext.drawRGB(expTable, 0, Display.screenWidth, 0, 0, Display.screenWidth, Display.screenHeight, true);
            } else {
              // The buffer is dropped only when neither blur nor rain needs it.
              if (!rainEnabled) {
                if (expTable != null) {
                  expTable = null;
                }
              }
            }
            // 雨天效果
            if (rainEnabled) {
              if (expTable == null) {
                expTable = new int[Display.screenWidth * Display.screenHeight];
                for (int _i = 0; _i < Display.screenWidth * Display.screenHeight; _i++) {
                  expTable[_i] = 1429209088;
                }
              }
              drawingContext.drawRGB(expTable, 0, Display.screenWidth, 0, 0, Display.screenWidth, Display.screenHeight, true);
              int _flash;
              // This condition can never be true, because a value cannot be above 97 and below 4
              // at once. The flash fill never runs.
              if ((_flash = Util.randomRange(0, 100)) > 97 && _flash < 4) {
                drawingContext.setColor(13104378);
                drawingContext.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
              }
              // Drops are reallocated lazily because the else branch nulls them when rain stops.
              // Each drop is x, y, length and fall speed.
              if (rainDrops == null) {
                rainDrops = new short[100][4];
                for (int _i = 0; _i < rainDrops.length; _i++) {
                  rainDrops[_i][0] = (short) Util.randomRange(20, Display.screenWidth + 50);
                  rainDrops[_i][1] = (short) Util.randomRange(0, Display.screenHeight);
                  rainDrops[_i][2] = (short) Util.randomRange(1, 10);
                  rainDrops[_i][3] = (short) Util.randomRange(1, 8);
                }
              }
              for (int _i = 0; _i < rainDrops.length; _i++) {
                // A drop is recycled when it falls past the bottom or drifts past the left edge.
                // It respawns just above the screen at a new random x, length and speed.
                if ((rainDrops[_i][1] > Display.screenHeight) || (rainDrops[_i][0] < 0)) {
                  rainDrops[_i][0] = (short) Util.randomRange(20, Display.screenWidth + 50);
                  rainDrops[_i][1] = -10;
                  rainDrops[_i][2] = (short) Util.randomRange(1, 15);
                  rainDrops[_i][3] = (short) Util.randomRange(3, 10);
                }
                rainDrops[_i][1] += rainDrops[_i][3];
                rainDrops[_i][0] -= 3;
                drawingContext.setColor(16777215);
                // The streak slants by length*1024/rainSpeedScale. With the scale at 1774, a
                // length of 10 gives a dx of 5.
                drawingContext.drawLine(rainDrops[_i][0], rainDrops[_i][1], rainDrops[_i][0]
                    - (rainDrops[_i][2] << 10) / rainSpeedScale, rainDrops[_i][1] + rainDrops[_i][2]);
              }
            } else {
              if (rainDrops != null) {
                rainDrops = null;
              }
              if (!blurEnabled) {
                if (expTable != null) {
                  expTable = null;
                }
              }
            }
            // 对话
            if (inDialog) {
              Display.setupGraphics(drawingContext);
              // A dialog entry is a run of five values per page: portrait sheet and side flags,
              // frame, string index, actor id and animation. cursorX points to the start of the
              // current page. A negative first value means no portrait.
              if (getEntry(dialogIndex)[cursorX] >= 0) {
                SpriteSheet _mgs;
                // The low byte picks the sprite sheet. Value 4 and any unknown value fall back to
                // iconSword.
                switch (getEntry(dialogIndex)[cursorX] & 0x0ff) {
                  case 0:
                    _mgs = iconSword;
                    break;
                  case 1:
                    _mgs = buttonTiles;
                    break;
                  case 2:
                    _mgs = barTiles;
                    break;
                  case 3:
                    _mgs = iconRing;
                    break;
                  case 5:
                    _mgs = iconScroll;
                    break;
                  case 6:
                    _mgs = battleState;
                    break;
                  case 7:
                    _mgs = iconGem;
                    break;
                  default:
                    _mgs = iconSword;
                    break;
                }
                // hasLink puts the portrait at the left edge. Otherwise it is drawn at the right
                // edge, flipped.
                if (hasLink) {
                  _mgs.draw(drawingContext, getEntry(dialogIndex)[cursorX + 1], 0, Display.screenHeight - 80, false);
                } else {
                  _mgs.draw(drawingContext, getEntry(dialogIndex)[cursorX + 1], Display.screenWidth, Display.screenHeight - 80,
                      true);
                }
              }
              drawPanel(
                  drawingContext,
                  0,
                  Display.screenHeight - 80,
                  Display.screenWidth,
                  80,
                  true);
              drawingContext.setColor(0);
              dialogBox.draw(drawingContext, true);
              Display.setupGraphics(drawingContext);
              // The continue arrow shows while the text is still typing or more pages remain.
              // cursorX equal to length - 5 marks the last page.
              if (!dialogBox.isDone() || (cursorX < getEntry(dialogIndex).length - 5)) {
                arrows.draw(drawingContext, 25, Display.centerX, Display.screenHeight - 3, false);
              }
              if (Display.isPressed(32769) || Display.isPressed(32772)) {
                // A key press while the text is still typing only advances it. A press once it is
                // done moves to the next page or closes the dialog.
                if (dialogBox.isDone()) {
                  if (cursorX == getEntry(dialogIndex).length - 5) {
                    inDialog = false;
                    Level2.redraw = true;
                    Display.focus = Display.mode;
                  } else {
                    cursorX += 5;
                    dialogBox.reset();
                    dialogBox.textPos = (dialogBox.lineCount << 1);
                    dialogBox.done = false;
                    // Bit 0x0400 of the page's first value clear means the portrait goes on the
                    // left.
                    hasLink = (getEntry(dialogIndex)[cursorX] & 0x0400) == 0;
                    bounds[0] = 6;
                    bounds[2] = Display.screenWidth - 6;
                    dialogBox.draw(bounds[0] + 4, bounds[3] - bounds[5] + 10, bounds[2] - 16, font.lineCount << 1, 0);
                    dialogBox.setText(strings[getEntry(dialogIndex)[cursorX + 2]], false);
                    Hero _mo;
                    // An actor id of -1 means the page has no actor animation. An id that finds no
                    // unit is skipped.
                    if (getEntry(dialogIndex)[cursorX + 3] != -1
                        && (_mo = (Hero) Hero.findById(getEntry(dialogIndex)[cursorX + 3])) != null) {
                      _mo.play(167, getEntry(dialogIndex)[cursorX + 4], false, true);
                    }
                  }
                } else {
                  dialogBox.advance(1);
                }
              }
            }
            if (loaded) {
              drawBattle(drawingContext);
            }
            if (inResult && !isNightMode) {
              drawTip(drawingContext);
            }
            // 横条转场
            if (layoutCursor >= 0) {
              // Bar transition: even rows slide in from the left and odd rows from the right,
              // idleTimer pixels per frame. The screen is fully covered when layoutCursor reaches
              // screenWidth.
              layoutCursor += idleTimer;
              Display.setupGraphics(drawingContext);
              drawingContext.setColor(0);
              int _rows = (Display.screenHeight + 8) / 8;
              for (int _i = 0; _i < _rows; _i++) {
                if ((_i & 1) == 0) {
                  drawingContext.fillRect(layoutCursor - Display.screenWidth, _i << 3,
                      Display.screenWidth + idleTimer, 8);
                } else {
                  drawingContext.fillRect(Display.screenWidth - layoutCursor, _i << 3, Display.screenWidth + idleTimer, 8);
                }
              }
              if (layoutCursor >= Display.screenWidth) {
                // The fader starts on exactly one frame, the first one at or past full cover. The
                // bars keep sliding until twice the screen width, then the transition ends.
                if (layoutCursor < Display.screenWidth + idleTimer) {
                  Hero.fader.start();
                } else {
                  if (layoutCursor >= (Display.screenWidth << 1)) {
                    layoutCursor = -1;
                    Level2.redraw = true;
                  }
                }
              }
            }
            if (Level2.paused) {
              rainEnabled = false;
              Level2.unloadLevel();
              // A pause reason in the range of valid map indexes loads that map through state 5.
              // -2 goes to state 11. Anything else returns to the title.
              if ((Level2.pauseReason >= 0) && (Level2.pauseReason < imageCols - 1)) {
                currentMap = Level2.pauseReason;
                setScreen(5);
              } else if (Level2.pauseReason == -2) {
                setScreen(11);
              } else {
                debugMode = false;
                setScreen(4);
              }
            } else if (!loaded && !inResult && !Hero.busy && !rainEnabled) {
              if (Display.isPressed(16389)) {
                setScreen(7);
                // rankTable is rebuilt as the identity order each time the menu opens. Keys 55 and
                // 49 also choose the starting page (4 or 1) and reset the list cursors.
                rankTable = new int[itemTypeNames.length];
                for (int _i = 0; _i < rankTable.length; _i++) {
                  rankTable[_i] = _i;
                }
              } else if (Display.isPressed(55)) {
                setScreen(7);
                rankTable = new int[itemTypeNames.length];
                for (int _i = 0; _i < rankTable.length; _i++) {
                  rankTable[_i] = _i;
                }
                eventIndex = 0;
                cursorRow = 0;
                focusIndex = 4;
              } else if (Display.isPressed(49)) {
                setScreen(7);
                rankTable = new int[itemTypeNames.length];
                for (int _i = 0; _i < rankTable.length; _i++) {
                  rankTable[_i] = _i;
                }
                eventIndex = 0;
                cursorRow = 0;
                focusIndex = 1;
              } else if (Hero.pendingItem != null
                  && (Display.isPressed(32772) || Hero.pendingItem.isUsable(Hero.useRequested))) {
                // Item type 168 is used directly. Any other pending item is added to the hero
                // sprite and opens a menu named after its skill.
                switch (Hero.pendingItem.type) {
                  case 168:
                    Hero.useItem(Hero.pendingItem);
                    break;
                  default:
                    Hero.heroSprite.add(Hero.pendingItem);
                    openMenu(Hero.pendingItem.getSkillName());
                    break;
                }
              }
            }
            if (firstFrame) {
              firstFrame = false;
              drawingContext.setColor(0);
              drawingContext.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            }
            break;
          }
          // 滚动文字
          drawingContext.setColor(0);
          drawingContext.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
          creditScrollY -= 2;
          switch (creditMode) {
            case 0:
              if (creditsImage != null) {
                // Mode 0 clamps the scroll so that it stops when the last line reaches the bottom.
                // Reaching that stop ends the night mode. In both branches the clamp is the same.
                if (creditScrollY < Display.screenHeight - 25 * creditLines.length) {
                  creditScrollY = Display.screenHeight - 25 * creditLines.length;
                }
              } else if (creditScrollY < Display.screenHeight - 25 * creditLines.length) {
                creditScrollY = Display.screenHeight - 25 * creditLines.length;
              }
              if (creditScrollY == Display.screenHeight - 25 * creditLines.length) {
                isNightMode = false;
                break;
              }
              // The skip key is offered only when isWeatherOn is set.
              if (isWeatherOn) {
                if (Display.isPressed(16390)) {
                  isNightMode = false;
                }
                drawButtonBar(drawingContext, null, "跳过", Display.screenWidth, Display.screenHeight);
              }
              break;
            case 1:
              // Mode 1 stops short text with its top at 25 and long text when it bottoms out. Mode
              // 2 centres short text vertically instead.
              if (25 * creditLines.length < Display.screenHeight) {
                if (creditScrollY < 25) {
                  creditScrollY = 25;
                }
              } else if (creditScrollY < Display.screenHeight - 25 * creditLines.length) {
                creditScrollY = Display.screenHeight - 25 * creditLines.length;
              }
              if (((25 * creditLines.length < Display.screenHeight) && (creditScrollY == 25))
                  || ((25 * creditLines.length >= Display.screenHeight)
                  && (creditScrollY == Display.screenHeight - 25 * creditLines.length))) {
                isNightMode = false;
                break;
              }
              if (isWeatherOn) {
                if (Display.isPressed(16390)) {
                  isNightMode = false;
                }
                drawButtonBar(drawingContext, null, "跳过", Display.screenWidth, Display.screenHeight);
              }
              break;
            case 2:
              if (25 * creditLines.length < Display.screenHeight) {
                if (creditScrollY < Display.centerY - (25 * creditLines.length) / 2) {
                  creditScrollY = Display.centerY - (25 * creditLines.length) / 2;
                }
              } else if (creditScrollY < Display.screenHeight - 25 * creditLines.length) {
                creditScrollY = Display.screenHeight - 25 * creditLines.length;
              }
              if (((25 * creditLines.length < Display.screenHeight)
                  && (creditScrollY == Display.centerY - (25 * creditLines.length) / 2))
                  || ((25 * creditLines.length >= Display.screenHeight)
                  && (creditScrollY == Display.screenHeight - 25 * creditLines.length))) {
                isNightMode = false;
                break;
              }
              if (isWeatherOn) {
                if (Display.isPressed(16390)) {
                  isNightMode = false;
                }
                drawButtonBar(drawingContext, null, "跳过", Display.screenWidth, Display.screenHeight);
              }
              break;
          }
          if (creditLines != null) {
            drawingContext.setColor(10462616);
            for (int _i = 0; _i < creditLines.length; _i++) {
              // The visibility test uses the unshifted y, but the text is drawn 35 pixels higher.
              if ((creditScrollY + _i * 25 <= Display.screenHeight) && (creditScrollY + _i * 25 >= 0)) {
                drawingContext.drawString(creditLines[_i], Display.centerX, creditScrollY + _i * 25 - 35, 17);
              }
            }
          }
          if (creditsImage != null) {
            drawingContext.setColor(0);
            // The area behind the image is blacked out so the scrolling lines do not show through.
            // The image is centred 10 pixels below the top.
            drawingContext.fillRect(0, 0, Display.screenWidth, creditsImage.getHeight() + 20);
            drawingContext.drawImage(creditsImage, Display.screenWidth / 2, creditsImage.getHeight() / 2 + 10, 3);
            // 在图片上随机画噪点线
            drawingContext.setClip(0, 22, Display.screenWidth, creditsImage.getHeight() - 24);
            int _x = Hero.randomInt(Display.screenWidth);
            int _y = Hero.randomInt(creditsImage.getHeight());
            drawingContext.setColor(Hero.randomInt(3) % 2 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, _y, _x, _y + Hero.randomInt(5));
            drawingContext.drawLine(_x, _y, _x, _y);
            _x = Hero.randomInt(Display.screenWidth);
            _y = Hero.randomInt(creditsImage.getHeight());
            drawingContext.setColor(Hero.randomInt(3) % 3 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, _y, _x, _y + Hero.randomInt(5));
            drawingContext.drawLine(_x, _y, _x, _y);
            _x = Hero.randomInt(Display.screenWidth);
            _y = Hero.randomInt(creditsImage.getHeight());
            drawingContext.setColor(Hero.randomInt(3) % 2 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, _y, _x, _y + Hero.randomInt(5));
            drawingContext.drawLine(_x, _y, _x, _y);
            _x = Hero.randomInt(Display.screenWidth);
            drawingContext.setColor(Hero.randomInt(3) % 3 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, 10 + Hero.randomInt(Display.screenHeight), _x, Hero.randomInt(creditsImage.getHeight()));
            _x = Hero.randomInt(Display.screenWidth);
            drawingContext.setColor(Hero.randomInt(3) % 3 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, 10 + Hero.randomInt(Display.screenHeight), _x, Hero.randomInt(creditsImage.getHeight()));
            Display.setupGraphics(drawingContext);
          }
          break;
        }
        // 游戏内菜单
        if (closing) {
          if (PurchaseMenu.upgraded && Display.isPressed(32772)) {
            update();
            PurchaseMenu.upgraded = false;
          }
          paintPage(drawingContext, focusIndex);
          if (menuFocused && !menuLocked) {
            if (Display.isPressed(16386)) {
              // The menu has six pages, 0 to 5, and wraps around at both ends. Changing the page
              // resets the list cursors.
              if (--focusIndex < 0) {
                focusIndex = 5;
              }
              cursorRow = 0;
              eventIndex = 0;
            }
            if (Display.isPressed(16387)) {
              if (++focusIndex > 5) {
                focusIndex = 0;
              }
              cursorRow = 0;
              eventIndex = 0;
            }
            if (Display.isPressed(16385) || Display.isPressed(16389) || Display.isPressed(16388)) {
              switch (focusIndex) {
                case 2: {
                  // 统计可使用的物品
                  int _usable = 0;
                  // Slot 0 is skipped. The items grid gets focus only if at least one owned item
                  // has an action.
                  for (int _i = 1; _i < Hero.itemCounts.length; _i++) {
                    if (Hero.itemCounts[_i] > 0 && findItemAction(_i) != -1) {
                      _usable++;
                    }
                  }
                  if (_usable != 0) {
                    gridFocused = true;
                    menuFocused = false;
                  }
                  break;
                }
                case 3:
                  if (countUsableItems() > 0) {
                    hasBuffDouble = true;
                    menuFocused = false;
                    mouseY = 0;
                  }
                  break;
                default:
                  break;
              }
            }
            if (Display.isPressed(16390)) {
              closing = false;
              Level2.redraw = true;
            }
          }
        }
        break;
      case 8:
      case 9:
        // The help (8) and about (9) screens scroll while a key is held. Any confirm or back key
        // returns to the screen stored in dayCount.
        if (Display.isHeld(32768)) {
          font.scroll(-4);
        } else if (Display.isHeld(32769)) {
          font.scroll(4);
        }
        drawListScreen(drawingContext, levelCap == 8 ? 5 : 6);
        if (!Display.isPressed(16389) && !Display.isPressed(32772) && !Display.isPressed(16390)) {
          break;
        }
        setScreen(dayCount);
        break;
      case 11:
        drawConfirm(drawingContext, "读取上次保存的游戏吗？", "是", "否", true);
        if (Display.isPressed(16390)) {
          setScreen(4);
          break;
        }
        if (Display.isPressed(16389)) {
          setScreen(19);
        }
        break;
      case 12:
        drawConfirm(drawingContext, "确定要退出吗？", "是", "否", true);
        if (Display.isPressed(16390)) {
          setScreen(4);
          break;
        }
        if (Display.isPressed(16389)) {
          Display.exit();
        }
        break;
      case 13:
        drawConfirm(drawingContext, "是否开启音乐", "是", "否", true);
        if (!Display.isPressed(16390) && !Display.isPressed(32772)) {
          if (Display.isPressed(16389)) {
            soundEnabled = true;
            setScreen(4);
          }
          break;
        }
        soundEnabled = false;
        setScreen(4);
        break;
      case 14:
        drawListScreen(drawingContext, actionChoice);
        if (inResult) {
          drawTip(drawingContext);
          break;
        }
        switch (actionChoice) {
          case 0:
          case 1: {
            int _itemId;
            // A selected value of 0 or below is not a valid item, so input goes back to the list
            // instead.
            if (!Display.isPressed(32772) && !Display.isPressed(16389) || (_itemId = font.selectedValue(0)) <= 0) {
              handleListInput(font, actionChoice);
              break;
            }
            if (actionChoice == 1) {
              startTrade(1, _itemId, ItemData.table[_itemId + 4]);
              break;
            }
            // itemCounts is indexed by id / 13, which implies ItemData.table stores 13 values per
            // item with id as the row offset. Counts are capped at 99.
            if (Hero.itemCounts[_itemId / 13] >= 99) {
              showMessage("包中该物品已满");
              break;
            }
            // A discount charges 80% of the price, rounded down: a price of 25 becomes 20.
            if ((discountActive ? (ItemData.table[_itemId + 7] << 3) / 10 : (int) ItemData.table[_itemId + 7]) <= Hero.gold) {
              startTrade(0, _itemId, ItemData.table[_itemId + 4]);
              break;
            }
            showMessage("金钱不足");
            // Setting dayCount keeps the message screen returning to this shop screen.
            dayCount = levelCap;
            break;
          }
          default:
            break;
        }
        if (!Display.isPressed(16386) && !Display.isPressed(16387)) {
          if (Display.isPressed(16390)) {
            setScreen(6);
          }
          break;
        }
        // Left or right switches between the two tabs, 0 and 1.
        actionChoice = Util.wrap(++actionChoice, 0, 2);
        actionPending = true;
        actionDone = true;
        break;
      case 15: {
        drawListScreen(drawingContext, actionChoice);
        if (inResult) {
          drawTip(drawingContext);
          break;
        }
        handleListInput(font, actionChoice);
        if (!Display.isPressed(32772) && !Display.isPressed(16389)) {
          if (Display.isPressed(16390)) {
            setScreen(6);
            counter = 0;
            autoSaveFlag = false;
          }
          break;
        }
        if (actionChoice == 2) {
          autoSaveFlag = true;
        }
        // A negative selection cancels without acting.
        if ((frameCounter2 = font.selectedValue(0)) < 0) {
          counter = 0;
          break;
        }
        Hero _leader = Hero.getUnit(0, leaderId);
        // Column 7 is the cost. For skills (choice 2) it is checked against the leader's stat 15.
        if (actionChoice == 2 && _leader.getStat(15) < ItemData.table[frameCounter2 + 7]) {
          showMessage("真气不足");
          break;
        }
        // Column 10 names a status that the item needs to have a target: 1 for dead, 2 for
        // poisoned, 3 for asleep. The item is refused if no ally has that status.
        if (actionChoice == 3 && ItemData.table[frameCounter2 + 10] != 0) {
          if (ItemData.table[frameCounter2 + 10] == 1 && !Hero.anyWithStatus(0, (byte) 0)) {
            showMessage("无人死亡");
            break;
          }
          if (ItemData.table[frameCounter2 + 10] == 2 && !Hero.anyWithStatus(0, (byte) 1)) {
            showMessage("无人中毒");
            break;
          }
          if (ItemData.table[frameCounter2 + 10] == 3 && !Hero.anyWithStatus(0, (byte) 2)) {
            showMessage("无人昏睡");
            break;
          }
        }
        if (actionChoice == 2) {
          battleMode = 7;
        } else if (actionChoice == 3) {
          battleMode = 8;
        }
        if (actionChoice == 4 && Hero.gold - (discountActive ? (ItemData.table[frameCounter2 + 7] << 3) / 10
            : (int) ItemData.table[frameCounter2 + 7]) >= 0) {
          if (Hero.itemCounts[frameCounter2 / 13] >= 99) {
            showMessage("包中该物品已满");
            break;
          }
          Hero.gold -= discountActive ? (ItemData.table[frameCounter2 + 7] << 3) / 10 : (int) ItemData.table[frameCounter2 + 7];
          Hero.addItem(frameCounter2 / 13, 1);
          break;
        }
        if (actionChoice == 4 && Hero.gold - (discountActive ? (ItemData.table[frameCounter2 + 7] << 3) / 10
            : (int) ItemData.table[frameCounter2 + 7]) < 0) {
          dayCount = levelCap;
          showMessage("金钱不足");
          break;
        }
        // isDirty true means the action targets an enemy (side 1), chosen via status 5. Revive or
        // cure items target the first ally with the matching status. Everything else targets the
        // leader.
        counter = 2;
        if (battleMode == 8) {
          isDirty = false;
        } else if (ItemData.table[frameCounter2] > 0) {
          isDirty = false;
        } else if (ItemData.table[frameCounter2] == 0
            && (ItemData.table[frameCounter2 + 11] == 1 || ItemData.table[frameCounter2 + 11] == 2)) {
          isDirty = false;
        } else {
          isDirty = true;
        }
        if (isDirty) {
          battleTurn = Hero.indexWithStatus(1, (byte) 5);
          focusUnit = Hero.getUnit(1, battleTurn);
        } else if (actionChoice == 3 && ItemData.table[frameCounter2 + 10] != 0) {
          if (ItemData.table[frameCounter2 + 10] == 1 && Hero.anyWithStatus(0, (byte) 0)) {
            battleTurn = Hero.indexWithStatus(0, (byte) 0);
            focusUnit = Hero.getUnit(0, battleTurn);
          }
          if (ItemData.table[frameCounter2 + 10] == 2 && Hero.anyWithStatus(0, (byte) 1)) {
            battleTurn = Hero.indexWithStatus(0, (byte) 1);
            focusUnit = Hero.getUnit(0, battleTurn);
          }
          if (ItemData.table[frameCounter2 + 10] == 3 && Hero.anyWithStatus(0, (byte) 2)) {
            battleTurn = Hero.indexWithStatus(0, (byte) 2);
            focusUnit = Hero.getUnit(0, battleTurn);
          }
        } else {
          battleTurn = leaderId;
          focusUnit = Hero.getUnit(0, battleTurn);
        }
        setScreen(6);
        break;
      }
      case 16:
        drawConfirm(drawingContext,
            "确定返回主菜单吗？未保存的游戏数据将会丢失。",
            "是", "否", true);
        // Returning to the title unloads the level and resets the menu focus flags so the next
        // game starts with the menu page focused.
        if (Display.isPressed(16389)) {
          Level2.unloadLevel();
          gridFocused = false;
          hasBuffDouble = false;
          menuFocused = true;
          setScreen(4);
          break;
        }
        if (Display.isPressed(16390)) {
          setScreen(6);
        }
        break;
      case 18:
        PurchaseMenu.paint(drawingContext);
        PurchaseMenu.tick();
        break;
      case 19: {
        drawBackground(drawingContext, true);
        textRenderers[0].draw(menuLabels[menuCursor], drawingContext, Display.centerX, 25, 17);
        int _count = slotLabels.length;
        for (int _i = 0; _i < _count; _i++) {
          drawSlotFrame(drawingContext, 15, 50 + _i * 80, Display.screenWidth - 30, 70);
          drawingContext.setColor(0);
          // An empty slot is stored as the literal "null". A used label is split at its first "t"
          // into two display lines, so a used label with no "t" would make substring fail.
          if (!slotLabels[_i].equals("null")) {
            int _sep = slotLabels[_i].indexOf("t");
            drawOutlinedText(drawingContext, slotLabels[_i].substring(0, _sep), 30, 40 + _i * 80 + 20, 13226929, 726029, 20);
            drawOutlinedText(drawingContext, slotLabels[_i].substring(_sep + 1), 30, 40 + _i * 80 + 40, 13226929, 726029, 20);
          } else {
            drawOutlinedText(drawingContext, "暂无记录", Display.centerX,
                30 + _i * 80 + (80 - Display.font.getHeight() >> 1), 13226929, 726029, 17);
          }
          if (_i == slotCursor) {
            drawHighlight(drawingContext, 15, 50 + _i * 80, Display.screenWidth - 30, 70);
          }
        }
        if (Display.isPressed(16384) && --slotCursor < 0) {
          slotCursor = _count - 1;
        }
        if (Display.isPressed(16385) && ++slotCursor > _count - 1) {
          slotCursor = 0;
        }
        if (Display.isPressed(16388) || Display.isPressed(16389)) {
          if (menuCursor == 0) {
            // The save order matters: the label is stamped first, then the game state, the record
            // and the hero data are all written under the same slot name.
            slotLabels[slotCursor] = timeStamp();
            storeState();
            Hero.prepareRecord(Storage.slotNames[slotCursor], 2);
            saveData(Storage.slotNames[slotCursor]);
            Hero.save(Storage.slotNames[slotCursor]);
          } else if (menuCursor == 1 && !slotLabels[slotCursor].equals("null")) {
            loadData(Storage.slotNames[slotCursor]);
            Hero.load(Storage.slotNames[slotCursor]);
            updateState(-2, 0);
            PurchaseMenu.loadGame();
            Hero.needsSave = true;
            closing = false;
          }
        }
        if (Display.isPressed(16390)) {
          // Back returns to the game if the slot screen was opened from the in-game menu, and to
          // the title otherwise.
          if (closing) {
            setScreen(6);
            break;
          }
          setScreen(4);
        }
        break;
      }
      case 20:
        Level2.drawMap(drawingContext);
        if (inResult) {
          drawTip(drawingContext);
        }
        if (blurEnabled) {
          if (expTable == null) {
            expTable = new int[Display.screenWidth * Display.screenHeight];
            for (int _i = 0; _i < Display.screenWidth * Display.screenHeight; _i++) {
              expTable[_i] = overlayColor;
            }
          }
          drawingContext.drawRGB(expTable, 0, Display.screenWidth, 0, 0, Display.screenWidth, Display.screenHeight, true);
        } else if (expTable != null) {
          expTable = null;
        }
        if (Display.isPressed(42)) {
          // A landing is accepted only on a tile other than 10 that is not blocked. The hero's
          // pixel position is turned into tiles by dividing by 16.
          if (Level2.tileAt(0, Hero.heroSprite.x >> 4, Hero.heroSprite.y >> 4) != 10
              && !Level2.isBlocked(Hero.heroSprite.position)) {
            invalidLanding = false;
            landed = true;
            Hero.heroSprite.setAction(1);
            Hero.heroSprite.active = true;
            setScreen(6);
            break;
          }
          invalidLanding = true;
          showMessage("请选择正确的降落点.");
        }
        break;
      case 22:
        fillArea(drawingContext, 0, 0, Display.screenWidth, Display.screenHeight, 16777215);
        bannerSprite.draw(drawingContext, 0, 0);
        // Once the first banner animation ends, it replays with animation 3 and moves on to state
        // 1 on the next frame.
        if (bannerSprite.finished) {
          bannerSprite.play(3, 15);
          bannerSprite.setPosition(Display.centerX, Display.centerY);
          levelCap = 1;
        }
        break;
      default:
        break;
    }
    return true;
  }

  private static int[] rankTable;

  private static boolean autoSaveFlag;

  static int layoutCursor;

  private static int idleTimer;

}
