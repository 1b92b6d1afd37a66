import javax.microedition.lcdui.Graphics;

/**
 * Runs init on its own thread, then marks the task finished and reports its id.
 */
public abstract class GameThread implements Runnable {
	public int stage = 0;
	public int subStage = 0;
	public int elapsed;
	public long startTime = 0L;
	public boolean finished = false;
	public boolean paused = false;
	public boolean stopped = false;
	public int taskId = -1;
	public Thread thread;

	public final void startThread(int id) {
		taskId = id;
		finished = false;
		thread = new Thread(this);
		thread.start();
	}

	public abstract void init();

	public abstract void draw(Graphics g);

	public abstract void update();

	/**
	 * Synchronized, so a second startThread on the same object waits until the first init has
	 * returned.
	 */
	public final synchronized void run() {
		init();
		finished = true;
		// An id of -1 means no completion callback is wanted.
		if (taskId != -1) {
			onFinished(taskId);
		}
	}

	public abstract void tick(long delta);

	public abstract void onEvent(int type, int data);

	public abstract void onFinished(int taskId);

	public void onVisibility(boolean visible, int time) {
	}

	public void onPause() {
	}
}
