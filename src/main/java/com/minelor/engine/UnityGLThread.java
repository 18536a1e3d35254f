package com.minelor.engine;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The engine's thread: runs the jobs queued from Java, one at a time, in the order they came.
 */
public class UnityGLThread extends Thread {
	private final LinkedBlockingQueue<Runnable> mQueue;

	public UnityGLThread() {
		this(true);
	}

	/**
	 * run false: a thread never run, that keeps what Java queues before the engine's first call; the
	 * engine's thread made then (GL2JNILib.createView) takes its queue over and runs those jobs first.
	 */
	public UnityGLThread(boolean run) {
		super("UnityGLThread");
		setDaemon(true);
		UnityGLThread waiting = GameActivity.gameActivity == null ? null : GameActivity.gameActivity.uGLThread;
		mQueue = waiting != null && waiting.getState() == State.NEW ? waiting.mQueue : new LinkedBlockingQueue<Runnable>();
		if (run) {
			start();
		}
	}

	public void queueEvent(Runnable r) {
		mQueue.add(r);
	}

	@Override
	public void run() {
		while (true) {
			try {
				mQueue.take().run();
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
