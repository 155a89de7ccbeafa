package unnamed;

/**
 * One sprite rectangle of a cached image: the 13-byte imgRMS entry (six shorts and a transform byte).
 */
public final class SpriteInfo {
	public int id;
	public short imageId;
	public short x;
	public short y;
	public short width;
	public short height;
	public byte flags;

	/**
	 * Fields are stored as passed; flags holds the entry's transform byte.
	 */
	public SpriteInfo(int id, short imageId, short x, short y, short w, short h, byte flags) {
		this.id=id;
		this.imageId=imageId;
		this.x=x;
		this.y=y;
		this.width=w;
		this.height=h;
		this.flags=flags;
	}
}
