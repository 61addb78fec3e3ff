/*
 * Loads the test sheet through IndexMapper and its animation through FrameSet. It then checks
 * palette replacement, where each of the four draw transforms places frame 0, and how animation
 * items are mapped and packed into shorts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.awt.image.BufferedImage;
import javax.mobile.ui.Bitmap;
import org.junit.jupiter.api.Test;

/**
 * t_sheet.s: an 8 x 4 image of palette entry 1 (10, 20, 30) but entry 2 (200, 100, 50) at (0, 0),
 * frame 0 4 x 2 at offset (1, 2),
 * frame 1 4 x 4, tiles 0, 1, 2 mapped to frames 1, 0, 1. t_sheet.pal: red, green.
 * t_anim.a: animation 7, kind -1, items (tile 2, 1, 2, bytes 0x01 0x80), (tile 1, -3, 4, 5, 2).
 */
class IndexMapperTest
{
  private static int colour(IndexMapper mapper)
  {
    // Pixel (1, 0) holds palette entry 1, because (0, 0) is entry 2; the mask drops alpha so only
    // RGB is compared.
    return mapper.frames[0].bitmap.getImage().getRGB(1, 0) & 0xffffff;
  }

  @Test
  void paletteFileReplacesEntriesFirstToLast() throws IOException
  {
    assertEquals(0x0a141e, colour(new IndexMapper().load("/t_sheet.s")));
    assertEquals(0xff0000, colour(new IndexMapper().load("/t_sheet.s", "/t_sheet.pal", 1, 1)));
    // With 1, 1, entry 1 ends as red, the file's first colour; with -1, -1 it ends as green, the
    // second colour.
    assertEquals(0x00ff00, colour(new IndexMapper().load("/t_sheet.s", "/t_sheet.pal", -1, -1)));
  }

  @Test
  void mirroredFramesReflectAroundTheAnchor() throws IOException
  {
    IndexMapper mapper = new IndexMapper().load("/t_sheet.s");
    // Frame 0 is 4 x 2 at offset (1, 2) and the anchor is (10, 10), so unmirrored it spans x 11 to
    // 14 and y 12 to 13. Mirrored across x it spans 10-1-4 = 5 to 10-1-1 = 8, and across y it
    // spans 10-2-2 = 6 to 7.
    int[][] boxes = {{11, 12, 14, 13}, {5, 12, 8, 13}, {11, 6, 14, 7}, {5, 6, 8, 7}}; // left, top, right, bottom
    int[][] corners = {{11, 12}, {8, 12}, {11, 7}, {8, 7}}; // where source pixel (0, 0) lands
    for (int transform = 0; transform < 4; transform++)
    {
      Bitmap canvas = Bitmap.create(32, 32);
      mapper.draw(canvas.getGraphics(), 0, 10, 10, transform);
      BufferedImage image = canvas.getImage();
      // Any non-white pixel counts as drawn; starting the box inverted lets the first such pixel
      // set all four sides.
      int[] box = {32, 32, -1, -1};
      for (int y = 0; y < 32; y++)
      {
        for (int x = 0; x < 32; x++)
        {
          if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
          {
            box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
          }
        }
      }
      assertArrayEquals(boxes[transform], box, "transform " + transform);
      assertEquals(0xc86432, image.getRGB(corners[transform][0], corners[transform][1]) & 0xffffff);
    }
  }

  @Test
  void frameSetMapsTilesAndReadsFlagsLowByteFirst() throws IOException
  {
    Frame frame = new FrameSet().load("/t_anim.a", new IndexMapper().load("/t_sheet.s")).frames[0];
    assertEquals(7, frame.id);
    assertEquals(-1, frame.loopStep);
    // Tiles 2 and 1 map to frames 1 and 0, and each pair of flag bytes is read low byte first, so
    // 0x01, 0x80 gives 0x8001 and 5, 2 gives 0x0205.
    assertArrayEquals(new short[] {1, 1, 2, (short)0x8001, 0, -3, 4, 0x0205}, frame.data);
  }
}
