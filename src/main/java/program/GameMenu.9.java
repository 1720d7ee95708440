package program;

import javax.microedition.lcdui.Graphics;

import unnamed.GameDataTables;

public final class GameMenu extends GameLoader {
    private static Panel thirdFormImg;
    private static Panel gpFrameImg;
    private static Icon pointerImg;
    private static Icon knightImg;
    private static Icon kingImg;
    private static Icon pawnImg;
    private static Icon queenImg;
    private static Icon extraIcon;
    public static boolean initialized;
    private static int songIndex;
    static boolean flag;
    private static int counter5;
    static int counter;
    static int degreeCount2;
    static boolean flag5;
    private static int unitIndex3;
    private static Hero target;
    private static int fleeRoll;
    private static int itemIndex;
    static int initCounter = 60;
    private static boolean flag11;
    static boolean flag13;
    static boolean flag12;
    private static int degreeCount3;
    private static int degreeCount4;
    private static boolean flag14;
    private static int counter8;
    private static int degreeCount;

    // 战斗场景：敌方血条、行动状态机与底部状态栏
    private static void drawBattleScene(Graphics graphics) {
        Hero hero = Hero.getHero(0, unitIndex2);
        for (int index = 0; index < Hero.stateMachineArray[1].length; index++) {
            Hero hero2;
            // Slots in team 1 may be null or have initCounter cleared; state 11 clears initCounter
            // for every enemy so no bars are drawn after that ending.
            if ((hero2 = Hero.stateMachineArray[1][index]) == null || !hero2.initCounter) {
                continue;
            }
            graphics.setColor(0);
            int hp = hero2.getIntegerProperty(10);
            int maxHp = hero2.getIntegerProperty(11);
            int x = hero2.x - WorldMap.cameraX - 10;
            int y = hero2.y - WorldMap.cameraY + 3;
            // Enemies at zero hp keep their slot but get no bar, and the frame is skipped with it.
            if (hp != 0) {
                graphics.drawRect(x, y, 20, 3);
                graphics.setColor(16711680);
                // Bar inner width is hp * 18 / maxHp, so full health fills 18 of the 20-pixel
                // frame; at hp 30 of maxHp 60 it is 9 pixels. A maxHp of 0 throws here, so every
                // drawn enemy needs a positive property 11.
                graphics.fillRect(x + 1, y + 1, hp * 18 / maxHp, 2);
            }
        }

        switch (counter) {
            case 0:
                if (GameCanvas.isPressed(32772)) {
                    showEntry(2, unitIndex2, hero.getIntegerProperty(8));
                    counter = 1;
                }
                break;
            case 1:
                if (!initialized) {
                    switch (songIndex) {
                        case 0:
                            counter = 0;
                            break;
                        case 6:
                            counter = 2;
                            degreeCount2 = 0;
                            flag5 = true;
                            unitIndex3 = Hero.getFirstByteProperty(1, (byte) 5);
                            target = Hero.getHero(1, unitIndex3);
                            break;
                        case 7:
                        case 8:
                            setScreen(15);
                            itemIndex = songIndex == 7 ? 2 : 3;
                            counter = 0;
                            break;
                        case 9:
                            hero.turnDone = true;
                            hero = selectUnit(false);
                            break;
                        case 10: {
                            int integer2 = Hero.teamLength[1];
                            boolean flag2 = false;
                            for (int index = 0; index < integer2; index++) {
                                if (Hero.getHero(1, index).hasStatus(0, 1)) {
                                    flag2 = true;
                                    break;
                                }
                            }
                            // Escape is refused outright if any enemy has status (0, 1) or if
                            // boolean property (0, 0) is set. Both of those paths show the same
                            // text and go to state 17.
                            if (!flag2 && !Hero.getBooleanProperty(0, (byte) 0)) {
                                int roll;
                                // Escape succeeds only for a roll from 1 to 19. A roll of 0 fails
                                // as well, so with rolls spread evenly over 0 to 99 the chance is
                                // 19 in 100.
                                boolean flag3 = ((roll = Hero.rnGaussianInt2(100)) < 20) && roll > 0;
                                if (flag3) {
                                    degreeCount2 = 0;
                                    counter = 8;
                                } else {
                                    showText("\u9003\u8dd1\u5931\u8d25");
                                    counter = 17;
                                }
                            } else {
                                showText("\u9003\u8dd1\u5931\u8d25");
                                counter = 17;
                            }
                            break;
                        }
                        case 11:
                            if (flag13) {
                                showText("\u6b64\u6218\u6597\u4e0d\u53ef\u4f7f\u7528\u201c\u706d\u201d\u529f\u80fd");
                                counter = 0;
                            } else {
                                setScreen(18);
                                PurchaseMenu.mode = 16;
                                counter = 11;
                                WorldMap.setColorDoubleflicker(16711680);
                                if (thirdFormImg == null) {
                                    thirdFormImg = Panel.create(160, -1, 0, 0);
                                    thirdFormImg.show(159, 1, false, true);
                                }
                            }
                            break;
                        case 12:
                            setScreen(15);
                            itemIndex = 4;
                            counter = 0;
                            break;
                    }
                }
                break;
            case 2: {
                int i5 = moveSelection(0, -2, 2, 3);
                // flag5 picks the side being targeted, with true meaning team 1 and false meaning
                // team 0. The same side choice is used later for area effects and for the pointer.
                int i6 = (flag5 ? 1 : 0);
                if (i5 != 0) {
                    // Entries 6 and 10 of the current record decide targeting. Entry 6 equal to 5
                    // with a nonzero entry 10 means the cursor only moves between units matching
                    // byte 0, 1 or 2, and only while the matching boolean property is set.
                    // Otherwise it moves between units with byte 5, falling back to the first one
                    // when the search returns -1.
                    if (GameDataTables.battleFormations[degreeCount2 + 6] == 5 && GameDataTables.battleFormations[degreeCount2 + 10] != 0) {
                        if (GameDataTables.battleFormations[degreeCount2 + 10] == 1 && Hero.getBooleanProperty(0, (byte) 0)) {
                            int nextUnit = Hero.findNextUnit(i6, unitIndex3, (byte) 0, i5);
                            if (nextUnit != -1) unitIndex3 = nextUnit;
                            target = Hero.getHero(i6, unitIndex3);
                        }
                        if (GameDataTables.battleFormations[degreeCount2 + 10] == 2 && Hero.getBooleanProperty(0, (byte) 1)) {
                            int nextUnit = Hero.findNextUnit(i6, unitIndex3, (byte) 1, i5);
                            if (nextUnit != -1) unitIndex3 = nextUnit;
                            target = Hero.getHero(i6, unitIndex3);
                        }
                        if (GameDataTables.battleFormations[degreeCount2 + 10] == 3 && Hero.getBooleanProperty(0, (byte) 2)) {
                            int nextUnit = Hero.findNextUnit(i6, unitIndex3, (byte) 2, i5);
                            if (nextUnit != -1) unitIndex3 = nextUnit;
                            target = Hero.getHero(i6, unitIndex3);
                        }
                    } else {
                        int nextUnit = Hero.findNextUnit(i6, unitIndex3, (byte) 5, i5);
                        if (nextUnit != -1) {
                            unitIndex3 = nextUnit;
                        } else {
                            unitIndex3 = Hero.getFirstByteProperty(i6, (byte) 5);
                        }
                        target = Hero.getHero(i6, unitIndex3);
                    }
                }
                // Confirm accepts either key code. songIndex 6 also sends the hero to 70 pixels
                // right of the target before state 3 applies the action.
                if (GameCanvas.isPressed(32772) || GameCanvas.isPressed(16389)) {
                    counter = 3;
                    hero.startMoving();
                    if (songIndex == 6) {
                        hero.setTarget(target.x + 70, target.y, false);
                    }
                } else if (GameCanvas.isPressed(16390)) {
                    counter = 0;
                    flag11 = false;
                }
                break;
            }
            case 3:
                flag11 = false;
                hero.attackTarget = target;
                // Paths that break out of the labelled block skip the shared value step. Only case
                // 8, and case 7 when entry 11 is neither 1 nor 2 with entry 0 positive, fall
                // through to the code below the switch.
                applyAction: {
                    switch (songIndex) {
                        case 6:
                            degreeCount2 = 0;
                            hero.x2 = 0;
                            hero.setState(3);
                            break applyAction;
                        case 7: {
                            hero.animateNumber(15, -GameDataTables.battleFormations[degreeCount2 + 7]);
                            short short1;
                            if ((short1 = GameDataTables.battleFormations[degreeCount2 + 11]) != 1 && short1 != 2) {
                                // A record with entry 0 at zero or below is handled as a direct
                                // action. Its value goes into x2 and the hero enters state 2
                                // without the healing-style setup below.
                                if (GameDataTables.battleFormations[degreeCount2] <= 0) {
                                    hero.x2 = GameDataTables.battleFormations[degreeCount2];
                                    hero.setState(2);
                                    break applyAction;
                                }
                                break;
                            }
                            // Entry 6 equal to -2 marks a record that reaches the whole of team 0.
                            // Any other value applies the status only to the chosen target.
                            if (GameDataTables.battleFormations[degreeCount2 + 6] == -2) {
                                for (int index = 0; index < Hero.teamLength[0]; index++) {
                                    Hero hero2 = Hero.stateMachineArray[0][index];
                                    hero2.addStatusEffect(short1, (byte) GameDataTables.battleFormations[degreeCount2 + 5]);
                                }
                                break applyAction;
                            }
                            target.addStatusEffect(short1, (byte) GameDataTables.battleFormations[degreeCount2 + 5]);
                            break applyAction;
                        }
                        case 8:
                            break;
                        default:
                            break applyAction;
                    }
                    // 其余情况在此结算数值
                    if (songIndex == 8) {
                        // degreeCount2 / 13 turns the record offset back into an item slot, so
                        // records are 13 entries apart; offset 26 is slot 2. The stock is taken
                        // before the effect is applied.
                        Hero.removeItemStock(degreeCount2 / 13, -1);
                    }
                    hero.setState(1);
                    hero.direction = 11;
                    if (GameDataTables.battleFormations[degreeCount2 + 6] == -2) {
                        int i7 = (flag5 ? 1 : 0);
                        for (int index = 0; index < Hero.teamLength[i7]; ++index) {
                            Hero hero2;
                            // The area effect skips units at zero hp. The acting hero is not put
                            // into state 8, so its own animation keeps running.
                            if ((hero2 = Hero.stateMachineArray[i7][index]).getIntegerProperty(10) > 0) {
                                if (hero2 != hero) {
                                    hero2.setState(8);
                                }
                                hero2.playState(156, 0, false, true);
                                hero2.direction = 11;
                                int maxHp = hero2.getIntegerProperty(11);
                                int maxMp = hero2.getIntegerProperty(16);
                                if (songIndex == 8) {
                                    // The change is a flat amount plus a percentage of the
                                    // maximum. With entry 2 at 50, entry 0 at 10 and maxHp 300,
                                    // the result is 50 + 30 = 80. Integer division drops any
                                    // fraction.
                                    hero2.x2 = GameDataTables.battleFormations[degreeCount2 + 2] + maxHp * GameDataTables.battleFormations[degreeCount2] / 100;
                                    hero2.y2 = GameDataTables.battleFormations[degreeCount2 + 3] + maxMp * GameDataTables.battleFormations[degreeCount2 + 1] / 100;
                                } else {
                                    // When songIndex is not 8, the flat hp part comes from entry 9
                                    // instead of entry 2, and the mp change has no flat part.
                                    hero2.x2 = GameDataTables.battleFormations[degreeCount2 + 9] + maxHp * GameDataTables.battleFormations[degreeCount2] / 100;
                                    hero2.y2 = maxMp * GameDataTables.battleFormations[degreeCount2 + 1] / 100;
                                }
                                hero2.animateNumber(10, hero2.x2);
                                hero2.animateNumber(15, hero2.y2);
                            }
                        }
                    } else {
                        if (target != hero) {
                            target.direction = 11;
                            target.setState(8);
                        }
                        if (GameDataTables.battleFormations[degreeCount2 + 10] == 1) {
                            target.rest();
                        } else if (GameDataTables.battleFormations[degreeCount2 + 10] == 2) {
                            target.shield = false;
                            target.counter3 = 0;
                            target.statusActive = false;
                            target.counter2 = 0;
                        } else if (GameDataTables.battleFormations[degreeCount2 + 10] == 3) {
                            target.counter = false;
                            target.degreeCount3 = 0;
                            target.statusActive = false;
                            target.counter2 = 0;
                        } else {
                            target.playState(156, 0, false, true);
                            target.direction = 11;
                            int maxHp = target.getIntegerProperty(11);
                            int maxMp = target.getIntegerProperty(16);
                            if (songIndex == 8) {
                                target.x2 = GameDataTables.battleFormations[degreeCount2 + 2] + maxHp * GameDataTables.battleFormations[degreeCount2] / 100;
                                target.y2 = GameDataTables.battleFormations[degreeCount2 + 3] + maxMp * GameDataTables.battleFormations[degreeCount2 + 1] / 100;
                            } else {
                                target.x2 = GameDataTables.battleFormations[degreeCount2 + 9] + maxHp * GameDataTables.battleFormations[degreeCount2] / 100;
                                target.y2 = maxMp * GameDataTables.battleFormations[degreeCount2 + 1] / 100;
                            }
                            target.animateNumber(10, target.x2);
                            target.animateNumber(15, target.y2);
                        }
                    }
                }
                counter = 4;
                break;
            case 4:
                if (GameDataTables.battleFormations[degreeCount2 + 6] == -2) {
                    int i8 = (flag5 ? 1 : 0);
                    for (int index = 0; index < Hero.teamLength[i8]; ++index) {
                        // The direction passed to drawUnitInfo depends on the record. Items and
                        // records with entry 0 at zero or above use the actor's direction, while
                        // negative entries use the target's direction.
                        drawUnitInfo(graphics, Hero.stateMachineArray[i8][index], songIndex == 8 || GameDataTables.battleFormations[degreeCount2] >= 0 ? hero.direction : hero.attackTarget.direction);
                    }
                } else {
                    drawUnitInfo(graphics, hero.attackTarget, songIndex != 8 && (GameDataTables.battleFormations[degreeCount2] < 0 || degreeCount2 <= 0) ? hero.attackTarget.direction : hero.direction);
                }
                // Once the action ends, the hero returns to its origin. If every enemy reports
                // state 7 the battle is won; otherwise the next unit is selected.
                if (hero.actionFinished()) {
                    hero.setTarget(hero.originX, hero.originY, false);
                    if (Hero.checkAllState(1, (byte) 7)) {
                        flag12 = true;
                        flag13 = false;
                        finishBattle();
                    } else {
                        hero = selectUnit(false);
                    }
                }
                break;
            case 5: {
                Hero hero3 = Hero.getHero(1, fleeRoll);
                if (flag14) {
                    hero3.setState(2);
                } else {
                    hero3.setState(3);
                }
                counter = 6;
                break;
            }
            case 6: {
                Hero hero3 = Hero.getHero(1, fleeRoll);
                if (flag14) {
                    for (int index = 0; index < Hero.teamLength[0]; ++index) {
                        Hero hero2;
                        if ((hero2 = Hero.stateMachineArray[0][index]).getIntegerProperty(10) > 0) {
                            drawUnitInfo(graphics, hero2, hero3.attackTarget.direction);
                        }
                    }
                } else {
                    drawUnitInfo(graphics, hero3.attackTarget, hero3.attackTarget.direction);
                }
                if (hero3.actionFinished()) {
                    hero3.setTarget(hero3.originX, hero3.originY, false);
                    // When every member of team 0 reports state 7, the party has lost. If flag13
                    // is set, the fight restarts at state 8 with the cursors reset instead of
                    // ending the game through screen 11.
                    if (Hero.checkAllState(0, (byte) 7)) {
                        flag12 = false;
                        if (flag13) {
                            Hero.resetAllActions();
                            counter = 8;
                            unitIndex3 = 0;
                            degreeCount2 = 0;
                            counter5 = 0;
                            flag13 = false;
                        } else {
                            Hero.endTurn(true);
                            setScreen(11);
                        }
                    } else {
                        int i9;
                        // The next enemy that can act, if any, takes its turn through state 100.
                        // When no enemy and no ally can act, a new round starts with enemies
                        // first. Otherwise control goes back to the first ready ally. Status and
                        // poison ticks run only at those round changes.
                        if ((i9 = Hero.findNextUnit(1, fleeRoll, (byte) 4, 0)) != -1) {
                            fleeRoll = i9;
                            counter = 100;
                        } else if (Hero.getFirstByteProperty(0, (byte) 4) == -1) {
                            unitIndex2 = 0;
                            fleeRoll = Hero.getFirstByteProperty(1, (byte) 4);
                            counter = 100;
                            tickStatusEffects(0);
                            tickPoisonEffects(1);
                        } else {
                            counter = 0;
                            unitIndex2 = Hero.getFirstByteProperty(0, (byte) 4);
                            hero = Hero.getHero(0, unitIndex2);
                            Hero.resetTeamTurn(0);
                            tickStatusEffects(0);
                            tickPoisonEffects(1);
                        }
                        Hero.clearAllTurnEffects(0);
                        Hero.clearAllTurnEffects(1);
                    }
                }
                break;
            }
            case 7: {
                int i10 = 0;
                // The result screen moves on after 20 frames or when the key is pressed.
                // unitIndex3 is reused here as the step counter: 0 covers units, 1 rewards, 2
                // drops, 3 waiting, and 4 leaving the battle.
                if (++degreeCount2 > 20 || GameCanvas.isPressed(32772)) {
                    i10 = 1;
                    degreeCount2 = 0;
                }
                switch (unitIndex3) {
                    case 0:
                        if (i10 != 0) {
                            int nextUnit = Hero.findNextUnit(0, counter5, (byte) 6, 0);
                            // A found unit index must be larger than counter5 to count. That keeps
                            // the search from wrapping back to units already shown.
                            if (nextUnit > counter5) {
                                counter5 = nextUnit;
                                showOutcome(nextUnit, 0);
                                i10 = 0;
                                break;
                            } else if (Hero.flag14) {
                                showOutcome(0, 3);
                                break;
                            } else if (Hero.battleRewards[1] > 0) {
                                showOutcome(counter5, 1);
                                ++unitIndex3;
                                break;
                            } else if (Hero.dropCount > 0) {
                                counter5 = 2;
                                showOutcome(2, 2);
                                unitIndex3 += 2;
                                break;
                            } else {
                                unitIndex3 += 3;
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (i10 != 0) {
                            if (Hero.battleRewards[1] > 0) {
                                showOutcome(counter5, 1);
                                break;
                            } else if (Hero.dropCount > 0) {
                                counter5 = 2;
                                showOutcome(2, 2);
                                ++unitIndex3;
                                break;
                            } else {
                                unitIndex3 += 2;
                                break;
                            }
                        }
                        break;
                    case 2:
                        if (i10 != 0) {
                            if (Hero.dropCount > 0) {
                                counter5 = 2;
                                showOutcome(2, 2);
                                break;
                            } else {
                                ++unitIndex3;
                                break;
                            }
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        loadLevels();
                        Hero.endTurn(true);
                        Hero.flag14 = false;
                        break;
                }
                // Any step that consumed the tick moves on by one more. Because i10 is reset after
                // a unit is shown, unitIndex3 stays at 0 until every unit has been shown.
                if (i10 != 0) ++unitIndex3;
                break;
            }
            case 8:
                Hero.checkAllAbilities(0, 8, 0);
                degreeCount2++;
                // The ending in state 8 runs for 16 frames, from degreeCount2 0 through 15, before
                // the turn is closed.
                if (degreeCount2 > 15) {
                    Hero.endTurn(true);
                }
                break;
            case 11:
                if (thirdFormImg != null) {
                    thirdFormImg.draw(graphics, Hero.activeHero.x - WorldMap.cameraX - 120, Hero.activeHero.y - WorldMap.cameraY - 30);
                    thirdFormImg.draw(graphics, Hero.activeHero.x - WorldMap.cameraX - 70, Hero.activeHero.y - WorldMap.cameraY + 30);
                    thirdFormImg.draw(graphics, Hero.activeHero.x - WorldMap.cameraX - 85, Hero.activeHero.y - WorldMap.cameraY + 80);
                }
                // The post-increment means the images are drawn for 11 frames before the battle is
                // finished. thirdFormImg is closed and set to null so the next use of case 11
                // creates it again.
                if (degreeCount4++ > 9) {
                    degreeCount4 = 0;
                    flag12 = true;
                    flag13 = false;
                    finishBattle();
                    for (int index = 0; index < Hero.stateMachineArray[1].length; index++) {
                        if (Hero.stateMachineArray[1][index] != null) {
                            Hero.stateMachineArray[1][index].initCounter = false;
                        }
                    }
                    WorldMap.stopForeverFlash();
                    Hero.battleMode = false;
                    if (thirdFormImg != null) {
                        thirdFormImg.close(true);
                        thirdFormImg = null;
                    }
                }
                break;
            case 17:
                degreeCount3++;
                // The escape-failure text stays up for 8 frames. After that, selectUnit(true)
                // hands the turn on.
                if (degreeCount3 == 8) {
                    degreeCount3 = 0;
                    loadLevels();
                    hero = selectUnit(true);
                }
                break;
            case 100: {
                flag5 = false;
                Hero hero3 = Hero.getHero(1, fleeRoll);
                hero3.attackTarget = Hero.getLeader(0);
                // canAct decides between two paths. When it is true the enemy acts in place with
                // state 2 and hits all of team 0 in state 6. When it is false the enemy walks to
                // 50 pixels left of the leader and uses state 3 on one target.
                flag14 = hero3.canAct(fleeRoll);
                hero3.startMoving();
                if (!flag14) {
                    hero3.setTarget(hero3.attackTarget.x - 50, hero3.attackTarget.y, true);
                }
                counter = 5;
                break;
            }
        }

        // Pointers are drawn only in the selection states 0 to 2 and only while flag is set. In
        // state 2 an area record marks every living member of the targeted side.
        if (counter < 3 && flag) {
            if (counter == 0 || counter == 1) {
                pointerImg.drawCell(graphics, 25, hero.x - WorldMap.cameraX, hero.y - WorldMap.cameraY - 50, false);
            } else {
                if (songIndex != 6 && GameDataTables.battleFormations[degreeCount2 + 6] == -2) {
                    int i11 = (flag5 ? 1 : 0);
                    for (int index = 0; index < Hero.teamLength[i11]; ++index) {
                        Hero hero2;
                        if ((hero2 = Hero.stateMachineArray[i11][index]).getIntegerProperty(10) > 0) {
                            pointerImg.drawCell(graphics, 25, hero2.x - WorldMap.cameraX, hero2.y - WorldMap.cameraY - 50, false);
                        }
                    }
                } else {
                    pointerImg.drawCell(graphics, 25, target.x - WorldMap.cameraX, target.y - WorldMap.cameraY - 50, false);
                }
            }
        }
        
        drawPanel(graphics, 0, GameCanvas.screenH - 80, GameCanvas.screenW, 80, true);
        
        switch (counter) {
            case 2:
                // 顶部滚动显示技能说明
                if (flag11) {
                    drawPanel(graphics, 0, 0, GameCanvas.screenW, 30, false);
                    graphics.setClip(8, 0, GameCanvas.screenW - 16, 30);
                    counter8 = graphics.getFont().stringWidth(buildSkillDescription(degreeCount2));
                    // The text scrolls one pixel left each frame. Once it has fully passed the
                    // left edge it restarts at screenW - 8.
                    if (degreeCount-- + counter8 < 0) {
                        degreeCount = GameCanvas.screenW - 8;
                    }
                    drawOutlinedText(graphics, buildSkillDescription(degreeCount2), 5 + degreeCount, 4, 13226929, 726029, 20);
                    GameCanvas.render(graphics);
                }
            // Case 2 falls through on purpose, so state 2 also draws the party status rows below
            // rather than the single hero panel.
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 17:
            case 100:
                break;
            default:
                for (int i13 = 0; i13 < Hero.teamLength[0]; ++i13) {
                    if (unitIndex2 == i13) {
                        Hero hero3 = Hero.stateMachineArray[0][i13];
                        // Class portraits appear only on screens at least 208 pixels wide. Narrow
                        // screens show just the bars.
                        if (GameCanvas.screenW >= 208) {
                            switch (hero3.classID) {
                                case 0:
                                    knightImg.drawCell(graphics, hero3.getIntegerProperty(9), 10, GameCanvas.screenH - 4, false);
                                    break;
                                case 1:
                                    kingImg.drawCell(graphics, hero3.getIntegerProperty(9), 10, GameCanvas.screenH - 4, false);
                                    break;
                                case 2:
                                    pawnImg.drawCell(graphics, hero3.getIntegerProperty(9), 10, GameCanvas.screenH - 4, false);
                                    break;
                                case 3:
                                    queenImg.drawCell(graphics, hero3.getIntegerProperty(9), 10, GameCanvas.screenH - 4, false);
                                    break;
                            }
                        }
                        drawCursor(graphics, 130, GameCanvas.screenH - 35, 90);
                        for (int i15 = 0; i15 < 90; ++i15) {
                            // The bar fills 90 * hp / maxHp of its 90 cells; hp 45 of 90 lights 45
                            // cells. A zero maximum, here or in the 50-cell rows below, throws an
                            // exception.
                            if (i15 < 90 * hero3.getIntegerProperty(10) / hero3.getIntegerProperty(11)) {
                                pointerImg.drawCell(graphics, 33, 133 + i15 * 1, GameCanvas.screenH - 35 - 3, false);
                            }
                        }
                        triggers[1].draw(hero3.getIntegerProperty(10) + "/" + hero3.getIntegerProperty(11), graphics, 176, GameCanvas.screenH - 46, 17);
                        drawCursor(graphics, 130, GameCanvas.screenH - 17, 90);
                        for (int i16 = 0; i16 < 90; ++i16) {
                            if (i16 < 90 * hero3.getIntegerProperty(15) / hero3.getIntegerProperty(16)) {
                                pointerImg.drawCell(graphics, 32, 133 + i16 * 1, GameCanvas.screenH - 17 - 3, false);
                            }
                        }
                        triggers[1].draw(hero3.getIntegerProperty(15) + "/" + hero3.getIntegerProperty(16), graphics, 176, GameCanvas.screenH - 28, 17);
                    }
                }
                return;
        }

        for (int i18 = 0; i18 < Hero.teamLength[0]; ++i18) {
            Hero hero4 = Hero.stateMachineArray[0][i18];
            // Each party member gets a 75-pixel column, so a fourth member starts at x = 241 and
            // may go past narrow screens.
            triggers[0].draw(strings[hero4.getIntegerProperty(8)], graphics, 16 + i18 * 75, GameCanvas.screenH - 53, 20);
            drawCursor(graphics, 16 + i18 * 75, GameCanvas.screenH - 35, 50);
            for (int i20 = 0; i20 < 50; ++i20) {
                if (i20 < 50 * hero4.getIntegerProperty(10) / hero4.getIntegerProperty(11)) {
                    pointerImg.drawCell(graphics, 33, 19 + i20 * 1 + i18 * 75, GameCanvas.screenH - 35 - 3, false);
                }
            }
            triggers[1].draw(hero4.getIntegerProperty(10) + "/" + hero4.getIntegerProperty(11), graphics, 48 + i18 * 75, GameCanvas.screenH - 46, 17);
            drawCursor(graphics, 16 + i18 * 75, GameCanvas.screenH - 17, 50);
            for (int i22 = 0; i22 < 50; ++i22) {
                if (i22 < 50 * hero4.getIntegerProperty(15) / hero4.getIntegerProperty(16)) {
                    pointerImg.drawCell(graphics, 32, 19 + i22 * 1 + i18 * 75, GameCanvas.screenH - 17 - 3, false);
                }
            }
            triggers[1].draw(hero4.getIntegerProperty(15) + "/" + hero4.getIntegerProperty(16), graphics, 48 + i18 * 75, GameCanvas.screenH - 28, 17);
        }
    }
}
