/*
 * Handles a group of miscellaneous server messages. The first byte selects one of 23 subcommands,
 * and each case reads its own fields in order from the reader, then updates client settings, map
 * entities, panels or screens, or opens a URL. A selector outside 1 to 23 reads nothing further.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import zalbenix.main.ClientSetup;
import zalbenix.main.GameMIDlet;
import zalbenix.main.GameScreen;
import zalbenix.main.LoginScreen;
import zalbenix.main.ScreenStack;

public final class MiscPacketHandler {  
  
  public static void dispatch(PacketReader reader) {
      switch (reader.readByte()) {
          case 1:
              // Case 1 sets the background color from an int.
              ClientSetup.backColor = reader.readInt();
              break;
              
          case 2: {
              // 包头: byte(1) + boolean(1)，读取后不使用
              reader.readByte();
              reader.readBoolean();
              break;
          }

          case 3: {
              // 包头: charId(2)
        	  Widget.setDefaultBank(reader.readShort());
              break;
          }

          case 4: {
              // 包头: charId(2) + boolean(1)
              short charId = reader.readShort();
              boolean active = reader.readBoolean();
              final TileMap map = GameScreen.mapPage;
              if (map != null) {
              	Widget widget=null;
              	 // The hero is chosen when its type equals charId; any other id is looked up among
              	 // the map's entities.
              	 if (charId == map.getHero().type) {
              		 widget=map.getHero();
              	 } else {
              		 widget=map.findEntity(charId);
              	 }
              
                  if (widget !=null) {
                      widget.setActive(active);
                  } else {
                      GameContext.log("__charId = " + charId + " is not exist!");
                  }
              }
              break;
          }

          case 5: {
              // 包头: charId(2) + 文本 + 6个short
              short charId = reader.readShort();
              // The text is read with size flag 1 and has its color codes expanded. All six shorts
              // are read before the map check, so the fields are consumed even when no map is
              // loaded.
              String text = StringCodec.expandColorCodes(reader.readSizedString((byte) 1));
              short style = reader.readShort();
              short width = reader.readShort();
              short height = reader.readShort();
              short posX = reader.readShort();
              short posY = reader.readShort();
              short color = reader.readShort();
              
              final TileMap map = GameScreen.mapPage;
              if (map != null) {
              	Widget widget=null;
              	 if (charId == map.getHero().type) {
              		 widget=map.getHero();
              	 } else {
              		 widget=map.findEntity(charId);
              	 }
              
                  if (widget !=null) {
                      widget.setLayout(text, style, width, height, posX, posY, color);
                  } else {
                      GameContext.log("__charId = " + charId + " is not exist!");
                  }
              }
              break;
          }

          case 6: {
              // 包头: boolean(1)
              ClientSetup.showSpriteText = reader.readBoolean();
              break;
          }

          case 7: {
              // 包头: panelId(2) + itemCount(2) + itemId(2)*itemCount
              short panelId = reader.readShort();
              short itemCount = reader.readShort();
              ItemPanel panel = null;
              
              if ((panel=BattleRegistry.find(panelId)) !=null) {              	
                  // Only ids that resolve to an AnimationItem are stopped; other ids are ignored.
                  for (int i = 0; i < itemCount; i++) {
                  	 GameItem item=null;
                  	 if ((item=panel.getItemById(reader.readShort())) !=null) {
                  		 if (item instanceof AnimationItem) {
                  			 ((AnimationItem)item).stop();
                  		 }
                  		 
                  	 }
                  }
              }
              break;
          }

          case 8: {
              // 包头: charId(2) + targetId(2)，targetId为-1时清除跟随
              short charId = reader.readShort();
              short targetId = reader.readShort();
              TileMap map = GameScreen.mapPage;
              if (map != null) {
              	PathSprite npc=null;
              	if (map.getHero() !=null && map.getHero().type==charId) {
              		npc=map.getHero();
              	} else {
              		npc=(PathSprite)map.findEntity(charId); 
              	} 
              	
                  
                  if (npc !=null) {             	  
                  	// A target id of -1 clears the follower. An unknown target id leaves the
                  	// current follower unchanged.
                  	if (targetId==-1) {
                  		npc.setFollower(null);
                      } else {
                      	PathSprite dest=null;
                      	if (targetId==map.getHero().type) {
                      		dest=map.getHero();
                      	} else {
                      		dest=(PathSprite)map.findEntity(targetId); 
                      	} 
                      	
                      	if (dest !=null) {
                      		npc.setFollower(dest);
                      	}
                      }

                  }
              }
              break;
          }

          case 9: {
              // 包头: charId(2) + 路径数据
              short charId = reader.readShort();
              byte[] data = reader.readBytes();
              TileMap map = GameScreen.mapPage;
              if (map != null) {
              	PathSprite npc=null;
              	if (map.getHero() !=null && map.getHero().type==charId) {
              		npc=map.getHero();
              	} else {
              		npc=(PathSprite)map.findEntity(charId); 
              	} 
              	
                  if (npc !=null) {             	  
                  	// The new path is applied only while the sprite is idle, and pathIndex is
                  	// reset so the walk starts at the first step. A moving sprite keeps its
                  	// current path and the data is dropped.
                  	if (!npc.isMoving()) {
                  		npc.path=data;
                  		npc.pathIndex = 0;
                      }
                  }
              }
              break;
          }

          case 10: {
              // 包头: sceneId(2) + index(2)
              short sceneId = reader.readShort();
              short index = reader.readShort();
              ItemPanel panel=null;
          
              if ((panel=BattleRegistry.find(sceneId)) !=null) {
              	panel.focusById(index);
              }
              break;
          }

          case 11: {
              // 包头: 无
              ScreenStack screen = null;
              // A new GameScreen replaces the current one only when there is none or it is the
              // login screen; in that case the old screen's pages are cleared. Otherwise the
              // message has no effect.
              if ((screen = GameContext.getCurrentScreen()) == null 
                      || screen instanceof LoginScreen) {
                  GameScreen scene = new GameScreen(GameContext.getInstance());
                  GameContext.getInstance().setCurrentScreen(scene);
                  if (screen != null) {
                      screen.clearPages();
                  }
                  System.gc();
              }
              break;
          }

          case 12: {
              // 包头: boolean(1) + byte(1)
              reader.readBoolean();
              byte timer = reader.readByte();
              BattleScene.setInitialTimer(timer);
              break;
          }

          case 13: {
              // 包头: 每个存在的界面各一个byte
              ChatScreen chat = (ChatScreen) BattleRegistry.find(GameScreen.getInstance().getValue(2));
              if (chat !=null) {
            	  chat.setScale(reader.readByte());
              }
              
              ChatScreen message = null;
              if ((message = (ChatScreen) BattleRegistry.find(GameScreen.getInstance().getValue(13))) != null) {
                  message.setScale(reader.readByte());
              }
              break;
          }

          case 14: {
              // 包头: boolean(1)
              GameScreen.getInstance().autoMove = reader.readBoolean();
              break;
          }

          case 15: {
              // 包头: short(2) + short(2)
              short leftIcon = reader.readShort(); 
              short rightIcon = reader.readShort();
              // The soft-key icons are kept as statics on ItemPanel and shared by all panels.
              ItemPanel.LEFT_KEY_ICON =leftIcon;
              ItemPanel.RIGHT_KEY_ICON =rightIcon;
              break;
          }

          case 16: {
              // 包头: short(2)
              short delay = reader.readShort(); 
              GameScreen.lookDelay = delay;
              break;
          }

          case 17: {
              // 包头: short(2)
              short delay = reader.readShort(); 
              GameScreen.fightLookDelay = delay;
              break;
          }

          case 18: {
              // 包头: 字符串
              String url = reader.readSizedString((byte) 0); 
              // The fetch is started and dispatch does not wait for its result.
              RedirectFetcher fetcher = new RedirectFetcher(url);
              fetcher.start();
              break;
          }

          case 19: {
              // 包头: byte(1) + int(4)
              byte key = reader.readByte();
              int value = reader.readInt();
              StringCodec.put(key,value);
              break;
          }

          case 20: {
              // 包头: 字符串
              String url = reader.readString();
              ClientSetup.infoUrl = url;
              break;
          }

          case 21: {
              // 包头: 无
              ClientSetup.release();
              break;
          }

          case 22: {
              // 包头: byte(1)
        	  byte mode=reader.readByte();
              ClientSetup.clockMode = mode;
              break;
          }

          case 23: {           
              // 包头: 字符串
        	   String url = reader.readString();
        	   try {
        	       // MIDlet.platformRequest asks the device to handle the URL; a
        	       // ConnectionNotFoundException means it cannot, and this is only printed.
        	       GameMIDlet.getInstance().platformRequest(url);
        	   } catch (ConnectionNotFoundException e) {
        	       e.printStackTrace();
        	   }
        	   break;
          }
      }
  }
}
