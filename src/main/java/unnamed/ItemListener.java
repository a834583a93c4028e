package unnamed;

/**
 * Receiver of a text input screen's result.
 */
public interface ItemListener {
	/**
	 * Called once per result of the input screen
	 *
	 @param text the text entered
	 @param action 1 OK, 2 insert, 3 cancel, 4 no handler
	 @param arg the value the screen was opened with
	 */
	void onResult(String text, int action, int arg);

}
