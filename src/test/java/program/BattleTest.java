/*
 * Plays real battles through the running game with the inherited harness helpers (startGame, walk,
 * press, waitUntil, field) and checks random encounters, damage, skills, statuses, escape, the
 * level cap and the purchase commands. Before each test, freshGame starts a new game, resets the
 * wheel markers, raises the level cap and fixes every random number with roll, so results repeat.
 * Most tests enter a battle through battleFromNpc, which briefly turns event 0 into a BATTLE
 * action. The helpers wheel, attack and flee turn battle commands into key presses on the command
 * wheel.
 */
package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameDataTables;
import unnamed.WorldData;

/**
 * Battle: random encounters on map 1, the BATTLE event action, the command wheel, targets, enemy turns,
 * statuses, results and defeat. Party: 少侠 (role 0, atk 12 def 6, hp 100) and 阿青 (role 1); enemy group 0 =
 * two 山贼 (hp 40, atk 8, def 2). The wheel slot of each hero starts at 0 (攻击); LEFT 技能, DOWN 使用,
 * UP 购买 (battle shop), UP UP 灭, RIGHT 逃跑.
 */
public class BattleTest extends GameHarness
{
    /**
     * Runs before each test: waits until the loading screen (state 5) is gone, ends any running
     * battle and raises maxLevel to 30 so level-ups are not blocked.
     */
    @Before
    public void freshGame()
    {
        startGame();
        waitUntil("no loading", () -> GameMenu.screenState != 5);
        if (Hero.battleMode) {
            Hero.endTurn(true);
        }
        GameMenu.cameraMode = -1;
        Hero.maxLevel = 30;
        // Every hero's wheel marker returns to slot 0 (攻击), so a bare OK means attack.
        java.util.Arrays.fill((int[]) field(GameMenu.class, "wheelSlots"), 0);
        // A fixed roll of 50 by default; the defeat test relies on this value keeping enemies from
        // using skills.
        roll(50);
        freshMap();
    }

    @Test
    public void j12WalkingOnMap1MeetsEnemiesAndAWonBattleGivesItsRewards()
    {
        // Walking right from the start reaches the door node to map 1; the loading screen (state
        // 5) marks the change of map.
        walk(RIGHT, () -> GameMenu.screenState == 5);
        waitUntil("map 1", () -> GameMenu.screenState == 6 && GameLoader.currentMap == 1);
        waitUntil("the end of the bars", () -> GameMenu.transitionX < 0);
        int key = RIGHT;
        // Paces between x 260 and 60, about 12 tiles each way, for up to 12 legs; map 1's
        // encounter entry {0, 20} starts a fight after 20 to 40 tiles, so 12 legs are more than
        // enough.
        for (int i = 0; i < 12 && !Hero.battleMode; i++, key = key == RIGHT ? LEFT : RIGHT) {
            final int k = key;
            walk(key, () -> Hero.battleMode || (k == RIGHT ? Hero.heroSprite.pixelX >= 260 : Hero.heroSprite.pixelX <= 60));
        }
        assertTrue("an encounter within 40 tiles", Hero.battleMode);
        waitUntil("the battle screen", () -> GameMenu.loaded && GameMenu.transitionX < 0);
        assertEquals(2, Hero.partySizes[1]);
        Hero enemy = Hero.getHero(1, 0);
        Hero hero = Hero.getHero(0, 0);
        assertTrue("enemies and party stand on the battle layer", enemy.visible && hero.visible && enemy.isEnemy);
        // Enemies stand to the left of the party.
        assertTrue(enemy.pixelX < hero.pixelX);
        assertFalse("the map leader is hidden", Hero.heroSprite.visible);
        int money = Hero.money;
        int drops = Hero.itemCounts[6];
        hero.setStat(20, 200);                       // one blow each
        Hero.getHero(0, 1).setStat(20, 200);
        attack();
        waitUntil("the first enemy falls", () -> enemy.getStat(10) == 0);
        attack();
        waitUntil("the results", () -> GameMenu.commandPhase == 7);
        // Each 山贼 gives 200 exp in enemyStats, so two of them give 400.
        assertEquals(400, Hero.rewards[0]);
        // Up to 12 OK presses page through the result messages until the battle screen unloads.
        for (int i = 0; i < 12 && GameMenu.loaded; i++) {
            press(FIRE);
        }
        waitUntil("back on the map", () -> !GameMenu.loaded && GameMenu.screenState == 6);
        assertFalse(Hero.battleMode);
        assertTrue(Hero.heroSprite.visible);
        assertFalse(hero.visible);
        assertEquals("each member gets 200 exp: level 2", 2, hero.getStat(0));
        assertEquals(2, Hero.getHero(0, 1).getStat(0));
        // heroSkills row 0 is {1, 10, 2, 15}, so skill 15 is learnt at level 2.
        assertTrue("少侠 learns 金刚 at level 2", hero.knowsSkill(15));
        // Each 山贼 gives 50 money, so two of them give 100.
        assertEquals(money + 100, Hero.money);
        assertEquals(drops + 1, Hero.itemCounts[6]);
        assertEquals(0, Hero.partySizes[1]);
        assertNull(Hero.getHero(1, 0));
    }

    @Test
    public void j12TheBattleEventStartsAFightAndALostOneEndsOnScreen11()
    {
        battleFromNpc();
        assertEquals(0, GameLoader.currentMap);
        for (int i = 0; i < 2; i++) {
            // With hp (stat 10) at 1, both heroes fall to the first enemy blows.
            Hero.getHero(0, i).setStat(10, 1);
        }
        roll(50);                                    // enemies never use their skills
        for (int i = 0; i < 2; i++) {
            attack();
        }
        // Screen 11 is where a lost battle ends.
        waitUntil("defeat", () -> GameMenu.screenState == 11);
        assertFalse(GameMenu.loaded);
        assertFalse(Hero.battleMode);
        assertTrue(Hero.checkAllState(0, (byte) 7));
        assertEquals(0, Hero.partySizes[1]);
        press(SOFT_RIGHT);                           // 否: no save to load, back to the title
        waitUntil("the title", () -> GameMenu.screenState == 4);
    }

    @Test
    public void damageFollowsAttackAndDefence()
    {
        battleFromNpc();
        Hero hero = Hero.getHero(0, 0);
        Hero enemy = Hero.getHero(1, 0);
        hero.setStat(10, 100);
        enemy.hit(hero, 0);                           // 8 - 6/2 = 5
        assertEquals(95, hero.getStat(10));
        assertEquals(-5, hero.hpDelta);
        assertEquals(11, hero.numberTimer);
        enemy.attackUp = true;                        // attack up: 12 - 3
        enemy.hit(hero, 0);
        assertEquals(86, hero.getStat(10));
        enemy.attackUp = false;
        hero.defenseUp = true;                          // defence up: 8 - 9/2
        enemy.hit(hero, 0);
        assertEquals(82, hero.getStat(10));
        hero.defenseUp = false;
        // With stat 25 at 100 the formula would fall below 1, and the hit is raised to the minimum
        // of 1.
        hero.setStat(25, 100);
        enemy.hit(hero, 0);
        assertEquals("at least 1", 81, hero.getStat(10));
        enemy.setStat(10, 0);
        assertTrue(Hero.checkAllState(1, (byte) 7) == false);
        // With enemy 0 dead, the first target found is index 1.
        assertEquals("a dead enemy is no target", 1, Hero.findFirstUnit(1, (byte) 5));
    }

    @Test
    public void aWholeSideSkillCostsEnergyAndHitsEveryLivingEnemy()
    {
        battleFromNpc();
        Hero hero = Hero.getHero(0, 0);
        hero.learnSkill(11);                          // 横扫: -20%, +5, whole side, 8 energy
        int mp = hero.getStat(15);
        wheel(LEFT);
        waitUntil("the skill list", () -> GameMenu.screenState == 15);
        // Menu values are the skill number times 13; DOWN is pressed up to 4 times until 横扫 (11 *
        // 13) is selected.
        for (int i = 0; i < 4 && ((Item) field(GameMenu.class, "choiceMenu")).selectedValue(0) != 11 * 13; i++) {
            press(DOWN);
        }
        assertEquals(11 * 13, ((Item) field(GameMenu.class, "choiceMenu")).selectedValue(0));
        press(FIRE);
        waitUntil("the target cursor", () -> GameMenu.screenState == 6 && GameMenu.commandPhase == 2);
        assertTrue("an attack skill targets the enemies", GameMenu.targetsEnemy);
        press(FIRE);
        // Waits until the phase has left the target and action phases (2, 3, 4).
        waitUntil("the next turn", () -> GameMenu.commandPhase != 3 && GameMenu.commandPhase != 4 && GameMenu.commandPhase != 2);
        assertEquals(mp - 8, hero.getStat(15));
        // 12 - 1 + 5 + 12*20/100 = 18 on each
        assertEquals(22, Hero.getHero(1, 0).getStat(10));
        // The whole-side skill deals the same 18 to the second enemy.
        assertEquals(22, Hero.getHero(1, 1).getStat(10));
    }

    @Test
    public void statusesComeWithTheirChanceAndTickAtRoundChanges() throws Exception
    {
        battleFromNpc();
        Hero hero = Hero.getHero(0, 0);
        Hero enemy = Hero.getHero(1, 0);
        // The skill field holds the skill number times 13, the same form as the menu values.
        enemy.skill = 14 * 13;                        // 毒掌: poison only, 50%, 3 rounds
        roll(50);
        enemy.useSkill();
        assertFalse("a roll of 50 misses", hero.poisoned);
        assertEquals("status only: no damage", 0, hero.hpDelta);
        // 49 is below the 50% chance, so the poison lands, and on both party members, because the
        // skill covers the whole side.
        roll(49);
        enemy.useSkill();
        assertTrue(hero.poisoned && Hero.getHero(0, 1).poisoned);
        assertEquals(3, hero.poisonTurns);
        assertTrue(Hero.anyWithStatus(0, (byte) 1));
        hero.setStat(10, 100);
        hero.setStat(15, 40);
        // Reflection is needed because both tick methods are private.
        Method poison = GameMenu.class.getDeclaredMethod("tickPoisonEffects", int.class);
        Method status = GameMenu.class.getDeclaredMethod("tickStatusEffects", int.class);
        poison.setAccessible(true);
        status.setAccessible(true);
        poison.invoke(null, 0);
        assertEquals("poison drains 10%", 90, hero.getStat(10));
        // 10% of 40 mp is 4, leaving 36.
        assertEquals(36, hero.getStat(15));
        poison.invoke(null, 0);
        // Four ticks in all use up the poison.
        poison.invoke(null, 0);
        poison.invoke(null, 0);
        assertFalse("poison ends after its rounds", hero.poisoned);
        assertEquals(0, hero.statusKind);
        // sleep: no turn while it lasts
        hero.addStatusEffect(4, 1);
        assertEquals(4, hero.statusKind);
        assertEquals(1, Hero.findFirstUnit(0, (byte) 4));
        status.invoke(null, 0);
        assertTrue(hero.asleep);
        status.invoke(null, 0);
        assertFalse(hero.asleep);
        assertEquals(0, Hero.findFirstUnit(0, (byte) 4));
    }

    @Test
    public void escapeFailsOnABadRollOrWhileAMemberIsDownAndOtherwiseLeaves()
    {
        battleFromNpc();
        // Hero 0 is kept alive so that only the downed second member (hp 0) decides this escape.
        Hero.getHero(0, 0).setStat(10, 9999);
        Hero.getHero(0, 1).setStat(10, 0);
        roll(5);
        flee();
        waitUntil("the refusal", () -> GameMenu.commandPhase == 17);
        assertEquals("a member is down", "逃跑失败", ((String[]) field(GameMenu.class, "dialogLines"))[0]);
        // rest revives the second member so that the roll alone decides the next escapes.
        Hero.getHero(0, 1).rest();
        roll(50);
        flee();
        waitUntil("the failure", () -> GameMenu.commandPhase == 17);
        assertTrue(Hero.battleMode);
        // A roll of 50 and a roll of 0 both fail, and a roll of 19 succeeds.
        roll(0);
        flee();
        waitUntil("the failure", () -> GameMenu.commandPhase == 17);
        roll(19);
        flee();
        waitUntil("away", () -> !Hero.battleMode && !GameMenu.loaded);
        // A successful escape removes every enemy and shows the map leader again.
        assertEquals(0, Hero.partySizes[1]);
        assertTrue(Hero.heroSprite.visible);
    }

    @Test
    public void atTheLevelCapExpStopsAndTheCapRemovalIsOffered()
    {
        battleFromNpc();
        // collectRewards runs before showOutcome shows the results.
        Hero.collectRewards();
        Hero hero = Hero.getHero(0, 0);
        // at the cap: no exp, the message and the purchase offer (item 4)
        Hero.maxLevel = 1;
        hero.setStat(1, 50);                          // 50 + 200 passes the level-1 threshold 200
        // At the cap, no exp is added; instead the message appears, and the purchase screen (18)
        // opens on item 4.
        GameMenu.showOutcome(0, 0);
        assertEquals("达等级上限,右软键商城解除", ((String[]) field(GameMenu.class, "dialogLines"))[0]);
        assertEquals(1, hero.getStat(0));
        assertEquals(50, hero.getStat(1));
        assertEquals(18, GameMenu.screenState);
        assertEquals(4, PurchaseMenu.purchaseItem);
        press(SOFT_RIGHT);
        waitUntil("back in battle", () -> GameMenu.screenState == 6);
    }

    @Test
    public void theKillAllCommandOpensThePurchaseAndItsCancelReturnsToTheWheel()
    {
        battleFromNpc();
        // UP UP is 灭; it opens the purchase screen for item 16 and leaves the battle in phase 11.
        wheel(UP, UP);
        waitUntil("the purchase screen", () -> GameMenu.screenState == 18);
        assertEquals(16, PurchaseMenu.purchaseItem);
        assertEquals(11, GameMenu.commandPhase);
        // Cancelling returns to the wheel in phase 0 with the battle still running.
        press(SOFT_RIGHT);
        waitUntil("back in battle", () -> GameMenu.screenState == 6);
        assertEquals(0, GameMenu.commandPhase);
        assertTrue(Hero.battleMode);
        // the battle shop: 购买 (UP) buys the first item of the battle stock
        int money = Hero.money;
        int count = Hero.itemCounts[GameDataTables.battleShopItems[0]];
        wheel(UP);
        waitUntil("the battle shop", () -> GameMenu.screenState == 15);
        press(FIRE);
        assertEquals(count + 1, Hero.itemCounts[GameDataTables.battleShopItems[0]]);
        assertTrue(Hero.money < money);
        press(SOFT_RIGHT);
        waitUntil("back in battle", () -> GameMenu.screenState == 6);
        // an item on an ally: 药 heals the chosen member
        Hero hero = Hero.getHero(0, 0);
        hero.setStat(10, 10);
        wheel(DOWN);
        waitUntil("the item list", () -> GameMenu.screenState == 15);
        // Item values are the item number times 13; DOWN is pressed up to 8 times until 药 (6 * 13)
        // is selected.
        for (int i = 0; i < 8 && ((Item) field(GameMenu.class, "choiceMenu")).selectedValue(0) != 6 * 13; i++) {
            press(DOWN);
        }
        int potions = Hero.itemCounts[6];
        press(FIRE);
        waitUntil("the target cursor", () -> GameMenu.screenState == 6 && GameMenu.commandPhase == 2);
        assertFalse("an item goes to the own side", GameMenu.targetsEnemy);
        press(FIRE);
        // Healed means hp (stat 10) equals its maximum (stat 11).
        waitUntil("healed", () -> hero.getStat(10) == hero.getStat(11));
        assertEquals(potions - 1, Hero.itemCounts[6]);
    }

    // ---------------- helpers ----------------

    /** The NPC's event made a BATTLE action with enemy group 0; talk to him and wait for the battle screen. */
    private static void battleFromNpc()
    {
        // Event 0's actions are saved and put back in finally, so later tests still see the NPC's
        // own event even if a wait fails.
        short[] npcEvent = WorldData.eventActions[0];
        WorldData.eventActions[0] = new short[] {WorldData.BATTLE, 0, 0};
        try {
            walkToNpc();
            talk();
            waitUntil("the battle screen", () -> GameMenu.loaded && Hero.battleMode && GameMenu.transitionX < 0);
        } finally {
            WorldData.eventActions[0] = npcEvent;
        }
        assertEquals(2, Hero.partySizes[1]);
        assertNotNull(Hero.activeHero);
        // Two frames let the new battle screen settle before keys are sent.
        frames(2);
    }

    /** OK opens the wheel (its marker put back on the centre, 攻击), the arrows move it, OK takes the command. */
    private static void wheel(int... keys)
    {
        // Waits for a party turn with the wheel closed, then puts the current hero's marker back
        // on slot 0, so the keys always start from 攻击.
        waitUntil("a party turn", () -> GameMenu.commandPhase == 0 && !GameMenu.inResult);
        ((int[]) field(GameMenu.class, "wheelSlots"))[Hero.getHero(0, GameMenu.partyIndex).role] = 0;
        press(FIRE);
        // inResult turning true means the wheel is open and ready for arrow keys.
        waitUntil("the wheel", () -> GameMenu.inResult);
        for (int k : keys) {
            press(k);
        }
        press(FIRE);
    }

    /** 攻击, then OK strikes the first living enemy. */
    private static void attack()
    {
        wheel();
        waitUntil("the target cursor", () -> GameMenu.commandPhase == 2);
        press(FIRE);
    }

    /** The wheel's right slot: 逃跑. */
    private static void flee()
    {
        wheel(RIGHT);
    }

    /** Every random number of the game becomes v (below the bound). */
    private static void roll(final int v)
    {
        try {
            // Replaces Hero's private static random, so every roll in the game goes through the
            // override below.
            java.lang.reflect.Field f = Hero.class.getDeclaredField("random");
            f.setAccessible(true);
            f.set(null, new java.util.Random() {
                public int nextInt(int n)
                {
                    // Clamping to n - 1 keeps the value within the bound of nextInt(n); roll(50)
                    // against nextInt(10) gives 9.
                    return Math.min(v, n - 1);
                }
            });
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
