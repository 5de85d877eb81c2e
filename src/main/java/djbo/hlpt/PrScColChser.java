/*
 * A window holding a ColChser bound to the host canvas's precalcedPaint under the key "pri". Every
 * chooser change sets the canvas paint and is re-sent as a ChangeEvent from this frame to the
 * entries of changeListeners. Closing hides the window, unticks the host's colour menu item,
 * clears host.colourChooser and disposes it. Dispose saves the window location and the chooser
 * state.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PrScColChser extends JFrame implements ChangeListener
{
	private HP host;
	private ColChser colChooser;
	private List changeListeners = new ArrayList(1);

	private int minWidth;
	private int minHeight;

	PrScColChser(HP host)
	{
		super("Colours and Paints");

		// The preferred size is raised to at least 563x430, each dimension separately.
		minWidth = 563;
		minHeight = 430;

		this.host = host;
		colChooser = new ColChser(host.canvas.precalcedPaint, "pri", host);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(colChooser, BorderLayout.CENTER);

		setIconImage(UIUtils.loadImageIcon("colour_cube.gif").getImage());

		Dimension dim;

		if ( (dim = getPreferredSize()).width < minWidth ||
			dim.height < minHeight) {
			setPreferredSize(new Dimension(Math.max(dim.width, minWidth),
																		 Math.max(dim.height, minHeight)));
		}

		pack();

		// The saved location is restored under "col_chooser_sc", with "100,100" as the default;
		// saveState writes back under the same key.
		setLocation(PFileManager.getPoint("col_chooser_sc", "100,100"));

		colChooser.addChangeListener(this);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				PrScColChser.this.setVisible(false);
				PrScColChser.this.host.colourMenuItem.setState(false);
				PrScColChser.this.host.colourChooser = null;
				PrScColChser.this.dispose();
			}
		});

		// A second listener on the chooser, beside this frame, pushes each chosen paint and tag to
		// the canvas.
		colChooser.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				PrScColChser.this.host.canvas.setPaint(PrScColChser.this.colChooser.getChosenPaint(), PrScColChser.this.colChooser.getChosenTag());
			}
		});

		setVisible(true);
	}

	final void setColour(Color colour, boolean exactMatch)
	{
		colChooser.setColour(colour, exactMatch);
	}

  public final void stateChanged(ChangeEvent e)
  {
		ChangeEvent me = new ChangeEvent(this);
		for (int i = 0; i < changeListeners.size(); i++) {
			( (ChangeListener) changeListeners.get(i)).stateChanged(me);
		}
	}

	final void setUseSelectionEnabled(boolean enabled)
	{
		colChooser.setUseSelectionEnabled(enabled);
	}

	/**
	 * Reports a texture choice only while this window is active; otherwise false.
	 */
	final boolean isTextureChosen()
	{
		if (isActive()) {
			return colChooser.isTextureChosen();
		}
		else {
			return false;
		}
	}

	final void setImages(Image[] images, boolean fromClipboard)
	{
		colChooser.setImages(images, fromClipboard);
	}

	final void saveState()
	{
		PFileManager.putPoint("col_chooser_sc", getLocation());
		colChooser.saveState("pri");
	}

	/**
	 * State is saved before cleanup, so closing through windowClosing also stores the location.
	 */
	public final void dispose()
	{
		saveState();
		colChooser.cleanup();
		super.dispose();
	}
}
