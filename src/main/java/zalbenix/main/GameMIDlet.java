/*
 * MIDlet entry point. The constructor records the static instance, starts GameContext and
 * ClientSetup, and makes a fresh LoginScreen the context's current screen. startApp resumes the
 * context, then shows either a network setup form when sword record 8 is missing or the context
 * itself, which must therefore be a Displayable. The public form fields start null; ActionHandler
 * creates each one on first use and reuses it. destroyApp closes both record stores and the
 * connection, and then opens ClientSetup.infoUrl if one is set.
 */
package zalbenix.main;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountForm;
import unnamed.ConnectionThread;
import unnamed.ContactForm;
import unnamed.GameContext;
import unnamed.InputTextBox;
import unnamed.NetworkSetupForm;
import unnamed.RecordStorage;
import unnamed.TextInputForm;

public class GameMIDlet extends MIDlet implements CommandListener {
    /**
     * Package-visible so ActionHandler can reach the forms and the display. ActionHandler's exit
     * command sets it back to null after notifyDestroyed.
     */
    static GameMIDlet instance;
    private LoginScreen menuScreen = null;
    private GameScreen gameScreen = null;
    public InputTextBox inputBox = null;
    public AccountForm accountForm = null;
    public TextInputForm chatForm = null;
    public ContactForm smsForm = null;
    private GameContext displayManager = null;

    public GameMIDlet() {
        instance = this;
        // Global context setup must happen before GameContext.getInstance() is called below, and before
        // any screen is built from it.
        GameContext.start(this, true);
        ClientSetup.init(this);
        displayManager = GameContext.getInstance();
        // 创建登录屏幕
        LoginScreen loginScreen = new LoginScreen(displayManager);
        displayManager.setCurrentScreen(loginScreen);
    }

    // JAR入口点
    public void startApp() {
        // Resume runs on every start, including a restart after a pause, before the display is
        // chosen.
        displayManager.resume(false);
        // findSwordRecord returns -1 when the record is absent, which happens before the network
        // setup has been saved.
        if (RecordStorage.findSwordRecord(8) == -1) {
            // 尚无记录 - 显示设置界面
            NetworkSetupForm setupForm = new NetworkSetupForm(this,
                    displayManager);
            Display.getDisplay(this).setCurrent(setupForm);
        } else {
            // 进入主界面
            Display.getDisplay(this).setCurrent(displayManager);
        }
    }

    // 暂停点
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        RecordStorage.closeSwordStore();
        RecordStorage.closeSrcStore();
        ConnectionThread.getInstance().shutdown();
        gameScreen = null;
        Runtime.getRuntime().gc();

        // The URL is requested only after the stores and connection are closed; a
        // ConnectionNotFoundException is only logged.
        if (ClientSetup.infoUrl != null) {
            try {
                platformRequest(ClientSetup.infoUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // 接口要求的唯一方法
    public void commandAction(Command command, Displayable displayable) {
    }

    public static GameMIDlet getInstance() {
        return instance;
    }
}
