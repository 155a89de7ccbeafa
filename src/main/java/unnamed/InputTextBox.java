/*
 * Native text box used to edit a game item's text. saveState records the focused item of the top
 * page. On OK, the entered string, with each space replaced by the "[#SPACE]" token, is written
 * into that item and the game canvas is shown again; cancel only switches back to the canvas.
 */
package unnamed;

import zalbenix.main.ScreenStack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 文本输入框
 */
public final class InputTextBox extends TextBox implements CommandListener {
	private MIDlet midlet = null;
	
	// 确定按钮
	private Command okCommand = null;
	
	// 取消按钮
	private Command cancelCommand = null;	
	private int savedPanelId = -1;
    private GameItem savedItem = null;
		

	public InputTextBox(MIDlet midlet) {
		// Input is limited to 200 characters of any kind.
		super("输入：", null, 200, TextField.ANY);
		// The command types are swapped relative to their labels; commandAction matches commands
		// by object identity, so only which object fired matters.
		okCommand = new Command("确定", Command.CANCEL, 1);
		cancelCommand = new Command("取消", Command.SCREEN, 2);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		this.midlet = midlet;
	}
	
	public final void saveState() {
		ScreenStack screen=GameContext.getCurrentScreen();  
        // Re-saving the same page stage and item is skipped; otherwise both are replaced.
        if(this.savedPanelId == screen.peekPage().stage && this.savedItem == screen.peekPage().focusItem) {
            return;
        }
        this.savedPanelId = screen.peekPage().stage;
        this.savedItem = screen.peekPage().focusItem;       
  	}

    public final void commandAction(Command c, Displayable d) {
      if(c == okCommand) {
      	String s=null;
      	// savedItem is cast to TextItem and used directly, so saveState must have recorded a
      	// TextItem before OK is pressed.
      	TextItem item=(TextItem)savedItem;
          if ((s=this.getString()) !=null ) {
          	StringBuffer buffer=new StringBuffer(s);
          	
          	//转换空格
          	for (int i=0; i < buffer.length(); i++) {
                // The space is swapped for the 8-character token, and i advances by 6 plus the
                // loop's 1, so scanning resumes on the token's closing ']'. For example, "a b"
                // becomes "a[#SPACE]b", with the next checks at indexes 8 (']') and 9 ('b').
                if(buffer.charAt(i) == ' ') {
                	buffer.deleteCharAt(i);
                	buffer.insert(i, "[#SPACE]");
                	i=i+6;
                }
            }
          	s=buffer.toString();
          }
        
          item.setText(s);
          savedItem=null;
          Display.getDisplay(this.midlet).setCurrent( GameContext.getInstance());
      } else if (c == cancelCommand) {
    	  savedItem=null;
          Display.getDisplay(this.midlet).setCurrent( GameContext.getInstance());
      } 
    }

}
