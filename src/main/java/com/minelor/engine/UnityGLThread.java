package com.minelor.engine;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The engine's thread: runs the jobs queued from Java, one at a time, in the order they came.
 */
public class UnityGLThread extends Thread {
	private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();

	public UnityGLThread() {
		super("UnityGLThread");
		setDaemon(true);
		start();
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
