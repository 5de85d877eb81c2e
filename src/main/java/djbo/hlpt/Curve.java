package djbo.hlpt;

/**
 * A falloff curve: maps t from 0 to span onto a value from start to end, shaped by the type.
 */
final class Curve {

    private final int type;
    private final float end, start, span;

    private Curve(final int type, final float end, final float start, final float span) {
        this.type = type;
        this.end = end;
        this.start = start;
        this.span = span;
    }

    /**
     * Types: 0 linear, 1 smooth (S-shaped), 2 rising fast then levelling off (quarter circle), 3
     * rising slowly at first (quarter circle); others are linear.
     */
    static Curve create(final int type, final float end, final float start, final float span) {
        return new Curve(type, end, start, span);
    }

    /** start at t = 0, end at t = span; t outside that range is clamped. */
    float evaluate(final float t) {
        final float x = Math.max(0F, Math.min(1F, t / span));
        final float f;
        switch (type) {
            case 1: f = x * x * (3 - 2 * x); break;
            case 2: f = (float) Math.sqrt(x * (2 - x)); break;
            case 3: f = 1 - (float) Math.sqrt(1 - x * x); break;
            default: f = x;
        }
        return start + (end - start) * f;
    }
}
