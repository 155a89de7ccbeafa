package zalbenix.main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.SpriteAnimation;
import unnamed.BattleRegistry;
import unnamed.ConnectionThread;
import unnamed.GameContext;
import unnamed.GameItem;
import unnamed.IdTable;
import unnamed.ImageCache;
import unnamed.ImageItem;
import unnamed.ItemPanel;
import unnamed.ItemTable;
import unnamed.RecordStorage;
import unnamed.SpriteRegistry;
import unnamed.TextTable;
import unnamed.ToggleItem;

public final class LoginScreen extends ScreenStack {
	private static SpriteAnimation cloudFront = null;
	private static SpriteAnimation cloudMiddle = null;
	private static SpriteAnimation cloudBack = null;
	private static short cloudX = 0;
	private static short cloudY = 0;
	private static long lastFrameTime = 0L;
	private boolean cloudsEnabled = true;
	private static Image splashImage = null;
	private static int splashDuration = 2000;
	private static long splashStartTime = 0L;

	protected LoginScreen(GameContext ctx) {
		super(ctx);
		LoginScreen.loadResources();
		ClientSetup.loadLogo();
		ImageCache.loadResourceImage((short) 6, 112, 90, "/res/font.png");
		ImageCache.loadResourceImage((short) 7, 84, 21, "/res/button.png");
		ImageCache.loadResourceImage((short) 8, 100, 21, "/res/button_long.png");
		ImageCache.loadResourceImage((short) 9, 240, 320, "/res/back.png");
		ImageCache.loadResourceImage((short) 11, 61, 12, "/res/ol.png");
		ImageCache.loadResourceImage((short) 12, 240, 28, "/res/border_top.png");
		ImageCache.loadResourceImage((short) 13, 90, 20, "/res/button2.png");
		ImageCache.loadResourceImage((short) 18, 100, 21, "/res/nothing.png");
		ImageCache.loadResourceImage((short) 19, 140, 8, "/res/rt.png");
		ImageCache.loadResourceImage((short) 20, 240, 7, "/res/dialog_bb.png");
		ImageCache.loadResourceImage((short) 21, 3, 320, "/res/dialog_bl.png");
		ImageCache.loadResourceImage((short) 23, 28, 69, "/res/fengyun.png");
		short charWidth = (short) ClientSetup.cjkCharWidth;
		short fontHeight = (short) ClientSetup.fontHeight;
		SpriteRegistry.addSprite(17, (short) 7, 0, 0, 84, 21);
		SpriteRegistry.addSprite(18, (short) 8, 0, 0, 100, 21);
		SpriteRegistry.addSprite(19, (short) 6, 1, 0, 55, 13);
		SpriteRegistry.addSprite(25, (short) 6, 57, 0, 55, 13);
		SpriteRegistry.addSprite(20, (short) 6, 1, 16, 55, 13);
		SpriteRegistry.addSprite(26, (short) 6, 57, 16, 55, 13);
		SpriteRegistry.addSprite(22, (short) 6, 1, 46, 55, 13);
		SpriteRegistry.addSprite(28, (short) 6, 57, 46, 55, 13);
		SpriteRegistry.addSprite(23, (short) 6, 10, 61, 36, 13);
		SpriteRegistry.addSprite(29, (short) 6, 66, 61, 36, 13);
		SpriteRegistry.addSprite(24, (short) 6, 1, 76, 55, 13);
		SpriteRegistry.addSprite(30, (short) 6, 57, 76, 55, 13);
		SpriteRegistry.addSprite(31, (short) 9, 0, 0, 240, 320);
		SpriteRegistry.addSprite(34, (short) 12, 0, 0, 240, 28);
		SpriteRegistry.addSprite(35, (short) 13, 0, 0, 90, 20);
		SpriteRegistry.addSprite(33, (short) 11, 0, 0, 61, 12);
		SpriteRegistry.addSprite(40, (short) 18, 0, 0, 100, 21);
		SpriteRegistry.addSprite(41, (short) 19, 0, 0, 140, 8);
		SpriteRegistry.addSprite(42, (short) 20, 0, 0, 240, 7);
		SpriteRegistry.addSprite(43, (short) 21, 0, 0, 3, 320);
		SpriteRegistry.addSprite(48, (short) 23, 0, 0, 28, 69);
		IdTable.add((short) 6, new short[][]{{98, 20, 2, 0, 18, 0, 0, 25, 20, 4}}, (byte) -1, false, (short) 98,
				(short) 20);
		IdTable.add((short) 7, new short[][]{{98, 20, 2, 0, 18, 0, 0, 26, 20, 4}}, (byte) -1, false, (short) 98,
				(short) 20);
		IdTable.add((short) 9, new short[][]{{98, 20, 2, 0, 18, 0, 0, 28, 20, 4}}, (byte) -1, false, (short) 98,
				(short) 20);
		IdTable.add((short) 10, new short[][]{{98, 20, 2, 0, 18, 0, 0, 29, 29, 4}}, (byte) -1, false, (short) 98,
				(short) 20);
		IdTable.add((short) 11, new short[][]{{98, 20, 2, 0, 18, 0, 0, 30, 20, 4}}, (byte) -1, false, (short) 98,
				(short) 20);
		String netModeName = "直接模式";
		switch (ConnectionThread.getNetMode()) {
		case 0:
			break;
		case 1:
			netModeName = "代理模式";
		}

		TextTable.put('\u0003', "{C654A4C}" + netModeName);
		ItemTable.addEntry((short) 98, ClientSetup.viewWidth, ClientSetup.viewHeight, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (short) -1, (short) -1, (short) -1, (short) -1, (short) -1, -1);
		ItemPanel mainMenu = new ItemPanel(this, 1, (short) 98, (short) 0, (short) 0);
		mainMenu.addImageLinkItem(
				(short) 21, (short) 173, (short) 84, (short) 21, (short) -4, 17);
		mainMenu.addImageLinkItem(
				(short) 35, (short) 177, (short) 55, (short) 13, (short) -3, 20);
		int loginAction = 2;
		if (ClientSetup.loginWay != 0) {
			loginAction = 9;
		}

		mainMenu.addAssetButtonItem((short) 13, (short) 173, (short) 100, (short) 21, (short) 2, 7, 40,
				33554432 | 65536 | loginAction, null);
		mainMenu.addImageLinkItem((short) 21, (short) 196, (short) 84, (short) 21, (short) -6, 17);
		mainMenu.addImageLinkItem(
				(short) 35, (short) 200, (short) 55, (short) 13, (short) -5, 19);
		mainMenu.addAssetButtonItem((short) 13, (short) 196, (short) 100, (short) 21, (short) 3, 6, 40, 33554435,
				null);
		mainMenu.addImageLinkItem((short) 21, (short) 219, (short) 84, (short) 21, (short) -8, 17);
		mainMenu.addImageLinkItem(
				(short) 35, (short) 223, (short) 55, (short) 13, (short) -7, 22);
		mainMenu.addAssetButtonItem((short) 13, (short) 219, (short) 100, (short) 21, (short) 4, 9, 40, 33619973,
				null);
		mainMenu.addImageLinkItem((short) 21, (short) 242, (short) 84, (short) 21, (short) -10, 17);
		mainMenu.addImageLinkItem(
				(short) 45, (short) 246, (short) 55, (short) 13, (short) -9, 23);
		mainMenu.addAssetButtonItem((short) 13, (short) 242, (short) 100, (short) 21, (short) 5, 10, 40, 33619975,
				null);
		mainMenu.addImageLinkItem((short) 21, (short) 265, (short) 84, (short) 21, (short) -12, 17);
		mainMenu.addImageLinkItem(
				(short) 35, (short) 269, (short) 55, (short) 13, (short) -11, 24);
		mainMenu.addAssetButtonItem((short) 13, (short) 265, (short) 98, (short) 21, (short) 6, 11, 40, 16777223,
				null);
		mainMenu.addImageLinkItem((short) 48, (short) 300, (short) 140, (short) 8, (short) -16, 41);
		mainMenu.addImageLinkItem((short) 1, (short) 25, (short) 138, (short) 115, (short) -14, 32);
		mainMenu.addImageLinkItem((short) 62, (short) 142, (short) 61, (short) 12, (short) -15, 33);
		mainMenu.addImageLinkItem((short) 205, (short) 5, (short) 28, (short) 69, (short) -17, 48);
		mainMenu.focusById(2);
		mainMenu.setBackAction(-1);
		ItemTable.addEntry((short) 99, ClientSetup.viewWidth, (short) (ClientSetup.viewHeight - 24),
				(byte) 3, (byte) 28, (byte) 3, (byte) 7, (short) 43, (short) 34, (short) 43,
				(short) 42, (short) -1, 6936306);
		ItemPanel loginPanel = new ItemPanel(this, 2, (short) 99, (short) 0, (short) 0);
		String[] loginTitle = new String[]{"{C37FFFF}登录游戏"};
		int[] loginTitleOffset = new int[]{0
				| (240 - ClientSetup.font.stringWidth("登录游戏")) / 2 << 16
				| (28 - fontHeight) / 2};
		loginPanel.setLabels(loginTitle, loginTitleOffset);
		TextTable.put((char) 1, "");
		loginPanel.addTableTextItem(
				(short) 20, (short) 12, (short) 200, (short) 20, (short) -29, 1);
		loginPanel.addRectItem((short) 10, (short) 9, (short) 214, (short) 248, (short) -30, 4306657, (byte) 1);
		short textOffsetY = (short) ((20 - fontHeight) / 2);
		short buttonTextOffsetX = (short) ((90 - (charWidth << 2)) / 2);
		if (textOffsetY < 0) {
			textOffsetY = 0;
		}

		loginPanel.addTextItem((short) 20, (short) 35, (short) ((charWidth << 1) + 2), fontHeight,
				(short) -6, "{CF9F7C9}账号");
		loginPanel.addTextItem((short) 20, (short) 63, (short) ((charWidth << 1) + 2), fontHeight,
				(short) -7, "{CF9F7C9}密码");
		loginPanel.addRectItem((short) 80, (short) 31, (short) 122, (short) 23, (short) -8, 1736844, (byte) 0);
		loginPanel.addRectItem((short) 81, (short) 32, (short) 120, (short) 21, (short) -9, 6027247, (byte) 0);
		loginPanel.addRectItem((short) 82, (short) 33, (short) 118, (short) 19, (short) -10, 1736844, (byte) 1);
		loginPanel.addTextItem((short) 87, (short) (textOffsetY + 33), (short) 113, (short) 19,
				(short) -11, ConnectionThread.getAccount());
		loginPanel.addLinkItem((short) 82, (short) 33, (short) 118, (short) 19, (short) 1,
				ConnectionThread.getAccount(), 16777235, "{C003333}输入账号");
		loginPanel.addRectItem((short) 80, (short) 59, (short) 122, (short) 23, (short) -12, 1736844, (byte) 0);
		loginPanel.addRectItem((short) 81, (short) 60, (short) 120, (short) 21, (short) -13, 6027247, (byte) 0);
		loginPanel.addRectItem((short) 82, (short) 61, (short) 118, (short) 19, (short) -14, 1736844, (byte) 1);
		loginPanel.addTextItem((short) 87, (short) (textOffsetY + 61), (short) 113, (short) 19,
				(short) -15, ConnectionThread.getPassword());
		loginPanel.addLinkItem((short) 82, (short) 61, (short) 118, (short) 19, (short) 3,
				ConnectionThread.getPassword(), 16777235, "{C003333}输入密码");
		ImageCache.loadResourceImage((short) 30, 24, 12, "/res/mark.png");
		SpriteRegistry.addSprite('\u0032', (short) 30, 0, 0, 12, 12);
		SpriteRegistry.addSprite('\u0033', (short) 30, 12, 0, 12, 12);
		short markWidth = SpriteRegistry.getSpriteWidth('\u0032');
		loginPanel.addToggleItem((short) 20, (short) 88, (short) 181, (short) 21,
				(short) 9, "{C003333}记住账号", "{CF9F7C9}存储账号", (short) 61, (short) 3, 51,
				(short) (61 - markWidth - 5), (short) 4, 50, (short) (61 - markWidth - 5), (short) 4);
		if (!"".equals(ConnectionThread.getAccount()) && !"".equals(ConnectionThread.getPassword())) {
			((ToggleItem) loginPanel.getItemById(9)).setChecked(true);
		}

		loginPanel.addImageLinkItem((short) 20, (short) 124, (short) 90, (short) 20, (short) -17,
				35);
		loginPanel.addTextItem((short) (buttonTextOffsetX + 20), (short) (textOffsetY + 124), (short) ((charWidth << 2)
				+ 4), fontHeight, (short) -16, "{C654A4C}用户登录");
		loginPanel.addLinkItem((short) 20, (short) 124, (short) 60, (short) 18, (short) 5, "",
				16777218, "{C003333}登录游戏");
		loginPanel.addImageLinkItem((short) 20, (short) 145, (short) 90, (short) 20, (short) -19,
				35);
		loginPanel.addTextItem((short) (buttonTextOffsetX + 20), (short) (textOffsetY + 145), (short) ((charWidth << 2)
				+ 4), fontHeight, (short) -18, "{C654A4C}联网方式");
		loginPanel.addLinkItem((short) 20, (short) 145, (short) 90, (short) 20, (short) 7, "",
				33554436, "{C003333}选择联网方式");
		loginPanel.addImageLinkItem((short) 130, (short) 124, (short) 90, (short) 20,
				(short) -21, 35);
		loginPanel.addTextItem((short) (buttonTextOffsetX + 130), (short) (textOffsetY + 124), (short) ((charWidth << 2)
				+ 4), fontHeight, (short) -20, "{C654A4C}用户注册");
		loginPanel.addLinkItem((short) 130, (short) 124, (short) 90, (short) 20, (short) 6, "",
				33554435, "{C003333}注册账号");
		loginPanel.addImageLinkItem((short) 130, (short) 145, (short) 90, (short) 20, (short) -23,
				35);
		loginPanel.addTextItem((short) (buttonTextOffsetX + 130), (short) (textOffsetY + 145), (short) ((charWidth << 2)
				+ 4), fontHeight, (short) -22, "{C654A4C}节省流量");
		loginPanel.addLinkItem((short) 130, (short) 145, (short) 90, (short) 20, (short) 8, "",
				33554440, "{C003333}节省流量方案");
		loginPanel.addTextItem((short) 38, (short) 220, (short) 189, (short) 20,
				(short) -26, "{C654A4C}联网方式:");
		loginPanel.addTableTextItem((short) 110, (short) 220, (short) 189, (short) 20,
				(short) -27, 3);
		loginPanel.setBackAction(33554432 | loginPanel.stage << 16 | 1);
		loginPanel.setActive(true);
		ItemPanel registerPanel = new ItemPanel(this, 3, (short) 99, (short) 0, (short) 0);
		String[] registerTitle = new String[]{"{C37FFFF}账号注册"};
		int[] registerTitleOffset = new int[]{0
				| (240 - ClientSetup.font.stringWidth("账号注册")) / 2 << 16
				| (28 - fontHeight) / 2};
		registerPanel.setLabels(registerTitle, registerTitleOffset);
		TextTable.put('\u0002', "");
		registerPanel.addTableTextItem((short) 20, (short) 12, (short) 200, (short) 20,
				(short) -21, 2);
		registerPanel.addRectItem((short) 10, (short) 9, (short) 214, (short) 248, (short) -30, 4306657, (byte) 1);
		registerPanel.addTextItem((short) 20, (short) 35, (short) (charWidth * 3 + 3), fontHeight,
				(short) -6, "{CF9F7C9}账号");
		registerPanel.addTextItem((short) 20, (short) 63, (short) (charWidth * 3 + 3), fontHeight,
				(short) -7, "{CF9F7C9}密码");
		registerPanel.addRectItem((short) 80, (short) 31, (short) 122, (short) 23, (short) -9, 1736844, (byte) 0);
		registerPanel.addRectItem((short) 81, (short) 32, (short) 120, (short) 21, (short) -10, 6027247, (byte) 0);
		registerPanel.addRectItem((short) 82, (short) 33, (short) 118, (short) 19, (short) -11, 1736844, (byte) 1);
		registerPanel.addTextItem((short) 87, (short) (textOffsetY + 33), (short) 113, (short) 19,
				(short) -12, "");
		registerPanel.addLinkItem((short) 82, (short) 33, (short) 118, (short) 19, (short) 1, "",
				16777235, "{C003333}输入新账号");
		registerPanel.addRectItem((short) 80, (short) 59, (short) 122, (short) 23, (short) -13, 1736844, (byte) 0);
		registerPanel.addRectItem((short) 81, (short) 60, (short) 120, (short) 21, (short) -14, 6027247, (byte) 0);
		registerPanel.addRectItem((short) 82, (short) 61, (short) 118, (short) 19, (short) -15, 1736844, (byte) 1);
		registerPanel.addTextItem((short) 87, (short) (textOffsetY + 61), (short) 113, (short) 19,
				(short) -16, "");
		registerPanel.addLinkItem((short) 82, (short) 61, (short) 118, (short) 19, (short) 3, "",
				16777235, "{C003333}输入新密码");
		registerPanel.addImageLinkItem((short) 20, (short) 90, (short) 90, (short) 20, (short) -27,
				35);
		registerPanel.addTextItem((short) (buttonTextOffsetX + 20), (short) (textOffsetY + 90), (short) ((charWidth << 2)
				+ 4), fontHeight, (short) -26, "{C654A4C}确认注册");
		registerPanel.addLinkItem((short) 20, (short) 90, (short) 90, (short) 20, (short) 6, "", 16777225,
				"{C003333}点击确认注册");
		registerPanel.setBackAction(33554432 | registerPanel.stage << 16 | 2);
		ItemPanel networkPanel = new ItemPanel(this, 4, (short) 99, (short) 0, (short) 0);
		String[] networkTitle = new String[]{"{C37FFFF}联网方式"};
		int[] networkTitleOffset = new int[]{0
				| (240 - ClientSetup.font.stringWidth("联网方式")) / 2 << 16
				| (28 - fontHeight) / 2};
		networkPanel.setLabels(networkTitle, networkTitleOffset);
		networkPanel.addRectItem((short) 10, (short) 9, (short) 214, (short) 248, (short) -14, 4306657, (byte) 1);
		networkPanel.addTextItem((short) 38, (short) 35, (short) 189, (short) 20,
				(short) -6, "{C654A4C}联网方式:");
		networkPanel.addTableTextItem((short) 58, (short) 63, (short) 189, (short) 20,
				(short) -7, 3);
		int proxyTextWidth = ClientSetup.font.stringWidth("代理模式");
		short proxyTextOffsetX = (short) ((90 - proxyTextWidth) / 2);
		networkPanel.addImageLinkItem((short) 75, (short) 124, (short) 90, (short) 20,
				(short) -9, 35);
		networkPanel.addTextItem((short) (proxyTextOffsetX + 75), (short) (textOffsetY + 124), (short) (proxyTextWidth + 4),
				fontHeight, (short) -8, "{C654A4C}代理模式");
		networkPanel.addLinkItem((short) 75, (short) 124, (short) 90, (short) 20, (short) 1, "", 16777219,
				"{C003333}使用代理模式");
		int directTextWidth = ClientSetup.font.stringWidth("直连模式");
		short directTextOffsetX = (short) ((90 - directTextWidth) / 2);
		networkPanel.addImageLinkItem((short) 75, (short) 145, (short) 90, (short) 20,
				(short) -11, 35);
		networkPanel.addTextItem((short) (directTextOffsetX + 75), (short) (textOffsetY + 145), (short) (directTextWidth + 4),
				fontHeight, (short) -10, "{C654A4C}直连模式");
		networkPanel.addLinkItem((short) 75, (short) 145, (short) 90, (short) 20, (short) 2, "", 16777220,
				"{C003333}直连模式");
		String freeNotice = "本游戏永久免费，游戏产生的流量由移动公司收取";
		int noticeLineLimit = 190 / charWidth;
		int noticeLines = 0;
		int noticeColumn = 0;

		// count wrapped lines to size the text item
		for (int index = 0; index < freeNotice.length(); ++index) {
			if (freeNotice.charAt(index) == '\n') {
				++noticeLines;
			} else if (noticeColumn == noticeLineLimit) {
				++noticeLines;
				noticeColumn = 0;
			} else {
				++noticeColumn;
			}
		}

		++noticeLines;
		networkPanel.addTextItem((short) 15, (short) 170, (short) (ClientSetup.viewWidth - 30),
				(short) (noticeLines * fontHeight), (short) -12, "{CF9F7C9}" + freeNotice);
		ItemPanel helpPanel = new ItemPanel(this, 5, (short) 99, (short) 0, (short) 0);
		String[] helpTitle = new String[]{"{C37FFFF}游戏帮助"};
		int[] helpTitleOffset = new int[]{0
				| (240 - ClientSetup.font.stringWidth("游戏帮助")) / 2 << 16
				| (28 - fontHeight) / 2};
		helpPanel.setLabels(helpTitle, helpTitleOffset);
		String helpText = "{C654A4C}游戏背景\n{CF9F7C9}三百年前，血神子郑隐率领血魔教在修真界掀起了一场腥风血雨，各正教为了除掉这个祸害，倾尽全力，最终在血神峰一战将血神子杀死。但各正教也损失惨重，而且也血魔教仍有余党趁乱逃走，无迹可寻。不过这场风波却改变了以往正强邪弱的格局，造就了三百年后群雄并起、百家争鸣的局面。\n修真之路重在人心。有人争强好胜，有人清心寡欲；有人欲修上乘仙业、位列仙班，有人却乐得散仙的逍遥自在。究竟谁能脱颖而出，独占鳌头？谁能独树一帜，成为一派宗祖？谁能飞升成仙成佛？而又有谁能畅游世间呢？唯有自己才能决定。\n{C654A4C}游戏界面\n{CF9F7C9}方向键和2468数字键：在地图上移动主角或在菜单中移动光标。\n中键：选择目标。\n左键：呼出主菜单。\n右键：呼出快捷菜单。\n#：快速进入聊天界面\n{C654A4C}菜单页面\n{CF9F7C9}方向键和2468数字键：在地图上移动主角或在菜单中移动光标\n中键：大多数为确认键，与左键相同。\n左键：确认键。\n右键：返回键。";
		int pageLineLimit = (ClientSetup.viewWidth - 6) / charWidth;
		int helpLines = 0;
		int helpColumn = 0;

		for (int index = 0; index < helpText.length(); ++index) {
			if (helpText.charAt(index) == '\n') {
				++helpLines;
			} else if (helpColumn == pageLineLimit) {
				++helpLines;
				helpColumn = 0;
			} else {
				++helpColumn;
			}
		}

		++helpLines;
		helpPanel.addTextItem((short) 10, (short) 3, (short) (ClientSetup.viewWidth - 26),
				(short) (helpLines * fontHeight), (short) 1, helpText);
		helpPanel.setBackAction(33554432 | helpPanel.stage << 16 | 1);
		ItemTable.addEntry((short) 100, ClientSetup.viewWidth, (short) 24, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (short) -1, (short) -1, (short) -1, (short) -1, (short) -1, -1);
		ItemPanel bottomBar = new ItemPanel(this, 100, (short) 100, (short) 0, (short) (ClientSetup.viewHeight - 24));
		bottomBar.addImageLinkItem((short) 0, (short) 0, (short) 36, (short) 24, (short) -1,
				37);
		bottomBar.addImageLinkItem(
				(short) 36, (short) 0, (short) 168, (short) 24, (short) -2, 36);
		bottomBar.addImageLinkItem(
				(short) 204, (short) 0, (short) 36, (short) 24, (short) -3, 38);
		bottomBar.addTextItem((short) 42, (short) ((24 - fontHeight) / 2), (short) (ClientSetup.viewWidth
				- 37), (short) 24, (short) 0, "");
		ItemPanel aboutPanel = new ItemPanel(this, 7, (short) 99, (short) 0, (short) 0);
		String[] aboutTitle = new String[]{"{C37FFFF}关于"};
		int[] aboutTitleOffset = new int[]{0
				| (240 - ClientSetup.font.stringWidth("关于")) / 2 << 16
				| (28 - fontHeight) / 2};
		aboutPanel.setLabels(aboutTitle, aboutTitleOffset);
		String aboutText = "版本号：" + ClientSetup.version
				+ "\n版权声明：示例游戏工作室版权所有\n客服电话：555-0100(周一至周五09:00-18:00)\n官方网站：wap.game.example";
		int aboutColumn = 0;
		int aboutLines = 0;

		for (int index = 0; index < aboutText.length(); ++index) {
			if (aboutText.charAt(index) == '\n') {
				++aboutLines;
			} else if (aboutColumn == pageLineLimit) {
				++aboutLines;
				aboutColumn = 0;
			} else {
				++aboutColumn;
			}
		}

		int aboutHeight;
		if ((aboutHeight = aboutLines * fontHeight) < ClientSetup.viewHeight - 24) {
			aboutHeight = ClientSetup.viewHeight - 24 - 8;
		}

		aboutPanel.addTextItem((short) 10, (short) 3, (short) (ClientSetup.viewWidth - 26),
				(short) aboutHeight, (short) 1, "{CF9F7C9}" + aboutText);
		aboutPanel.setBackAction(33554432 | aboutPanel.stage << 16 | 1);
		ItemPanel cachePanel = new ItemPanel(this, 8, (short) 99, (short) 0, (short) 0);
		byte cacheLevel = RecordStorage.loadCacheLevel();
		String cacheName = "[不缓存]";
		switch (cacheLevel) {
		case 25:
			cacheName = "[少量缓存]";
			break;
		case 50:
			cacheName = "[中量缓存]";
			break;
		case 75:
			cacheName = "[大量缓存]";
			break;
		case 100:
			cacheName = "[全部缓存]";
		}

		TextTable.put((char) 4, "{C654A4C}" + cacheName);
		cachePanel.addRectItem((short) 10, (short) 9, (short) 214, (short) 248, (short) -30, 4306657, (byte) 1);
		cachePanel.addTextItem((short) 10, (short) 15, (short) 214, (short) 80,
				(short) -1, "{CF9F7C9}使用节省流量方案可以很大程度节省在游戏中的流量消耗,但会消耗一定的本地空间来缓存数据,当您选择全部缓存时，大概消耗百K空间，首次登录将需要较长的时间");
		cachePanel.addTextItem((short) 10, (short) 100, (short) 214, (short) 20,
				(short) -1, "{CF9F7C9}当前方案:");
		cachePanel.addTableTextItem((short) 100, (short) 100, (short) 214, (short) 20,
				(short) -3, 4);
		cachePanel.addTextItem((short) 10, (short) 120, (short) 214, (short) 20,
				(short) -1, "{CF9F7C9}设置方案:");
		cachePanel.addImageLinkItem(
				(short) 100, (short) 120, (short) 90, (short) 20, (short) -1, 35);
		cachePanel.addLinkItem((short) (100 + (90 - ClientSetup.font.stringWidth("不缓存")) / 2),
				(short) (120 + (20 - fontHeight) / 2), (short) 100, (short) 20, (short) 1, "{C654A4C}不缓存",
				67108864, "不节省流量");
		cachePanel.addImageLinkItem(
				(short) 100, (short) 140, (short) 90, (short) 20, (short) -2, 35);
		cachePanel.addLinkItem((short) (100 + (90 - ClientSetup.font.stringWidth("少量缓存")) / 2),
				(short) (140 + (20 - fontHeight) / 2), (short) 100, (short) 20, (short) 2,
				"{C654A4C}少量缓存", 67108889, "节省较少流量");
		cachePanel.addImageLinkItem(
				(short) 100, (short) 160, (short) 90, (short) 20, (short) -3, 35);
		cachePanel.addLinkItem((short) (100 + (90 - ClientSetup.font.stringWidth("中量缓存")) / 2),
				(short) (160 + (20 - fontHeight) / 2), (short) 100, (short) 20, (short) 3,
				"{C654A4C}中量缓存", 67108914, "节省部分流量");
		cachePanel.addImageLinkItem(
				(short) 100, (short) 180, (short) 90, (short) 20, (short) -4, 35);
		cachePanel.addLinkItem((short) (100 + (90 - ClientSetup.font.stringWidth("大量缓存")) / 2),
				(short) (180 + (20 - fontHeight) / 2), (short) 100, (short) 20, (short) 4,
				"{C654A4C}大量缓存", 67108939, "节省较多流量");
		cachePanel.addImageLinkItem(
				(short) 100, (short) 200, (short) 90, (short) 20, (short) -5, 35);
		cachePanel.addLinkItem((short) (100 + (90 - ClientSetup.font.stringWidth("全部缓存")) / 2),
				(short) (200 + (20 - fontHeight) / 2), (short) 100, (short) 20, (short) 5,
				"{C654A4C}全部缓存", 67108964, "节省大量流量");
		BattleRegistry.register(mainMenu);
		BattleRegistry.register(loginPanel);
		BattleRegistry.register(registerPanel);
		BattleRegistry.register(networkPanel);
		BattleRegistry.register(helpPanel);
		BattleRegistry.register(bottomBar);
		BattleRegistry.register(aboutPanel);
		BattleRegistry.register(cachePanel);
		this.setValue(1, bottomBar.stage);
		this.pushPage(mainMenu);
		LoginScreen.loadResources();
	}

	protected final void onReset() {
		cloudX = -18;
		cloudY = 100;
		lastFrameTime = 0L;
		if (cloudFront != null) {
			cloudFront.clear();
			cloudFront = null;
		}

		if (cloudMiddle != null) {
			cloudMiddle.clear();
			cloudMiddle = null;
		}

		if (cloudBack != null) {
			cloudBack.clear();
			cloudBack = null;
		}

	}

	private static void loadResources() {
		ImageCache.loadResourceImage((short) 1, 96, 18, "/res/agr.png");
		SpriteRegistry.addSprite('\u0001', (short) 1, 0, 0, 32, 18);
		SpriteRegistry.addSprite('\u0002', (short) 1, 32, 0, 32, 18);
		SpriteRegistry.addSprite('\u0003', (short) 1, 64, 0, 32, 18);
		IdTable.add((short) 1,
				new short[][]{{32, 18, 1, 0, 1, 0, 0}, {32, 18, 1, 0, 2, 0, 0}, {32, 18, 1, 0, 3, 0, 0}},
				(byte) -1, false, (short) 32, (short) 18);
		IdTable.add((short) 2,
				new short[][]{{32, 18, 1, 0, 2, 0, 0}, {32, 18, 1, 0, 3, 0, 0}, {32, 18, 1, 0, 1, 0, 0}},
				(byte) -1, false, (short) 32, (short) 18);
		IdTable.add((short) 3,
				new short[][]{{32, 18, 1, 0, 3, 0, 0}, {32, 18, 1, 0, 1, 0, 0}, {32, 18, 1, 0, 2, 0, 0}},
				(byte) -1, false, (short) 32, (short) 18);
		cloudFront = IdTable.getRecord((short) 1);
		cloudMiddle = IdTable.getRecord((short) 2);
		cloudBack = IdTable.getRecord((short) 3);
		cloudFront.setFrameInterval(560);
		cloudMiddle.setFrameInterval(560);
		cloudBack.setFrameInterval(560);
		cloudX = -36;
		cloudY = (short) (ClientSetup.halfHeight / 2);
		if (ClientSetup.logoPath != null && !ClientSetup.logoPath.equals("null")
				&& !ClientSetup.logoPath.equals("")) {
			try {
				splashImage = Image.createImage(ClientSetup.logoPath);
			} catch (IOException exception) {
				exception.printStackTrace();
			}

		}
	}

	public final void tick() {
		ItemPanel mainPage;
		if (splashImage == null
				|| splashStartTime != 0L && System.currentTimeMillis() - splashStartTime >= splashDuration) {
			if (cloudsEnabled
					&& System.currentTimeMillis() - lastFrameTime >= 160L) {
				if (cloudX > ClientSetup.viewWidth || cloudY + 36 < 0) {
					cloudX = -36;
					cloudY = ClientSetup.halfHeight;
				}

				if (cloudFront != null) {
					cloudFront.update();
				}

				if (cloudMiddle != null) {
					cloudMiddle.update();
				}

				if (cloudBack != null) {
					cloudBack.update();
				}

				cloudX = (short) (cloudX + 2);
				cloudY = (short) (cloudY - 1);
				lastFrameTime = System.currentTimeMillis();
			}

			if (pageCount > 0) {
				for (int index = activeIndex; index < pageCount; ++index) {
					pages[index].updateItems();
				}
			}

			if ((mainPage = getMainPage()) != null && currentPage != null) {
				if (currentPage.leftKeyIcon != -1 || currentPage.rightKeyIcon != -1) {
					GameItem[] items = mainPage.getItems();
					int itemCount = mainPage.getItemCount();

					for (int index = 0; index < itemCount; ++index) {
						int itemId;
						if ((itemId = items[index].getItemId()) == -1 && currentPage.leftKeyIcon != -1 && ((ImageItem) items[index])
								.getImageIndex() != currentPage.leftKeyIcon) {
							((ImageItem) items[index]).setImageIndex(currentPage.leftKeyIcon);
						} else if (itemId == -3 && currentPage.rightKeyIcon != -1 && ((ImageItem) items[index])
								.getImageIndex() != currentPage.rightKeyIcon) {
							((ImageItem) items[index]).setImageIndex(currentPage.rightKeyIcon);
						}
					}
				}

				setTitle(currentPage.getFocusName());
			}

			if (paused) {
				if (ConnectionThread.isActive()) {
					ClientSetup.updateBusy();
				} else {
					ClientSetup.stopBusy();
					paused = false;
				}
			}
		} else {
			if (splashStartTime == 0L) {
				splashStartTime = System.currentTimeMillis();
			}

		}
	}

	public final void paint(Graphics graphics) {
		synchronized (GameContext.renderer) {
			graphics.setClip(0, 0, ClientSetup.maxWidth, ClientSetup.maxHeight);
			if (splashImage != null
					&& (splashStartTime == 0L || System.currentTimeMillis() - splashStartTime < splashDuration)) {
				if (splashStartTime == 0L) {
					splashStartTime = System.currentTimeMillis();
				}

				int width = splashImage.getWidth();
				int height = splashImage.getHeight();
				SpriteRegistry.fillRect(graphics, 16777215, 0, 0, ClientSetup.viewWidth, ClientSetup.viewHeight);
				SpriteRegistry.drawImageRegion(graphics, splashImage, ClientSetup.viewWidth - width >> 1,
						ClientSetup.viewHeight - height >> 1, 0, 0, ClientSetup.viewWidth, ClientSetup.viewHeight, 0);
			} else {
				SpriteRegistry.fillRect(graphics, 0, 0, 0, ClientSetup.viewWidth, ClientSetup.viewHeight);
				if (cloudsEnabled) {
					SpriteRegistry.drawSpriteRegion(graphics, '\u001f', 0, 0, 0, 0, ClientSetup.viewWidth,
							ClientSetup.viewHeight);
					if (cloudFront != null) {
						cloudFront.paint(graphics, cloudX + 10, cloudY + 10, 0, 0, ClientSetup.viewWidth << 1,
								ClientSetup.viewHeight);
					}

					if (cloudMiddle != null) {
						cloudMiddle.paint(graphics, cloudX, cloudY, 0, 0, ClientSetup.viewWidth << 1,
								ClientSetup.viewHeight);
					}

					if (cloudBack != null) {
						cloudBack.paint(graphics, cloudX + 18, cloudY - 10, 0, 0, ClientSetup.viewWidth << 1,
								ClientSetup.viewHeight);
					}
				}

				if (currentPage != null && currentPage.stage != 1 && getMainPage() != null) {
					getMainPage().paint(graphics);
				}

				if (pageCount > 0) {
					for (int index = activeIndex; index <= pageCount - 1; ++index) {
						pages[index].paint(graphics);
					}
				}

				if (ConnectionThread.isActive()) {
					if (paused) {
						ClientSetup.drawBusy(graphics, ClientSetup.halfWidth - 8, ClientSetup.halfHeight - 7);
					}
				}

				if (currentPage != null && currentPage.stage != 1) {
					ClientSetup.drawKeyboard(graphics);
				}

			}
		}
	}
}
