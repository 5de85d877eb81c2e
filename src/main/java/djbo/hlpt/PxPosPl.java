/*
 * Shows the 1-based coordinates of a point above a canvas that draws a magnified grid of the
 * pixels around it. updatePosition stores the point in the canvas and updates the label at once,
 * but the grid is redrawn only when updateImage runs drawZoomView with the stored point. So
 * callers set the point first and then pass the image. clearImage releases the canvas's drawing
 * context.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class PxPosPl
extends JPanel {
    private PxPosCnv canvas;
    private JLabel label;

    /**
     * The label sits above the canvas at the bottom of the panel; the canvas constructor rejects
     * even cell counts.
     */
    PxPosPl(int cellCountX, int cellCountY, int cellSize) {
        this.canvas = new PxPosCnv(cellCountX, cellCountY, cellSize);
        this.label = new JLabel();
        JPanel labelPL = new JPanel(new FlowLayout(FlowLayout.CENTER, 1, 1));
        labelPL.add(this.label);
        JPanel centerPl = new JPanel(new BorderLayout());
        centerPl.add(labelPL, BorderLayout.CENTER);
        centerPl.add(this.canvas, BorderLayout.SOUTH);
        this.setLayout(new BorderLayout());
        this.add(centerPl, BorderLayout.SOUTH);
    }

    final void updatePosition(BufferedImage image, int pointX, int pointY) {
        this.canvas.setPoint(pointX, pointY);
        if (pointX < 0 || pointX >= image.getWidth() || pointY < 0 || pointY >= image.getHeight()) {
            // A single space rather than empty text keeps the label's line of text while the point
            // is off the image.
            this.label.setText(" ");
        } else {
            // Shown 1-based, so pixel (0,0) reads "1,1". pointX + 1 is added as an int before
            // concatenation, while pointY + 1 needs its parentheses or it would append "0" then
            // "1".
            this.label.setText(pointX + 1 + "," + (pointY + 1));
        }
    }

    /**
     * The grid is centred on the point last given to updatePosition, not on anything in this
     * image.
     */
    final void updateImage(BufferedImage image) {
        this.canvas.drawZoomView(image);
    }

    final void clearImage() {
        this.canvas.disposeBuffer();
    }

    // Shows a magnified grid of the pixels around the current point
    static final class PxPosCnv
    extends Canvas {
        private int cellCountX;
        private int cellCountY;
        /**
         * Index of the centre cell, for example 4 when there are 9 cells.
         */
        private int halfCellCountX;
        private int halfCellCountY;
        private int canvasWidth;
        private int canvasHeight;
        private int cellWidth;
        private int cellHeight;
        private int pointX;
        private int pointY;
        private BufferedImage imageBuffer;
        private Graphics2D bufferGraphics;

        PxPosCnv(int cellCountX, int cellCountY, int cellSize) {
            // Odd counts give the grid a single centre cell for the current pixel.
            if (cellCountX % 2 == 0 || cellCountY % 2 == 0) {
                throw new IllegalArgumentException(this.getClass().getName() + ": Odd Number of rows and columns must be provided");
            }
            this.cellCountX = cellCountX;
            this.cellCountY = cellCountY;
            this.cellWidth = cellSize;
            this.cellHeight = cellSize;
            this.halfCellCountX = this.cellCountX / 2;
            this.halfCellCountY = this.cellCountY / 2;
            // The extra pixel fits the right and bottom edge of the last cell, since drawRect
            // covers width+1 pixels; for example, 9 cells of 10 give 91.
            this.canvasWidth = this.cellWidth * this.cellCountX + 1;
            this.canvasHeight = this.cellHeight * this.cellCountY + 1;
            this.setSize(this.canvasWidth, this.canvasHeight);
            // All drawing goes into this buffer, and paint only copies it to the screen.
            this.imageBuffer = ImUtils.createRgbImage(this.canvasWidth, this.canvasHeight);
            this.bufferGraphics = this.imageBuffer.createGraphics();
            this.setFocusable(false);
        }

        final void setPoint(int pointX, int pointY) {
            this.pointX = pointX;
            this.pointY = pointY;
        }

        final void drawZoomView(BufferedImage image) {
            // The point is read once, so a setPoint call during drawing cannot mix old and new
            // coordinates.
            int pointXNow = this.pointX;
            int pointYNow = this.pointY;
            Graphics2D gr = this.bufferGraphics;
            gr.setColor(Color.white);
            gr.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            int width = image.getWidth();
            int height = image.getHeight();
            if (pointXNow >= 0 && pointXNow < width && pointYNow >= 0 && pointYNow < height) {
                // endX and endY are computed from the unclamped start, so clamping the start does
                // not shift the window's far edge.
                int startX = pointXNow - this.halfCellCountX;
                int startY = pointYNow - this.halfCellCountY;
                int endX = startX + this.cellCountX;
                int endY = startY + this.cellCountY;
                if (startX < 0) {
                    startX = 0;
                }
                if (endX >= width) {
                    endX = width - 1;
                }
                if (startY < 0) {
                    startY = 0;
                }
                if (endY >= height) {
                    endY = height - 1;
                }
                // The offset places image row startY at its cell relative to the centre row; for
                // example, with 9 rows and pointY 2, startY clamps to 0 and drawY = 0 + 4 - 2 = 2,
                // so row 0 lands two cells above centre.
                int drawY = startY + this.halfCellCountY - pointYNow;
                for (int y = startY; y <= endY; ++y) {
                    int drawX = startX + this.halfCellCountX - pointXNow;
                    for (int x = startX; x <= endX; ++x) {
                        gr.setColor(new Color(image.getRGB(x, y)));
                        gr.fillRect(drawX * this.cellWidth, drawY * this.cellHeight, this.cellWidth, this.cellHeight);
                        gr.setColor(Color.black);
                        gr.drawRect(drawX * this.cellWidth, drawY * this.cellHeight, this.cellWidth, this.cellHeight);
                        ++drawX;
                    }
                    ++drawY;
                }
                Color pixColor = new Color(image.getRGB(pointXNow, pointYNow));
                int rgbSum = pixColor.getRed() + pixColor.getGreen() + pixColor.getBlue();
                // Dark pixels (channel sum below 320 out of 765) get a white frame; otherwise the
                // black left by the last grid cell is used.
                if (rgbSum < 320) {
                    gr.setColor(Color.white);
                }
                gr.drawRect(this.halfCellCountX * this.cellWidth, this.halfCellCountY * this.cellHeight, this.cellWidth, this.cellHeight);
                // A second rectangle inset by one pixel thickens the centre cell's frame.
                gr.drawRect(this.halfCellCountX * this.cellWidth + 1, this.halfCellCountY * this.cellHeight + 1, this.cellWidth - 2, this.cellHeight - 2);
            }
            // The canvas is repainted even when the point is off the image, so it then shows plain
            // white.
            this.repaint();
        }

        @Override
        public final void update(Graphics gr) {
            this.paint(gr);
        }

        @Override
        public final void paint(Graphics gr) {
            gr.drawImage(this.imageBuffer, 0, 0, this);
        }

        /**
         * After this runs, drawZoomView has no graphics to draw with, so it must not be called
         * again on this canvas.
         */
        private void disposeBuffer() {
            if (this.bufferGraphics != null) {
                this.bufferGraphics.dispose();
                this.bufferGraphics = null;
            }
        }
    }

}
