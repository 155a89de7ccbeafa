package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Chat;
import standin.GameServer;
import standin.World;
import zalbenix.main.ActionHandler;
import zalbenix.main.GameScreen;
import zalbenix.main.ScreenStack;

/**
 * The chat, tip, quick-option menu and SMS jobs, in the game world of the stand-in. The ticker job
 * runs first, while the ticker sent on entering the world is still up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobsTest {
    /**
     * Shared by every test: the world is entered once, and each test relies on the screen the
     * previous one left.
     */
    private static GameServer server;

    @BeforeClass
    public static void enter() throws Exception {
        server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "alice", "pw"));
    }

    /** Each job starts on the map. */
    @Before
    public void onTheMap() {
        // The previous test may end on a form; the map is only reachable once the game canvas is
        // current again.
        assertTrue(Phone.waitFor(() -> Phone.current() == GameContext.getInstance(), 3000));
        // The page stack is changed under the renderer lock, so no frame draws it mid-change.
        synchronized (GameContext.renderer) {
            screen().popUntil(World.MAP_STAGE);
        }
    }

    @Test
    public void chatMessageIsSentEchoedToTheHudAndTheLogScrolls() {
        Phone.press("ASTERISK"); // command 11: the slot-7 chat panel
        ItemPanel form = BattleRegistry.find(Chat.FORM);
        assertTrue(Phone.waitFor(() -> screen().peekPage() == form, 3000));
        StandIn.select(1); // the text field, 5/1
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof TextInputForm, 3000));
        ((TextInputForm) Phone.current()).setText("hi there");
        Phone.press("SOFT2"); // 确定
        // Spaces are stored as [#SPACE] in the field.
        assertTrue(Phone.waitFor(() -> "hi[#SPACE]there".equals(((TextItem) form.getItemById(1)).getText()), 3000));

        // The chat lines are locked while changed, since the server's thread also reads them.
        synchronized (server.world.chat) {
            server.world.chat.lines.add("bob：hello"); // another player spoke first
        }
        StandIn.select(2); // 发送
        ChatScreen hud = (ChatScreen) BattleRegistry.find(screen().getValue(2));
        // Two lines: bob's, then ours.
        assertTrue(Phone.waitFor(() -> hud.getItemCount() == 2, 5000));
        // The sent text carries a trailing space after the [#SPACE]-encoded words.
        assertEquals("hi[#SPACE]there ", server.last.get("3001").args);
        TextItem newest = (TextItem) hud.getItems()[1];
        assertTrue(newest.getText().endsWith("alice：{CFFFFFF}hi[#SPACE]there"));
        // Newer lines sit higher: a smaller y.
        assertTrue(newest.y < hud.getItems()[0].y);
        assertTrue(ChatScreen.hasMessages());
        assertTrue(Phone.waitFor(() -> "".equals(((TextItem) form.getItemById(1)).getText()), 3000));
        // Keys are only taken again once the send's reply is in.
        idle();

        StandIn.select(3); // 记录: the HUD panel as the chat log page
        assertTrue(Phone.waitFor(() -> screen().peekPage() == hud, 3000));
        assertEquals(0, Phone.field(hud, "selectedIndex"));
        key("UP"); // newer
        assertEquals(1, Phone.field(hud, "selectedIndex"));
        key("DOWN"); // older
        assertEquals(0, Phone.field(hud, "selectedIndex"));
        key("DOWN"); // wraps to the newest
        assertEquals(1, Phone.field(hud, "selectedIndex"));
    }

    @Test
    public void pickersInsertAnItemAndAPlayerLink() {
        Phone.press("ASTERISK");
        assertTrue(Phone.waitFor(() -> screen().topPageId() == Chat.FORM, 3000));
        StandIn.select(1);
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof TextInputForm, 3000));
        TextInputForm input = (TextInputForm) Phone.current();
        input.setText("look ");
        pickFromMenu(1, Chat.ITEMS); // 物品
        StandIn.select(2); // 草药, 5/3
        assertTrue(Phone.waitFor(() -> Phone.current() == input, 3000));
        pickFromMenu(2, Chat.PLAYERS); // 玩家
        StandIn.select(1); // alice, 5/4
        assertTrue(Phone.waitFor(() -> Phone.current() == input, 3000));
        assertEquals("look [#2][!1]", input.getText());
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> screen().topPageId() == Chat.FORM, 3000));
    }

    /**
     * The name sorts first under NAME_ASCENDING, so the ticker from entering the world is still
     * current.
     */
    @Test
    public void aTickerScrollsAndATipShowsThenGoes() {
        assertTrue(TextTable.get(1).contains("公告"));
        assertEquals(TextTable.get(1), Phone.field(ChatScreen.class, "currentText"));
        // A negative textScroll means the ticker has started moving left; 8 s allows for a slow
        // start.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.field(ChatScreen.class, "textScroll") < 0, 8000));

        ChatScreen tips = (ChatScreen) BattleRegistry.find(screen().getValue(13));
        ActionHandler.handleAction(Chat.SET_SIGN); // what the signature form's button does: the reply is a tip
        assertTrue(Phone.waitFor(() -> tips.getItemCount() == 1 && ChatScreen.hasMessages(), 5000));
        assertTrue(((TextItem) tips.getItems()[0]).getText().contains("系统"));
        // ChatTest shows the oldest message goes after six seconds; 14 s leaves room for a late
        // tick.
        assertTrue(Phone.waitFor(() -> !ChatScreen.hasMessages(), 14000));
    }

    @Test
    public void quickMenuPagesAndClosesWithKeysAndTouch() {
        OptionMenu menu = openMenu();
        assertEquals("{CFFFFFF}聊天", ((TextItem) menu.focusItem).getText());
        key("DOWN");
        key("DOWN");
        // Two DOWNs from 聊天 reach the third entry.
        Phone.press("SELECT"); // 下一页 (-1)
        assertTrue(Phone.waitFor(() -> label(menu, 0).endsWith("个性签名"), 3000));
        GameItem back = menu.getItemById(2);
        // Item coordinates are relative to the menu, so its origin is added; +10/+5 lands inside
        // the item.
        Phone.tap(menu.originX + back.x + 10, menu.originY + back.y + 5); // 上一页 (page 0)
        // Back on page 0 there are three entries again.
        assertTrue(Phone.waitFor(() -> label(menu, 0).endsWith("聊天") && menu.getItemCount() == 3, 3000));
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> screen().peekPage() == GameScreen.getMapPage(), 3000));
    }

    @Test
    public void signatureFormFieldIsEditedInTheTextBox() {
        OptionMenu menu = openMenu();
        key("DOWN");
        key("DOWN");
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> label(menu, 0).endsWith("个性签名"), 3000));
        Phone.press("SELECT"); // 个性签名: pushes the signature form (action value - 100)
        ItemPanel sign = BattleRegistry.find(Chat.SIGN);
        assertTrue(Phone.waitFor(() -> screen().peekPage() == sign, 3000));
        StandIn.select(1); // 1/5
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof InputTextBox, 3000));
        ((InputTextBox) Phone.current()).setString("brave hero");
        Phone.press("SOFT1"); // 确定
        assertTrue(Phone.waitFor(() -> "brave[#SPACE]hero".equals(((TextItem) sign.getItemById(1)).getText()), 3000));
    }

    @Test
    public void smsIsSentOnlyWithAValidNumberAndContent() {
        openMenu();
        key("DOWN");
        Phone.press("SELECT"); // 发送短信, 1/12
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof ContactForm, 3000));
        Form form = (Form) Phone.current();
        // A sent SMS shows only as a line on System.out; the finally puts the old stream back even
        // if an assertion fails.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(send(form, "555", "hi", "发送失败", "输入的电话号码为空或无效"));
            assertTrue(send(form, "13800138000", "", "发送失败", "发送内容不能为空"));
            // Nothing printed: neither rejected attempt reached the send.
            assertEquals("", printed.toString());
            // With null, any status text passes; only the label is checked.
            assertTrue(send(form, "13800138000", "see you", "信息发送结束", null));
            assertTrue(Phone.waitFor(() -> printed.toString().contains("SMS to sms://13800138000: see you"), 3000));
        } finally {
            System.setOut(out);
        }
        Phone.press("SOFT1"); // 退出
    }

    private static ScreenStack screen() {
        return GameContext.getCurrentScreen();
    }

    /** The right soft key on the map asks the stand-in for the menu (3002), which opens it. */
    private static OptionMenu openMenu() {
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> screen().peekPage() instanceof OptionMenu
                && screen().peekPage().getItemCount() == 3 && screen().peekPage().focusItem != null, 5000));
        idle();
        return (OptionMenu) screen().peekPage();
    }

    /**
     * Presses and at once releases a direction key. The code repeats a direction key while it is
     * held, every 200 ms; Phone.press holds it 50 ms, which a loaded machine can stretch to a repeat.
     */
    private static void key(String name) {
        Phone.button(name, true);
        Phone.button(name, false);
        Phone.sleep(150);
    }

    /** The screen takes keys again once the sent action's reply is in (the next tick ends the pause). */
    private static void idle() {
        assertTrue(Phone.waitFor(() -> !ConnectionThread.isActive(), 5000));
        Phone.sleep(200);
    }

    private static String label(ItemPanel panel, int id) {
        GameItem item = panel.getItemById(id);
        // A missing item reads as "", so waitFor keeps polling instead of throwing.
        return item == null ? "" : ((TextItem) item).getText();
    }

    /** Picks the form's menu command at that place (0 返回, 1 物品, 2 玩家); the picker is pushed. */
    private static void pickFromMenu(int place, int picker) {
        Phone.press("SOFT1");
        for (int i = 0; i < place; i++) {
            key("DOWN");
        }
        Phone.press("SELECT");
        // The picker is a page on the game canvas, so the text form must have given way to it.
        assertTrue(Phone.waitFor(() -> screen().topPageId() == picker && Phone.current() == GameContext.getInstance(),
                3000));
    }

    /**
     * Fills the SMS form's number and content, presses 确定; true once the status shows the label and
     * the text (any text for null).
     */
    private static boolean send(Form form, String number, String content, String label, String text) {
        ((TextField) form.get(1)).setString(number);
        ((TextField) form.get(2)).setString(content);
        // SOFT2 is 确定 on the SMS form.
        Phone.press("SOFT2");
        StringItem status = (StringItem) form.get(0);
        return Phone.waitFor(() -> label.equals(status.getLabel())
                && (text == null || text.equals(status.getText())), 3000);
    }
}
