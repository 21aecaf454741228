/*
 * Declares a single no-argument method that yields a Route.
 */
package route;

public interface Parser {
	public Route parse();
}
