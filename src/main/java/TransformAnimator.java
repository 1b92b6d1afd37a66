/*
 * Builds a look-at transform from a camera position, a focus point and a roll angle, and tweens
 * these values over time. Positions and focus points are kept in scaled form in cur, prev and
 * target triples. startPoseTween and startAngleTween set targets, updatePose advances them by a
 * time delta and rebuilds the transform, and the snap methods jump straight to a value. Offsets
 * are added only when the transform is built, so they shift the view without disturbing a tween.
 * setTransform must run first, because every rebuild writes into that transform.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class TransformAnimator {
	public AffineTrans transform = null;
	private int curTx;
	private int curTy;
	private int curTz;
	private int curFocusX;
	private int curFocusY;
	private int curFocusZ;
	private int prevTx;
	private int prevTy;
	private int prevTz;
	private int prevFocusX;
	private int prevFocusY;
	private int prevFocusZ;
	private int targetTx;
	private int targetTy;
	private int targetTz;
	private int targetFocusX;
	private int targetFocusY;
	private int targetFocusZ;
	private int offTx;
	private int offTy;
	private int offTz;
	private int offFocusX;
	private int offFocusY;
	private int offFocusZ;
	private int curAngle;
	private int startAngle;
	private int targetAngle;
	private boolean angleDone = true;
	private long angleElapsed;
	private long angleDuration;
	private long poseElapsed;
	private long translationDuration;
	private long focusDuration;
	/**
	 * True once the current position and focus equal their targets; while it is false, updatePose
	 * interpolates.
	 */
	public boolean atPose = true;

	/**
	 * The given transform is shared and is overwritten on every rebuild.
	 */
	public final void setTransform(AffineTrans t) {
		transform = t;
		transform.setIdentity();
	}

	/**
	 * Takes effect on the next rebuild. Offsets are added to the scaled current values as given,
	 * without the input scaling that pose values receive.
	 */
	public final void setOffset(int tx, int ty, int tz, int focusX, int focusY, int focusZ) {
		offTx = tx;
		offTy = ty;
		offTz = tz;
		offFocusX = focusX;
		offFocusY = focusY;
		offFocusZ = focusZ;
	}

	public final void resetOffset() {
		offTx = 0;
		offTy = 0;
		offTz = 0;
		offFocusX = 0;
		offFocusY = 0;
		offFocusZ = 0;
	}

	/**
	 * Ends any angle tween and immediately rebuilds the transform with the current pose and
	 * offsets.
	 */
	public final void snapAngle(int angle) {
		curAngle = angle;
		startAngle = angle;
		targetAngle = angle;
		angleDone = true;
		applyLookAt(curTx + offTx, curTy + offTy, curTz + offTz, curFocusX + offFocusX, curFocusY + offFocusY, curFocusZ + offFocusZ, curAngle);
	}

	/**
	 * Unlike snapAngle, this does not rebuild the transform.
	 */
	public final void resetAngle() {
		curAngle = 0;
		startAngle = 0;
		targetAngle = 0;
		angleDone = true;
	}

	/**
	 * Starts from the current angle, so calling it mid-tween carries on from wherever the angle is
	 * now.
	 */
	public final void startAngleTween(int targetAngle, long duration) {
		startAngle = curAngle;
		this.targetAngle = targetAngle;
		angleElapsed = 0L;
		angleDuration = duration;
		angleDone = false;
	}

	private void tickAngle(long delta) {
		angleElapsed += delta;
		// t is a weight out of 65536 used to blend the start and target angles; reaching exactly
		// 65536 ends the tween and sets the angle to the target exactly.
		int t = MathUtil.progress(0, (int) angleDuration, (int) angleElapsed);
		if (t == 65536) {
			curAngle = targetAngle;
			angleDone = true;
		} else {
			curAngle = MathUtil.multiply(startAngle, 65536 - t) + MathUtil.multiply(targetAngle, t);
		}
	}

	/**
	 * Seeks both tweens to the same elapsed time and evaluates the pose without advancing it
	 * further; the angle is re-evaluated only if its tween is still running.
	 */
	public final void setElapsed(long elapsed) {
		angleElapsed = elapsed;
		poseElapsed = elapsed;
		updatePose(0L);
	}

	public final void updatePose(long delta) {
		if (!angleDone) {
			tickAngle(delta);
		}
		// When position and focus already equal their targets, the transform is not rebuilt in
		// this call, even if the angle changed.
		if (curTx == targetTx && curTy == targetTy && curTz == targetTz && curFocusX == targetFocusX && curFocusY == targetFocusY && curFocusZ == targetFocusZ) {
			atPose = true;
		} else {
			if (!atPose) {
				poseElapsed += delta;
				// The position and the focus point share poseElapsed but have separate durations,
				// so one may finish before the other.
				int t = MathUtil.progress(0, (int) translationDuration, (int) poseElapsed);
				curTx = MathUtil.multiply(prevTx, 65536 - t) + MathUtil.multiply(targetTx, t);
				curTy = MathUtil.multiply(prevTy, 65536 - t) + MathUtil.multiply(targetTy, t);
				curTz = MathUtil.multiply(prevTz, 65536 - t) + MathUtil.multiply(targetTz, t);
				int f = MathUtil.progress(0, (int) focusDuration, (int) poseElapsed);
				curFocusX = MathUtil.multiply(prevFocusX, 65536 - f) + MathUtil.multiply(targetFocusX, f);
				curFocusY = MathUtil.multiply(prevFocusY, 65536 - f) + MathUtil.multiply(targetFocusY, f);
				curFocusZ = MathUtil.multiply(prevFocusZ, 65536 - f) + MathUtil.multiply(targetFocusZ, f);
			}
			applyLookAt(curTx + offTx, curTy + offTy, curTz + offTz, curFocusX + offFocusX, curFocusY + offFocusY, curFocusZ + offFocusZ, curAngle);
		}
	}

	/**
	 * The inputs are scaled with MathUtil.multiply by 51000 and copied to prev and target, so no
	 * pose tween is left running. The transform is rebuilt with angle 0 whatever curAngle holds.
	 */
	public final void snapPose(int tx, int ty, int tz, int focusX, int focusY, int focusZ) {
		curTx = MathUtil.multiply(tx, 51000);
		curTy = MathUtil.multiply(ty, 51000);
		curTz = MathUtil.multiply(tz, 51000);
		curFocusX = MathUtil.multiply(focusX, 51000);
		curFocusY = MathUtil.multiply(focusY, 51000);
		curFocusZ = MathUtil.multiply(focusZ, 51000);
		prevTx = curTx;
		prevTy = curTy;
		prevTz = curTz;
		prevFocusX = curFocusX;
		prevFocusY = curFocusY;
		prevFocusZ = curFocusZ;
		targetTx = curTx;
		targetTy = curTy;
		targetTz = curTz;
		targetFocusX = curFocusX;
		targetFocusY = curFocusY;
		targetFocusZ = curFocusZ;
		poseElapsed = 0L;
		translationDuration = 0L;
		focusDuration = 0L;
		atPose = true;
		applyLookAt(curTx + offTx, curTy + offTy, curTz + offTz, curFocusX + offFocusX, curFocusY + offFocusY, curFocusZ + offFocusZ, 0);
	}

	/**
	 * Writes nothing unless the array has exactly six entries; the stored values are scaled by
	 * 84215 on the way out.
	 */
	public final void getPose(int[] pose) {
		if (pose.length == 6) {
			pose[0] = MathUtil.multiply(curTx, 84215);
			pose[1] = MathUtil.multiply(curTy, 84215);
			pose[2] = MathUtil.multiply(curTz, 84215);
			pose[3] = MathUtil.multiply(curFocusX, 84215);
			pose[4] = MathUtil.multiply(curFocusY, 84215);
			pose[5] = MathUtil.multiply(curFocusZ, 84215);
		}
	}

	/**
	 * Tweens from the current pose, so calling it mid-tween starts from the in-between values; the
	 * transform is not rebuilt until the next updatePose.
	 */
	public final void startPoseTween(int tx, int ty, int tz, int focusX, int focusY, int focusZ, long transDur, long focusDur) {
		prevTx = curTx;
		prevTy = curTy;
		prevTz = curTz;
		prevFocusX = curFocusX;
		prevFocusY = curFocusY;
		prevFocusZ = curFocusZ;
		targetTx = MathUtil.multiply(tx, 51000);
		targetTy = MathUtil.multiply(ty, 51000);
		targetTz = MathUtil.multiply(tz, 51000);
		targetFocusX = MathUtil.multiply(focusX, 51000);
		targetFocusY = MathUtil.multiply(focusY, 51000);
		targetFocusZ = MathUtil.multiply(focusZ, 51000);
		poseElapsed = 0L;
		translationDuration = transDur;
		focusDuration = focusDur;
		atPose = false;
	}

	/**
	 * Every component is shifted right by 7 before the vectors are built, so a position of 12800
	 * becomes 100. The look vector is computed as (focus - position) >> 7, because subtraction
	 * binds tighter than the shift.
	 */
	public final void applyLookAt(int tx, int ty, int tz, int focusX, int focusY, int focusZ, int angle) {
		transform.setIdentity();
		Vector3D pos = new Vector3D(tx >> 7, ty >> 7, tz >> 7);
		// The look direction runs from the position to the focus point.
		Vector3D look = new Vector3D(focusX - tx >> 7, focusY - ty >> 7, focusZ - tz >> 7);
		// 4096 is the fixed-point value of 1.0; the angle (radians, 16.16) rolls the up vector
		// about the view, so angle 0 gives unit +Y.
		Vector3D up = new Vector3D(MathUtil.sin(angle) >> 4, MathUtil.cos(angle) >> 4, 0);
		transform.lookAt(pos, look, up);
	}
}
