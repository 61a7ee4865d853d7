package id.co.selvitor.telnet.common;

import java.util.concurrent.ExecutorService;

/**
 * Counts the NE threads of one grabber run. Every thread calls incrementCounter at its start and
 * decreaseCounter in its finally block; once as many threads as setCountNE gave have finished,
 * allThreadsHaveFinished is called, once.
 */
public abstract class ThreadTracker {

	private int counter = 0;
	private int finished = 0;
	private int maxthread;
	private int countNE;
	private ExecutorService pool;

	public abstract void allThreadsHaveFinished();

	public synchronized void incrementCounter() {
		counter++;
	}

	/**
	 * The running count may fall to 0 before the last NE is submitted (with max_thread=1 after
	 * every NE), so only the number of finished threads decides.
	 */
	public synchronized void decreaseCounter() {
		counter--;
		finished++;
		if (finished == countNE) {
			allThreadsHaveFinished();
		}
	}

	public void setMaxthread(int maxthread) {
		this.maxthread = maxthread;
	}

	public void setCountNE(int countNE) {
		this.countNE = countNE;
	}

	public void setPool(ExecutorService pool) {
		this.pool = pool;
	}

	public ExecutorService getPool() {
		return pool;
	}
}
