/*
 * Keeps a pool of 16 particles, each launched from a shared origin with a randomized velocity,
 * moved by update along a path with a squared-time downward term in y, and drawn by render as one
 * batch of textured primitives. The setters store direction, speed range, origin and spread, which
 * spawn reads only when it fills a slot, so they must be set before spawning to affect new
 * particles. update ages live slots and retires expired ones, keeping count in step, and render
 * does nothing while count is zero.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class Particles {
	/**
	 * Used as the full weight in spawn's speed blend and as the starting value of both speed
	 * bounds.
	 */
	private static final int ONE = 4096;
	private static final int G = -20070;
	private static final int MAX_PARTICLES = 16;

	/**
	 * A slot is free for spawn while lifeLeft is at most zero; an age of -1 marks a slot that
	 * update has nothing to retire.
	 */
	private int[] lifeLeft = new int[MAX_PARTICLES];
	private int[] age = new int[MAX_PARTICLES];

	/**
	 * Three ints per particle (16 x 3 = 48); attrs below holds eight per particle (16 x 8 = 128).
	 */
	private int[] velocities = new int[48];
	private int[] renderPos = new int[48];
	private int[] basePos = new int[48];
	private int[] attrs = new int[128];

	private Texture texture;
	private FigureLayout layout;
	private Effect3D effect;

	private int[] direction = new int[3];
	private int drift;
	private int speedStart;
	private int speedEnd;

	private int spreadX;
	private int spreadY;
	private int spreadZ;

	private int originX;
	private int originY;
	private int originZ;

	/**
	 * Live particles: raised by spawn, lowered by update when one dies, zeroed by reset; render
	 * skips drawing at zero or below.
	 */
	private int count;

	public int renderFlags = 0;

	public Particles(String textureFile) {
		for (int i = 0; i < MAX_PARTICLES; i++) {
			lifeLeft[i] = 0;
			age[i] = -1;

			velocities[i * 3 + 0] = 0;
			velocities[i * 3 + 1] = 0;
			velocities[i * 3 + 2] = 0;

			renderPos[i * 3 + 0] = 0;
			renderPos[i * 3 + 1] = 0;
			renderPos[i * 3 + 2] = 0;

			basePos[i * 3 + 0] = 0;
			basePos[i * 3 + 1] = 0;
			basePos[i * 3 + 2] = 0;

			attrs[i * 8 + 0] = 0;
			attrs[i * 8 + 1] = 0;
			attrs[i * 8 + 2] = 0;
			attrs[i * 8 + 3] = 0;
			attrs[i * 8 + 4] = 0;
			attrs[i * 8 + 5] = 0;
			attrs[i * 8 + 6] = 0;
			attrs[i * 8 + 7] = 2;
		}

		direction[0] = 0;
		direction[1] = 0;
		direction[2] = 0;

		speedStart = ONE;
		speedEnd = ONE;
		drift = 0;

		spreadX = 0;
		spreadY = 0;
		spreadZ = 0;

		originX = 0;
		originY = 0;
		originZ = 0;

		// Perspective 1, 30000, 512 is the default until setPerspective replaces it.
		texture = BoxingCanvas.resourceLoader.loadTexture(textureFile, true);
		layout = new FigureLayout();
		layout.setPerspective(1, 30000, 512);
		effect = new Effect3D();
		effect.setTransparency(true);
	}

	public final void setPerspective(int z0, int zMax, int scale) {
		layout.setPerspective(z0, zMax, scale);
	}

	public final void setCenter(int cx, int cy) {
		layout.setCenter(cx, cy);
	}

	public final void setDirection(int dx, int dy, int dz) {
		// The arithmetic shift divides by 16 rounding toward negative infinity: 4096 stores 256
		// and -1 stores -1; the other setters scale their inputs the same way.
		direction[0] = dx >> 4;
		direction[1] = dy >> 4;
		direction[2] = dz >> 4;
	}

	public final void setSpeedRange(int speedMin, int speedMax) {
		speedStart = speedMin >> 4;
		speedEnd = speedMax >> 4;
	}

	public final void setOrigin(int sx, int sy, int sz) {
		originX = sx >> 4;
		originY = sy >> 4;
		originZ = sz >> 4;
	}

	public final void setSpread(int sx, int sy, int sz) {
		spreadX = sx >> 4;
		spreadY = sy >> 4;
		spreadZ = sz >> 4;
	}

	public final void update(int dtFx) {
		if (dtFx == 0)
			return;

		for (int i = 0; i < MAX_PARTICLES; i++) {
			// A particle whose remaining life is not above the step dies this step: lifeLeft 100
			// with dtFx 100 takes the else branch.
			if (lifeLeft[i] > dtFx) {
				lifeLeft[i] -= dtFx;
				age[i] += dtFx;

				// t is age scaled by 2.125: age 80 gives 160 + 10 = 170.
				int t = (age[i] << 1) + (age[i] >> 3);
				int tSquared = MathUtil.multiply12(t, t);

				// position = base + velocity * t, with gravity pulling down on y
				renderPos[i * 3 + 0] = basePos[i * 3 + 0] + MathUtil.multiply12(velocities[i * 3 + 0], t);
				renderPos[i * 3 + 1] = basePos[i * 3 + 1] + MathUtil.multiply12(velocities[i * 3 + 1], t) - MathUtil.multiply12(-G, tSquared);
				renderPos[i * 3 + 2] = basePos[i * 3 + 2] + MathUtil.multiply12(velocities[i * 3 + 2], t);
			} else if (age[i] >= 0) {
				lifeLeft[i] = 0;
				age[i] = -1;
				count--;

				renderPos[i * 3 + 0] = 0;
				renderPos[i * 3 + 1] = 0;
				renderPos[i * 3 + 2] = 0;

				basePos[i * 3 + 0] = 0;
				basePos[i * 3 + 1] = 0;
				basePos[i * 3 + 2] = 0;

				attrs[i * 8 + 0] = 0;
				attrs[i * 8 + 1] = 0;
				attrs[i * 8 + 2] = 0;
				attrs[i * 8 + 3] = 0;
				attrs[i * 8 + 4] = 0;
				attrs[i * 8 + 5] = 0;
				attrs[i * 8 + 6] = 0;
				attrs[i * 8 + 7] = 1;
			}
		}
	}

	public final void reset() {
		// age is cleared with lifeLeft, so update does not reach the death branch for these slots
		// and decrement count below zero.
		for (int i = 0; i < MAX_PARTICLES; i++) {
			lifeLeft[i] = 0;
			age[i] = -1;
		}
		count = 0;
	}

	public final void spawn(int lifeFx) {
		// Fills the first slot with no life left and returns, so each call adds at most one
		// particle; with all 16 in use nothing changes.
		for (int i = 0; i < MAX_PARTICLES; i++) {
			if (lifeLeft[i] > 0)
				continue;

			lifeLeft[i] = lifeFx;
			age[i] = 0;
			count++;

			// Offsets from -4096 to 4096 inclusive weight each spread component.
			int rx = BoxingCanvas.random.nextInt(8193) - 4096;
			int ry = BoxingCanvas.random.nextInt(8193) - 4096;
			int rz = BoxingCanvas.random.nextInt(8193) - 4096;

			// sMix 0 gives speedStart full weight and 4096 gives speedEnd full weight.
			int sMix = BoxingCanvas.random.nextInt(4097);
			int speed = MathUtil.multiply12(speedStart, ONE - sMix) + MathUtil.multiply12(speedEnd, sMix);

			velocities[i * 3 + 0] = MathUtil.multiply12(direction[0], speed) + MathUtil.multiply12(spreadX, rx);
			velocities[i * 3 + 1] = MathUtil.multiply12(direction[1], speed) + MathUtil.multiply12(spreadY, ry);
			velocities[i * 3 + 2] = MathUtil.multiply12(direction[2], speed) + MathUtil.multiply12(spreadZ, rz);

			// drift stays 0, so the base position equals the origin.
			basePos[i * 3 + 0] = MathUtil.multiply12(velocities[i * 3 + 0], drift) + originX;
			basePos[i * 3 + 1] = MathUtil.multiply12(velocities[i * 3 + 1], drift) + originY;
			basePos[i * 3 + 2] = MathUtil.multiply12(velocities[i * 3 + 2], drift) + originZ;

			renderPos[i * 3 + 0] = basePos[i * 3 + 0];
			renderPos[i * 3 + 1] = basePos[i * 3 + 1];
			renderPos[i * 3 + 2] = basePos[i * 3 + 2];

			attrs[i * 8 + 0] = 192;
			attrs[i * 8 + 1] = 192;
			attrs[i * 8 + 2] = BoxingCanvas.random.nextInt(4096);
			attrs[i * 8 + 3] = 0;
			attrs[i * 8 + 4] = 0;
			attrs[i * 8 + 5] = 16;
			attrs[i * 8 + 6] = 16;
			attrs[i * 8 + 7] = 0;
			return;
		}
	}

	public final void spawnBurst(int n, int lifeFx) {
		// Once the pool is full the remaining calls add nothing.
		for (int i = 0; i < n; i++)
			spawn(lifeFx);
	}

	public final void render(Graphics3D g3d, AffineTrans view) {
		if (count <= 0)
			return;
		layout.setAffineTrans(view);
		// The same renderPos array is passed for every vertex-array argument, with MAX_PARTICLES as
		// the primitive count.
		g3d.renderPrimitives(texture, 0, 0, layout, effect, 0x5002000 | renderFlags, MAX_PARTICLES,
				renderPos, renderPos, attrs, renderPos);
	}
}
