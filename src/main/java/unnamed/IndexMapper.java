package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.mobile.ui.Bitmap;
import javax.mobile.ui.Graphics;

/**
 * A sprite sheet loaded from a binary resource (big-endian): a frame count, per frame six shorts
 * (source x, source y, width, height, offset x, offset y), a map count and that many shorts mapping
 * an animation tile id to a frame index, then an int length and that many bytes of an 8-bit indexed
 * PNG whose PLTE chunk starts at byte 33.
 */
public final class IndexMapper
{
  /** Byte offset of the PLTE chunk in the PNG: the 8-byte signature and the 25-byte IHDR chunk. */
  private static final int PALETTE_CHUNK = 33;
  /** MIDP transform for our flags: bit 1 reflects left-right (MIRROR), bit 2 top-bottom (MIRROR_ROT180). */
  private static final int[] MIDP_TRANSFORMS =
      {Graphics.TRANS_NONE, Graphics.TRANS_MIRROR, Graphics.TRANS_MIRROR_ROT180, Graphics.TRANS_ROT180};

  public SpriteDef[] frames; // the frames of the sheet.
  private short[] indices; // the frame index of each animation tile id.

  /**
   * Loads a sheet with the palette of its own image.
   * @param filename   the sheet resource, e.g. "/neng.s".
   * @return  this mapper.
   * @throws IOException
   *             if the resource is missing or can't be read.
   */
  public final IndexMapper load(String filename) throws IOException
  {
    return load(filename, null, -1, -1);
  }

  /**
   * Loads a sheet and splices a palette file into its image first.
   * @param filename   the sheet resource.
   * @param palette    a resource of raw RGB triples or <code>null</code> to keep the image's
   *         palette.
   * @param first      the first palette entry replaced, or -1 for entry 0.
   * @param last       the last palette entry replaced (inclusive), or -1 for as many entries as the
   *         palette file holds.
   * @return  this mapper.
   * @throws IOException
   *             if a resource is missing or can't be read.
   */
  public final IndexMapper load(String filename, String palette, int first, int last) throws IOException
  {
    DataInputStream data = new DataInputStream(open(filename));
    byte[] png;

    try
    {
      // read the frame rectangles.
      frames = new SpriteDef[data.readUnsignedShort()];
      for (int i = 0; i < frames.length; i++)
      {
        SpriteDef frame = new SpriteDef();
        frame.srcX = data.readShort();
        frame.srcY = data.readShort();
        frame.width = data.readShort();
        frame.height = data.readShort();
        frame.offsetX = data.readShort();
        frame.offsetY = data.readShort();
        frames[i] = frame;
      }

      // read the tile id to frame index map.
      indices = new short[data.readUnsignedShort()];
      for (int i = 0; i < indices.length; i++)
      {
        indices[i] = data.readShort();
      }

      // read the image bytes.
      png = new byte[data.readInt()];
      data.readFully(png);
    }
    finally
    {
      data.close();
    }

    if (palette != null)
    {
      splice(png, palette, first, last);
    }
    Bitmap bitmap = Bitmap.decode(png, 0, png.length); // the image all frames are cut from.
    for (int i = 0; i < frames.length; i++)
    {
      frames[i].bitmap = bitmap;
    }
    return this;
  }

  /**
   * Replaces palette entries first..last of the PNG with the RGB triples of a palette file and
   * recomputes the PLTE chunk's CRC.
   */
  private void splice(byte[] png, String palette, int first, int last) throws IOException
  {
    byte[] rgb;
    InputStream input = open(palette);
    try
    {
      rgb = input.readAllBytes();
    }
    finally
    {
      input.close();
    }

    if (png.length < PALETTE_CHUNK + 12 || png[PALETTE_CHUNK + 4] != 'P' || png[PALETTE_CHUNK + 5] != 'L'
        || png[PALETTE_CHUNK + 6] != 'T' || png[PALETTE_CHUNK + 7] != 'E')
    {
      throw new IOException("no PLTE chunk at byte " + PALETTE_CHUNK);
    }
    int length = GameClock.readInt(png, PALETTE_CHUNK); // the chunk's data length, 3 bytes per entry.
    if (length < 0 || PALETTE_CHUNK + 12 + length > png.length)
    {
      throw new IOException("PLTE chunk longer than the image");
    }

    if (first < 0)
    {
      first = 0;
      last = rgb.length / 3 - 1;
    }
    // never past the end of the palette or of the file.
    int count = Math.min(last - first + 1, Math.min(rgb.length / 3, length / 3 - first));
    if (count > 0)
    {
      System.arraycopy(rgb, 0, png, PALETTE_CHUNK + 8 + first * 3, count * 3);
    }

    // the CRC covers the chunk type and data.
    CRC32 crc = new CRC32();
    crc.update(png, PALETTE_CHUNK + 4, 4 + length);
    GameClock.putInt((int)crc.getValue(), png, PALETTE_CHUNK + 8 + length);
  }

  /**
   * Returns the frame index of an animation tile id.
   * @param id   the tile id.
   * @return the frame index.
   */
  public final int map(int id)
  {
    return indices[id];
  }

  /**
   * Draws a frame. Unreflected its top-left is at (x + offsetX, y + offsetY); reflected
   * left-right it is at x - offsetX - width, reflected top-bottom at y - offsetY - height.
   * @param g          the graphics to draw to.
   * @param frame      the frame index.
   * @param x          the anchor x.
   * @param y          the anchor y.
   * @param transform  bit 1 reflects left-right, bit 2 top-bottom.
   */
  public final void draw(Graphics g, int frame, int x, int y, int transform)
  {
    SpriteDef def = frames[frame];
    int left = (transform & 1) != 0 ? x - def.offsetX - def.width : x + def.offsetX;
    int top = (transform & 2) != 0 ? y - def.offsetY - def.height : y + def.offsetY;

    g.drawRegion(def.bitmap, def.srcX, def.srcY, def.width, def.height, MIDP_TRANSFORMS[transform & 3], left, top, 0);
  }

  /**
   * Releases the frames and the image; also safe on a mapper never loaded.
   */
  public final void release()
  {
    if (frames != null)
    {
      for (int i = frames.length - 1; i >= 0; i--)
      {
        frames[i].bitmap = null;
      }
      frames = null;
    }
    indices = null;
  }

  private InputStream open(String resource) throws IOException
  {
    InputStream input = getClass().getResourceAsStream(resource);
    if (input == null)
    {
      throw new IOException("missing resource " + resource);
    }
    return input;
  }
}
