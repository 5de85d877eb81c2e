package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Paint can tool. Local mode floods outward from the clicked pixel. It spreads into neighbours
 * whose source colour falls in a range built from the clicked colour. Global mode tests every
 * pixel against that range. The last click point and settings are kept so a change of paint or
 * setting can redo the fill.
 */
final class PntCnTl extends Tl {
	private JRadioButton globalRadio;
	private JSlider strengthSlider;
	/**
	 * Slider value recorded when a drag ends. It is compared with the current value to decide
	 * whether pixels outside a narrower fill must be put back.
	 */
	private int lastStrength;
	/**
	 * Slider value 0..255. At 255 the global fill takes its fill-everything path.
	 */
	int fillStrength;
	private BleedExampleStrip exampleStrip;
	private DecimalFormat percentFormat;
	private JLabel strengthLabel;
	/**
	 * Copy of the image taken at the press. All range tests and put-backs read from it, so a
	 * refill compares against the picture as it was before paint was laid.
	 */
	private BufferedImage sourceImage;
	/**
	 * Set while a fill runs. fillAt ignores calls that arrive meanwhile.
	 */
	private boolean painting;
	/**
	 * Null until a fill has started. repaintLater does nothing while it is null.
	 */
	private Point lastPoint;
	private JCheckBox repaintCheck;
	private JToggleButton neighbourCheck;
	PxlGrbCChanHelper channelHelper;
	/**
	 * Settings at the last change event. With lastStrength they decide whether a fill must also
	 * put back pixels the previous fill painted.
	 */
	private int lastMethod;
	private boolean lastGlobal;
	private boolean lastNeighbour8;

	PntCnTl(final HP main, final ImCanv ca) {
		super(main, ca);
		percentFormat=new DecimalFormat("##0.#");
	}//end Constructor PntCnTl(HP, ImCanv)

	@Override
	final Icon getIcon() {
		return UIUtils.loadImageIcon("paint_can.gif");
	}//end getIcon()

	@Override
	final String getTitle() {
		return "Paint can (flood fill)";
	}//end getTitle()

	@Override
	final void describe(final StyledDocument doc) {
		QG.appendRuns(doc,
				new Object[][]{
			{"    "},{getIcon()},{"  "},
			{"Paint Can Tool:","bold_und"},
			{"   Flood fills the image with paint starting wherever you click."},
			{"\n\n              The "},{"Fill by","regular_und"},{" choice affects how pixels next to the one clicked on are chosen for flooding into."},
			{"\n              This is either by having similar RGB colour, hue, saturation, brightness or luminance.\n\n              "},
			{"Paint fill","regular_und"},{" lets the paint flow into pixels that are nearly the same as the one clicked on."},
			{"\n              At 0% paint fill, paint only fills pixels with exactly the same RGB colour, hue, saturation, brightness"},
			{"\n              or luminance as the one clicked on.  At 100% paint fill, the paint fills everywhere."},
			{"\n\n              If "},{"Repaint fill","regular_und"},{" is ticked, the last paint can fill is redone immediately on changing the selected paint,"},
			{"\n              the \"Paint fill\", the neighbour rule or the local/global choice."},
			{"\n\n              Use "},{"Local replace","regular_und"},{" to fill with paint until a change in RGB colour, hue, saturation, brightness or luminance is reached."},
			{"\n              Use "},{"Global replace","regular_und"},{" to fill everywhere the same RGB colour, hue, saturation, brightness or luminance is found."},
			{"\n\n              The "},{"Neighbour rule","regular_und"},{" lets you decide if paint will also flow into diagonally adjacent pixels (8 neighbours)"},
			{"\n              or only pixels up, down, left and right (4 neighbours)."},
			{"\n\n              If an area of the image is selected (the  "},{owner.selectionAreaButton.getSelectedIcon()},{"  button is on), then only that area can be painted."}
		});
	}//end describe(StyledDocument)

	@Override
	final HPopupWin createPopup(final PaintOpInfo paintInfo) {
		// Read back from the keys written in onDispose.
		final boolean globalSetting=PFileManager.getBoolean("paint_can_global",false);
		final JRadioButton localRadio=new JRadioButton("Local replace",!globalSetting);
		globalRadio=new JRadioButton("Global replace",globalSetting);
		lastGlobal=globalSetting;
		owner.bindActions(globalRadio,null);
		owner.bindActions(localRadio,null);
		final Font textFont=localRadio.getFont().deriveFont(Font.ITALIC);
		localRadio.setFont(textFont);
		globalRadio.setFont(textFont);
		final ButtonGroup radioGroup=new ButtonGroup();
		radioGroup.add(localRadio);
		radioGroup.add(globalRadio);
		final JPanel radioPanel=new JPanel(new BorderLayout());
		radioPanel.add(localRadio,BorderLayout.NORTH);
		radioPanel.add(globalRadio,BorderLayout.SOUTH);
		strengthSlider=new JSlider(0,255,0);
		final Dimension sliderDims=new Dimension(256,40);
		strengthSlider.setPreferredSize(sliderDims);
		strengthSlider.setMinorTickSpacing(10);
		strengthSlider.setMajorTickSpacing(50);
		strengthSlider.setPaintLabels(true);
		strengthSlider.setPaintTicks(true);
		strengthSlider.setToolTipText("Paint fill strength");
		owner.bindActions(strengthSlider,null);
		strengthLabel=new JLabel("Paint fill 0%   ");
		// Created before exampleStrip, whose updateExample reads the selected channel through
		// owner.channelHelper.
		channelHelper=new PxlGrbCChanHelper(owner,"Fill by:","Colour method used to flood into neighbouring pixels","paint_can_bleed_col_chan");
		lastMethod=channelHelper.getSelectedChannel();
		exampleStrip=new BleedExampleStrip(this,sliderDims.width,15);
		exampleStrip.setToolTipText(strengthSlider.getToolTipText());
		repaintCheck=new JCheckBox("Repaint fill");
		repaintCheck.setToolTipText("Repaint on changing selected paint or fill settings");
		owner.bindActions(repaintCheck,null);
		repaintCheck.setSelected(PFileManager.getBoolean("paint_can_repaint_bleed",true));
		final JPanel labelCheckPanel=new JPanel(new BorderLayout(0,8));
		labelCheckPanel.add(strengthLabel,BorderLayout.CENTER);
		labelCheckPanel.add(repaintCheck,BorderLayout.SOUTH);
		final JPanel sliderExamplePanel=new JPanel(new BorderLayout());
		sliderExamplePanel.add(strengthSlider,BorderLayout.CENTER);
		sliderExamplePanel.add(exampleStrip,BorderLayout.SOUTH);
		exampleStrip.updateExample();
		strengthSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(final ChangeEvent e) {
				fillStrength=strengthSlider.getValue();
				// 255 maps to 100% and 51 to 20%. With "##0.#", 128 gives 50.196, which prints as
				// "50.2".
				final float fillStrengthPercent=fillStrength/2.55f;
				strengthLabel.setText("Paint fill "+percentFormat.format(fillStrengthPercent)+"%");
				exampleStrip.updateExample();
				// While dragging, only the label and strip follow. The refill and the lastStrength
				// update wait until the slider is released.
				if (!strengthSlider.getValueIsAdjusting()) {
					repaintLater();
					lastStrength=strengthSlider.getValue();
				}//end if !strengthSlider.getValueIsAdjusting()
			}//end stateChanged(ChangeEvent)

		});//end strengthSlider.addChangeListener(new ChangeListener() {...})
		final int savedStrength=PFileManager.getInt("paint_can_colour_bleed",0);
		// Applied after the listener is registered. The slider starts at 0, as fillStrength and the
		// label do, so any other stored value updates fillStrength, the label and the strip.
		strengthSlider.setValue(savedStrength);
		lastStrength=savedStrength;
		neighbourCheck=UIUtils.createToggleButton("neighbour4.gif","neighbour8.gif",5,4,"Flood fill into adjacent 4 or 8 pixels spreading out from the one clicked on");
		owner.bindActions(neighbourCheck,null);
		neighbourCheck.setSelected(PFileManager.getBoolean("paint_can_neigh_8",false));
		lastNeighbour8=neighbourCheck.isSelected();
		final JPanel neighbourHolderPanel=new JPanel(new FlowLayout(FlowLayout.CENTER,4,0));
		neighbourHolderPanel.add(new JLabel("Neighbour rule:"));
		neighbourHolderPanel.add(neighbourCheck);
		// The neighbour rule is not used by the global fill, so it is hidden in global mode.
		neighbourHolderPanel.setVisible(!globalRadio.isSelected());
		final JPanel channelChoiceNeighbourPanel=new JPanel(new BorderLayout(0,1));
		channelChoiceNeighbourPanel.add(channelHelper.panel,BorderLayout.NORTH);
		channelChoiceNeighbourPanel.add(neighbourHolderPanel,BorderLayout.SOUTH);
		controlPanel=new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		controlPanel.add(radioPanel);
		controlPanel.add(UIUtils.createSizedPanel(8,1));
		controlPanel.add(channelChoiceNeighbourPanel);
		controlPanel.add(UIUtils.createSizedPanel(8,1));
		controlPanel.add(sliderExamplePanel);
		controlPanel.add(labelCheckPanel);
		final ItemListener radioCheckListener=new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent ie) {
				// Radio buttons in a group fire DESELECTED for the button being left as well as
				// SELECTED for the new one. Acting only on SELECTED gives one refill per switch.
				// The neighbour toggle is handled on both states because each one is a real
				// change.
				if (ie.getStateChange()==ItemEvent.SELECTED||ie.getSource()==neighbourCheck) {
					// Of the settings handled here, only the channel choice changes how the strip
					// is drawn.
					if (ie.getSource()==channelHelper.channelCombo) {
						exampleStrip.updateExample();
					}//end if ie.getSource()==channelHelper.channelCombo
					final boolean globalPick=globalRadio.isSelected();
					neighbourHolderPanel.setVisible(!globalPick);
					repaintLater();
					lastGlobal=globalPick;
					lastMethod=channelHelper.getSelectedChannel();
					lastNeighbour8=neighbourCheck.isSelected();
				}//end if ie.getStateChange()==ItemEvent.SELECTED||ie.getSource()==neighbourCheck
			}//end itemStateChanged(ItemEvent)

		};//end radioCheckListener
		globalRadio.addItemListener(radioCheckListener);
		localRadio.addItemListener(radioCheckListener);
		channelHelper.addChannelListener(radioCheckListener);
		neighbourCheck.addItemListener(radioCheckListener);
		return null;
	}//end createPopup(PaintOpInfo)

	@Override
	final void clearState(final PaintOpInfo paintInfo) {
		clearSelectionUi();
		// Preferences are saved before the fields are nulled, since onDispose reads every one of
		// them.
		onDispose();
		globalRadio=null;
		repaintCheck=null;
		neighbourCheck=null;
		strengthSlider=null;
		exampleStrip=null;
		strengthLabel=null;
		channelHelper=null;
		super.clearState(paintInfo);
	}//end clearState(PaintOpInfo)

	@Override
	final void onDispose() {
		// These keys are read back in createPopup.
		PFileManager.putBoolean("paint_can_global",globalRadio.isSelected());
		PFileManager.putInt("paint_can_colour_bleed",strengthSlider.getValue());
		PFileManager.putBoolean("paint_can_repaint_bleed",repaintCheck.isSelected());
		PFileManager.putBoolean("paint_can_neigh_8",neighbourCheck.isSelected());
		channelHelper.savePreference();
	}//end onDispose()

	@Override
	final void onPress(final PaintOpInfo paintInfo, final boolean drag) {
		final PntOperable operable=paintInfo.getOperable();
		final Point clickPoint=paintInfo.getPoint();
		final int x=clickPoint.x;
		final int y=clickPoint.y;
		// A press outside the operable is reported as no change and starts no fill.
		if (!operable.isInside(x,y)) {
			operable.onNoChange();
			return;
		}//end if !operable.isInside(x,y)
		// The copy is taken before the fill is queued, so the fill and any later refill read the
		// unpainted picture.
		sourceImage=ImUtils.copyDataInto(operable.getImage(),sourceImage);
		// getRGB throws on coordinates outside the image, so the strip colour is only taken for
		// points inside the copy.
		if (x<sourceImage.getWidth()&&y<sourceImage.getHeight()) {
			exampleStrip.colour=sourceImage.getRGB(x,y);
			exampleStrip.updateExample();
		}//end if x<sourceImage.getWidth()&&y<sourceImage.getHeight()
		// The fill runs through the action queue with redoing true. Refills from repaintLater pass
		// false.
		owner.queueAction(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent ae) {
				fillAt(operable,x,y,true);
			}//end actionPerformed(ActionEvent)

		},null);
	}//end onPress(PaintOpInfo)

	/**
	 * Runs the local or global fill from (x,y). If the affected area is non-null afterwards, the
	 * operable's state is saved and the canvas repainted. redoing is only handed on to blendPixel.
	 */
	final void fillAt(final PntOperable op, final int x, final int y, final boolean redoing) {
		// Not reentrant: a call made while a fill is running is dropped, not deferred.
		if (!painting) {
			painting=true;
			boolean bleedDone;
			if (globalRadio.isSelected()) {
				bleedDone=fillWithTolerance(op,x,y,redoing);
			} else {
				bleedDone=floodFillContiguous(op,x,y,redoing);
			}//end if globalRadio.isSelected()
			if (bleedDone) {
				op.saveState();
				canvas.repaint();
                op.setOptions(false,false);
			}//end if bleedDone
			painting=false;
		}//end if !painting
	}//end fillAt(PntOperable,int,int,boolean)

	/**
	 * Breadth-first flood from (x,y). Neighbours are compared with a range derived from the
	 * clicked pixel's source colour, not from the pixel they were reached from. Returns whether
	 * the affected area is non-null.
	 */
	private boolean floodFillContiguous(final PntOperable op, final int x, final int y, final boolean redoing) {
		final BufferedImage img=op.getImage();
		final int width=img.getWidth();
		final int height=img.getHeight();
		final BufferedImage sourceImg=sourceImage;
		final boolean transparent=img.getColorModel().getTransparency()==Transparency.TRANSLUCENT;
		final PntOpAffArea affPly=op.getAffectedArea();
		// A start outside the image, or on a fully transparent pixel of a translucent image, fills
		// nothing. The result then only reflects what the affected area already held.
		if (x<0||y<0||x>=width||y>=height||(transparent&&((sourceImg.getRGB(x,y)>>24)&0xff)==0)) {
			return affPly.getArea()!=null;
		}//end if x<0||y<0||x>=width||y>=height||transparent&&((sourceImg.getRGB(x,y)>>24)&0xff)==0)
		// Local copy: the grey fallback below may set it to zero without changing the field the
		// strip reads.
		int fillStrength=this.fillStrength;
		lastPoint=new Point(x,y);
		final int setClr=Cols.makeOpaque(sourceImg.getRGB(x,y));
		int method=channelHelper.getSelectedChannel();
		final boolean neighbour8=neighbourCheck.isSelected();
		final int niNum=neighbour8 ? 8 : 4;
		// Reused for every pixel; Geo.fillNeighbours overwrites its niNum entries each time.
		final int[][] neighs=new int[niNum][2];
		if (x<0||y<0||x>=width||y>=height) {
			return affPly.getArea()!=null;
		}//end if x<0||y<0||x>=width||y>=height
		// FIFO queue. A pixel can be queued once for each neighbour that reaches it, so duplicates
		// are dropped when dequeued.
		final LinkedList<int[]> filler=new LinkedList<>();
		filler.addLast(new int[]{x,y});
		// One flag per pixel at index x + y*width, with 1 meaning visited and expanded. For width
		// 100, pixel (3,2) is index 203. Unreached and transparent pixels stay 0, which the
		// put-back pass below relies on.
		final byte[] procd=new byte[width*height];
		if (0==method) {
			final int[][] masks=Cols.colourRanges(setClr,fillStrength);
			final int[] redRng=masks[0];
			final int redMin=redRng[0];
			final int redMax=redRng[1];
			final int greenMin=masks[1][0];
			final int greenMax=masks[1][1];
			final int blueMin=masks[2][0];
			final int blueMax=masks[2][1];
			while (!filler.isEmpty()) {
				final int[] curPrm=filler.removeFirst();
				final int curX=curPrm[0];
				final int curY=curPrm[1];
				if (procd[curX+curY*width]==1) {
					continue;
				}//end if procd[curX + curY*width] == 1
				final int curColourSrc=sourceImg.getRGB(curX,curY);
				// Fully transparent pixels are neither painted nor expanded and stay unmarked, so
				// the flood cannot cross them.
				if (transparent&&((curColourSrc>>24)&0xff)==0) {
					continue;
				}//end if transparent&&((curColourSrc>>24)&0xff)==0
				// A blendPixel result of Integer.MAX_VALUE leaves the pixel untouched and out of
				// the affected area. The pixel is still marked and its neighbours still queued.
				final int blndClr=op.blendPixel(Cols.makeOpaque(curColourSrc),curX,curY,redoing);
				if (blndClr!=Integer.MAX_VALUE) {
					img.setRGB(curX,curY,Cols.replaceAlpha(blndClr,img.getRGB(curX,curY)));
					affPly.addPoint(curX,curY);
				}//end if blndClr != Integer.MAX_VALUE
				procd[curX+curY*width]=1;
				Geo.fillNeighbours(neighs,curX,curY,neighbour8);
				for (int countI=0; countI<niNum; countI++) {
					final int neX=neighs[countI][0];
					final int neY=neighs[countI][1];
					// Neighbours that fall off the image edge are skipped here.
					if (neX<0||neY<0||neX>=width||neY>=height) {
						continue;
					}//end if neX<0||neY<0||neX>=width||neY>=height
					final int neClr=sourceImg.getRGB(neX,neY);
					final int red=(neClr>>16)&0xff;
					final int green=(neClr>>8)&0xff;
					final int blue=neClr&0xff;
					// Every channel must lie in its own range from colourRanges. One channel out
					// of range stops the flood at that neighbour.
					if (red<redMin||red>redMax||green<greenMin||green>greenMax||blue<blueMin||blue>blueMax) {
						continue;
					}//end if red<redMin||red>redMax||green<greenMin||green>greenMax||blue<blueMin||blue>blueMax
					filler.addLast(new int[]{neX,neY});
				}//end for countI = 0 to niNum
			}//end while !filler.isEmpty()
		} else if (3==method) {
			final float[] vRange=Cols.brightnessRange(setClr,fillStrength);
			final float vMin=vRange[0];
			final float vMax=vRange[1];
			while (!filler.isEmpty()) {
				final int[] curPrm=filler.removeFirst();
				final int curX=curPrm[0];
				final int curY=curPrm[1];
				if (procd[curX+curY*width]==1) {
					continue;
				}//end if procd[curX + curY*width] == 1
				final int curColourSrc=sourceImg.getRGB(curX,curY);
				if (transparent&&((curColourSrc>>24)&0xff)==0) {
					continue;
				}//end if transparent&&((curColourSrc>>24)&0xff)==0
				final int blndClr=op.blendPixel(Cols.makeOpaque(curColourSrc),curX,curY,redoing);
				if (blndClr!=Integer.MAX_VALUE) {
					img.setRGB(curX,curY,Cols.replaceAlpha(blndClr,img.getRGB(curX,curY)));
					affPly.addPoint(curX,curY);
				}//end if blndClr != Integer.MAX_VALUE
				procd[curX+curY*width]=1;
				Geo.fillNeighbours(neighs,curX,curY,neighbour8);
				for (int countI=0; countI<niNum; countI++) {
					final int neX=neighs[countI][0];
					final int neY=neighs[countI][1];
					if (neX<0||neY<0||neX>=width||neY>=height) {
						continue;
					}//end if neX<0||neY<0||neX>=width||neY>=height
					final int neClr=sourceImg.getRGB(neX,neY);
					final float v=ImUtils.getBrightness(neClr);
					if (v<vMin||v>vMax) {
						continue;
					}//end if v<vMin||v>vMax
					filler.addLast(new int[]{neX,neY});
				}//end for countI = 0 to niNum
			}//end while !filler.isEmpty()
		} else if (1==method) {
			// A grey start colour has no hue, so it is filled by saturation instead
			if (Cols.isGrey(setClr)) {
				method=2;
				// Below full strength, a grey start is matched with strength 0. At 255 the
				// strength is kept.
				if (fillStrength<255) {
					fillStrength=0;
				}//end if fillStrength < 255
			} else {
				// A hue matches if it falls in any of the three ranges
				final float[][] hueRanges=Cols.hueRanges(setClr,fillStrength*.5f);
				final float[] hue1Range=hueRanges[0];
				final float hue1Min=hue1Range[0];
				final float hue1Max=hue1Range[1];
				final float[] hue2Range=hueRanges[1];
				final float hue2Min=hue2Range[0];
				final float hue2Max=hue2Range[1];
				final float[] hue3Range=hueRanges[2];
				final float hue3Min=hue3Range[0];
				final float hue3Max=hue3Range[1];
				while (!filler.isEmpty()) {
					final int[] curPrm=filler.removeFirst();
					final int curX=curPrm[0];
					final int curY=curPrm[1];
					if (procd[curX+curY*width]==1) {
						continue;
					}//end if procd[curX + curY*width] == 1
					final int curColourSrc=sourceImg.getRGB(curX,curY);
					if (transparent&&((curColourSrc>>24)&0xff)==0) {
						continue;
					}//end if transparent&&((curColourSrc>>24)&0xff)==0
					final int blndClr=op.blendPixel(Cols.makeOpaque(curColourSrc),curX,curY,redoing);
					if (blndClr!=Integer.MAX_VALUE) {
						img.setRGB(curX,curY,Cols.replaceAlpha(blndClr,img.getRGB(curX,curY)));
						affPly.addPoint(curX,curY);
					}//end if blndClr != Integer.MAX_VALUE
					procd[curX+curY*width]=1;
					Geo.fillNeighbours(neighs,curX,curY,neighbour8);
					for (int countI=0; countI<niNum; countI++) {
						final int neX=neighs[countI][0];
						final int neY=neighs[countI][1];
						if (neX<0||neY<0||neX>=width||neY>=height) {
							continue;
						}//end if neX<0||neY<0||neX>=width||neY>=height
						final int neClr=sourceImg.getRGB(neX,neY);
						final float h=ImUtils.getHue(neClr);
						// Grey neighbours stop the flood unless strength is 255. Otherwise a
						// neighbour passes if its hue lies inside any one of the three ranges.
						if (fillStrength!=255&&Cols.isGrey(neClr)||(!(h>=hue2Min)||!(h<=hue2Max))&&(!(h>=hue3Min)||!(h<=hue3Max))&&(!(h>=hue1Min)||!(h<=hue1Max))) {
							continue;
						}//end if fillStrength != 255&&Cols.isGrey(neClr)|| !h >= hue2Min||!h <= hue2Max &&! h >= hue3Min||!h <= hue3Max &&! h >= hue1Min||!h <= hue1Max
						filler.addLast(new int[]{neX,neY});
					}//end for countI = 0 to niNum
				}//end while !filler.isEmpty()
			}//end if Cols.isGrey(setClr)
		} else if (4==method) {
			final float[] vRange=Cols.lightnessRange(setClr,fillStrength);
			final float vMin=vRange[0];
			final float vMax=vRange[1];
			while (!filler.isEmpty()) {
				final int[] curPrm=filler.removeFirst();
				final int curX=curPrm[0];
				final int curY=curPrm[1];
				if (procd[curX+curY*width]==1) {
					continue;
				}//end if procd[curX + curY*width] == 1
				final int curColourSrc=sourceImg.getRGB(curX,curY);
				if (transparent&&((curColourSrc>>24)&0xff)==0) {
					continue;
				}//end if transparent&&((curColourSrc>>24)&0xff)==0
				final int blndClr=op.blendPixel(Cols.makeOpaque(curColourSrc),curX,curY,redoing);
				if (blndClr!=Integer.MAX_VALUE) {
					img.setRGB(curX,curY,Cols.replaceAlpha(blndClr,img.getRGB(curX,curY)));
					affPly.addPoint(curX,curY);
				}//end if blndClr != Integer.MAX_VALUE
				procd[curX+curY*width]=1;
				Geo.fillNeighbours(neighs,curX,curY,neighbour8);
				for (int countI=0; countI<niNum; countI++) {
					final int neX=neighs[countI][0];
					final int neY=neighs[countI][1];
					if (neX<0||neY<0||neX>=width||neY>=height) {
						continue;
					}//end if neX<0||neY<0||neX>=width||neY>=height
					final int neClr=sourceImg.getRGB(neX,neY);
					final float l=ImUtils.getLightness(neClr);
					if (l<vMin||l>vMax) {
						continue;
					}//end if l<vMin||l>vMax
					filler.addLast(new int[]{neX,neY});
				}//end for countI = 0 to niNum
			}//end while !filler.isEmpty()
		}//end if 0 == method
		// Not chained with else. The grey fallback above sets method to 2 and leaves filler
		// untouched, so its flood runs here.
		if (2==method) {
			final float[] vRange=Cols.saturationRange(setClr,fillStrength);
			final float vMin=vRange[0];
			final float vMax=vRange[1];
			while (!filler.isEmpty()) {
				final int[] curPrm=filler.removeFirst();
				final int curX=curPrm[0];
				final int curY=curPrm[1];
				if (procd[curX+curY*width]==1) {
					continue;
				}//end if procd[curX + curY*width] == 1
				final int curColourSrc=sourceImg.getRGB(curX,curY);
				if (transparent&&((curColourSrc>>24)&0xff)==0) {
					continue;
				}//end if transparent&&((curColourSrc>>24)&0xff)==0
				final int blndClr=op.blendPixel(Cols.makeOpaque(curColourSrc),curX,curY,redoing);
				if (blndClr!=Integer.MAX_VALUE) {
					img.setRGB(curX,curY,Cols.replaceAlpha(blndClr,img.getRGB(curX,curY)));
					affPly.addPoint(curX,curY);
				}//end if blndClr != Integer.MAX_VALUE
				procd[curX+curY*width]=1;
				Geo.fillNeighbours(neighs,curX,curY,neighbour8);
				for (int countI=0; countI<niNum; countI++) {
					final int neX=neighs[countI][0];
					final int neY=neighs[countI][1];
					if (neX<0||neY<0||neX>=width||neY>=height) {
						continue;
					}//end if neX<0||neY<0||neX>=width||neY>=height
					final int neClr=sourceImg.getRGB(neX,neY);
					final float sE=ImUtils.getSaturation(neClr);
					if (sE<vMin||sE>vMax) {
						continue;
					}//end if sE<vMin||sE>vMax
					filler.addLast(new int[]{neX,neY});
				}//end for countI = 0 to niNum
			}//end while !filler.isEmpty()
		}//end if 2 == method
		// Settings changed since the last fill: put back the source colour outside the new fill
		if (lastStrength>strengthSlider.getValue()||lastMethod!=method||lastGlobal!=globalRadio.isSelected()||lastNeighbour8!=neighbourCheck.isSelected()) {
			for (int eraseX=0; eraseX<width; eraseX++) {
				for (int eraseY=0; eraseY<height; eraseY++) {
					if (procd[eraseX+eraseY*width]==0) {
						final int colourInt=Cols.makeOpaque(sourceImg.getRGB(eraseX,eraseY));
						// Pixels already matching their source colour are not rewritten or added
						// to the affected area.
						if (Cols.makeOpaque(img.getRGB(eraseX,eraseY))!=colourInt) {
							img.setRGB(eraseX,eraseY,Cols.replaceAlpha(colourInt,img.getRGB(eraseX,eraseY)));
							affPly.addPoint(eraseX,eraseY);
						}//end if Cols.makeOpaque(img.getRGB(eraseX, eraseY)) != colourInt
					}//end if procd[eraseX + eraseY*width] == 0
				}//end for eraseY = 0 to height
			}//end for eraseX = 0 to width
		}//end if lastStrength > strengthSlider.getValue()||lastMethod != method||lastGlobal != globalRadio.isSelected()||lastNeighbour8 != neighbourCheck.isSelected()
		return affPly.getArea()!=null;
	}//end floodFillContiguous(PntOperable, int, int, boolean)

	/**
	 * Global fill. Every pixel is tested against the range from the clicked colour, with no
	 * connectivity and no neighbour rule. When redo is true, pixels that are not painted and
	 * differ from their source colour are put back.
	 */
	private boolean fillWithTolerance(final PntOperable op, final int x, final int y, final boolean redoing) {
		final BufferedImage img=op.getImage();
		final int width=img.getWidth();
		final int height=img.getHeight();
		final BufferedImage sourceImg=sourceImage;
		final boolean transparent=img.getColorModel().getTransparency()==Transparency.TRANSLUCENT;
		final PntOpAffArea affPly=op.getAffectedArea();
		if (x<0||y<0||x>=width||y>=height||(transparent&&((sourceImg.getRGB(x,y)>>24)&0xff)==0)) {
			return affPly.getArea()!=null;
		}//end if x<0||y<0||x>=width||y>=height||transparent&&((sourceImg.getRGB(x,y)>>24)&0xff)==0)
		int fillStrength=this.fillStrength;
		lastPoint=new Point(x,y);
		int method=channelHelper.getSelectedChannel();
		boolean redo=true;
		// redo stays false only when the strength did not drop and method and mode show no change.
		// The neighbour rule plays no part in global mode.
		if (lastStrength<=strengthSlider.getValue()&&lastMethod==method&&lastGlobal==globalRadio.isSelected()) {
			redo=false;
		}//end if lastStrength <= strengthSlider.getValue()&&lastMethod == method&&lastGlobal == globalRadio.isSelected()
		final int setClr=Cols.makeOpaque(sourceImg.getRGB(x,y));
		// At 255 every non-transparent pixel is blended, whatever the method.
		if (fillStrength>=255) {
			for (int filX=0; filX<width; filX++) {
				for (int filY=0; filY<height; filY++) {
					final int curCol=sourceImg.getRGB(filX,filY);
					if (transparent&&((curCol>>24)&0xff)==0) {
						continue;
					}//end if transparent&&((curCol>>24)&0xff)==0
					final int colorPaintCan=Cols.makeOpaque(curCol);
					final int blndClr=op.blendPixel(colorPaintCan,filX,filY,redoing);
					if (blndClr!=Integer.MAX_VALUE) {
						img.setRGB(filX,filY,Cols.replaceAlpha(blndClr,img.getRGB(filX,filY)));
						affPly.addPoint(filX,filY);
					} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=colorPaintCan) {
						img.setRGB(filX,filY,Cols.replaceAlpha(colorPaintCan,img.getRGB(filX,filY)));
						affPly.addPoint(filX,filY);
					}//end if blndClr != Integer.MAX_VALUE else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != colorPaintCan
				}//end for filY = 0 to height
			}//end for filX = 0 to width
		} else {
			if (0==method) {
				final int[][] masks=Cols.colourRanges(setClr,fillStrength);
				final int[] redRng=masks[0];
				final int redMin=redRng[0];
				final int redMax=redRng[1];
				final int greenMin=masks[1][0];
				final int greenMax=masks[1][1];
				final int blueMin=masks[2][0];
				final int blueMax=masks[2][1];
				for (int filX=0; filX<width; filX++) {
					for (int filY=0; filY<height; filY++) {
						final int curCol=sourceImg.getRGB(filX,filY);
						if (transparent&&((curCol>>24)&0xff)==0) {
							continue;
						}//end if transparent&&((curCol>>24)&0xff)==0
						final int curClr=Cols.makeOpaque(curCol);
						final int red=(curClr>>16)&0xff;
						final int green=(curClr>>8)&0xff;
						final int blue=curClr&0xff;
						if (red<redMin||red>redMax||green<greenMin||green>greenMax||blue<blueMin||blue>blueMax) {
							// Out of range: on a redo, a pixel that differs from its source colour
							// is reset to it.
							if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
								img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							}//end if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
							continue;
						}//end if red<redMin||red>redMax||green<greenMin||green>greenMax||blue<blueMin||blue>blueMax
						final int blndClr=op.blendPixel(curClr,filX,filY,redoing);
						if (blndClr!=Integer.MAX_VALUE) {
							img.setRGB(filX,filY,Cols.replaceAlpha(blndClr,img.getRGB(filX,filY)));
							affPly.addPoint(filX,filY);
						} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
							img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
							affPly.addPoint(filX,filY);
						}//end if blndClr != Integer.MAX_VALUE else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
					}//end for filY = 0 to height
				}//end for filX = 0 to width
			} else if (3==method) {
				final float[] vRange=Cols.brightnessRange(setClr,fillStrength);
				final float vMin=vRange[0];
				final float vMax=vRange[1];
				for (int filX=0; filX<width; filX++) {
					for (int filY=0; filY<height; filY++) {
						final int curCol=sourceImg.getRGB(filX,filY);
						if (transparent&&((curCol>>24)&0xff)==0) {
							continue;
						}//end if transparent&&((curCol>>24)&0xff)==0
						final int curClr=Cols.makeOpaque(curCol);
						final float v=ImUtils.getBrightness(curClr);
						if (v>=vMin&&v<=vMax) {
							final int blndClr=op.blendPixel(curClr,filX,filY,redoing);
							if (blndClr!=Integer.MAX_VALUE) {
								img.setRGB(filX,filY,Cols.replaceAlpha(blndClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
								img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							}//end if blndClr != Integer.MAX_VALUE else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
						} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
							img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
							affPly.addPoint(filX,filY);
						}//end if v >= vMin&&v <= vMax else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
					}//end for filY = 0 to height
				}//end for filX = 0 to width
			} else if (1==method) {
				// A grey start colour has no hue, so it is filled by saturation instead
				if (Cols.isGrey(setClr)) {
					method=2;
					// Below full strength, a grey start is matched with strength 0. The method 2
					// block below then does the work.
					if (fillStrength<255) {
						fillStrength=0;
					}//end if fillStrength < 255
				} else {
					// A hue matches if it falls in any of the three ranges
					final float[][] hueRanges=Cols.hueRanges(setClr,fillStrength*.5f);
					final float[] hue1Range=hueRanges[0];
					final float hue1Min=hue1Range[0];
					final float hue1Max=hue1Range[1];
					final float[] hue2Range=hueRanges[1];
					final float hue2Min=hue2Range[0];
					final float hue2Max=hue2Range[1];
					final float[] hue3Range=hueRanges[2];
					final float hue3Min=hue3Range[0];
					final float hue3Max=hue3Range[1];
					for (int filX=0; filX<width; filX++) {
						for (int filY=0; filY<height; filY++) {
							final int curCol=sourceImg.getRGB(filX,filY);
							if (transparent&&((curCol>>24)&0xff)==0) {
								continue;
							}//end if transparent&&((curCol>>24)&0xff)==0
							final int curClr=Cols.makeOpaque(curCol);
							int blndClr;
							final float curHue=ImUtils.getHue(curClr);
							// Same test as the local flood: grey pixels pass only at strength 255,
							// and a hue passes if it lies in any of the three ranges.
							if ((fillStrength==255||!Cols.isGrey(curClr))&&((curHue>=hue2Min)&&(curHue<=hue2Max)||(curHue>=hue3Min)&&(curHue<=hue3Max)||(curHue>=hue1Min)&&(curHue<=hue1Max))) {
								blndClr=op.blendPixel(curClr,filX,filY,redoing);
								if (blndClr!=Integer.MAX_VALUE) {
									img.setRGB(filX,filY,Cols.replaceAlpha(blndClr,img.getRGB(filX,filY)));
									affPly.addPoint(filX,filY);
								} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
									img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
									affPly.addPoint(filX,filY);
								}//end if blndClr != Integer.MAX_VALUE else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
							} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
								img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							}//end if fillStrength == 255||!Cols.isGrey(curClr)&&(curHue >= hue2Min&&curHue <= hue2Max||curHue >= hue3Min&curHue <= hue3Max||curHue >= hue1Min&&curHue <= hue1Max) else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
						}//end for filY = 0 to height
					}//end for filX = 0 to width
				}//end if Cols.isGrey(setClr)
			} else if (4==method) {
				final float[] vRange=Cols.lightnessRange(setClr,fillStrength);
				final float vMin=vRange[0];
				final float vMax=vRange[1];
				for (int filX=0; filX<width; filX++) {
					for (int filY=0; filY<height; filY++) {
						final int curCol=sourceImg.getRGB(filX,filY);
						if (transparent&&((curCol>>24)&0xff)==0) {
							continue;
						}//end if transparent&&((curCol>>24)&0xff)==0
						final int curClr=Cols.makeOpaque(curCol);
						final float l=ImUtils.getLightness(curClr);
						if (l>=vMin&&l<=vMax) {
							final int blndClr=op.blendPixel(curClr,filX,filY,redoing);
							if (blndClr!=Integer.MAX_VALUE) {
								img.setRGB(filX,filY,Cols.replaceAlpha(blndClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
								img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							}//end if blndClr != Integer.MAX_VALUE else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
						} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
							img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
							affPly.addPoint(filX,filY);
						}//end if l >= vMin&&l <= vMax else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
					}//end for filY = 0 to height
				}//end for filX = 0 to width
			}//end if 0 == method
			// Kept separate from the chain above so the grey fallback from method 1 lands here.
			if (2==method) {
				final float[] vRange=Cols.saturationRange(setClr,fillStrength);
				final float vMin=vRange[0];
				final float vMax=vRange[1];
				for (int filX=0; filX<width; filX++) {
					for (int filY=0; filY<height; filY++) {
						final int curCol=sourceImg.getRGB(filX,filY);
						if (transparent&&((curCol>>24)&0xff)==0) {
							continue;
						}//end if transparent&&((curCol>>24)&0xff)==0
						final int curClr=Cols.makeOpaque(curCol);
						final float sE=ImUtils.getSaturation(curClr);
						if (sE>=vMin&&sE<=vMax) {
							final int blndClr=op.blendPixel(curClr,filX,filY,redoing);
							if (blndClr!=Integer.MAX_VALUE) {
								img.setRGB(filX,filY,Cols.replaceAlpha(blndClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
								img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
								affPly.addPoint(filX,filY);
							}//end if blndClr != Integer.MAX_VALUE else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
						} else if (redo&&Cols.makeOpaque(img.getRGB(filX,filY))!=curClr) {
							img.setRGB(filX,filY,Cols.replaceAlpha(curClr,img.getRGB(filX,filY)));
							affPly.addPoint(filX,filY);
						}//end if sE >= vMin&&sE <= vMax else if redo&&Cols.makeOpaque(img.getRGB(filX, filY)) != curClr
					}//end for filY = 0 to height
				}//end for filX = 0 to width
			}//end if 2 == method
		}//end if fillStrength >= 255
		return affPly.getArea()!=null;
	}//end fillWithTolerance(PntOperable, int, int, boolean)

	/**
	 * Queues a refill at the last click point on the currently active operable. It only does so
	 * after a fill has set lastPoint and while Repaint fill is ticked.
	 */
	private void repaintLater() {
		if (lastPoint!=null&&repaintCheck.isSelected()) {
			owner.queueAction(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent ae) {
					fillAt(canvas.getActiveOperable(),lastPoint.x,lastPoint.y,false);
				}//end actionPerformed(ActionEvent)

			},null);
		}//end if lastPoint != null&&repaintCheck.isSelected()
	}//end repaintLater()

	@Override
	final void setPaint(final Paint newPn) {
		// The strip previews with the current paint, so it is redrawn before the refill.
		exampleStrip.updateExample();
		repaintLater();
	}//end setPaint(Paint)

	@Override
	final void onImageChanged(final PaintOpInfo paintInfo) {
		clearSelectionUi();
	}//end onImageChanged(PaintOpInfo)

	@Override
	final void clearSelectionUi() {
		super.clearSelectionUi();
		// With lastPoint null, repaintLater queues nothing until the next press.
		sourceImage=null;
		lastPoint=null;
	}//end clearSelectionUi()

}//end class PntCnTl
