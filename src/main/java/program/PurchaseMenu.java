/*
 * Runs the game shop's SMS purchase screen: update moves a small state machine from key presses,
 * paint draws the screen for the same state, and saveGame and loadGame persist what purchases
 * changed. In state 0 the player reads a paged price notice for purchaseItem and confirms or
 * cancels; confirming moves to state 1 and creates an SmsSender. When state reaches 3, update
 * counts one message against SmsQuota and then either grants the item and moves to state 4, or
 * saves and sends again. Rewards are written straight into Hero and GameMenu fields. saveGame
 * stores those fields, enabledFlags and every SmsQuota.sentCounts entry in one record, and
 * loadGame reads them back in the same order.
 */
package program;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// 游戏商店购买项菜单
public final class PurchaseMenu {

	/**
	 * Index of the item being bought; it selects the text in descriptions, the entries in
	 * SmsQuota.requiredCounts and SmsQuota.sentCounts, and the reward branch in update.
	 */
	public static int purchaseItem = 0;

	public static boolean upgraded = false;

	/**
	 * Stat value after the level card adds 3, passed to showLevelUp as its second argument.
	 */
	private static int savedValue;

	/**
	 * Stat value before the level card is applied, passed to showLevelUp as its first argument.
	 */
	private static int savedIndex;

	public static final String[] itemCodes = {
			"01", // 0           
			"02", // 1            
			"03", // 2         
			"04", // 3           
			"05", // 4  
			"06", // 5         
			"07", // 6           
			"08", // 7  
			"09", // 8          
			"10", // 9          
			"11", // 10          
			"12", // 11            
			"13", // 12          
			"14", // 13           
			"15", // 14  
			"16", // 15        
			"17"// 16   
	};

	static int[] fontPairs = {
			5, 0,
			14, 1,
			13, 2,
			12, 3,
			10, 4,
			16, 5,
			16, 6,
			5, 7,
			1, 8,
			5, 9,
			10, 10,
			16, 11,
			16, 12,
			0, 13,
			16, 14,
			16, 15,
			16, 16,
			16, 17
	};

	// 需要显示的提示信息，旨在提示欲购价格和支付方式

	private static String[] descriptions = {
			"点击“确定”，可购买游戏币10000两。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 0   
			"点击“确定”，可购买等级卡（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 1
			"", // 2   
			"点击“确定”，可购买双倍经验卡（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 3   
			"您已达到等级上限，点击“确定”，可购买解除等级上限（特殊功能），本游戏仅此一个等级限制。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 4
			"点击“确定”，可购买开启飞行模式(特殊功能)。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 5 
			"点击“确定”，可购买打折卡（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 6  
			"", // 7   
			"点击“确定”，可让他原地复活继续战斗（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 8  
			"游戏币不够，点击“确定”，可购买游戏币10000两。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 9  
			"点击“确定”，可购买解除等级上限（特殊功能），本游戏仅此一个等级限制。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 10  
			"点击“确定”，可以购买潜能点100点。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 11  
			"潜能点不够，点击“确定”，可以购买潜能点100点。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 12  
			"点击“确定”，可开启后续所有剧情(本游戏仅此一个剧情计费点)。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 13  
			"", // 14   
			"", // 15  
			"点击“确定”，可购买此次战斗敌人全灭功能。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 16  
			"点击“确定”，可购买开启飞行模式(特殊功能)。信息费2元/条（共1条，合计2元），不含通信费。（另附赠游戏币2000两）", // 17
	};

	static int state = 0;// 存放购买流程现在的状态

	static boolean messageSent = false;// 标识短信是否下单成功

	private static String[] wrappedLines;

	/**
	 * One-based page of the wrapped notice in state 0; page p starts at wrappedLines index (p - 1)
	 * * linesPerPage.
	 */
	static int pageIndex = 1;

	/**
	 * While true, the next paint splits the description again; paint clears it, so later frames
	 * reuse wrappedLines and a changed sent count only shows after this is set true again.
	 */
	static boolean needsWrap = true;

	/**
	 * Computed in paint and read in update, so update compares against the last painted value; it
	 * starts at 0, so an update before any paint skips paging.
	 */
	private static int pageCount;

	private static int linesPerPage;

	private static String extraMessage;

	private static int highlightColor;

	/**
	 * All 21 flags are written by saveGame and restored by loadGame in index order; the flight
	 * purchase sets index 0.
	 */
	public static boolean[] enabledFlags = {
			true, true, true, true, true, true, true, true,
			true, true, true, true, true, true, true, true,
			true, true, true, true, true
	};

	// 业务触发事件

	public static void update() {

		// Flow: 0 notice, 1 sending, 2 send failed, 3 one message counted, 4 success; any other
		// value returns without saving.
		switch (state) {

		case 0: // 初始状态

			// Before the last page, 16389 turns the page and 16390 cancels; the return stops
			// confirmation from happening on an earlier page.
			if (pageIndex < pageCount) {

				// 用户按了软键确定键，翻到下一页

				if (GameCanvas.isPressed(16389)) {

					pageIndex++;

					if (pageIndex > pageCount) {
						pageIndex = pageCount;
					}

				} else if (GameCanvas.isPressed(16390)) {

					// 用户按下取消键，返回

					messageSent = false;

					// Cancelling from item 8 sets screenState to 11 and dialogPending. Every other
					// item sets screenState to returnScreen. This same block repeats for every cancel
					// path, so change all copies together.
					if (purchaseItem == 8) {

						// Cancelling a revive calls Hero.resetStates(true) and TileMap.pause(-2),
						// then opens screen 11 with dialogPending set instead of going back to
						// returnScreen.
						Hero.resetStates(true);
						TileMap.pause(-2);

						GameMenu.screenState = 11;

						GameMenu.dialogPending = true;

					} else if (purchaseItem == 16) {

						// Cancelling item 16 resets GameMenu.commandPhase and stops the TileMap
						// flash before returning.
						GameMenu.commandPhase = 0;
						TileMap.stopFlash();

						GameMenu.screenState = GameMenu.returnScreen;

					} else {
						GameMenu.screenState = GameMenu.returnScreen;
					}

				}

				return;

			}

			if (GameCanvas.isPressed(16389)) {
				if (purchaseItem == 1) {
					// The level card adds 3 levels, so it is refused when that would pass
					// maxLevel; for example level 48 with maxLevel 50 gives 51 > 50, and the key
					// press is ignored.
					int oldCap = Hero.stateMachineArray[0][0].stats[0] + 3;
					// 等级卡升级后会超过等级上限时不允许购买
					if (oldCap > Hero.maxLevel) {
						return;
					}
				}
				// Moves from 0 to 1, the sending state, before the sender is created.
				state++;

				new SmsSender();

			}

			// 用户按下取消键，返回

			if (GameCanvas.isPressed(16390)) {
				messageSent = false;

				if (purchaseItem == 8) {

					Hero.resetStates(true);

					TileMap.pause(-2);

					GameMenu.screenState = 11;

					GameMenu.dialogPending = true;

				} else if (purchaseItem == 16) {

					GameMenu.commandPhase = 0;
					TileMap.stopFlash();

					GameMenu.screenState = GameMenu.returnScreen;

				} else {
					GameMenu.screenState = GameMenu.returnScreen;
				}

			}

			return;

		// Nothing in update leaves state 1; it changes only when state is assigned from outside
		// this method.
		case 1:

			return;

		case 2: // 短信下发失败状态

			if (GameCanvas.isPressed(16389)) {

				// 用户按了软键确定键，重新发送

				state = 1;

				new SmsSender();

			}

			if (GameCanvas.isPressed(16390)) {

				// 用户按下取消键，返回

				messageSent = false;

				if (purchaseItem == 8) {

					Hero.resetStates(true);

					TileMap.pause(-2);

					GameMenu.screenState = 11;

					GameMenu.dialogPending = true;

				} else if (purchaseItem == 16) {

					GameMenu.commandPhase = 0;
					TileMap.stopFlash();

					GameMenu.screenState = GameMenu.returnScreen;

				} else {
					GameMenu.screenState = GameMenu.returnScreen;
				}

			}

			return;

		case 3:
			// Each visit counts one sent message. For example, with requiredCounts 2 the first
			// visit raises sentCounts from 0 to 1, which is below 2, so the else branch sends
			// again; the second visit reaches 2 and the reward is granted.
			SmsQuota.sentCounts[purchaseItem]++;

			if (SmsQuota.requiredCounts[purchaseItem] <= SmsQuota.sentCounts[purchaseItem]) {

				if (messageSent == false) {
					messageSent = true;

				}

				switch (purchaseItem) {
				case 0:	// 游戏币
					// Items 0 and 9 add 12000 money; the other branches add 2000 on top of their
					// own effect.
					Hero.money = (Hero.money + 12000);
					break;
				case 9:
					Hero.money = (Hero.money + 12000);
					break;
				case 1: // 等级卡
					int heroIndex = 0; // 英雄的索引
					int attributeIndex = 0; // 属性的索引

					// 保存升级前的值
					savedIndex = Hero.stateMachineArray[heroIndex][0].getStat(attributeIndex);

					// 等级提升 3 级
					Hero.stateMachineArray[heroIndex][0].addStat(attributeIndex, 3);
					savedValue = Hero.stateMachineArray[heroIndex][0].stats[attributeIndex];

					upgraded = true;
					Hero.stateMachineArray[heroIndex][0].showLevelUp(savedIndex, savedValue);

					Hero.stateMachineArray[heroIndex][0].refresh(false);
					Hero.money = (Hero.money + 2000);
					break;
				case 3: // 双倍卡
					GameMenu.expMultiplier = 2;
					Hero.money = (Hero.money + 2000);
					break;
				case 17:
				case 5:	// 飞行模式
					GameMenu.cameraMode = 1;
					enabledFlags[0] = true;
					Hero.money = (Hero.money + 2000);
					break;
				case 6: // 打折
					GameMenu.doubleExp=true;
					Hero.money = (Hero.money + 2000);
					break;
					
				case 8: // 复活
					Hero.revive();
					Hero.money = (Hero.money + 2000);
					break;
					
				case 4: // 解锁/突破卡
					Hero.levelCapRemoved = true;
					// A maxLevel of 99 fits the single byte that saveGame writes for it.
					Hero.maxLevel = 99;
					GameMenu.showOutcome(0, 0);
					Hero.money = (Hero.money + 2000);
					break;
				case 16:// 战斗胜利
					Hero.money = (Hero.money + 2000);
					break;
				case 10: // 解锁/突破卡
					Hero.levelCapRemoved = true;
					Hero.maxLevel = 99;
					Hero.money = (Hero.money + 2000);
					break;
				case 11:
					Hero.sharedPoints += 10;	// 潜能点
					Hero.money = (Hero.money + 2000);
					break;
				case 12:
					Hero.sharedPoints += 10;
					Hero.money = (Hero.money + 2000);
					break;
				default:
					Hero.money = (Hero.money + 2000);
					break;
				}

				// The reward is applied once per entry into state 3, because state 4 does not come
				// back here.
				state = 4;

			} else {

				// 发送条数未满，需要继续发送

				// 两个飞行模式计费项共用发送计数
				if (purchaseItem == 5) {
					// Items 5 and 17 both open flight mode, so their counts are copied to each
					// other and progress on either counts for both.
					SmsQuota.sentCounts[17] = SmsQuota.sentCounts[purchaseItem];
				} else if (purchaseItem == 17) {
					SmsQuota.sentCounts[5] = SmsQuota.sentCounts[purchaseItem];
				}
				state = 1;

				// Saves before resending, so the partial count survives if the game stops during
				// the next send.
				saveGame();

				new SmsSender();

				return;

			}

			break;

		case 4:
			// This runs on every state-4 frame. The listed items reset their count to 0 and can be
			// bought again. Other items keep a count at or above the required count.
			if (SmsQuota.sentCounts[purchaseItem] >= SmsQuota.requiredCounts[purchaseItem]) {
				switch (purchaseItem) {
				case 0:
				case 1:

				case 8:
				case 9:
				case 11:
				case 12:				
				case 16:
					SmsQuota.sentCounts[purchaseItem] = 0;
					break;
				}
				saveGame();
			}
			if (GameCanvas.isPressed(16389)) {
				GameMenu.screenState = GameMenu.returnScreen;
			}

			break;
		default:
			return;

		}
		// Reached only from states 3 and 4, which break instead of returning, so those states save
		// each frame.
		saveGame();
	}

	public static void paint(Graphics g) {

		// Resets the clip to the full screen before the panel covers it.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		GameMenu.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);

		switch (state) {

		case 0: // 初始状态
		{
			String message = "";

			int i = 0;

			int lineIndex = 0;

			int drawnWidth = 0;

			// Three level-card checks come before the normal notice: already at maxLevel with the
			// cap removed, at maxLevel with the cap still on, and within 3 levels of maxLevel.
			if (Hero.stateMachineArray[0][0].stats[0] == Hero.maxLevel && purchaseItem == 1 && Hero.levelCapRemoved) {

				message = "您已经满级，无需再购买等级。";

				for (i = 0; i < message.length(); i++) {

					// Text is drawn one character at a time and wraps at width minus 15. Example
					// with width 176: the wrap width is 161. A 12-pixel character taking drawnWidth
					// from 155 to 167 gives 167 % 161 = 6, which is less than 12, so a new line
					// starts and drawnWidth drops to 161, which maps back to x = 5.
					GameMenu.drawOutlinedText(g, String.valueOf(message
							.charAt(i)),
							5
									+ drawnWidth
									% (GameCanvas.screenWidth - 3 * 5),
							3 + lineIndex
									* (GameCanvas.font
											.getHeight() + 1),
							0xc9d3b1, 0x0b140d, 20);

					drawnWidth += GameCanvas.font
							.charWidth(message.charAt(i));
					if (drawnWidth % (GameCanvas.screenWidth - 3 * 5) < GameCanvas.font
							.charWidth(message.charAt(i))) {
						lineIndex++;
						drawnWidth -= drawnWidth % (GameCanvas.screenWidth - 3 * 5);
					}

				}

				GameMenu.drawOutlinedText(g, "返回", GameCanvas.screenWidth - 5,
						GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 40);

				return;

			} else if (Hero.stateMachineArray[0][0].stats[0] == Hero.maxLevel && purchaseItem == 1
					&& !Hero.levelCapRemoved) {

				message = "您已达到等级上限，无法购买等级,请先到商城中解除等级上限（满级为99级）。";

				for (i = 0; i < message.length(); i++) {

					GameMenu.drawOutlinedText(g, String.valueOf(message
							.charAt(i)),
							5
									+ drawnWidth
									% (GameCanvas.screenWidth - 3 * 5),
							3 + lineIndex
									* (GameCanvas.font
											.getHeight() + 1),
							0xc9d3b1, 0x0b140d, 20);

					drawnWidth += GameCanvas.font
							.charWidth(message.charAt(i));
					if (drawnWidth % (GameCanvas.screenWidth - 3 * 5) < GameCanvas.font
							.charWidth(message.charAt(i))) {
						lineIndex++;
						drawnWidth -= drawnWidth % (GameCanvas.screenWidth - 3 * 5);
					}

				}

				GameMenu.drawOutlinedText(g, "返回", GameCanvas.screenWidth - 5,
						GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 40);

				return;

			} else if (Hero.stateMachineArray[0][0].stats[0] + 3 > Hero.maxLevel
					&& purchaseItem == 1) {

				if (!Hero.levelCapRemoved) {
					message = "即将达到等级上限，无法购买等级,请先到商城中解除等级上限(满级为99级)。";
				} else {
					message = "本游戏满级为99级，您的等级已接近上限，无需再购买等级。";
				}

				for (i = 0; i < message.length(); i++) {

					GameMenu.drawOutlinedText(g, String.valueOf(message
							.charAt(i)),
							5
									+ drawnWidth
									% (GameCanvas.screenWidth - 3 * 5),
							3 + lineIndex
									* (GameCanvas.font
											.getHeight() + 1),
							0xc9d3b1, 0x0b140d, 20);

					drawnWidth += GameCanvas.font
							.charWidth(message.charAt(i));
					if (drawnWidth % (GameCanvas.screenWidth - 3 * 5) < GameCanvas.font
							.charWidth(message.charAt(i))) {
						lineIndex++;
						drawnWidth -= drawnWidth % (GameCanvas.screenWidth - 3 * 5);
					}

				}

				GameMenu.drawOutlinedText(g, "返回", GameCanvas.screenWidth - 5,
						GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 40);

				return;

			}

			String description = descriptions[purchaseItem];

			// The quota text begins with '+', the split character, so splitByPlus puts it on its own
			// line.
			if (SmsQuota.requiredCounts[purchaseItem] > 1) {
				// Added only for items that need more than one message, and shows the sent and
				// remaining counts; for example required 3 and sent 1 gives 1 sent and 2 still
				// needed.
				extraMessage = new StringBuffer()
						.append("+您已发送")
						.append(SmsQuota.sentCounts[purchaseItem])
						.append("条短信，还需发送")
						.append(SmsQuota.requiredCounts[purchaseItem]
								- SmsQuota.sentCounts[purchaseItem])
						.append("条短信。").toString();
				description += extraMessage;
			}

			if (needsWrap) {

				needsWrap = false;

				wrappedLines = GameLoader.splitByPlus(
						description, '+');

			}

			// Page height left after one font row for the soft keys, divided by rows of font
			// height + 2; for example height 208 and font 16 give (208 - 2 - 16) / 18 = 10 lines.
			linesPerPage = (GameCanvas.screenHeight - 2 * 1 - GameCanvas.font
					.getHeight())
					/ (GameCanvas.font.getHeight() + 2);

			// Rounds up; 23 lines with 10 per page gives 23 / 10 + 1 = 3 pages, while 20 lines
			// gives exactly 2.
			pageCount = wrappedLines.length % linesPerPage == 0 ? wrappedLines.length
					/ linesPerPage
					: wrappedLines.length / linesPerPage + 1;

			if (pageCount > 1) {

				for (i = 0; i < linesPerPage; i++) {

					// The last page may be partly filled, and null entries from the split are
					// skipped instead of drawn.
					if (i + (pageIndex - 1) * linesPerPage >= wrappedLines.length
							|| wrappedLines[i + (pageIndex - 1) * linesPerPage] == null) {
						continue;
					}

					GameMenu.drawOutlinedText(g, wrappedLines[i + (pageIndex - 1) * linesPerPage], 5, 3 + i * GameCanvas.font.getHeight() + 2, 0xc9d3b1, 0x0b140d, 20);

				}

				// Only the last page offers confirm; earlier pages show next page and back,
				// matching the paging branch in update.
				if (pageIndex == pageCount) {
					GameMenu.drawOutlinedText(g, "确定", 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 36);
					GameMenu.drawOutlinedText(g, "取消", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 40);
					return;
				}

				GameMenu.drawOutlinedText(g, "下一页", 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 36);
				GameMenu.drawOutlinedText(g, "返回", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 40);
				return;

			}
			// With a single page, every wrapped line is drawn and the confirm and cancel keys are
			// shown.
			for (i = 0; i < wrappedLines.length; i++) {
				GameMenu.drawOutlinedText(g, wrappedLines[i], 5, 3 + i * GameCanvas.font.getHeight() + 2, 0xc9d3b1, 0x0b140d, 20);
			}
			GameMenu.drawOutlinedText(g, "确定", 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 36);
			GameMenu.drawOutlinedText(g, "取消", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 40);
		}
			break;

		case 1:

			GameMenu.drawOutlinedText(g, "发送中.....", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0xc9d3b1, 0x0b140d, Graphics.HCENTER | Graphics.BOTTOM);

			break;

		case 2:

			GameMenu.drawOutlinedText(g, "发送失败!请重试!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0xc9d3b1, 0x0b140d, Graphics.HCENTER | Graphics.BOTTOM);

			GameMenu.drawOutlinedText(g, "重试", 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 36);
			GameMenu.drawOutlinedText(g, "返回", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 40);

			break;

		case 4:

			GameMenu.drawOutlinedText(g, "购买成功!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0xc9d3b1, 0x0b140d, Graphics.HCENTER | Graphics.BOTTOM);

			GameMenu.drawOutlinedText(g, "确定键继续游戏!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 25, 0xc9d3b1, 0x0b140d, Graphics.HCENTER | Graphics.BOTTOM);

			GameMenu.drawOutlinedText(g, "继续", 5, GameCanvas.screenHeight - 3, 0xc9d3b1, 0x0b140d, 36);

			highlightColor = 0x0b140d;

			GameMenu.drawOutlinedText(g, "请及时保存游戏!", GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2 + 25 + 25, 0xc9d3b1, highlightColor,
					Graphics.HCENTER | Graphics.BOTTOM);

			break;

		}

	}

	/**
	 * Writes one record in a fixed order: expMultiplier and maxLevel as one byte each, cameraMode
	 * as a byte, two booleans, the enabledFlags booleans, then each sentCounts value as a
	 * four-byte int.
	 */
	protected static void saveGame() {
		try {

			// The true argument creates the store if it does not exist yet.
			RecordStore rsCrystal = RecordStore.openRecordStore("FENGMOJIE2SMS",
					true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			try {
				// 保存基本信息
				dos.write(GameMenu.expMultiplier);
				dos.writeBoolean(Hero.levelCapRemoved);
				dos.writeByte(GameMenu.cameraMode);
				dos.writeBoolean(GameMenu.doubleExp);
				dos.write(Hero.maxLevel);

				for (int i = 0; i < enabledFlags.length; i++) {
					dos.writeBoolean(enabledFlags[i]);
				}

				// 保存各计费项已发送的短信条数
				for (int i = 0; i < SmsQuota.sentCounts.length; i++) {
					dos.writeInt(SmsQuota.sentCounts[i]);
				}

			} catch (IOException e) {
				// An IOException is only printed; the record is still written from whatever bytes
				// bos holds.
				e.printStackTrace();
			}

			byte[] data = bos.toByteArray();

			// 如果记录为空，则写入
			if (rsCrystal.getNumRecords() == 0) {

				rsCrystal.addRecord(data, 0, data.length);

				// 如果已经有记录了，则使用已经存在的记录
			} else {
				rsCrystal.setRecord(1, data, 0, data.length);
			}
			rsCrystal.closeRecordStore();
		} catch (RecordStoreFullException e) {

			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Restores the fields saveGame wrote, reading them back in the same order.
	 */
	protected static void loadGame() {

		try {
			RecordStore rsCrystal = RecordStore.openRecordStore("FENGMOJIE2SMS", true);
			// 记录为空时不做处理
			if (rsCrystal.getNumRecords() == 0) {
				// With no saved record, every field keeps its current value.
				return;
			}
			try {
				byte data[] = rsCrystal.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				// The reads must follow saveGame's write order and sizes, or every later field is
				// read from the wrong bytes.
				GameMenu.expMultiplier = dis.read();

				Hero.levelCapRemoved = dis.readBoolean();

				GameMenu.cameraMode = dis.readByte();
				GameMenu.doubleExp = dis.readBoolean();

				Hero.maxLevel = dis.read();

				for (int i = 0; i < enabledFlags.length; i++) {
					enabledFlags[i] = dis.readBoolean(); 
				}
				for (int i = 0; i < SmsQuota.sentCounts.length; i++) {
					SmsQuota.sentCounts[i] = dis.readInt();
				}

			} catch (Exception e) {
			}
			rsCrystal.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

}
