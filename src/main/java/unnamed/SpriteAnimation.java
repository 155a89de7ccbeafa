/*
 * Plays a list of frames, each a short array: index 2 holds the sprite count, index 3 how many
 * extra ticks to hold the frame, and from index 4 triples of sprite id and x and y offsets. update
 * advances at most one tick per frameInterval milliseconds of GameContext.lastFrameTime, and paint
 * draws the current frame's sprites relative to a given point, optionally with a region. A
 * negative loopCount loops forever; otherwise finished is set after loopCount passes, and a
 * oneShot animation stops drawing once finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {

	private short[][] frames = null;
	private byte frameCount=0;
	private byte currentFrame=0;
	public byte loopCount=0;
	private byte currentLoop=0;
	public boolean finished=false;
	private boolean oneShot=false;
	public short originX = 0;
	public short originY = 0;
	
  private short frameTick = 0;
  private int frameInterval=120;
  /**
   * Starting at 0 makes the first update act at once.
   */
  private long lastUpdate=0l;
  
   /**
	 * 构造函数，创建一个空的动画对象。
	 */
	public SpriteAnimation() {}
	
	public SpriteAnimation(short[][] frames, byte loopCount, boolean oneShot, short x, short y) {
		this.frames = frames;
		// frameCount is a byte, so a frame list must have at most 127 entries for the count to
		// stay positive.
		this.frameCount = (byte) frames.length;
		this.loopCount = loopCount;
		this.oneShot = oneShot;
		this.originX = x;
		this.originY = y;
        // This constructor always uses 100 ms; the 120 ms default applies only to the empty
        // constructor.
        setFrameInterval(100);	
	}
	/**
	 * 更新
	 */
	public final void update() {
		if (GameContext.lastFrameTime - lastUpdate < frameInterval) {
			return;
		}		
		lastUpdate = GameContext.lastFrameTime;
		
		// On the last frame, the hold count is not consulted, so that frame always lasts one
		// interval. For example, with loopCount 3 currentLoop goes to 1 and then 2, and finished
		// is set on the third pass; a loopCount of 0 finishes after one pass.
		if (this.currentFrame >= frameCount - 1) {
			if (loopCount<0) {
				//循环播放
				currentFrame=0;
				return;
			}
			if (currentLoop >= loopCount - 1) {				
				finished = true;
				currentFrame=0;
				currentLoop=0;
				return;
			}
						
			currentFrame=0;
			currentLoop++;

			return;
		}
		
		// frameTick is compared before it is incremented, so a hold of 2 advances on the third
		// tick and the frame lasts hold+1 intervals.
		if (frameTick++ >= frames[currentFrame][3]) {
			currentFrame++;		
          frameTick = 0;
      }          
	}
	/**
	 * 恢复状态
	 */
	public final void reset() {
		currentLoop=0;
		currentFrame = 0;
		frameTick=0;
		finished=false;
		// lastUpdate is zeroed so the next update acts immediately.
		lastUpdate=0;
	}

	public final void stop() {
		// update does not check finished, so frames keep advancing; only the oneShot check in
		// paint hides the animation.
		finished=true;
	}
	/**
	 * 绘制当前帧
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void paint(Graphics g, int x, int y) {
		if (oneShot) {
			if (this.finished) {
				return;
			}
		}

		short[] frame = frames[currentFrame];
		if (frame == null) {
			return;
		}

		// 帧数据从下标4起，每个精灵占3项：编号、x偏移、y偏移
		int index = 4;
		int spriteCount = frame[2];
		// The single-sprite branch draws the same result as the loop would with a count of 1.
		if (spriteCount==1) {			
			SpriteRegistry.drawSprite(g, frame[4], frame[5] + x, frame[6] + y);
			return;
		}
		for (int i=0; i < spriteCount; i++) {
			 SpriteRegistry.drawSprite(g, frame[index], frame[index + 1] + x, frame[index + 2] + y);
		     index += 3;
		}
	}
	
	/**
	 * 以附加的四个区域参数绘制当前帧
	 */
	public final void paint(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (oneShot) {
			if (this.finished) {
				return;
			}
		}

		short[] frame = frames[currentFrame];
		if (frame == null) {
			return;
		}

		int index = 4;
		int spriteCount = frame[2];
		if (spriteCount==1) {			
			SpriteRegistry.drawSpriteRegion(g, frame[4], frame[5] + x, frame[6] + y, clipX, clipY, clipWidth, clipHeight);
			return;
		}
		for (int i=0; i < spriteCount; i++) {
			SpriteRegistry.drawSpriteRegion(g, frame[index], frame[index + 1] + x, frame[index + 2] + y, clipX, clipY, clipWidth, clipHeight);
		    index += 3;
		}
	}	

	public final void clear() {
		// With frameCount 0, update always takes the last-frame branch (0 >= -1) and never indexes
		// frames.
		this.frames=null;
		this.frameCount=0;
		this.currentFrame=0;
	}
	
	/**
	 * 设置动画速度，小于10的值忽略
	 * @param delay 延时时间
	 */
	public final void setFrameInterval(int delay) {
		if (delay < 10) {
			return;
		}
		this.frameInterval = delay;
		// Every accepted delay is reported to GameContext.trackMaxFrameTime.
		GameContext.trackMaxFrameTime(delay);
	}
}
