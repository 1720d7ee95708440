package program;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.GameDataTables;

public final class GameMenu
  extends GameLoader
{
  public static boolean inResult;
  static int frameDelay = 60;
  private static Sprite portraits;
  private static Sprite frameImages;
  private static Sprite banner;
  private static SpriteSheet arrows;
  private static SpriteSheet battleState;
  private static int[] dirDx = { 40, 39, 41, 38 };
  private static int[] dirDy = { -2, 61, 0, -61 };
  private static int[] dirOffsetX = { -60, 0, 61, -1 };
  private static int menuState = 0;
  // x/y pairs of the ten level dots placed around the skill emblem
  private static int[] pointOffsets = { -1, -27, 14, -22, 24, -9, 25, 8, 16, 21, -1, 26, -17, 21, -26, 8, -25, -9, -15, -22 };

  private static int buttonIndex;

  private static String[] combatStatNames = new String[] {
      "暴击率", "攻击力", "暴击力", "防御力" };
  private static int[] statGains = new int[] { 1, 3, 3, 2 };
  private static Hero activeCharacter = null;
  private static int heroIndex;
  private static boolean isShopOpen = false;
  private static int rowsPerPage = 10;

  private static boolean menuActive = true;

  // Screen states: 0 = choose hero, 1 = choose skill type, 2 = spend points on the chosen type
  private static void drawUpgradeScreen(Graphics paramGraphics) {
    drawConfirmDialog(paramGraphics, false);
    drawTabs(paramGraphics);
    int[] arrayOfInt = new int[6];
    arrows.getFrameBounds(arrayOfInt, 37);
    int i = GameCanvas.centerX + 20 + 5;
    int j = 50 + 5 + (arrayOfInt[3] >> 1);
    int k = 50 + 5 + arrayOfInt[3];
    arrows.drawFrame(paramGraphics, 37, i, j, false);
    paramGraphics.setColor(8802321);
    paramGraphics.fillRect(5, k + 5, GameCanvas.screenWidth - 10, 2);
    drawFooter(paramGraphics);
    activeCharacter = Hero.getHero(0, heroIndex);
    // Attribute 8 is used as an index into strings for the hero's name.
    String str = strings[activeCharacter.getAttribute(8)];
    drawFrame(paramGraphics, 10, 40 + 8, 50, 160 + 10);

    for (int b = 0; b < Hero.partySizes[0]; b++) {
      if (b == heroIndex) {
        drawBlinkArrows(paramGraphics, 10, 55 + b * 53, 50, 50);
      }
      triggers[0].drawText(strings[Hero.getHero(0, b).getAttribute(8)], paramGraphics, 15, 100 + b * 52, 20);
      portraits.sheet.drawFrame(paramGraphics, 8 + Hero.getHero(0, b).rowIndex, 33, 80 + b * 52, false);
    }
    Hero hero = activeCharacter;
    int dotY = j;
    int dotX = i;
    Graphics graphics = paramGraphics;
    // The level bound of 10 keeps the index inside pointOffsets, which holds exactly ten x/y
    // pairs.
    for (int b = 0; b < hero.levels[hero.tier] && hero.levels[hero.tier] <= 10; b++) {
      arrows.drawFrame(graphics, 36, dotX + pointOffsets[b << 1], dotY + pointOffsets[(b << 1) + 1], false);
    }
    // Marks the next dot to fill; skipped at level 10, since pointOffsets has no eleventh pair.
    if (hero.levels[hero.tier] < 10) {
      arrows.drawFrame(graphics, 34, dotX + pointOffsets[hero.levels[hero.tier] << 1], dotY + pointOffsets[(hero.levels[hero.tier] << 1) + 1], false);
    }
    if (menuState == 0) {
      paramGraphics.setColor(0);
      String str1 = str + ":天运" + hero.levels[0] + "层, 地阁" + hero.levels[2] + "层, 阳极" + hero.levels[1] + "层, 阴聚" + hero.levels[3] + "层";
      String[] arrayOfString = wrapText(str1, GameCanvas.screenWidth - 20, GameCanvas.font);

      for (int b = 0; b < arrayOfString.length; b++) {
        paramGraphics.drawString(arrayOfString[b], 10, k + 10 + b * GameCanvas.font.getHeight(), 20);
      }
      drawScrollingText(paramGraphics, "可分配" + (hero.points + Hero.sharedPoints) + "上下键可选择主角,确定键可查看内功系统", 10, GameCanvas.screenHeight - 48, GameCanvas.screenWidth - 20, 20);
      if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
        // Each state change resets rowsPerPage to 10, so the scrolling hint restarts near its left
        // edge.
        menuState = 1; menuActive = false; rowsPerPage = 10;
      }
      if (GameCanvas.isPressed(16385)) {
        heroIndex++;
        // Hero choice wraps within the size of party 0.
        if (heroIndex >= Hero.partySizes[0]) heroIndex = 0;
        rowsPerPage = 10;
      }
      if (GameCanvas.isPressed(16384)) {
        heroIndex--;
        if (heroIndex < 0) heroIndex = Hero.partySizes[0] - 1;
        rowsPerPage = 10;
      }
    } else if (menuState == 1) {

      // hero.tier picks one of four frame and offset entries from dirDx, dirDy and dirOffsetX, so
      // tier must stay in 0 to 3.
      arrows.drawFrame(paramGraphics, dirDx[hero.tier], i + dirDy[hero.tier], j + dirOffsetX[hero.tier], false);
      paramGraphics.setColor(0);
      String str1 = str + ":" + statNames[hero.tier << 1] + "->" + hero.levels[hero.tier] + "层,每层能提升" + combatStatNames[hero.tier] + statGains[hero.tier] + "%";
      if (hero.levels[hero.tier] > 0) {
        str1 = str1 + "共提升了" + (hero.levels[hero.tier] * statGains[hero.tier]) + "%";
      }
      String[] arrayOfString = wrapText(str1, GameCanvas.screenWidth - 20, GameCanvas.font);
      for (int b = 0; b < arrayOfString.length; b++) {
        paramGraphics.drawString(arrayOfString[b], 10, k + 10 + b * GameCanvas.font.getHeight(), 20);
      }
      drawScrollingText(paramGraphics, "可分配" + (hero.points + Hero.sharedPoints) + "左右键可选择类型,确定键可分配点数", 10, GameCanvas.screenHeight - 48, GameCanvas.screenWidth - 20, 20);
      // Leaving the type choice resets tier to 0, so the hero screen always shows the first type
      // again.
      if (GameCanvas.isPressed(16390)) { menuState = 0; menuActive = true; hero.tier = 0; rowsPerPage = 10; }
      if (GameCanvas.isPressed(16388)) {
        menuState = 2;
      }
      // Left and right wrap tier around the dirDx length, keeping it a valid index into all the
      // per-tier tables.
      if (GameCanvas.isPressed(16386)) { hero.tier--; if (hero.tier < 0) hero.tier = dirDx.length - 1;

      }  if (GameCanvas.isPressed(16387)) { hero.tier++; if (hero.tier > dirDx.length - 1) hero.tier = 0;

      } } else if (menuState == 2) {

      int n = GameCanvas.screenWidth;
      int i1 = GameCanvas.centerX - (n >> 1);
      int i2 = GameCanvas.centerY - 90;
      fillArea(paramGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
      drawPanel(paramGraphics, i1, i2, n, 180, true);
      drawButtonBar(paramGraphics, "确定", "返回", GameCanvas.screenWidth, 220);
      arrows.drawFrame(paramGraphics, dirDx[hero.tier], i1 + 30, i2 + 25, false);

      triggers[0].drawText("" + hero.levels[hero.tier] + "层", paramGraphics, i1 + 50, i2 + 33, 20);

      triggers[1].drawText("" + hero.levels[hero.tier], paramGraphics, i1 + 50, i2 + 30, 20);

      for (int b = 0; b < 10; b++) {
        if (hero.levels[hero.tier] > b) {
          arrows.drawFrame(paramGraphics, 36, i1 + 40 + (b << 4), i2 + 50 + 8, false);
        } else {
          arrows.drawFrame(paramGraphics, 35, i1 + 40 + (b << 4), i2 + 50 + 8, false);
        }
      }

      paramGraphics.setColor(8802321);
      paramGraphics.drawLine(i1 + 30, i2 + 50 + 20, n + i1 - 30, i2 + 50 + 20);
      triggers[0].drawText("当前点数", paramGraphics, i1 + 30, i2 + 90, 20);
      // slotLimits is read at the current level, so it needs an entry for each level from 0 to 9.
      triggers[1].drawText("" + hero.progress[hero.tier] + "/" + GameData.slotLimits[hero.levels[hero.tier]], paramGraphics, i1 + 92, i2 + 88, 20);

      paramGraphics.drawLine(i1 + 30, i2 + 92, n + i1 - 30, i2 + 92);
      triggers[0].drawText("剩余点数", paramGraphics, i1 + 30, i2 + 110, 20);
      // Shows the hero's own points and the shared pool side by side.
      triggers[1].drawText("" + hero.points + "n" + Hero.sharedPoints, paramGraphics, i1 + 92, i2 + 108, 20);

      paramGraphics.drawLine(i1 + 30, i2 + 112, n + i1 - 30, i2 + 112);

      // buttonIndex only cycles between 0 and 1 through the left and right keys, so the third
      // cursor spot and case 2 below depend on it being set elsewhere.
      if (buttonIndex == 2) {
        drawBlinkArrows(paramGraphics, i1 + 30 + 2 + 50 + 70, i2 + 124, 58, 22);
      } else {
        drawBlinkArrows(paramGraphics, i1 + 30 + 2 + 50 * buttonIndex, i2 + 124, 58, 22);
      }  triggers[0].drawText("加一点", paramGraphics, i1 + 30 + 2 + 10, i2 + 140, 20);

      triggers[0].drawText("加满点", paramGraphics, i1 + 30 + 2 + 10 + 50, i2 + 140, 20);

      if (isShopOpen) {
        paramGraphics.fillRect(GameCanvas.centerX - 60, GameCanvas.centerY - 15, 120, 50);
        paramGraphics.setColor(0);
        paramGraphics.drawString("恭喜您已升级", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() >> 1), 17);
        paramGraphics.drawString(combatStatNames[hero.tier] + ",提升" + statGains[hero.tier] + "%", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() >> 1) + GameCanvas.font.getHeight(), 17);
        // Confirming the notice resets progress and raises the level by one, so spent points carry
        // over to the next level only through this step.
        if (GameCanvas.isPressed(16388)) {
          hero.progress[hero.tier] = 0;
          hero.levels[hero.tier] = hero.levels[hero.tier] + 1;
          isShopOpen = false;
        }
      } else {
        // While a dialog is up, it is painted and all further input on this screen is skipped for
        // the frame.
        if (inResult) {
          paintDialog(paramGraphics);
          return;
        }
        if (GameCanvas.isPressed(16386)) {
          buttonIndex--;
          if (buttonIndex < 0) buttonIndex = 1;
        }
        if (GameCanvas.isPressed(16387)) {
          buttonIndex++;
          if (buttonIndex > 1) buttonIndex = 0;

        }  if (GameCanvas.isPressed(16390)) { menuState = 1; rowsPerPage = 10; }
        if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {

          // Checked before spending, since slotLimits is indexed by the current level and the
          // level dots only go up to ten.
          if (hero.levels[hero.tier] >= 10) {
            showText("已经满级");
            return;
          }
          switch (buttonIndex) {
            case 0:
              if (hero.points + Hero.sharedPoints >= 1) {
                // the hero's own points are spent before the shared pool
                if (hero.points >= 1)
                { hero.points--; }
                else
                { Hero.sharedPoints--; }

                hero.progress[hero.tier] = hero.progress[hero.tier] + 1;
                // Reaching the slot limit only opens the notice; the level itself rises when the
                // notice is confirmed.
                if (hero.progress[hero.tier] >= GameData.slotLimits[hero.levels[hero.tier]]) {
                  isShopOpen = true;
                }
              } else {
                showText("点数不够"); return;
              }
              break;
            case 1:
              // Cost to fill the current level is its slot limit minus progress so far; with a
              // limit of 5 and progress 2, filling takes 3 points from the two pools together.
              if (hero.points + Hero.sharedPoints >= GameData.slotLimits[hero.levels[hero.tier]] - hero.progress[hero.tier]) {
                if (hero.points >= GameData.slotLimits[hero.levels[hero.tier]] - hero.progress[hero.tier])
                { hero.points = hero.points - GameData.slotLimits[hero.levels[hero.tier]] + hero.progress[hero.tier]; }
                else
                { Hero.sharedPoints = Hero.sharedPoints - GameData.slotLimits[hero.levels[hero.tier]] + hero.progress[hero.tier] + hero.points;
                  hero.points = 0; }

                // Progress is set straight to the limit, so the level-up notice always opens after
                // a fill, unlike the one-point case.
                hero.progress[hero.tier] = GameData.slotLimits[hero.levels[hero.tier]];
                isShopOpen = true;
                return;
              } else {
                showText("点数不够");
                return;
              }
            case 2:
              setScreen(18);
              PurchaseMenu.purchaseItem = 11;
          }
        }  }
    }
  }

  // Draws text scrolling right to left inside a one-line clip
  private static void drawScrollingText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // The clip always starts at x = 10 whatever paramInt1 is, and it is 20 pixels high.
    paramGraphics.setClip(10, paramInt2, paramInt3, 20);
    int i = paramGraphics.getColor();
    paramGraphics.setColor(0);
    int j = GameCanvas.font.stringWidth(paramString);
    rowsPerPage--; if (rowsPerPage + j < 0) rowsPerPage = paramInt3;
    paramGraphics.drawString(paramString, 10 + rowsPerPage, paramInt2, 20);
    paramGraphics.setColor(i);
    GameCanvas.resetClip(paramGraphics);
  }

  /**
   * Draws a thin outline just above the given point and then restores the caller's colour.
   */
  private static void drawCursor(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
    int i = paramGraphics.getColor();
    paramGraphics.setColor(0);
    paramGraphics.drawRect(paramInt1 + 2, paramInt2 - 6, paramInt3 + 1, 3);

    paramGraphics.setColor(i);
  }

  /**
   * Reads field 6 of a 13-int record in eventScripts and returns it when it lies in 0 to 4. Any
   * other value gives -1.
   */
  private static int getTierIndex(int paramInt) {
    if (GameDataTables.eventScripts[paramInt * 13 + 6] == 0) return 0;

    if (GameDataTables.eventScripts[paramInt * 13 + 6] == 1) return 1;

    if (GameDataTables.eventScripts[paramInt * 13 + 6] == 2) return 2;

    if (GameDataTables.eventScripts[paramInt * 13 + 6] == 3) return 3;

    if (GameDataTables.eventScripts[paramInt * 13 + 6] == 4) return 4;

    return -1;
  }
}
