/*
 * A map actor that walks tile by tile, either one step per request or along a route found by A*
 * search around blocked tiles. direction holds 0 to 3 while walking (down, left, up, right) and 4
 * to 7 while standing facing that way, and it also selects the animation. Each tick moves pixels
 * by elapsed time. When moveBy reports a whole tile, the sprite takes any pending target, queued
 * turn or next path step, and may pull a follower into the tile behind it. With flag 8 set, moves
 * also scroll or center the map camera.
 */
package unnamed;

import zalbenix.main.ClientSetup;
import zalbenix.main.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class PathSprite extends Widget
{
   /**
    * Starts at 4, standing facing down; it indexes animations, so every value used needs an entry
    * there.
    */
   byte               direction  = 4;
   /**
    * -1 when no turn waits for the next tile boundary.
    */
   private byte       queuedDirection = -1;

   public Frame[]     animations = null;

   /**
    * Pixel position; it snaps back onto the tile held in originX/originY at each tile boundary.
    */
   int pixelX = 0;
   int pixelY = 0;

   /**
    * Each tick moves speed pixels for every whole stepDelay milliseconds elapsed.
    */
   private int        stepDelay  = 40;
   private int        speed      = 2;
   private long       lastMoveTime = 0L;

   private PathSprite follower   = null;
   /**
    * Pixels moved on each axis since the last tile boundary.
    */
   private int        moveAccumX = 0;
   private int        moveAccumY = 0;

   /**
    * Direction codes to walk in order, one used per reached tile starting at pathIndex.
    */
   public byte[]      path      = null;
   /**
    * Target tile for the next computePath call, -1 when none is pending.
    */
   private int        pendingX = -1;
   private int        pendingY = -1;
   public int         pathIndex = 0;
   private int[][]    costMap;
   private PathNode   closedList, openList;
   private int        startMark, goalMark, pathMark;

   public PathSprite(final int id, final short[][] spriteIds, final byte[][] offsetXs, final byte[][] offsetYs, final short[][] frameSetIds, final int col, final int row, final String name, final int kind, final int subKind, final byte delay)
   {
      super(id, col, row, name, kind, subKind);
      final byte[] dirCol = { 0, -1, 0, 1 };
      final byte[] dirRow = { 1, 0, -1, 0 };
      this.closedList = new PathNode();
      this.openList = new PathNode();
      this.startMark = 100;
      this.goalMark = 111;
      this.pathMark = 10;
      this.pixelX = col * GameScreen.getMapPage().tileWidth;
      this.pixelY = row * GameScreen.getMapPage().tileHeight;
      this.loadAnimations(spriteIds, offsetXs, offsetYs, frameSetIds);
      this.anchorX = delay;
   }

   /**
    * Reuses the array when already sized, disposing old frames first; spriteIds.length must not
    * exceed an existing array, and all four arrays need at least animations.length entries.
    */
   public final void loadAnimations(final short[][] spriteIds, final byte[][] offsetXs, final byte[][] offsetYs, final short[][] frameSetIds)
   {
      if (this.animations == null)
      {
         this.animations = new Frame[spriteIds.length];
      }
      for (int i = 0; i < this.animations.length; ++i)
      {
         if (this.animations[i] != null)
         {
            this.animations[i].release();
         }
         this.animations[i] = new Frame(spriteIds[i], offsetXs[i], offsetYs[i], frameSetIds[i]);
      }
   }

   /**
    * The follower is pulled behind this sprite in tick and moved with it by setPosition, so a
    * chain of followers cascades.
    */
   public final void setFollower(final PathSprite follower)
   {
      this.follower = follower;
   }

   public final void tick()
   {
      if (this.active && this.hasLayout && this.effect != null)
      {
         this.effect.update();
      }
      // The animation advances even while standing, so idle frames still play.
      this.animations[this.direction].update();
      boolean arrived = true;
      if (this.isMoving())
      {
         int moveAmount = 0;
         if (this.isMoving())
         {
            // E.g. speed 2 with 130 ms elapsed gives 2 * (130 / 40) = 6, clamped to 5; under 40 ms
            // gives 0, raised to 1 so the sprite never stalls.
            final long currentTimeMillis = System.currentTimeMillis();
            final int elapsed = (int)(currentTimeMillis - this.lastMoveTime);
            this.lastMoveTime = currentTimeMillis;
            moveAmount = this.speed * (elapsed / this.stepDelay);
            if (moveAmount < 1)
            {
               moveAmount = 1;
            }
            else if (moveAmount >= 5)
            {
               moveAmount = 5;
            }
         }
         switch (this.direction)
         {
         case 0:
            // Codes match computePath: 0 is row + 1, 1 is column - 1, 2 is row - 1, 3 is column +
            // 1.
            arrived = this.moveBy(0, moveAmount);
            break;
         case 1:
            arrived = this.moveBy(-moveAmount, 0);
            break;
         case 2:
            arrived = this.moveBy(0, -moveAmount);
            break;
         case 3:
            arrived = this.moveBy(moveAmount, 0);
            break;
         }
         if (arrived && this.follower != null && !this.follower.isMoving())
         {
            // The tile just behind this sprite, one step against its walking direction.
            int originX = this.originX;
            int originY = this.originY;
            switch (this.direction)
            {
            case 0:
               --originY;
               break;
            case 1:
               ++originX;
               break;
            case 2:
               ++originY;
               break;
            case 3:
               --originX;
               break;
            }
            final int colDistance = Math.abs(originX - this.follower.originX);
            final int rowDistance = Math.abs(originY - this.follower.originY);
            // A follower that is not orthogonally next to that tile, including one already on it
            // or diagonal, is placed there directly; otherwise it is told to walk one step into
            // it.
            if ((colDistance != 1 || rowDistance != 0) && (colDistance != 0 || rowDistance != 1))
            {
               this.follower.setPosition(originX, originY);
            }
            else if (colDistance == 1)
            {
               if (this.follower.originX < originX)
               {
                  this.follower.requestDirection(3);
               }
               else
               {
                  this.follower.requestDirection(1);
               }
            }
            else if (rowDistance == 1)
            {
               if (this.follower.originY < originY)
               {
                  this.follower.requestDirection(0);
               }
               else
               {
                  this.follower.requestDirection(2);
               }
            }
         }
      }
      // arrived stays true for a standing sprite, so pending work is picked up while idle too.
      if (arrived)
      {
         // A target that findPath set during the last step is routed from the tile just reached,
         // replacing any current path.
         this.computePath();
         if (this.queuedDirection != -1)
         {
            this.setDirection(this.queuedDirection);
         }
         else
         {
            if (this.path != null && this.pathIndex < this.path.length)
            {
               if (this.path != null && this.pathIndex < this.path.length)
               {
                  // Path steps pass through queuedDirection so the same setDirection call below
                  // applies them.
                  this.queuedDirection = this.path[this.pathIndex++];
               }
               else
               {
                  this.path = null;
                  this.pathIndex = 0;
               }
            }
            if (this.queuedDirection != -1)
            {
               this.setDirection(this.queuedDirection);
            }
            else if (this.isMoving())
            {
               this.setDirection(this.direction + 4);
            }
         }
         // Cleared so a queued direction lasts only one tile.
         this.queuedDirection = -1;
      }
      // After a new direction is chosen, a blocked tile ahead stops the sprite facing it before
      // any pixel moves toward it.
      if (this.isMoving())
      {
         switch (this.direction)
         {
         case 0:
            if (GameScreen.getMapPage().isBlocked(this.originX, this.originY + 1))
            {
               this.setDirection(this.direction + 4);
               return;
            }
            break;
         case 1:
            if (GameScreen.getMapPage().isBlocked(this.originX - 1, this.originY))
            {
               this.setDirection(this.direction + 4);
               return;
            }
            break;
         case 2:
            if (GameScreen.getMapPage().isBlocked(this.originX, this.originY - 1))
            {
               this.setDirection(this.direction + 4);
               return;
            }
            break;
         case 3:
            if (GameScreen.getMapPage().isBlocked(this.originX + 1, this.originY))
            {
               this.setDirection(this.direction + 4);
               return;
            }
            break;
         }
      }
   }

   /**
    * Effect and text draw only with a layout, with the text-free effect offset when sprite text is
    * hidden; the current direction's animation always draws, clipped to the screen.
    */
   public final void paint(final Graphics graphics, final int x, final int y)
   {
      if (this.hasLayout)
      {
         if (this.active && this.effect != null)
         {
            if (ClientSetup.showSpriteText)
            {
               this.effect.paint(graphics, x + this.effectX, y + this.layoutY, 0, 0, GameScreen.getMapPage().screenWidth, GameScreen.getMapPage().screenHeight);
            }
            else
            {
               this.effect.paint(graphics, x + this.effectXWithoutText, y + this.layoutY, 0, 0, GameScreen.getMapPage().screenWidth, GameScreen.getMapPage().screenHeight);
            }
         }
         if (ClientSetup.showSpriteText)
         {
            RichText.drawWrappedText(graphics, this.text, x + this.layoutX, y + this.layoutY, this.layoutWidth, this.layoutHeight, 0, 0, GameScreen.getMapPage().screenWidth, GameScreen.getMapPage().screenHeight);
         }
      }
      this.animations[this.direction].paintClipped(graphics, x, y, 0, 0, GameScreen.getMapPage().screenWidth, GameScreen.getMapPage().screenHeight);
   }

   public final boolean isMoving()
   {
      return this.direction >= 0 && this.direction <= 3;
   }

   /**
    * Restarting the move clock makes the first tick's elapsed time count from now, not from the
    * last walk.
    */
   private void setDirection(final int dir)
   {
      this.direction = (byte)dir;
      if (this.direction >= 0 && this.direction <= 3)
      {
         this.lastMoveTime = System.currentTimeMillis();
      }
   }

   /**
    * While moving, the request waits for the next tile and cancels any path; while standing it
    * applies at once, and toward a blocked tile it only turns to face it, before any pixel moves.
    */
   public final void requestDirection(final int dir)
   {
      if (this.isMoving())
      {
         this.queuedDirection = (byte)dir;
         this.path = null;
         this.pathIndex = 0;
         return;
      }
      // For a walking direction the neighbour tile is tested, e.g. dir 3 checks (originX + 1,
      // originY) and becomes 7 if blocked; directions 4 to 7 apply as given.
      final int turn = dir < 4 && GameScreen.getMapPage().isBlocked(this.originX + (dir == 3 ? 1 : dir == 1 ? -1 : 0), this.originY + (dir == 0 ? 1 : dir == 2 ? -1 : 0)) ? dir + 4 : dir;
      if (this.direction != turn)
      {
         // An unchanged direction leaves the running animation alone.
         this.animations[this.direction].markAllDone();
         this.setDirection(turn);
      }
   }

   public final void setSpeed(final int speed)
   {
      if (speed >= 1)
      {
         this.speed = speed;
      }
   }

   private boolean moveBy(final int dx, final int dy)
   {
      // Flag 8 marks the sprite whose movement scrolls the map view.
      final boolean scrollsView = this.hasFlag(8);
      final int oldX = this.pixelX, oldY = this.pixelY;
      this.pixelX += dx;
      this.pixelY += dy;
      this.moveAccumX += Math.abs(dx);
      this.moveAccumY += Math.abs(dy);
      // An axis with no movement counts as reached; e.g. tileWidth 16 and steps of 5 reach the
      // column on the fourth call, at 20 pixels.
      final boolean reachedX = this.moveAccumX == 0 || this.moveAccumX >= GameScreen.getMapPage().tileWidth;
      final boolean reachedY = this.moveAccumY == 0 || this.moveAccumY >= GameScreen.getMapPage().tileHeight;
      if (reachedX)
      {
         if (dx > 0)
         {
            ++this.originX;
         }
         else if (dx < 0)
         {
            --this.originX;
         }
         // The tile is clamped to the map, so a move past an edge lands on the edge tile.
         if (this.originX < 0)
         {
            this.originX = 0;
         }
         else if (this.originX > (GameScreen.getMapPage().mapWidth - 1))
         {
            this.originX = (GameScreen.getMapPage().mapWidth - 1);
         }
         // Snapping drops the overshoot, 4 pixels in that example, keeping pixel and tile position
         // in step.
         this.pixelX = this.originX * GameScreen.getMapPage().tileWidth;
         this.moveAccumX = 0;
      }
      if (reachedY)
      {
         if (dy > 0)
         {
            ++this.originY;
         }
         else if (dy < 0)
         {
            --this.originY;
         }
         if (this.originY < 0)
         {
            this.originY = 0;
         }
         else if (this.originY > (GameScreen.getMapPage().mapHeight - 1))
         {
            this.originY = (GameScreen.getMapPage().mapHeight - 1);
         }
         this.pixelY = this.originY * GameScreen.getMapPage().tileHeight;
         this.moveAccumY = 0;
      }
      if (scrollsView)
      {
         // Scrolls by the real pixel change, snapping included.
         GameScreen.getMapPage().scrollBy(this.pixelX - oldX, this.pixelY - oldY);
      }
      // True only when both axes sit on a tile boundary, which makes tick choose the next step.
      return reachedX && reachedY;
   }

   public final void setPosition(final int col, final int row)
   {
      // Teleporting drops any route; -1 in either coordinate keeps the current tile.
      this.path = null;
      this.pathIndex = 0;
      if (col != -1 && row != -1)
      {
         this.originX = col;
         this.originY = row;
      }
      this.pixelX = col * GameScreen.getMapPage().tileWidth;
      this.pixelY = row * GameScreen.getMapPage().tileHeight;
      if (this.hasFlag(8))
      {
         // Camera-tracking sprites recenter the view instead of scrolling it.
         GameScreen.getMapPage().centerCamera();
      }
      if (this.follower != null)
      {
         this.follower.setPosition(col, row);
      }
   }

   public final void findPath(final int col, final int row)
   {
      // Sprites without flag 8 jump to the target when it or their own tile is off screen; origin
      // then equals target, and computePath builds no path.
      if (!this.hasFlag(8))
      {
         final int tileWidth = GameScreen.getMapPage().tileWidth;
         final int tileHeight = GameScreen.getMapPage().tileHeight;
         final int targetPixelX = col * tileWidth;
         final int targetPixelY = row * tileHeight;
         // The far edges are inclusive, so a tile corner exactly at scrollX + screenWidth counts
         // as visible.
         if (targetPixelX < GameScreen.getMapPage().scrollX || targetPixelY < GameScreen.getMapPage().scrollY || targetPixelX > GameScreen.getMapPage().scrollX + GameScreen.getMapPage().screenWidth || targetPixelY > GameScreen.getMapPage().scrollY + GameScreen.getMapPage().screenHeight)
         {
            this.setPosition(col, row);
         }
         else
         {
            final int originPixelX = this.originX * tileWidth;
            final int originPixelY = this.originY * tileHeight;
            if (originPixelX < GameScreen.getMapPage().scrollX || originPixelY < GameScreen.getMapPage().scrollY || originPixelX > GameScreen.getMapPage().scrollX + GameScreen.getMapPage().screenWidth || originPixelY > GameScreen.getMapPage().scrollY + GameScreen.getMapPage().screenHeight)
            {
               this.setPosition(col, row);
            }
         }
      }
      // The search runs now when standing, otherwise in tick once the current tile is reached, so
      // a step in progress is never cut short.
      this.pendingX = col;
      this.pendingY = row;
      this.path = null;
      this.pathIndex = 0;
      if (!this.isMoving()) {
         this.computePath();
      }
   }

   public final void clearLabel()
   {
      super.clearLabel();
      if (this.animations != null)
      {
         for (int i = 0; i < this.animations.length; ++i)
         {
            this.animations[i].reset();
         }
      }
   }

   // A* search from the current tile to the pending target; fills path with directions
   private void computePath()
   {
      // The pending target is taken so it is searched once; a missing map or a target equal to the
      // current tile leaves path null.
      if (this.pendingX != -1 && this.pendingY != -1)
      {
         this.path = null;
         this.pathIndex = 0;
         final int targetX = this.pendingX;
         final int targetY = this.pendingY;
         final int originX = this.originX;
         final int originY = this.originY;
         this.pendingX = -1;
         this.pendingY = -1;
         if (GameScreen.getMapPage() != null && (targetX != originX || targetY != originY))
         {
            final int minCol = 0;
            final int minRow = 0;
            final int colCount = GameScreen.getMapPage().mapWidth;
            final int rowCount = GameScreen.getMapPage().mapHeight;
            final boolean[][] visited = new boolean[rowCount][colCount];
            // Target and origin must lie inside the map, since costMap is indexed by both.
            this.costMap = new int[minRow + rowCount][colCount];
            this.costMap[targetY][targetX] = this.startMark;
            this.costMap[originY][originX] = this.goalMark;
            visited[this.originY - minRow][this.originX - minCol] = true;
            final int rows = minRow + rowCount;
            final PathNode startNode = new PathNode();
            final PathNode goalNode = new PathNode();
            startNode.mark = this.startMark;
            startNode.row = originY;
            startNode.col = originX;
            startNode.estimate = heuristic(originY, originX, targetY, targetX);
            startNode.cost = 0;
            goalNode.mark = this.goalMark;
            goalNode.row = targetY;
            goalNode.col = targetX;
            goalNode.estimate = 0;
            goalNode.cost = 9999;
            // Both lists start empty for each search; nodes chain through next.
            this.closedList = null;
            this.openList = null;
            this.insertOpen(startNode);
            PathNode current;
            while (true)
            {
               // take the head of the open list
               current = this.openList;
               if (current != null)
               {
                  this.openList = current.next;
                  current.next = null;
               }
               // An empty open list means the target is unreachable; popping the target ends the
               // search with a shortest path, since the Manhattan estimate never exceeds the
               // 10-per-step cost.
               if (current == null || current.row == targetY && current.col == targetX)
               {
                  break;
               }
               final int row = current.row;
               final int col = current.col;
               // Only the four orthogonal neighbours are expanded, so every step costs 10.
               this.expandNode(rows, colCount, row - 1, col, current, goalNode);
               this.expandNode(rows, colCount, row + 1, col, current, goalNode);
               this.expandNode(rows, colCount, row, col - 1, current, goalNode);
               this.expandNode(rows, colCount, row, col + 1, current, goalNode);
               // Expanded nodes go on the closed list so expandNode skips them.
               if (this.closedList == null)
               {
                  this.closedList = current;
               }
               else
               {
                  current.next = this.closedList;
                  this.closedList = current;
               }
            }
            if (current == null)
            {
               this.path = null;
               return;
            }
            // Walks parent links from target back to start, one direction per link, into a buffer
            // that doubles from 128 when full.
            byte[] steps = new byte[128];
            int count = 0;
            for (PathNode node = current; node.parent != null; node = node.parent)
            {
               if (count == steps.length)
               {
                  final byte[] grown = new byte[count << 1];
                  System.arraycopy(steps, 0, grown, 0, count);
                  steps = grown;
               }
               final int colDelta = node.col - node.parent.col;
               final int rowDelta = node.row - node.parent.row;
               if (colDelta == 0)
               {
                  if (rowDelta == 1)
                  {
                     steps[count] = 0;
                  }
                  else
                  {
                     steps[count] = 2;
                  }
               }
               else if (rowDelta == 0)
               {
                  if (colDelta == 1)
                  {
                     steps[count] = 3;
                  }
                  else
                  {
                     steps[count] = 1;
                  }
               }
               ++count;
               this.costMap[node.row][node.col] = this.pathMark;
            }
            this.pathIndex = 0;
            this.path = new byte[count];
            // Steps were gathered target-first, so they are reversed; e.g. from column 2 row 2 to
            // column 3 row 3 on an open map, the path becomes {0, 3}.
            for (int i = 0; i < count; ++i)
            {
               this.path[i] = steps[count - i - 1];
            }
         }
      }
   }

   /**
    * Manhattan distance times 10, e.g. 3 columns and 4 rows away gives 70.
    */
   private static int heuristic(final int row, final int col, final int goalRow, final int goalCol)
   {
      return (Math.abs(goalCol - col) + Math.abs(goalRow - row)) * 10;
   }

   /**
    * Parent cost plus 10 for an orthogonal step, or 14 for a longer one.
    */
   private static int stepCost(final PathNode pathNode)
   {
      final PathNode parent;
      if (Math.abs((parent = pathNode.parent).row - pathNode.row) + Math.abs(parent.col - pathNode.col) > 1)
      {
         return parent.cost + 14;
      }
      return parent.cost + 10;
   }

   /**
    * Stores the total on the node as well as returning it, so each comparison refreshes both
    * sides.
    */
   private static int updateTotal(final PathNode pathNode)
   {
      return pathNode.total = pathNode.cost + pathNode.estimate;
   }

   private static PathNode findNode(PathNode next, final int row, final int col)
   {
      while (next != null)
      {
         if (next.row == row && next.col == col)
         {
            return next;
         }
         next = next.next;
      }
      return null;
   }

   /**
    * Returns false only for tiles off the map or blocked; closed tiles are skipped but return
    * true.
    */
   private boolean expandNode(final int rows, final int cols, final int row, final int col, final PathNode parent, final PathNode goalNode)
   {
      if (row < 0 || col < 0 || row > rows - 1 || col > cols - 1)
      {
         return false;
      }
      if (GameScreen.getMapPage().isBlocked(col, row))
      {
         return false;
      }
      if (findNode(this.closedList, row, col) != null)
      {
         return true;
      }
      final PathNode openNode;
      if ((openNode = findNode(this.openList, row, col)) != null)
      {
         // The parent is swapped in to price the route through it, and restored unless that route
         // is strictly cheaper.
         final PathNode oldParent = openNode.parent;
         openNode.parent = parent;
         if (stepCost(openNode) >= openNode.cost)
         {
            openNode.parent = oldParent;
         }
         else
         {
            openNode.cost = stepCost(openNode);
            // unlink the node from the open list, then insert it again
            PathNode next = this.openList;
            unlink:
            {
               if (next == openNode)
               {
                  this.openList = this.openList.next;
                  next.next = null;
               }
               else
               {
                  PathNode previous;
                  do
                  {
                     if (next == null)
                     {
                        break unlink;
                     }
                     previous = next;
                  }
                  while ((next = next.next) != openNode);
                  previous.next = next.next;
                  next.next = null;
               }
            }
            // Reinserting keeps the list ordered by the node's new total.
            insertOpen(openNode);
         }
         return true;
      }
      // The target reuses the preallocated goal node, whose zero estimate makes its total equal
      // its cost.
      if (goalNode.row == row && goalNode.col == col)
      {
         goalNode.parent = parent;
         goalNode.cost = stepCost(goalNode);
         insertOpen(goalNode);
         return true;
      }
      final PathNode newNode = new PathNode();
      newNode.mark = 0;
      newNode.row = row;
      newNode.col = col;
      newNode.parent = parent;
      newNode.estimate = heuristic(row, col, goalNode.row, goalNode.col);
      newNode.cost = stepCost(newNode);
      insertOpen(newNode);
      return true;
   }

   /**
    * Keeps ascending total order; a node cheaper than the head becomes the head.
    */
   private void insertOpen(final PathNode next)
   {
      if (this.openList == null || updateTotal(next) < updateTotal(this.openList))
      {
         next.next = this.openList;
         this.openList = next;
      }
      else
      {
         // Otherwise it goes before the first node with a strictly larger total, so ties queue
         // behind existing nodes, or at the end if none is larger.
         PathNode openList = this.openList;
         while (openList != null)
         {
            final PathNode pathNode = openList;
            if ((openList = openList.next) == null)
            {
               pathNode.next = next;
               return;
            }
            if (updateTotal(next) < updateTotal(openList))
            {
               pathNode.next = next;
               next.next = openList;
               return;
            }
         }
      }
   }

}
