package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Helper mouse adapter that fires the command repeatedly while the button
 * is held pressed.
 * <p/>
 * The command supplied can be suffixed with the number of occurrences in the
 * row of the upcall.
 *
 */
final class PressHoldBtn extends MouseAdapter
{
	private final AbstractButton button;
	private final ActionListener listener;
	private final String command;
	private final String endCommand;
	private final int startDelay;
	private final int endDelay;
	private final double growthRate;
	private final boolean appendCount;

	volatile boolean running = false;
	Thread pressThread = null;
	double delay;

	private PressHoldBtn(AbstractButton button, ActionListener listener,
							 String command, String endCommand,
							 int startDelay, int endDelay, int steps,
							 boolean appendCount)
	{
		this.button = button;
		this.listener = listener;
		this.command = command;
		this.endCommand = endCommand;
		this.startDelay = startDelay;
		this.endDelay = endDelay;
		this.appendCount = appendCount;

		int delayDiff = this.endDelay - this.startDelay;
		// Equal delays give a growth rate of 0; otherwise the rate is the delay difference divided
		// by steps.
		if (delayDiff == 0) {
			growthRate = delayDiff;
		} else {
			growthRate = delayDiff / (1d * steps);
		}

		this.button.addMouseListener(this);
	}

	public PressHoldBtn(AbstractButton button, ActionListener listener, String command, int delay, int steps, boolean appendCount)
	{
		this(button, listener, command, null, delay, delay, steps, appendCount);
	}

	public final void mousePressed(MouseEvent me)
	{
		pressThread = new Thread()
		{
			public void run()
			{
				int count = 1;

				// The listener is called on this background thread, not on the Swing event thread.
				do {
					String command = PressHoldBtn.this.command;
					if (appendCount) {
						command += count;
					}

					var event = new ActionEvent(button, 0, command)
					{
						private boolean handled;
						final void markHandled()
						{
							handled = true;
						}
						final boolean isHandled()
						{
							return handled;
						}
					};
					listener.actionPerformed(event);
					// The listener sees a plain ActionEvent and cannot mark it, so a call that returns
					// counts as handled.
					event.markHandled();
					try {
						Thread.sleep((int) delay);
					}
					catch (InterruptedException ie) {
					}

					if (!event.isHandled()) {
						continue;
					}

					// Through the public constructor the start and end delays are equal, so this
					// growth never applies.
					if ((endDelay > startDelay && delay < endDelay) ||
						(endDelay < startDelay && delay > endDelay)) {
						delay += growthRate * delay;
					}

					count++;
				} while (running);
			}
		};

		// The flag is set before start(). The loop fires once before its first check, so a quick
		// click whose release clears the flag before the thread runs still fires the command.
		running = true;
		delay = startDelay;
		// As a daemon, the thread never keeps the JVM alive.
		pressThread.setDaemon(true);
		pressThread.start();
	}

	public final void mouseExited(MouseEvent me)
	{
		stopPressing();
	}

	public final void mouseReleased(MouseEvent me)
	{
		stopPressing();
	}

	private void stopPressing()
	{
		// Calls made when not running do nothing; endCommand fires at most once per press.
		if (running) {
			running = false;
			if (pressThread.isAlive()) {
				try {
					// Waits for the thread to finish its current listener call and sleep before
					// endCommand is sent.
					pressThread.join();
				}
				catch (InterruptedException ie) {
				}
			}
			pressThread = null;
			if (endCommand != null) {
				ActionEvent event = new ActionEvent(button, 0, endCommand)
				{
					private boolean handled;
					final void markHandled()
					{
						handled = true;
					}
					final boolean isHandled()
					{
						return handled;
					}
				};
				listener.actionPerformed(event);
			}
		}
	}
}
