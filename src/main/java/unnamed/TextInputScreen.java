/*
 * Shows a full-screen LCDUI text box that records which command was chosen and reports it to a
 * listener later. commandAction only stores a result code; deliverResult, called separately,
 * passes the text, that code and the stored argument to the handler's onResult and then clears the
 * code. The insert command also saves the caret for insertText, and the paste command inserts
 * Platform.pendingText at the caret at once.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public final class TextInputScreen extends TextBox implements CommandListener
{

	private Command okCommand;
	private Command backCommand;
	private Command insertCommand;
	private Command pasteCommand;
	public Displayable parentScreen;
	private ItemListener handler;
	private int handlerArg;
	// 1 = OK, 2 = insert, 3 = cancel, 4 = no handler
	private int pendingResult;
	private int caretPos;

	static
	{
		CalraRel.classLoaded("x");
	}

	public TextInputScreen(FakeDisplay display, Displayable parent)
	{
		// Starts with no title or text, room for 255 characters and constraints 0, which is
		// TextField.ANY, until configure changes them.
		super(null, null, 255, 0);
		this.caretPos = -1;
		this.parentScreen = parent;
		this.createCommands();
		this.setCommandListener(this);
	}

	private void createCommands()
	{
		this.okCommand = new Command("OK", Command.OK, 1);
		this.insertCommand = new Command(Labels.getString(Labels.INSERT), Command.ITEM, 2);
		this.backCommand = new Command(Labels.getString(Labels.CANCEL), Command.CANCEL, 3);
		this.pasteCommand = new Command(Labels.getString(Labels.PASTE), Command.ITEM, 4);
		// Only OK and cancel start on screen; insert is shown through setInsertVisible and paste
		// through updatePasteCommand.
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
	}

	/**
	 * The max length is raised to fit longer content, and the input mode is set before the content,
	 * so that setString does not fail. Any other exception is ignored.
	 */
	public final void configure(String title, String content, int maxLength, int inputMode)
	{
		try
		{
			if (title == null)
			{
				title = "";
			}

			if (content == null)
			{
				content = "";
			}
			else if (content.length() > maxLength)
			{
				maxLength = content.length();
			}

			this.setMaxSize(maxLength);
			this.setTitle(title);
			this.setConstraints(inputMode);
			this.setString(content);
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Inserts at the caret saved by the insert command, or at 0 when none is saved. showFor clears
	 * the saved caret, so this must run before the screen is shown again.
	 */
	public final void insertText(String text)
	{
		this.insertAt(text, false);
	}

	private void insertAtCaret(String text)
	{
		if (text != null && text.length() != 0)
		{
			int totalLength = this.getString().length() + text.length();
			if (totalLength > this.getMaxSize())
			{
				// Example: with max size 10, 7 characters present and "abcde" pasted, the total of
				// 12 is 2 over, so "abc" is inserted.
				text = text.substring(0, text.length() - (totalLength - this.getMaxSize()));
			}

			this.insertAt(text, true);
		}
	}

	private void insertAt(String text, boolean useCaret)
	{
		int pos = this.caretPos < 0 ? 0 : this.caretPos;
		if (useCaret)
		{
			pos = this.getCaretPosition();
		}

		try
		{
			this.insert(text, pos);
		}
		catch (Exception ignored)
		{
		}
	}

	public final void setInsertVisible(boolean visible)
	{
		try
		{
			if (visible)
			{
				this.addCommand(this.insertCommand);
			}
			else
			{
				this.removeCommand(this.insertCommand);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	private void updatePasteCommand()
	{
		// Paste is offered only while Platform.pendingText holds at least one character.
		if (Platform.pendingText.length() > 0)
		{
			this.addCommand(this.pasteCommand);
		}
		else
		{
			this.removeCommand(this.pasteCommand);
		}

	}

	public final void showFor(ItemListener listener, int arg)
	{
		this.handler = listener;
		this.handlerArg = arg;
		this.updatePasteCommand();
		Platform.showTextInput(this);
		// Clears the saved caret after showing, so a later insertText without a new insert command
		// goes to position 0.
		this.caretPos = -1;
	}

	public final void show(ItemListener listener)
	{
		// Keeps the argument from the previous showFor.
		this.showFor(listener, this.handlerArg);
	}

	public final void reopen()
	{
		this.showFor(this.handler, this.handlerArg);
	}

	public final void commandAction(Command cmd, Displayable screen)
	{
		// When CalraRel.previewCommandAction returns true, the command is not handled here.
		if (CalraRel.previewCommandAction(this, cmd, screen))
		{
			return;
		}
		try
		{
			if (this.handler == null)
			{
				Midlet.sout("textbox handler is NULL");
				this.pendingResult = 4;
				return;
			}

			if (cmd == this.okCommand)
			{
				this.pendingResult = 1;
			}
			else if (cmd == this.insertCommand)
			{
				this.pendingResult = 2;
				this.caretPos = this.getCaretPosition();
			}
			else if (cmd == this.backCommand)
			{
				this.pendingResult = 3;
			}
			else if (cmd == this.pasteCommand)
			{
				// Paste sets no result, so deliverResult reports nothing for it.
				this.insertAtCaret(Platform.pendingText);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Calls the handler once for each result, then clears it; a result 4 (no handler) is only
	 * cleared. Returns false when nothing is pending.
	 */
	public final boolean deliverResult()
	{
		if (this.pendingResult == 0)
		{
			return false;
		}
		if (this.handler != null)
		{
			this.handler.onResult(this.getString(), this.pendingResult, this.handlerArg);
		}
		this.pendingResult = 0;
		return true;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("x");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
