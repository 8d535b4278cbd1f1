package com.elnevik.jseclipse.library;

/**
 * Counting semaphore with no permit at first: acquire waits until the loading releases it.
 */
public class LibrarySemaphore {
	private int permits = 0;

	public synchronized void acquire() {
		while (permits == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt returns without taking a permit.
				return;
			}
		}
		permits--;
	}

	public synchronized void release() {
		permits++;
		notifyAll();
	}
}
