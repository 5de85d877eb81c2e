package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Preview strip under the slider. For the selected channel it draws a ramp of values and runs the
 * columns that fall inside the current range through the canvas paint. This shows how far a fill
 * would reach from colour.
 */
class BleedExampleStrip extends JPanel {
	private final BufferedImage img;
	private final int width;
	private final int height;
	/**
	 * Reference colour. It starts black and is set to the clicked pixel in PntCnTl.onPress.
	 */
	int colour;
	final PntCnTl owner;

	BleedExampleStrip(final PntCnTl owner, final int wide, final int high) {
		super();
		colour=Color.black.getRGB();
		this.owner=owner;
		width=wide;
		height=high;
		setPreferredSize(new Dimension(width,height));
		img=ImUtils.createRgbImage(width,height);
	}//end Constructor BleedExampleStrip(PntCnTl, int, int)

	/**
	 * Rebuilds the strip from colour, owner.fillStrength and the owner's channel choice.
	 * owner.channelHelper must already exist.
	 */
	final void updateExample() {
		final int holder=colour;
		final int setR=(holder>>16)&255;
		final int setG=(holder>>8)&255;
		final int setB=holder&255;
		final int colTyp=owner.channelHelper.getSelectedChannel();
		int curR,curG,curB;
		final float[] components=new float[3];
		if (0==colTyp) {
			final int[][] bounds=Cols.colourRanges(holder,owner.fillStrength);
			final int[] redRng=bounds[0];
			final int redMin=redRng[0];
			final int redMax=redRng[1];
			final int greenMin=bounds[1][0];
			final int greenMax=bounds[1][1];
			final int blueMin=bounds[2][0];
			final int blueMax=bounds[2][1];
			// The strip runs from black up to the set colour at bleedLimit,
			// then from the set colour up towards white
			final int bleedLimit=Math.round(1f*width/765f*(setR+setG+setB));
			float changeR=setR*1f;
			float changeG=setG*1f;
			float changeB=setB*1f;
			// A black colour gives bleedLimit 0. The division is skipped and the first loop draws
			// nothing.
			if (bleedLimit>0) {
				changeR/=bleedLimit;
				changeG/=bleedLimit;
				changeB/=bleedLimit;
			}//end if bleedLimit > 0
			// For example, with red 100 on a 256-wide strip and bleedLimit 60, red rises by
			// (255-100)/(256-1-60) ≈ 0.795 per column from column 60 on, so it reaches 255 in the
			// last column.
			final float upChangeR=(255f-setR)/(width-1f-bleedLimit);
			final float upChangeG=(255f-setG)/(width-1f-bleedLimit);
			final float upChangeB=(255f-setB)/(width-1f-bleedLimit);
			float curRF=0f;
			float curGF=0f;
			float curBF=0f;
			// Continuing the example, red rises by 100/60 ≈ 1.667 per column, so it nears the set
			// colour at column 60.
			for (int straX=0; straX<bleedLimit; straX++) {
				curR=Math.round(curRF);
				curG=Math.round(curGF);
				curB=Math.round(curBF);
				final int curColu=0xff000000|curR<<16|curG<<8|curB;
				// Same per-channel test as the fill. Only in-range columns are drawn with paint.
				if (curR<redMin||curR>redMax||curG<greenMin||curG>greenMax||curB<blueMin||curB>blueMax) {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,curColu);
					}//end for straY = 0 to height
				} else {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,owner.canvas.paintedRgb(curColu,straX,straY));
					}//end for straY = 0 to height
				}//end if curR < redMin||curR > redMax||curG < greenMin||curG > greenMax||curB < blueMin||curB > blueMax
				curRF+=changeR;
				curGF+=changeG;
				curBF+=changeB;
			}//end for straX = 0 to bleedLimit
			curRF=setR;
			curGF=setG;
			curBF=setB;
			for (int straX=bleedLimit; straX<width; straX++) {
				curR=Math.round(curRF);
				curG=Math.round(curGF);
				curB=Math.round(curBF);
				final int curColu=0xff000000|curR<<16|curG<<8|curB;
				if (curR<redMin||curR>redMax||curG<greenMin||curG>greenMax||curB<blueMin||curB>blueMax) {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,curColu);
					}//end for straY = 0 to height
				} else {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,owner.canvas.paintedRgb(curColu,straX,straY));
					}//end for straY = 0 to height
				}//end if curR < redMin||curR > redMax||curG < greenMin||curG > greenMax||curB < blueMin||curB > blueMax
				curRF+=upChangeR;
				curGF+=upChangeG;
				curBF+=upChangeB;
			}//end for straX = bleedLimit to width
		} else if (3==colTyp) {
			Color.RGBtoHSB(setR,setG,setB,components);
			final float[] vRange=Cols.brightnessRange(holder,owner.fillStrength);
			final float vMin=vRange[0];
			final float vMax=vRange[1];
			float v=0;
			// One step per column, so on a 256-wide strip v runs from 0 to about 1 across columns
			// 0..255.
			final float ch=1f/(width-1);
			for (int straX=0; straX<width; straX++) {
				final int curColu=Color.HSBtoRGB(0,0,v);
				if (v>=vMin&&v<=vMax) {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,owner.canvas.paintedRgb(curColu,straX,straY));
					}//end for straY = 0 to height
				} else {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,curColu);
					}//end for straY = 0 to height
				}//end if v >= vMin&&v <= vMax
				v+=ch;
			}//end for straX = 0 to width
			// Marker column at the colour's own HSB brightness, always drawn with paint. For a
			// width of 256 and brightness 0.5 it lands at round(127.5) = 128.
			final int selectionX=Math.round((width-1)*components[2]);
			final int selectionColu=Color.HSBtoRGB(0,0,components[2]);
			for (int straY=0; straY<height; straY++) {
				img.setRGB(selectionX,straY,owner.canvas.paintedRgb(selectionColu,selectionX,straY));
			}//end for straY = 0 to height
		} else if (4==colTyp) {
			ImUtils.rgbToHsl(holder,components);
			final float[] vRange=Cols.lightnessRange(holder,owner.fillStrength);
			final float vMin=vRange[0];
			final float vMax=vRange[1];
			float v=0;
			final float ch=1f/(width-1);
			for (int straX=0; straX<width; straX++) {
				final int curColu=ImUtils.hslToArgb(new float[]{0,0,v},255);
				if (v>=vMin&&v<=vMax) {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,owner.canvas.paintedRgb(curColu,straX,straY));
					}//end for straY = 0 to height
				} else {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,curColu);
					}//end for straY = 0 to height
				}//end if v >= vMin&&v <= vMax
				v+=ch;
			}//end for straX = 0 to width
			// Marker at the third component written by rgbToHsl.
			final int selectionX=Math.round((width-1)*components[2]);
			final int selectionColu=ImUtils.hslToArgb(new float[]{0,0,components[2]},255);
			for (int straY=0; straY<height; straY++) {
				img.setRGB(selectionX,straY,owner.canvas.paintedRgb(selectionColu,selectionX,straY));
			}//end for straY = 0 to height
		} else if (2==colTyp) {
			Color.RGBtoHSB(setR,setG,setB,components);
			final float[] vRange=Cols.saturationRange(holder,owner.fillStrength);
			final float vMin=vRange[0];
			final float vMax=vRange[1];
			float v=0;
			int curColu;
			float hu;
			final float ch=1f/(width-1);
			// Rows step hue by 1/height, so each column shows a band of hues at one saturation. On
			// 15 rows the step is 1/15.
			final float chY=1f/height;
			for (int straX=0; straX<width; straX++) {
				hu=0;
				for (int straY=0; straY<height; straY++) {
					curColu=Color.HSBtoRGB(hu,v,1);
					if (v>=vMin&&v<=vMax) {
						curColu=owner.canvas.paintedRgb(curColu,straX,straY);
					}//end if v >= vMin&&v <= vMax
					img.setRGB(straX,straY,curColu);
					hu+=chY;
				}//end for straY = 0 to height
				v+=ch;
			}//end for straX = 0 to width
			// Marker at the colour's HSB saturation.
			final int selectionX=Math.round((width-1)*components[1]);
			hu=0;
			for (int straY=0; straY<height; straY++) {
				curColu=Color.HSBtoRGB(hu,components[1],1);
				curColu=owner.canvas.paintedRgb(curColu,selectionX,straY);
				img.setRGB(selectionX,straY,curColu);
				hu+=chY;
			}//end for straY = 0 to height
		} else if (1==colTyp) {
			Color.RGBtoHSB(setR,setG,setB,components);
			// Half strength, as in the fill's hue choice.
			final float[][] hueRanges=Cols.hueRanges(holder,owner.fillStrength*.5f);
			final float[] hue1Range=hueRanges[0];
			final float hue1Min=hue1Range[0];
			final float hue1Max=hue1Range[1];
			final float[] hue2Range=hueRanges[1];
			final float hue2Min=hue2Range[0];
			final float hue2Max=hue2Range[1];
			final float[] hue3Range=hueRanges[2];
			final float hue3Min=hue3Range[0];
			final float hue3Max=hue3Range[1];
			float hu=0;
			final float ch=1f/(width-1);
			for (int straX=0; straX<width; straX++) {
				final int curColu=Color.HSBtoRGB(hu,1,1);
				// Same three-range test as the fill. The grey exclusion is left out because every
				// column here is drawn fully saturated.
				if (hu>=hue2Min&&hu<=hue2Max||hu>=hue3Min&&hu<=hue3Max||hu>=hue1Min&&hu<=hue1Max) {
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,owner.canvas.paintedRgb(curColu,straX,straY));
					}//end for straY = 0 to height
				} else {
					// Draw without bleed check
					// as colour does not bleed
					for (int straY=0; straY<height; straY++) {
						img.setRGB(straX,straY,curColu);
					}//end for straY = 0 to height
				}//end if hu >= hue2Min&&hu <= hue2Max||hu >= hue3Min&&hu <= hue3Max||hu >= hue1Min&&hu <= hue1Max
				hu+=ch;
			}//end for straX = 0 to width
			// Marker at the colour's HSB hue.
			final int selectionX=Math.round((width-1)*components[0]);
			final int selectionColu=Color.HSBtoRGB(components[0],1,1);
			for (int straY=0; straY<height; straY++) {
				img.setRGB(selectionX,straY,owner.canvas.paintedRgb(selectionColu,selectionX,straY));
			}//end for straY = 0 to height
		}//end if 0 == colTyp
		repaint();
	}//end updateExample()

	@Override
	protected void paintComponent(final Graphics gr) {
		gr.drawImage(img,0,0,this);
	}//end paintComponent(Graphics)

}//end class BleedExampleStrip
