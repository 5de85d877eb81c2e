/*
 * A checked exception type with the usual no-argument and message constructors.
 */
package djbo.hlpt;

final class MoreThan256Ex extends Exception {
	
	public MoreThan256Ex() {
		super();
	}
	
	public MoreThan256Ex( String message) {
		super( message);
	}
	
}
