import javax.microedition.lcdui.Graphics;

/**
 * Runs init on its own thread, then marks it finished and passes the start stage to onFinished.
 */
public abstract class GameThread implements Runnable {
	public int stage = 0;
	public int subStage = 0;
	public int loadProgress;
	public long stageTime = 0L;
	public boolean finished = false;
	public boolean active = false;
	public boolean stopped = false;
	public int startStage = -1;
	public Thread thread;

	public final void startThread(int stageId) {
		startStage = stageId;
		finished = false;
		thread = new Thread(this);
		thread.start();
	}

	public abstract void init();

	public abstract void draw(Graphics g);

	public abstract void release();

	/**
	 * Synchronized, so a second startThread on the same object waits until the first init has
	 * returned.
	 */
	public final synchronized void run() {
		init();
		finished = true;
		// A start stage of -1 means onFinished is not called.
		if (startStage != -1) {
			onFinished(startStage);
		}
	}

	public abstract void tick(long delta);

	public abstract void onEvent(int keyState, int keyAction);

	public abstract void onFinished(int newStage);

	public void onKnockdown(boolean playerDown, int fallAction) {
	}

	public void onStagger() {
	}
}
