/*
 * Holds a version identifier as one public constant string.
 */
package prinemex.jcbf;

public class Version{
	/**
	 * A compile-time constant is copied into classes that read it, so they need recompiling after
	 * it changes.
	 */
	public final static String ID="1.2.0";
}
