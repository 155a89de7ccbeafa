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
	private int savedSceneId = -1;
    private GameItem savedScreen = null;
		

	public InputTextBox(MIDlet midlet) {
		super("输入：", null, 200, TextField.ANY);
		okCommand = new Command("确定", Command.CANCEL, 1);
		cancelCommand = new Command("取消", Command.SCREEN, 2);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		this.midlet = midlet;
	}
	
	public final void saveState() {
		ScreenStack r=GameContext.getCurrentScreen();  
        if(this.savedSceneId == r.peekPage().stage && this.savedScreen == r.peekPage().focusItem) {
            return;
        }
        this.savedSceneId = r.peekPage().stage;
        this.savedScreen = r.peekPage().focusItem;       
  	}

    public final void commandAction(Command c, Displayable d) {
      if(c == okCommand) {
      	String s=null;
      	TextItem sc=((TextItem)savedScreen);
          if ((s=this.getString()) !=null ) {
          	StringBuffer buffer=new StringBuffer(s);
          	
          	//转换空格
          	for (int i=0; i < buffer.length(); i++) {
                if(buffer.charAt(i) == 32) {
                	buffer.deleteCharAt(i);
                	buffer.insert(i, "[#SPACE]");
                	i=i+6;
                }
            }
          	s=buffer.toString();
          }
        
          sc.setText(s);
          savedScreen=null;
          Display.getDisplay(this.midlet).setCurrent( GameContext.getInstance());
      } else if (c == cancelCommand) {
    	  savedScreen=null;
          Display.getDisplay(this.midlet).setCurrent( GameContext.getInstance());
      } 
    }

}
