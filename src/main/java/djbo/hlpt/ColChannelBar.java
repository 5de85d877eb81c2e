/*
 * Implements a slider-like channel control: a strip showing a prebuilt background image with a
 * thumb, optionally paired with a spinner or with plus and minus buttons. All of these share one
 * double value, kept inside a range that may run upward or downward. The constructor has the
 * subclass paint the image, then builds the strip, the chosen controls and the panel; setRange
 * must follow before use. Drags, spinner edits and button presses all clamp through applyValue and
 * then notify the single listener through fireChange.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract class ColChannelBar
{
	/**
	 * Painted once by drawGradient in the constructor. The strip draws it on every paint, or draws
	 * a grayscale copy of it while disabled.
	 */
	final BufferedImage image;
	final int width, height;
	final _ColChannelBarStrip strip;
	final JSpinner spinner;
	final HIconSingleClickBtn buttons[];
	/**
	 * Holds whatever the factory passed: a Color array, a two-row Color array or null. Only
	 * drawGradient reads it.
	 */
	final Object colors;
	/**
	 * fillColor paints the thumb and the value label. When xorColor is non-null, both are drawn in
	 * XOR mode against it.
	 */
	final Color fillColor, xorColor;

	final boolean horizontal;
	private Component focusTarget;

	/**
	 * rangeSpan is negative when start lies above end. The thumb and drag mappings multiply or
	 * divide by it, so both work in either direction. rangeMid decides which side of the thumb the
	 * label goes on.
	 */
	private double rangeStart, rangeEnd, rangeMid, rangeSpan;
	private double value, step;
	/**
	 * The value the listener was last told about. mouseReleased compares against it.
	 */
	private double lastValue;
	private JPanel panel;
	private boolean notifyOnRelease;
	private ChangeListener changeListener;
	
	// paints the bar's background into image; invoked from the constructor
	abstract void drawGradient();

	ColChannelBar(
			int width, int height, boolean horizontal,
			byte numControl,
			Object colors, Color fillColor, Color xorColor, JLabel topIcon)
	{
		this.width = width;
		this.height = height;
		this.horizontal = horizontal;
		this.colors = colors;
		this.fillColor = fillColor;
		this.xorColor = xorColor;

		image = ImUtils.createRgbImage(this.width, this.height);
		// Runs the subclass override while the object is still being built. image, width, height,
		// horizontal and colors are already set, but strip, spinner and the range are not, so
		// drawGradient may use only the former.
		drawGradient();

		strip = new _ColChannelBarStrip();
		strip.setPreferredSize(new Dimension(this.width, this.height));

		JToolBar plusPanel = null, minusPanel = null;

		// numControl: 1 = spinner, 2 = plus/minus buttons, otherwise none
		if (numControl == 1) {
			spinner = new JSpinner(new SpinnerNumberModel());
			spinner.setPreferredSize(new Dimension(58,
					spinner.getPreferredSize().height));
			// applyValue with notify true sets this.value before it calls spinner.setValue. The
			// event that call raises therefore finds the two values equal here and fires nothing a
			// second time.
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					double value =
						Double.parseDouble(spinner.getValue().toString());
					if (value != ColChannelBar.this.value) {
						applyValue(value, false);
						fireChange();
					}
				}
			});
			buttons = null;
		}
		else if (numControl == 2) {
			spinner = null;
			buttons = new HIconSingleClickBtn[2];
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					Object src = ae.getSource();
					// Plus adds one step and any other source subtracts one. applyValue clamps the
					// result and returns false once nothing changes, so a held button at an end of
					// the range fires nothing.
					if (src == buttons[0].getButton()) {
						if (applyValue(getValue() + step, false))
							fireChange();
					}
					else {
						if (applyValue(getValue() - step, false))
							fireChange();
					}

					// Hands focus back to the chosen component after each press.
					if (focusTarget != null)
						focusTarget.requestFocus();
				}
			};

			/* ---- Plus ---- */
			buttons[0] = UIUtils.createIconButton("plus.gif", null, 6, 8);
			new PressHoldBtn(buttons[0].getButton(), al, null, 200, 0, false);
			plusPanel = new JToolBar();
			plusPanel.setFloatable(false);
			plusPanel.setBorderPainted(false);
			plusPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			plusPanel.add(buttons[0].getButton());

			/* ---- Minus ---- */
			buttons[1] = UIUtils.createIconButton("minus.gif", null, 6, 8);
			new PressHoldBtn(buttons[1].getButton(), al, null, 200, 0, false);
			minusPanel = new JToolBar();
			minusPanel.setFloatable(false);
			minusPanel.setBorderPainted(false);
			minusPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			minusPanel.add(buttons[1].getButton());
		}
		else {
			spinner = null;
			buttons = null;
		}

		panel = new JPanel();
		// The horizontal layout places the controls in a row: icon, strip, a 1-pixel gap and the
		// spinner, or icon, minus, strip and plus.
		if (this.horizontal) {
			panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			if (topIcon != null)
				panel.add(topIcon);
			if (spinner != null) {
				panel.add(strip);
				panel.add(UIUtils.createSizedPanel(1, 1));
				panel.add(spinner);
			}
			else if (buttons != null) {
				panel.add(minusPanel);
				panel.add(strip);
				panel.add(plusPanel);
			}
			else
				panel.add(strip);
		}
		else {
			// The vertical layout stacks the controls: icon, strip and spinner, or icon, minus
			// above the strip and plus below it, with each control wrapped in a left-aligned
			// FlowLayout panel.
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			if (topIcon != null)
				panel.add(topIcon);
			if (spinner != null) {
				panel.add(strip);
				JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
						0, 0));
				innerPanel.add(spinner);
				panel.add(innerPanel);
			}
			else if (buttons != null) {
				JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
						0, 0));
				innerPanel.add(minusPanel);
				panel.add(innerPanel);
				panel.add(strip);
				innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
						0, 0));
				innerPanel.add(plusPanel);
				panel.add(innerPanel);
			}
			else
				panel.add(strip);
		}
	}



	/** -------- RANGE -------- */
	final void setRange(double startValue, double endValue,
			double value, double step)
	{
		// Example: start 100 and end 0 give rangeSpan -100 and rangeMid 50.
		rangeStart = startValue;
		rangeEnd = endValue;
		rangeMid = (rangeEnd - rangeStart) * 0.5 + rangeStart;
		rangeSpan = rangeEnd - rangeStart;
		this.step = step;

		// notify is false and fireChange is never called, so setting the range never reaches the
		// listener. The thumb moves with the range even when the value stays.
		applyValue(value, false);
		strip.repaint();

		// Records the argument rather than the clamped value. When applyValue clamped it,
		// lastValue differs from value, and the next mouse release fires.
		lastValue = value;

		// SpinnerNumberModel needs minimum ≤ value ≤ maximum, hence the min and max for a downward
		// range. It throws IllegalArgumentException if the unclamped value lies outside the range.
		if (spinner != null)
			spinner.setModel(new SpinnerNumberModel(
					value,
					Math.min(startValue, endValue), Math.max(startValue, endValue),
					step));
	}

	
	
	final void registerComponents(HP hp) {
		// The constructor creates at most one of buttons and spinner, so at most one branch
		// applies.
		if (buttons != null) {
			hp.bindActions(buttons[0].getButton(), null);
			hp.bindActions(buttons[1].getButton(), null);
		}
		else if (spinner != null) {
			hp.attachKeyHandler("EditableJComboBoxOrTextField",
					UIUtils.getSpinnerTextField(spinner));
		}
	}

	/** GUI */
	final JPanel getPanel() {
		return panel;
	}

	/** -------- VALUE -------- */
	final double getValue() {
		return value;
	}
	final int getRoundedValue() {
		return (int)Math.round(value);
	}
	
	final boolean setValue(double value) {
		return applyValue(value, true);
	}
	
	/**
	 * Compares rounded numbers, so for a 0..255 range a value of 254.6 already counts as at max.
	 * With a downward range, the upper end is still the larger of the two ends.
	 */
	final boolean isAtMax() {
		if (getUpperInt() == getRoundedValue()) {
			return true;
		}
		return false;
	}
	
	// check that value is within range
	private boolean applyValue(double value, boolean notify) {
		// Clamps toward the larger and the smaller end, whichever order they come in. For start
		// 100 and end 0, 120 becomes 100 and -5 becomes 0.
		if (rangeStart < rangeEnd) {
			if (value < rangeStart)
				value = rangeStart;
			else if (value > rangeEnd)
				value = rangeEnd;
		}
		else {
			if (value > rangeStart)
				value = rangeStart;
			else if (value < rangeEnd)
				value = rangeEnd;
		}

		// Returns true only on a real change, which callers use to decide whether to fire the
		// listener. An unchanged value neither repaints nor touches the spinner.
		if (this.value != value) {
			this.value = value;
			if (notify && spinner != null)
				spinner.setValue(value);
			strip.repaint();
			return true;
		}
		else
			return false;
	}
	
	//----- Methods for dealing with rounded integer representations of upper and lower values for the range
	final int getStartInt() {
		return (int)Math.round(rangeStart);
	}

	final int getEndInt() {
		return (int)Math.round(rangeEnd);
	}
	
	final int getLowerInt() {
		return Math.min(getStartInt(), getEndInt());
	}
	
	final int getUpperInt() {
		return Math.max(getStartInt(), getEndInt());
	}

	/** ----- SPINNER ------ */
	final JTextField getTextField() {
		// Returns null when the bar has no spinner or its editor is not a NumberEditor.
		JTextField textField = null;
		if (spinner == null)
			return textField;
		if (spinner.getEditor() instanceof JSpinner.NumberEditor) {
			javax.swing.JSpinner.NumberEditor editor =
				(JSpinner.NumberEditor)spinner.getEditor();
			textField = editor.getTextField();
		}
		return textField;
	}


	/** ------ MOUSE/DRAG ------ */
	final boolean isDragging() {
		return strip.dragging;
	}

	/**
	 * Writes the formatted value straight into the spinner's text field during a drag. It does
	 * nothing when there is no spinner.
	 */
	private void setTextFieldText(String text) {
		if (spinner == null)
			return;
		if (spinner.getEditor() instanceof JSpinner.NumberEditor) {
			javax.swing.JSpinner.NumberEditor editor =
				(JSpinner.NumberEditor)spinner.getEditor();
			editor.getTextField().setText(text);
		}
	}

	
	
	/** ------ TOOLTIP ------ */
	final void setToolTip(String msg) {
		if (spinner != null) {
			spinner.setToolTipText(msg);
			if (spinner.getEditor() instanceof JSpinner.NumberEditor) {
				javax.swing.JSpinner.NumberEditor editor =
					(JSpinner.NumberEditor)spinner.getEditor();
				editor.getTextField().setToolTipText(msg);
			}
		}
		else if (buttons != null) {
			buttons[0].setToolTipText(msg);
			buttons[1].setToolTipText(msg);
		}

		this.strip.setToolTipText(msg);
	}

	
	
	/** ------ FOCUS ------ */
	final void setFocusTarget(Component focusTarget) {
		this.focusTarget = focusTarget;
	}



	/** -------- LISTENER -------- */
	private void fireChange() {
		// Updating lastValue after each notification lets mouseReleased tell whether the value
		// moved since the listener last heard about it.
		if (changeListener != null)
			changeListener.stateChanged(new ChangeEvent(this));
		lastValue = value;
	}

	
	// onMouseRelease: also notify on mouse release when the value hasn't changed
	final void setChangeListener(ChangeListener changeListener, boolean onMouseRelease) {
		notifyOnRelease = onMouseRelease;
		this.changeListener = changeListener;
	}


	/** -------- ENABLED -------- */
	final void setEnabled(boolean enabled) {
		// Acts only on a real change of state. While disabled, the strip ignores presses, drags
		// and releases and paints in grayscale.
		if (strip.live != enabled) {
			strip.live = enabled;
			strip.repaint();
			if (spinner != null)
				spinner.setEnabled(enabled);
			if (buttons != null) {
				buttons[0].setEnabled(enabled);
				buttons[1].setEnabled(enabled);
			}
		}
	}


	/** -------- INTERNAL -------- */	
	private class _ColChannelBarStrip extends JPanel
	implements MouseListener, MouseMotionListener
	{
		private boolean live = true;
		private Image cachedImage;
		private boolean dragging;

		private _ColChannelBarStrip() {
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		/**
		 * Calls paint directly, skipping the background clear that update would otherwise do
		 * first.
		 */
		@Override
		public void update(Graphics g) {
			paint(g);
		}
		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			
			Image img = image;
			// The grayscale copy is built once per disabled period and dropped when the bar is
			// enabled again.
			if (!live) {
				if (null == (img = cachedImage)) {
					img = ImFs.toGrayscale(image);
					cachedImage = img;
				}
			}
			else {
				cachedImage = null;
			}
			g2.drawImage(img, 0, 0, null);
			
			g2.setColor(fillColor);
			// In XOR mode each pixel becomes dest ^ fillColor ^ xorColor. With black and white,
			// that inverts whatever lies under the thumb and the label.
			if (xorColor != null)
				g2.setXORMode(xorColor);

			Rectangle r = getThumbRect();
			g2.fill(r);

			// The value is printed on the strip only when no spinner shows it.
			if (spinner == null) {
				boolean rightAlign;
				// Once the value passes the midpoint, the label moves to the side facing the range
				// start, which is the longer side. Example: range 0..255, value 200 exceeds 127.5,
				// so the text sits left of the thumb.
				if (rangeStart < rangeEnd)
					rightAlign = value > rangeMid;
				else
					rightAlign = value < rangeMid;
				String valueStr = new DecimalFormat("0.####").format(value);
				
				Font font = g2.getFont();
				font = font.deriveFont(Font.BOLD, 11);
				g2.setFont(font);
				FontMetrics fontMetrics = g2.getFontMetrics();
				
				if (horizontal) {
					if (rightAlign) {
						g2.drawString(valueStr,
								r.x - fontMetrics.stringWidth(valueStr) - 2,
								height / 2 + fontMetrics.getAscent() / 2 - 1);
					}
					else {
						g2.drawString(valueStr,
								r.x + r.width + 2,
								height / 2 + fontMetrics.getAscent() / 2 - 1);
					}
				}
				else {
					if (rightAlign) {
						g2.drawString(valueStr,
								(width - fontMetrics.stringWidth(valueStr)) / 2,
								r.y - fontMetrics.getMaxDescent() - 2);
					}
					else {
						g2.drawString(valueStr,
								(width - fontMetrics.stringWidth(valueStr)) / 2,
								r.y + r.height + fontMetrics.getMaxAscent() + 2);
					}
				}
			}

			// Leaves XOR mode so the center line comes out plain black. r.x + 2 (or r.y + 2) is
			// the thumb's middle pixel, the value's exact position.
			g2.setPaintMode();
			g2.setColor(Color.black);

			// center line shading
			if (horizontal)
				g2.drawLine(r.x + 2, 0, r.x + 2, height);
			else
				g2.drawLine(0, r.y + 2, width, r.y + 2);
		}

		// thumb rect
		private Rectangle getThumbRect() {
			// Maps the value to a pixel by its share of rangeSpan. Example: width 256, range
			// 0..255, value 128 gives round(128.5) = 129, so the 5-pixel thumb covers 127 to 131.
			// A downward range works because both factors are negative.
			int pos;
			if (horizontal) {
				pos = (int)Math.round(1.0d * width / rangeSpan *
						(value - rangeStart));
				return new Rectangle(pos - 2, 0, 5, height);
			}
			else {
				pos = (int)Math.round(1.0d * height / rangeSpan *
						(value - rangeStart));
				return new Rectangle(0, pos - 2, width, 5);
			}
		}

		/** ------ MOUSE/DRAG ------ */
		public void mouseClicked(MouseEvent me) {
		}
		/**
		 * A press is handled as a drag, so a click jumps the thumb to that spot.
		 */
		public void mousePressed(MouseEvent me) {
			mouseDragged(me);
		}

		public void mouseReleased(MouseEvent me) {
			dragging = false;
			// After a drag, each change has already fired and updated lastValue. A release
			// therefore normally fires only when notifyOnRelease is set.
			if (live && (lastValue != ColChannelBar.this.value || notifyOnRelease)) {
				fireChange();
			}
		}

		public void mouseEntered(MouseEvent me) {
		}
		public void mouseExited(MouseEvent me) {
		}
		
		public void mouseDragged(MouseEvent me) {
			if (! live)
				return;
			
			dragging = true;

			double newValue;
			if (horizontal) {
				// This is the inverse of getThumbRect. Points beyond the strip map outside the
				// range, and applyValue clamps them.
				newValue = 1.0d * me.getX() / width * rangeSpan + rangeStart;
			}
			else {
				newValue = 1.0d * me.getY() / height * rangeSpan + rangeStart;
			}
			// round decimals to step
			double inv = 1 / step;
			newValue = Math.round(newValue * inv) / inv;
			// setValue passes notify true, so any spinner gets the new value. The spinner's own
			// listener then sees no difference and stays quiet, leaving fireChange below as the
			// only notification.
			if (ColChannelBar.this.setValue(newValue)) {
				setTextFieldText(new DecimalFormat("0.####").
						format(ColChannelBar.this.value));

				repaint();

				fireChange();
			}
		}

		public void mouseMoved(MouseEvent e) {
		}
	}
}
