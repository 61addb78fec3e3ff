package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.mobile.ui.Bitmap;

import org.junit.jupiter.api.Test;

class LevelViewTest
{
  /** Builds the view of stage 2, the given round, as LevelScreen does, and returns a pixel of its first tile. */
  private static int firstTileColour(int round)
  {
    LevelScreen.stage = 2;
    LevelScreen.round = round;
    new LevelView("/2_" + round + ".m3", 16, 0, null);
    return LevelScreenTest.<Bitmap[]>field(LevelView.class, "tiles")[0].getImage().getRGB(0, 0) & 0xffffff;
  }

  @Test
  void aStage2RoundLoadedAfterAnotherTakesItsOwnTileGroupsAndPalettes()
  {
    // rule: rounds 2 to 4 of stage 2 keep the tile set only when it was loaded for the same round
    int second = firstTileColour(2);
    assertNotEquals(second, firstTileColour(1));
    assertEquals(second, firstTileColour(2));
  }
}
