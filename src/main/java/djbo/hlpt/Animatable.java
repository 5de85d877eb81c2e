package djbo.hlpt;

/**
 * <p>
 * An interface for classes that can be automatically animated by
 * <code>Animator</code>.
 *
 * @see Animator
 */

interface Animatable {

	/**
	 * Check if the internal state has changed so it needs updating
	 * and displaying. For efficiency, major work should
	 * not be done in the method.
	 */
	public boolean needsUpdate();

	/**
	 * Return true if the effect is currently visibly animated (flashing,
	 * changing colours, moving, etc).
	 */
	public boolean isAnimating();

}
