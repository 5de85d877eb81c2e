/*
 * Maps a value in 0 to 1 onto a colour between two fixed colours. Both setters store one minus
 * their argument and recompute the span, so they can be called in either order.
 */
package djbo.hlpt;

import com.jhlabs.image.Colormap;
import com.jhlabs.image.ImageMath;

final class LinWithStartAndEndCM implements Colormap {
   private int startColor;
   private int endColor;
   private float endPosition = 1.0F;
   private float startPosition = 0.0F;
   private float range = 1.0F;

   public LinWithStartAndEndCM() {
      this(-16777216, -1);
   }

   public LinWithStartAndEndCM( int startColor, int endColor ) {
      this.startColor = startColor;
      this.endColor = endColor;
   }

   public final void setEndPosition( float position ) {
      this.endPosition = 1.0F - position;
      this.range = this.endPosition - this.startPosition;
   }

   public final void setStartPosition( float position ) {
      this.startPosition = 1.0F - position;
      this.range = this.endPosition - this.startPosition;
   }

   public final int getColor( float value ) {
      if (value >= this.endPosition) {
         return this.endColor;
      } else if (value <= this.startPosition) {
         return this.startColor;
      } else {
         // Reached only when startPosition < value < endPosition, so range is positive here. For
         // example, start 0.2 and end 0.8 give range 0.6, and a value of 0.5 mixes the two colours
         // at 0.5.
         float fraction = (value - this.startPosition) / this.range;
         fraction = ImageMath.clamp(fraction, 0.0F, 1.0F);
         return ImageMath.mixColors(fraction, this.startColor, this.endColor);
      }
   }
}
