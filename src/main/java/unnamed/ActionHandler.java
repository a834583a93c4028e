package unnamed;

/**
 * Receiver of actions.
 */
public interface ActionHandler {
	/**
	 * Perform action
	 *
	 @param action action string
	 @param x first value
	 @param y second value
	 */
	void handle(String action, int x, int y);

}
