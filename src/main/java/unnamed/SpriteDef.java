/*
 * Plain data holder for a sprite definition: bitmap and mask, source position, size, offsets,
 * anchor, flags and frame table, with no behavior.
 */
package unnamed;

import javax.mobile.ui.Bitmap;

public final class SpriteDef
{

    public short srcX;
    public short srcY;

    public Bitmap bitmap;
    public Bitmap maskBitmap;

    public short width;
    public short height;

    public short offsetX;
    public short offsetY;

    public byte flags;
    public boolean mirrored;

    public short anchorX;

    public short[][] frames;


}
