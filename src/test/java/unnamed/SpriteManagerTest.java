/*
 * Builds single-animation FrameSets by hand over the test sheet and drives SpriteManager through
 * spawn, update and paint. The tests cover the step timer and its loop, what the end of a one-shot
 * animation leaves, that painting reaches each sprite, and how flip flags change a step's offsets
 * and draw flags.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;

import javax.mobile.ui.Bitmap;

import org.junit.jupiter.api.Test;

class SpriteManagerTest
{
  /** One animation, id 1: four shorts per step (tile, x, y, duration | flags << 8). */
  private static FrameSet anim(int loopStep, int... data) throws IOException
  {
    Frame frame = new Frame();
    frame.id = 1;
    frame.loopStep = (byte)loopStep;
    frame.data = new short[data.length];
    for (int i = 0; i < data.length; i++)
    {
      frame.data[i] = (short)data[i];
    }
    FrameSet set = new FrameSet();
    set.frames = new Frame[] {frame};
    // The mapper from the test sheet supplies the bitmaps that painting draws.
    set.mapper = new IndexMapper().load("/t_sheet.s");
    return set;
  }

  @Test
  void timerCountsDownScaledAndLoopsBackToLoopStep() throws IOException
  {
    SpriteManager list = new SpriteManager(4);
    Sprite sprite = list.sprites[list.spawn(anim(1, 10, 0, 0, 2, 11, 0, 0, 1, 12, 0, 0, 1), -1, 1, 0, 0, 0, 0, 2)];
    assertEquals(4, sprite.animState); // duration 2 times multiplier 2
    // Tile 10 holds for three updates after spawn, which with the spawn make its 4 ticks. Tiles 11
    // and 12 then hold for two updates each (duration 1 times 2), and loopStep 1 sends the
    // animation back to tile 11, not 10.
    int[] expected = {10, 10, 10, 11, 11, 12, 12, 11};
    for (int tile : expected)
    {
      list.update();
      assertEquals(tile, sprite.drawFrame);
    }
  }

  @Test
  void endOfOneShotFinishesHoldsOrFrees() throws IOException
  {
    // loopStep -1 makes the animation one-shot, and with durations of 1 the third update passes
    // its end. The flip nibble alone decides whether the sprite is left in state 1, in state 2
    // with animState -1, or freed to state 0, each still showing tile 6.
    int[][] cases = {{0x10, 1, 0, 2}, {0x20, 2, -1, 1}, {0x30, 0, 0, 2}}; // flip nibble, state, animState, animFrame
    for (int[] c : cases)
    {
      SpriteManager list = new SpriteManager(1);
      list.spawn(anim(-1, 5, 0, 0, 1, 6, 0, 0, 1), 0, 1, 0, 0, c[0], 0, 1);
      list.update();
      list.update();
      list.update();
      Sprite sprite = list.sprites[0];
      assertEquals(c[1], sprite.state);
      assertEquals(c[2], sprite.animState);
      assertEquals(6, sprite.drawFrame);
      assertEquals(c[3], sprite.animFrame);
    }
  }

  @Test
  void paintInDepthOrderDrawsSpritesOfEqualDepthAndGroupEachOnce() throws IOException
  {
    SpriteManager list = new SpriteManager(3);
    FrameSet set = anim(0, 0, 0, 0, 1); // frame 0: 4 x 2 at offset (1, 2)
    for (int i = 0; i < 3; i++)
    {
      list.spawn(set, i, 1, 10 * i, 0, 0, 0, 1);
    }
    Bitmap canvas = Bitmap.create(32, 8);
    list.paint(canvas.getGraphics(), true);
    for (int i = 0; i < 3; i++)
    {
      // Sprite i sits at x 10i, so its frame covers x 10i+1 to 10i+4 and y 2 to 3; a non-white
      // pixel there shows it was drawn.
      assertNotEquals(0xffffff, canvas.getImage().getRGB(10 * i + 2, 2) & 0xffffff, "sprite " + i);
    }
  }

  @Test
  void flipFlagsNegateOffsetsAndToggleDrawFlags() throws IOException
  {
    SpriteManager list = new SpriteManager(1);
    list.spawn(anim(0, 5, 3, -4, 1 | 1 << 8), 0, 1, 0, 0, 3, 0, 1);
    Sprite sprite = list.sprites[0];
    assertEquals(-3, sprite.drawX);
    assertEquals(4, sprite.drawY);
    // Flip 3 negates both offsets, and the step's flag 1 becomes 2, which is 1 XOR 3.
    assertEquals(2, sprite.drawFlags);
  }
}
