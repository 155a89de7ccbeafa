/*
 * Holds a widget's position, kind, flag bits, label and an optional text layout with an effect
 * animation; tick and paint do nothing here and are left for subclasses. Building a widget brings
 * the shared map page up to date with GameScreen. setLayout loads the effect from IdTable only
 * when a default bank has been set, and setActive resets the effect on deactivation and loads it
 * on activation when a layout exists.
 */
package unnamed;

import zalbenix.main.GameScreen;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for on-screen widgets. Every instance shares one static map-page TileMap and one
 * default animation bank.
 */
public class Widget {
	protected static TileMap mapPage=null;
	public int type=-1;
	public int originX=0;
	public int originY=0;
	private int flags=0;
	protected byte mode=1;
	protected byte variant=0;
	protected String label=null;
	public int index=-1;
	protected byte kind=0;
	protected byte subKind=0;
	byte depth=0;
	/**
	 * -1 means no bank has been set; the value is shared by every widget.
	 */
	private static short defaultBank=-1;
	protected SpriteAnimation effect=null;
	protected boolean active=false;
	protected short layoutX=-1;
	protected short layoutY=-1;
	protected short layoutWidth=-1;
	protected short layoutHeight=-1;
	protected short effectX=-1;
	protected short effectXWithoutText=-1;
	protected boolean hasLayout=false;
	protected String text=null;
	protected byte anchorX=0;
	protected byte anchorY=0;
	
	
	public Widget(int id, int x, int y, String label, int kind,int subkind) {
		// When the screen's map page has changed since the last widget was built, the cached one
		// is disposed before the new one is cached, so only one is held.
		if(mapPage!=GameScreen.getInstance().getMapPage()) {
			if(mapPage!=null)
			mapPage.dispose();
			mapPage = GameScreen.getInstance().getMapPage();
		}
		this.type=id;
		this.label=label;
		this.setPosition(x, y);
        this.kind=(byte)kind;
        this.subKind=(byte)subkind;
	}
	
    public final void setKind(byte kind,byte subkind) {
        this.kind = kind;
        this.subKind = subkind;
    }
	public void setPosition(int x, int y) {
		this.originX=x;
		this.originY=y;
	}
	public void tick() {
	}
	public void paint(Graphics g,int transX,int transY){
	}
	public void paintFrame(Graphics g, int xoff, int yoff, int w, int h, int trsX, int trsY){
		
	}
	/**
	 * The bits are added only when none of them is already set, so with flags 0x1 a call with 0x3
	 * changes nothing, while hasFlag needs every bit of its argument.
	 */
	public final void addFlag(int flag) {
		if ((flags&flag) == 0) {
			flags+=flag;
		}
	}

    public final boolean hasFlag(int flag) {
    	if((flags&flag)==flag) {
    		return true;
    	}
    	return false;
    }
   
    public static boolean hasBit5(int bits,int bitValue){
		// Only bit 0x20 is tested. The bitValue parameter is not read.
		if((bits&0x20)==0x20) {
    		return true;
    	}
    	return false;
    }
    public void clearLabel(){
    	this.label=null;
    }
    public static void setDefaultBank(short bankId){
        defaultBank=bankId;
    }

    public final void setLayout(String str, short x, short y, short w, short h, short effectX, short effectXWithoutText) {
    	this.hasLayout=true;
        this.text=str;
        this.layoutX=x;
        this.layoutY=y;
        this.layoutWidth=w;
        this.layoutHeight=h;
        this.effectX=effectX;
        this.effectXWithoutText=effectXWithoutText;

        // An effect that is already present is kept, and none is loaded while the bank is still
        // -1.
        if (this.effect==null && defaultBank !=-1) {
            this.effect=IdTable.getRecord(defaultBank);
        }
    }

	public final void setActive(boolean active) {
		if(this.active!=active) {
			this.active=active;
            // Deactivating resets the effect but keeps it; activating loads one only when
            // setLayout has run and no effect is held.
            if (!this.active && this.effect!=null) {
                this.effect.reset();
            }
            else if (this.active && hasLayout && this.effect==null) {
            	this.effect=IdTable.getRecord(defaultBank);
            }
		}
	}
}
