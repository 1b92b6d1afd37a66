import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class TransformAnimator {
	public AffineTrans transform = null;
	private int curTx;
	private int curTy;
	private int curTz;
	private int curRx;
	private int curRy;
	private int curRz;
	private int prevTx;
	private int prevTy;
	private int prevTz;
	private int prevRx;
	private int prevRy;
	private int prevRz;
	private int targetTx;
	private int targetTy;
	private int targetTz;
	private int targetRx;
	private int targetRy;
	private int targetRz;
	private int offTx;
	private int offTy;
	private int offTz;
	private int offRx;
	private int offRy;
	private int offRz;
	private int curAngle;
	private int startAngle;
	private int targetAngle;
	private boolean angleDone = true;
	private long angleElapsed;
	private long angleDuration;
	private long poseElapsed;
	private long translationDuration;
	private long rotationDuration;
	public boolean atPose = true;

	public final void setTransform(AffineTrans t) {
		transform = t;
		transform.setIdentity();
	}

	public final void setOffset(int tx, int ty, int tz, int rx, int ry, int rz) {
		offTx = tx;
		offTy = ty;
		offTz = tz;
		offRx = rx;
		offRy = ry;
		offRz = rz;
	}

	public final void resetOffset() {
		offTx = 0;
		offTy = 0;
		offTz = 0;
		offRx = 0;
		offRy = 0;
		offRz = 0;
	}

	public final void snapAngle(int angle) {
		curAngle = angle;
		startAngle = angle;
		targetAngle = angle;
		angleDone = true;
		applyLookAt(curTx + offTx, curTy + offTy, curTz + offTz, curRx + offRx, curRy + offRy, curRz + offRz, curAngle);
	}

	public final void resetAngle() {
		curAngle = 0;
		startAngle = 0;
		targetAngle = 0;
		angleDone = true;
	}

	public final void startAngleTween(int targetAngle, long duration) {
		startAngle = curAngle;
		this.targetAngle = targetAngle;
		angleElapsed = 0L;
		angleDuration = duration;
		angleDone = false;
	}

	private void tickAngle(long delta) {
		angleElapsed += delta;
		// The progress result is a 16.16 fraction where 65536 means the tween is complete.
		int t = MathUtil.progress(0, (int) angleDuration, (int) angleElapsed);
		if (t == 65536) {
			curAngle = targetAngle;
			angleDone = true;
		} else {
			// Blends start and target by weights that sum to 65536, e.g. t = 32768 gives the
			// midpoint.
			curAngle = MathUtil.multiply(startAngle, 65536 - t) + MathUtil.multiply(targetAngle, t);
		}
	}

	public final void setElapsed(long elapsed) {
		angleElapsed = elapsed;
		poseElapsed = elapsed;
		// A zero delta re-evaluates the pose at the new elapsed time without advancing it.
		updatePose(0L);
	}

	public final void updatePose(long delta) {
		if (!angleDone) {
			tickAngle(delta);
		}
		// When every component has reached its target, no transform is applied this tick, even if
		// the angle is still changing.
		if (curTx == targetTx && curTy == targetTy && curTz == targetTz && curRx == targetRx && curRy == targetRy && curRz == targetRz) {
			atPose = true;
		} else {
			if (!atPose) {
				poseElapsed += delta;
				// Translation and rotation share poseElapsed but have separate durations, so one
				// may finish before the other.
				int t = MathUtil.progress(0, (int) translationDuration, (int) poseElapsed);
				curTx = MathUtil.multiply(prevTx, 65536 - t) + MathUtil.multiply(targetTx, t);
				curTy = MathUtil.multiply(prevTy, 65536 - t) + MathUtil.multiply(targetTy, t);
				curTz = MathUtil.multiply(prevTz, 65536 - t) + MathUtil.multiply(targetTz, t);
				int r = MathUtil.progress(0, (int) rotationDuration, (int) poseElapsed);
				curRx = MathUtil.multiply(prevRx, 65536 - r) + MathUtil.multiply(targetRx, r);
				curRy = MathUtil.multiply(prevRy, 65536 - r) + MathUtil.multiply(targetRy, r);
				curRz = MathUtil.multiply(prevRz, 65536 - r) + MathUtil.multiply(targetRz, r);
			}
			applyLookAt(curTx + offTx, curTy + offTy, curTz + offTz, curRx + offRx, curRy + offRy, curRz + offRz, curAngle);
		}
	}

	public final void snapPose(int tx, int ty, int tz, int rx, int ry, int rz) {
		// Input values are scaled by 51000/65536, about 0.78, into internal units; getPose
		// reverses this with 84215/65536.
		curTx = MathUtil.multiply(tx, 51000);
		curTy = MathUtil.multiply(ty, 51000);
		curTz = MathUtil.multiply(tz, 51000);
		curRx = MathUtil.multiply(rx, 51000);
		curRy = MathUtil.multiply(ry, 51000);
		curRz = MathUtil.multiply(rz, 51000);
		prevTx = curTx;
		prevTy = curTy;
		prevTz = curTz;
		prevRx = curRx;
		prevRy = curRy;
		prevRz = curRz;
		targetTx = curTx;
		targetTy = curTy;
		targetTz = curTz;
		targetRx = curRx;
		targetRy = curRy;
		targetRz = curRz;
		poseElapsed = 0L;
		translationDuration = 0L;
		rotationDuration = 0L;
		atPose = true;
		// The snapped pose is applied with angle 0, not the current angle.
		applyLookAt(curTx + offTx, curTy + offTy, curTz + offTz, curRx + offRx, curRy + offRy, curRz + offRz, 0);
	}

	public final void getPose(int[] pose) {
		// An array of any length other than 6 is left unchanged.
		if (pose.length == 6) {
			pose[0] = MathUtil.multiply(curTx, 84215);
			pose[1] = MathUtil.multiply(curTy, 84215);
			pose[2] = MathUtil.multiply(curTz, 84215);
			pose[3] = MathUtil.multiply(curRx, 84215);
			pose[4] = MathUtil.multiply(curRy, 84215);
			pose[5] = MathUtil.multiply(curRz, 84215);
		}
	}

	public final void startPoseTween(int tx, int ty, int tz, int rx, int ry, int rz, long transDur, long rotDur) {
		prevTx = curTx;
		prevTy = curTy;
		prevTz = curTz;
		prevRx = curRx;
		prevRy = curRy;
		prevRz = curRz;
		targetTx = MathUtil.multiply(tx, 51000);
		targetTy = MathUtil.multiply(ty, 51000);
		targetTz = MathUtil.multiply(tz, 51000);
		targetRx = MathUtil.multiply(rx, 51000);
		targetRy = MathUtil.multiply(ry, 51000);
		targetRz = MathUtil.multiply(rz, 51000);
		poseElapsed = 0L;
		translationDuration = transDur;
		rotationDuration = rotDur;
		atPose = false;
	}

	public final void applyLookAt(int tx, int ty, int tz, int rx, int ry, int rz, int angle) {
		transform.setIdentity();
		// Shifting by 7 divides each coordinate by 128 before it reaches the 3D transform.
		Vector3D pos = new Vector3D(tx >> 7, ty >> 7, tz >> 7);
		// The rotation triple is used as a look-at target, so the direction is taken relative to
		// the position.
		Vector3D rot = new Vector3D(rx - tx >> 7, ry - ty >> 7, rz - tz >> 7);
		// 4096 is the fixed-point value of 1.0; the angle (radians, 16.16) rolls the up vector
		// about the view, so angle 0 gives unit +Y.
		Vector3D up = new Vector3D(MathUtil.sin(angle) >> 4, MathUtil.cos(angle) >> 4, 0);
		transform.lookAt(pos, rot, up);
	}
}
