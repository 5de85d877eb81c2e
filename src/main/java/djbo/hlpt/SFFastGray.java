/*
 * Turns an image into a distance map. Each foreground pixel gets a level that grows with its
 * distance from the nearest background pixel, and that level is passed through a colormap. filter
 * first reduces the source to a silhouette or a white-filled image and prepares a gray
 * destination; WholeImageFilter then hands the packed pixels to filterPixels. filterPixels runs
 * three steps over one shared int array: scaleToGray seeds it from the low byte of each pixel,
 * computeDistance rewrites it with chamfer distances in a forward and a backward sweep, and
 * applyColormap maps it back into the pixel array.
 */
package djbo.hlpt;

import com.jhlabs.image.Colormap;
import com.jhlabs.image.ImageMath;
import com.jhlabs.image.WholeImageFilter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.Arrays;

final class SFFastGray extends WholeImageFilter
{

    public SFFastGray()
    {
        // scale multiplies each distance before it is divided by the largest. It is 1 here, and
        // nothing in this class changes it.
        scale = 1.0F;
        colormap = new LinWithStartAndEndCM(Color.black.getRGB(), Color.white.getRGB());
    }

    public final void setColormap(Colormap colormap)
    {
        this.colormap = colormap;
    }

    @Override
    protected final int[] filterPixels(int width, int height, int pixels[], Rectangle rectangle)
    {
        int size = width * height;
        int[] dist = new int[size];
        scaleToGray(pixels, dist, width, height);
        int maxDistance = computeDistance(dist, width, height);
        applyColormap(dist, pixels, width, height, maxDistance);
        return pixels;
    }

    // Two passes (forward and backward) of a chamfer distance transform; returns the largest distance.
    private int computeDistance(int dist[], int width, int height)
    {
        // maxX and maxY are the last coordinates with two pixels on each side. Pixels beyond them,
        // or with x or y under 2, go to the border routine.
        int maxX = width - 3;
        int maxY = height - 3;
        int max = 0;
        int rowStart = 0;
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                int index;
                // Zero entries are background and stay 0. Each positive entry is replaced by the
                // smallest neighbour value plus that neighbour's step cost, and its own value is
                // not part of the minimum. Example: next to a vertical background edge, the first
                // foreground column gets 0 + 41 = 41 and the second gets 41 + 41 = 82.
                if(dist[index = x + rowStart] > 0)
                {
                    int value;
                    if((value = x < 2 || x > maxX || y < 2 || y > maxY ? minNeighbor(x, y, dist, width, index, maxX, maxY) : minNeighborInterior(dist, width, index)) > max)
                        max = value;
                }
            }

            rowStart += width;
        }

        // The backward sweep starts at the bottom right, so distances can also spread up and to
        // the left. max includes values from both sweeps, even ones the second sweep lowers, and
        // applyColormap divides by the largest level it actually finds.
        rowStart = (height - 1) * width;
        for(int y = height - 1; y >= 0; y--)
        {
            for(int x = width - 1; x >= 0; x--)
            {
                int index;
                if(dist[index = x + rowStart] > 0)
                {
                    int value;
                    if((value = x < 2 || x > maxX || y < 2 || y > maxY ? minNeighbor(x, y, dist, width, index, maxX, maxY) : minNeighborInterior(dist, width, index)) > max)
                        max = value;
                }
            }

            rowStart -= width;
        }

        return max;
    }

    private static void scaleToGray(int src[], int dst[], int width, int height)
    {
        int index = 0;
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                // Keeps only the low byte, the blue channel of a packed RGB pixel, and scales it
                // by the orthogonal step cost. A value of 0 marks background, and 255 becomes
                // 10455.
                dst[index] = (src[index] & 0xff) * 41;
                index++;
            }

        }

    }

    private void applyColormap(int dist[], int dst[], int width, int height, int maxDistance)
    {
        // An all-background image gives 0, and using 1 instead avoids dividing by zero.
        if(maxDistance == 0)
            maxDistance = 1;
        float levels[] = new float[width * height];
        int rowStart = 0;
        float max = 0.0F;
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                int value;
                int index;
                if((value = dist[index = x + rowStart]) != 0)
                {
                    // Example: value 205, maxDistance 410 and scale 1 give 0.5, which is clamped
                    // to the range 0 to 1 and shaped by ImageMath.circleUp.
                    float ratio = (scale * value) / maxDistance;
                    float level;
                    if((level = ImageMath.circleUp(ImageMath.clamp(ratio, 0.0F, 1.0F))) > max)
                        max = level;
                    levels[index] = level;
                }
            }

            rowStart += width;
        }

        // Dividing by the largest level stretches the brightest foreground pixel to the top of the
        // colormap.
        if(max > 0.0F)
        {
            float norm = 1.0F / max;
            int index = 0;
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                {
                    int gray = 0;
                    float level;
                    // Background pixels have level 0, skip the colormap and get gray 0.
                    if((level = levels[index]) > 0.0F)
                        gray = colormap.getColor(level * norm);
                    dst[index] = 0xff000000 | (gray << 16 | gray << 8 | gray);
                    index++;
                }

            }

            return;
        } else
        {
            // No positive level means no foreground, so every pixel becomes opaque black,
            // 0xff000000.
            Arrays.fill(dst, -16777216);
            return;
        }
    }

    // Minimum over the 5x5 chamfer neighbourhood for pixels near the image border.
    private static int minNeighbor(int x, int y, int dist[], int width, int index, int maxX, int maxY)
    {
        int row0;
        int row1;
        int row2;
        int row3;
        // row0 to row4 point to column x - 2 of rows y - 2 to y + 2, so rowK + c reaches column x
        // - 2 + c.
        int row4 = (row3 = (row2 = (row1 = (row0 = index - width - width - 2) + width) + width) + width) + width;
        // The outermost ring has no full neighbourhood, so it is set to one orthogonal step, 41.
        if(y == 0 || x == 0 || y == maxY + 2 || x == maxX + 2)
        {
            dist[index] = 41;
            return 41;
        }
        // The step costs are 41 for the four orthogonal neighbours, 57 for the four diagonals, and
        // 91 for the eight cells two away in one direction and one away in the other.
        int min = dist[row1 + 2] + 41;
        int candidate;
        if((candidate = dist[row2 + 1] + 41) < min)
            min = candidate;
        if((candidate = dist[row2 + 3] + 41) < min)
            min = candidate;
        if((candidate = dist[row3 + 2] + 41) < min)
            min = candidate;
        if((candidate = dist[row1 + 1] + 57) < min)
            min = candidate;
        if((candidate = dist[row1 + 3] + 57) < min)
            min = candidate;
        if((candidate = dist[row3 + 1] + 57) < min)
            min = candidate;
        if((candidate = dist[row3 + 3] + 57) < min)
            min = candidate;
        // The second ring has no cells two away on one side, so it stops at the 3x3 neighbourhood.
        if(y == 1 || x == 1 || y == maxY + 1 || x == maxX + 1)
        {
            dist[index] = min;
            return min;
        }
        if((candidate = dist[row0 + 1] + 91) < min)
            min = candidate;
        if((candidate = dist[row0 + 3] + 91) < min)
            min = candidate;
        if((candidate = dist[row1 + 4] + 91) < min)
            min = candidate;
        if((candidate = dist[row3 + 4] + 91) < min)
            min = candidate;
        if((candidate = dist[row4 + 3] + 91) < min)
            min = candidate;
        if((candidate = dist[row4 + 1] + 91) < min)
            min = candidate;
        if((candidate = dist[row3] + 91) < min)
            min = candidate;
        if((candidate = dist[row1] + 91) < min)
            min = candidate;
        // Writes in place, so pixels later in the same sweep already see this value.
        dist[index] = min;
        return min;
    }

    // Minimum over the 5x5 chamfer neighbourhood for pixels at least two pixels from the border.
    private static int minNeighborInterior(int dist[], int width, int index)
    {
        int row0;
        int row1;
        int row2;
        int row3;
        int row4 = (row3 = (row2 = (row1 = (row0 = index - width - width - 2) + width) + width) + width) + width;
        int min = dist[row1 + 2] + 41;
        int candidate;
        if((candidate = dist[row2 + 1] + 41) < min)
            min = candidate;
        if((candidate = dist[row2 + 3] + 41) < min)
            min = candidate;
        if((candidate = dist[row3 + 2] + 41) < min)
            min = candidate;
        if((candidate = dist[row1 + 1] + 57) < min)
            min = candidate;
        if((candidate = dist[row1 + 3] + 57) < min)
            min = candidate;
        if((candidate = dist[row3 + 1] + 57) < min)
            min = candidate;
        if((candidate = dist[row3 + 3] + 57) < min)
            min = candidate;
        if((candidate = dist[row0 + 1] + 91) < min)
            min = candidate;
        if((candidate = dist[row0 + 3] + 91) < min)
            min = candidate;
        if((candidate = dist[row1 + 4] + 91) < min)
            min = candidate;
        if((candidate = dist[row3 + 4] + 91) < min)
            min = candidate;
        if((candidate = dist[row4 + 3] + 91) < min)
            min = candidate;
        if((candidate = dist[row4 + 1] + 91) < min)
            min = candidate;
        if((candidate = dist[row3] + 91) < min)
            min = candidate;
        if((candidate = dist[row1] + 91) < min)
            min = candidate;
        dist[index] = min;
        return min;
    }

    @Override
    public final BufferedImage filter(BufferedImage src, BufferedImage dst)
    {
        // A given destination must have one colour component.
        if(dst != null)
        {
            if(dst.getColorModel().getNumColorComponents() > 1)
                throw new IllegalArgumentException("Destination expected to be gray only");
        } else
        {
            dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        }
        // TRANSLUCENT images go through ImUtils.toSilhouette, and the rest through
        // ImUtils.fillWhite, before distances are taken.
        if(src.getColorModel().getTransparency() == Transparency.TRANSLUCENT)
            src = ImUtils.toSilhouette(src);
        else
            src = ImUtils.fillWhite(src);
        // WholeImageFilter.filter passes the prepared source's pixels to filterPixels and writes
        // the result into dst.
        return super.filter(src, dst);
    }

    private float scale;
    private Colormap colormap;
}
