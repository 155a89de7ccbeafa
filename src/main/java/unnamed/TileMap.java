/*
 * A scrolling tile-map view: the map's tiles are painted into an off-screen buffer that covers the
 * visible window plus a margin, and entity sprites are drawn over it each frame. load must run
 * first, since it sizes that window, allocates the buffer, the tile layer and the cell grid that
 * addEntity, centerCamera and the update use. Each frame, updateItems sorts the visible entities
 * into a per-cell grid with three layers, ticks them, and picks the entity the hero faces as the
 * cursor target. It then repaints the buffer, either fully or by shifting it one tile after
 * scrollBy moved the window origin; paint then blits the buffer and draws the layers. scrollBy and
 * centerCamera share the scroll, origin and overflow state, while the key and pointer handlers
 * turn input into hero movement, pathfinding or actions on the cursor's entity.
 */
package unnamed;

import zalbenix.main.ActionHandler;
import zalbenix.main.GameScreen;
import zalbenix.main.ClientSetup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends ItemPanel {

 /**
  * The entity added with flag 8; it never enters the entities array, and each update ticks it and
  * picks the cursor target around it.
  */
 private PathSprite hero= null; 
 
 /**
  * Grows five slots at a time; only the first entityCount slots are meaningful.
  */
 private Widget[] entities= null; 

 /**
  * Indexed [row][col][layer] relative to originRow/originCol, so only the visibleRows by
  * visibleCols corner is filled, although load allocates it at full map size.
  */
 Widget[][][] grid= null;

 private int entityCount= 0;

 int tileWidth= 0; 

 int tileHeight= 0; 

 short mapHeight= 0; 

 short mapWidth= 0; 

 short mapPixelWidth= 0; 

 private short mapPixelHeight= 0; 

 private String mapName= null; 
 
 /**
  * Row-major, one byte per cell; any nonzero value makes the cell blocked for movement and tap
  * targets.
  */
 private byte[] tileFlags= null;

 private short mapId= -1; 

 private TileLayer tileLayer= null; 

 /**
  * Tile rows held in the buffer, including two margin rows on each side, clamped to the map
  * height.
  */
 int visibleRows= 0; 

 int visibleCols= 0; 

 /**
  * Map column drawn at the buffer's left edge; scrollBy moves it one tile at a time and
  * centerCamera sets it outright.
  */
 int originCol= 0; 
 
 int originRow= 0; 
 
 /**
  * Tile background for the window starting at originCol/originRow; paint copies the on-screen part
  * of it.
  */
 Image buffer= null; 

 private Graphics bufferGraphics= null;

 /**
  * Set to true whenever the buffer is repainted; nothing here clears it.
  */
 public static boolean redrawPending= false;

 int screenWidth= 0;

 int screenHeight= 0;
 
 /**
  * Camera position in map pixels, clamped so the screen stays inside the map when the map is
  * larger than the screen.
  */
 public int scrollX= 0;

 public int scrollY= 0; 

 /**
  * Forces the next updateItems to repaint every buffer cell instead of only the strip uncovered by
  * a scroll.
  */
 private boolean fullRedraw= false; 

 /**
  * These four flags record a one-tile origin shift made by scrollBy; updateItems uses them to
  * shift the buffer and then clears them.
  */
 private boolean scrolledLeft= false;

 private boolean scrolledRight= false; 

 private boolean scrolledUp= false;

 private boolean scrolledDown= false; 

 /**
  * Highlight drawn on the entity the hero faces; a type of -1 means there is no target and paint
  * skips it.
  */
 private AnimatedSprite cursor= null; 

 /**
  * Slot indices into the grid's third dimension; paint draws the high layer first and the low
  * layer last, so low entities end up on top.
  */
 private static int layerLow= 0; 

 private static int layerMid= 1; 

 private static int layerHigh= 2; 

 /**
  * Reused by getFocusName so that a new label string is built only when the focus changes.
  */
 private static StringBuffer nameBuilder= new StringBuffer(40);

 private static String currentLabel= "";

 /**
  * These statics cache what getFocusName last showed; labels are compared by reference, not by
  * text.
  */
 private static String lastLabel= null; 

 private static int lastCellX= -1;
 
 private static int lastCellY= -1;

 // scroll amount that could not be applied because the view hit a map edge
 private int overflowX= 0;

 private int overflowY= 0;
 
 
 /**
  * Holds at most ten selectable entities sharing the cursor's cell, gathered on a select key.
  */
 private Widget[] nearbyEntities= new Widget[10];

 private int nearbyCount= 0;

 /**
  * Sprite id used as the image of each row in the multi-entity choice menu; its height also sets
  * the row spacing.
  */
 private int pendingAction= -1;

 /**
  * The cursor starts with type -1 and uses the sprite id given by GameScreen value 4.
  */
 public TileMap() {
  int defaultCursor= GameScreen.getInstance().getValue(4);
  cursor= new AnimatedSprite(-1, new short[] {(short)defaultCursor},null,null, new short[] {-1}, 0, 0, null, 0, 0, (byte)1);
  game= GameScreen.getInstance(); }

 /**
  * Resets the scroll and origin and forces a full repaint; the hero, if any, is moved to 0,0 and
  * set to stand facing south, so a following centerCamera or addEntity places the camera.
  */
 public final void load(String mapName, short mapWidth, short mapHeight, short[] tiles, byte[] flags, short mapId) {

  this.mapId= mapId;
  this.tileFlags= flags;
  this.mapName= mapName;
  this.mapHeight= mapHeight;
  this.mapWidth= mapWidth;
  tileLayer= new TileLayer(this.mapWidth, this.mapHeight);

  tileLayer.setTiles(tiles);
  
  // Tile size is taken from the first tile's sprite, so every tile is assumed to share that size.
  tileWidth= SpriteRegistry.getSpriteWidth(tiles[0]);
  tileHeight= SpriteRegistry.getSpriteHeight(tiles[0]);


  // The pixel size is cast to short, so the map width or height times the tile size must stay
  // below 32768.
  mapPixelWidth= (short)(this.mapWidth* tileWidth);
  mapPixelHeight= (short)(this.mapHeight* tileHeight);


  screenWidth= ClientSetup.viewWidth;

  // The screen height left for the map excludes the panel height found through GameScreen value 1.
  int panelType= BattleRegistry.find(game.getValue(1)).typeIndex;
  screenHeight= ClientSetup.viewHeight- ItemTable.panelHeights[panelType];


  // visible tiles plus a margin of two on each side
  visibleCols= screenWidth/ tileWidth; visibleRows= screenHeight/ tileHeight;
  // Example: a 176 by 180 view with 16 pixel tiles gives 11 columns (no remainder) and 12 rows
  // (180/16 leaves 4), then 15 by 16 with the margin.
  if (screenWidth% tileWidth!= 0) visibleCols++;
  if (screenHeight% tileHeight!= 0) visibleRows++;
  visibleCols+= 4; visibleRows+= 4;

  // The buffer is sized before the clamp below, so it is never smaller than the view. A later map
  // whose window fits in it reuses it unchanged.
  if (buffer== null|| buffer.getWidth()< visibleCols* tileWidth|| buffer.getHeight()< visibleRows* tileHeight) {

   buffer= Image.createImage(visibleCols* tileWidth, visibleRows* tileHeight);
   bufferGraphics= buffer.getGraphics();
   bufferGraphics.setColor(0);
   bufferGraphics.fillRect(0, 0, visibleCols* tileWidth, visibleRows* tileHeight); }
  

  // A map smaller than the window shrinks it here, so later loops never index past the map.
  if (visibleCols> this.mapWidth) visibleCols= this.mapWidth;
  if (visibleRows> this.mapHeight) visibleRows= this.mapHeight;
  

  scrollY= scrollX= originCol= originRow= 0; 


  // The hero is kept across loads, so its animation and position are reset here rather than
  // recreated.
  if (hero!= null) {
   hero.animations[hero.direction].reset();
   hero.direction= 4; hero.pixelX= hero.pixelY= hero.originX= hero.originY= 0; }
 
  fullRedraw= true;
  // A fresh grid is needed because its size depends on the new map.
  grid= new Widget[this.mapHeight][this.mapWidth][3]; }

 public final PathSprite getHero() { return hero; } public final int getMapId() { return mapId; }

 public final int getEntityCount() { return entityCount; } public final Widget[] getEntities() { return entities; }

 public final boolean setTile(short col, short row, short cell) { return tileLayer.setCell(col, row, cell); }

 /**
  * The argument is ignored; any call forces a full repaint on the next update.
  */
 public final void markDirty(boolean flag) { fullRedraw= true; }
 
 
 /**
  * Clears the cursor, then aims it at the first entity with flag 16 in the cell, checking the low,
  * mid and high layers in that order; returns whether one was found.
  */
 private boolean pickEntityAt(int col, int row) {

  clearCursor();
  int pickX = col, pickY = row;

  // The grid holds only the visible window, so map coordinates are converted to window coordinates
  // first.
  col-= originCol; row-= originRow;


  // Clamping maps a cell outside the window onto the nearest edge cell, e.g. map column 2 with
  // originCol 3 reads window column 0, while the cursor keeps the unclamped map cell.
  if (col< 0) col= 0;
  if (row< 0) row= 0;

  if (col> visibleCols- 1) col= visibleCols- 1;
  if (row> visibleRows- 1) row= visibleRows- 1;


  if (grid[row][col][layerLow] != null
      && grid[row][col][layerLow].hasFlag(16)) cursor.type= grid[row][col][layerLow].type;
  else if (grid[row][col][layerMid] != null
      && grid[row][col][layerMid].hasFlag(16)) cursor.type= grid[row][col][layerMid].type;
  else if (grid[row][col][layerHigh] != null
      && grid[row][col][layerHigh].hasFlag(16)) cursor.type= grid[row][col][layerHigh].type;
  
  // Only a found entity changes cursor.type from the -1 that clearCursor set.
  if (cursor.type!= -1) {
   
   cursor.originX= pickX;
   cursor.originY= pickY;
   
   return true; }


  
  return false; }

 
 /**
  * Rebuilds the grid from scratch every update, so an entity that moved appears only in its
  * current cell.
  */
 public final void updateItems() {

  for (int i= 0; i< grid.length; i++) 
	  for (int j= 0; j< grid[i].length; j++) {

   grid[i][j][layerLow]= null;
   grid[i][j][layerMid]= null;
   grid[i][j][layerHigh]= null; }

  Widget entity= null;

  int col= 0; int row= 0;
  
  for (int i= 0; i< entityCount; i++) {
   
   // Null slots and the hero, which carries flag 8, are skipped here; the hero is ticked
   // separately below.
   if((entity= entities[i])== null|| entity.hasFlag(8)) continue;
   
   col= entity.originX- originCol;
   row= entity.originY- originRow;

   // Entities inside the window are placed and ticked; outside it, only entities with flag 32 are
   // ticked, so they keep moving off screen.
   if ((col>= 0&& col< visibleCols) && (row>= 0&& row< visibleRows)){

    int layer; 
    // Flag 1 selects the low layer and flag 2 the mid layer; anything else goes in the high layer.
    if (entity.hasFlag(1)) layer= layerLow; else if (entity.hasFlag(2)) layer= layerMid; else layer= layerHigh;

    // When two entities share a cell and layer, the one earlier in the array keeps the slot.
    if (grid[row][col][layer]== null) grid[row][col][layer]= entity;
    
    entity.tick(); }
   
   
   
   else if (entity.hasFlag(32)) entity.tick(); }
  
  
  
  // Ticking the hero before choosing the target means the target uses this frame's position and
  // direction.
  if (hero!= null) hero.tick();
  

  int nextCol= 0, nextRow= 0;
  
  // Walking directions aim only at the cell ahead; standing directions try the faced cell and then
  // the others, turning the hero to face any cell where an entity is found.
  if (cursor!= null&& hero!= null) { 
   
   // 0-3: walking south/west/north/east, 4-7: standing facing the same ways
   switch (hero.direction) {
   
   case 0: nextCol= hero.originX; nextRow= hero.originY+ 1; break;
   
   case 1: nextCol= hero.originX- 1; nextRow= hero.originY; break;
   
   case 2: nextCol= hero.originX; nextRow= hero.originY- 1; break;
   
   case 3: nextCol= hero.originX+ 1; nextRow= hero.originY; break;
   
   
   // Standing south: try south, then east, north and west.
   case 4: 
    
    nextCol= hero.originX; nextRow= hero.originY+ 1;
    if (!pickEntityAt(nextCol, nextRow)) {
     
     nextCol= hero.originX+ 1; nextRow= hero.originY; 
     if (pickEntityAt(nextCol, nextRow)) hero.direction= 7;
     else {
      
      nextCol= hero.originX; nextRow= hero.originY- 1; 
      if (pickEntityAt(nextCol, nextRow)) hero.direction= 6;
      else {
       
       nextCol= hero.originX- 1; nextRow= hero.originY; 
       if (pickEntityAt(nextCol, nextRow)) hero.direction= 5; } } }
    
    break;
   
   
   
   case 5: 
    
    nextCol= hero.originX- 1; nextRow= hero.originY; 
    if (!pickEntityAt(nextCol, nextRow)) {
     
     nextCol= hero.originX+ 1; nextRow= hero.originY; 
     if (pickEntityAt(nextCol, nextRow)) hero.direction= 7;
     else {
      
      nextCol= hero.originX; nextRow= hero.originY- 1; 
      if (pickEntityAt(nextCol, nextRow)) hero.direction= 6;
      else {
       
       nextCol= hero.originX; nextRow= hero.originY+ 1; 
       if (pickEntityAt(nextCol, nextRow)) hero.direction= 4; } } }
    
    break;
   
   
   
   case 6: 
    
    nextCol= hero.originX; nextRow= hero.originY- 1; 
    if (!pickEntityAt(nextCol, nextRow)) {
     
     nextCol= hero.originX+ 1; nextRow= hero.originY; 
     if (pickEntityAt(nextCol, nextRow)) hero.direction= 7;
     else {
      
      nextCol= hero.originX- 1; nextRow= hero.originY; 
      if (pickEntityAt(nextCol, nextRow)) hero.direction= 5;
      else {
       
       nextCol= hero.originX; nextRow= hero.originY+ 1; 
       if (pickEntityAt(nextCol, nextRow)) hero.direction= 4; } } }
    
    break;
   
   
   
   case 7: 
    
    nextCol= hero.originX+ 1; nextRow= hero.originY; 
    if (!pickEntityAt(nextCol, nextRow)) {
     
     nextCol= hero.originX- 1; nextRow= hero.originY; 
     if (pickEntityAt(nextCol, nextRow)) hero.direction= 5;
     else {
      
      nextCol= hero.originX; nextRow= hero.originY- 1; 
      if (pickEntityAt(nextCol, nextRow)) hero.direction= 6;
      else {
    	  
       nextCol= hero.originX; nextRow= hero.originY+ 1; 
       if (pickEntityAt(nextCol, nextRow)) hero.direction= 4; } } }
    
    break; }

   // pickEntityAt clears the cursor on each call, so this final call on the chosen cell sets the
   // result; if it finds nothing, the hero's own cell is tried instead.
   if (pickEntityAt(nextCol, nextRow)) cursor.tick();
   
   else {
    
    pickEntityAt(hero.originX, hero.originY);
    cursor.tick(); } }
  

  
  if (buffer== null) return; 

  if (tileLayer== null) return;


  // after a one-tile scroll, shift the buffer and repaint only the uncovered row or column
  if (!fullRedraw&& (!scrolledLeft|| !scrolledRight)&& (!scrolledUp|| !scrolledDown)) {

   // Origin moved one column left: the image moves one tile right, and the new leftmost column is
   // painted at map column originCol.
   if (scrolledLeft) { 
    
    // Example: with 15 columns of 16 pixels, the leftmost 224 pixel wide strip is copied to x =
    // 16.
    SpriteRegistry.copyImageArea(buffer, 0, 0, tileWidth* (visibleCols- 1), visibleRows*
    		
      tileHeight, tileWidth, 0);
    
    int y= visibleRows- 1;     
    for (; y>= 0; y--) tileLayer.paintCell(bufferGraphics, originCol, y+ originRow);
    redrawPending= true;
   
   }  
   
   else if (scrolledRight) {
    
    // Origin moved right: everything from the second column on is copied to x = 0, then the last
    // column is painted.
    SpriteRegistry.copyImageArea(buffer, tileWidth, 0, tileWidth* (visibleCols- 1), visibleRows*
    		
      tileHeight, 0, 0);

    int x= originCol+ visibleCols- 1;
    int y= visibleRows- 1;     
    for (; y>= 0; y--) tileLayer.paintCell(bufferGraphics, x, y+ originRow);
    redrawPending= true; }


   // Vertical shifts are checked independently of horizontal ones, so one update can handle a
   // diagonal one-tile scroll.
   if (scrolledUp) {
    
    SpriteRegistry.copyImageArea(buffer, 0, 0, visibleCols* tileWidth, tileHeight*
    		
      (visibleRows- 1), 0, tileHeight);
    
    int x= visibleCols- 1;
    for (; x>= 0; x--) tileLayer.paintCell(bufferGraphics, x+ originCol, originRow);
    redrawPending= true;
   
   }  
   
   else if (scrolledDown) {
    
    // Origin moved down: the rows below the first are copied up one tile, then the bottom row is
    // repainted.
    SpriteRegistry.copyImageArea(buffer, 0, tileHeight, visibleCols* tileWidth, tileHeight*
    
      (visibleRows- 1), 0, 0); 

    int y= originRow+ visibleRows- 1;
    int x= visibleCols- 1;    
    for (; x>= 0; x--) tileLayer.paintCell(bufferGraphics, x+ originCol, y); 
    redrawPending= true; } }

  else {

   // Full repaint of every window cell, used after load, centerCamera, markDirty, or when opposite
   // scroll flags are both set.
   int y= visibleRows- 1;
   for (; y>= 0; y--) {
    
    int x= visibleCols- 1;
    for (; x>= 0; x--) tileLayer.paintCell(bufferGraphics, x+ originCol, y+ originRow); }  
   
   redrawPending= true;
  }
  
  // Clearing the flags makes the next update repaint nothing unless a scroll or full redraw is
  // requested again.
  scrolledDown= scrolledUp= scrolledRight= scrolledLeft= false; fullRedraw= false; }

 

 /**
  * Blits the buffer, then draws the high layer, the cursor, the mid layer with the hero, the low
  * layer, child panels, chat and clock, each painted over the previous ones.
  */
 public final void paint(Graphics g) {

  Widget entity= null;

  // centres maps narrower than the screen
  int pixelOffsetX= (screenWidth- mapPixelWidth)/ 2;
  
  // The source offset is the scroll minus the origin's pixel position, e.g. scrollX 100 with
  // originCol 4 and 16 pixel tiles starts 36 pixels into the buffer; a map narrower than the
  // screen is drawn from column 0, centred on screen.
  if (screenWidth> mapPixelWidth) 
	  SpriteRegistry.drawImageRegion(g, buffer, pixelOffsetX, 0, 0, scrollY- originRow* (tileHeight),
      
   screenWidth, screenHeight, 0);
  
  else 	SpriteRegistry.drawImageRegion(g, buffer, 0, 0, scrollX- originCol* (tileWidth), scrollY- originRow* (tileHeight),

		  screenWidth, screenHeight, 0);
  
  
  int x= 0;

  
  // Entity screen positions are cell times tile size, plus the kind and subKind pixel offsets,
  // minus the scroll.
  for (int y= 0; y< visibleRows; y++)
	  
   for (x= 0; x< visibleCols; x++)

    if ((entity= grid[y][x][layerHigh])!= null) {
     
     if (screenWidth> mapPixelWidth) entity.paint(g, entity.originX* (tileWidth)+ entity.kind-
    		 
       scrollX+ pixelOffsetX, entity.originY* (tileHeight)+ entity.subKind- scrollY);
     
     else entity.paint(g, entity.originX* (tileWidth)+ entity.kind-
   		  
                    scrollX, entity.originY* (tileHeight)+ entity.subKind- scrollY); }
  
  


  // The cursor is drawn after the high layer and before the mid layer.
  if (cursor.type>= 0) {

   if (screenWidth> mapPixelWidth) 
	   
	   cursor.paint(g, cursor.originX* (tileWidth)+ cursor.kind-
		
     scrollX+ pixelOffsetX, cursor.originY* (tileHeight)+ cursor.subKind- scrollY);

   else cursor.paint(g, cursor.originX* (tileWidth)+ cursor.kind-
    
     scrollX, cursor.originY* (tileHeight)+ cursor.subKind- scrollY); }
  
  
  
  // The hero is converted to window coordinates so it can be drawn during the mid-layer pass at
  // its cell.
  int heroCol= 0, heroRow= 0;
  
  if (hero!= null) { 
	  
	  heroCol= hero.originX- originCol;
	  heroRow= hero.originY- originRow; }

  
  int y= 0;
  for (y= 0; y< visibleRows; y++)
	  
   for (x= 0; x< visibleCols; x++) {
    

    // Mid-layer entities with flag 32 are drawn at their pixel position so movement between cells
    // is smooth; the others snap to their cell.
    if ((entity= grid[y][x][layerMid])!= null) {

     if (screenWidth> mapPixelWidth)

      if (entity.hasFlag(32))
       
       entity.paint(g, ((PathSprite)entity).pixelX+ ((PathSprite)entity).kind- scrollX+ pixelOffsetX,

         ((PathSprite)entity).pixelY+ ((PathSprite)entity).subKind- scrollY);

      else entity.paint(g, entity.originX* (tileWidth)+ entity.kind- scrollX+ pixelOffsetX, 

        entity.originY* (tileHeight)+ entity.subKind- scrollY);
     
     else { 

      if (entity.hasFlag(32)) entity.paint(g, ((PathSprite)entity).pixelX+ ((PathSprite)entity).kind-
       
       	      		scrollX, ((PathSprite)entity).pixelY+ ((PathSprite)entity).subKind- scrollY);

      else entity.paint(g, entity.originX* (tileWidth)+ entity.kind- scrollX, entity.originY* (tileHeight)+ entity.subKind-
      
       				scrollY); } }
    
 
    // Drawing the hero inside the row-major pass puts it over entities in earlier cells and under
    // those in later ones.
    if (hero!= null&& heroRow== y&& heroCol== x) {
     

     if (screenWidth> mapPixelWidth) hero.paint(g, hero.pixelX + hero.kind- scrollX+ pixelOffsetX, hero.pixelY + hero.subKind- scrollY);
    
     else hero.paint(g, hero.pixelX+ hero.kind- scrollX, hero.pixelY+ hero.subKind- scrollY); } 
    
    
    }


  // The low layer is drawn last, so its entities appear over everything else in the view.
  for (int i= 0; i< visibleRows; i++)
	  
   for (int j= 0; j< visibleCols; j++) {

    if ((entity= grid[i][j][layerLow])== null) continue;

    if (screenWidth> mapPixelWidth) entity.paint(g,

      entity.originX* (tileWidth)+ entity.kind- scrollX+ pixelOffsetX,
     
      entity.originY* (tileHeight)+ entity.subKind- scrollY);

    else entity.paint(g, entity.originX* (tileWidth)+ entity.kind- scrollX,
      		  
      entity.originY* (tileHeight)+ entity.subKind- scrollY); }
  

  

  // Child panels, chat and clock are drawn after the map so they overlay it.
  if (children!= null) for (int i= 0; i< children.size(); i++) ((ItemPanel)children.elementAt(i)).paint(g); 



  if (ClientSetup.keypadEnabled) ClientSetup.drawChat(g); 


  if (ClientSetup.clockMode== 1) ClientSetup.drawClock(g, ClientSetup.viewWidth- 58, 10); }




 /**
  * Cells outside the map count as blocked, so movement and tap targets never leave the map.
  */
 final boolean isBlocked(int col, int row) {
	 if ((col< 0)|| (row< 0)|| (col>= mapWidth)
    
  || (row>= mapHeight)) return true;
	 if (tileFlags[row*mapWidth+col]!= 0) return true; 
  else return false; }




 /**
  * Builds the status text: the target's label while the cursor is set, otherwise the map name and
  * the hero's cell such as "Cave [3,5]", or an empty string with no hero.
  */
 public final String getFocusName() {

  boolean isChanged= false;
  
  // While a target exists the cell coordinates are reset, so only the entity's label is shown.
  if (cursor.type!= -1) { 
  
   if (lastLabel!= currentLabel) {

    lastCellX= lastCellY= -1;
    
    String newLabel= findEntity(cursor.type).label;
    if (lastLabel!= newLabel) {
    	
    	lastLabel= newLabel;
     isChanged= true; }	 }
   
  } else if (hero!= null) { 
   
   // After a target is lost the map name comes back first, without coordinates; the cell is added
   // on the next call, when it differs from the reset -1 values.
   if (lastLabel!= mapName) { 

    lastLabel= mapName; isChanged= true; }
    
   else if (hero.originX!= lastCellX|| hero.originY!= lastCellY) {
	    
    lastCellX= hero.originX; 
    
    lastCellY= hero.originY;
    isChanged= true;
   
   } } else { 
	   
	   lastCellX= lastCellY= -1; lastLabel= null; isChanged= true; }
   

  // The text is rebuilt only on a detected change; otherwise the cached string is returned as is.
  if (isChanged) { 

   nameBuilder.delete(0, nameBuilder.length());
   
   if (lastLabel!= null|| lastCellX!= -1&& lastCellY!= -1) {

    if (lastLabel!= null) nameBuilder.append(lastLabel); 

    if (lastCellX!= -1&& lastCellY!= -1) nameBuilder.append(" [").append(

      lastCellX).append(',').append(lastCellY).append(']');

    currentLabel= nameBuilder.toString(); } 
   
   else currentLabel= ""; }
 

  return currentLabel; }




 /**
  * Searches from the newest entity, so the last added entity with that type wins; the hero is
  * never found because it is not in the array.
  */
 public final Widget findEntity(int typeId) {
	 
  Widget entity= null;

  
  for (int i= entityCount- 1; i>= 0; i--)

   if ((entity= entities[i])!= null) 
	   if (entity.type== typeId) return entity;  
 
  
  return null; }


 /**
  * Drops the map, entities and tile flags but keeps the hero, the cursor object and the buffer, so
  * the next load can reuse them.
  */
 public final void reset() {

  mapName= null;

  if (tileLayer!= null) {
	  
   tileLayer.clear(); tileLayer= null; }

  // The buffer is filled black and the previous drawing color is restored.
  if (buffer!= null) {
	  
   int oldColor= bufferGraphics.getColor();
   bufferGraphics.setColor(0x000000);
   
   SpriteRegistry.fillRect(bufferGraphics, 0, 0, 0, buffer.getWidth(),

     buffer.getHeight());
   bufferGraphics.setColor(oldColor);
  
  } if (grid!= null) { 
	  
	  for (int y= 0; y< grid.length; y++) 
		  
		  for (int x= 0; x< grid[y].length; x++) { 
			  grid[y][x][layerLow]= null; grid[y][x][layerMid]= null; grid[y][x][layerHigh]= null; } 
    
    grid= null; }
  

  // Each entity's label is cleared before its slot is emptied.
  if (entityCount> 0) { 

   for (int i= 0; i< entityCount; i++) 
	   
    
    { entities[i].clearLabel();

    entities[i]= null; } }

  entityCount= 0; entities= null;

  

  tileFlags= null; clearCursor();
 
 }
 

 /**
  * Creates a sprite for the entity, applies its flags and index, and stores it either as the hero
  * or in the entity array.
  */
 public final Widget addEntity(int type, short[][] spriteIds, byte[][] offsetXs, byte[][] offsetYs,

  short[][] frameSetIds, int col, int row, String label, int kind, int subKind,

  byte delay, int flags, int index) {
  
  Widget entity = null;

  

  // Entities with flag 32 get a PathSprite with every frame set; others get an AnimatedSprite
  // built from the first set only.
  if (Widget.hasBit5(flags, 32)) 
	  
   entity= new PathSprite(type, spriteIds, offsetXs,

     offsetYs, frameSetIds, col, row, label, kind, subKind, delay);
  

  else {
   

   entity= new AnimatedSprite(type, spriteIds[0], offsetXs[0], offsetYs[0],

     frameSetIds[0], col, row, label, kind, subKind, delay); }
  

  // An index of -1 leaves the sprite's own index unchanged.
  entity.addFlag(flags); if (index!= -1) entity.index= index;
  
  // A hero entity must also carry flag 32, because it is cast to PathSprite; it replaces any
  // previous hero and recentres the camera, so load must have run.
  if (entity.hasFlag(8)) { hero= (PathSprite)entity; centerCamera(); }
  else {

   // Example: when five slots are full, the array is copied into one of ten.
   if (entities== null) entities= new Widget[5]; else if (entities.length== entityCount) {

    
    
    Widget[] temp= new Widget[entityCount+ 5];
    
    System.arraycopy(entities, 0, temp, 0, entityCount); entities= temp; }



   entities[entityCount++]= entity; }



  return entity; }


 /**
  * Centres the camera horizontally on the middle of the hero's cell and vertically on the cell's
  * top edge, then resets the window origin and forces a full repaint.
  */
 final void centerCamera() {

  if (hero== null) return; fullRedraw= true; overflowX= overflowY= 0;


  // A map that fits the screen on an axis never scrolls on that axis.
  if (screenWidth>= mapPixelWidth) scrollX= 0;

  else scrollX= hero.originX* (tileWidth)+ tileWidth/ 2- screenWidth/ 2;


  if (screenHeight>= mapPixelHeight) scrollY= 0;
  
  else scrollY= hero.originY* (tileHeight)- screenHeight/ 2;



  // Example: with a 176 pixel screen, a 320 pixel map, 16 pixel tiles and the hero at column 2,
  // the centre is 32 + 8 - 88 = -48, so scrollX becomes 0 and overflowX -48.
  if (scrollX< 0) { overflowX= scrollX; scrollX= 0; } 

  else if (screenWidth< mapPixelWidth&& (scrollX+ screenWidth> mapPixelWidth)) {

   overflowX= scrollX+ screenWidth- mapPixelWidth;

   scrollX= mapPixelWidth- screenWidth;  }

  


  if (scrollY< 0) { overflowY= scrollY; scrollY= 0; } 

  else if (screenHeight< mapPixelHeight&& (scrollY+ screenHeight> mapPixelHeight)) {
   
   overflowY= scrollY+ screenHeight- mapPixelHeight;
   scrollY= mapPixelHeight- screenHeight;  }


  // The origin keeps a two-tile margin before the scroll position, clamped so the window stays
  // inside the map.
  originCol= scrollX/tileWidth- 2; originRow= scrollY/tileHeight- 2;
  

  if (originCol< 0) originCol= 0;

  else if (originCol+ visibleCols> mapWidth) originCol= mapWidth- visibleCols;

  
  if (originRow< 0) originRow= 0;

  else if (originRow+ visibleRows> mapHeight) originRow= mapHeight- visibleRows;
  

  // The tile layer's origin is the negative pixel position of the window origin.
  tileLayer.originX= (short)- (originCol* (tileWidth));

  tileLayer.originY= (short)- (originRow* (tileHeight)); }


 /**
  * Returns false and changes nothing when the cell is outside the map.
  */
 public final boolean setTileFlag(int col, int row, byte flag) {
 
	 if ((col< 0)|| (row< 0)|| (col>= mapWidth)
   
    	|| (row>= mapHeight)) return false;


  tileFlags[row*mapWidth+col]= flag; return true; }
 
 
 
 /**
  * Moves the camera by a pixel delta; scrolling stops at the map edges while overflow records the
  * distance not applied, and the window origin shifts by at most one tile per axis.
  */
 public final void scrollBy(int dx, int dy) {

  if (dx== 0&& dy== 0) return;

  int hDelta= dx; int vDelta= dy;


  
  // If the map fits the screen on an axis being moved, the call only adds to that axis's overflow
  // and returns, without applying the other axis.
  if (screenWidth>= mapPixelWidth&& dx!= 0) { overflowX+= hDelta; return; }
  
  if (screenHeight>= mapPixelHeight&& dy!= 0) { overflowY+= vDelta; return; }

  

  // movement continuing past the edge only accumulates; reversing first uses up the overflow
  if (overflowX!= 0) {
   
   // Bit 31 is the sign, so movement in the same direction as the overflow grows it, e.g.
   // overflowX -48 with dx 16 leaves -32 and no scroll; dx 64 gives 16, which is scrolled and the
   // overflow cleared.
   int total= overflowX+ dx;
   
   if (total!= 0&& total>>>31== overflowX>>> 31) { overflowX= total; hDelta= 0; }

   else { hDelta= total; overflowX= 0; } }
  
  if (overflowY!= 0) {
   
   int total= overflowY+ dy;
   
   if (total!= 0&& total>>>31== overflowY>>> 31) { overflowY= total; vDelta= 0; }

   else { vDelta= total; overflowY= 0; } }
  

  // Clamping here may create a new overflow, which later reversing movement first uses up.
  if (hDelta!= 0) {
   
   scrollX+= hDelta; 
   
   if (scrollX< 0) { overflowX= scrollX; scrollX= 0; }

   else if (screenWidth< mapPixelWidth&& (scrollX+ screenWidth> mapPixelWidth)) {
    
    overflowX= scrollX+ screenWidth- mapPixelWidth;
    
    scrollX= mapPixelWidth- screenWidth; }  }
  
  if (vDelta!= 0) {
   
   scrollY+= vDelta;

   
   if (scrollY< 0) { overflowY= scrollY; scrollY= 0; }

   else if (screenHeight< mapPixelHeight&& (scrollY+ screenHeight> mapPixelHeight)) {

    overflowY= scrollY+ screenHeight- mapPixelHeight;
    
    scrollY= mapPixelHeight- screenHeight; } }



  // Shifts left once the view comes within a tile of the window's left edge, e.g. originCol 4 with
  // 16 pixel tiles shifts when scrollX drops to 80, since 80 - 16 <= 64.
  if (originCol> 0&& (scrollX- tileWidth)<= originCol* (tileWidth)) {

   scrolledLeft= true; originCol-= 1; tileLayer.originX+= tileWidth; }

  else if (originCol+ visibleCols< mapWidth&& scrollX+ screenWidth+

    tileWidth>= (originCol+ visibleCols)* (tileWidth)) {

   scrolledRight= true; originCol+= 1; tileLayer.originX-= tileWidth; }

	

  // Only one tile per axis per call is shifted, so updateItems repaints a single row or column.
  if (originRow> 0&& (scrollY- tileHeight)<= originRow* (tileHeight)) {
 

   scrolledUp= true; originRow-= 1; tileLayer.originY+= tileHeight; }

  else if (originRow+ visibleRows< mapHeight&& scrollY+ screenHeight+

    tileHeight>= (originRow+ visibleRows)* (tileHeight)) {

   scrolledDown= true;
   originRow+= 1; tileLayer.originY-= tileHeight; } }

 /**
  * Removes the newest entity with the given type, moves the later ones down, and clears the cursor
  * if it pointed at that type.
  */
 public final void removeEntity(int typeId) {
	 
  for (int i= entityCount- 1; i>= 0; i--) {

   // The loop exits after the first match, so only one entity per call is removed.
   if (entities[i].type!= typeId) continue;

   Widget entity= entities[i];

   System.arraycopy(entities, i+ 1, entities, i, entityCount- i- 1);

   entityCount--;

   if (entity.type== cursor.type) clearCursor();

   break; } }
 
 
 public final void setPendingAction(int actionId) { this.pendingAction= actionId; }

 /**
  * Setting type to -1 hides the cursor in paint and disables the select key.
  */
 final void clearCursor() {


  if (cursor!= null) { cursor.type= -1; cursor.originX= cursor.originY= 0; } }



 /**
  * Movement keys request walking only when the next cell is free, select acts on the cursor's
  * entity, and keys 9 and 10 run the panel's own actions.
  */
 public final void handleKey(int keyCode) {
	 
  setDirection(keyCode);


  // 0/4 up, 1/7 down, 2/5 left, 3/6 right, 8/14 select
  switch (keyCode) {

  // Walking directions follow the sprite's scheme: 2 is north, 0 south, 1 west and 3 east.
  case 0: case 4:
	  
   if (hero!= null&& !isBlocked(hero.originX, hero.originY- 1)) {
    
    hero.requestDirection(2); return; }
   
   break;



  case 1: case 7:
	  
   if (hero!= null&& !isBlocked(hero.originX, hero.originY+ 1))
    
    hero.requestDirection(0); break;



  case 2: case 5:
	  
   if (hero!= null&& !isBlocked(hero.originX- 1, hero.originY)) {
    
    hero.requestDirection(1); return; }
   
   break;



  case 3: case 6:
	  
   if (hero!= null&& !isBlocked(hero.originX+ 1, hero.originY)) {
	   
    hero.requestDirection(3); return; }
   
   break;



  // Select does nothing unless the cursor has a target.
  case 8: case 14: if (cursor.type== -1) break;
  
  
   // Collects up to ten selectable entities on the cursor's cell other than the hero.
   nearbyCount= 0; 
   
   if (cursor.type!= -1) {
	   
    Widget entity= null;
   
    int cursorCol= cursor.originX; int cursorRow= cursor.originY;
   
   
    
    int i= 0;
    
    for (; i< entityCount; i++) { 
    
     if (nearbyCount>= nearbyEntities.length) break;
     
     if ((entity= entities[i]).type== hero.type) continue;
     
     if (entity.originX== cursorCol&& entity.originY== cursorRow&& entity.hasFlag(16))
                      
      nearbyEntities[nearbyCount++]= entity; } }
   

   // A single entity runs its action directly; several open a choice menu.
   if (nearbyCount== 0) break; 

   else if (nearbyCount== 1) { 

    ActionHandler.getInstance().handleAction(nearbyEntities[0].index); return; }

    
   // several entities on the cell: fill the choice menu with one entry each
   if (((game.getValue(5))!= 0)) {
    
    // Rows are laid out from the first item of the menu panel found through GameScreen value 5.
    ItemPanel menuGroup = 
    	BattleRegistry.find(game.getValue(5));
    
    short labelX = menuGroup.items[0].x;
    short labelY = menuGroup.items[0].y;
    short labelWidth = menuGroup.items[0].width;
   
    // Example: a 20 pixel row image and a 14 pixel font give a text inset of 3, centring the label
    // vertically in its row.
    short spriteHeight= SpriteRegistry.getSpriteHeight(pendingAction);
    
    short textInset = (short)((spriteHeight - ClientSetup.fontHeight) / 2);
    
    menuGroup.clearItems();
    
    Widget entity = null;
   
    // Each row gets an image, a label shifted 10 pixels right, and a link carrying the row number,
    // entity index and label.
    for (byte i = 0; i < nearbyCount; i++) { 
     
     entity= nearbyEntities[i];
    
     menuGroup.addImageLinkItem(labelX, (short)(labelY + (spriteHeight * i)),
        
       labelWidth, spriteHeight, (short)-2, pendingAction);
    
     menuGroup.addTextItem((short)(labelX + 10), (short)(labelY +
    		
       (textInset + (spriteHeight * i))), labelWidth,

       spriteHeight, (short)-1, entity.label);
    
     menuGroup.addLinkItem(labelX, (short)(labelY + (spriteHeight * i)),
    
       labelWidth, spriteHeight, (short)i, "", entity.index, entity.label); } }
   
   
   // The menu action is sent even when GameScreen value 5 is zero and no menu was filled.
   ActionHandler.getInstance().handleAction(0x2000000 | game.getValue(5));
   
   break;


  


  // Negative action ids mean no action is bound.
  case 9: if (actionId< 0) break;
  
   ActionHandler.getInstance().handleAction(actionId);
   
   break;
   

  case 10: if (backAction< 0) break;

   ActionHandler.getInstance().handleAction(backAction); } }



 /**
  * Releasing a movement key requests the matching standing direction (6 north, 4 south, 5 west, 7
  * east), so the hero stops and keeps facing the same way.
  */
 public final void onKeyRelease(int keyCode) { 
  
  switch (keyCode) {

  case 0: case 4

    : if (hero!= null) hero.requestDirection(6); return;



  case 1: case 7: if (hero!= null) hero.requestDirection(4);

   break;



  case 2: case 5: if (hero!= null) hero.requestDirection(5);

   return;



  case 3: case 6: if (hero!= null) hero.requestDirection(7);

   return; } }


 /**
  * Handles a tap: tapping the cursor's cell acts like select, tapping a free cell paths there, and
  * tapping a blocked cell paths toward the nearest free cell on the way back to the hero; the hero
  * must exist.
  */
 public final void onFire(int x, int y) {


  // The centring offset only applies when the map is narrower than the screen.
  int pixelOffsetX= (screenWidth- mapPixelWidth)/ 2;
  if (pixelOffsetX< 0) pixelOffsetX= 0; int col= 0; int row= 0;


  int heroCol= hero.originX; int heroRow= hero.originY;


  // Example: x 50 with scrollX 100 and 16 pixel tiles gives column 150 / 16 = 9.
  col= ((x+ scrollX)- pixelOffsetX)/ tileWidth;
  row= (y+ scrollY)/ tileHeight;


  // Taps outside the screen area or on the hero's own cell are ignored.
  if (cursor!= null&& cursor.type!= -1&& col== cursor.originX&& row== cursor.originY)

   handleKey(8);

  else if (x>= 0&& y>= 0&& (x< screenWidth&& y< screenHeight&&

    (col!= heroCol|| row!= heroRow))) {


   if (!isBlocked(col, row)) hero.findPath(col, row);
   
   // blocked target: walk to the nearest free cell between it and the hero
   else { int dx= col- heroCol; int dy= row- heroRow; 
   
    // A blocked cell right next to the hero in a straight line only turns the hero to face it.
    if (dy== 0) {


     if (Math.abs(dx)== 1) if (dx< 0) hero.requestDirection(5);

      else hero.requestDirection(7); 
     
     else { int hDir= (dx> 0)? -1: 1; int dist= Math.abs(col- heroCol);


      // Scans from the target back toward the hero, e.g. hero at column 2 and target at 7 checks
      // 7, 6, 5, 4 and 3, and paths to the first free cell.
      for (int i= 0; i< dist; i++) if (!isBlocked(col+ i* hDir, row)) {


        hero.findPath(col+ i* hDir, row); GameContext.getInstance().repaint(); return; } } }
    

    else if (dx== 0) {


     if (Math.abs(dy)== 1) if (dy< 0) hero.requestDirection(6);

      else hero.requestDirection(4); 
     
     else { int vDir= (dy> 0)? -1: 1;
    	 
      int dist= Math.abs(row- heroRow);


      for (int i= 0; i< dist; i++) if (!isBlocked(col, row+ i* vDir)) {


        hero.findPath(col, row+ i* vDir); GameContext.getInstance().repaint(); return; } } }
    
    else { int vDir= (dy> 0)? -1: 1; int hDir= (dx> 0)? -1: 1;
    

     // Off-axis targets scan the rectangle between target and hero row by row, starting from the
     // target's corner.
     int distHoriz= Math.abs(col- heroCol);
     int distVert= Math.abs(row- heroRow); boolean foundTile= false;


     for (int j= 0; !foundTile&& j< distVert; j++)

      for (int k= 0; k< distHoriz; k++) if (!isBlocked(

        col+ k* hDir, row+ j* vDir)) {


       hero.findPath(col+ k* hDir, row+ j* vDir); foundTile= true; break; } } } }
  

  // Every path that does not return early ends with a repaint request.
  GameContext.getInstance().repaint(); }



 /**
  * Unlike reset, this also drops the hero, buffer and cursor; paint and the key handlers read the
  * cursor, so the instance is not usable afterward.
  */
 public final void dispose() { 

  reset();

  if (hero!= null) { hero.clearLabel(); hero= null; } 
  
  
  buffer= null; bufferGraphics= null;


  if (cursor!= null) { cursor.clearLabel(); cursor= null; } } }
