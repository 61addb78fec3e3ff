/*
 * Checks that Font draws any character above 255 as the glyph of its low byte. "AB" and 'C' go
 * into one 32 x 32 bitmap, U+0141 to U+0143 go at the same places into another, and the two
 * bitmaps must match pixel for pixel.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;

import javax.mobile.ui.Bitmap;

import org.junit.jupiter.api.Test;

class FontTest
{
  private static int[] pixels(Bitmap canvas)
  {
    BufferedImage image = canvas.getImage();
    // Returns the row-major ARGB ints of the whole image, so the assertion compares every pixel.
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  @Test
  void charactersAbove255DrawTheGlyphOfTheirLowByte()
  {
    Font font = new Font("/font.bin");
    Bitmap expected = Bitmap.create(32, 32);
    font.drawString(expected.getGraphics(), "AB", 2, 2, 0);
    font.drawChar(expected.getGraphics(), 'C', 2, 16, 0);

    Bitmap drawn = Bitmap.create(32, 32);
    font.drawString(drawn.getGraphics(), "\u0141\u0142", 2, 2, 0);
    font.drawChar(drawn.getGraphics(), '\u0143', 2, 16, 0);

    assertArrayEquals(pixels(expected), pixels(drawn));
  }
}
