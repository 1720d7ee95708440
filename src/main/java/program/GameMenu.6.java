package program;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameData;
import unnamed.GameDataTables;

public final class GameMenu extends GameLoader
{
    private static String[] commandLabels;
    
    private static Sprite bannerSprite;
    
    private static Sprite portraits;
    
    private static Sprite mageSprite;
    
    private static Sprite knightSprite;
    
    private static Sprite frameImages;
    
    private static Sprite banner;
    
    private static Sprite dotSprite;
    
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
    
    private static Image overlayImage;
    
    private static int[] panelBounds = new int[4];
    
    private static Item itemList;
    
    private static TextRenderer choiceMenu;
    
    static boolean dialogPending;
    
    private static String currentMapName;
    
    static int goldAmount;
    
    static int expPoints;
    
    static int levelCap;
    
    private static int animTimer;
    
    static int dayCount;
    
    private static int actionChoice;
    
    private static boolean actionPending;
    
    private static boolean actionDone;
    
    static int frameDelay = 60;
    
    private static boolean closing = false;
    
    private static int menuCursor;
    
    private static int heroIndex;
    
    private static int rowsPerPage = 10;
    
    private static int eventIndex;
    
    private static int cursorRow;
    
    private static int nextSlotIndex;
    
    private static String[] shopActions;
    
    private static int[] ownedCounts;
    
    /**
     * Applies a start request. -3 always resets. -2 loads the save slot picked by menuIndex, or
     * resets if that slot fails the check. After a reset, expPoints becomes -1, so the start map
     * is then taken from row 0 of itemRules. Other values only store expPoints.
     */
    private static void updateState(final int state, final int extra) {
        GameMenu.expPoints = state;
        Label_0008: {
            if (GameMenu.expPoints != -3) {
                if (GameMenu.expPoints != -2) {
                    break Label_0008;
                }
                // On a successful check, heroValues[1] and [2] hold the stored goldAmount and map,
                // and the loading screen opens directly.
                if (Hero.checkSlot(GameData.saveSlotKeys[GameMenu.menuIndex], 2, 1, null)) {
                    GameMenu.goldAmount = Hero.heroValues[1];
                    GameMenu.currentMap = Hero.heroValues[2];
                    setScreen(5);
                    break Label_0008;
                }
            }
            // no usable save: start over from a cleared state
            Hero.clearState();
            Hero.pendingList.removeAllElements();
            GameMenu.goldAmount = 0;
            GameMenu.expPoints = -1;
        }
        // Also reached straight from a reset above. goldAmount is then 0, so itemRules[0][0] picks
        // the map.
        if (GameMenu.expPoints == -1) {
            GameMenu.currentMap = GameData.itemRules[GameMenu.goldAmount][0];
            setScreen(5);
        }
    }
    
    public static void showScreen(final int screen) {
        setScreen(screen);
    }
    
    private static void setScreen(final int screen) {
        // Menu art is loaded once, on the first entry to screen 4. The bannerSprite null check
        // guards the whole group.
        if (screen == 4 && GameMenu.bannerSprite == null) {
            GameMenu.bannerSprite = Sprite.createSprite(190, -1, 0, 0);
            GameMenu.arrows = GameMenu.bannerSprite.sheet;
            if (GameMenu.banner == null) {
                GameMenu.banner = Sprite.createSprite(189, 0, 0, 0);
            }
            if (GameMenu.dotSprite == null) {
                GameMenu.dotSprite = Sprite.createSprite(189, 2, 0, 0);
            }
            if (GameMenu.borderTiles == null) {
                GameMenu.borderTiles = GameMenu.banner.sheet;
            }
            if (GameMenu.iconSword == null) {
                GameMenu.iconSword = levels[Sprite.spriteIndex(173)];
                prepareImage(GameMenu.iconSword.image);
                GameMenu.buttonTiles = levels[Sprite.spriteIndex(174)];
                prepareImage(GameMenu.buttonTiles.image);
                GameMenu.barTiles = levels[Sprite.spriteIndex(175)];
                prepareImage(GameMenu.barTiles.image);
                GameMenu.iconRing = levels[Sprite.spriteIndex(176)];
                prepareImage(GameMenu.iconRing.image);
                GameMenu.iconScroll = levels[Sprite.spriteIndex(177)];
                prepareImage(GameMenu.iconScroll.image);
                GameMenu.battleState = levels[Sprite.spriteIndex(178)];
                prepareImage(GameMenu.battleState.image);
                GameMenu.iconGem = levels[Sprite.spriteIndex(179)];
                prepareImage(GameMenu.iconGem.image);
            }
            if (GameMenu.knightSprite == null) {
                GameMenu.portraits = Sprite.createSprite(163, 0, 0, 0);
                GameMenu.knightSprite = Sprite.createSprite(163, 4, 0, 0);
                GameMenu.mageSprite = Sprite.createSprite(163, 0, 0, 0);
            }
            if (GameMenu.cursorFrame == null) {
                GameMenu.cursorFrame = levels[Sprite.spriteIndex(166)];
            }
            // This runs on every entry to screen 4, even when cursorFrame already exists.
            prepareImage(GameMenu.cursorFrame.image);
            // The choice menu is rebuilt on every entry to screen 4, so list state from an earlier
            // visit is dropped.
            GameMenu.choiceMenu = new TextRenderer(128, GameMenu.arrows, GameMenu.triggers[1], GameCanvas.font);
            if (GameMenu.itemList == null) {
                GameMenu.itemList = new Item(20, 0, GameCanvas.font);
            }
        }
        switch (screen) {
            case 4: {
                playSound(5, -1);
                if (GameMenu.backgroundImage == null) {
                    GameMenu.backgroundImage = GameCanvas.loadImageFile("/res/splash.png");
                }
                GameCanvas.activeDrawable = GameMenu.spriteData[0];
                break;
            }
            case 5: {
                stopSound();
                // The splash is released before gc so its memory can be reclaimed during loading.
                GameMenu.backgroundImage = null;
                // Both loading images are cut from one file: the back is the 185x53 region at
                // (1,0), and the bar is the 106x9 region at (0,53). They are cut once and kept.
                if (GameMenu.loadingBack == null) {
                    final Image image;
                    GameMenu.loadingBack = Image.createImage(image = GameCanvas.loadImageFile("/res/loding.png"), 1, 0, 185, 53, 0);
                    GameMenu.loadingBar = Image.createImage(image, 0, 53, 106, 9, 0);
                }
                // Shows one description picked at random from the whole table, wrapped to the
                // screen width.
                commandLabels = splitByWidth(GameData.itemDescriptions[DataReader.randomRange(0, GameData.itemDescriptions.length - 1)]);
                System.gc();
                GameMenu.animTimer = -1;
                break;
            }
            case 6: {
                // levelCap still holds the previous screen here, so this only applies when coming
                // from screen 16.
                if (GameMenu.levelCap == 16) {
                    GameMenu.closing = true;
                }
                GameCanvas.activeDrawable = GameMenu.spriteData[0];
                break;
            }
            case 7: {
                GameMenu.actionPending = true;
                GameMenu.actionDone = true;
                // Resets the list and event cursors so screen 7 always opens at the start.
                frameCounter = 0;
                GameMenu.heroIndex = 0;
                GameMenu.rowsPerPage = 10;
                GameMenu.currentMapName = "";
                GameCanvas.activeDrawable = GameMenu.spriteData[0];
                GameMenu.levelCap = 6;
                GameMenu.closing = true;
                GameMenu.cursorRow = 0;
                GameMenu.eventIndex = 0;
                TileMap.updateFlag = false;
                return;
            }
            case 8:
            case 9: {
                GameMenu.actionPending = true;
                // Records the screen being left so it can be returned to later.
                GameMenu.dayCount = GameMenu.levelCap;
                GameCanvas.activeDrawable = GameMenu.spriteData[0];
                break;
            }
            case 12: {
                GameMenu.actionPending = true;
                if (GameMenu.overlayImage == null) {
                    GameMenu.overlayImage = GameCanvas.loadImageFile("/res/yitian.png");
                }
            }
            case 11:
            case 13:
            case 16: {
                GameMenu.closing = false;
                GameMenu.dialogPending = true;
                GameCanvas.activeDrawable = GameMenu.spriteData[0];
                break;
            }
            case 14:
            case 15: {
                GameMenu.actionChoice = 0;
                GameMenu.actionPending = true;
                GameMenu.actionDone = true;
                break;
            }
            case 18: {
                GameMenu.dayCount = GameMenu.levelCap;
                PurchaseMenu.pageIndex = 1;
                PurchaseMenu.needsWrap = true;
                PurchaseMenu.state = 0;
                break;
            }
            case 19: {
                GameMenu.dayCount = GameMenu.levelCap;
                // Coming back from screen 11 puts the menu cursor on its second entry.
                if (GameMenu.levelCap == 11) {
                    GameMenu.menuCursor = 1;
                }
                loadTimes();
                GameCanvas.activeDrawable = GameMenu.spriteData[0];
                break;
            }
        }
        // The new screen is stored only after the switch, so every case above reads levelCap as
        // the screen being left. Cases 6, 8, 9, 18 and 19 rely on this. Case 7 returns early, so
        // it sets levelCap itself and skips the refresh.
        GameMenu.levelCap = screen;
        GameCanvas.refresh();
    }
    
    // 'r' and 'g' in the text switch the color to red or green and are not drawn themselves
    private static void drawColoredText(final Graphics graphics, final String s, final int n) {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        // The first pass measures the visible width only: each glyph counts its width plus 1 for
        // spacing, and markers count 0. For example, three glyphs 10 wide give 33, so on a
        // 240-wide screen drawing starts at x = (240 - 33) >> 1 = 103.
        while (n4 < s.length()) {
            if (s.charAt(n4) == 'r' || s.charAt(n4) == 'g') {
                ++n4;
            }
            else {
                n3 += GameCanvas.font.charWidth(s.charAt(n4)) + 1;
                ++n4;
            }
        }
        for (int n5 = 0; n5 < s.length(); ++n5) {
            if (s.charAt(n5) != 'r') {
                if (s.charAt(n5) == 'g') {
                    graphics.setColor(726029);
                }
                else {
                    // The current color becomes the fill of the outlined glyph, so a marker
                    // earlier in the text colors everything after it.
                    GameMenu.nextSlotIndex = graphics.getColor();
                    drawOutlinedText(graphics, String.valueOf(s.charAt(n5)), (GameCanvas.screenWidth - n3 >> 1) + n2, n, 13226929, GameMenu.nextSlotIndex, 20);
                    n2 += GameCanvas.font.charWidth(s.charAt(n5)) + 1;
                }
            }
            else {
                graphics.setColor(16711680);
            }
        }
    }
    
    /**
     * Draws one shop or help page. n picks the layout: 5 and 6 are text pages, and the rest are
     * item lists.
     */
    private static void drawPanel(final Graphics graphics, final int n) {
        // The bounds are rebuilt from the full screen on every call as x, y, width, height. Lists
        // inset to (10, 65, w-20, h-200), for example 10, 65, 220, 120 on a 240x320 screen. Pages
        // 5 and 6 use (10, 30, w-20, h-68).
        GameMenu.panelBounds[0] = 0;
        GameMenu.panelBounds[1] = 0;
        GameMenu.panelBounds[2] = GameCanvas.screenWidth;
        GameMenu.panelBounds[3] = GameCanvas.screenHeight;
        Label_0166: {
            if (n != 5) {
                if (n != 6) {
                    final int[] panelBounds = GameMenu.panelBounds;
                    panelBounds[0] += 10;
                    final int[] panelBounds2 = GameMenu.panelBounds;
                    final int n2 = 1;
                    panelBounds2[n2] += 65;
                    final int[] panelBounds3 = GameMenu.panelBounds;
                    final int[] array = panelBounds3;
                    final int n3 = 2;
                    array[n3] -= 20;
                    final int[] panelBounds4 = GameMenu.panelBounds;
                    final int[] array2 = panelBounds4;
                    final int n4 = 3;
                    array2[n4] -= 200;
                    break Label_0166;
                }
            }
            final int[] panelBounds5 = GameMenu.panelBounds;
            final int[] array3 = panelBounds5;
            final int n5 = 0;
            array3[n5] += 10;
            final int[] panelBounds6 = GameMenu.panelBounds;
            final int[] array4 = panelBounds6;
            final int n6 = 1;
            array4[n6] += 30;
            final int[] panelBounds7 = GameMenu.panelBounds;
            final int[] array5 = panelBounds7;
            final int n7 = 2;
            array5[n7] -= 20;
            final int[] panelBounds8 = GameMenu.panelBounds;
            final int[] array6 = panelBounds8;
            final int n8 = 3;
            array6[n8] -= 68;
        }
        final Hero hero = Hero.heroAt(0, GameMenu.frameCounter);
        GameCanvas.paintBackground(graphics);
        drawConfirmDialog(graphics, true);
        switch (n) {
            case 0:
            case 1: {
                for (int i = 0; i < 2; ++i) {
                    if (i == n) {
                        GameMenu.arrows.draw(graphics, 17, 14 + i * 35, 29, false);
                    }
                    GameMenu.triggers[0].drawText(GameMenu.shopActions[i], graphics, 20 + i * 35, 25, 20);
                }
                if (n == 0) {
                    GameMenu.triggers[0].drawText("\u73b0\u6709\uff1a", graphics, 15, 60, 20);
                    final int selectedId;
                    if ((selectedId = GameMenu.choiceMenu.getSelectedId()) != -1) {
                        final int value = GameMenu.choiceMenu.getValue(selectedId, 0);
                        // List values are item indexes times 13, so dividing by 13 gives the item
                        // slot for the owned count.
                        GameMenu.triggers[1].drawText("" + Hero.itemCounts[value / 13], graphics, 45, 60, 20);
                    }
                }
                GameMenu.triggers[0].drawText("\u91d1\u94b1\uff1a" + Hero.gold, graphics, GameCanvas.screenWidth - 15, 60, 24);
                GameMenu.triggers[1].drawText("" + Hero.gold, graphics, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            case 2:
            case 3: {
                GameMenu.triggers[0].drawText("\u771f\u6c14\uff1a", graphics, 15, 60, 20);
                GameMenu.triggers[1].drawText(hero.statValue(15) + "/" + hero.statValue(16), graphics, 45, 60, 20);
                GameMenu.triggers[0].drawText(GameMenu.shopActions[n], graphics, GameCanvas.centerX, 25, 17);
                break;
            }
            case 4: {
                drawOutlinedText(graphics, GameMenu.shopActions[n], GameCanvas.centerX, 27 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                GameMenu.triggers[0].drawText("\u73b0\u6709\uff1a", graphics, 15, 60, 20);
                final int selectedId2;
                if ((selectedId2 = GameMenu.choiceMenu.getSelectedId()) != -1) {
                    final int value2 = GameMenu.choiceMenu.getValue(selectedId2, 0);
                    GameMenu.triggers[1].drawText("" + Hero.itemCounts[value2 / 13], graphics, 45, 60, 20);
                }
                GameMenu.triggers[0].drawText("\u91d1\u94b1\uff1a" + Hero.gold, graphics, GameCanvas.screenWidth - 15, 60, 24);
                GameMenu.triggers[1].drawText("" + Hero.gold, graphics, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            case 5:
            case 6: {
                if (n == 5) {
                    GameMenu.triggers[0].drawText(GameMenu.shopActions[n], graphics, GameCanvas.centerX, 25, 17);
                    break;
                }
                GameMenu.triggers[0].drawText(GameMenu.shopActions[n], graphics, GameCanvas.centerX, 25, 17);
                break;
            }
            case 7: {
                drawOutlinedText(graphics, "\u795e\u5668\u5546\u5e97", GameCanvas.centerX, 27 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                GameMenu.triggers[0].drawText("\u73b0\u6709\uff1a", graphics, 15, 60, 20);
                final int selectedId3;
                if ((selectedId3 = GameMenu.choiceMenu.getSelectedId()) != -1) {
                    final int value3 = GameMenu.choiceMenu.getValue(selectedId3, 0);
                    GameMenu.triggers[1].drawText("" + Hero.itemCounts[value3 / 13], graphics, 45, 60, 20);
                }
                GameMenu.triggers[0].drawText("\u91d1\u94b1\uff1a" + Hero.gold, graphics, GameCanvas.screenWidth - 15, 60, 24);
                GameMenu.triggers[1].drawText("" + Hero.gold, graphics, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
        }
        if (n != 5 && n != 6) {
            graphics.setColor(8802321);
            // The separator sits at screenHeight - 126, just above the tip area drawn by drawTip.
            graphics.fillRect(5, GameCanvas.screenHeight - 100 - 21 - 5, GameCanvas.screenWidth - 10, 2);
        }
        // The list is rebuilt only when a screen change has asked for it, and only after the
        // bounds above are set.
        if (GameMenu.actionPending) {
            GameMenu.actionPending = false;
            buildList(GameMenu.panelBounds, n);
        }
        if (n == 2) {
            // Remembers the selected row for each hero slot, so page 2 can reopen on that row.
            GameMenu.ownedCounts[hero.slot] = GameMenu.choiceMenu.getSelectedId();
        }
        graphics.setColor(0);
        GameMenu.choiceMenu.paint(graphics, false);
        if (n != 5 && n != 6) {
            // The scroll bar is drawn only when the list overflows its bounds.
            if (GameMenu.choiceMenu.hasScroll) {
                drawScrollBar(GameMenu.arrows, graphics, GameCanvas.screenWidth - 20, GameMenu.panelBounds[1] + 2, GameMenu.panelBounds[3] - 4, GameMenu.choiceMenu.scrollOffset, GameMenu.choiceMenu.getSelectedId());
            }
            drawTip(graphics);
        }
    }
    
    /**
     * Fills the choice menu for page n within the given bounds. Lists get a 20-pixel inset, and
     * text pages get none.
     */
    private static void buildList(final int[] array, final int n) {
        if (n == 5 || n == 6) {
            GameMenu.choiceMenu.setItems(array, 0);
        }
        else {
            GameMenu.choiceMenu.setItems(array, 20);
        }
        GameMenu.choiceMenu.clear();
        GameMenu.choiceMenu.multiLine = false;
        final Hero hero = Hero.heroAt(0, GameMenu.frameCounter);
        switch (n) {
            case 0: {
                GameMenu.choiceMenu.sorted = false;
                for (int i = 0; i < GameDataTables.skillIdGroups[Hero.currentCategory].length; ++i) {
                    // Ids are stored times 13, the row stride of the item tables. The display code
                    // divides by 13 to get them back.
                    GameMenu.choiceMenu.addItem(GameDataTables.skillIdGroups[Hero.currentCategory][i] * 13, -1, true);
                }
                break;
            }
            case 1: {
                GameMenu.choiceMenu.sorted = false;
                // Slot 0 is skipped, and so is any owned item whose field at offset 6 is 6.
                for (int j = 1; j < Hero.itemCounts.length; ++j) {
                    if (Hero.itemCounts[j] > 0 && GameDataTables.eventScripts[j * 13 + 6] != 6) {
                        GameMenu.choiceMenu.addItem(j * 13, Hero.itemCounts[j], true);
                    }
                }
                break;
            }
            case 2: {
                GameMenu.choiceMenu.sorted = false;
                // equipped[31] holds the count, and the ids start at equipped[32].
                for (int k = 0; k < hero.equipped[31]; ++k) {
                    GameMenu.choiceMenu.addItem(hero.equipped[k + 32] * 13, -2, true);
                }
                break;
            }
            case 3: {
                GameMenu.choiceMenu.sorted = false;
                for (int l = 0; l < Hero.itemCounts.length; ++l) {
                    // Only owned items whose field at offset 6 equals 5 are listed.
                    if (Hero.itemCounts[l] > 0 && GameDataTables.eventScripts[l * 13 + 6] == 5) {
                        GameMenu.choiceMenu.addItem(l * 13, Hero.itemCounts[l], true);
                    }
                }
                break;
            }
            case 4: {
                GameMenu.choiceMenu.sorted = false;
                for (int n10 = 0; n10 < GameDataTables.sequenceBytes.length; ++n10) {
                    GameMenu.choiceMenu.addItem(GameDataTables.sequenceBytes[n10] * 13, -1, true);
                }
                break;
            }
            case 5:
            case 6: {
                // The help pages are a single multi-line text, not selectable rows.
                GameMenu.choiceMenu.multiLine = true;
                GameMenu.choiceMenu.lineHeight = 17;
                GameMenu.choiceMenu.addChar('+');
                GameMenu.choiceMenu.addText(GameData.helpTexts[(n == 5) ? 0 : 1], false);
                break;
            }
            case 7: {
                GameMenu.choiceMenu.sorted = false;
                // Which id table is used depends on PurchaseMenu.enabledFlags[2].
                if (!PurchaseMenu.enabledFlags[2]) {
                    for (int n12 = 0; n12 < GameDataTables.shortKeyCodes.length; ++n12) {
                        GameMenu.choiceMenu.addItem(GameDataTables.shortKeyCodes[n12] * 13, -1, true);
                    }
                    break;
                }
                for (int n14 = 0; n14 < GameDataTables.extendedKeyCodes.length; ++n14) {
                    GameMenu.choiceMenu.addItem(GameDataTables.extendedKeyCodes[n14] * 13, -1, true);
                }
                break;
            }
        }
        // rebuild must come after all items are added and before any selection or scroll.
        GameMenu.choiceMenu.rebuild();
        if (n == 5 || n == 6) {
            // The selection is cleared first so that select(0) always takes effect.
            GameMenu.choiceMenu.selected = -1;
            GameMenu.choiceMenu.select(0);
        }
        else {
            if (n == 2) {
                // When actionDone is set, the list reopens on the row saved for this hero slot.
                // Otherwise it keeps the current row.
                GameMenu.choiceMenu.scrollTo(GameMenu.actionDone ? GameMenu.ownedCounts[hero.slot] : GameMenu.choiceMenu.getSelectedId());
            }
            else {
                // When actionDone is set, the list starts at the top. Otherwise the current row is
                // kept.
                GameMenu.choiceMenu.scrollTo(GameMenu.actionDone ? 0 : GameMenu.choiceMenu.getSelectedId());
            }
            buildItemTip(GameMenu.choiceMenu, n);
        }
    }
    
    /**
     * Moves at most one row per call. Key 0x8000 goes up and takes precedence over 0x8001, which
     * goes down. The tip is rebuilt after each move so it matches the new row.
     */
    private static void handleKeys(final Item item, final int n) {
        if (GameCanvas.isKeyHeld(0x8000)) {
            item.scroll(-1);
            buildItemTip(item, n);
        }
        else if (GameCanvas.isKeyHeld(0x8001)) {
            item.scroll(1);
            buildItemTip(item, n);
        }
    }
}
