package javax.mobile.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Draws on one image with the phone's rules. The translation moves the origin of every later
 * call; the clip is given and reported in translated coordinates, but stays where it is on the
 * image when the translation changes. setClip narrows the clip to its intersection with a
 * rectangle, restoreClip sets it outright.
 */
public final class Graphics
{
    // Anchor bits; 0 means top left.
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int RIGHT = 8;
    public static final int BOTTOM = 32;

    // drawRegion transforms.
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;

    private final BufferedImage target;
    private final Graphics2D g;

    private int translateX;
    private int translateY;

    // The clip in image coordinates (not translated).
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    Graphics( BufferedImage target )
    {
        this.target = target;
        g = target.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        g.setColor( Color.BLACK );
        applyClip( 0, 0, target.getWidth(), target.getHeight() );
    }

    private void applyClip( int x, int y, int w, int h )
    {
        clipX = x;
        clipY = y;
        clipWidth = Math.max( 0, w );
        clipHeight = Math.max( 0, h );
        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    // Colour

    public void setColor( int rgb )
    {
        g.setColor( new Color( rgb & 0xFFFFFF ) );
    }

    public void setColor( int r, int gr, int b )
    {
        g.setColor( new Color( r & 0xFF, gr & 0xFF, b & 0xFF ) );
    }

    // Shapes

    public void fillRect( int x, int y, int w, int h )
    {
        g.fillRect( x + translateX, y + translateY, w, h );
    }

    /** Outlines w + 1 by h + 1 pixels, as on the phone. */
    public void drawRect( int x, int y, int w, int h )
    {
        g.drawRect( x + translateX, y + translateY, w, h );
    }

    public void fillArc( int x, int y, int w, int h, int startAngle, int arcAngle )
    {
        g.fillArc( x + translateX, y + translateY, w, h, startAngle, arcAngle );
    }

    // Images

    public void drawBitmap( Bitmap img, int x, int y, int anchor )
    {
        final BufferedImage source = sourceOf( img, 0, 0, img.getWidth(), img.getHeight() );

        x = anchorX( x, img.getWidth(), anchor );
        y = anchorY( y, img.getHeight(), anchor );

        g.drawImage( source, x + translateX, y + translateY, null );
    }

    /**
     * Draws the region sx, sy, sw, sh of img turned by transform (TRANS_*), its transformed box
     * placed at x, y by anchor.
     */
    public void drawRegion( Bitmap img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor )
    {
        final BufferedImage source = sourceOf( img, sx, sy, sw, sh );

        if ( source != img.getImage() )
        {
            // The region was copied out: it now starts at 0, 0.
            sx = 0;
            sy = 0;
        }

        final int dx = anchorX( x, sw, anchor ) + translateX;
        final int dy = anchorY( y, sh, anchor ) + translateY;

        if ( transform == TRANS_NONE )
        {
            g.drawImage( source, dx, dy, dx + sw, dy + sh, sx, sy, sx + sw, sy + sh, null );
            return;
        }

        // Maps region pixel (u, v), 0 <= u < sw and 0 <= v < sh, into the sw x sh box.
        final AffineTransform map;

        switch ( transform )
        {
            case TRANS_MIRROR_ROT180: // top-bottom flip
                map = new AffineTransform( 1, 0, 0, -1, 0, sh );
                break;

            case TRANS_MIRROR: // left-right flip
                map = new AffineTransform( -1, 0, 0, 1, sw, 0 );
                break;

            case TRANS_ROT180:
                map = new AffineTransform( -1, 0, 0, -1, sw, sh );
                break;

            default:
                throw new IllegalArgumentException( "transform " + transform );
        }

        final AffineTransform at = AffineTransform.getTranslateInstance( dx, dy );

        at.concatenate( map );
        at.translate( -sx, -sy );

        // Only the region is drawn: clip to the destination box as well.
        final Graphics2D region = ( Graphics2D )g.create();

        region.clipRect( dx, dy, sw, sh );
        region.drawImage( source, at, null );
        region.dispose();
    }

    /**
     * The image to draw from: img's own pixels, or a copy of the region when img is the image
     * this Graphics draws on (the level draws its back buffer into itself shifted).
     */
    private BufferedImage sourceOf( Bitmap img, int sx, int sy, int sw, int sh )
    {
        final BufferedImage image = img.getImage();

        if ( image != target )
        {
            return image;
        }

        final BufferedImage copy = new BufferedImage( Math.max( 1, sw ), Math.max( 1, sh ), image.getType() == BufferedImage.TYPE_INT_ARGB ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB );
        final Graphics2D cg = copy.createGraphics();

        cg.drawImage( image, -sx, -sy, null );
        cg.dispose();

        return copy;
    }

    private static int anchorX( int x, int w, int anchor )
    {
        if ( ( anchor & HCENTER ) != 0 )
        {
            return x - w / 2;
        }

        if ( ( anchor & RIGHT ) != 0 )
        {
            return x - w;
        }

        return x;
    }

    private static int anchorY( int y, int h, int anchor )
    {
        if ( ( anchor & VCENTER ) != 0 )
        {
            return y - h / 2;
        }

        if ( ( anchor & BOTTOM ) != 0 )
        {
            return y - h;
        }

        return y;
    }

    // Clip

    /** Narrows the clip to its intersection with the rectangle. */
    public void setClip( int x, int y, int w, int h )
    {
        final int left = Math.max( clipX, x + translateX );
        final int top = Math.max( clipY, y + translateY );
        final int right = Math.min( clipX + clipWidth, x + translateX + w );
        final int bottom = Math.min( clipY + clipHeight, y + translateY + h );

        applyClip( left, top, right - left, bottom - top );
    }

    /** Sets the clip to the rectangle, whatever it was. */
    public void restoreClip( int x, int y, int w, int h )
    {
        applyClip( x + translateX, y + translateY, w, h );
    }

    public int getClipX()
    {
        return clipX - translateX;
    }

    public int getClipY()
    {
        return clipY - translateY;
    }

    public int getClipWidth()
    {
        return clipWidth;
    }

    public int getClipHeight()
    {
        return clipHeight;
    }

    // Translation

    /** Moves the origin by x, y (the translations add up). */
    public void translate( int x, int y )
    {
        translateX += x;
        translateY += y;
    }

    public int getTranslateX()
    {
        return translateX;
    }

    public int getTranslateY()
    {
        return translateY;
    }
}
