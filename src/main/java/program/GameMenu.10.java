package program;

import javax.microedition.lcdui.Graphics;

import unnamed.GameDataTables;

public final class GameMenu extends GameLoader {

    private static Item dialogBox;
    static boolean dialogPending;
    public static boolean inResult;
    private static int scrollPos;
    static int counter, frameCounter2;
    private static int battleTurn, pendingRoll;
    static int frameDelay = 60;
    // Vertical offsets for the floating hp/mp numbers, indexed by animation step
    private static int[] levelScores;
    private static String[][] attributeNames;
    static int layoutCursor;
    private static int idleTimer;
    private static Sprite frameImages;
    private static Sprite banner;
    private static SpriteSheet battleState;

    // Builds the description text of the skill record that starts at offset i
    private static String buildSkillDescription(int i) {
        String prefix = new StringBuffer().append("").append(strings[GameDataTables.eventScripts[i + 4]]).toString();
        String str = new StringBuffer().append(prefix).append(" ").append("\u8017\u771f\u6c14").append((int) GameDataTables.eventScripts[i + 7]).toString();
        // Offset 6 selects one of two string sets, -2 or -1. Any other value returns only the name
        // and the cost from offset 7.
        switch (GameDataTables.eventScripts[i + 6]) {
            case -2:
                // Offset 11 selects the effect kind. A kind other than 0 to 4 adds nothing after
                // the cost.
                switch (GameDataTables.eventScripts[i + 11]) {
                    case 0:
                        // The sign at offset 0 chooses between the heal text and the damage text.
                        // Damage is negated so it prints as a positive percent. Both branches
                        // break, so case 0 never falls into case 1.
                        if (GameDataTables.eventScripts[i] > 0) {
                            // A positive flat amount at offset 9 is printed before the percent as
                            // "N+". For example, 30 and 20 print "30+20%".
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) GameDataTables.eventScripts[i]).append("%").toString();
                            break;
                        } else {
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) (-GameDataTables.eventScripts[i])).append("%").toString();
                            break;
                        }
                    case 1:
                        // A duration of 0 or less at offset 5 is shown as 2.
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u653b\u51fb").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 2:
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u9632\u5fa1").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 3:
                        // Offset 12 selects the variant. With 1 only the status text is added.
                        // With 2 the heal or damage text comes first and the status text is
                        // appended after it. Any other value adds nothing.
                        switch (GameDataTables.eventScripts[i + 12]) {
                            case 1:
                                // Offset 10 is printed as the success percent.
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[i] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) GameDataTables.eventScripts[i]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) (-GameDataTables.eventScripts[i])).append("%").toString();
                                }
                                // This appends to the heal or damage text built just above. It
                                // does not replace that text.
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch (GameDataTables.eventScripts[i + 12]) {
                            case 1:
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[i] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) GameDataTables.eventScripts[i]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) (-GameDataTables.eventScripts[i])).append("%").toString();
                                }
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                        }
                        break;
                }
                break;
            case -1:
                switch (GameDataTables.eventScripts[i + 11]) {
                    case 0:
                        if (GameDataTables.eventScripts[i] > 0) {
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) GameDataTables.eventScripts[i]).append("%").toString();
                            break;
                        } else {
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) (-GameDataTables.eventScripts[i])).append("%").toString();
                            break;
                        }
                    case 1:
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u653b\u51fb").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 2:
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u9632\u5fa1").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 3:
                        switch (GameDataTables.eventScripts[i + 12]) {
                            case 1:
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[i] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) GameDataTables.eventScripts[i]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) (-GameDataTables.eventScripts[i])).append("%").toString();
                                }
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch (GameDataTables.eventScripts[i + 12]) {
                            case 1:
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[i] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) GameDataTables.eventScripts[i]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[i + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[i + 9]).append("+").toString() : "").append((int) (-GameDataTables.eventScripts[i])).append("%").toString();
                                }
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761").append(GameDataTables.eventScripts[i + 5] > 0 ? (int) GameDataTables.eventScripts[i + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append((int) GameDataTables.eventScripts[i + 10]).append("%)").toString();
                                break;
                        }
                        break;
                }
        }
        return str;
    }

    private static void loadLevels() {
        inResult = false;
        TileMap.updateFlag = true;
    }

    private static void loadSounds() {
        counter = 7;
        battleTurn = 0;
        frameCounter2 = 0;
        scrollPos = 0;
        // The group is reset before recalc so that derived stats use the reset values. showOutcome
        // then runs with scrollPos already 0.
        Hero.resetGroup(0, 7);
        Hero.recalc();
        showOutcome(scrollPos, 0);
    }

    private static void drawUnitInfo(Graphics graphics, Hero hero, int position) {
        // A missing hero or a position of 0 or less draws nothing, so callers can pass empty
        // slots.
        if (hero == null || position <= 0) {
            return;
        }
        // Labels start 45 pixels left of a hero facing left and 10 pixels left otherwise, in
        // screen coordinates after the camera offset.
        int x = (hero.posX - TileMap.camX) + (hero.faceLeft ? -45 : -10);
        // Pushes the label 500 pixels lower for positions 9 and above. The lift from levelScores
        // applies only outside hard mode and only for positions below 9, where position % 9 equals
        // position; every other case uses entry 0. For example, position 4 outside hard mode gives
        // y = posY - camY - 50 - levelScores[4].
        int y = ((hero.posY - TileMap.camY) - 50) + (position >= 9 ? 500 : 0) - levelScores[(!Hero.hardMode && position < 9) ? position % 9 : 0];
        if (hero.hpDelta != 0) {
            if (hero.hpDelta > 0) {
                String hpText = new StringBuffer().append("j").append(hero.hpDelta).toString();
                // Anchor 20 is TOP | LEFT. Gains are drawn left-aligned from x, unlike the centred
                // losses.
                numberFonts[3].draw(hpText, graphics, x, y, 20);
            } else if (hero.hpDelta < 0) {
                String hpText = new StringBuffer().append("a").append(-hero.hpDelta).toString();
                int textWidth = numberFonts[2].measure(hpText);
                // The width comes from font 2 even when font 3 is drawn, so in hard mode on every
                // third position the centring uses the other font's width. Anchor 3 is HCENTER |
                // VCENTER, and x is moved right by half that width.
                numberFonts[Hero.hardMode && position % 3 == 0 ? 3 : 2].draw(hpText, graphics, (textWidth >> 1) + x, y, 3);
            }
        }
        if (hero.mpDelta != 0) {
            String mpText = hero.mpDelta < 0 ? new StringBuffer().append("a").append(-hero.mpDelta).toString() : new StringBuffer().append("j").append(hero.mpDelta).toString();
            // The mp label sits 30 pixels below the hp label. It uses font 3 for both signs, with
            // "a" marking a loss and "j" a gain.
            numberFonts[3].draw(mpText, graphics, x, y + 30, 20);
        }
    }

    private static Hero selectUnit(boolean isPlayer) {
        int idx = Hero.findSlot(0, frameCounter, (byte) 4, 0);
        // Re-picks the actor when the caller asks for it or when findSlot returns -1. Otherwise
        // the found slot becomes the current index and counter is set to 0.
        if (isPlayer || idx == -1) {
            // When group 1 has no empty slot, group 0's empty slot becomes current with counter 0.
            // Otherwise index 0 is used, group 1's slot is saved in pendingRoll, and counter is
            // set to 100.
            if (Hero.findEmptySlot(1, (byte) 4) == -1) {
                frameCounter = Hero.findEmptySlot(0, (byte) 4);
                counter = 0;
                tickStatusEffects(1);
                tickPoisonEffects(0);
            } else {
                frameCounter = 0;
                pendingRoll = Hero.findEmptySlot(1, (byte) 4);
                counter = 100;
                tickStatusEffects(1);
                tickPoisonEffects(0);
            }
        } else {
            counter = 0;
            frameCounter = idx;
        }
        // Both groups are cleared only after the slot searches above, because those searches
        // depend on the slot state.
        Hero.clearSlots(1);
        Hero.clearSlots(0);
        // frameCounter may still be -1 if group 0 has no empty slot. getHero receives that index
        // as it is.
        Hero unit = Hero.getHero(0, frameCounter);
        return unit;
    }

    private static void tickStatusEffects(int group) {
        for (int i = 0; i < Hero.heroCounts[group]; i++) {
            Hero unit = Hero.getHero(group, i);
            // The decrement happens before the test, so an effect with 0 turns left survives this
            // tick and expires on the next one, when the count drops below 0.
            if (unit.slowed && --unit.slowTurns < 0) {
                unit.slowed = false;
                // Only the slow expiry also clears active.
                unit.active = false;
                // statusKind is reset to 0 even if another effect on the same unit is still
                // running.
                unit.statusKind = 0;
            }
            if (unit.poisoned && --unit.poisonTurns < 0) {
                unit.poisoned = false;
                unit.statusKind = 0;
            }
            if (unit.blinded && --unit.blindTurns < 0) {
                unit.blinded = false;
                unit.statusKind = 0;
            }
        }
    }

    private static void tickPoisonEffects(int group) {
        for (int i = 0; i < Hero.heroCounts[group]; i++) {
            Hero unit = Hero.getHero(group, i);
            if (unit.paralyzed) {
                if (--unit.paralyzeTurns >= 0) {
                    // Each tick of paralysis removes 10 percent of stats 15 and 10. For example,
                    // 250 loses 25. Integer division truncates, so values below 10 lose nothing.
                    unit.applyStat(15, -(unit.getStat(15) * 10) / 100);
                    unit.applyStat(10, -(unit.getStat(10) * 10) / 100);
                } else {
                    // Paralysis ends once the turn count drops below 0, which also clears active
                    // and statusKind.
                    unit.paralyzed = false;
                    unit.active = false;
                    unit.statusKind = 0;
                }
            }
        }
    }

    private static void drawDialog(Graphics graphics, String message, String leftBtn, String rightBtn, boolean isSuccess) {
        // The box layout and text are rebuilt only on the frame that sets dialogPending. Clearing
        // the flag makes later frames redraw the cached box.
        if (dialogPending) {
            dialogPending = false;
            // Created lazily once and reused by every dialog after that.
            if (dialogBox == null) {
                dialogBox = new Item(20, 0, Display.font_md);
            }
            // The height uses dialogBox.height, which is read from the existing box before the new
            // bounds are set.
            dialogBox.setBounds(10, 10, Display.screenWidth - 20, (Display.screenHeight - dialogBox.height) - 20, 10);
            dialogBox.clear();
            dialogBox.setAlign(17);
            dialogBox.addText(message, false);
        }
        // The screen is filled first, then the box is drawn, and the background and button labels
        // are drawn last, so they stay on top.
        fillArea(graphics, 0, 0, Display.screenWidth, Display.screenHeight, 0);
        graphics.setColor(16777215);
        dialogBox.draw(graphics, false);
        Display.drawBackground(graphics);
        // Anchor 20 (TOP | LEFT) places the left label at the left edge. Anchor 24 (TOP | RIGHT)
        // places the right label at the right edge.
        drawOutlinedText(graphics, leftBtn, 2, Display.screenHeight - dialogBox.height, 13226929, 726029, 20);
        drawOutlinedText(graphics, rightBtn, Display.screenWidth - 2, Display.screenHeight - dialogBox.height, 13226929, 726029, 24);
    }

    public static String getSkillName(int i) {
        // A skill id of -1 means no name and yields "". Any other value must index strings.
        short skillId = GameDataTables.eventScripts[i + 4];
        if (skillId == -1) {
            return "";
        }
        return strings[skillId];
    }

    /**
     * The mask doubles from 1 until it reaches 16, so the loop runs exactly four times. It reads
     * offsets i to i+3 and needs at least four names in attributeNames[0].
     */
    public static String describeAttributes(int i) {
        StringBuffer sb = new StringBuffer(30);
        int bitMask = 1;
        int row = 0;
        while (true) {
            if (bitMask >= 16) {
                break;
            }
            short delta = GameDataTables.eventScripts[i + row];
            // Zero deltas are skipped, so a record with all zeros yields "".
            if (delta != 0) {
                sb.append(attributeNames[0][row]);
                // Only positive values get an explicit "+". Negative values keep their own "-"
                // from the int append, so -3 prints as "-3".
                if (delta > 0) {
                    sb.append("+");
                }
                sb.append((int) delta);
                sb.append("  ");
            }
            bitMask <<= 1;
            row++;
        }
        return sb.toString();
    }

    public static void loadStrings() {
        layoutCursor = 0;
        // One sixteenth of the screen width. For example, 240 pixels gives 15.
        idleTimer = Display.screenWidth >> 4;
        TileMap.updateFlag = false;
    }
}
