package program;

import javax.microedition.lcdui.Graphics;

import unnamed.GameDataTables;

/**
 * 游戏菜单类
 * 负责处理游戏中的菜单系统，包括物品、存档、声音、帮助、消息列表等功能
 * 继承自GameLoader类
 */
public final class GameMenu extends GameLoader
{
  
private static Sprite sprite;
// 箭头图
private static SpriteSheet arrows;

static SpriteSheet cursorFrame;

static boolean loaded;

static int dayCount;

static int frameDelay = 60;

private static boolean closing = false;

/** 当前选中的物品索引 */
private int mouseY;
/** 是否正在选择物品的使用对象 */
private boolean keyLatched = false;


/** 主菜单选项 */
private static String[] menuLabels =
		{
		"保存游戏", "读取游戏", "声音", "游戏帮助", "回主菜单"};

/** 菜单光标索引 */
private static int menuCursor;

/** 消息列表首行索引 */
private static int eventIndex;

/** 光标行数 */
private static int cursorRow;

/** 物品使用对象的队员索引 */
private int targetIndex;


private static boolean hasBuffDouble = false;


private static boolean menuActive = true;

/**
 * 检查物品是否显示在物品栏中
 * 物品类型为7(技能书)、6(特殊物品)或5(药品)时显示
 * 
 * @param newItemId 新物品ID
 * 
 * @return boolean 物品是否显示在物品栏中
 */
 private static boolean isUsableItem(int newItemId) {
       // Each item owns a 13-entry record in eventScripts; offset 6 holds the type, so item 4
       // reads index 58.
       if (GameDataTables.eventScripts[(newItemId * 13) + 6] == 7 || // 物品类型为7(技能书)
                    GameDataTables.eventScripts[(newItemId * 13) + 6] == 6 || // 物品类型为6(特殊物品)
                    GameDataTables.eventScripts[(newItemId * 13) + 6] == 5) { // 物品类型为5(药品)
               return true;
       }
       return false;
}
/**
 * 计算当前可使用的物品数量
 * 遍历物品列表，统计数量大于0且类型符合要求的物品
 * 
 * @return int 可使用的物品数量
 */
private int countUsableItems() {
       int nItemCount = 0;
       // Index 0 is never counted; item ids start at 1.
       for (int i = 1; i < Hero.itemCounts.length; i++) {
               if (Hero.itemCounts[i] > 0 && isUsableItem( i )) {
                       nItemCount++;
               }
       }
       return nItemCount;
}
/**
 * 绘制物品菜单
 * 显示背包中的物品列表，处理物品使用逻辑
 * 包括物品描述显示、使用物品等操作
 * 
 * @param graphics 图形对象
 */
private void drawItemMenu(Graphics graphics) {
	int nCurShowNum = 0;
	// Sized by a first pass over the same filter, so the fill loop below writes exactly
	// nIds.length entries; the two filters must stay identical or the array overflows or leaves
	// trailing zeros.
	int[] nIds = new int[ countUsableItems()];
	for (int i = 1; i < Hero.itemCounts.length; i++) {
		if (Hero.itemCounts[i] > 0 && isUsableItem( i )) {
			nIds[nCurShowNum] = i;
			nCurShowNum++;
		}
	}
	if (keyLatched ) {
		int w = 170;
		int h = 180;

		int x = GameCanvas.centerX - (w >> 1);
		int y = GameCanvas.centerY - (h >> 1);

		fillPanel( graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0x304b30 );
		
		drawPanel( graphics, x, y, w, h, true );
		drawButtonBar(graphics,  "确定", "返回", 170,  220);
		// Reads offset 6 at mouseY + 6 without the * 13 record stride used everywhere else, so it
		// indexes by cursor position rather than by item record.
		int useAll = GameDataTables.eventScripts[mouseY + 6] == -2 ? 1 : 0;
		for (int i = 0; i < Hero.partySize[0]; i++) {
                       Hero hero=null;
		if((hero = Hero.getMember( 0, i )) != null){
			if (i == targetIndex || useAll != 0) {
				arrows.drawFrame( graphics,27, x + 10, y + 72 + i * 26, false  );
			}

			triggers[0].drawText( strings[hero.getStat(8)], graphics, x + 24, y + 72 + i * 26, 0 );
			drawCursor( graphics, x + 85, y + 63 + 9 + i * 26, 0x32 );
			drawCursor( graphics, x + 85, y + 62 + i * 26, 0x32 );
			for (int j = 0; j < 0x32; j++) {
				// Bar length scales current over max onto 50 pixels, e.g. 30 of 120 gives 12; a
				// max stat of zero divides by zero.
				if (j < hero.getStat(10) * 0x32 /  hero.getStat(11)) {
					arrows.drawFrame( graphics, 33, ((x + 85 + 3) + j ), ((y + 59) + i * 26), false);
				}
				if (j < hero.getStat(15) * 0x32 / hero.getStat(16)) {
					arrows.drawFrame( graphics,32, ((x + 85 + 3) + j), ((y + 60 + 9) + i * 26), false);
				}
			}
			}
		}
		for (int i = 0; i < 3; i++) {
			graphics.setColor( 0x865011 );
			graphics.drawLine( x + 24, (y + 73) + i * 26, (x + 170) - 24, (y + 73) + i * 26 );
		}
		triggers[0].drawText( "给谁使用：", graphics, x + 24, y + 32, 0 );
		if (GameCanvas.keyPressed( 16390)) {
			keyLatched = false;
		}
		if (GameCanvas.keyPressed( 16384)) {
			targetIndex--;
			if (targetIndex < 0) {
				targetIndex = Hero.partySize[0] - 1;
			}
		}
		if (GameCanvas.keyPressed( 16385)) {
			targetIndex++;
			if (targetIndex > Hero.partySize[0] - 1) {
				targetIndex = 0;
			}
		}
		if (GameCanvas.keyPressed( 16389) || GameCanvas.keyPressed( 16388) || GameCanvas.keyPressed( 53)) {
			// mouseY indexes the filtered nIds list, not the item id itself.
			int nId = nIds[mouseY];
			Hero.itemCounts[nId]--;
			int maxHP = Hero.getMember( 0, targetIndex ).getStat(11);
			// New value is max * percent / 100 plus a flat amount, e.g. max 200, percent 50, flat
			// 10 gives 110; it replaces the current value rather than adding to it and is not
			// capped at max.
			maxHP = maxHP * GameDataTables.eventScripts[nId * 13] / 100 + GameDataTables.eventScripts[nId * 13 + 2];
			int maxSP = Hero.getMember( 0, targetIndex ).getStat(16);
			maxSP = maxSP * GameDataTables.eventScripts[nId * 13 + 1] / 100 + GameDataTables.eventScripts[nId * 13 + 3];
			Hero.getMember( 0, targetIndex ).setStat(10,maxHP);
			Hero.getMember( 0, targetIndex ).setStat(15,maxSP);
			if (Hero.itemCounts[nId] <= 0 ) {
				// After the item runs out it drops from the list, so a cursor that was on the last
				// entry now equals the new count and must step back; below zero the grid is empty
				// and the menu returns to the tabs.
				if (mouseY == countUsableItems()) {
					mouseY--;
					if (mouseY < 0) {
						keyLatched = false;
						hasBuffDouble = false;
						menuActive = true;
					}
				}
			}
			keyLatched = false;
		}
		
	} else {
		drawConfirmDialog( graphics, true );
		drawTabs( graphics );
		// 39 slots are drawn as 3 rows of 13; slot i sits at column i % 13, row i / 13, e.g. slot
		// 15 is column 2, row 1.
		for (int i = 0; i < 39; i++) {
			graphics.setColor( 0x865011 );
			graphics.fillRect(10 + (i % 13) * 17, 50 + (i / 13) * 21, 16, 16 );
			graphics.setColor( 0xeedf94 );
			graphics.fillRect(11 + (i % 13) * 17, 51 + (i / 13) * 21, 14, 14 );
		}

		for (int i = 0; i < nIds.length; i++) {
			// Description is shown only while the grid has focus (hasBuffDouble); otherwise items
			// are drawn without a highlight.
			if (i == mouseY && hasBuffDouble  ) {
				graphics.setColor( 0 );
				graphics.drawRect(9 + (mouseY % 13) * 17, 50 + (mouseY / 13) * 21 - 1, 17, 17 );
				graphics.drawString(strings[(GameDataTables.eventScripts[nIds[mouseY] * 13 + 4])], 12, 123,20);
				String toPrint = "";
				// Type 5 items show price and effects built from the record: offset 10 status
				// cure, offsets 0 and 1 percents, 2 and 3 flat amounts, 7 price; other types show
				// the text indexed by offset 5.
				if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 6] == 5) {
					short status = GameDataTables.eventScripts[nIds[mouseY] * 13 + 10];
					if (status != 0) {
						if (status == 1) {
							toPrint = toPrint + " 解除人物死亡状态";
						} else if (status == 2) {
							toPrint = toPrint + " 解除人物中毒状态";
						} else if (status == 3) {
							toPrint = toPrint + " 解除人物昏睡状态";
						}
					} else {
						if (GameDataTables.eventScripts[nIds[mouseY] * 13] > 0) {
							toPrint = toPrint + " 恢复血气";
							if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 2] > 0) {
								toPrint = toPrint + GameDataTables.eventScripts[nIds[mouseY] * 13 + 2] + "+";
							}
							toPrint = toPrint + GameDataTables.eventScripts[nIds[mouseY] * 13] + "%";
						}
						if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 1] > 0) {
							toPrint = toPrint + " 恢复真气";
							if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 3] > 0) {
								toPrint = toPrint + GameDataTables.eventScripts[nIds[mouseY] * 13 + 3] + "+";
							}
							toPrint = toPrint + GameDataTables.eventScripts[nIds[mouseY] * 13 + 1] + "%";
						}
					}
					toPrint = "价格:" + GameDataTables.eventScripts[nIds[mouseY] * 13 + 7] + toPrint;
				} else {
					toPrint = toPrint + strings[(GameDataTables.eventScripts[nIds[mouseY] * 13 + 5])];
				}
				String lines[] = wrapText( toPrint, GameCanvas.width - 12 * 2, GameCanvas.font );
				for (int i2 = 0; i2 < lines.length; i2++) {
					graphics.drawString(lines[i2], 12,
							123 + GameCanvas.font.getHeight() * (1 + i2), 20);
				}
			}
			cursorFrame.drawFrame( graphics,GameDataTables.eventScripts[nIds[i] * 13 + 8], 12 + ((i % 13) * 17), 52 + ((i / 13) * 21),false);
			triggers[1].drawText( "" + Hero.itemCounts[nIds[i]], graphics, 24 + (i % 13) * 17, 64 + (i / 13) * 21, 0x18 );
		}
		graphics.setColor( 0x865011 );
		graphics.fillRect(5, 118, GameCanvas.width - 10, 2 );
		if (hasBuffDouble ) {
			if (GameCanvas.keyPressed( 16386)) {
				mouseY--;
				if (mouseY < 0) {
					// Wraps to the last item; with no items this sets -1, so callers must not
					// index nIds while the list is empty.
					mouseY = countUsableItems() - 1;
				}
			}
			if (GameCanvas.keyPressed( 16387)) {
				mouseY++;
				if (mouseY > countUsableItems() - 1) {
					mouseY = 0;
				}
			}
			if (GameCanvas.keyPressed( 16384) || GameCanvas.keyPressed( 16390)) {
				hasBuffDouble = false;
				menuActive = true;
			}
			if (GameCanvas.keyPressed( 16389) || GameCanvas.keyPressed( 16388)) {
				// Type 6 cannot be used, a nonzero offset 10 marks a battle-only item, type 7
				// teaches the skill at offset 9 to the lead hero, and any other type opens the
				// target picker.
				if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 6] == 6) {
					showText( "特殊物品,不能使用" );
				} else if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 10] != 0) {
					showText( "战斗中使用的物品" );
				} else {
					if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 6] == 7 && Hero.getMember(0,0).hasCleared(GameDataTables.eventScripts[nIds[mouseY] * 13 + 12])) 
					{
						// Offset 12 selects the requirement; statNames is read at twice that
						// value.
						showText("需打通天眼" + statNames[GameDataTables.eventScripts[nIds[mouseY] * 13+ 12] << 1] + "功能");
					} else if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 6] == 7 && Hero.getMember(0,0).knowsSkill( GameDataTables.eventScripts[nIds[mouseY] * 13 + 9] ) != false) {
						showText( "主角已经习得此技能" );
					} else if (GameDataTables.eventScripts[nIds[mouseY] * 13 + 6] == 7) {
						Hero.itemCounts[nIds[mouseY]]--;
						Hero.getMember(0,0).learnSkill( GameDataTables.eventScripts[nIds[mouseY] * 13 + 9] );
						showText( "主角习得" + strings[GameDataTables.eventScripts[nIds[mouseY] * 13 + 4]] );
						if (Hero.itemCounts[nIds[mouseY]] <= 0) {
							if (mouseY == countUsableItems()) {
								mouseY--;
								if (mouseY < 0) {
									hasBuffDouble = false;
									menuActive = true;
								}
							}
						}
					} else {
						// Opens the party target picker, starting at the first member.
						keyLatched = true;
						targetIndex = 0;
					}
				}
			}
		}
		
		drawFooter( graphics );
	}
}
/**
   * 绘制主菜单
   * 显示游戏主菜单界面，包括菜单项
   * 处理菜单选择逻辑
   * 
   * @param graphics 图形对象
   */
private static void drawMainMenu(Graphics graphics) {
       drawConfirmDialog(graphics,true);
       drawTabs( graphics );
       for (int i = 0; i < menuLabels.length; i++) {
               String s = menuLabels[i];
               if (i == 2 ) {
                       // Sound entry shows its current state appended to the label.
                       s = s + (soundEnabled ? "开启" : "关闭");
               }
               triggers[0].drawText( s, graphics, GameCanvas.centerX, 80 + i * 25, Graphics.TOP | Graphics.HCENTER );
               if (i == menuCursor ) {
                       // Frame info of the left arrow is fetched so its width (entry 2) can place
                       // it to the left of the label.
                       int[] arrowFrame = new int[6];
                       arrows.fillFrameInfo( arrowFrame, 26 );
                       arrows.drawFrame(graphics, 26, GameCanvas.centerX - 30 - arrowFrame[2], 80 + i * 25,false);
                       arrows.drawFrame( graphics, 27,GameCanvas.centerX + 30, 80 + i * 25,false  );
               }
       }

       drawFooter( graphics );
       if (GameCanvas.keyPressed( 16390)) {
               closing = false;
               TileMap.updateFlag = true;
       }
       if (GameCanvas.keyPressed( 16389) || GameCanvas.keyPressed( 16388)) {
               switch (menuCursor) {
					case 0: // 保存游戏
					case 1: // 读取游戏
							setScreen( 19 );
               				break;
					case 2: // 声音
							soundEnabled = !soundEnabled;
							// Turning sound on restarts the map music only while loaded is false.
							if (soundEnabled == false) {
								stopSound();
							} else if (loaded == false) {
							playCurrentMapSound();
							}
								break;
					case 3: // 游戏帮助

							setScreen( 8 );
							break;
					case 4: // 回主菜单

							setScreen( 16 );
							break;
	
				}
			}
			// Down and up wrap the cursor around the menu entries.
			if (GameCanvas.keyPressed( 16385) && ++menuCursor >= menuLabels.length ) {
				menuCursor = 0;
			}
			if (GameCanvas.keyPressed( 16384) && --menuCursor < 0) {
				menuCursor = menuLabels.length - 1;
			}
	}

/**
 * 绘制滚动条
 * 
 * @param sprite 精灵表对象
 * @param graphics 图形对象
 * @param x x坐标
 * @param y y坐标
 * @param totalHeight 滚动条总高度
 * @param itemCount 项目总数
 * @param currentPos 当前位置
 */
private static void drawScrollBar(SpriteSheet sprite, Graphics graphics, int x, int y, int totalHeight, int itemCount, int currentPos) {
	int[] xs = new int[6];
	sprite.fillFrameInfo( xs, 21 );
	// Entry 3 of the frame info is used as the cap height; the track fills the height between both
	// caps.
	sprite.drawFrame( graphics, 21, x, y + xs[3], false );
	sprite.drawFrame( graphics, 23, x, y + totalHeight, false );
	int[] xs2 = new int[6];
	sprite.fillFrameInfo( xs2, 22 );
	for (int i = 0; i < totalHeight - 2 * xs[3]; i++) {
		sprite.drawFrame( graphics, 22, x, y + xs[3] + xs2[3] + i, false );
	}
	int curBase = currentPos;
	// Position is clamped to itemCount; itemCount of 1 divides by zero below.
	if (currentPos >= itemCount ) {
		curBase = itemCount;
	}
	sprite.fillFrameInfo( xs2, 24 );
	// Thumb offset is linear in position, e.g. height 100, caps 10, thumb 8, position 2 of 5 gives
	// 2 * 72 / 4 = 36.
	sprite.drawFrame( graphics, 24, x, y + xs2[3] + xs[3] + curBase * (totalHeight - 2 * xs[3] - xs2[3]) / (itemCount - 1),false  );
}
/**
 * 绘制消息列表
 * 显示游戏中的消息标题列表及选中消息的内容
 * 支持滚动浏览
 * 
 * @param graphics 图形对象
 */
private static void drawMessageList(Graphics graphics) {
	drawConfirmDialog( graphics, true );
	drawTabs( graphics );
	for (int i = 0; i < 3; i++) {
		if (i == cursorRow) {
			graphics.setColor( 0xeedf94 );
			graphics.fillRect( 30, 66 + i * 23 - GameCanvas.font.getHeight(), GameCanvas.width - 30 * 2,GameCanvas.font.getHeight() + 2 );
		}
		graphics.setColor( 0x865011 );
		graphics.drawLine( 30, 66 + i * 23, GameCanvas.width - 31, 66 + i * 23 );
	}
	graphics.setColor( 0 );

	int num = 0;

	// Three visible rows from eventIndex; rows past the end of the list stay blank but keep their
	// slot.
	for (int i2 = eventIndex; i2 < eventIndex + 3; i2++) {
		if (i2 < Hero.messageIds.size()) {
			// Each message owns two strings from 221: the title at 221 + 2 * id and the body at
			// 222 + 2 * id.
			graphics.drawString(strings[221 + Integer.parseInt(Hero.messageIds.elementAt(i2).toString()) * 2],
					33, 66 + num * 23, Graphics.LEFT | Graphics.BASELINE);
		}
		num++;
	}

	graphics.setColor( 0x865011 );
	graphics.fillRect(5, 125, GameCanvas.width - 10, 2 );
	graphics.setColor( 0 );

	if (Hero.messageIds.size() > 0 ) {
		// Relies on eventIndex + cursorRow staying within the list, which the key handling keeps.
		String toPrint = strings[222 + Integer.parseInt(Hero.messageIds.elementAt(eventIndex + cursorRow).toString())	* 2];
		int line = 0;
		// Wraps by a fixed count of full-width characters, so mixed-width text wraps by count, not
		// by pixels.
		int maxCharNum = (GameCanvas.width - 15 * 2) / GameCanvas.font.charWidth('情');
		for (int i = 0; i < toPrint.length(); i++) {
			if (i % maxCharNum == 0 && i != 0) {
				line++;
			}
			graphics.drawChar(toPrint.charAt(i), 15 + i % maxCharNum * GameCanvas.font.charWidth('情'), 135 + line * GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	if (GameCanvas.keyPressed( 16384)) {
		// Scrolls the window only when the cursor is already on the top row.
		if (cursorRow == 0 && --eventIndex < 0) {
			eventIndex = 0;
		}
		if (--cursorRow < 0) {
			cursorRow = 0;
		}
	}
	if (GameCanvas.keyPressed( 16385)) {
		// Scrolls only from the bottom row and clamps so the last page stays full; lists shorter
		// than 3 stay at 0.
		if (cursorRow == 2 && ++eventIndex > Hero.messageIds.size() - 3) { // 每页显示3条
			eventIndex = Hero.messageIds.size() - 3;
			if (eventIndex < 0) {
				eventIndex = 0;
			}
		}
		if (++cursorRow > 2) {
			cursorRow = 2;
		}
		// Keeps the cursor on an existing row when fewer than 3 messages exist.
		if (cursorRow > Hero.messageIds.size() - 1) {
			cursorRow = Hero.messageIds.size() - 1;
			if (cursorRow < 0) {
				cursorRow = 0;
			}
		}
	}
	drawFooter( graphics );
}
	}
