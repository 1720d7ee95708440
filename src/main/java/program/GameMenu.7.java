package program;

import javax.microedition.lcdui.Graphics;
import unnamed.GameDataTables;

public final class GameMenu extends GameLoader {
    // Builds the description line of an item or skill; priceMode 1 shows the selling price.
    private static void buildItemTip(Item item, int priceMode) {
        int slot;
        // An empty selection (-1) clears the shared tip text, so drawTip shows no stale
        // description from the previous item.
        if((slot=item.getIndex())==-1)
        {
            currentMapName="";
            return;
        }
        // Each entry is a run of shorts in eventScripts starting at base. Offset 6 holds the type,
        // 7 the price or skill cost, 5 a round count or a strings index, and 12 the required level
        // for equipment.
        int base=item.getOffset(slot,0);
        String text="";
        short type=GameDataTables.eventScripts[base+6];
        switch(type)
        {
            case 0:
                // The selling price is half the listed price, using a shift, so an odd price
                // rounds down: 25 sells for 12.
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                text=new StringBuffer().append(text).append(" 暴击率:+").append(GameDataTables.eventScripts[base+10]).append(" 暴击:+").append(GameDataTables.eventScripts[base+11]).append(" 攻击:+").append(GameDataTables.eventScripts[base+2]).toString();
                text=new StringBuffer().append(text).append(",所需等级:").append(GameDataTables.eventScripts[base+12]).toString();
                break;
            case 1:
            case 3:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                text=new StringBuffer().append(text).append(" 防御:+").append(GameDataTables.eventScripts[base+3]).toString();
                text=new StringBuffer().append(text).append(",所需等级:").append(GameDataTables.eventScripts[base+12]).toString();
                break;
            case 2:
            case 4:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
               else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                text=new StringBuffer().append(text).append(" 暴击率:+").append(GameDataTables.eventScripts[base+10]).append(" 暴击:+").append(GameDataTables.eventScripts[base+11]).append(" 攻击:+").append(GameDataTables.eventScripts[base+2]).toString();
                text=new StringBuffer().append(text).append(" 防御:+").append(GameDataTables.eventScripts[base+3]).toString();
                text=new StringBuffer().append(text).append(",所需等级:").append(GameDataTables.eventScripts[base+12]).toString();
                break;
            case 5:
                // Consumables sell for a tenth of their price rather than half, so 25 sells for 2.
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] / 10).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                // Offset 10 picks what a consumable does. Codes 1 to 3 cure a status, and 0
                // restores by amount. Any other code shows only the price.
                switch(GameDataTables.eventScripts[base+10])
                {
                    case 1:
                        text=new StringBuffer().append(text).append(" 解除人物死亡状态").toString();
                        break;
                    case 2:
                        text=new StringBuffer().append(text).append(" 解除人物中毒状态").toString();
                        break;
                    case 3:
                        text=new StringBuffer().append(text).append(" 解除人物昏睡状态").toString();
                        break;
                    case 0:
                        // Recovery shows an optional flat part and then the percentage. Offsets 2
                        // and 0 give health, offsets 3 and 1 give energy. With 50 and 20 the text
                        // reads "恢复血气50+20%". A part that is zero or less is left out, and when
                        // the percentage is not positive that whole phrase is dropped.
                        if(GameDataTables.eventScripts[base]>0)
                        text=new StringBuffer().append(text).append(" 恢复血气").append(GameDataTables.eventScripts[base+2] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+2]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                        if(GameDataTables.eventScripts[base+1]>0)
                        text=new StringBuffer().append(text).append(" 恢复真气").append(GameDataTables.eventScripts[base+3] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+3]).append("+").toString():"").append(GameDataTables.eventScripts[base+1]).append("%").toString();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // This type always shows the buying price, even when priceMode is 1.
                text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                break;
            case 7:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                break;
            default:
                break;
        }
        // Skills: -2 acts on a whole side, -1 on a single target
        switch(type)
        {
            case -2:
                // Skills show their energy cost from offset 7 instead of a price.
                text=new StringBuffer().append("耗真气:").append(GameDataTables.eventScripts[base+7]).toString();
                switch(GameDataTables.eventScripts[base+11])
                {
                    case 1:
                        // A round count at offset 5 that is zero or less shows as the default 2
                        // rounds.
                        text=new StringBuffer().append(text).append(" 己方全体增强攻击").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 2:
                        text=new StringBuffer().append(text).append(" 己方全体增强防御").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 3:
                        // Offset 12 picks the status kind. 1 is a dedicated status skill, and 2
                        // also shows a heal or damage part. Any other value leaves only the cost
                        // in the text.
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                // Offset 10 is the success chance shown in percent.
                                text=new StringBuffer().append(text).append(" 专门技能,使对方全体中毒").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                                // The sign of offset 0 picks the effect. A positive value heals
                                // one's own side, and a value of zero or less damages the other
                                // side, shown negated: -30 displays as 30%. Offset 9 is an
                                // optional flat amount printed before the percentage.
                                if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方全体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方全体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                // Here the status text follows the heal or damage text, so both
                                // effects appear in one line.
                                text=new StringBuffer().append(text).append(" 附加技能,使对方全体中毒").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                text=new StringBuffer().append(text).append(" 专门技能,使对方全体昏睡").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                                if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方全体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方全体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                text=new StringBuffer().append(text).append(" 附加技能,使对方全体昏睡").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 0:
                        if(GameDataTables.eventScripts[base]>0)
                        text=new StringBuffer().append(text).append(" 使己方全体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                        else
                        text=new StringBuffer().append(text).append(" 使对方全体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                // This is the single-target form. It uses the same offsets and defaults as the
                // whole-side skills above.
                text=new StringBuffer().append("耗真气:").append(GameDataTables.eventScripts[base+7]).toString();
                switch(GameDataTables.eventScripts[base+11])
                {
                    case 1:
                        text=new StringBuffer().append(text).append(" 己方单体增强攻击").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 2:
                        text=new StringBuffer().append(text).append(" 己方单体增强防御").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 3:
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                text=new StringBuffer().append(text).append(" 专门技能,使对方单体中毒").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                               if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方单体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方单体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                text=new StringBuffer().append(text).append(" 附加技能,使对方单体中毒").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                text=new StringBuffer().append(text).append(" 专门技能,使对方单体昏睡").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                                if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方单体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方单体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                text=new StringBuffer().append(text).append(" 附加技能,使对方单体昏睡").append(GameDataTables.eventScripts[base+5] > 0?(int)GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 0:
                        if(GameDataTables.eventScripts[base]>0)
                        text=new StringBuffer().append(text).append(" 使己方单体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                        else
                        text=new StringBuffer().append(text).append(" 使对方单体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                        break;
                    default:
                        break;
                }
                break;
        }
        // Equipment and plain items add their description text, or show nothing when it is -1
        if(type==0||type==1||type==2||type==3||type==4||type==7)
        text=GameDataTables.eventScripts[base+5]==-1?"":new StringBuffer().append(text).append(" ").append(strings[GameDataTables.eventScripts[base+5]]).toString();
        // The result is kept in a shared static field, and drawTip reads it from there, so this
        // must run before the tip is drawn.
        currentMapName=text;
    }

    // Draws the tooltip text, wrapped to the screen width, near the foot of the screen.
    private static void drawTip(Graphics g) {
        GameCanvas.drawBackground(g);
        // Wrapping to screenWidth - 20 matches the 10-pixel left margin and leaves 10 pixels on
        // the right.
        String[] strs = wrapText(currentMapName, GameCanvas.screenWidth - 20, GameCanvas.font);
        for (int i = 0; i < strs.length; i++) {
            // The first line sits 121 pixels above the bottom edge, and each further line moves
            // down by one font height. On a 320-pixel-high screen with an 18-pixel font, lines
            // start at 199, 217, 235 and so on.
            g.drawString(strs[i], 10, GameCanvas.screenHeight - 100 - 21 + i * GameCanvas.font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

    }

    private static String currentMapName;
    static int frameDelay = 60;
}
