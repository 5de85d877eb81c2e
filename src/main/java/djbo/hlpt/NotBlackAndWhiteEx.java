/*
 * A checked exception type with the usual no-argument and message constructors.
 */
package djbo.hlpt;

final class NotBlackAndWhiteEx extends Exception {
	
	public NotBlackAndWhiteEx() {
		super();
	}
	
	public NotBlackAndWhiteEx( String message) {
		super( message);
	}
	
}
