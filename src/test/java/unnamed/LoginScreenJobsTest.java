/*
 * Runs the login screen's jobs on the real canvas and forms before any request: menu navigation by
 * stage number, the account form, validation messages, saving of account, password, network mode
 * and cache level, and the defaults that apply without a JAD. All tests share one phone started in
 * @BeforeClass, so each first returns to the main menu through openFromMenu. Field texts and
 * TextTable entries carry over between tests, so each sets what it relies on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.expectStage;

import java.net.URLDecoder;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;
import zalbenix.main.LoginScreen;

/** The login screen's jobs before any request, run on the real canvas and forms (no JAD). */
public class LoginScreenJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Proxy.open(); // a request sent by mistake stays on this machine
        Phone.startToMenu();
    }

    static ItemPanel top() {
        return GameContext.getCurrentScreen().peekPage();
    }

    /** Back to the main menu, then focus one of its items and press fire. */
    static void openFromMenu(int itemId) {
        // At most four presses; a panel that will not close then fails in expectStage instead of
        // looping.
        for (int i = 0; i < 4 && top().stage != 1; i++) {
            Phone.press("SOFT2");
        }
        expectStage(1);
        top().focusById(itemId);
        Phone.press("SELECT");
    }

    static TextItem item(int id) {
        return (TextItem) top().getItemById(id);
    }

    @Test
    public void menuOpensEachPanelAndTheRightSoftKeyReturns() {
        // Menu item 2 opens the login panel (stage 2); from the menu, DOWN then SELECT reaches
        // register (3), help (5) and about (7) in turn.
        openFromMenu(2);
        expectStage(2);
        Phone.press("SOFT2");
        expectStage(1);
        Phone.press("DOWN");
        Phone.press("SELECT");
        expectStage(3);
        Phone.press("SOFT2");
        expectStage(2); // back from register goes to the login panel
        Phone.press("SOFT2");
        expectStage(1);
        Phone.press("DOWN");
        Phone.press("SELECT");
        expectStage(5);
        // Records item 1's y so the check below can see the help text scroll up after DOWN.
        int y = top().getItemById(1).y;
        Phone.press("DOWN");
        assertTrue("help scrolls", Phone.waitFor(() -> top().getItemById(1).y < y, 2000));
        Phone.press("SOFT2");
        expectStage(1);
        Phone.press("DOWN");
        Phone.press("SELECT");
        expectStage(7);
        assertTrue(((TextElement) top().getItemById(1)).getLabel().contains("版本号：" + ClientSetup.version));
        Phone.press("SOFT2");
        expectStage(1);
    }

    @Test
    public void accountFormWritesBothFieldsAndCancelKeepsThem() {
        openFromMenu(2);
        expectStage(2);
        top().focusById(1);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof AccountForm, 2000));
        Form form = (Form) Phone.current();
        // Masking with PASSWORD checks that the flag is set on the second field, whatever other
        // constraints it has.
        assertEquals("password masked", TextField.PASSWORD, ((TextField) form.get(1)).getConstraints() & TextField.PASSWORD);
        ((TextField) form.get(0)).setString("a b");
        ((TextField) form.get(1)).setString("pw");
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Phone.current() == GameContext.getInstance(), 2000));
        // The space typed in the form is kept as the token "[#SPACE]" in the item's text.
        assertEquals("a[#SPACE]b", item(1).getText());
        assertEquals("pw", item(3).getText());

        top().focusById(3);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof AccountForm, 2000));
        ((TextField) form.get(0)).setString("other");
        // Cancel must leave both items as the first OK saved them.
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Phone.current() == GameContext.getInstance(), 2000));
        assertEquals("a[#SPACE]b", item(1).getText());
        assertEquals("pw", item(3).getText());
    }

    @Test
    public void theAccountHeaderDecodesToTheAccountName() throws Exception {
        String account = "李雷.lee";
        // urlEncode's output must decode back through URLDecoder with UTF-8, Chinese characters
        // and the dot included.
        assertEquals(account, URLDecoder.decode(StreamConnection.urlEncode(account), "UTF-8"));
    }

    @Test
    public void emptyFieldsShowTheirMessageAndSendNothing() {
        openFromMenu(2);
        expectStage(2);
        // With both fields empty the account message comes first, in TextTable slot 1; once the
        // account is filled the password message replaces it.
        item(1).setText("");
        item(3).setText("");
        top().focusById(5);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> TextTable.get(1).endsWith("账号不能为空"), 2000));
        item(1).setText("acc");
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> TextTable.get(1).endsWith("密码不能为空"), 2000));

        openFromMenu(3);
        expectStage(3);
        item(1).setText("");
        // Item 6 submits on the register panel, whose messages go to slot 2.
        top().focusById(6);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> TextTable.get(2).endsWith("账号不能为空"), 2000));
        // Staying on LoginScreen with no active connection shows that nothing was sent.
        assertTrue(GameContext.getCurrentScreen() instanceof LoginScreen);
        assertFalse(ConnectionThread.isActive());
    }

    @Test
    public void registerRejectsEachBadFieldBeforeAnyRequest() {
        openFromMenu(3);
        expectStage(3);
        String[][] cases = {{"a[#SPACE]b", "p", "不能包含特殊字符"}, {"a", "", "密码不能为空"}, {"a", "p[#SPACE]q", "不能包含特殊字符"}};
        for (String[] c : cases) {
            // Clearing slot 2 each round keeps endsWith from matching the previous case's message.
            TextTable.put(2, "");
            synchronized (GameContext.renderer) {
                item(1).setText(c[0]);
                item(3).setText(c[1]);
                // The action runs under the renderer lock; the cases expect a space token in
                // either field, or an empty password, to be refused.
                ActionHandler.handleAction(0x1000009);
            }
            assertTrue(c[0] + "/" + c[1], TextTable.get(2).endsWith(c[2]));
        }
        assertFalse(ConnectionThread.isActive());
    }

    @Test
    public void action1Of1SavesAccountAndPasswordAndPops() {
        openFromMenu(3);
        expectStage(3);
        synchronized (GameContext.renderer) {
            item(1).setText("acc1");
            item(3).setText("pwd1");
            ActionHandler.handleAction(0x1000001);
        }
        // Records 1 and 2 must decode back to the entered text, and the register panel must be
        // popped to the menu.
        assertEquals("acc1", ConnectionThread.decodeString(RecordStorage.readSwordRecord(RecordStorage.findSwordRecord(1))));
        assertEquals("pwd1", ConnectionThread.decodeString(RecordStorage.readSwordRecord(RecordStorage.findSwordRecord(2))));
        assertEquals(1, top().stage);
    }

    @Test
    public void networkModeIsSavedAndLabelled() {
        openFromMenu(2);
        expectStage(2);
        top().focusById(7);
        Phone.press("SELECT");
        // On stage 4, item 1 selects mode 1 and the next item mode 2; each is saved and labelled
        // in TextTable slot 3.
        expectStage(4);
        top().focusById(1);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> ConnectionThread.getNetMode() == 1, 2000));
        assertEquals(1, RecordStorage.loadNetMode());
        assertTrue(TextTable.get(3).endsWith("代理模式"));
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> ConnectionThread.getNetMode() == 2, 2000));
        assertEquals(2, RecordStorage.loadNetMode());
        assertTrue(TextTable.get(3).endsWith("直连模式"));
        Phone.press("SOFT2");
        expectStage(2);
    }

    @Test
    public void eachCachePlanIsSavedAndLabelled() {
        openFromMenu(2);
        expectStage(2);
        top().focusById(8);
        Phone.press("SELECT");
        expectStage(8);
        int[] levels = {0, 25, 50, 75, 100};
        String[] labels = {"[不缓存]", "[少量缓存]", "[中量缓存]", "[大量缓存]", "[全部缓存]"};
        // Item i + 1 maps to levels[i]; each selection must be stored and labelled in slot 4.
        for (int i = 4; i >= 0; i--) {
            top().focusById(i + 1);
            Phone.press("SELECT");
            int level = levels[i];
            assertTrue(labels[i], Phone.waitFor(() -> RecordStorage.loadCacheLevel() == level, 2000));
            assertTrue(TextTable.get(4).endsWith(labels[i]));
        }
    }

    @Test
    public void withoutAJadTheEmulatorDefaultsApply() {
        assertTrue(ClientSetup.trialMode);
        // Key table entry 10 keeps -7, the code the JAD-configured client does not take as its
        // right soft key.
        assertEquals(-7, ClientSetup.keyTable[10]);
        assertTrue(ClientSetup.keypadEnabled);
        assertEquals(240, ClientSetup.viewWidth);
        assertEquals(320, ClientSetup.viewHeight);
        assertEquals("1.1.0", ClientSetup.version);
        assertEquals("emulator", ClientSetup.channel);
        assertSame(null, ClientSetup.infoUrl);
    }
}
