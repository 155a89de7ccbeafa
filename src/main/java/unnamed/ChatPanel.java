/*
 * Keeps a scrolling list of at most 30 chat messages as text items inside a clipped viewport, with
 * a selected entry that keys and taps move and activate. addEntry adds a message, restacks the
 * items vertically and keeps the selection visible through scrollToItem, which shifts the scrollX
 * and scrollY offsets that paint and findHitItem apply to every item. A separate static marquee,
 * set up by loadCurrentText and advanced by tickCountdown, holds one text-table line that either
 * scrolls left or stays for three seconds before being cleared. paint draws background, items,
 * edge sprites, focus outline, labels and child panels in that order.
 */
package unnamed;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;
import zalbenix.main.ScreenStack;
import javax.microedition.lcdui.Graphics;

/**
 * 消息面板
 * <p>
 * 右下航对话框
 */
final public class ChatPanel extends ItemPanel
{

	public ChatPanel(ScreenStack screenstack, int id, short left, short top, short style)
	{
		super(screenstack, id, left, top, style);
		// Each new panel empties the message list kept by ChatScreen, which addEntry feeds when
		// broadcast is set.
		ChatScreen.clearMessages();
	}
	
	private short x = 0;
	private short y = 0;
	private short width = 0;
	private short height = 0;
	/**
	 * Own message count, capped at 30 by addEntry; it is separate from the inherited
	 * super.itemCount that addItem advances.
	 */
	private byte itemCount = 0;
	private short scrollX = 0;
	private short scrollY = 0;
	private short selIndex = -1;
	private String labels[] = null;
	private short fontTexts[] = null;
	private short scrollGap = 0;
	private short textX = 0;
	private short textY = 0;
	private short panelImg = -1;
	private short panelHeight = 0;
	private byte messageCount = 0;
	private byte scrollHeight = 5;
	private long lastCheckMs = 0L;

	/*
	 * 滚动消息：
	 */
	private static String msgText = null;
	private static int msgWidth = 0;	//信息的长度值
	private static short msgOffset = ClientSetup.viewWidth;
	private static boolean msgStopped = false;
	private static long msgTickMs = 0L;

	/**
	 * 初始化右下航提示信息 
	 */
	public static void loadCurrentText()
	{
		// Resets offset, width and timer before reading text-table entry 1; when that entry is
		// null the method returns early.
		msgWidth = 0;
		msgOffset = 0;
		msgTickMs = 0L;
		msgStopped = false;
		
		String s;
		int width;	//临时用这个变量
		if((s = TextTable.get(1)) == null)
			return;
		msgWidth = width = RichText.measureWidth(s);	//计算文本的长度值
		
		msgText = s;	//存储要显示的字符串
		// Only text wider than the view sets msgStopped, which makes tickCountdown scroll it;
		// narrower text stays still and is dropped after three seconds.
		if(width > ClientSetup.viewWidth)
			msgStopped = true;
	}
	
	/**
	 * 添加文本
	 * @param text 添加的文本消息
	 * @param fontStyle 字体类型 
	 * @param broadcast 是否同时推送到消息栏
	 * @param messageType 消息类型 这里是2
	 */
	public final void addEntry(String text, int fontStyle, boolean broadcast, int messageType)
	{
		switch(messageType)
		{
		case 2:
			short newHeight = RichText.measureHeight(text, width);
			byte size;
			if((size = itemCount) < 0)
				size = 0;
			// At the cap the oldest entry, index 0, is removed first, so size becomes 29 and the
			// count stays at 30.
			if(itemCount == 30)
			{
				size = 29;
				removeItemAt(0);
			}
			addLinkItem(x, y, width, newHeight, (short)0, text, fontStyle, null);
			// The item at index size keeps the top y and each lower index is placed directly below
			// the previous one. With y 100, items[2] of height 12 and items[1] of height 20,
			// items[1].y becomes 112 and items[0].y becomes 132.
			short nextY = (short)(items[size].height + y);
			for(int i = size - 1; i >= 0; i--)
			{
				items[i].y = nextY;
				nextY += items[i].height;
			}
			if(itemCount != 30)
				itemCount++;

			if(broadcast)
				ChatScreen.pushMessage(text);
			
			//处理跳动文字
			if(selIndex < 0)
			{
				selIndex = (short)(itemCount - 1);
			}
			if(selIndex >= 0)
			{
				// When the selected item lies wholly above the viewport the selection steps toward
				// index 0; when it starts below the viewport it steps toward the last index.
				// scrollToItem then aligns it, and each do-while runs its body once because it
				// ends in return or break.
				int itemY = items[selIndex].y;
				int itemHeight = items[selIndex].height;
				if(itemY + scrollY + itemHeight < y)
				{
					do
					{
						while(itemY + scrollY + itemHeight < y && selIndex > 0)
						{
							if(--selIndex > 0)
							{
								itemY = items[selIndex].y;
								itemHeight = items[selIndex].height;
							}
						}
						scrollToItem(items[selIndex]);
						return;
					} while(true);
				}
				if(itemY + scrollY >= y + height)
				{
					do
					{
						while(itemY + scrollY >= y + height && selIndex < itemCount - 1)
						{
							if(++selIndex < itemCount - 1)
								itemY = items[selIndex].y;
						}
						scrollToItem(items[selIndex]);
						break;
					} while(true);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 设置滚动条件 
	 * @param rows
	 */
	public final void setScrollStep(int rows) {
		scrollHeight = (byte)rows;
		setAnchor(textX, textY);
	}


	protected final void addItem(GameItem gameitem)
	{
		// Grows the array ten slots at a time, copying the filled part, and attaches the item to
		// this panel and the page before storing it at the inherited count.
		if(items == null)
			items = new GameItem[10];
		else
		if(items.length == super.itemCount)
		{
			GameItem newItems[] = new GameItem[super.itemCount + 10];
			System.arraycopy(items, 0, newItems, 0, super.itemCount);
			items = newItems;
		}
		gameitem.owner = this;
		gameitem.setPage(game);
		items[super.itemCount] = gameitem;
		super.itemCount++;
	}

	public final void setBounds(short left, short top, short w, short h)
	{
		// The viewport's x and y include the panel origin and the left and top insets of its type;
		// width and height are taken as given.
		x = (short)(left + originX + ItemTable.leftInsets[typeIndex]);
		y = (short)(top + originY + ItemTable.topInsets[typeIndex]);
		width = w;
		height = h;
	}

	public final void setAnchor(short x, short y)
	{
		textX = x;
		textY = y;
		// With a font height of 12 and the default 5 rows the gap is 60 pixels; setScrollStep
		// calls this again so the gap follows a new row count.
		scrollGap = (short)(ClientSetup.fontHeight * scrollHeight);
	}

	public final void setIconIndex(int i)
	{
		panelImg = (short)i;
		panelHeight = SpriteRegistry.getSpriteHeight(panelImg);
	}

	public final void dispose()
	{
		for(int i = 0; i < itemCount; i++)
		{
			removeItemAt(0);
		}

		itemCount = 0;
		selIndex = -1;
		super.dispose();
	}

	public final boolean isReady()
	{
		// Returns true at most once every six seconds and only while messageCount is positive; a
		// true result stamps the time for the next check.
		if(messageCount <= 0)
			return false;
		long now=System.currentTimeMillis();
		if (now - lastCheckMs < 6000) {
			return false;
		} else {
			lastCheckMs = now;
			return true;
		}
	}

	public static void tickCountdown()
	{
		if(msgText == null)
			return;
		// The first call after loading only stamps the time. While msgStopped, the text waits
		// three seconds at offset 0, then moves 3 pixels left per call; a 200-pixel text is
		// cleared on the call after the offset reaches -201, 67 steps later. Otherwise it is
		// cleared three seconds after the first stamp.
		if(msgStopped)
		{
			if(msgOffset == 0)
			{
				if(msgTickMs == 0L)
				{
					msgTickMs = System.currentTimeMillis();
					return;
				}
				if(System.currentTimeMillis() - msgTickMs < 3000L)
					return;
				msgTickMs = System.currentTimeMillis();
			}
			
			if(msgOffset + msgWidth <= 0)
			{
				msgText = null;
				msgOffset = 0;
				msgWidth = 0;
				msgTickMs = 0L;
			}else
			{
				msgOffset = (short)(msgOffset - 3);
			}
		}else
		{
			if(msgTickMs == 0L)
			{
				msgTickMs = System.currentTimeMillis();
				return;
			}
			if(System.currentTimeMillis() - msgTickMs >= 3000L)
			{
				msgText = null;
				msgOffset = 0;
				msgWidth = 0;
				msgTickMs = 0L;
			}
		}
	}

	public final void removeLast()
	{
		if(messageCount > 0)
		{
			System.arraycopy(null, 1, null, 0, messageCount - 1);
			System.arraycopy(null, 1, null, 0, messageCount - 1);
			messageCount = (byte)(messageCount - 1);
		}
	}

	public final boolean hasItems()
	{
		if(messageCount > 0)
			return true;
		return false;
	}

	public final void paintStack(Graphics graphics)
	{
		int drawY = textY;
		for(int i = messageCount - 1; i >= 0 && drawY - ((short[]) (null))[i] >= textY - scrollGap; i--)
		{
			int rows;
			drawY -= ((short[]) (null))[i];
			if(panelImg != -1)
				if(((short[]) (null))[i] == ClientSetup.fontHeight)
				{
					SpriteRegistry.drawSpriteRegion(graphics, panelImg, textX, drawY - 1, textX, drawY - 1, ClientSetup.viewWidth, ((short[]) (null))[i]);
				}else
				if(panelHeight > 0)
				{
					rows = ((short[]) (null))[i] / panelHeight;
					if(((short[]) (null))[i] % panelHeight != 0)
						rows++;
					for(int j = 0; j < rows; j++)
						SpriteRegistry.drawSpriteRegion(graphics, panelImg, textX, (drawY + j * panelHeight) - 1, textX, (drawY + j * panelHeight) - 1, ClientSetup.viewWidth, ((short[]) (null))[i] - panelHeight * j);

				}
			RichText.drawTextBox(graphics, null, textX, drawY, ClientSetup.viewWidth, ((short[]) (null))[i]);
		}

	}

	public final void updateItems()
	{
		if(game.peekPage() == this)
			ClientSetup.updateCursor();
	}

	
	public final void paint(Graphics graphics)
	{
		// Background, edges and labels are drawn only for a type index inside ItemTable, with the
		// clip set to the panel's size.
		if(typeIndex >= 0 && typeIndex < ItemTable.entryCount)
		{
			graphics.setClip(originX, originY, ItemTable.panelWidths[typeIndex], ItemTable.panelHeights[typeIndex]);
			if(backColor > 0)	//会自动填充一个背景色
				SpriteRegistry.fillRect(graphics, backColor, originX, originY, ItemTable.panelWidths[typeIndex], ItemTable.panelHeights[typeIndex]);
			if(background != null)
				background.paintRegion(graphics, originX, originY, originX, originY, originX + ItemTable.panelWidths[typeIndex], originY + ItemTable.panelHeights[typeIndex]);
		}
		if (itemCount != 0) {
			// 绘制焦点矩形
			if (drawFocus && itemCount > 0 && selIndex >= 0 && game.peekPage() == this) {
				// The focus fill is drawn first and clipped to the viewport, so the message text
				// paints over it.
				SpriteRegistry.fillClippedRect(graphics, ClientSetup.backColor, items[selIndex].x - 1 + scrollX,
						items[selIndex].y - 1 + scrollY, items[selIndex].width + 1, items[selIndex].height + 1, x, y,
						width, height);
			}

			TextItem textitem = null;

			// 从最早的消息开始绘制
			for (int idx = itemCount - 1; idx >= 0; idx--) {
					textitem = (TextItem) items[idx];

					// Item y values are stored unscrolled; scrollY shifts them into place, and
					// only items overlapping the viewport are drawn, clipped to it.
					int y = textitem.y + scrollY;
					short cy = textitem.height;
					// 只绘制可见区域内的行
					if (y + cy >= this.y && y < this.y + height)
						RichText.drawWrappedText(graphics, textitem.shownText, x, y, width,
								cy, x, this.y, x + width, this.y + height);
			}
		}

		if(typeIndex >= 0 && typeIndex < ItemTable.entryCount)
		{
			if(ItemTable.leftEdgeSprites[typeIndex] != -1)
				SpriteRegistry.drawSpriteRegion(graphics, ItemTable.leftEdgeSprites[typeIndex], originX, originY, originX, originY, originX + SpriteRegistry.getSpriteWidth(ItemTable.leftEdgeSprites[typeIndex]), ItemTable.panelHeights[typeIndex]);
			if(ItemTable.rightEdgeSprites[typeIndex] != -1)
			{
				short spriteWidth = SpriteRegistry.getSpriteWidth(ItemTable.rightEdgeSprites[typeIndex]);
				int left = originX + ItemTable.panelWidths[typeIndex] - spriteWidth;
				SpriteRegistry.drawSpriteRegion(graphics, ItemTable.rightEdgeSprites[typeIndex], left, originY, left, originY, spriteWidth, ItemTable.panelHeights[typeIndex]);
			}
			if(ItemTable.bottomEdgeSprites[typeIndex] != -1)
				SpriteRegistry.drawSpriteRegion(graphics, ItemTable.bottomEdgeSprites[typeIndex], originX, originY, originX, originY, ItemTable.panelWidths[typeIndex], originY + SpriteRegistry.getSpriteHeight(ItemTable.bottomEdgeSprites[typeIndex]));
			if(ItemTable.backColors[typeIndex] != -1)
			{
				short spriteHeight = SpriteRegistry.getSpriteHeight(ItemTable.backColors[typeIndex]);
				int top = originY + ItemTable.panelHeights[typeIndex] - spriteHeight;
				SpriteRegistry.drawSpriteRegion(graphics, ItemTable.backColors[typeIndex], originX, top, originX, top, ItemTable.panelWidths[typeIndex], spriteHeight);
			}
		
			if(drawFocus && itemCount > 0 && selIndex >= 0 && game.peekPage() == this) {
				SpriteRegistry.drawRect(graphics, 0xC0C0C0, items[selIndex].x - 1 + scrollX, items[selIndex].y - 1
					+ scrollY, items[selIndex].width + 1, items[selIndex].height + 1);
			}
			
			if(super.labels != null){
				for(int l = 0; l < super.labels.length; l++)
				{
					String text;
					// "{@}" 开头的标签引用文本表中的条目
					if((text = super.labels[l]).length() > 3 && text.startsWith("{@}"))
						text = TextTable.get(Integer.parseInt(text.substring(3)));
					// Each label position packs x in the high 16 bits and y in the low 16, both
					// relative to the panel origin; 0x00100020 gives x 16 and y 32.
					if(text != null)
						RichText.drawTextBox(graphics, text, (labelPositions[l] >> 16 & 0xffff) + originX, (labelPositions[l] & 0xffff) + originY, ItemTable.panelWidths[typeIndex] + originX, ItemTable.topInsets[typeIndex] + originY);
				}
			}
		}

		if(children != null)
		{
			for(int ci = 0; ci < children.size(); ci++)
				((ItemPanel)children.elementAt(ci)).paint(graphics);

		}
	}

	protected final int findHitItem()
	{
		GameItem list[] = items;
		// Scans from the highest index down, stops at the first item with a negative itemId, and
		// returns the first index whose scrolled rectangle holds the pointer, or -1.
		int i = super.itemCount - 1;
		GameItem gameitem = null;
		for(; i >= 0 && list[i].itemId >= 0; i--)
		{
			gameitem = list[i];
			if(GameContext.isPointerInRect(gameitem.x + scrollX, gameitem.y + scrollY, gameitem.width, gameitem.height))
				return i;
		}

		return -1;
	}

	/**
	 * 点击时选中对应的消息，再次点击已选中的消息则触发它
	 */
	public final void onFire(int px, int py)
	{
		int i;
		// A tap on a new item selects and scrolls to it; a tap on the already selected item
		// updates it if it is Updatable. The pointer is cleared in every case.
		if((i = findHitItem()) != -1)
			if(selIndex == -1 || selIndex != i)
			{
				selIndex = (short)i;
				scrollToItem(items[selIndex]);
			}else
			if(items[i] instanceof Updatable)
				((Updatable)items[i]).update();
		GameContext.clearPointer();
	}


	public final void handleKey(int key)
	{	
		setDirection(key);
		switch(key)
		{
		case 2:
		case 5:
		case 0:
		case 4:
			// This key group moves the selection one index up and stops at the last item; from -1
			// it selects index 0.
			if(repeatReady() && selIndex < itemCount - 1)
			{
				scrollToItem(items[++selIndex]);
			}
			break;

		case 1:
		case 7:
		case 3:
		case 6:
			if(repeatReady())
			{
				// The other group moves one index down and wraps from 0 to the last item; with no
				// selection it does nothing.
				if(selIndex > 0)
				{
					scrollToItem(items[--selIndex]);
				} else
				if(selIndex == 0)
				{
					selIndex = (short)(itemCount - 1);
					scrollToItem(items[selIndex]);
				}
			}
			break;

		case 8:
			if(selIndex >= 0)
				((TextItem)items[selIndex]).update();
			break;

		case 9:
			if(actionId > 0)
				ActionHandler.getInstance().handleAction(actionId);
			else
				handleKey(8);
			break;

		case 10:
			// A non-negative backAction is run and Integer.MIN_VALUE pops the page; other negative
			// values do nothing.
			if(backAction >= 0)
				ActionHandler.getInstance().handleAction(backAction);
			else
			if(backAction == Integer.MIN_VALUE)
				game.popPage();
			break;

		case 14:
			if(selIndex >= 0)
				((TextItem)items[selIndex]).update();
			break;

		default:
			break;
		}
		
	}

	public final String getFocusName()
	{
		return "{Cffffff}左键发言";
	}

	public final void scrollToItem(GameItem gameitem)
	{
		if(stage != game.topPageId())
			return;
		boolean flag = false;
		// An item covering the whole viewport is left as is; one shorter than the viewport is
		// moved just enough to be fully visible. With y 100, height 60, scrollY 0 and an item at
		// 150 of height 20, its bottom 170 exceeds 160, so it moves by -10.
		if(gameitem.y + scrollY < y && gameitem.y + gameitem.height + scrollY > y + height)
			flag = true;
		if(flag)
			return;
		if(gameitem.height < height)
		{
			int i = 0;
			if(gameitem.y + scrollY < y)
				i = y - gameitem.y - scrollY;
			else
			if(gameitem.y + gameitem.height + scrollY > y + height)
				i = y + height - gameitem.y - gameitem.height - scrollY;
			moveBy(0, i);
		}
	}

	public final void moveBy(int i, int j)
	{
		scrollX += i;
		scrollY += j;
	}

}
