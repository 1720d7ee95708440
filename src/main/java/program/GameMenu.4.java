package program;

import javax.microedition.lcdui.Graphics;

import unnamed.GameDataTables;

public final class GameMenu extends GameLoader {

    private static Sprite portraits;
    private static Sprite frameImages;
    private static Sprite banner;

    private static SpriteSheet arrows;
    static SpriteSheet cursorFrame;
    private static SpriteSheet battleState;

    public static boolean inResult;
    static int frameDelay;

    private static String[] equipTabs;

    private static boolean inItemSelect;
    private static boolean inTargetSelect;
    private static int eventIndex;
    private static int cursorRow;

    private int targetIndex;
    private Hero partyLeader = null;

    private static boolean hasUnlockCap;
    private static int activeTab;

    static {
        frameDelay = 60;
        equipTabs = new String[]{"\u88c5\u5907", "\u6280\u80fd"};
        hasUnlockCap = false;
        activeTab = 1;
    }

    // Item records in GameDataTables.eventScripts are 13 shorts long:
    // +2 attack, +3 defense, +4 name, +6 slot, +10 crit rate, +11 crit, +12 required level.
    private void paintPage(Graphics graphics, int page) {
        switch (page) {
            case 0:
                if (inResult) {
                    paintDialog(graphics);
                    return;
                }
                GameMenu menu = this;
                if (!hasUnlockCap) {
                    // party overview: pick the hero whose equipment and skills are shown
                    drawConfirmDialog(graphics, true);
                    drawTabs(graphics);
                    int otherIndex = 0;
                    for (int member = 0; member < Hero.partySizes[0]; member++) {
                        drawFrame(graphics, 10, 50 + (member * 80), GameCanvas.screenWidth - 20, 78);
                        Hero hero = Hero.getMember(0, member);
                        // In this overview, frameCounter serves as the selected party index. Only
                        // the selected hero is recorded as partyLeader, and the later tabs read
                        // that field.
                        if (member == frameCounter) {
                            drawCharacterInfo(graphics, 1, 45 + (member * 80), true, hero, -1);
                            drawBlinkArrows(graphics, 10, 50 + (member * 80), GameCanvas.screenWidth - 20, 78);
                            menu.partyLeader = hero;
                        } else {
                            // Heroes that are not selected get a running index (0, 1, ...) in
                            // place of -1.
                            drawCharacterInfo(graphics, 1, 45 + (member * 80), false, hero, otherIndex);
                            otherIndex++;
                        }
                    }
                    // Pressing up or down wraps around the party, and the cursor and scroll of the
                    // tabs reset so they don't carry over to another hero.
                    if (GameCanvas.isKeyPressed(16384)) {
                        frameCounter--;
                        if (frameCounter < 0) {
                            frameCounter = Hero.partySizes[0] - 1;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    if (GameCanvas.isKeyPressed(16385)) {
                        frameCounter++;
                        if (frameCounter >= Hero.partySizes[0]) {
                            frameCounter = 0;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    // Either confirm key switches to the equipment and skill tabs, starting on
                    // whichever tab was last active.
                    if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
                        hasUnlockCap = true;
                        return;
                    }
                    return;
                }
                // Tab 1 holds equipment and tab 2 holds skills; equipTabs[tab - 1] labels them.
                if (activeTab == 1) {
                    drawConfirmDialog(graphics, true);
                    if (!inItemSelect) {
                        // equipment tab: the five equipment slots of the selected hero
                        for (int tab = 1; tab <= 2; tab++) {
                            if (tab == activeTab) {
                                arrows.paintFrame(graphics, 17, 14 + (35 * (tab - 1)), 29, false);
                            }
                            triggers[0].drawText(equipTabs[tab - 1], graphics, 20 + (35 * (tab - 1)), 25, 20);
                        }
                        triggers[0].drawText(strings[menu.partyLeader.getStat(8)], graphics, GameCanvas.centerX, 45 + triggers[0].getLineHeight(), 17);
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 50 + triggers[0].getLineHeight(), GameCanvas.screenWidth - 10, 2);
                        // Five slots are laid out 23 pixels apart, starting at y 75.
                        for (int slot = 0; slot < 5; slot++) {
                            if (slot == cursorRow) {
                                graphics.setColor(15654804);
                                graphics.fillRect(67, 75 + (slot * 23), (GameCanvas.screenWidth - 134) + 30, GameCanvas.font.getHeight() + 2);
                            }
                            graphics.setColor(8802321);
                            graphics.drawLine(67, 94 + (slot * 23), (GameCanvas.screenWidth - 68) + 30, 94 + (slot * 23));
                        }
                        for (int slot = 0; slot < 5; slot++) {
                            graphics.setColor(8802321);
                            graphics.fillRect(33, 76 + (slot * 23), 20, 20);
                            graphics.setColor(15654804);
                            graphics.fillRect(34, 77 + (slot * 23), 18, 18);
                        }
                        cursorFrame.paintFrame(graphics, 15, 37, 80, false);
                        cursorFrame.paintFrame(graphics, 44, 37, 103, false);
                        cursorFrame.paintFrame(graphics, 45, 37, 126, false);
                        cursorFrame.paintFrame(graphics, 81, 37, 149, false);
                        cursorFrame.paintFrame(graphics, 82, 37, 172, false);
                        graphics.setColor(0);
                        for (int slot = 0; slot < 5; slot++) {
                            // Each equipment slot's item id comes from hero stats 2..6 (slot + 2).
                            // Multiplying by 13 gives the record start, so id 3 reads its name at
                            // 3 * 13 + 4 = 43. A name of -1 marks an empty slot and is drawn as an
                            // empty string.
                            short nameId = GameDataTables.eventScripts[(menu.partyLeader.getStat(slot + 2) * 13) + 4];
                            graphics.drawString(nameId == -1 ? "" : strings[nameId], 67, 94 + (slot * 23), 36);
                        }
                        short selectedName = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 4];
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 191 + triggers[0].getLineHeight(), GameCanvas.screenWidth - 10, 2);
                        if (selectedName != -1) {
                            graphics.setColor(0);
                            // The bonus lines shown depend on the slot: slot 0 shows attack and
                            // crit, slots 1 and 3 show defense only, and slots 2 and 4 show all
                            // four stats.
                            switch (cursorRow) {
                                case 0:
                                    short attack = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 2];
                                    if (attack != 0) {
                                        graphics.drawString("\u653b\u51fb+" + attack, 20, 206, 0);
                                    }
                                    short crit = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 11];
                                    if (crit != 0) {
                                        graphics.drawString("\u66b4\u51fb+" + crit, 20, 206 + GameCanvas.font.getHeight(), 0);
                                    }
                                    short critRate = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 10];
                                    if (critRate != 0) {
                                        graphics.drawString("\u66b4\u51fb\u7387\uff1a" + critRate, 20, 206 + (GameCanvas.font.getHeight() * 2), 0);
                                        break;
                                    }
                                    break;
                                case 1:
                                case 3:
                                    short defense = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 3];
                                    if (defense != 0) {
                                        graphics.drawString("\u9632\u5fa1+" + defense, 20, 206, 0);
                                        break;
                                    }
                                    break;
                                case 2:
                                case 4:
                                    short slotAttack = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 2];
                                    if (slotAttack != 0) {
                                        graphics.drawString("\u653b\u51fb+" + slotAttack, 20, 206, 0);
                                    }
                                    short slotDefense = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 3];
                                    if (slotDefense != 0) {
                                        graphics.drawString("\u9632\u5fa1+" + slotDefense, 20, 206 + GameCanvas.font.getHeight(), 0);
                                    }
                                    short slotCrit = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 11];
                                    if (slotCrit != 0) {
                                        graphics.drawString("\u66b4\u51fb+" + slotCrit, 20, 206 + (GameCanvas.font.getHeight() * 2), 0);
                                    }
                                    short slotCritRate = GameDataTables.eventScripts[(menu.partyLeader.getStat(cursorRow + 2) * 13) + 10];
                                    if (slotCritRate != 0) {
                                        graphics.drawString("\u66b4\u51fb\u7387\uff1a" + slotCritRate, 20, 206 + (GameCanvas.font.getHeight() * 3), 0);
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Slot selection stops at both ends and does not wrap.
                        if (GameCanvas.isKeyPressed(16384)) {
                            cursorRow--;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                        }
                        if (GameCanvas.isKeyPressed(16385)) {
                            cursorRow++;
                            if (cursorRow > 4) {
                                cursorRow = 4;
                            }
                        }
                        if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
                            inItemSelect = true;
                            // Confirming on a slot fills filteredIds with the items for that slot,
                            // and the cursor then starts at the top of the list.
                            menu.collectEntities(menu.partyLeader, cursorRow);
                            eventIndex = 0;
                            cursorRow = 0;
                        }
                    } else {
                        // list of items that fit the chosen slot
                        int rows = (GameCanvas.screenHeight - 160) / (GameCanvas.font.getHeight() + 4);
                        drawOutlinedText(graphics, "\u88c5\u5907\u5217\u8868", GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                        if (menu.filteredIds != null && menu.filteredIds.length > 0) {
                            // The visible window runs from eventIndex; a highlighted row means
                            // eventIndex + cursorRow is the absolute index into filteredIds.
                            for (int row = eventIndex; row < eventIndex + rows + 1; row++) {
                                if (row < menu.filteredIds.length) {
                                    if ((eventIndex + cursorRow) == row) {
                                        graphics.setColor(15654804);
                                        graphics.fillRect(10, 50 + ((GameCanvas.font.getHeight() + 4) * (row - eventIndex)), GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() + 4);
                                    }
                                    graphics.setColor(0);
                                    String itemName = strings[GameDataTables.eventScripts[(menu.filteredIds[row] * 13) + 4]];
                                    byte count = Hero.itemCounts[menu.filteredIds[row]];
                                    // The bag count is drawn only when it is above zero.
                                    if (count > 0) {
                                        graphics.drawString("x " + count + " ", GameCanvas.screenWidth - 10, 50 + ((GameCanvas.font.getHeight() + 4) * (row - eventIndex)) + 3, 24);
                                    }
                                    graphics.drawString(itemName, 10, 50 + ((GameCanvas.font.getHeight() + 4) * (row - eventIndex)) + 2, 0);
                                    graphics.setColor(8802321);
                                    graphics.drawLine(10, (50 + ((GameCanvas.font.getHeight() + 4) * ((row - eventIndex) + 1))) - 2, (GameCanvas.screenWidth - 10) - 1, (50 + ((GameCanvas.font.getHeight() + 4) * ((row - eventIndex) + 1))) - 2);
                                }
                            }
                        }
                        // Unlike the loop above, this one reads filteredIds.length without a null
                        // check, so it relies on collectEntities having set filteredIds to a
                        // non-null array.
                        for (int row = eventIndex; row < eventIndex + rows + 1; row++) {
                            if (row < menu.filteredIds.length && (eventIndex + cursorRow) == row) {
                                // stat panel below the highlighted item
                                int panelY = 60 + ((GameCanvas.font.getHeight() + 4) * ((row - eventIndex) + 1));
                                int itemId = menu.filteredIds[row];
                                drawPanel(graphics, 10, panelY, GameCanvas.screenWidth - 20, (GameCanvas.font.getHeight() * 2) + 10, false);
                                graphics.setColor(0);
                                short attack = GameDataTables.eventScripts[(itemId * 13) + 2];
                                if (attack != 0) {
                                    graphics.drawString("\u653b\u51fb+" + attack, 15, panelY + 5, 0);
                                }
                                short defense = GameDataTables.eventScripts[(itemId * 13) + 3];
                                // When an item has both attack and defense, defense moves to the
                                // second line so the two don't overlap.
                                if (defense != 0 && attack != 0) {
                                    graphics.drawString("\u9632\u5fa1+" + defense, 15, panelY + 5 + GameCanvas.font.getHeight(), 0);
                                } else if (defense != 0) {
                                    graphics.drawString("\u9632\u5fa1+" + defense, 15, panelY + 5, 0);
                                }
                                short crit = GameDataTables.eventScripts[(itemId * 13) + 11];
                                if (crit != 0) {
                                    graphics.drawString("\u66b4\u51fb\u529b+" + crit, GameCanvas.centerX, panelY + 5, 0);
                                }
                                short critRate = GameDataTables.eventScripts[(itemId * 13) + 10];
                                // Crit rate shares the right column with defense only when defense
                                // is present; otherwise it takes the left column of the second
                                // line.
                                if (critRate != 0 && defense != 0) {
                                    graphics.drawString("\u66b4\u51fb\u7387+" + critRate, GameCanvas.centerX, panelY + 5 + GameCanvas.font.getHeight(), 0);
                                } else if (critRate != 0) {
                                    graphics.drawString("\u66b4\u51fb\u7387+" + critRate, 15, panelY + 5 + GameCanvas.font.getHeight(), 0);
                                }
                            }
                        }
                        if ((GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) && menu.filteredIds != null && menu.filteredIds.length > 0) {
                            // Stat 0 is compared against the item's required level at +12; if it
                            // falls short, a message is shown and the equip is refused for this
                            // frame.
                            if (menu.partyLeader.getStat(0) < GameDataTables.eventScripts[(menu.filteredIds[cursorRow + eventIndex] * 13) + 12]) {
                                showText("\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907");
                                return;
                            }
                            // put the worn item back into the bag and equip the chosen one
                            int oldItem = menu.partyLeader.getStat(2 + GameDataTables.eventScripts[(menu.filteredIds[cursorRow + eventIndex] * 13) + 6]);
                            Hero.addItemCount(oldItem, 1);
                            int newItem = menu.filteredIds[cursorRow + eventIndex];
                            Hero.addItemCount(newItem, -1);
                            menu.partyLeader.setStat(2 + GameDataTables.eventScripts[(menu.filteredIds[cursorRow + eventIndex] * 13) + 6], newItem);
                            menu.partyLeader.refreshStats(true);
                            // The filtered list is rebuilt for the same slot, because the counts
                            // have changed and it may now be shorter. The cursor is clamped right
                            // afterwards so it stays on a valid entry.
                            menu.collectEntities(menu.partyLeader, GameDataTables.eventScripts[(menu.filteredIds[cursorRow + eventIndex] * 13) + 6]);
                            if (cursorRow + eventIndex > menu.filteredIds.length - 1) {
                                cursorRow = (menu.filteredIds.length - 1) - eventIndex;
                            }
                        }
                        // The cancel key goes back from the item list to the slot view.
                        if (GameCanvas.isKeyPressed(16390)) {
                            inItemSelect = false;
                            eventIndex = 0;
                            cursorRow = 0;
                        }
                        if (GameCanvas.isKeyPressed(16384)) {
                            if (cursorRow == 0) {
                                eventIndex--;
                                if (eventIndex < 0) {
                                    eventIndex = 0;
                                }
                            }
                            cursorRow--;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                        }
                        if (GameCanvas.isKeyPressed(16385)) {
                            // Scrolling only happens when the cursor sits on the last visible row.
                            // eventIndex is clamped so that the window ends at the last entry.
                            if (cursorRow != menu.filteredIds.length - 1 && cursorRow == rows) {
                                eventIndex++;
                                if (eventIndex + rows >= menu.filteredIds.length - 1) {
                                    eventIndex = (menu.filteredIds.length - rows) - 1;
                                }
                            }
                            cursorRow++;
                            if (cursorRow > rows) {
                                cursorRow = rows;
                            }
                            if (cursorRow > menu.filteredIds.length - 1) {
                                cursorRow = menu.filteredIds.length - 1;
                            }
                        }
                    }
                }
                if (activeTab == 2) {
                    if (inTargetSelect) {
                        // choose the hero the healing skill is used on
                        int panelX = GameCanvas.centerX - 85;
                        int panelY = GameCanvas.centerY - 90;
                        fillArea(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
                        drawPanel(graphics, panelX, panelY, 170, 180, true);
                        drawButtonBar(graphics, "\u786e\u5b9a", "\u8fd4\u56de", 170, 220);
                        // Skill records are read at filteredIds[...] + offset with no "* 13"
                        // scaling, unlike item records, so the entries in filteredIds for skills
                        // are used directly as offsets into eventScripts. A value of -2 at +6
                        // marks a skill that applies to the whole party.
                        boolean healAll = GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex] + 6] == -2;
                        for (int member = 0; member < Hero.partySizes[0]; member++) {
                            Hero hero = Hero.getMember(0, member);
                            if (hero != null) {
                                if (member == menu.targetIndex || healAll) {
                                    arrows.paintFrame(graphics, 27, panelX + 10, panelY + 72 + (member * 26), false);
                                }
                                triggers[0].drawText(strings[hero.getStat(8)], graphics, panelX + 24, panelY + 72 + (member * 26), 0);
                                drawCursor(graphics, panelX + 85, panelY + 63 + 9 + (member * 26), 50);
                                drawCursor(graphics, panelX + 85, panelY + 62 + (member * 26), 50);
                                for (int step = 0; step < 50; step++) {
                                    // Bar fill uses integer math, current * 50 / max, so 30 of 120
                                    // gives 12 of 50 steps. A stat 11 or 16 of zero would throw an
                                    // ArithmeticException here.
                                    if (step < ((hero.getStat(10) * 50) / hero.getStat(11))) {
                                        arrows.paintFrame(graphics, 33, panelX + 85 + 3 + step, panelY + 59 + (member * 26), false);
                                    }
                                    if (step < ((hero.getStat(15) * 50) / hero.getStat(16))) {
                                        arrows.paintFrame(graphics, 32, panelX + 85 + 3 + step, panelY + 60 + 9 + (member * 26), false);
                                    }
                                }
                            }
                        }
                        for (int line = 0; line < 3; line++) {
                            graphics.setColor(8802321);
                            graphics.drawLine(panelX + 24, panelY + 73 + (line * 26), panelX + 170 - 24, panelY + 73 + (line * 26));
                        }
                        triggers[0].drawText("\u7ed9\u8c01\u4f7f\u7528:", graphics, panelX + 24, panelY + 32, 0);
                        // Cancelling target selection keeps the current skill cursor.
                        if (GameCanvas.isKeyPressed(16390)) {
                            inTargetSelect = false;
                        }
                        // Target selection wraps around the party, just as the overview does.
                        if (GameCanvas.isKeyPressed(16384)) {
                            menu.targetIndex--;
                            if (menu.targetIndex < 0) {
                                menu.targetIndex = Hero.partySizes[0] - 1;
                            }
                        }
                        if (GameCanvas.isKeyPressed(16385)) {
                            menu.targetIndex++;
                            if (menu.targetIndex > Hero.partySizes[0] - 1) {
                                menu.targetIndex = 0;
                            }
                        }
                        if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(53)) {
                            // The +7 field is the energy cost. A cost of zero or less never fires,
                            // and the skill is used only when the leader's stat 15 covers the
                            // cost.
                            short energyCost = GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex] + 7];
                            if (menu.partyLeader.getStat(15) >= energyCost && energyCost > 0) {
                                menu.partyLeader.addStat(15, -energyCost);
                                int maxHealth = Hero.getMember(0, menu.targetIndex).getStat(11);
                                // The heal is a percentage of the target's stat 11, read from the
                                // skill record's first short; with 200 in stat 11 and 25 in the
                                // record, that is 200 * 25 / 100 = 50. When the whole party is
                                // healed, that same amount, based on the selected target, goes to
                                // every member.
                                int healAmount = (maxHealth * GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex]]) / 100;
                                if (!healAll) {
                                    Hero.getMember(0, menu.targetIndex).addStat(10, healAmount);
                                } else {
                                    for (int member = 0; member < Hero.partySizes[0]; member++) {
                                        Hero.getMember(0, member).addStat(10, healAmount);
                                    }
                                }
                                // After a successful use the skill list comes back; if energy is
                                // short, the chooser stays open.
                                inTargetSelect = false;
                            }
                        }
                    } else {
                        // skill tab: energy bar, skill list and description
                        drawConfirmDialog(graphics, true);
                        for (int tab = 1; tab <= 2; tab++) {
                            if (tab == activeTab) {
                                arrows.paintFrame(graphics, 17, 14 + (35 * (tab - 1)), 29, false);
                            }
                            triggers[0].drawText(equipTabs[tab - 1], graphics, 20 + (35 * (tab - 1)), 25, 20);
                        }
                        // The skill list is rebuilt from the leader every frame, so it reflects
                        // the current state.
                        menu.collectByState(menu.partyLeader);
                        String energyText = menu.partyLeader.getStat(15) + "/" + menu.partyLeader.getStat(16);
                        triggers[1].drawText(energyText, graphics, GameCanvas.screenWidth - 10, 59, 24);
                        triggers[0].drawText("\u771f\u6c14\uff1a", graphics, 22, 62, 0);
                        drawCursor(graphics, 60, 60, 90);
                        for (int step = 0; step < 90; step++) {
                            // This gives the same proportional fill over a 90-step bar; 45 of 100
                            // fills 40 steps. It divides by stat 16, so a zero maximum throws.
                            if (step < ((90 * menu.partyLeader.getStat(15)) / menu.partyLeader.getStat(16))) {
                                arrows.paintFrame(graphics, 32, (60 + 3) + (step * 1), 60 - 3, false);
                            }
                        }
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 50 + triggers[0].getLineHeight(), GameCanvas.screenWidth - 10, 2);
                        for (int row = 0; row < 3; row++) {
                            graphics.setColor(8802321);
                            graphics.fillRect(33, 81 + (row * 23), 20, 20);
                            graphics.setColor(15654804);
                            graphics.fillRect(34, 82 + (row * 23), 18, 18);
                        }
                        cursorFrame.paintFrame(graphics, 78, 37, 85, false);
                        cursorFrame.paintFrame(graphics, 78, 37, 108, false);
                        cursorFrame.paintFrame(graphics, 78, 37, 131, false);
                        for (int row = 0; row < 3; row++) {
                            if (row == cursorRow) {
                                graphics.setColor(15654804);
                                graphics.fillRect(67, (99 + (row * 23)) - GameCanvas.font.getHeight(), (GameCanvas.screenWidth - 134) + 30, GameCanvas.font.getHeight() + 2);
                            }
                            graphics.setColor(8802321);
                            graphics.drawLine(67, 100 + (row * 23), (GameCanvas.screenWidth - 68) + 30, 100 + (row * 23));
                        }
                        graphics.setColor(0);
                        int line = 0;
                        for (int skill = eventIndex; skill < eventIndex + 3; skill++) {
                            if (skill < menu.filteredIds.length) {
                                graphics.drawString(strings[GameDataTables.eventScripts[menu.filteredIds[skill] + 4]], 67, 99 + (line * 24), 36);
                            }
                            line++;
                        }
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 150 + triggers[0].getLineHeight(), GameCanvas.screenWidth - 10, 2);
                        graphics.setColor(0);
                        // These reads index filteredIds at cursorRow + eventIndex unconditionally,
                        // so the skill tab needs at least one skill in the list.
                        String costText = "\u8017\u771f\u6c14:" + GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex] + 7];
                        // A value of -1 at +6 is shown as single-target; any other value is shown
                        // as the whole party, whereas the heal itself treats only -2 as
                        // whole-party.
                        String targetText = costText + (GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex] + 6] == -1 ? "\u5355\u4f53\u52a0\u8840\u6c14" : "\u5168\u4f53\u52a0\u8840\u6c14");
                        // The description is the cost, the target scope, the optional +9 flat
                        // bonus as "N+", and then the percentage from the record's first short.
                        String description = targetText + (GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex] + 9] > 0 ? "" + GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex] + 9] + "+" : "") + GameDataTables.eventScripts[menu.filteredIds[cursorRow + eventIndex]] + "%";
                        // draw the description character by character, wrapping at the panel width
                        int textLine = 0;
                        int offset = 0;
                        for (int k = 0; k < description.length(); k++) {
                            graphics.drawString(String.valueOf(description.charAt(k)), 23 + offset % (GameCanvas.screenWidth - 46), 170 + (textLine * GameCanvas.font.getHeight()), 20);
                            // The new running width is stored into offset and, in the same
                            // expression, tested modulo the usable width (screenWidth - 46). If
                            // the remainder is smaller than this glyph's width, the sum just
                            // crossed a line boundary and the next character goes one line down.
                            // Since the x position is also taken modulo that width, each wrapped
                            // line restarts at the left edge.
                            if ((offset = offset + GameCanvas.font.charWidth(description.charAt(k))) % (GameCanvas.screenWidth - 46) < GameCanvas.font.charWidth(description.charAt(k))) {
                                textLine++;
                            }
                        }
                        // Confirming a skill opens the target chooser, starting at party member 0.
                        if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
                            inTargetSelect = true;
                            menu.targetIndex = 0;
                        }
                        if (GameCanvas.isKeyPressed(16384)) {
                            if (cursorRow == 0) {
                                eventIndex--;
                                if (eventIndex < 0) {
                                    eventIndex = 0;
                                }
                            }
                            cursorRow--;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                        }
                        if (GameCanvas.isKeyPressed(16385)) {
                            // The skill list shows three rows at a time. Once the cursor is on the
                            // bottom row, pressing down scrolls instead; with fewer than three
                            // skills this clamp can make eventIndex negative.
                            if (cursorRow == 2) {
                                eventIndex++;
                                if (eventIndex > menu.filteredIds.length - 3) {
                                    eventIndex = menu.filteredIds.length - 3;
                                }
                            }
                            cursorRow++;
                            if (cursorRow > 2) {
                                cursorRow = 2;
                            }
                            // This keeps the cursor inside a short list, so with two skills it
                            // stops at row 1.
                            if (cursorRow > menu.filteredIds.length - 1) {
                                cursorRow = menu.filteredIds.length - 1;
                            }
                        }
                    }
                }
                // Switching tabs and backing out only work while no sub-list or chooser is open;
                // tab changes wrap between 1 and 2.
                if (!inItemSelect && !inTargetSelect) {
                    if (GameCanvas.isKeyPressed(16386)) {
                        activeTab--;
                        if (activeTab < 1) {
                            activeTab = 2;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    if (GameCanvas.isKeyPressed(16387)) {
                        activeTab++;
                        if (activeTab > 2) {
                            activeTab = 1;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    // Cancel returns to the party overview and resets the list position.
                    if (GameCanvas.isKeyPressed(16390)) {
                        eventIndex = 0;
                        cursorRow = 0;
                        hasUnlockCap = false;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                drawUpgradeScreen(graphics);
                return;
            // Pages 2 and 3 show the result dialog in place of their screen while inResult is set,
            // and page 0 does the same.
            case 2:
                if (inResult) {
                    paintDialog(graphics);
                    return;
                } else {
                    drawEquipScreen(graphics);
                    return;
                }
            case 3:
                if (inResult) {
                    paintDialog(graphics);
                    return;
                } else {
                    drawItemMenu(graphics);
                    return;
                }
            case 4:
                drawMessageList(graphics);
                return;
            case 5:
                drawMainMenu(graphics);
                return;
            default:
                return;
        }
    }

}
