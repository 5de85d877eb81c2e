/*
 * Implements the lasso mode of a selection tool. The user draws a shape, and the pixels inside it
 * are selected, except those reached by a flood that starts on the shape's outline and spreads
 * through colours close to the clicked pixel. createMainPanel builds the strength slider and the
 * inside toggle that the other methods read, so it must run before savePreferences,
 * setControlsEnabled or any overlay change. onOverlayChanged runs lassoFill on a finished shape
 * and installs the result as the canvas selection. refreshOverlay reruns it on the stored shape
 * when the slider, the toggle or the parent's colour channel changes.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Its only state is its two controls; the click point, the last shape and the channel are read
 * from the parent tool.
 */
final class LSlTlSubTl extends SlTlSubTl {
   /**
    * When selected, lassoFill also runs the inside pass, which clears pixels matching the start
    * colour within the box where the flood stopped.
    */
   private JToggleButton insideToggle;
   /**
    * Slider whose rounded value is the colour tolerance handed to lassoFill; its lower bound is
    * also the strength used for the fallback retry.
    */
   private ColChannelBar shrinkStrengthBar;

   LSlTlSubTl( HP host, ImCanv canvas, ScsTl tool ) {
      super(host, canvas, tool);
   }

   @Override
   final String getTitle() {
      return "Lasso";
   }

   @Override
   final void appendHelp( StyledDocument document ) {
      // Each inner array is one run: text alone, text with a style name, or an icon.
      QG.appendRuns(document, new Object[][]{{".\n\n              "}, {"Lasso", "regular_und"}, {" "}, {UIUtils.loadImageIcon("small_lasso.gif")}, {" :  This allows an area to be grabbed by drawing around it and then tightening inwards."}, {"\n              Use the "}, {"Lasso shrink strength", "regular_und"}, {" slider to increase / decrease the tightness of the lasso "}, {"\n              (only works up until the selected area is moved)."}, {"\n              If the  "}, {UIUtils.loadImageIcon("wandlass_no_ins.gif")}, {"  button is hollow then the lasso works from inside out too, deselecting inner colours that are"}, {"\n              different to the pixel clicked on as the lasso is tightened."}, {"\n              E.g. if the  "}, {UIUtils.loadImageIcon("wandlass_no_ins.gif")}, {"  button is on and the body of a large black letter \""}, {"O", "bold"}, {"\" is surrounded by the lasso, "}, {"\n              then only the black body will be grabbed but not the inner white pixels."}, {"\n              If the  "}, {UIUtils.loadImageIcon("wandlass_ins.gif")}, {"  button is filled then both the black body and inner white pixels will be selected."}});
   }

   @Override
   final JPanel createMainPanel() {
      // Restores the last strength from preferences on a 0 to 255 scale, defaulting to 0;
      // savePreferences writes the same key back.
      this.shrinkStrengthBar = ColChannelBFactory.createHsbPixelBar(128, 15, true, 0.0, 255.0, PFileManager.getInt("scissors_lasso", 0), (byte)2, 1.0, new JLabel(UIUtils.loadImageIcon("small_lasso.gif")));
      // The tooltip is built from the bar's own bounds, so it matches the range set above.
      this.shrinkStrengthBar.setToolTip("<html>Lasso shrink strength.<br>Strength " + this.shrinkStrengthBar.getLowerInt() + " does no extra tightening.<br>Strength " + this.shrinkStrengthBar.getUpperInt() + " tightens the lasso all the way.</html>");
      this.shrinkStrengthBar.registerComponents(this.host);
      this.shrinkStrengthBar.setChangeListener(new ChangeListener() {
         public void stateChanged( ChangeEvent event ) {
            // Any slider move recomputes the selection from the last drawn shape.
            LSlTlSubTl.this.refreshOverlay();
         }
      }, false);
      this.insideToggle = UIUtils.createToggleButton(UIUtils.loadImageIcon("wandlass_ins.gif"), UIUtils.loadImageIcon("wandlass_no_ins.gif"), 4, 4, "Optionally also lasso from inside outwards");
      this.host.bindActions(this.insideToggle, null);
      // Restores the inside setting from preferences, defaulting to off.
      this.insideToggle.setSelected(PFileManager.getBoolean("scissors_lasso_inc_inside", false));
      JPanel panel;
      (panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).add(this.shrinkStrengthBar.getPanel());
      panel.add(UIUtils.createSizedPanel(3, 1));
      panel.add(this.insideToggle);
      this.insideToggle.addActionListener(new ActionListener() {
         public void actionPerformed( ActionEvent event ) {
            // Toggling the inside pass reruns the lasso on the stored shape.
            LSlTlSubTl.this.refreshOverlay();
         }
      });
      return panel;
   }

   @Override
   final JToggleButton createToggleButton() {
      JToggleButton button = UIUtils.createToggleButton("lasso.gif", 5, 4, "Select area with lasso (shrinks around area)");
      button.addActionListener(new ActionListener() {
         public void actionPerformed( ActionEvent event ) {
            // Makes this the parent's active mode before the parent closes any operation in
            // progress.
            LSlTlSubTl.this.parentTool.setActiveSubTool(LSlTlSubTl.this.self);
            LSlTlSubTl.this.parentTool.finishOperation(false, false, false, false);
         }
      });
      return button;
   }

   @Override
   final void savePreferences() {
      // Uses the same keys that createMainPanel reads.
      PFileManager.putInt("scissors_lasso", this.shrinkStrengthBar.getRoundedValue());
      PFileManager.putBoolean("scissors_lasso_inc_inside", this.insideToggle.isSelected());
   }

   @Override
   final void setControlsEnabled( boolean enabled ) {
      this.shrinkStrengthBar.setEnabled(enabled);
   }

   @Override
   final void applyOperation( PaintOpInfo info ) {
      // Drags go straight to the parent tool; this mode adds no drag handling of its own.
      this.parentTool.handleDrag(info);
   }

   @Override
   final void onOverlayChanged( GhostDashLnShapeGraphOvrl overlay ) {
      BufferedImage image = this.canvas.getImage();
      ImGraphOvrl selection;
      // The click point stored on the parent picks the reference colour, and the slider's lower
      // bound is passed as the strength to retry with when the result is empty.
      if ((selection = this.lassoFill(image, this.parentTool.startX, this.parentTool.startY, this.shrinkStrengthBar.getRoundedValue(), this.shrinkStrengthBar.getLowerInt(), overlay, this.insideToggle.isSelected())) != null) {
         this.canvas.selectionArea.setOverlay(null, false);
         // Stored so that refreshOverlay can redo the lasso on the same shape with new settings.
         this.parentTool.lastGhostOverlay = overlay;
         this.canvas.selectionArea.setOverlay(selection);
         // The dashed ghost outline is dropped from the tracked items once a real selection
         // replaces it.
         this.parentTool.trackedItems.remove(this.parentTool.ghostOverlay);
         this.parentTool.setState((byte)2);
         this.canvas.repaint();
      } else {
         // Reached when the click was off the image, no start point was found, or nothing stayed
         // selected even at the weakest strength.
         this.parentTool.clearSelectionUi();
         this.canvas.repaint();
      }

   }

   @Override
   final void onChannelChanged() {
      this.refreshOverlay();
   }

   final void refreshOverlay() {
      // Works only after a lasso has produced a shape and while the parent still allows the
      // selection to change; otherwise control changes leave the selection as it is.
      if (this.parentTool.lastGhostOverlay != null && this.parentTool.canAlterSelection()) {
         this.onOverlayChanged(this.parentTool.lastGhostOverlay);
      }

   }

   /**
    * Returns a selection overlay built from a byte mask over the shape's bounds, clipped to the
    * image. It returns null when the click is off the image, when there is no start point, or when
    * nothing is selected even at minStrength. Every mask byte starts at 1, meaning selected, and
    * pixels are cleared by the flood, then by the outside-shape test, then by the inside pass, in
    * that order.
    */
   private ImGraphOvrl lassoFill( BufferedImage image, int clickX, int clickY, int strength, int minStrength, GhostDashLnShapeGraphOvrl shape, boolean includeInside ) {
      ImGraphOvrl result = null;
      int width = image.getWidth();
      int height = image.getHeight();
      // A click off the image gives null without looking at the shape.
      if (clickX >= 0 && clickY >= 0 && clickX < width && clickY < height) {
         int clickRgb = image.getRGB(clickX, clickY);
         int[][] neighbours = new int[4][2];
         Rectangle shapeBounds;
         int minX = (shapeBounds = shape.getBounds()).x;
         int maxX = shapeBounds.x + shapeBounds.width;
         int minY = shapeBounds.y;
         int maxY = shapeBounds.y + shapeBounds.height;
         int lastX = width - 1;
         int lastY = height - 1;
         // Each bound is clamped into the range 0 to the last index, so the area always lies
         // within the image and is at least 1 by 1. For example, bounds x = -5 and width 50 on a
         // 100-wide image give minX 0 and maxX 45.
         if (minX < 0) {
            minX = 0;
         }

         if (minY < 0) {
            minY = 0;
         }

         if (maxX < 0) {
            maxX = 0;
         }

         if (maxY < 0) {
            maxY = 0;
         }

         if (minX > lastX) {
            minX = lastX;
         }

         if (minY > lastY) {
            minY = lastY;
         }

         if (maxX > lastX) {
            maxX = lastX;
         }

         if (maxY > lastY) {
            maxY = lastY;
         }

         Rectangle area;
         // Both ends are inclusive, so minX 0 and maxX 45 give 46 columns.
         int areaWidth = (area = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1)).width;
         int areaHeight = area.height;
         // The flood starts on the shape point nearest the click, within the area; if there is no
         // such point the method returns null.
         Point start = shape.nearestPoint(clickX, clickY, area);
         int tolerance = strength;
         if (start != null) {
            // bounds of the pixels where the lasso stopped, used for the inside pass
            int edgeMinX = Integer.MAX_VALUE;
            // These extremes act as sentinels; if edgeMinX is still MAX_VALUE later, the flood
            // never stopped on a pixel.
            int edgeMaxX = Integer.MIN_VALUE;
            int edgeMinY = Integer.MAX_VALUE;
            int edgeMaxY = Integer.MIN_VALUE;
            LinkedList queue;
            (queue = new LinkedList<>()).addLast(new int[]{start.x, start.y});
            byte[] mask;
            // One byte per area pixel at row * areaWidth + col; the flood sets each pixel it
            // expands to 0, which doubles as its visited mark.
            Arrays.fill(mask = new byte[areaWidth * areaHeight], (byte)1);
            int channel = this.parentTool.channelHelper.getSelectedChannel();
            int[][] rgbRanges;
            // Every range is computed up front from the click colour, although only the one for
            // the current channel is used.
            int minRed = (rgbRanges = Cols.colourRanges(clickRgb, tolerance))[0][0];
            int maxRed = rgbRanges[0][1];
            int minGreen = rgbRanges[1][0];
            int maxGreen = rgbRanges[1][1];
            int minBlue = rgbRanges[2][0];
            int maxBlue = rgbRanges[2][1];
            float[] brightnessRange;
            float minBrightness = (brightnessRange = Cols.brightnessRange(clickRgb, tolerance))[0];
            float maxBrightness = brightnessRange[1];
            float[] saturationRange;
            float minSaturation = (saturationRange = Cols.saturationRange(clickRgb, tolerance))[0];
            float maxSaturation = saturationRange[1];
            float[][] hueRanges;
            // Hue gets half the tolerance, so strength 40 gives 20, and three intervals; a pixel
            // passes if its hue lies in any of them.
            float minHue1 = (hueRanges = Cols.hueRanges(clickRgb, tolerance * 0.5F))[0][0];
            float maxHue1 = hueRanges[0][1];
            float minHue2 = hueRanges[1][0];
            float maxHue2 = hueRanges[1][1];
            float minHue3 = hueRanges[2][0];
            float maxHue3 = hueRanges[2][1];
            float[] luminanceRange;
            float minLuminance = (luminanceRange = Cols.lightnessRange(clickRgb, tolerance))[0];
            float maxLuminance = luminanceRange[1];
            // Channel 0 compares each RGB component, 1 hue, 2 saturation, 3 brightness and 4
            // luminance, with the Wand's range for each. The five walks differ only in that test.
            if (0 == channel) {
               // A pixel may be queued several times by different neighbours; the mask check on
               // removal skips the repeats, so each pixel is expanded at most once.
               while(!queue.isEmpty()) {
                  int[] point;
                  int px = (point = (int[])queue.removeFirst())[0];
                  int py;
                  int index = ((py = point[1]) - minY) * areaWidth + (px - minX);
                  if (mask[index] == 0) {
                     continue;
                  }

                  // The pixel is cleared when it is expanded, so the start pixel is deselected
                  // even if its colour is outside the range.
                  mask[index] = 0;
                  // Fills the four neighbour slots for (px, py), and the loop below reads all
                  // four.
                  Geo.fillNeighbours(neighbours, px, py, false);

                  for(int n = 3; n >= 0; --n) {
                     int nx = neighbours[n][0];
                     int ny = neighbours[n][1];
                     // Neighbours outside the clipped area are ignored, which keeps every mask
                     // index in range.
                     if (nx >= minX && ny >= minY && nx <= maxX && ny <= maxY) {
                        int pixel;
                        int red = (pixel = image.getRGB(nx, ny)) >> 16 & 255;
                        int green = pixel >> 8 & 255;
                        int blue = pixel & 255;
                        // All three components must lie within the click colour's ranges for the
                        // flood to pass through.
                        if (red >= minRed && red <= maxRed && green >= minGreen && green <= maxGreen && blue >= minBlue && blue <= maxBlue) {
                           queue.addLast(new int[]{nx, ny});
                        } else if (includeInside) {
                           if (nx < edgeMinX) {
                              edgeMinX = nx;
                           }

                           if (nx > edgeMaxX) {
                              edgeMaxX = nx;
                           }

                           if (ny < edgeMinY) {
                              edgeMinY = ny;
                           }

                           if (ny > edgeMaxY) {
                              edgeMaxY = ny;
                           }
                        }
                     }
                  }
               }
            } else if (3 == channel) {
               while(!queue.isEmpty()) {
                  int[] point;
                  int px = (point = (int[])queue.removeFirst())[0];
                  int py;
                  int index = ((py = point[1]) - minY) * areaWidth + (px - minX);
                  if (mask[index] == 0) {
                     continue;
                  }

                  mask[index] = 0;
                  Geo.fillNeighbours(neighbours, px, py, false);

                  for(int n = 3; n >= 0; --n) {
                     int nx = neighbours[n][0];
                     int ny = neighbours[n][1];
                     if (nx >= minX && ny >= minY && nx <= maxX && ny <= maxY) {
                        float value;
                        // Same walk, with the brightness of the neighbour as the only test.
                        if ((value = ImUtils.getBrightness(image.getRGB(nx, ny))) >= minBrightness && value <= maxBrightness) {
                           queue.addLast(new int[]{nx, ny});
                        } else if (includeInside) {
                           if (nx < edgeMinX) {
                              edgeMinX = nx;
                           }

                           if (nx > edgeMaxX) {
                              edgeMaxX = nx;
                           }

                           if (ny < edgeMinY) {
                              edgeMinY = ny;
                           }

                           if (ny > edgeMaxY) {
                              edgeMaxY = ny;
                           }
                        }
                     }
                  }
               }
            } else if (1 == channel) {
               // a grey start colour has no usable hue
               if (Cols.isGrey(clickRgb)) {
                  // Setting channel 2 hands a grey start colour to the saturation walk below,
                  // which is a separate if rather than part of this chain. The inside pass then
                  // also tests brightness.
                  channel = 2;
               } else {
                  while(!queue.isEmpty()) {
                     int[] point;
                     int px = (point = (int[])queue.removeFirst())[0];
                     int py;
                     int index = ((py = point[1]) - minY) * areaWidth + (px - minX);
                     if (mask[index] == 0) {
                        continue;
                     }

                     mask[index] = 0;
                     Geo.fillNeighbours(neighbours, px, py, false);

                     for(int n = 3; n >= 0; --n) {
                        int nx = neighbours[n][0];
                        int ny = neighbours[n][1];
                        if (nx >= minX && ny >= minY && nx <= maxX && ny <= maxY) {
                           int pixel;
                           float hue = ImUtils.getHue(pixel = image.getRGB(nx, ny));
                           // A neighbour stops the flood when it is grey (unless strength is 255)
                           // or when its hue lies in none of the three intervals. Here the stop
                           // branch comes first and the pass branch second.
                           if (strength != 255 && Cols.isGrey(pixel) || (!(hue >= minHue2) || !(hue <= maxHue2)) && (!(hue >= minHue3) || !(hue <= maxHue3)) && (!(hue >= minHue1) || !(hue <= maxHue1))) {
                              if (includeInside) {
                                 if (nx < edgeMinX) {
                                    edgeMinX = nx;
                                 }

                                 if (nx > edgeMaxX) {
                                    edgeMaxX = nx;
                                 }

                                 if (ny < edgeMinY) {
                                    edgeMinY = ny;
                                 }

                                 if (ny > edgeMaxY) {
                                    edgeMaxY = ny;
                                 }
                              }
                           } else {
                              queue.addLast(new int[]{nx, ny});
                           }
                        }
                     }
                  }
               }
            } else if (4 == channel) {
               while(!queue.isEmpty()) {
                  int[] point;
                  int px = (point = (int[])queue.removeFirst())[0];
                  int py;
                  int index = ((py = point[1]) - minY) * areaWidth + (px - minX);
                  if (mask[index] == 0) {
                     continue;
                  }

                  mask[index] = 0;
                  Geo.fillNeighbours(neighbours, px, py, false);

                  for(int n = 3; n >= 0; --n) {
                     int nx = neighbours[n][0];
                     int ny = neighbours[n][1];
                     if (nx >= minX && ny >= minY && nx <= maxX && ny <= maxY) {
                        float value;
                        // Same walk, testing lightness against the range from Cols.lightnessRange.
                        if ((value = ImUtils.getLightness(image.getRGB(nx, ny))) >= minLuminance && value <= maxLuminance) {
                           queue.addLast(new int[]{nx, ny});
                        } else if (includeInside) {
                           if (nx < edgeMinX) {
                              edgeMinX = nx;
                           }

                           if (nx > edgeMaxX) {
                              edgeMaxX = nx;
                           }

                           if (ny < edgeMinY) {
                              edgeMinY = ny;
                           }

                           if (ny > edgeMaxY) {
                              edgeMaxY = ny;
                           }
                        }
                     }
                  }
               }
            }

            // Runs for the saturation channel and also for a grey start colour sent here from the
            // hue branch. In that case the queue still holds the start point, because the hue walk
            // did not run.
            if (2 == channel) {
               while(!queue.isEmpty()) {
                  int[] point;
                  int px = (point = (int[])queue.removeFirst())[0];
                  int py;
                  int index = ((py = point[1]) - minY) * areaWidth + (px - minX);
                  if (mask[index] == 0) {
                     continue;
                  }

                  mask[index] = 0;
                  Geo.fillNeighbours(neighbours, px, py, false);

                  for(int n = 3; n >= 0; --n) {
                     int nx = neighbours[n][0];
                     int ny = neighbours[n][1];
                     if (nx >= minX && ny >= minY && nx <= maxX && ny <= maxY) {
                        float value;
                        // Same walk, testing saturation.
                        if ((value = ImUtils.getSaturation(image.getRGB(nx, ny))) >= minSaturation && value <= maxSaturation) {
                           queue.addLast(new int[]{nx, ny});
                        } else if (includeInside) {
                           if (nx < edgeMinX) {
                              edgeMinX = nx;
                           }

                           if (nx > edgeMaxX) {
                              edgeMaxX = nx;
                           }

                           if (ny < edgeMinY) {
                              edgeMinY = ny;
                           }

                           if (ny > edgeMaxY) {
                              edgeMaxY = ny;
                           }
                        }
                     }
                  }
               }
            }

            // keep only pixels inside the drawn lasso shape
            if (shape != null) {
               // Pixels still selected but outside the drawn shape are cleared, so the result
               // never extends past the lasso.
               for(int col = 0; col < areaWidth; ++col) {
                  int x = minX + col;

                  for(int row = 0; row < areaHeight; ++row) {
                     int y = minY + row;
                     int index = row * areaWidth + col;
                     if (mask[index] != 0 && !shape.containsPoint(x, y)) {
                        mask[index] = 0;
                     }
                  }
               }
            }

            // deselect inner pixels that match the start colour
            if (includeInside && edgeMinX != Integer.MAX_VALUE) {
               // Reads channel after the grey reassignment, so a grey start colour reaches the
               // channel 2 branch here, which tests saturation.
               if (0 == channel) {
                  // The edge box lies inside the area, so x - minX and y - minY give valid mask
                  // indices. Only pixels still at 1 are cleared; for example, pixels matching the
                  // clicked colour that are enclosed by a selected ring are removed.
                  for(int x = edgeMinX; x <= edgeMaxX; ++x) {
                     int col = x - minX;

                     for(int y = edgeMinY; y <= edgeMaxY; ++y) {
                        int pixel;
                        int red = (pixel = image.getRGB(x, y)) >> 16 & 255;
                        int green = pixel >> 8 & 255;
                        int blue = pixel & 255;
                        if (red >= minRed && red <= maxRed && green >= minGreen && green <= maxGreen && blue >= minBlue && blue <= maxBlue) {
                           int index = (y - minY) * areaWidth + col;
                           if (mask[index] == 1) {
                              mask[index] = 0;
                           }
                        }
                     }
                  }
               } else if (3 == channel) {
                  for(int x = edgeMinX; x <= edgeMaxX; ++x) {
                     int col = x - minX;

                     for(int y = edgeMinY; y <= edgeMaxY; ++y) {
                        float value;
                        if ((value = ImUtils.getBrightness(image.getRGB(x, y))) >= minBrightness && value <= maxBrightness) {
                           int index = (y - minY) * areaWidth + col;
                           if (mask[index] == 1) {
                              mask[index] = 0;
                           }
                        }
                     }
                  }
               } else if (2 == channel) {
                  for(int x = edgeMinX; x <= edgeMaxX; ++x) {
                     int col = x - minX;

                     for(int y = edgeMinY; y <= edgeMaxY; ++y) {
                        float value;
                        if ((value = ImUtils.getSaturation(image.getRGB(x, y))) >= minSaturation && value <= maxSaturation) {
                           int index = (y - minY) * areaWidth + col;
                           if (mask[index] == 1) {
                              mask[index] = 0;
                           }
                        }
                     }
                  }
               } else if (1 == channel) {
                  for(int x = edgeMinX; x <= edgeMaxX; ++x) {
                     int col = x - minX;

                     for(int y = edgeMinY; y <= edgeMaxY; ++y) {
                        int pixel;
                        float hue = ImUtils.getHue(pixel = image.getRGB(x, y));
                        // Uses the same grey and interval rules as the hue walk, but here a match
                        // clears the pixel instead of stopping.
                        if ((strength == 255 || !Cols.isGrey(pixel)) && (hue >= minHue2 && hue <= maxHue2 || hue >= minHue3 && hue <= maxHue3 || hue >= minHue1 && hue <= maxHue1)) {
                           int index = (y - minY) * areaWidth + col;
                           if (mask[index] == 1) {
                              mask[index] = 0;
                           }
                        }
                     }
                  }
               } else if (4 == channel) {
                  for(int x = edgeMinX; x <= edgeMaxX; ++x) {
                     int col = x - minX;

                     for(int y = edgeMinY; y <= edgeMaxY; ++y) {
                        float value;
                        if ((value = ImUtils.getLightness(image.getRGB(x, y))) >= minLuminance && value <= maxLuminance) {
                           int index = (y - minY) * areaWidth + col;
                           if (mask[index] == 1) {
                              mask[index] = 0;
                           }
                        }
                     }
                  }
               }
            }

            // if nothing was selected, retry with the weakest strength
            ImGraphOvrl fallback;
            // Builds the overlay from the finished mask placed over the clipped area.
            if ((result = new ImGraphOvrl(image, this.host.selectionAlpha(), mask, null, area, this.canvas)).isEmpty()) {
               // The retry passes minStrength as both strengths, so it cannot recurse again, and
               // no retry is made when strength already equals minStrength. For example, strength
               // 200 might flood every pixel and leave the mask empty; the retry at the lower
               // bound then tries again with the tightest colour range.
               if (strength == minStrength || (fallback = this.lassoFill(image, clickX, clickY, minStrength, minStrength, shape, includeInside)) == null || fallback.isEmpty()) {
                  result = null;
               } else {
                  result = fallback;
               }
            }
         }
      }

      return result;
   }
}
