package djbo.hlpt;

import java.awt.Dimension;

/**
 * The answer of ImCanv.checkSize for a new image size: within the limit all flags are false and
 * size is the asked size. Otherwise the user cancelled, or chose to crop or scale down to size.
 */
final class CropOrScaleDownInfo {
    boolean cancelled, crop, scaleDown;
    Dimension size;
}
