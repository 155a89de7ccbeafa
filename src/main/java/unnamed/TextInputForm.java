/*
 * Native MIDP form with one text field, used to edit the text of a TextItem in a registered panel.
 * The OK command writes the field's text, with spaces replaced by "[#SPACE]", into the item chosen
 * by setTarget. With no target, it writes into item 1 of the panel whose id the current screen
 * holds in slot 7. The two option commands pass an action built from screen slots 10 and 11 to
 * ActionHandler. Every command then puts the game's own display back on screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import zalbenix.main.ActionHandler;
import zalbenix.main.ScreenStack;

public final class TextInputForm extends Form implements CommandListener {
    private TextField inputField = null;
    private Command okCommand = null;
    private Command backCommand = null;
    private Command firstOptionCommand = null;
    private Command secondOptionCommand = null;
    private MIDlet midlet;
    /**
     * A value of -1 in either id means no target was set, and OK falls back to the current
     * screen's panel.
     */
    private int panelId = -1;
    private int itemId = -1;

    public TextInputForm(MIDlet midlet, String title) {
        super(title);
        // The field accepts up to 128 characters of any kind.
        this.inputField = new TextField("", "", 128, TextField.ANY);
        this.append(this.inputField);
        this.setCommandListener(this);
        this.midlet = midlet;
        this.okCommand = new Command("", Command.OK, 1);
        // Priorities 2 and 3 rank these after the main OK command, which has priority 1, when the
        // device orders its commands.
        this.firstOptionCommand = new Command("", Command.OK, 2);
        this.secondOptionCommand = new Command("", Command.OK, 3);
        this.backCommand = new Command("", Command.EXIT, 1);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.addCommand(this.firstOptionCommand);
        this.addCommand(this.secondOptionCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            ItemPanel panel;
            TextItem textItem;
            if (this.panelId == -1 || this.itemId == -1) {
                ScreenStack stack;
                // If the screen, panel or item is missing, OK writes nothing; otherwise the panel
                // is also pushed onto the screen stack.
                if ((stack = GameContext.getCurrentScreen()) != null && (panel = BattleRegistry.find(stack.getValue(7))) != null && (textItem = (TextItem) panel.getItemById(1)) != null) {
                    textItem.setText(escapeSpaces(this.inputField.getString()));
                    stack.pushPage(panel);
                }
            } else if ((panel = BattleRegistry.find(this.panelId)) != null && (textItem = (TextItem) panel.getItemById(this.itemId)) != null) {
                textItem.setText(escapeSpaces(this.inputField.getString()));
            }

            // The target is cleared after each OK, so the next OK falls back to slot 7 unless
            // setTarget is called again.
            this.clearTarget();
        } else if (command == this.firstOptionCommand) {
            ActionHandler.getInstance();
            // The slot value is combined with the constant 33554432 by bitwise OR before being
            // passed on.
            ActionHandler.handleAction(33554432 | GameContext.getCurrentScreen().getValue(10));
        } else if (command == this.secondOptionCommand) {
            ActionHandler.getInstance();
            ActionHandler.handleAction(33554432 | GameContext.getCurrentScreen().getValue(11));
        }

        // Runs for every command, including the exit command, which does nothing else.
        Display.getDisplay(this.midlet).setCurrent(GameContext.getInstance());
    }

    public final String getText() {
        return this.inputField.getString();
    }

    public final void setText(String text) {
        this.inputField.setString(text);
    }

    public final void clearTarget() {
        this.panelId = -1;
        this.itemId = -1;
    }

    public final void setTarget(int panelId, int itemId) {
        this.panelId = panelId;
        this.itemId = itemId;
    }

    private static String escapeSpaces(String text) {
        if (text == null) {
            return null;
        } else {
            StringBuffer buffer = new StringBuffer(text);

            for (int i = 0; i < buffer.length(); ++i) {
                if (buffer.charAt(i) == ' ') {
                    buffer.deleteCharAt(i);
                    buffer.insert(i, "[#SPACE]");
                    // With the loop's own increment, i lands on the token's closing bracket, so
                    // the inserted text is not rescanned. Example: "a b" becomes "a[#SPACE]b".
                    i += 6;
                }
            }

            return buffer.toString();
        }
    }
}
