package djbo.hlpt;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class responsible for the busy status and for running an action when the
 * program is not busy. If the action takes longer than the given delay, the
 * wait cursor is shown until it is done.
 *
 */
class ProgramBusyController
{
	private Cursor savedCursor = HP.defaultCursor;
	private HP host;
	private boolean busy = false;
	private final Object busyLock = new Object();

	ProgramBusyController(HP host)
	{
		this.host = host;
	}

	final boolean isBusy()
	{
		return busy;
	}

	final boolean queueAction(ActionListener listener, ActionEvent event)
	{
		// By default the wait cursor appears only after 500 ms.
		return queueActionIn(host, listener, event, 500);
	}

	final boolean queueActionIn(final Window window, ActionListener listener, ActionEvent event, int deferredTime)
	{
		boolean go = false;

		// When already busy, the action is not run and false is returned; the lock makes the claim
		// on busy atomic.
		if (!busy) {
			synchronized (busyLock) {
				if (!busy) {
					busy = true;
					go = true;
				}
			}
		}

		if (go) {
			Cursor saved;
			Timer timer = null;
			TimerTask timerTask = null;
			final boolean[] ended = {false};

			saved = window.getCursor();
			savedCursor = saved;

			try {

				// The wait cursor is scheduled only when it is not already showing, and appears
				// only if the action outlasts deferredTime.
				if (saved.getType() != HP.waitCursor.getType()) {
					timerTask = new TimerTask()
					{
						public void run()
						{
							// cancel does not wait for a running task, so the end below is marked
							// under the same lock and the wait cursor never follows the restore.
							synchronized (ended) {
								if (!ended[0]) window.setCursor(HP.waitCursor);
							}
						}
					};
					timer = new Timer();
				}

				if (timer != null) {
					timer.schedule(timerTask, deferredTime);
				}

				if (listener != null) {
					host.runGuarded(listener, event);
				}
			}
			finally {
				// The timer is cancelled, the cursor restored and busy cleared even if the action throws.
				if (timer != null) {
					timer.cancel();
				}
				synchronized (ended) {
					ended[0] = true;
				}
				window.setCursor(savedCursor);
				busy = false;
			}
		}

		return go;
	}

	final void setDefaultCursor(Cursor defaultCursor)
	{
		// While busy, the new cursor takes effect only when the running action ends and restores
		// savedCursor.
		savedCursor = defaultCursor;
		if (!busy) {
			host.setCursor(savedCursor);
		}
	}
}
