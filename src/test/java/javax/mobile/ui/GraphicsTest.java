/*
 * Checks Graphics clipping, translation, region transforms, anchors and copying a Bitmap into
 * itself by drawing into fresh Bitmaps and reading back single pixels. Most tests paint one large
 * fillRect and then test pixels just inside and just outside each expected edge, so an off-by-one
 * in the clip or in placement shows as a wrong colour. As these checks assert, pixels never drawn
 * read back as white.
 */
package javax.mobile.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GraphicsTest
{
    private static final int WHITE = 0xFFFFFF;
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int GREEN = 0x00FF00;
    private static final int GREY = 0x808080;

    /**
     * Masks off the top byte so the pixel compares with the 24-bit colour constants.
     */
    private static int rgb( Bitmap b, int x, int y )
    {
        return b.getImage().getRGB( x, y ) & 0xFFFFFF;
    }

    private static void assertClip( Graphics g, int x, int y, int w, int h )
    {
        // Compares all four values as one string, so a failure shows the whole clip at once.
        assertEquals( x + "," + y + " " + w + "x" + h, g.getClipX() + "," + g.getClipY() + " " + g.getClipWidth() + "x" + g.getClipHeight() );
    }

    private static Bitmap filled( int w, int h, int rgb )
    {
        final Bitmap b = Bitmap.create( w, h );
        final Graphics g = b.getGraphics();

        g.setColor( rgb );
        g.fillRect( 0, 0, w, h );

        return b;
    }

    @Test
    void setClipNarrowsToTheIntersection()
    {
        final Bitmap b = Bitmap.create( 20, 20 );
        final Graphics g = b.getGraphics();

        // 2,2 10x10 covers x and y 2..11, and 6,0 10x8 covers x 6..15 and y 0..7. Their overlap is
        // x 6..11 by y 2..7, which is 6,2 6x6.
        g.setClip( 2, 2, 10, 10 );
        g.setClip( 6, 0, 10, 8 );

        assertClip( g, 6, 2, 6, 6 );

        g.setColor( RED );
        g.fillRect( 0, 0, 20, 20 );

        assertEquals( RED, rgb( b, 6, 2 ) );
        assertEquals( RED, rgb( b, 11, 7 ) );
        assertEquals( WHITE, rgb( b, 5, 2 ) );
        assertEquals( WHITE, rgb( b, 12, 7 ) );
        assertEquals( WHITE, rgb( b, 6, 1 ) );
        assertEquals( WHITE, rgb( b, 6, 8 ) );
    }

    @Test
    void restoreClipSetsTheClipOutright()
    {
        final Bitmap b = Bitmap.create( 20, 20 );
        final Graphics g = b.getGraphics();

        g.setClip( 0, 0, 4, 4 );
        // restoreClip replaces the clip instead of intersecting it: 8,8 6x6 lies wholly outside
        // 0,0 4x4, yet it becomes the clip.
        g.restoreClip( 8, 8, 6, 6 );

        assertClip( g, 8, 8, 6, 6 );

        g.setColor( RED );
        g.fillRect( 0, 0, 20, 20 );

        assertEquals( RED, rgb( b, 8, 8 ) );
        assertEquals( RED, rgb( b, 13, 13 ) );
        assertEquals( WHITE, rgb( b, 2, 2 ) );
        assertEquals( WHITE, rgb( b, 14, 14 ) );
    }

    @Test
    void theClipIsInTranslatedCoordinates()
    {
        final Bitmap b = Bitmap.create( 20, 20 );
        final Graphics g = b.getGraphics();

        g.translate( 5, 3 );

        // Translating by 5,3 moves the origin, so the untouched full-image clip reads back at
        // -5,-3.
        assertClip( g, -5, -3, 20, 20 );

        // In translated coordinates, 0,0 4x4 covers image pixels 5..8 by 3..6.
        g.setClip( 0, 0, 4, 4 );

        assertClip( g, 0, 0, 4, 4 );

        // Translations add up; the clip stays where it is on the image.
        g.translate( 1, 1 );

        assertEquals( 6, g.getTranslateX() );
        assertEquals( 4, g.getTranslateY() );
        // With 6,4 in all, the same image area 5..8 by 3..6 reads back as -1,-1.
        assertClip( g, -1, -1, 4, 4 );

        g.setColor( RED );
        g.fillRect( -10, -10, 40, 40 );

        assertEquals( RED, rgb( b, 5, 3 ) );
        assertEquals( RED, rgb( b, 8, 6 ) );
        assertEquals( WHITE, rgb( b, 4, 3 ) );
        assertEquals( WHITE, rgb( b, 9, 6 ) );
        assertEquals( WHITE, rgb( b, 5, 7 ) );

        // restoreClip takes translated coordinates too (Font restores what it read).
        g.restoreClip( 2, 2, 3, 3 );

        // With translation 6,4, the clip 2,2 3x3 covers image pixels 8..10 by 6..8, while 7,5
        // keeps the red of the earlier fill.
        assertClip( g, 2, 2, 3, 3 );

        g.setColor( BLUE );
        g.fillRect( -10, -10, 40, 40 );

        assertEquals( BLUE, rgb( b, 8, 6 ) );
        assertEquals( BLUE, rgb( b, 10, 8 ) );
        assertEquals( RED, rgb( b, 7, 5 ) );
        assertEquals( WHITE, rgb( b, 11, 9 ) );
    }

    @Test
    void drawRegionTransformsReflectTheRegion()
    {
        // A 4 x 2 region at 1, 1 of a grey 6 x 4 image: white with red top-left, blue top-right
        // and green bottom-left.
        final Bitmap source = filled( 6, 4, GREY );
        final Graphics s = source.getGraphics();

        s.setColor( WHITE );
        s.fillRect( 1, 1, 4, 2 );
        s.setColor( RED );
        s.fillRect( 1, 1, 1, 1 );
        s.setColor( BLUE );
        s.fillRect( 4, 1, 1, 1 );
        s.setColor( GREEN );
        s.fillRect( 1, 2, 1, 1 );

        // Transform 1 swaps the rows and 2 swaps the columns. 3 does both, a half turn that puts
        // the white bottom-right at the top-left.
        final int[][] corners = {
            // transform, then top-left, top-right, bottom-left, bottom-right of the drawn box
            { 0, RED, BLUE, GREEN, WHITE },
            { 1, GREEN, WHITE, RED, BLUE }, // top-bottom
            { 2, BLUE, RED, WHITE, GREEN }, // left-right (MIRROR)
            { 3, WHITE, GREEN, BLUE, RED }, // both
        };

        for ( int[] expected : corners )
        {
            final Bitmap b = Bitmap.create( 10, 10 );

            // With anchor 0, the 4x2 region drawn at 3,5 covers 3..6 by 5..6, so the checks below
            // read its four corners.
            b.getGraphics().drawRegion( source, 1, 1, 4, 2, expected[ 0 ], 3, 5, 0 );

            final String transform = "transform " + expected[ 0 ];

            assertEquals( expected[ 1 ], rgb( b, 3, 5 ), transform );
            assertEquals( expected[ 2 ], rgb( b, 6, 5 ), transform );
            assertEquals( expected[ 3 ], rgb( b, 3, 6 ), transform );
            assertEquals( expected[ 4 ], rgb( b, 6, 6 ), transform );
            // Nothing of the grey outside the region is drawn.
            assertEquals( WHITE, rgb( b, 2, 5 ), transform );
            assertEquals( WHITE, rgb( b, 7, 5 ), transform );
            assertEquals( WHITE, rgb( b, 3, 4 ), transform );
            assertEquals( WHITE, rgb( b, 3, 7 ), transform );
        }
    }

    @Test
    void anchorsPlaceTheImageByItsCentreOrTopCentre()
    {
        final Bitmap b = Bitmap.create( 20, 20 );
        final Graphics g = b.getGraphics();

        // 3 = HCENTER | VCENTER: a 4 x 2 image at 10, 10 covers 8..11 x 9..10.
        g.drawBitmap( filled( 4, 2, RED ), 10, 10, 3 );

        assertEquals( RED, rgb( b, 8, 9 ) );
        assertEquals( RED, rgb( b, 11, 10 ) );
        assertEquals( WHITE, rgb( b, 7, 9 ) );
        assertEquals( WHITE, rgb( b, 12, 10 ) );
        assertEquals( WHITE, rgb( b, 8, 8 ) );
        assertEquals( WHITE, rgb( b, 8, 11 ) );

        // 17 = HCENTER | TOP: at 10, 2 it covers 8..11 x 2..3.
        g.drawBitmap( filled( 4, 2, BLUE ), 10, 2, 17 );

        assertEquals( BLUE, rgb( b, 8, 2 ) );
        assertEquals( BLUE, rgb( b, 11, 3 ) );
        assertEquals( WHITE, rgb( b, 7, 2 ) );
        assertEquals( WHITE, rgb( b, 12, 2 ) );
        assertEquals( WHITE, rgb( b, 8, 1 ) );
        assertEquals( WHITE, rgb( b, 8, 4 ) );

        // drawRegion anchors the region's box the same way.
        g.drawRegion( filled( 6, 6, GREEN ), 0, 0, 2, 2, 0, 4, 16, 3 );

        // With anchor 3, the 2x2 region centred on 4,16 starts at 4 - 1, 16 - 1 and covers 3..4 by
        // 15..16.
        assertEquals( GREEN, rgb( b, 3, 15 ) );
        assertEquals( GREEN, rgb( b, 4, 16 ) );
        assertEquals( WHITE, rgb( b, 2, 15 ) );
        assertEquals( WHITE, rgb( b, 5, 16 ) );
    }

    /**
     * Multiplication binds before the shifts and the shifts before the OR, so red is 30x and green
     * is 30y. For x and y up to 7 both stay within a byte, which gives each pixel its own colour;
     * for example, 2,1 gives 0x3C1E00.
     */
    private static int shade( int x, int y )
    {
        return x * 30 << 16 | y * 30 << 8;
    }

    @Test
    void aBitmapDrawnIntoItselfShiftedMovesItsPixels()
    {
        final Bitmap b = Bitmap.create( 8, 8 );
        final Graphics g = b.getGraphics();

        for ( int y = 0; y < 8; ++y )
        {
            for ( int x = 0; x < 8; ++x )
            {
                g.setColor( shade( x, y ) );
                g.fillRect( x, y, 1, 1 );
            }
        }

        // As the level scrolls its back buffer: a step left.
        g.drawBitmap( b, -2, 0, 0 );

        for ( int y = 0; y < 8; ++y )
        {
            for ( int x = 0; x < 6; ++x )
            {
                // Drawn at -2, each pixel takes the one two columns to its right. Columns 6 and 7
                // get nothing from the source and are not checked.
                assertEquals( shade( x + 2, y ), rgb( b, x, y ), "left, at " + x + ", " + y );
            }
        }

        // And back down and right, which drawing in place would smear.
        g.drawBitmap( b, 2, 2, 0 );

        for ( int y = 2; y < 8; ++y )
        {
            for ( int x = 2; x < 8; ++x )
            {
                // After both moves, pixel x,y holds what the first move left at x-2,y-2, which is
                // shade(x, y-2). A top-down copy in place would overwrite rows before they were
                // read.
                assertEquals( shade( x, y - 2 ), rgb( b, x, y ), "down right, at " + x + ", " + y );
            }
        }
    }
}
