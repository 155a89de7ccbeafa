/*
 * Builds an SMS form with phone and content fields, a status line and OK/Exit commands, and keeps
 * a static list of the numbers sent to. itemStateChanged keeps the character count in the content
 * label current. commandAction validates both fields, records the number, starts the send and
 * shows the result, or on exit returns the display to GameContext. Every field is static, so
 * building a second form rebinds them and reset clears whichever form was built last; a form must
 * exist before reset is called.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ContactForm extends Form implements CommandListener, ItemStateListener
{
    private static TextField phoneField = null;
    private static TextField contentField = null;
    private static StringItem statusItem = null;
    private static Command sendCommand = null;
    private static Command exitCommand = null;
    private static MIDlet midlet = null;
    private static String[] history = null;
    private static int historySize = 0;
    /**
     * history grows in steps of 5 up to historyLimit entries; after that each new number pushes
     * out the oldest one.
     */
    private static int historyLimit = 20;

    public ContactForm(String title, MIDlet owner)
    {
        super(title);
        phoneField = new TextField("输入号码:", null, 20, TextField.PHONENUMBER);
        contentField = new TextField("输入内容(0/128):", null, 128, TextField.ANY);
        contentField.setPreferredSize(contentField.getPreferredWidth(), 128);
        statusItem = new StringItem("", "");
        this.append(statusItem);
        this.append(phoneField);
        this.append(contentField);
        sendCommand = new Command("确定", Command.OK, 1);
        exitCommand = new Command("退出", Command.EXIT, 1);
        this.addCommand(sendCommand);
        this.addCommand(exitCommand);
        midlet = owner;
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    public final void itemStateChanged(Item item)
    {
        // Any item change first clears the status line, so an earlier send result is removed as
        // soon as the user edits.
        statusItem.setLabel(null);
        statusItem.setText(null);

        if (item == contentField) {
            String content = contentField.getString();
            int length = 0;

            // A null or empty string counts as 0; typing hello sets the label to 输入内容(5/128).
            if (content != null && !content.equals("")) {
                length = content.length();
            }

            contentField.setLabel("输入内容(" + length + "/128)");
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (displayable == this) {
            if (command == sendCommand) {
                // The number is checked before the content, so when both are bad only the phone
                // error is shown.
                if (!SmsSender.isValidPhone(phoneField.getString())) {
                    showStatus("发送失败", "输入的电话号码为空或无效");
                    return;
                }

                String content;

                if ((content = contentField.getString()) == null || content.equals("")) {
                    showStatus("发送失败", "发送内容不能为空");
                    return;
                }

                String number = phoneField.getString();
                boolean known = false;

                // history is created on the first send that passes validation, with room for 5
                // numbers.
                if (history == null) {
                    history = new String[5];
                }

                // A number already in history is not stored again; matching is exact string
                // equality.
                for (int index = 0; index < historySize; ++index) {
                    if (history[index].equals(number)) {
                        known = true;
                        break;
                    }
                }

                if (!known) {
                    // Growth goes 5, 10, 15, 20, so the array holds exactly 20 slots when
                    // historySize reaches the limit of 20. From then on the array shifts left by
                    // one, dropping index 0, and the new number goes into slot 19.
                    if (historySize == historyLimit) {
                        // drop the oldest number to make room
                        System.arraycopy(history, 1, history, 0, historyLimit - 1);
                        history[historyLimit - 1] = number;
                    } else {
                        if (historySize == history.length) {
                            String[] grown = new String[historySize + 5];
                            System.arraycopy(history, 0, grown, 0, historySize);
                            history = grown;
                        }

                        history[historySize++] = number;
                    }
                }

                showStatus("信息发送中...", null);
                // sendSms only starts SmsSendThread, which sends on its own thread, and returns at once.
                String result = SmsSender.sendSms(contentField.getString(), phoneField.getString(), null);
                showStatus("信息发送结束", result);
            } else if (command == exitCommand) {
                // Exit only switches the display back to GameContext's instance; the fields keep
                // their text until reset is called.
                Display.getDisplay(midlet).setCurrent(GameContext.getInstance());
            }
        }
    }

    private static void showStatus(String label, String text)
    {
        statusItem.setLabel(label);
        statusItem.setText(text);
    }

    public static void reset()
    {
        // Clears both inputs and the status line but leaves history and the content field's label
        // untouched.
        phoneField.setString("");
        contentField.setString("");
        statusItem.setLabel(null);
        statusItem.setText(null);
    }
}
