package unnamed;

/**
 * Receiver of actions.
 */
public interface ActionHandler {
	/**
	 * Perform action
	 *
	 @param text the text entered
	 @param action 1 OK, 2 insert, 3 cancel
	 @param requestId the value the input box was opened with
	 */
	void handle(String text, int action, int requestId);

}
