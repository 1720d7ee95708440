/*
 * Holds the state of one small moving particle. The no-argument constructor seeds a burst particle
 * with a random angle, speed, phase interval and image kind, and Sprite.drawParticles advances it.
 * The map constructor scatters a weather particle across the map with a random frame, drift and
 * sway timings.
 */
package program;

import javax.microedition.lcdui.Image;

public final class Particle
{
	// 天气粒子(TileMap):15x18 的帧横排成一条
	public static Image image;
	int x;
	int y;
	int frame;
	int frameCount;
	int tickDelay;
	boolean movingLeft;
	int swayTimer;
	int leftTime;
	int rightTime;
	int dx;
	int dy;
	int offsetX;
	int offsetY;
	int distance;
	int angle;
	int speed;
	int interval;
	int tick;
	int phase;
	int kind;

	public Particle() {
		tick = 0;
		DataReader.randomRange(1, 3);
		DataReader.randomRange(1, 3);
		angle = DataReader.randomRange(1, 359);
		offsetX = DataReader.randomRange(1, 3) * GameMenu.getSin(angle);
		offsetY = DataReader.randomRange(1, 3) * GameMenu.getCos(angle);
		distance = DataReader.randomRange(1, 5);
		speed = DataReader.randomRange(1, 5);
		interval = DataReader.randomRange(3, 7);
		// Kind picks row 0 or 1 of Sprite.particleImages.
		kind = DataReader.randomRange(0, 1);
	}

	// 天气粒子:在地图内随机放置,图片第一次用到时读取
	public Particle(int mapW, int mapH) {
		if (image == null) {
			image = GameCanvas.loadImageFile("/res/p.png");
		}
		x = DataReader.randomRange(0, mapW - 1);
		y = DataReader.randomRange(0, mapH - 1);
		tickDelay = DataReader.randomRange(1, 3);
		// The frame count is the strip width divided by the 15-pixel frame width, so a 45-pixel
		// strip gives 3 frames. When image is null it falls back to 3, which keeps the random
		// frame pick below in range.
		frameCount = image != null ? image.getWidth() / 15 : 3;
		frame = DataReader.randomRange(0, frameCount - 1);
		movingLeft = DataReader.randomRange(0, 1) == 1;
		dx = DataReader.randomRange(5, 14);
		dy = DataReader.randomRange(5, 14);
		leftTime = DataReader.randomRange(3, 5);
		rightTime = DataReader.randomRange(2, 3);
	}
}
