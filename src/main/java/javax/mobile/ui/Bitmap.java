package javax.mobile.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image: a BufferedImage of type INT_RGB, or INT_ARGB when the decoded picture has
 * transparency. Images made by create are opaque and filled white, as on the phone.
 */
public final class Bitmap
{
    private final BufferedImage image;

    private Bitmap( BufferedImage image )
    {
        this.image = image;
    }

    /**
     * Reads an image resource from the class path, e.g. "/m.png".
     */
    public static Bitmap load( String resource ) throws IOException
    {
        try ( InputStream in = Bitmap.class.getResourceAsStream( resource ) )
        {
            if ( in == null )
            {
                throw new IOException( "no image resource " + resource );
            }

            final BufferedImage read = ImageIO.read( in );

            if ( read == null )
            {
                throw new IOException( "not a readable image: " + resource );
            }

            return new Bitmap( convert( read ) );
        }
    }

    /** A new mutable image of w x h pixels, filled white. */
    public static Bitmap create( int w, int h )
    {
        final BufferedImage created = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        final Graphics2D g = created.createGraphics();

        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, w, h );
        g.dispose();

        return new Bitmap( created );
    }

    /**
     * Decodes length bytes of image data (PNG and whatever else ImageIO reads) starting at
     * offset. Throws IllegalArgumentException when they are no readable image.
     */
    public static Bitmap decode( byte[] data, int offset, int length )
    {
        final BufferedImage read;

        try
        {
            read = ImageIO.read( new ByteArrayInputStream( data, offset, length ) );
        }
        catch ( IOException e )
        {
            throw new IllegalArgumentException( "image data cannot be decoded", e );
        }

        if ( read == null )
        {
            throw new IllegalArgumentException( "image data in an unknown format" );
        }

        return new Bitmap( convert( read ) );
    }

    /** Copies a decoded picture into INT_RGB, or INT_ARGB when it has transparency. */
    private static BufferedImage convert( BufferedImage read )
    {
        final int type = read.getColorModel().getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

        if ( read.getType() == type )
        {
            return read;
        }

        final BufferedImage converted = new BufferedImage( read.getWidth(), read.getHeight(), type );
        final Graphics2D g = converted.createGraphics();

        g.drawImage( read, 0, 0, null );
        g.dispose();

        return converted;
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    /** A new Graphics drawing on this image: the clip is the whole image, no translation. */
    public Graphics getGraphics()
    {
        return new Graphics( image );
    }

    /** The pixels themselves (the display copies them to the window; tests read them). */
    public BufferedImage getImage()
    {
        return image;
    }
}
