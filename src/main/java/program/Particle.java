package program;

public final class Particle
{
	int offsetX;
	int offsetY;
	int velocity;
	int angle;
	int decay;
	int interval;
	int tick;
	int phase;
	int kind;

	public Particle() {
		tick = 0;
		DataReader.randomRange(1, 3);
		DataReader.randomRange(1, 3);
		// angle feeds GameMenu.getSin and getCos. drawParticles replaces these starting offsets
		// after the first draw.
		angle = DataReader.randomRange(1, 359);
		offsetX = DataReader.randomRange(1, 3) * GameMenu.getSin(angle);
		offsetY = DataReader.randomRange(1, 3) * GameMenu.getCos(angle);
		velocity = DataReader.randomRange(1, 5);
		decay = DataReader.randomRange(1, 5);
		interval = DataReader.randomRange(3, 7);
		kind = DataReader.randomRange(0, 1);
	}
}
