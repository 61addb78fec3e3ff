package unnamed;

import java.io.DataInputStream;

import javax.mobile.ui.Bitmap;
import javax.mobile.ui.Graphics;

/**
 * Bitmap font with 6 metric bytes per glyph: source x and y in the bitmap (unsigned), width,
 * height, vertical offset and advance.
 */
public final class Font
{

	private Bitmap bitmap;

	private byte[] metrics;
	/**
	 * Maps the low byte of a character to its glyph's offset in metrics. Characters not in the
	 * file map to 0, the first glyph.
	 */
	private short[] charIndex;

	private int acuteIndex;
	private int diaeresisIndex;
	private int graveIndex;
	private int circumflexIndex;
	private int tildeIndex;

	public int lineHeight;


	/**
	 * Layout: 1 header byte, an int bitmap length, the bitmap bytes, a glyph count minus one, then
	 * a character code plus 6 metric bytes per glyph. Any exception is swallowed.
	 */
	public Font( String fontFile )
	{
		try
		{
			final DataInputStream in = new DataInputStream( getClass().getResourceAsStream( fontFile ) );


			// Skip header
			in.readByte();


			// Load font bitmap
			final byte[] data = new byte[ in.readInt() ];

			in.readFully( data );


			bitmap = Bitmap.decode( data, 0, data.length );


			// Load the glyph table: character code and metrics
			final int charCount = ( in.readByte() & 0xFF ) + 1;

			// The count is stored minus one so that 1 to 256 glyphs fit in a byte; for example,
			// 0xFF gives 256.
			metrics = new byte[ charCount * 6 ];
			charIndex = new short[ 256 ];

			lineHeight = 0;

			for ( int i = 0, index; i < charCount; ++i )
			{
				index = i * 6;


				int c = in.readByte() & 0xFF;


				metrics[ index ] = in.readByte();
				metrics[ index + 1 ] = in.readByte();
				metrics[ index + 2 ] = in.readByte();
				metrics[ index + 3 ] = in.readByte();

				// lineHeight ends up as the tallest glyph height.
				if ( metrics[ index + 3 ] > lineHeight )
				{
					lineHeight = metrics[ index + 3 ];
				}

				metrics[ index + 4 ] = in.readByte();
				metrics[ index + 5 ] = in.readByte();

				// The largest offset is 255 * 6 = 1530, which fits in a short.
				charIndex[ c ] = ( short )index;
			}


			in.close();


			// Cache special characters.
			acuteIndex = charIndex[ 0xB4 ];
			diaeresisIndex = charIndex[ 0xA8 ];
			graveIndex = charIndex[ 0x60 ];
			circumflexIndex = charIndex[ 0x5E ];
			tildeIndex = charIndex[ 0x7E ];
		}
		catch ( Exception e )
		{

		}
	}


	/**
	 * Returns the amount of the screen the character advances after it is printed.
	 *
	 * @param  c  representation of the character to check
	 *
	 * @return  the number of pixels the character advances across the screen
	 */
	public final int charAdvance(char c)
	{
		// Only the low 8 bits are used, so characters 256 apart share a glyph.
		return metrics[ charIndex[ c & 0xFF ] + 5 ];
	}


	// Measures the glyph width of the character passed.
	public final int getBaseWidth(char c)
	{
		return metrics[charIndex[c & 0xFF] + 2];
	}


	public final int stringWidth( String text )
	{
		int width = 0;


		// Every character adds its advance except the last, which adds its glyph width. The accent
		// glyphs are skipped, as drawString does not advance for them.
		for ( int i = 0, n = text.length(), glyph; n != 0; ++i, --n )
		{
			glyph = charIndex[ text.charAt( i ) & 0xFF ];

			if ( glyph != acuteIndex && glyph != diaeresisIndex && glyph != graveIndex && glyph != circumflexIndex && glyph != tildeIndex )
			{
				width += n > 1 ? metrics[ glyph + 5 ] : metrics[ glyph + 2 ];
			}
		}


		return width;
	}


	public final void drawChar( Graphics g, char c, int x, int y, int flags )
	{
		// Only the low 8 bits are used, as in charAdvance.
		final int glyph = charIndex[ c & 0xFF ];


		final int cx = g.getClipX();
		final int cy = g.getClipY();

		final int cWidth = g.getClipWidth();
		final int cHeight = g.getClipHeight();


		// Clipping to the glyph box shows only that glyph's part of the bitmap.
		g.setClip( x, y + metrics[ glyph + 4 ], metrics[ glyph + 2 ], metrics[ glyph + 3 ] );
		g.drawBitmap( bitmap, x - ( metrics[ glyph ] & 0xFF ), y + metrics[ glyph + 4 ] - ( metrics[ glyph + 1 ] & 0xFF ), 0 );


		g.restoreClip( cx, cy, cWidth, cHeight );
	}


	public final void drawString( Graphics g, String text, int x, int y, int flags )
	{
		// Enable text alignment.
		if ( ( flags & 0xF ) != 0 )
		{
			// The low nibble multiplies half the width: 1 centres and 2 right-aligns. For example,
			// width 40 with value 2 gives x -= 40. The next nibble does the same with lineHeight.
			x -= ( stringWidth( text ) >> 1 ) * ( flags & 0xF );
		}

		if ( ( flags & 0xF0 ) != 0 )
		{
			y -= ( lineHeight >> 1 ) * ( ( flags >> 4 ) & 0xF );
		}


		final int cx = g.getClipX();
		final int cy = g.getClipY();

		final int cWidth = g.getClipWidth();
		final int cHeight = g.getClipHeight();


		int diacritic = 0;


		for ( int i = 0, n = text.length(), c; n != 0; ++i, --n )
		{
			// Accent characters neither draw nor advance. The last one before a glyph wins, and a
			// trailing accent is dropped.
			switch ( c = text.charAt( i ) )
			{

				// Accent characters are remembered and drawn over the next character

				case 0xB4:
					{
						diacritic = acuteIndex;

						break;
					}

				case 0xA8:
					{
						diacritic = diaeresisIndex;

						break;
					}

				case 0x60:
					{
						diacritic = graveIndex;

						break;
					}

				case 0x5E:
					{
						diacritic = circumflexIndex;

						break;
					}

				case 0x7E:
					{
						diacritic = tildeIndex;

						break;
					}

				default:
					{
						// Only the low 8 bits are used, as in charAdvance.
						c = charIndex[ c & 0xFF ];


						// The caller's clip is restored before narrowing it to each glyph box.
						g.restoreClip( cx, cy, cWidth, cHeight );
						g.setClip( x, y + metrics[ c + 4 ], metrics[ c + 2 ], metrics[ c + 3 ] );

						g.drawBitmap( bitmap, x - ( metrics[ c ] & 0xFF ), y + metrics[ c + 4 ] - ( metrics[ c + 1 ] & 0xFF ), 0 );


						if ( diacritic != 0 )
						{
							// The accent is right-aligned to the base glyph's advance. For
							// example, advance 8 and accent advance 3 give dx = x + 5.
							final int dx = x + metrics[ c + 5 ] - metrics[ diacritic + 5 ];
							final int dy = y + metrics[ diacritic + 4 ];


							g.restoreClip( cx, cy, cWidth, cHeight );
							g.setClip( dx, dy, metrics[ diacritic + 2 ], metrics[ diacritic + 3 ] );

							g.drawBitmap( bitmap, dx - ( metrics[ diacritic ] & 0xFF ), dy - ( metrics[ diacritic + 1 ] & 0xFF ), 0 );


							diacritic = 0;
						}


						x += metrics[ c + 5 ];

						break;
					}
			}
		}


		// Leaves the caller's clip as it was on entry.
		g.restoreClip( cx, cy, cWidth, cHeight );
	}

}
