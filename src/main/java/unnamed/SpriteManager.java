package unnamed;

import javax.mobile.ui.Graphics;

/**
 * Manages all physical sprites in the level.
 */
public final class SpriteManager {

	/**
	 * Shared by all managers, and must be set before paint meets an overlay or a negative
	 * tag.
	 */
	public static LevelScreen level;


	/** Number of sprite slots.  */
	public int count;
	/** Table in which all physical sprites in the level are stored.  */
	public Sprite[] sprites;

	/**
	 * Scratch value used only while paint computes order.
	 */
	private int rank;
	private int[] order;


	/**
	 * Constructor.
	 */
	public SpriteManager( int maxSprites ) {

		// count must match sprites.length, because every loop is bounded by count.
		count = maxSprites;

		// Allocate memory for all possible "physical" sprites in the level.
		sprites = new Sprite[ maxSprites ];


		// Pre-allocate all sprites used in the level
		for ( int i = 0; i < maxSprites; ++i ) {

			sprites[ i ] = new Sprite();
			sprites[ i ].state = 0;

		}

	}


	/**
	 * Initializes and places an overlay object.
	 */
	public final void attach( Sprite overlay, int slotIndex, byte frame ) {
		// Replaces the slot's pre-allocated Sprite. With state 3, update and paintRange skip it and
		// only paint draws it.
		overlay.frame = frame;
		sprites[ slotIndex ] = overlay;
		overlay.state = 3;
	}


	/**
	 * <p>Spawns a physical sprite into the scene.</p>
	 *
	 * @param  frameSet       frame set the sprite is drawn and animated from
	 * @param  slot           slot to use, or -1 to use the first free slot
	 * @param  sequence       initial sequence
	 * @param  x              initial x position of the sprite
	 * @param  y              initial y position of the sprite
	 * @param  flipFlags      render mode flags
	 * @param  event          not used
	 * @param  scale          frame duration multiplier
	 *
	 * @return  the slot of the spawned sprite, or -1 if no slot was free
	 */
	public final short spawn( FrameSet frameSet, int slot, int sequence, int x, int y, int flipFlags, int event, int scale ) {
		IndexMapper mapper = frameSet.mapper;


		// An explicit slot is used even if it is occupied, and it is not range-checked.
		int index = slot;


		// If necessary, seek for an available slot for this sprite
		if ( index == -1 ) {
			for ( index = 0; index < count; ++index ) {
				if ( sprites[ index ].state == 0 ) {
					break;
				}
			}


			if ( index >= count ) {
				index = -1;
			}
		}


		// Fill sprite info in the available slot
		if ( index != -1 ) {
			final Sprite sprite = sprites[ index ];

			sprite.state = 2;

			sprite.drawFrame = ( short )mapper.map( 0 );
			sprite.sheet = mapper;
			sprite.sequence = null;

			// Position and drift are reset only here; setAnim keeps them.
			sprite.posX = x;
			sprite.posY = y;

			sprite.driftY = 0;
			sprite.driftX = 0;

			sprite.drawFlags = 0;
		}


		if ( index != -1 ) {
			setAnim( index, frameSet, sequence, flipFlags, scale );
		}


		// -1 stays -1 through the cast to short.
		return ( short )index;
	}


	/**
	 * Only state is reset. An overlay placed by attach stays in its slot and can be reused by
	 * spawn as an ordinary sprite.
	 */
	public final void clear() {
		// Clear all "physical" sprites.
		for ( int i = 0; i < count; ++i ) {
			sprites[ i ].state = 0;
		}
	}


	/**
	 * <p>Activates the specified sprite and starts its animation.</p>
	 *
	 * @param  slot           slot of the sprite to activate
	 * @param  frameSet       frame set the sprite is drawn and animated from
	 * @param  sequence       sequence to play
	 * @param  flipFlags      render mode flags
	 * @param  scale          frame duration multiplier
	 */
	public final void setAnim( int slot, FrameSet frameSet, int sequence, int flipFlags, int scale ) {
		sprites[ slot ].state = 2;

		sprites[ slot ].sheet = frameSet.mapper;
		sprites[ slot ].sequence = frameSet.frames[ frameSet.indexOf( sequence ) ];

		sprites[ slot ].flipFlags = ( byte )flipFlags;
		// Every frame duration is multiplied by this.
		sprites[ slot ].scale = ( byte )scale;


		sprites[ slot ].animFrame = 0;

		updateFrame( sprites[ slot ] );
	}


	/**
	 * frame.data holds 4 entries per step: tile, drawX, drawY, and a packed value whose high byte
	 * is transform bits and low byte is the duration. For example, step 2 reads data[8..11].
	 */
	private static void updateFrame( Sprite sprite )
	{
		final int frameIndex = sprite.animFrame << 2;


		// Copy frame data to sprite
		sprite.drawFrame = sprite.sequence.data[ frameIndex ];

		// The low two flip bits toggle the frame's own transform bits.
		sprite.drawFlags = ( byte )( ( ( sprite.sequence.data[ frameIndex + 3 ] >> 8 ) & 0xFF ) ^ ( sprite.flipFlags & 3 ) );

		sprite.drawX = ( byte )sprite.sequence.data[ frameIndex + 1 ];
		sprite.drawY = ( byte )sprite.sequence.data[ frameIndex + 2 ];


		if ( ( sprite.flipFlags & 1 ) != 0 ) {
			sprite.drawX = ( byte )( -sprite.drawX );
		}

		if ( ( sprite.flipFlags & 2 ) != 0 ) {
			sprite.drawY = ( byte )( -sprite.drawY );
		}


		// Products above 127 wrap negative, and a negative timer is never counted down, so that
		// step holds. A duration of 0 advances on the next tick.
		sprite.animState = ( byte )( ( sprite.sequence.data[ frameIndex + 3 ] & 0xFF ) * sprite.scale );
	}


	/**
	 * Moves sprites and animates them.
	 */
	public final void update() {

		for ( int i = count - 1; i >= 0; --i ) {
			if ( sprites[ i ].state != 2 ) {
				continue;
			}


			final Sprite sprite = sprites[ i ];

			sprite.posX += sprite.driftX;
			sprite.posY += sprite.driftY;


			if ( sprite.sequence != null )
			{
				// A timer of 3 reaches 0 on the third tick, and the step advances on that tick.
				if ( sprite.animState > 0 )
				{
					--sprite.animState;
				}

				if ( sprite.animState == 0 )
				{
					if ( ++sprite.animFrame >= sprite.sequence.data.length >> 2 ) {
						// loopStep -1 means the animation does not loop; otherwise it is the step
						// it loops back to.
						if ( sprite.sequence.loopStep == -1 ) {

							// High nibble 0x10 marks the sprite finished, 0x20 holds the last
							// step, and anything else frees the slot. continue skips updateFrame,
							// so the last step's data remains.
							switch ( sprite.flipFlags & 0xF0 ) {

								case 0x10: {
									sprite.state = 1;
									break;
								}

								case 0x20: {
									sprite.animFrame -= 1;
									// A negative timer is never decremented, so the held step
									// never advances.
									sprite.animState = -1;
									break;
								}

								default: {
									sprite.state = 0;
									break;
								}

							}

							continue;

						} else {
							sprite.animFrame = sprite.sequence.loopStep;
						}
					}


					updateFrame( sprite );
				}
			}

		}
	}


	/**
	 * Renders sprites used in the level.
	 */
	public final void paintRange( Graphics screen, int viewX, int viewY ) {

		// Paint "physical" sprites...
		for ( int i = 3; i < count && i < 0x63; ++i ) {

			final Sprite sprite = sprites[ i ];


			if ( sprite.state != 2 ) {
				continue;
			}


			sprite.sheet.draw(screen, sprite.drawFrame, sprite.drawX + sprite.posX, sprite.drawY + sprite.posY + sprite.baseY, sprite.drawFlags );
		}

	}


	/**
	 * With sorted, all slots, free ones included, are drawn in order of baseY, then group, then slot;
	 * order is allocated once at count size.
	 */
	public final void paint( Graphics g, boolean sorted ) {

		if ( order == null ) {

			order = new int[ count ];
		}


		// Compute the order in which to render physical sprites...
		if ( sorted ) {
			for ( int i = 0; i < count; ++i ) {
				rank = 0;

				// A rank counts the sprites that sort before this one; equal (baseY, group) pairs
				// keep slot order. For example, baseY 5, 3, 5 with groups 0, 0, 1 give ranks 1, 0,
				// 2.
				for ( int j = 0; j < count; ++j ) {
					if ( sprites[ i ].baseY > sprites[ j ].baseY ) {
						rank += 1;
					}

					if ( sprites[ i ].baseY == sprites[ j ].baseY && ( sprites[ i ].group > sprites[ j ].group || sprites[ i ].group == sprites[ j ].group && j < i ) ) {
						rank += 1;
					}
				}


				order[ rank ] = i;
			}
		}



		// Paint ordered "physical" sprites...
		for ( int i = 0; i < count; ++i ) {
			final Sprite p = sorted ? sprites[ order[ i ] ] : sprites[ i ];

			if ( p.state == 2 && p.hidden == 0 ) {
				p.sheet.draw( g, p.drawFrame, p.drawX + p.posX, p.drawY + p.posY + p.baseY, p.drawFlags );
			}


			if ( p.state == 3 ) {
				level.drawOverlay( g, p.frame, p.drawX + p.posX, p.drawY + p.posY + p.baseY );
			}


			// Event hooks run whatever the sprite's state is.
			if ( p.tag == -1 ) {
				level.drawCarried( g );
			}

			if ( p.tag == -2 ) {
				level.drawEffect( g, p );
			}

			if ( p.tag == -3 ) {
				level.drawEffect( g, p );
			}

			if ( p.tag == -5 ) {
				level.drawEffect( g, p );
			}

		}

	}

}
