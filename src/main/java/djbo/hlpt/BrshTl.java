package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * An abstract brush painter tool. The different brush options are handled in
 * the inheriting classes.
 *
 */
abstract class BrshTl extends SizeableBmTl {

	private boolean drawing = false;
	private byte[] coverage;
	private BrshTl$CachedBrushPixelMap pixelMap;

	/** The last point at which the brush was stamped. */
	int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;

	// -----


	BrshTl(HP owner, ImCanv canvas) {
		super(owner, canvas);
	}


	// ***** ABSTRACT METHODS - the different painters will implement these methods

	
	/**
	 * Return the float defining the transparency of the spot as a value between {0.0f, 1.0f},
	 * assuming the tool has functions for opacity and color.
	 */
	Float getOpacity() {
		return null;
	}
	
	/** 
	 * Return the precalced stamp for this kind of image spot for drawing the paint.
	 */
	abstract PrecalcedPnt getPrecalcedStamp();
	
	
	// -----


	@Override
	void onDispose() {
		super.onDispose();
		PFileManager.putInt("paintbrush_eraser_max_width_height", maxSize);
	}

	@Override
	void paint(PaintOpInfo event, boolean hasMoved) {
		Point p = event.getPoint();
		int x0 = p.x, y0 = p.y;
		if (drawing) {
			// Drag with mouse pressed.
			int il = strokeX, jl = strokeY;
			// nst is the whole-pixel distance from the previous stroke point, and nst+1 stamps are
			// placed one unit apart. For example, (0,0) to (3,4) gives nst 5 and six stamps.
			int nst = (int)Math.sqrt((x0-il)*(x0-il)+(y0-jl)*(y0-jl));
			// Stamp positions start from the pixel centre (+0.5), are shifted by the brush offset,
			// and are floored before use.
			float x = il + 0.5f - radiusX, y = jl + 0.5f - radiusY;
			// Paint with interpolation
			if (nst != 0) {
				float dx = ((float)(x0-il))/nst, dy = ((float)(y0-jl))/nst;
				for (int i = 0; i <= nst; i++) {
					applyAt((int)Math.floor(x), (int)Math.floor(y));
					x += dx; y += dy;
				}
			}
			strokeX = x0;  strokeY = y0;
		} else {
			if (needsClear) clearPrevious();
			// Starting point for a stroke
			strokeX = x0;  strokeY = y0;
			drawing = true;
			applyAt((int)Math.floor(x0+0.5-radiusX), (int)Math.floor(y0+0.5-radiusY));
		}
		canvas.repaint();
	}


	// ***** DIRECT DRAWING METHODS


	@Override
	protected final void applySquareAt(int x, int y) {
		stampBrush(x, y);
	}

	@Override
	protected final void applyCircleAt(int x, int y) {
		stampBrush(x, y);
	}

	@Override
	protected final void applyDiamondAt(int x, int y) {
		stampBrush(x, y);
	}

	/**
	 * ---------------------------------------------------------------------
	 * Draws directly onto the buffer.
	 * ---------------------------------------------------------------------
	 */
	private void stampBrush(int x0, int y0) {
		// not moved - don't bother painting
		if ((lastX == x0) && (lastY == y0)) return;
		lastX = x0;
		lastY = y0;

		PntOperable pm = canvas.getActiveOperable();
		int wd = pm.getImageWidth();

		Float opacity = getOpacity();
		
		PrecalcedPnt precalcedStamp = getPrecalcedStamp();
		PrecalcedPnt colour = null;
		if (precalcedStamp != null) {
			colour = new PrecalcedPnt();
			colour.setPaint(precalcedStamp.paint);
		}
		
		// With opacity and no stamp, the brush changes alpha only. With both, the stamp's alpha is
		// scaled by the opacity.
		boolean blendAlpha = opacity != null && precalcedStamp == null;
		// Set up the brush
		boolean scaleAlpha = opacity != null && precalcedStamp != null;

		// Try to use the configured cached brush if it is OK
		BrshTl$CachedBrushPixelMap cbpm = pixelMap;

		var mask = getBrushShape(0, 0);
		int isiz = mask.maxX - mask.minX + 1;
		int jsiz = mask.maxY - mask.minY + 1;
		int rad = isFeathered() ? getFeatherWidth() : 0;
		int alpha = 0, rgb = 0, rgba = 0;
		if (precalcedStamp != null) {
			alpha = precalcedStamp.alpha;
			rgb = (precalcedStamp.red << 16) | (precalcedStamp.green << 8) | precalcedStamp.blue;
			rgba = precalcedStamp.argb;
		}
		
		int[] span = new int[2];
		float op = opacity != null ? opacity.floatValue() : 0.0f;

		if (scaleAlpha) {
			// For example, stamp alpha 200 with opacity 0.5 gives alpha 100.
			alpha = Math.round(alpha * op);
			rgba = (alpha << 24) | (precalcedStamp.red << 16) | (precalcedStamp.green << 8) | precalcedStamp.blue;
			colour.setPaint(new Color(rgba, true));
		}
		// Key identifying the paint the cached brush was built for
		int cacheKey = rgba;
		if (blendAlpha) {
			// In alpha-only mode the key depends only on opacity. For example, opacity 0.25 gives
			// key 191.
			cacheKey = Math.round(255 * (1.0f - op));
		}
		
		// The pixel map is rebuilt only when size, shape index, feather width or key differ;
		// otherwise the cached map is reused across stamps.
		if ((cbpm == null) || !cbpm.matches(new Dimension(isiz, jsiz), shapeCombo.getSelectedIndex(), rad, cacheKey)) {
			cbpm = new BrshTl$CachedBrushPixelMap(this, new Dimension(isiz, jsiz), shapeCombo.getSelectedIndex(), rad, cacheKey);
			pixelMap = cbpm;
			int[] d0 = cbpm.pixels;
			int isizm1 = isiz - 1;
			if (rad > 0) {
				// Strength ramps with distance from the shape edge: t = (d+1)/(rad+1), capped at
				// 1. For example, with rad 3 an edge pixel gets 0.25, and pixels at distance 3 or
				// more get full strength.
				double r2 = rad + 1.0;
				if (blendAlpha) {
					for (int i = isizm1; i >= 0; i--) {
						mask.columnSpan(i, span);
						int low = span[0], high = span[1];
						for (int j = low; j <= high; j++) {
							// Compute the distance
							double d = mask.distanceToEdge(i, j);
							float t = (float)((d+1.0)/r2);
							if (t > 1.0f) t = 1.0f;
							// Alpha-only maps hold a plain 0-255 strength per pixel rather than an
							// ARGB value.
							d0[i+(j*isiz)] = (Math.round(255*(t*op)));
						}
					}
				} else {
					for (int i = isizm1; i >= 0; i--) {
						mask.columnSpan(i, span);							
						int low = span[0], high = span[1];
						for (int j = low; j <= high; j++) {
							// Compute the distance
							double d = mask.distanceToEdge(i, j);
							float t = (float)((d+1.0)/r2);
							if (t > 1.0f) t = 1.0f;
							d0[i+(j*isiz)] = (Math.round(alpha*t) << 24) | rgb;
						}
					}
				}
			} else {
				if (blendAlpha) {
					int vi = Math.round(255*op);
					for (int i = isizm1; i >= 0; i--) {
						mask.columnSpan(i, span);							
						int low = span[0], high = span[1];
						for (int j = low; j <= high; j++) d0[i+(j*isiz)] = (vi);
					}
				} else {
					// Draw with a constant colour
					for (int i = isizm1; i >= 0; i--) {
						mask.columnSpan(i, span);
						
						int low = span[0], high = span[1];
						for (int j = low; j <= high; j++)  d0[i+(j*isiz)] = rgba;
					}
				}
			}
		}

		// The stamp covers brushWidth by brushHeight pixels from (x0, y0), clipped to the target
		// bounds.
		int bsrx = x0+brushWidth-1, bsry = y0+brushHeight-1;
		int stride = bsrx - x0 + 1;

		int iLow = (x0 > 0) ? x0 : 0,
			iHigh = (bsrx < (wd-1)) ? bsrx : (wd-1),
			jLow = (y0 > 0) ? y0 : 0,
			jHigh = (bsry < (pm.getImageHeight()-1)) ? bsry : (pm.getImageHeight()-1);
		PntOpAffArea paintedArea = pm.getAffectedArea();

		byte[] px = coverage;

		// The coverage buffer holds one byte per target pixel and is allocated only for brushes 6
		// or more pixels wide or tall. It lasts until resetState or clearCaches drops it.
		if ((px == null) && ((brushHeight >= 6) || (brushWidth >= 6))) {
			px = new byte[wd*pm.getImageHeight()];
			coverage = px;
		}

		int[] ip = cbpm.pixels;
		int k, kl;
		
		if (px != null) {
			// The area is great enough to have the whole of it into a byte array
			if (blendAlpha) {
				for (int j = jLow; j <= jHigh; j++) {
					kl = j*wd;
					k = (j-y0)*stride;
					for (int i = iLow; i <= iHigh; i++) {
						// Get the painted alpha value
						int t = ip[k+(i-x0)];
						if (t > 0) {
							// Coverage keeps the highest strength each pixel has received in this
							// stroke, so overlapping stamps never repaint a pixel at an equal or
							// lower strength. Strength t passes (255-t)/255; for example, t 51
							// passes 0.8.
							int ix = kl+i;
							// If this pixel has not been painted at a higher value yet
							// see if an update is possible
							if (t > (px[ix] & 0xff)) {
								// Fill blends with alpha
								pm.setPixelAlpha(i, j, (255-t)/255.0f);
								px[ix] = (byte)t;
								paintedArea.addPoint(i, j);
							}
						}
					}
				}
			} else if (!(precalcedStamp.paint instanceof Color)) {
				for (int j = jLow; j <= jHigh; j++) {
					kl = j*wd;
					k = (j-y0)*stride;
					for (int i = iLow; i <= iHigh; i++) {
						// Get the painted alpha value
						int t = ip[k+(i-x0)];
						if (t != 0) {
							// Use a channel of the int
							int alpha0 = (t >> 24) & 0xff;
							int ix = kl+i;
							if (alpha0 > (px[ix] & 0xff)) {
								pm.paintPixelAlpha(i, j, colour, ((t >> 24) & 0xff)/255.0f);
								px[ix] = (byte)alpha0;
								paintedArea.addPoint(i, j);
							}
						}
					}
				}
			} else {
				if (isFeathered() && (getFeatherWidth() > 0)) {
					for (int j = jLow; j <= jHigh; j++) {
						kl = j*wd;
						k = (j-y0)*stride;
						for (int i = iLow; i <= iHigh; i++) {
							// Get the painted argb value
							int t = ip[k+(i-x0)];
							if (t != 0) {
								// Use a channel of the int
								int alpha0 = (t >> 24) & 0xff;
								int ix = kl+i;
								if (alpha0 > (px[ix] & 0xff)) {
									pm.setPixelRgb(i, j, t);
									px[ix] = (byte)alpha0;
									paintedArea.addPoint(i, j);
								}
							}
						}
					}
				} else {
					for (int j = jLow; j <= jHigh; j++) {
						kl = j*wd;
						k = (j-y0)*stride;
						for (int i = iLow; i <= iHigh; i++) {
							// Get the painted argb value
							int t = ip[k+(i-x0)];
							if (t != 0) {
								// Use a channel of the int
								int alpha0 = (t >> 24) & 0xff;
								int ix = kl+i;
								if (alpha0 > (px[ix] & 0xff)) {
									pm.paintPixel(i, j, colour);
									px[ix] = (byte)alpha0;
									paintedArea.addPoint(i, j);
								}
							}
						}
					}
				}
			}
		} else if (blendAlpha) {
			// Without coverage, overlapping stamps in one stroke apply to the same pixels again.
			for (int j = jLow; j <= jHigh; j++) {
				k = (j-y0)*stride;
				for (int i = iLow; i <= iHigh; i++) {
					// Get the painted alpha value
					int t = ip[k+(i-x0)];
					if (t > 0) {
						// Fill blends with alpha
						pm.setPixelAlpha(i, j, (255-t)/255.0f);
						paintedArea.addPoint(i, j);
					}
				}
			}
		} else if ((precalcedStamp.paint instanceof Color) && (!isFeathered() || (getFeatherWidth() <= 0))) {
			for (int j = jLow; j <= jHigh; j++) {
				k = (j-y0)*stride;
				for (int i = iLow; i <= iHigh; i++) {
					if (ip[k + (i - x0)] != 0) {
						pm.paintPixel(i, j, colour);
						paintedArea.addPoint(i, j);
					}
				}
			}
		} else {
			// Draw gradient
			for (int j = jLow; j <= jHigh; j++) {
				k = (j-y0)*stride;
				for (int i = iLow; i <= iHigh; i++) {
					// Get the painted argb value
					int t = ip[k+(i-x0)];
					if (t != 0) {
						// Paint with the colour at a transparency defined by the filter
						float a = ((t >> 24) & 0xff)/255.0f;
						pm.paintPixelAlpha(i, j, colour, a);
						paintedArea.addPoint(i, j);
					}
				}
			}
		}
	}

	@Override
	final Integer getMaxSize() {
		return maxSize;
	}

	@Override
	final void endStroke(PaintOpInfo event) {
		if (drawing) {
			// It is done drawing now, the changes are applied
			PntOperable pm = event.getOperable();
			pm.applyChanges();
			drawing = false;
			// Resetting the last point ensures the next stamp paints even at the same position.
			lastX = Integer.MIN_VALUE;
			lastY = Integer.MIN_VALUE;
			pm.setOptions(false, false);
			resetState();
		}
	}

	@Override
	final void resetState() {
		coverage = null;
		super.resetState();
	}

	@Override
	final void clearCaches(PaintOpInfo event) {
		super.clearCaches(event);
		coverage = null;
		pixelMap = null;
	}

}
