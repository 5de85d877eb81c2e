/*
 * A checked exception type with the usual no-argument and message constructors.
 */
package djbo.hlpt;

final class NotGrayscaleEx extends Exception {
	
	public NotGrayscaleEx() {
		super();
	}
	
	public NotGrayscaleEx( String message) {
		super( message);
	}
	
}
