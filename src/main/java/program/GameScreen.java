package program;

import javax.microedition.lcdui.Graphics;
import unnamed.GameDataTables;

public final class GameScreen extends BaseCanvas {

    private static Panel portraits;
    private static SpriteSheet arrows;

    static SpriteSheet cursorFrame;
    static int frameDelay = 60;
    static int bossCount = 0;


    private int rowIndex = 0;

    /**
     * Despite the name, this holds the selected column in each of the five item categories, one
     * entry per row.
     */
    private int[] cooldowns = new int[5];
    private int mouseX;
    private boolean equipMode = false;
    private int targetIndex;

    private static boolean gridFocused = false;
    private static boolean menuActive = true;

    private static void drawConfirmDialog(Graphics g, boolean focused) {
        fillArea(g, 0, 0, Display.screenWidth, Display.screenHeight, 0x2A0C02);
        int height = 36;
        int width = Display.screenWidth;
        int left = 0;
        int top = 0;
        Graphics gfx = g;
        int[] borders = new int[6];
        // borders[2] and borders[3] are the horizontal and vertical border tile sizes of frame 13.
        // They are used both as inset margins and as the tile step.
        arrows.readBorders(borders, 13);// 判断框的左右边距
        gfx.setColor(0x511C0E);//绘制确认对话框背景
        gfx.fillRect(left + borders[2], top + borders[3], width - (borders[2] << 1), height - (borders[3] << 1));
        // This is a ceiling division, so a partial tile still gets drawn at the end. With width
        // 240 and a border of 8, 224 / 8 = 28 tiles; with a border of 9, 224 / 9 rounds up to 25.
        int count = (width - (borders[2] << 1)) % borders[2] == 0 ?
                (width - (borders[2] << 1)) / borders[2] : (width - (borders[2] << 1)) / borders[2] + 1;
        for (int k = 0; k < count; ++k) {//绘制上下边框
            arrows.paint(gfx, 9, left + borders[2] + k * borders[2], top + borders[2], false);
            arrows.paint(gfx, 10, left + borders[2] + k * borders[2], height, false);
        }

        count = (height - (borders[3] << 1)) % borders[3] != 0 ?
                (height - (borders[3] << 1)) / borders[3] + 1 : (height - (borders[3] << 1)) / borders[3];
        for (int k = 0; k < count; ++k) {//绘制左右边框
            arrows.paint(gfx, 11, left + 0, top + (borders[3] << 1) + k * borders[3], false);
            arrows.paint(gfx, 12, left + width - borders[2], top + (borders[3] << 1) + k * borders[3], false);
        }

        // 四个角
        arrows.paint(gfx, 13, left, top + borders[3], false);
        arrows.paint(gfx, 14, left + width - borders[2], top + borders[3], false);
        arrows.paint(gfx, 15, left, top + height, false);
        arrows.paint(gfx, 16, left + width - borders[2], top + height, false);
        // The main frame starts below the 36 pixel header and leaves 20 pixels at the bottom for
        // the button bar.
        drawPanel(g, 0, 36, Display.screenWidth, Display.screenHeight - 36 - 20, focused);//绘制主框
        drawButtonBar(g, "确定", "返回", Display.screenWidth, Display.screenHeight);
        return;
    }


    private void drawEquipScreen(Graphics g) {
        int[][] cellSizes = new int[5][25];

        if (this.equipMode) {
            int panelX = Display.centerX - 85;
            int panelY = Display.centerY - 90;
            fillArea(g, 0, 0, Display.screenWidth, Display.screenHeight, 0x304B30); //绘制纯色背景
            drawPanel(g, panelX, panelY, 170, 180, true); //绘制主框
            drawButtonBar(g, "确定", "返回", 170, 220); // 绘制确定与返回
            int slot = 0;
            while (slot < GameData.partySize[0]) {
                GameData hero;
                if ((hero = GameData.getHero(0, slot)) != null) {
                    // 与当前装备比较: 1 = 更高, 2 = 更低
                    int attackDir = 0;
                    int defenseDir = 0;
                    int critRateDir = 0;
                    int attackDiff = 0;
                    int defenseDiff = 0;
                    int critRateDiff = 0;

                    // Each item record in eventScripts is 13 shorts wide, so field f of item n is
                    // at n * 13 + f. Here mouseX holds the item id chosen on the grid, not a
                    // pointer position.
                    short itemType = GameDataTables.eventScripts[this.mouseX * 13 + 6];
                    switch (itemType) {
                        // Fields 2, 3 and 10 are compared the same way for every equipment type;
                        // only the stat slot of the equipped item changes. A direction of 0 means
                        // equal, and then no arrow is drawn.
                        case 0: {
                            int equipped = hero.getStat(2);
                            if (GameDataTables.eventScripts[this.mouseX * 13 + 2] > GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 1;
                                attackDiff = GameDataTables.eventScripts[this.mouseX * 13 + 2] - GameDataTables.eventScripts[equipped * 13 + 2];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 2] < GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 2;
                                attackDiff = GameDataTables.eventScripts[equipped * 13 + 2] - GameDataTables.eventScripts[this.mouseX * 13 + 2];
                            }

                            if (GameDataTables.eventScripts[this.mouseX * 13 + 3] > GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 1;
                                defenseDiff = GameDataTables.eventScripts[this.mouseX * 13 + 3] - GameDataTables.eventScripts[equipped * 13 + 3];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 3] < GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 2;
                                defenseDiff = GameDataTables.eventScripts[equipped * 13 + 3] - GameDataTables.eventScripts[this.mouseX * 13 + 3];
                            }

                            if (GameDataTables.eventScripts[this.mouseX * 13 + 10] > GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 1;
                                critRateDiff = GameDataTables.eventScripts[this.mouseX * 13 + 10] - GameDataTables.eventScripts[equipped * 13 + 10];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 10] < GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 2;
                                critRateDiff = GameDataTables.eventScripts[equipped * 13 + 10] - GameDataTables.eventScripts[this.mouseX * 13 + 10];
                            }
                            break;
                        }
                        case 1:
                        case 3: {
                            int equipped = (itemType == 1 ? hero.getStat(3) : hero.getStat(5));
                            if (GameDataTables.eventScripts[this.mouseX * 13 + 2] > GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 1;
                                attackDiff = GameDataTables.eventScripts[this.mouseX * 13 + 2] - GameDataTables.eventScripts[equipped * 13 + 2];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 2] < GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 2;
                                attackDiff = GameDataTables.eventScripts[equipped * 13 + 2] - GameDataTables.eventScripts[this.mouseX * 13 + 2];
                            }

                            if (GameDataTables.eventScripts[this.mouseX * 13 + 3] > GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 1;
                                defenseDiff = GameDataTables.eventScripts[this.mouseX * 13 + 3] - GameDataTables.eventScripts[equipped * 13 + 3];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 3] < GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 2;
                                defenseDiff = GameDataTables.eventScripts[equipped * 13 + 3] - GameDataTables.eventScripts[this.mouseX * 13 + 3];
                            }

                            if (GameDataTables.eventScripts[this.mouseX * 13 + 10] > GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 1;
                                critRateDiff = GameDataTables.eventScripts[this.mouseX * 13 + 10] - GameDataTables.eventScripts[equipped * 13 + 10];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 10] < GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 2;
                                critRateDiff = GameDataTables.eventScripts[equipped * 13 + 10] - GameDataTables.eventScripts[this.mouseX * 13 + 10];
                            }
                            break;
                        }
                        case 2:
                        case 4: {
                            int equipped = itemType == 2 ? hero.getStat(4) : hero.getStat(6);
                            if (GameDataTables.eventScripts[this.mouseX * 13 + 2] > GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 1;
                                attackDiff = GameDataTables.eventScripts[this.mouseX * 13 + 2] - GameDataTables.eventScripts[equipped * 13 + 2];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 2] < GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 2;
                                attackDiff = GameDataTables.eventScripts[equipped * 13 + 2] - GameDataTables.eventScripts[this.mouseX * 13 + 2];
                            }

                            if (GameDataTables.eventScripts[this.mouseX * 13 + 3] > GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 1;
                                defenseDiff = GameDataTables.eventScripts[this.mouseX * 13 + 3] - GameDataTables.eventScripts[equipped * 13 + 3];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 3] < GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 2;
                                defenseDiff = GameDataTables.eventScripts[equipped * 13 + 3] - GameDataTables.eventScripts[this.mouseX * 13 + 3];
                            }

                            if (GameDataTables.eventScripts[this.mouseX * 13 + 10] > GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 1;
                                critRateDiff = GameDataTables.eventScripts[this.mouseX * 13 + 10] - GameDataTables.eventScripts[equipped * 13 + 10];
                            } else if (GameDataTables.eventScripts[this.mouseX * 13 + 10] < GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 2;
                                critRateDiff = GameDataTables.eventScripts[equipped * 13 + 10] - GameDataTables.eventScripts[this.mouseX * 13 + 10];
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (slot == this.targetIndex) {
                        arrows.paint(g, 27, panelX + 10, panelY + 72 + (slot * 26), false);
                        // Arrows and differences are shown only for the selected party member, and
                        // only when field 9 of the item matches that member's classId. Names are
                        // drawn for every member.
                        if (matchesCondition(GameData.getHero(0, this.targetIndex).classId,
                                GameDataTables.eventScripts[this.mouseX * 13 + 9])) {
                            g.setColor(0);
                            if (attackDir == 1) {
                                arrows.paint(g, 19, panelX + 70, panelY + 72 + (slot * 26), false);
                                if (attackDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(attackDiff).toString(), panelX + 80, panelY + 58 + (slot * 26), 20);
                                }
                            }

                            if (attackDir == 2) {
                                arrows.paint(g, 18, panelX + 70, panelY + 72 + (slot * 26), false);
                                if (attackDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(attackDiff).toString(), panelX + 80, panelY + 58 + (slot * 26), 20);
                                }
                            }

                            if (defenseDir == 1) {
                                arrows.paint(g, 19, panelX + 96, panelY + 72 + (slot * 26), false);
                                if (defenseDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(defenseDiff).toString(), panelX + 106, panelY + 58 + (slot * 26), 20);
                                }
                            }
                            if (defenseDir == 2) {
                                arrows.paint(g, 18, panelX + 96, panelY + 72 + (slot * 26), false);
                                if (defenseDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(defenseDiff).toString(), panelX + 106, panelY + 58 + (slot * 26), 20);
                                }
                            }

                            if (critRateDir == 1) {
                                arrows.paint(g, 19, panelX + 122, panelY + 72 + (slot * 26), false);
                                if (critRateDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(critRateDiff).toString(), panelX + 132, panelY + 58 + (slot * 26), 20);
                                }
                            }
                            if (critRateDir == 2) {
                                arrows.paint(g, 18, panelX + 122, panelY + 72 + (slot * 26), false);
                                if (critRateDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(critRateDiff).toString(), panelX + 132, panelY + 58 + (slot * 26), 20);
                                }
                            }
                        }
                    }
                    textRenderers[0].drawText(itemNames[hero.getStat(8)], g, panelX + 24, panelY + 72 + (slot * 26), 0);
                }
                ++slot;
            }
            int line = 0;
            while (line < 3) {
                g.setColor(8802321);
                g.drawLine(panelX + 24, panelY + 73 + line * 26, panelX + 170 - 24, panelY + 73 + line * 26);
                ++line;
            }
            textRenderers[0].drawText("给谁使用:", g, panelX + 24, panelY + 32, 0);
            if (Display.isPressed(16388) || Display.isPressed(16389) || Display.isPressed(53)) {
                short itemType = GameDataTables.eventScripts[this.mouseX * 13 + 6];
                switch (itemType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        GameData hero = GameData.getHero(0, this.targetIndex);
                        // Equipment slots sit at stat index itemType + 2, so types 0 to 4 map to
                        // stats 2 to 6, the same indices the comparison above reads.
                        int oldItem = hero.getStat(itemType + 2);
                        if (!matchesCondition(hero.classId, GameDataTables.eventScripts[this.mouseX * 13 + 9])) {
                            showText("请选择此人对应的装备");
                            return;
                        }

                        // Stat 0 is compared with field 12 of the item record, which the item
                        // description shows as the required level.
                        if (hero.getStat(0) < GameDataTables.eventScripts[this.mouseX * 13 + 12]) {
                            showText("人物等级不够,无法装备");
                            return;
                        }

                        // 卸下旧装备放回背包, 再装上所选物品
                        GameData.getHero(0, this.targetIndex).setEquipment(itemType + 2, 0);
                        GameData.adjustCount(oldItem, 1);
                        GameData.getHero(0, this.targetIndex).refresh(true);
                        GameData.getHero(0, this.targetIndex).setEquipment(itemType + 2, this.mouseX);
                        GameData.adjustCount(this.mouseX, -1);
                        GameData.getHero(0, this.targetIndex).refresh(true);
                        // cellSizes is rebuilt from scratch on every call and is all zero in equip
                        // mode, so this compares the column against 0. When the item count has
                        // dropped to zero, or the cursor is in column 0, the column moves back by
                        // one and is clamped at 0, so it cannot point past the shrunken list.
                        if (GameData.levels[this.mouseX] <= 0 || this.cooldowns[this.rowIndex] == cellSizes[this.rowIndex][24]) {
                            this.cooldowns[this.rowIndex]--;
                            if (this.cooldowns[this.rowIndex] < 0) {
                                this.cooldowns[this.rowIndex] = 0;
                            }
                        }

                        this.equipMode = false;
                        break;
                    }
                    default:
                        break;
                }
            }

            if (Display.isPressed(16384)) {
                // Up and down wrap around the party list, so targetIndex always stays within 0 to
                // partySize - 1.
                --this.targetIndex;
                if (this.targetIndex < 0) {
                    this.targetIndex = GameData.partySize[0] - 1;
                }
            }

            if (Display.isPressed(16385)) {
                ++this.targetIndex;
                if (this.targetIndex > GameData.partySize[0] - 1) {
                    this.targetIndex = 0;
                }
            }

            if (Display.isPressed(16390)) {
                this.equipMode = false;
            }
            return;
        }

        this.drawConfirmDialog(g, true);
        this.drawTabs(g);

        // 84 cells make a grid of 12 columns by 7 rows, matching the 2 + 2 + 1 + 1 + 1 rows given
        // to the five categories. Each cell is 16 pixels on a 17 by 18 step.
        for (int cell = 0; cell < 84; cell++) {
            g.setColor(8802321);
            g.fillRect(27 + cell % 12 * 17, 50 + cell / 12 * 18, 16, 16);
            g.setColor(15654804);
            g.fillRect(28 + cell % 12 * 17, 51 + cell / 12 * 18, 14, 14);
        }

        this.textRenderers[0].drawText("武", g, 10, 52 + this.textRenderers[0].getLineOffset(), 20);
        this.textRenderers[0].drawText("防", g, 10, 88 + this.textRenderers[0].getLineOffset(), 20);
        this.textRenderers[0].drawText("饰", g, 10, 124 + this.textRenderers[0].getLineOffset(), 20);
        this.textRenderers[0].drawText("帽", g, 10, 142 + this.textRenderers[0].getLineOffset(), 20);
        this.textRenderers[0].drawText("鞋", g, 10, 160 + this.textRenderers[0].getLineOffset(), 20);
        // 按类别收集持有的物品, 每行第 24 格存放数量
        int itemId = 1;
        while (itemId < GameData.levels.length) {
            if (GameData.levels[itemId] > 0) {
                if (this.getTierIndex(itemId) == 0) {
                    // Column 24 of each category row is both the item count and the next free
                    // index, so a category holds at most 24 items before the counter itself would
                    // be overwritten.
                    cellSizes[0][cellSizes[0][24]++] = itemId;
                } else if (this.getTierIndex(itemId) == 1) {
                    cellSizes[1][cellSizes[1][24]++] = itemId;
                } else if (this.getTierIndex(itemId) == 2) {
                    cellSizes[2][cellSizes[2][24]++] = itemId;
                } else if (this.getTierIndex(itemId) == 3) {
                    cellSizes[3][cellSizes[3][24]++] = itemId;
                } else if (this.getTierIndex(itemId) == 4) {
                    cellSizes[4][cellSizes[4][24]++] = itemId;
                }
            }
            ++itemId;
        }

        // Skips the selected category only when it holds no items, so the cursor never rests on an
        // empty row when the screen opens or after an item runs out.
        if (this.rowIndex <= 4 && cellSizes[rowIndex][24] == 0) {
            this.rowIndex += 1;
        }

        // A row that runs past the last category wraps back to the first; the two checks run once
        // per frame, so only one empty row is skipped per draw until the cursor lands on a filled
        // row.
        if (this.rowIndex > 4) {
            this.rowIndex = 0;
        }

        int row = 0;
        while (row < cellSizes.length) {
            int col = 0;
            while (col < cellSizes[row][24]) {
                if (this.rowIndex == row && gridFocused == true) {
                    g.setColor(0);
                    // The vertical offset maps categories to grid rows: categories 0, 1 and 2
                    // start at grid rows 0, 2 and 4, and categories 3 and 4 start at rows 5 and 6,
                    // so the first three get two rows of twelve cells and the last two get one row
                    // each. For example, row 3 gives (3 << 1) - (3 - 2) = 5, so y = 49 + 5 * 18 =
                    // 139.
                    g.drawRect(26 + (this.cooldowns[row] % 12) * 17, 49 + ((row <= 2 ? row << 1 : (row << 1) - (row - 2))) * 18 + (this.cooldowns[row] / 12) * 18, 17, 17);
                    String nameText = itemNames[GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 4]];
                    g.drawString(nameText, 12, 186, 20);
                    String desc = "";
                    if (row == 0) {
                        desc = new StringBuffer().append(desc).append("攻击:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 2]).append(",暴击:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 11]).append(",暴击率:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 10]).toString();
                    } else if (row == 1 || row == 3) {
                        desc = new StringBuffer().append(desc).append("防御:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 3]).toString();
                    } else if (row == 2 || row == 4) {
                        desc = new StringBuffer().append(desc).append("攻击:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 2]).append(",防御:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 3]).append(",暴击:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 11]).append(",暴击率:+").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 10]).toString();
                    }
                    desc = new StringBuffer().append(desc).append(",").append(itemNames[GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 5]]).toString();
                    String[] lines = wrapText(new StringBuffer().append(desc).append(",所需等级:").append(GameDataTables.eventScripts[cellSizes[row][this.cooldowns[row]] * 13 + 12]).toString(), Display.screenWidth - 20, Display.font);
                    int lineIndex = 0;
                    while (lineIndex < lines.length) {
                        g.drawString(lines[lineIndex], 12, 186 + Display.font.getHeight() * (lineIndex + 1), 20);
                        ++lineIndex;
                    }
                    // The highlighted item id is stored here during drawing, so the equip-mode
                    // branch acts on whatever item was last shown under the cursor.
                    this.mouseX = cellSizes[row][this.cooldowns[row]];
                }

                cursorFrame.paint(g, GameDataTables.eventScripts[cellSizes[row][col] * 13 + 8], 29 + 17 * (col % 12), 52 + ((row <= 2 ? row << 1 : (row << 1) - (row - 2))) * 18 + (col / 12) * 18, false);
                this.textRenderers[1].drawText(new StringBuffer().append(GameData.levels[cellSizes[row][col]]).append("").toString(), g, 41 + 17 * (col % 12), 64 + ((row <= 2 ? row << 1 : (row << 1) - (row - 2))) * 18 + (col / 12) * 18, 24);
                ++col;
            }
            ++row;
        }

        g.setColor(8802321);
        g.fillRect(5, 181, Display.screenWidth - 10, 2);

        if (this.gridFocused && !this.equipMode) {
            if (Display.isPressed(16385)) {
                this.rowIndex += 1;

                while (this.rowIndex <= 4 && cellSizes[rowIndex][24] == 0) {
                    this.rowIndex += 1;
                }
                if (this.rowIndex > 4) {
                    this.rowIndex = 0;
                }
                // Each row keeps its own column in cooldowns. All five are reset when the row
                // changes, so a new row always starts at column 0.
                this.cooldowns[3] = this.cooldowns[2] = this.cooldowns[1] = this.cooldowns[0] = this.cooldowns[4] = 0;
            }

            if (Display.isPressed(16384)) {
                this.rowIndex -= 1;

                while (this.rowIndex >= 0 && cellSizes[rowIndex][24] == 0) {
                    this.rowIndex -= 1;
                }

                // Moving up past the first filled category hands focus back to the tab menu
                // instead of wrapping around.
                if (this.rowIndex < 0) {
                    this.rowIndex = 0;
                    this.gridFocused = false;
                    this.menuActive = true;
                }
                this.cooldowns[3] = this.cooldowns[2] = this.cooldowns[1] = this.cooldowns[0] = this.cooldowns[4] = 0;
            }

            if (Display.isPressed(16386)) {
                this.cooldowns[this.rowIndex] -= 1;
                if (this.cooldowns[this.rowIndex] < 0) {
                    // Left and right wrap within the current row. If the row is empty, left sets
                    // the column to -1, but the skipping above keeps an empty row from being
                    // selected.
                    this.cooldowns[this.rowIndex] = cellSizes[this.rowIndex][24] - 1;
                }
            }

            if (Display.isPressed(16387)) {
                this.cooldowns[this.rowIndex] += 1;
                if (this.cooldowns[this.rowIndex] >= cellSizes[this.rowIndex][24]) {
                    this.cooldowns[this.rowIndex] = 0;
                }
            }
            if (Display.isPressed(16390)) {
                this.gridFocused = false;
                this.menuActive = true;
                this.cooldowns[3] = this.cooldowns[2] = this.cooldowns[1] = this.cooldowns[0] = this.cooldowns[4] = 0;
                this.rowIndex = 0;
            }
            if (Display.isPressed(16389) || Display.isPressed(16388)) {
                // Equip mode opens only when the current category holds an item, and it always
                // starts at the first party member.
                if (cellSizes[rowIndex][24] > 0) {
                    this.equipMode = true;
                    this.targetIndex = 0;
                }
            }
        }
        this.drawFooter(g);
        return;
    }

}
