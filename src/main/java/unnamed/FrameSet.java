package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frames loaded from a binary resource: a big-endian count, then per frame an id short, a loop
 * step byte, an item count short, and 8 bytes per item.
 */
public final class FrameSet
{
  public Frame[] frames; // an array of frames.
  public IndexMapper mapper; // the index mapper for this set.

  /**
   * Loads a set of frames from stream.
   * @param filename   the filename to load the frames from.
   * @param mapper     the index mapper or <code>null</code> to use the binary data
   *         as tile-indices.
   * @return  the loaded frame sequence.
   * @throws IOException
   *             if the stream can't be read.
   */
  public final FrameSet load(String filename, IndexMapper mapper) throws IOException
  {
    InputStream input; // an input stream to the data.
    DataInputStream data; // the data input stream.

    this.mapper = mapper;
    
    // A missing resource returns this with mapper set and frames unchanged.
    if ((input = this.getClass().getResourceAsStream(filename)) != null)
    {
      data = new DataInputStream(input);

      // read the frame count.
      int count = data.readShort();

      // read an iterate over all frames.
      frames = new Frame[count];
      for (int i = 0; i < count; i++)
      {
        Frame frame = new Frame(); // create the frame object.

        // read the metadata.
        frame.id = data.readShort();
        frame.loopStep = data.readByte();

        // read the frame data size.
        int dataSize = data.readShort();

        // A count of zero or less leaves frame.data null.
        if (dataSize > 0)
        {
          // create the data array and read data.
          frame.data = new short[dataSize << 2];

          // iterate over all data items.
          for (int j = 0, nj = 0; j < dataSize; j++, nj += 4)
          {
            // read next item. then set the index if mapper not-null
            frame.data[nj] = data.readShort();
            if (mapper != null)
            {
              frame.data[nj] = (short)mapper.map(frame.data[nj]);
            }

            // read the offset of the current data item.
            frame.data[nj + 1] = data.readShort();
            // The flags after this are read low byte first, unlike these big-endian shorts. Bytes
            // 0x01 0x80 give 0x8001, stored as -32767.
            frame.data[nj + 2] = data.readShort();

            // read the two flag bytes and combine them into one short.
            frame.data[nj + 3] = (short)((data.readByte() & 0xff) | ((data.readByte() << 8) & 0xff00));
          }
        }

        // put the frame to it's place.
        frames[i] = frame;
      }
      data.close(); // close the data stream.
    }
    // return the created sequence.
    return this;
  }

  /**
   * Clears all resources.
   */
  public final void release()
  {
    // A repeated call only resets mapper.
    if (frames != null)
    {
      // iterate over all frames.
      for (int i = frames.length - 1; i >= 0; i--)
      {
        frames[i].data = null;
        frames[i] = null;
      }
      frames = null;
    }
    mapper = null;
  }

  /**
   * Returns the array index of a given frame id.
   * @param id   the frames id to look up.
   * @return the frames array index or <code>-1</code> if not found.
   */
  public final int indexOf(int id)
  {
    // Searches from the end, so the last of duplicate ids wins. frames must be loaded, or this
    // throws NullPointerException.
    int idx; // the loop index.

    // iterate over all frame(s) starting at last index.
    for (idx = frames.length - 1; idx >= 0 && frames[idx].id != id; idx--)
    {
      ;
    }
    return idx;
  }
}
