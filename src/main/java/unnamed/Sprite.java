package unnamed;

public final class Sprite {

	/** 0 = free, 1 = animation finished, 2 = animated, 3 = overlay. */
	public byte state;
	/**
	 * 0 means paint draws the sprite.
	 */
	public byte hidden;

	public IndexMapper sheet;
	public int posX;
	public int posY;

	/**
	 * Added to y when drawing, and used by paint as the depth key.
	 */
	public int baseY;
	public byte group;
	public int velocity;
	public int altitude;
	public byte tag;
	public byte ownerIndex;
	public byte frame;
	public int driftX;
	public int driftY;


	/** The ID of the tile from which the sprite uses its graphics. */
	public short drawFrame;
	/** The render mode of the sprite. */
	public byte drawFlags;

	public Frame sequence;
	public byte animFrame;

	public byte drawX;
	public byte drawY;
	/**
	 * A negative value holds the current step.
	 */
	public byte animState;
	public byte flipFlags;
	public byte scale;


}
