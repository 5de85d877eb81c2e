package djbo.hlpt;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * <p>
 * A helper thread that is used for animating various things displayed on
 * the workspace canvas. It checks at timed intervals whether any of the
 * canvas's animatables needs updating and repaints the canvas if needed.
 */
final class Animator extends Thread {
	private volatile boolean sleepWhenEmpty;
	private volatile boolean sleeping, running;

	private ImCanv canvas;
	
	/**
	 * The thread starts itself at once, at minimum priority and as a daemon, so it never keeps the
	 * JVM from exiting.
	 */
	Animator(boolean sleepWhenEmpty, ImCanv c) {
		canvas = c;
		setPriority(Thread.MIN_PRIORITY);
		setDaemon(true);
		this.sleepWhenEmpty = sleepWhenEmpty;
		start();
	}

	final void setSleepWhenEmpty(boolean state) {
		sleepWhenEmpty = state;
		wakeIfSleeping();
	}

	final void wakeIfSleeping() {
		// An interrupt is sent only while run is parked in its long sleep; the catch block clears
		// the flag and the loop resumes.
		if (sleepWhenEmpty && sleeping) interrupt();
	}

	final void stopRunning() {
		running = false;
		if (isAlive()) interrupt();
	}


	// ***** OVERRIDDEN METHOD FROM THREAD


	@Override
	public final void run() {
		running = true;
		List<WeakReference<Animatable>> animatables;
		boolean needsUpdate;
		// Polls every 200 ms. stopRunning clears running and interrupts any sleep, so the loop
		// exits.
		while (running && (Thread.currentThread() == this)) {
			try {
				sleep(200);
				animatables = canvas.getAnimatables();
				if (sleepWhenEmpty && animatables.isEmpty()) {
					sleeping = true;
					// Give up the CPU and just sleep until woken by an interrupt
					animatables = null;
					sleep(Long.MAX_VALUE);
				}
				needsUpdate = false;
				if (!canvas.animationPaused) {
					// Check if anything needs updates
					Animatable an;
					for (WeakReference<Animatable> anRef : animatables)
						if (((an = anRef.get()) != null) && an.needsUpdate()) needsUpdate = true;
					if (needsUpdate) canvas.repaintAnimated();
				}
			} catch (Exception e) {
				sleeping = false;
			}
		}
	}

}
