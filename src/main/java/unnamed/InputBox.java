/*
 * A device text box for editing one string that records which soft command was chosen instead of
 * acting on it at once. setup fills the title, text and limits, and openWithRequest stores the
 * handler and request id and shows the box. commandAction then queues an action code: 1 for OK, 2
 * for insert, 3 for cancel, 4 when no handler is set. A later dispatchPending call passes the
 * text, code and request id to the handler and clears the queue, while paste inserts
 * Platform.pendingText directly without queuing anything.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import galaxy.Midlet;
import calrarel.FakeDisplay;
import calrarel.CalraRel;

public final class InputBox extends TextBox implements CommandListener {
    private Command okCommand;
    private Command cancelCommand;
    private Command insertCommand;
    private Command pasteCommand;

    public Displayable previous;

    private ActionHandler handler;
    private int requestId;

    /**
     * Queued action code; 0 means nothing is waiting for dispatchPending.
     */
    private int pendingAction;

    /**
     * Caret saved by the insert command; -1 means none is saved, and insertText then inserts at 0.
     */
    private int caretPos = -1;

    static {
        CalraRel.classLoaded("ep");
    }

    public InputBox( FakeDisplay display, Displayable previous ) {
        // Title and text start null with a 255 character limit and no constraints until setup is
        // called.
        super( null, null, 255, 0 );
        this.previous = previous;
        buildCommands();
        setCommandListener( this );
    }

    private void buildCommands() {
        okCommand = new Command( "OK", Command.OK, 1 );
        insertCommand = new Command( Labels.getString( Labels.INSERT ), Command.ITEM, 2 );
        cancelCommand = new Command( Labels.getString( Labels.CANCEL ), Command.CANCEL, 3 );
        pasteCommand = new Command( Labels.getString( Labels.PASTE ), Command.ITEM, 4 );
        // Insert and paste are built but not added here; setInsertEnabled and updatePasteCommand
        // add or remove them.
        addCommand( okCommand );
        addCommand( cancelCommand );
    }

    /**
     * Text longer than maxSize raises the limit instead of being cut; the constraints are set before
     * the text, which they must allow. Errors from the device text box are ignored.
     */
    public final void setup( String title, String text, int maxSize, int constraints ) {
        try {
            if( title == null ) {
                title = "";
            }
            if( text == null ) {
                text = "";
            } else {
                if( text.length() > maxSize ) {
                    maxSize = text.length();
                }
            }
            setMaxSize( maxSize );
            setTitle( title );
            setConstraints( constraints );
            setString( text );
        } catch( Exception e ) {
        }
    }

    /**
     * Inserts at the caret saved when the insert command was chosen, not at the live caret.
     * openWithRequest clears that saved caret, so after reopening, text goes to position 0.
     */
    public final void insertText( String text ) {
        insertAtPosition( text, false );
    }

    private void insertAtCaret( String text ) {
        if( text != null ) {
            if( text.length() == 0 ) {
                return;
            }
        } else {
            return;
        }
        int length = getString().length();
        int maxSize = getMaxSize();
        int totalLength = length + text.length();
        // Example: 250 characters under a 255 limit plus a 10 character paste gives 260, so only
        // the first 5 pasted characters are kept.
        if( totalLength > maxSize ) {
            // drop only the part that does not fit
            text = text.substring( 0, text.length() - ( totalLength - maxSize ) );
        }
        insertAtPosition( text, true );
    }

    /**
     * Inserts at the caret saved by the insert command, or at 0 when none is saved; useCaret uses
     * the live caret.
     */
    private void insertAtPosition( String text, boolean useCaret ) {
        int position = caretPos;
        if( position < 0 ) {
            position = 0;
        }
        if( useCaret ) {
            position = getCaretPosition();
        }
        try {
            insert( text, position );
        } catch( Exception e ) {
            return;
        }
    }

    public final void setInsertEnabled( boolean enabled ) {
        try {
            if( enabled ) {
                addCommand( insertCommand );
            } else {
                removeCommand( insertCommand );
            }
        } catch( Exception e ) {
        }
    }

    private void updatePasteCommand() {
        if( Platform.pendingText.length() > 0 ) {
            addCommand( pasteCommand );
        } else {
            removeCommand( pasteCommand );
        }
    }

    /**
     * Paste is offered only while Platform.pendingText holds text; the saved caret is cleared
     * after showing.
     */
    public final void openWithRequest( ActionHandler actionHandler, int reqId ) {
        handler = actionHandler;
        requestId = reqId;
        updatePasteCommand();
        Platform.show( this );
        caretPos = -1;
    }

    public final void openForHandler( ActionHandler actionHandler ) {
        // Keeps the stored request id and only swaps the handler.
        openWithRequest( actionHandler, requestId );
    }

    public final void reopen() {
        openWithRequest( handler, requestId );
    }

    public final void commandAction( Command command, Displayable displayable ) {
        if( !CalraRel.previewCommandAction( this, command, displayable ) ) {
            try {
                if( handler == null ) {
                    Midlet.sout( "textbox handler is NULL" );
                    // Code 4 is queued so that dispatchPending still reports a pending action once
                    // and clears it.
                    pendingAction = 4;
                    return;
                }
                if( command == okCommand ) {
                    pendingAction = 1;
                } else if( command == insertCommand ) {
                    pendingAction = 2;
                    caretPos = getCaretPosition();
                } else if( command == cancelCommand ) {
                    pendingAction = 3;
                } else {
                    // Paste acts immediately and queues nothing, so pendingAction keeps any
                    // earlier value.
                    if( command == pasteCommand ) {
                        insertAtCaret( Platform.pendingText );
                    }
                }
            } catch( Exception e ) {
            }
        }
    }

    /**
     * Hands the current text and queued action to the handler once, then clears the queue; a
     * queued 4 (no handler) is only cleared.
     */
    public final boolean dispatchPending() {
        if( pendingAction == 0 ) {
            return false;
        }
        if( handler != null ) {
            handler.handle( getString(), pendingAction, requestId );
        }
        pendingAction = 0;
        return true;
    }


    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ep");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
