/*
 * Collects an account and a password in two text fields and, on OK, writes both, with each space
 * turned into the marker "[#SPACE]", into items 1 and 3 of a panel found through BattleRegistry.
 * The panel depends on the stored target: setTarget or refreshTarget fill it in from the caller or
 * from the top page of the current screen; otherwise screen stack value 7 picks the panel. Both
 * commands end by putting GameContext.getInstance() back on the display of the MIDlet given to the
 * constructor.
 */
package unnamed;

import zalbenix.main.ScreenStack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final public class AccountForm extends Form implements CommandListener
{

	private MIDlet midlet = null;
	private TextField accountField = new TextField("请输入帐号", "", 30, TextField.ANY);
	private TextField passwordField = new TextField("请输入密码", "", 30, TextField.PASSWORD);
	private Command okCommand = null;
	private Command cancelCommand = null;
	/**
	 * -1 means no panel has been chosen; together with a non-null targetItem it selects the first
	 * branch of commandAction.
	 */
	private int targetPanelId = -1;
	private GameItem targetItem = null;

	public AccountForm(MIDlet midlet)
	{
		super("\u8F93\u5165\u5E10\u53F7\u548C\u5BC6\u7801\uFF1A");
		okCommand = new Command("\u786E\u5B9A", Command.CANCEL, 1);
		cancelCommand = new Command("\u53D6\u6D88", Command.SCREEN, 2);
		addCommand(okCommand);
		addCommand(cancelCommand);
		append(accountField);
		append(passwordField);
		setCommandListener(this);
		this.midlet = midlet;
	}

	public final void refreshTarget()
	{
		// Copies the stage and focus item of the current screen's top page into the target; when
		// both already match nothing changes, so either branch leaves the same values.
		ScreenStack screen = GameContext.getCurrentScreen();
		if(targetPanelId == screen.peekPage().stage && targetItem == screen.peekPage().focusItem)
		{
			return;
		} else
		{
			targetPanelId = screen.peekPage().stage;
			targetItem = screen.peekPage().focusItem;
			return;
		}
	}

	public final void setTarget(int panelId, GameItem item)
	{
		targetPanelId = panelId;
		targetItem = item;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// With a target set, the panel is looked up by targetPanelId and the target is kept for
		// reuse. Without one, the panel comes from screen stack value 7 and the target is cleared
		// afterwards.
		if(command == okCommand)
		{
			if(targetPanelId != -1 && targetItem != null)
			{
				ItemPanel panel;
				if((panel = BattleRegistry.find(targetPanelId)) != null)
				{
					TextItem accountItem = (TextItem)panel.getItemById(1);
					TextItem passwordItem = (TextItem)panel.getItemById(3);
					if(accountItem != null && passwordItem != null)
					{
						accountItem.setText(escapeSpaces(accountField.getString()));
						passwordItem.setText(escapeSpaces(passwordField.getString()));
					}
				}
			} else
			{
				ScreenStack screen;
				ItemPanel panel;
				if((screen = GameContext.getCurrentScreen()) != null && (panel = BattleRegistry.find(screen.getValue(7))) != null)
				{
					TextItem accountItem = (TextItem)panel.getItemById(1);
					TextItem passwordItem = (TextItem)panel.getItemById(3);
					if(accountItem != null && passwordItem != null)
					{
						accountItem.setText(escapeSpaces(accountField.getString()));
						passwordItem.setText(escapeSpaces(passwordField.getString()));
					}
				}
				targetPanelId = -1;
				targetItem = null;
			}
			Display.getDisplay(midlet).setCurrent(GameContext.getInstance());
		} else
		if(command == cancelCommand)
		{
			// Only the item is cleared here and targetPanelId is kept. The next OK therefore takes
			// the stack-value path unless a target is set again.
			targetItem = null;
			Display.getDisplay(midlet).setCurrent(GameContext.getInstance());
		}
	}

	private static String escapeSpaces(String text)
	{
		if(text == null)
			return null;
		StringBuffer buf = new StringBuffer(text);
		for(int i = 0; i < buf.length(); i++)
			if(buf.charAt(i)==' ')
			{
				// Each space becomes the 8-character marker, so "a b" turns into "a[#SPACE]b".
				// After a replacement the loop's increment lands i on the marker's last character,
				// which holds no space, so the scan carries on past it. Null input gives null.
				buf.deleteCharAt(i);
				buf.insert(i, "[#SPACE]");
				i += 6;
			}

		return buf.toString();
	}
}
