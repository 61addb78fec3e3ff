package unnamed;

/**
 * One FrameSet entry. data is null without items, otherwise four shorts per item.
 */
public final class Frame
{
  public byte loopStep; // the step the animation loops back to, or -1 to stop at the end.
  public short id; // the id of the frame. used to identify the frame.
  public short[] data; // the frame data. contains items of the following order:
  // +0: tile index
  // +1: x position
  // +2: y position
  // +3: combined flags.
}
