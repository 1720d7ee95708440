/*
 * Connects the MIDlet lifecycle to a single GameCanvas: startApp creates and shows it once and
 * starts its loop thread each time, pauseApp stops sound and the loop, and destroyApp clears the
 * run flag and stops sound.
 */
package program;

import javax.microedition.midlet.MIDlet;

/**
 * 程序入口:创建唯一的游戏画布,设为当前显示并启动主循环。
 */
public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.start();
    }

    protected void pauseApp()
    {
        GameLoader.stopSound();
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        GameLoader.runFlag = false;
        GameLoader.stopSound();
    }
}
