package djbo.hlpt;

/**
 * Line decoration tables. The line end shapes are LnDec$LnEndShape.
 */
final class LnDec {

    private LnDec() {
    }

    /**
     * Dash arrays offered for lines, in pixels at width 1; null is a solid line. Entry 17, a dash
     * twice its gap, is also the one the transform tool's GhostDashLnShapeGraphOvrl outlines use.
     */
    static final float[][] DASH_PATTERNS = {
        null,
        { 1, 1 },
        { 2, 2 },
        { 3, 3 },
        { 4, 4 },
        { 6, 6 },
        { 8, 8 },
        { 12, 12 },
        { 1, 3 },
        { 2, 6 },
        { 4, 8 },
        { 6, 2 },
        { 12, 4 },
        { 18, 6 },
        { 8, 3, 2, 3 },
        { 12, 3, 2, 3, 2, 3 },
        { 16, 4, 6, 4 },
        { 10, 5 },
    };
}
