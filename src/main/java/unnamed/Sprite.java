package unnamed;

public final class Sprite {

	/** 0 = free, 1 = animation finished, 2 = animated, 3 = overlay. */
	public byte state;
	/**
	 * 0 means renderOrdered draws the sprite.
	 */
	public byte visible;

	public IndexMapper track;
	public int posX;
	public int posY;

	/**
	 * Added to y when drawing, and used by renderOrdered as the depth key.
	 */
	public int baseY;
	public byte group;
	public int boundsX;
	public int boundsY;
	public byte event;
	public byte attribute;
	public byte goalID;
	public int velocityX;
	public int velocityY;


	/** The ID of the tile from which the sprite uses its graphics. */
	public short tileIndex;
	/** The render mode of the sprite. */
	public byte transform;

	public Frame frame;
	public byte frameStep;

	public byte drawX;
	public byte drawY;
	/**
	 * A negative value holds the current step.
	 */
	public byte frameTimer;
	public byte flipFlags;
	public byte scale;


}
