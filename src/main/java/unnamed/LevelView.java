package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.mobile.ui.Bitmap;
import javax.mobile.ui.Graphics;
import javax.screen.Screen;

/**
 * Renders a scrolling tile level into a static back buffer at least one tile wider than the
 * screen. The buffer is shifted left a whole tile at a time, and only the new right column is
 * painted.
 */
public final class LevelView
{
  /**
   * Transform used when drawing map values at or above tileCount and when building animFrames
   * 3 and 4.
   */
  private static int mirrorTransform = Graphics.TRANS_MIRROR;

  private int imageWidth, imageHeight; // dimensions of the off-screen back buffer
  private int distance; // distance in pixels scrolled

  private short columnOffset; // current leftmost offset of view into column map
  private short viewColumns; // number of tiles per row
  private short viewRows; // number of tiles per column
  private short pixelProgress; // distance traveled (in pixels) since last column scroll
  public short length; // total number columns in the level map
  private short mapRows;  // total number of rows in the level map
  public short groundY; // the total map height in pixels
  private short rightEdge; // x position of the rightmost tile column in the back buffer
  public int position; // current column of tiles

  private byte tileSize; // size of a single tile (i.e. width and height)
  private byte[] prevRow; // tile indices last painted in the rightmost column, per row
  private byte[][] tileMap; // the tile map for the level (indices into the tiles-array)
  private byte[][] overlayMap; // the map describing the tile overlays
  private byte tileCount; // number of loaded tiles; higher map values are drawn mirrored


  private static LevelScreen eventListener; // level screen reference
  public static Bitmap backBuffer; // back buffer or offscreen image to save level data in
  private Graphics painter; // graphics object for back buffer
  private static Bitmap[] tiles; // tiles used for drawing current level
  private static String[] tileNames; // names of tiles used for current level
  private static byte[] configBytes; // tile counts of the four tile sets of the current level
  private static int tilesRow = -1; // table row (see tileIndex) that the tiles were loaded for
  private static Bitmap[] animFrames; // animation frames
  private static Bitmap overlayImage; // image for animating overlay
  private static int[] animOffsets; // fixed point offsets for animating images
  private int animFrame; // current animation frame
  private int animTimer; // timer for advancing animation frame

  /**
   * Per stage and tile set slot: the palette file spliced into that slot's PNG. null keeps the
   * image's own palette. The row is chosen by tileIndex in the constructor.
   */
  private static String[][] paletteFiles = { {null, null, null}, // stage 1-1
                                            {"redsea.plte", null, null}, // stage 1-2
                                            {"darksea.plte", "darkgnd.plte", null, null}, // stage 1-3
                                            {null, null, null}, // stage 1-4
                                            {null, null, null}, // stage 2-1
                                            {"greengnd.plte", "greentown.plte", null}, // stage 2-2
                                            {"darkgnd2.plte", null, null}, // stage 2-3
                                            {"darkgnd.plte", null, null}, // stage 2-4
                                            {null, null, null}, // stage 3-1
                                            {"yellowgnd3.plte", "yellowdisco.plte", "yellowcrowd.plte"}, // stage 3-2
                                            {null, null, "greencrowd.plte"}, // stage 3-3
                                            {null, null, null} }; // stage 3-4

  /**
   * Per stage and slot: -1 takes every 16x16 tile of the group, while a positive N takes only the
   * first N, row by row.
   */
  private static byte[][] tileLimits = {  {17, -1, -1}, // stage 1-1
                                          {17, -1, -1}, // stage 1-2
                                          {17, -1, 9, 13}, // stage 1-3
                                          {17, -1, -1}, // stage 1-4
                                          {-1, 63}, // stage 2-1
                                          {-1, 63}, // stage 2-2
                                          {-1, 63}, // stage 2-3
                                          {-1, 63}, // stage 2-4
                                          {-1, -1, -1}, // stage 3-1
                                          {-1, -1, -1}, // stage 3-2
                                          {-1, -1, -1}, // stage 3-3
                                          {-1, -1, -1}  }; // stage 3-4

  /**
   * Exact byte length of each tile group PNG. readFully throws EOFException if the resource is
   * shorter, and only this many bytes are used if it is longer.
   */
  private static short[][] tileDataSizes = {
                                            {1662, 1061, 1139}, // stage 1-1
                                            {1662, 1419, 507}, // stage 1-2
                                            {1662, 1419, 783, 1021}, // stage 1-3
                                            {1662, 1061, 1139}, // stage 1-4
                                            {1533, 4950}, // stage 2-1
                                            {1419, 4950}, // stage 2-2
                                            {1533, 4950}, // stage 2-3
                                            {1419, 4950}, // stage 2-4
                                            {1309, 2325, 2453}, // stage 3-1
                                            {1309, 2325, 2453}, // stage 3-2
                                            {1309, 2325, 2453}, // stage 3-3
                                            {1309, 2325, 2453} // stage 3-4
                                            };

  private byte[] blankRow; // used to reset previous row to blank

  private int[] cellIndex = new int[2]; // map cell (column, row) computed by itemAt
  public boolean finished; // is true if level complete
  public int shake; // vertical (y) offset of level graphics

  public LevelView(String levelFileName, int scrWidth, int scrHeight, LevelScreen levelScreen)
  {
    eventListener = levelScreen; // grab reference to level screen for handling events

    // The strip images are only used on stage 1. They are dropped on other stages and rebuilt when
    // stage 1 returns, since both loads below check for null.
    if (LevelScreen.stage != 1)
    {
      animFrames = null;
      if (LevelScreen.stage != 1)
      {
        overlayImage = null;
      }
      System.gc();
    }

    // ensure that image dimensions always have 16 pixels column padding
    int sWidth;
    // Smallest multiple of 16 that is at least 16 pixels wider than Screen.getWidth(). For example, 176
    // gives 192 and 170 also gives 192.
    for (sWidth = 0; sWidth < Screen.getWidth() + 16 || sWidth % 16 != 0; sWidth += 16)
    {
      ;
    }

    tileSize = 16;
    columnOffset = 0;
    pixelProgress = 0;
    distance = 0;

    // Static, so allocated once and overwritten by every later level.
    if (tileNames == null) // no collection allocated before?
    {
      tileNames = new String[4];
      configBytes = new byte[4];
    }

    // open config file using full stage and round identifiers appended to tail of file name
    DataInputStream cfgInput = new DataInputStream(getClass().getResourceAsStream("/"+LevelScreen.stage+"_"+LevelScreen.round+"cfg.txt"));
    
    // Read failures are ignored. Entries not reached keep the previous level's values, or zero on
    // the first load.
    try
    {
    for (int i = 0; i < 4; i++)
    {
      configBytes[i] = (byte)LevelScreen.readInt(cfgInput);
    }
    cfgInput.close();
    }
    catch (Exception test)
    {
    }
    

    // declare input stream
    DataInputStream levelInput;

    StringBuffer nameBuffer = new StringBuffer(); // create string buffer for reading names from file

    // open the level file
    levelInput = new DataInputStream(getClass().getResourceAsStream(levelFileName));

    // An IOException anywhere below ends loading. Tables and tiles keep whatever was built up to
    // that point.
    try
    {
      // Each name takes exactly 16 bytes. Zero bytes are dropped wherever they occur, not only at
      // the end.
      for (int nameIndex = 0; nameIndex < 4; nameIndex++) // do for number of names stored in level file (4)
      {
        byte letter;
        nameBuffer.delete(0, nameBuffer.length()); // clear buffer for next name
        for (int c = 0; c < 16; c++)
        {
          if ((letter = levelInput.readByte()) != 0) // skip zero padding bytes
          {
            nameBuffer.append((char)letter); // append a single letter to buffer
          }
        }
        tileNames[nameIndex] = nameBuffer.toString(); // store name buffer value as string for later use
      }

      // Both counts are 4-byte little-endian ints truncated to short.
      length = (short)readInt(levelInput); // read in number of map columns
      mapRows = (short)readInt(levelInput); // read in number of map rows
    // calculate total level height in pixels
      int sHeight = mapRows * tileSize;
      // The file stores the map row by row: every column of row 0 comes first.
      tileMap = new byte[mapRows][length]; // size the map array to proper specifications

      for (int tRow = 0; tRow < mapRows; tRow++) // iterate over all levels rows
      {
        for (int tCol = 0; tCol < length; tCol++) // iterate over all levels columns
        {
          tileMap[tRow][tCol] = levelInput.readByte(); // set tile indices into map
        }
      }

      // Exactly five rows, matching the bottom five map rows: overlay row r belongs to map row
      // mapRows - 5 + r.
      overlayMap = new byte[5][length]; // map for overlay tiles
      for (int tRow = 0; tRow < 5; tRow++) // iterate over overlays specific rows
      {
        for (int tCol = 0; tCol < length; tCol++) // iterate over all levels columns
        {
          overlayMap[tRow][tCol] = levelInput.readByte(); // set tile indices into overlay map
        }
      }

      levelInput.close(); // done with map file
      System.gc();

      // set total image height for double buffering
      groundY = (short)(tileSize * mapRows);

      // finally check for back buffer init and use screen dimensions to set size
      if (backBuffer == null)
      {
        imageWidth = sWidth;
        imageHeight = sHeight;

        backBuffer = null;
        System.gc(); // get rid of back buffer and collect old resources
        backBuffer = Bitmap.create(imageWidth, imageHeight);
      }

      // backBuffer is static and only the first level creates it. Later levels keep its size, so
      // the view is sized from the buffer, not from this map.
      imageWidth = backBuffer.getWidth();
      imageHeight = backBuffer.getHeight();

      // with width set number of columns for screen tile view
      viewColumns = (short)(imageWidth / tileSize);
      // with total map height set number of rows
      viewRows = (short)(groundY / tileSize);

      // edge of screen minus tile pixel size all for spawning tiles
      rightEdge = (short)(imageWidth - tileSize);

      // Per row, the tile value last painted at rightEdge. The left shift leaves those 16 pixels
      // in place, so an equal value needs no repaint.
      prevRow = new byte[viewRows]; // previous row map for use in scrolling
      blankRow = new byte[viewRows]; // blank (empty) row for wiping previous row data

      // fill blank row with -1 so that every tile is redrawn after a reset
      for (int i = 0; i < blankRow.length; i++)
      {
        // -1 never matches a drawable value, because drawn values index tiles and are never
        // negative. Every row is therefore repainted.
        blankRow[i] = -1;
      }


      // total number of tiles of the four tile sets
      tileCount = (byte)(configBytes[0] + configBytes[1] + configBytes[2] + configBytes[3]);

      // Table row is (stage - 1) * 4 + round - 1, so stage 2, round 3 gives 6, the "stage
      // 2-3" row. Slots past a row's length must be named "null", or the lookups throw.
      int tileIndex = LevelScreen.round - 1 + ((LevelScreen.stage - 1) << 2);

      // An existing tile set is kept only for stage 2, rounds 2 to 4, when it was loaded for
      // the same round. Every other case reloads.
      if (LevelScreen.stage != 2 ||
          LevelScreen.round == 1 ||
          tiles == null || tilesRow != tileIndex)
      { // reload the tile set
        // Dropped before collecting, so the old images can be freed before the new set is
        // allocated.
        tiles = null;
        System.gc();
        tiles = new Bitmap[tileCount];
        int count = 0;
        tilesRow = tileIndex;
        int current = 0;
        byte[] fileData;
        Bitmap tileGroup;

        // create each tile group interrogating filename
        for (; current < 4; current++)
        {
          // skip unused tile set slots
          if (tileNames[current].compareTo("null") != 0)
          {
            // set size of buffer to right size to receive file
            fileData = new byte[tileDataSizes[tileIndex][current]];

            // grab resource stream for tiles and append suffix type to it
            DataInputStream tilesFile = new DataInputStream (getClass().getResourceAsStream("/"+tileNames[current]+".png"));

            // read the whole file at once
            tilesFile.readFully(fileData);
            tilesFile.close();

            // Offset 33 follows the 8-byte PNG signature and the 25-byte IHDR chunk. 780 bytes is
            // a full 256-entry PLTE chunk: 768 colour bytes plus length, type and CRC. The tile
            // PNG must carry exactly that chunk there.
            if (paletteFiles[tileIndex][current] != null)
            {
              // replace the palette data of the image with the stage palette
              byte[] paletteData = new byte[780];
              DataInputStream paletteFile = new DataInputStream(getClass().getResourceAsStream("/"+paletteFiles[tileIndex][current]));
              paletteFile.readFully(paletteData);
              paletteFile.close();
              System.arraycopy(paletteData, 0, fileData, 33, 780);
            }            
            // finally create an image object from all this
            tileGroup = Bitmap.decode(fileData, 0, fileData.length);

            // Counts tiles taken from this group while a limit applies. count runs across all
            // groups, so tiles fill in slot order.
            int taken = 0;
            // iterate over the 16x16 tile rows and columns of the group image
            for (int tileRow = 0; tileRow < tileGroup.getHeight() / tileSize; tileRow++)
            {
              for (int tileColumn = 0; tileColumn < tileGroup.getWidth() / tileSize; tileColumn++)
              {
                if (tileLimits[tileIndex][current] == -1 || taken++ < tileLimits[tileIndex][current])
                {
                  // create individual tile images of 16x16 pixels
                  tiles[count] = Bitmap.create(tileSize, tileSize);
                  // starting with current column and row offsets from the combined group image
                  // grab the image data to dump into the tile array
                  tiles[count++].getGraphics().drawBitmap(tileGroup, -tileColumn << 4, -tileRow << 4, 0);
                }
              }
            }
            System.gc();
          }
        }
      }
      System.gc();
    }
    catch (IOException ex)
    {
    }

    if (LevelScreen.stage == 1)
    {
      if (LevelScreen.stage == 1 && overlayImage == null)
      {
        try
        {
          overlayImage = Bitmap.load("/mar_anim.png");
        }
        catch (Exception noLoad)
        {
        }
      }

      // Created once, but redrawn below from the current map on every stage 1 construction.
      if (animFrames == null)
      {
        animFrames = new Bitmap[5];
        animOffsets = new int[4];
        animFrames[0] = Bitmap.create(64, 64);
        animFrames[1] = Bitmap.create(64, 16);
        animFrames[2] = Bitmap.create(64, 16);
      }
    
    
      // Frame 0 copies map rows 0-3, columns 0-3, and frames 1 and 2 copy rows 4 and 5. These
      // values index tiles directly, so they must be below tileCount, and the map needs six or
      // more rows.
      Graphics animGraphics = animFrames[0].getGraphics();
      int dY = 0, dX, stripTiles = 4;

      for (int tRow = 0; tRow < stripTiles; tRow++) // iterate over all levels rows
      {
        dX = 0;
        for (int tCol = 0; tCol < stripTiles; tCol++) // iterate over all levels columns
        {
          animGraphics.drawBitmap(tiles[tileMap[tRow][tCol]], dX, dY, 0);
          dX += 16;
        }
        dY += 16;
      }
      
      dX = 0;
      animGraphics = animFrames[1].getGraphics();
      for (int tCol = 0; tCol < stripTiles; tCol++) // iterate over all levels columns
      {
        animGraphics.drawBitmap(tiles[tileMap[4][tCol]], dX, 0, 0);
        dX += 16;
      }
      
      dX = 0;
      animGraphics = animFrames[2].getGraphics();
      for (int tCol = 0; tCol < stripTiles; tCol++) // iterate over all levels columns
      {
        animGraphics.drawBitmap(tiles[tileMap[5][tCol]], dX, 0, 0);
        dX += 16;
      }
      

      // Frames 3 and 4 are mirrored copies of frames 1 and 2. paint alternates between the two
      // pairs.
      for (int i = 3; i < 5; i++)
      {
        // create animation frames and pre-populate them using the prior frame graphics
        if (animFrames[i] == null)
        {
          animFrames[i] = Bitmap.create(animFrames[i - 2].getWidth(), animFrames[i - 2].getHeight());
        }

        animFrames[i].getGraphics().drawRegion(animFrames[i - 2], 0, 0, animFrames[i - 2].getWidth(), animFrames[i - 2].getHeight(), mirrorTransform, 0, 0, 0);
      }
    }
  }

    // spawns the pickup associated with an overlay tile value
  private static void fireTileEvent(int x, int y, int tileValue)
  {
      // Values 5 and 6 give pickups 1 and 2, 7 gives 6, 8 gives 7, and any other value v gives v +
      // 1 (9 gives 10). 16 gives two type-17 pickups. Each appears 16 pixels below y.
      switch (tileValue)
      {
        case 1:
        case 2:
        case 3:
        case 4:
          // no pickup for these values
          break;
        case 5:
        case 6:
          eventListener.spawnPickup(1 + (tileValue - 5), x, y + 16, 0);
          break;
        case 7:
            eventListener.spawnPickup(6, x, y + 16, 0);
          break;
        case 8:
          eventListener.spawnPickup(7, x, y + 16, 0);
          break;
        default:
          if (tileValue != 16)
          {
            eventListener.spawnPickup(10 + (tileValue - 9), x, y + 16, (tileValue == 16) ? 1 : 0);
          }
          else
          {
            // spawn two pickups with modes 0 and 2 on this square
            eventListener.spawnPickup(10 + (tileValue - 9), x, y + 16, 0);
            eventListener.spawnPickup(10 + (tileValue - 9), x, y + 16, 2);
          }
        break;
        }
  }

  /**
   * full repaints the whole view from map column 0, ignoring columnOffset, and spawns every overlay
   * in view. Otherwise only map column viewColumns + columnOffset is painted at rightEdge.
   */
  public final void reset(boolean full)
  {
    int xPos, yPos = 0; // for placement of the tiles within the image
    // get graphics object for drawing tiles to double buffered image
    painter = backBuffer.getGraphics();

    if (full)
    {
      for (int tRow = 0; tRow < viewRows; tRow++) // iterate over all levels rows
      {
        prevRow[tRow] = -1; // reset so the next scrolled column is always redrawn
        byte tileValue;

        xPos = 0;
        for (int tCol = 0; tCol < viewColumns; tCol++) // iterate over all levels columns
        {
          if (tileMap[tRow][tCol] < tileCount) // next tile below the tile count?
          {
            // paint tile at column-row position offset by total rendered width
            painter.drawBitmap(tiles[tileMap[tRow][tCol]], xPos, yPos, 0);
          }

            if (tileMap[tRow][tCol] >= tileCount) // next tile at or above the tile count?
          {
            // paint tile region at column-row position using mirrorTransform
            painter.drawRegion(tiles[tileMap[tRow][tCol] - tileCount], 0, 0, tileSize, tileSize, mirrorTransform, xPos, yPos, 0);
          }

          // Only the bottom five map rows have overlay entries.
          if (tRow >= mapRows - 5)
          {
            if ((tileValue = overlayMap[tRow - (mapRows - 5)][tCol]) != 0)
            {
              // Values 1 to 4 spawn as type 0 to 3; fireTileEvent adds nothing for them.
              if (tileValue <= 4)
              { // spawn overlay at sprite level
                eventListener.spawnAt((byte)(tileValue - 1), xPos + 8, yPos);
              }

              fireTileEvent(xPos + 8, yPos, tileValue);
            }
          }
          xPos += tileSize; // move across graphics object image
        }
        yPos += tileSize; // move down graphics object image
      }
    }

    if (!full)
    {
      // assume we've added a column, time to render right edge
      // scroll redraw rightmost column
      for (int tRow = 0; tRow < viewRows; tRow++) // iterate over all levels rows
      {
        // if tile matches last rows version of it, don't swap it out again
        int next = viewColumns + columnOffset;
        byte tileValue;
        // next is the map column entering at the right edge and must be below length.
        if ((tileValue = tileMap[tRow][next]) != prevRow[tRow])
        {
          // On stage 1, rows 0 to 4 (y 0 to 79) are not painted while scrolling, since paint
          // covers that band with the strips. Values at or above tileCount are still drawn.
          if (tileValue < tileCount && (LevelScreen.stage != 1 || (LevelScreen.stage == 1 && tRow > 4)))
          {
            // paint tile at column-row position offset by total rendered width
            painter.drawBitmap(tiles[tileValue], rightEdge, yPos, 0);
          }

          if (tileValue >= tileCount) // next tile at or above the tile count?
          {
            // paint tile region at column-row position using mirrorTransform
            painter.drawRegion(tiles[tileValue - tileCount], 0, 0, tileSize, tileSize, mirrorTransform, rightEdge, yPos, 0);
          }
          prevRow[tRow] = tileValue; // store indices of the scroll row
        }

        if (tRow >= mapRows - 5)
        {
          // spawn overlay at right edge
          if ((tileValue = overlayMap[tRow - (mapRows - 5)][next]) != 0)
          {
            // Only values 1 to 3 spawn here, not 4 as in the full paint.
            if (tileValue <= 3)
            {
              eventListener.spawnAt((byte)(tileValue - 1), rightEdge + 8, yPos);
              // Wiping prevRow forces a repaint of the remaining rows of this column and all rows
              // of the next.
              System.arraycopy(blankRow, 0, prevRow, 0, viewRows);
            }

            fireTileEvent(rightEdge + 8-3, yPos, tileValue);
          }
        }
        yPos += tileSize; // move down graphics object image
      }
    }
    // After a scroll step this is the column just painted at rightEdge. After a full paint it is
    // the first column past the view.
    position = viewColumns + columnOffset;
  }

  /**
   * Returns and clears the overlay value under a point, so each is taken once, and a cleared cell
   * spawns nothing when painted later. Until completion, distance equals columnOffset * 16 +
   * pixelProgress, so x 40 at distance 100 is column 8. y ignores shake and must fall in the
   * bottom five rows.
   */
  public final int itemAt(int x, int y)
  {
    int temp = 0;
    cellIndex[0] = (x + distance) / tileSize;
    cellIndex[1] = y / tileSize;

    if (overlayMap[cellIndex[1] - (mapRows - 5)][cellIndex[0]] != 0)
    {
      temp = overlayMap[cellIndex[1] - (mapRows - 5)][cellIndex[0]];
      overlayMap[cellIndex[1] - (mapRows - 5)][cellIndex[0]] = 0;
    }

    return temp;
  }

  // -------------------------------------------------------------------------
  // Advances the level by the elapsed pixels, scrolls the back buffer and
  // updates the animation offsets.
  // -------------------------------------------------------------------------
  public final void scroll(int elapsed)
  {
    // reset the level complete flag
    finished = false;

    // advance scroll position within the current tile
    pixelProgress += elapsed;
    // The last column finishes once scrolled a full tile. pixelProgress is pinned at tileSize so
    // paint holds the final view, and distance stops advancing.
    if (position == length - 1 && pixelProgress >= tileSize)
    {
      // we're done with stage
      finished = true;
      pixelProgress = tileSize;
      return;
    }

    distance += elapsed;

    if (LevelScreen.stage == 1)
    {
      // Fixed point with 13 fraction bits, where 8192 is one pixel. Speeds relative to elapsed are
      // 1/5, 1/2, 3/4 (full on round 2) and 1. For example, elapsed 10 adds 16384, two pixels,
      // to animOffsets[0].
      animOffsets[0] += (elapsed << 13) / 5;
      animOffsets[1] += (elapsed << 13) / 2;

      if (LevelScreen.round != 2)
      {
        animOffsets[2] += (elapsed << 13) - ((elapsed << 13) >> 2);
      }
      else
      {
        animOffsets[2] += (elapsed << 13);
      }

      animOffsets[3] += (elapsed << 13);
      // Wraps by one overlay width so the copies drawn in paint stay aligned.
      if (animOffsets[3] > (overlayImage.getWidth() << 13))
      {
        animOffsets[3] -= (overlayImage.getWidth() << 13);
      }

      for (int idx = 0; idx < 3; idx++)
      {
        // wrap at the 64 pixel strip width in fixed point
        if (animOffsets[idx] > (64 << 13))
        {
          animOffsets[idx] -= (64 << 13);
        }      
      }
    }


    // if distance traveled greater than one full tiles width, perform more extensive re-draw, scroll background left
    while (pixelProgress >= tileSize)
    {
      // shift the back buffer left by one tile
      backBuffer.getGraphics().drawBitmap(backBuffer, -tileSize, 0, 0);

      // paint tiles to back buffer
      reset(false);
      // Incremented after the paint, so reset(false) used the offset from before this step.
      columnOffset++;
      pixelProgress -= tileSize;
    }

    // pass the elapsed time on to the level screen
    eventListener.scrollObjects(elapsed);
  }

  /**
   * Paints the level to the given graphics context.
   * @param graphics Graphics instance to paint to.
   */
  public final void paint(Graphics graphics)
  {
    // The buffer moves only in whole tiles. Drawing it at -pixelProgress adds the 0 to 16 pixel
    // sub-tile scroll.
    graphics.drawBitmap(backBuffer, -pixelProgress, shake, 0); // paint background image from back buffer


    if (LevelScreen.stage == 1)
    {
      // store clip region so it can be reset after drawing with overlay image
      int oldCRegionX = graphics.getClipX();
      int oldCRegionY = graphics.getClipY();
      int oldCRegionW = graphics.getClipWidth();
      int oldCRegionH = graphics.getClipHeight();

      // draw the animated strips side by side
      for (int i = 0; i < 4; i++)
      {
        // draw first animated image
        graphics.drawBitmap(animFrames[0], (i * animFrames[0].getWidth()) - (animOffsets[0] >> 13), 0, 0);

        // Strips sit at y 0-63, 64-79 and 80-95, ignoring shake. Four copies 64 apart, each
        // shifted left by at most about 64, reach x 192. Odd animFrame values show the mirrored
        // copies.
        if ((animFrame & 1) == 0) // if even frame
        {
          graphics.drawBitmap(animFrames[1], (i * animFrames[0].getWidth()) - (animOffsets[1] >> 13), animFrames[0].getHeight(), 0);

          if (LevelScreen.round != 2)
          {
            graphics.drawBitmap(animFrames[2], (i * animFrames[0].getWidth()) - (animOffsets[2] >> 13), animFrames[0].getHeight() + 16, 0);
          }
        }
        else
        {
          graphics.drawBitmap(animFrames[3], (i * animFrames[0].getWidth()) - (animOffsets[1] >> 13), animFrames[0].getHeight(), 0);

          if (LevelScreen.round != 2)
          {
            graphics.drawBitmap(animFrames[4], (i * animFrames[0].getWidth()) - (animOffsets[2] >> 13), animFrames[0].getHeight() + 16, 0);
          }
        }

        // Clipped to a 16-pixel row at y 96. overlayImage stacks its frames vertically, and
        // shifting up by animFrame * 16 shows frame 0 to 3, so it needs 64 rows. Only three copies
        // are drawn.
        if (LevelScreen.round == 1 && i < 3)
        {
          // clip again for this sub-image
          graphics.setClip(i * overlayImage.getWidth() - (animOffsets[3] >> 13), animFrames[0].getHeight() + 32, overlayImage.getWidth(), 16);

          // draw the overlay frame selected by animFrame
            graphics.drawBitmap(overlayImage, (i * overlayImage.getWidth()) - (animOffsets[3] >> 13), (animFrames[0].getHeight() + 32) - (animFrame << 4), 0);

          // finally reset region then repeat
          graphics.restoreClip(oldCRegionX, oldCRegionY, oldCRegionW, oldCRegionH);
        }
      }

      // Advances every 500 units of GameClock.delta. Resetting to zero drops any overshoot.
      if ((animTimer += GameClock.delta) >= 500)
      {
        animFrame++;
        if (animFrame > 3)
        {
          animFrame = 0;
        }

        animTimer = 0;
      }
    }
  }
  
  /**
   * Little-endian, with the first byte least significant: 0x10 0x02 0x00 0x00 reads as 528.
   */
  private static int readInt(DataInputStream input) throws IOException
  {
    return  input.readUnsignedByte() |
            input.readUnsignedByte() << 8 |
            input.readUnsignedByte() << 16 |
            input.readUnsignedByte() << 24;
  }
}
