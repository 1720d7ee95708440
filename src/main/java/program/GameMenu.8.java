package program;

import javax.microedition.lcdui.Graphics;

public final class GameMenu extends GameLoader
{
    private static Sprite frameImages;

    private static Sprite banner;

    private static Sprite dotSprite;

    private static SpriteSheet borderTiles;

    private static SpriteSheet battleState;

    private static int[] rectBuffer = new int[6];

    private static Item dialogBox;

    private static TextRenderer font;

    public static boolean inResult;

    private static String lastMessage;

    private static String[] dialogLines = new String[8];

    private static byte[] actionCodes = new byte[8];

    private static int targetIndex;

    private static int lineTotal;

    private static int dialogType;

    private static int[] bounds = new int[6];

    static int cursor;

    private static int lastAction;

    private static boolean eventActive;

    private static int eventId;

    private static int eventStep;

    private static boolean eventUnflagged;

    static boolean loaded;

    private static int renderStep;

    static int counter;

    private static boolean actionTaken;

    private static boolean actionWaiting;

    static int frameDelay = 60;

    public static int expMultiplier = 1;

    public static boolean doubleExp = false;

    private static String[] itemActions;

    private static short[][] entryTable;

    private static boolean initDone;

    private static int[] facingTable;

    private static short[] sinTable;

    private static void openMenu(int menuId, int target, int titleIndex)
    {
        targetIndex = target;
        int index;
        // Entries are stored as (text index, action code) pairs
        for (index = 0; index < entryTable[menuId].length; index += 2)
        {
            dialogLines[index >> 1] = itemActions[entryTable[menuId][index]];
            actionCodes[index >> 1] = (byte) entryTable[menuId][index + 1];
        }
        openDialog(index >> 1, titleIndex >= 0 ? strings[titleIndex] : null, 0, menuId);
    }

    private static void openDialog(int count, String title, int selection, int type)
    {
        GameCanvas.clearKeys();
        dialogType = type;
        lastMessage = title;
        lineTotal = count;
        // A one-line dialog measures height with the canvas font, while longer dialogs use this
        // class's font line height; the extra 15 pixels is padding.
        if (count == 1)
        {
            bounds[3] = (lineTotal + (title != null ? 1 : 0)) * GameCanvas.font.getHeight() + 15;
        }
        else
        {
            bounds[3] = (lineTotal + (title != null ? 1 : 0)) * GameMenu.font.lineHeight + 15;
        }
        // A negative selection means a plain message with no cursor, which spans the full screen
        // width; menus with a cursor are 160 pixels wide.
        bounds[2] = selection < 0 ? GameCanvas.screenWidth: 160;
        // The box is centred by subtracting half its width and height from the screen centre.
        bounds[0] = GameCanvas.centerX - (bounds[2] >> 1);
        bounds[1] = GameCanvas.centerY - (bounds[3] >> 1);
        bounds[4] = 0;
        bounds[5] = 0;
        inResult = true;
        cursor = selection;
        lastAction = -1;
        // Clears the map update flag so the map stays still while the dialog is open.
        TileMap.updateFlag = false;
    }

    public static void showReward(int index, int kind)
    {
        int count;
        switch (kind)
        {
            case 0:
                {
                    Hero hero = Hero.players[0][index];
                    lastMessage = strings[hero.getAttribute(8)];
                    // Experience is split evenly over the party with integer division, so any
                    // remainder is lost; e.g. 100 among 3 gives 33 each.
                    int expGain = Hero.rewards[0] / Hero.partyCount[0];
                    // A hero above the current level cap gets nothing, and in hard mode a hero
                    // exactly at the cap also gets nothing.
                    if (hero.stats[0] > Hero.currentLevel)
                    {
                        expGain = 0;
                    }
                    else if (hero.stats[0] == Hero.currentLevel && Hero.hardMode)
                    {
                        expGain = 0;
                    }
                    count = 1;
                    // Outside hard mode, a hero within 10 levels above the cap, or at the cap and
                    // about to pass the next threshold, is blocked and shown the cap message
                    // instead of gaining experience.
                    if ((hero.stats[0] >= Hero.currentLevel && hero.stats[0] < Hero.currentLevel + 10 && hero.stats[1] + expGain * expMultiplier > unnamed.GameTables.levelExpThresholds[Hero.currentLevel] && !Hero.hardMode)
                            || (hero.stats[0] > Hero.currentLevel && hero.stats[0] < Hero.currentLevel + 10 && !Hero.hardMode))
                    {
                        // initDone makes the screen switch happen only once, even if several
                        // heroes hit the cap.
                        if (initDone)
                        {
                            initDone = false;
                            int level = 18;
                            setScreen(level);
                            Scroller.state = 4;
                        }
                        dialogLines[0] = "达等级上限,右软键商城解除";
                        break;
                    }
                    dialogLines[0] = "获得经验" + (expMultiplier == 2 ? expGain + "*" + expMultiplier: expGain + "")
                            + "点";
                    int exp = hero.stats[0];
                    // Potential is noted before levelling so that the potential-gain dialog (kind
                    // 3) can report only what this level-up added.
                    hero.spentPotential = hero.potential;
                    int newLevel;
                    if ((newLevel = hero.levelUp(expGain * expMultiplier)) > 0)
                    {
                        count++;
                        dialogLines[1] = "升级到" + newLevel + "级";
                        int[] skills;
                        if ((skills = hero.learnSkills(exp, newLevel)) != null && skills.length != 0)
                        {
                            int length = skills.length;
                            // The skill list ends at the first zero entry; learned skills are
                            // written from line 2 onward, after the experience and level lines.
                            for (int idx = 0; idx < length && skills[idx] != 0; idx++)
                            {
                                count++;
                                // Skill ids are multiplied by 13 because each skill row holds 13
                                // values.
                                dialogLines[idx + 2] = "学会技能:r"
                                        + getSkillName(skills[idx] * 13) + "g";
                            }
                        }
                    }
                    break;
                }
            case 1:
                lastMessage = null;
                count = 1;
                dialogLines[0] = "获得金钱" + Hero.rewards[1] + ""
                        + "两";
                // The gold is added right after its line is built, so calling this twice pays the
                // reward twice.
                Hero.gold += Hero.rewards[1];
                break;
            case 2:
                {
                    lastMessage = null;
                    count = 1;
                    // Kind 2 reads an item id and its count from two adjacent reward slots
                    // starting at index.
                    dialogLines[0] = "获得:" + getSkillName(Hero.rewards[index] * 13) + "x"
                            + Hero.rewards[index + 1];
                    Hero.applyReward(Hero.rewards[index], Hero.rewards[index + 1]);
                    break;
                }
            case 3:
                {
                    lastMessage = null;
                    count = 0;
                    int partySize = Hero.partyCount[0];
                    for (int idx = 0; idx < partySize; idx++)
                    {
                        int potential;
                        if ((potential = Hero.getPlayer(0, idx).potential
                                - Hero.getPlayer(0, idx).spentPotential) > 0)
                        {
                            dialogLines[count++] = "r"
                                    + strings[Hero.getPlayer(0, idx).getAttribute(8)] + "g获得"
                                    + potential + "点潜能";
                        }
                    }
                    // The training hint is always appended, so this dialog has at least one line
                    // even when no hero gained potential.
                    dialogLines[count++] = "按r1键g可修炼内功";
                    break;
                }
            default:
                count = 0;
                break;
        }
        openDialog(count, lastMessage, -1, -2);
    }

    public static void showQuestUpdate(int quest)
    {
        lastMessage = "任务更新";
        // Quest text sits at even offsets starting from 221, two strings per quest; e.g. quest 3
        // reads strings[227].
        dialogLines[0] = strings[221 + (quest << 1)];
        openDialog(1, lastMessage, -1, -1);
    }

    public static void showMessage(String text)
    {
        dialogLines[0] = text;
        openDialog(1, null, -1, -1);
    }

    public static void showChoice(String title, String first, String second)
    {
        dialogLines[0] = first;
        dialogLines[1] = second;
        openDialog(2, title, 0, -1);
    }

    private static void paintDialog(Graphics graphics)
    {
        GameCanvas.paint(graphics);
        // Type 2 is the four-way slot picker: the marker is drawn and moved by direction keys
        // instead of a list cursor.
        if (dialogType == 2)
        {
            Hero hero = Hero.getPlayer(0, targetIndex);
            int centerX = GameCanvas.centerX;
            int centerY = GameCanvas.centerY - 40;
            borderTiles.drawSprite(graphics, 1, centerX, centerY, false);
            // Marker position depends on the currently chosen slot
            if (facingTable[hero.role] == 0)
            {
                dotSprite.setPosition(centerX, centerY, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (facingTable[hero.role] == 1)
            {
                dotSprite.setPosition(centerX - 50, centerY, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (facingTable[hero.role] == 2)
            {
                dotSprite.setPosition(centerX, centerY + 50, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (facingTable[hero.role] == 3)
            {
                dotSprite.setPosition(centerX, centerY - 50, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (facingTable[hero.role] == 4)
            {
                dotSprite.setPosition(centerX + 50, centerY, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (facingTable[hero.role] == 6)
            {
                dotSprite.setPosition(centerX, centerY - 96, false);
                dotSprite.draw(graphics, 0, 0);
            }
            // Direction keys move between slots; from slot 6 only up and down are handled, and
            // each key press moves one step per frame.
            if (facingTable[hero.role] == 0)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    facingTable[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    facingTable[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    facingTable[hero.role] = 3;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    facingTable[hero.role] = 2;
                }
            }
            else if (facingTable[hero.role] == 1)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    facingTable[hero.role] = 0;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    facingTable[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    facingTable[hero.role] = 3;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    facingTable[hero.role] = 2;
                }
            }
            else if (facingTable[hero.role] == 4)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    facingTable[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    facingTable[hero.role] = 0;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    facingTable[hero.role] = 3;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    facingTable[hero.role] = 2;
                }
            }
            else if (facingTable[hero.role] == 2)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    facingTable[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    facingTable[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    facingTable[hero.role] = 0;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    facingTable[hero.role] = 3;
                }
            }
            else if (facingTable[hero.role] == 3)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    facingTable[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    facingTable[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    facingTable[hero.role] = 2;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    facingTable[hero.role] = 0;
                }
            }
            else if (facingTable[hero.role] == 6)
            {
                if (GameCanvas.isKeyHeld(32768))
                {
                    facingTable[hero.role] = 2;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    facingTable[hero.role] = 3;
                }
            }
            if (GameCanvas.isKeyHeld(32772))
            {
                // A negative slot skips the action but still closes the dialog.
                if (facingTable[hero.role] >= 0)
                {
                    applyAction(actionCodes[facingTable[hero.role]]);
                }
                loadLevels();
            }
            return;
        }
        drawPanel(graphics, bounds[0], bounds[1], bounds[2], bounds[3], false);
        // Only the first four bounds values are copied; slots 4 and 5 belong to the event layout.
        System.arraycopy(bounds, 0, rectBuffer, 0, 4);
        int x = rectBuffer[0] + (rectBuffer[2] >> 1);
        int lineY = rectBuffer[1] + 7;
        if (lastMessage != null)
        {
            drawOutlinedText(graphics, lastMessage, x, lineY, 13226929, 726029, 17);
            lineY += GameMenu.font.lineHeight;
        }
        graphics.setColor(0);
        for (int index = 0; index < lineTotal; index++)
        {
            int color = graphics.getColor();
            if (cursor == index)
            {
                graphics.setColor(12152111);
                // The highlight bar is inset by 16 pixels on each side of the panel.
                graphics.fillRect(rectBuffer[0] + 16, lineY, rectBuffer[2] - 32,
                        GameCanvas.font.getHeight());
            }
            graphics.setColor(color);
            drawColoredText(graphics, dialogLines[index], lineY);
            lineY += GameMenu.font.lineHeight;
        }
        // A negative cursor means there is nothing to select, so arrow keys are ignored.
        if (cursor >= 0)
        {
            // The upper bound passed is lineTotal, so whether the cursor can land one row past the
            // last line depends on whether clamp treats max as inclusive.
            cursor = moveSelection(cursor, 0, lineTotal, 1);
        }
        if (GameCanvas.isKeyHeld(32772))
        {
            // Only dialog types 0, 1 and 2 run their action on confirm; other types just close.
            if (cursor >= 0
                    && (dialogType == 0 || dialogType == 1 || dialogType == 2))
            {
                applyAction(actionCodes[cursor]);
            }
            loadLevels();
        }
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int moveSelection(int value, int min, int max, int axes)
    {
        int delta = 0;
        // Bit 1 enables up and down and bit 2 left and right; when both are set, left or right
        // wins.
        if ((axes & 1) != 0)
        {
            if (GameCanvas.isKeyHeld(32768))
            {
                delta = -1;
            }
            else if (GameCanvas.isKeyHeld(32769))
            {
                delta = 1;
            }
        }
        if ((axes & 2) != 0)
        {
            if (GameCanvas.isKeyHeld(32770))
            {
                delta = -1;
            }
            else if (GameCanvas.isKeyHeld(32771))
            {
                delta = 1;
            }
        }
        if (delta != 0)
        {
            return DataReader.clamp(value + delta, min, max);
        }
        return value;
    }

    private static void applyAction(int action)
    {
        lastAction = action;
        switch (action)
        {
            case 4:
                {
                    short cost = unnamed.GameTables.eventScripts[targetIndex + 7];
                    // With doubleExp set the price is cut to 80 percent by shifting left 3 and
                    // dividing by 10; e.g. cost 250 gives 2000 / 10 = 200.
                    if ((doubleExp ? (cost << 3) / 10: (int) cost) <= Hero.gold)
                    {
                        // The deduction repeats the same rule as the check, so gold cannot go
                        // below zero here.
                        Hero.gold -= doubleExp ? (cost << 3) / 10: (int) cost;
                        // targetIndex is a row offset with 13 values per row, so dividing by 13
                        // gives the row number.
                        Hero.applyReward(targetIndex / 13, 1);
                    }
                    break;
                }
            case 5:
                {
                    short refund = unnamed.GameTables.eventScripts[targetIndex + 7];
                    // Rows whose slot 6 equals 5 refund a tenth of the price, all others half;
                    // e.g. price 300 gives 30 or 150.
                    if (unnamed.GameTables.eventScripts[targetIndex + 6] == 5)
                    {
                        Hero.gold += refund / 10;
                    }
                    else
                    {
                        Hero.gold += refund / 2;
                    }
                    Hero.applyReward(targetIndex / 13, -1);
                    break;
                }
            default:
                break;
        }
        // Action 0 is the only code that leaves the taken and waiting flags unchanged.
        if (action != 0)
        {
            actionTaken = true;
            actionWaiting = false;
        }
    }

    // The entry tables are addressed as one list spread over three classes
    private static short[] getEntry(int id)
    {
        if (id < unnamed.MainEvents.table.length)
        {
            return unnamed.MainEvents.table[id];
        }
        else if (id >= unnamed.MainEvents.table.length
                && id < unnamed.MainEvents.table.length + unnamed.SideEvents.table2.length)
        {
            return unnamed.SideEvents.table2[id - unnamed.MainEvents.table.length];
        }
        else
        {
            // Ids past the first two tables fall through to the third, with both earlier lengths
            // subtracted; an id beyond all three throws an index exception.
            return unnamed.ExtraEvents.emptyTable[id - unnamed.MainEvents.table.length - unnamed.SideEvents.table2.length];
        }
    }

    public static void startEvent(int index)
    {
        eventActive = true;
        TileMap.updateFlag = false;
        eventId = index;
        eventStep = 0;
        bounds[0] = 6;
        bounds[1] = 0;
        bounds[2] = GameCanvas.screenWidth - 6;
        bounds[3] = GameCanvas.screenHeight - 3;
        bounds[4] = 0;
        bounds[5] = (GameMenu.font.lineHeight << 1) + 30;
        // Bit 0x400 of the entry's first value decides the flag; it is set again below from index
        // 0, which gives the same result because eventStep is 0 at this point.
        eventUnflagged = (getEntry(eventId)[eventStep] & 0x400) == 0;
        dialogBox.setBounds(bounds[0] + 4, bounds[3] - bounds[5] + 10, bounds[2] - 16,
                GameMenu.font.lineHeight << 1, 0);
        dialogBox.clear();
        dialogBox.lineSpacing = dialogBox.lineHeight << 1;
        dialogBox.autoScroll = false;
        dialogBox.setText(strings[getEntry(eventId)[2]], false);
        eventUnflagged = (getEntry(eventId)[0] & 0x400) == 0;
        Hero hero;
        // A value of -1 in slot 3 means no hero acts for this step, and the hero lookup may also
        // return null.
        if (getEntry(eventId)[eventStep + 3] != -1 && (hero = (Hero) Hero.getHeroById(getEntry(eventId)[eventStep + 3])) != null)
        {
            hero.performAction(167, getEntry(eventId)[eventStep + 4], false, true);
        }
        GameCanvas.previousScreen = GameCanvas.currentScreen;
        GameCanvas.currentScreen = spriteData[4];
    }

    public static void setRenderMode(boolean enabled, int value)
    {
        loaded = enabled;
        TileMap.setRenderMode(enabled);
        renderStep = 0;
        counter = 0;
        frameCounter = 0;
    }

    public static int getSin(int angle)
    {
        // No wrapping here, so the caller must pass an index already inside sinTable.
        return sinTable[angle];
    }

    public static short getCos(int angle)
    {
        // Cosine is read as sine shifted by 90 degrees, so angle must be 0..359; e.g. angle 300
        // reads sinTable[30].
        int index = (angle + 90) % 360;
        return sinTable[index];
    }
}
