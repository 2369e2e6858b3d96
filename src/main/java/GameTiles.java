/*
 * Decodes monochrome 8x8 tiles from the resource /tiles.dat. LoadTiles opens the stream, each
 * Read8x8Tile call takes the next 8 bytes, and UnloadTiles closes the stream.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameTiles {
  InputStream Tiles;

  public void LoadTiles() {
    Tiles = getClass().getResourceAsStream("/tiles.dat");
  }

  public void UnloadTiles() {
    try {
      Tiles.close();
    } catch (IOException e) {
    }
    Tiles = null;
  }

  /**
   * Each byte is one row, and bit x sets a black pixel in column x, so 0x81 marks columns 0 and 7.
   * At end of stream or on an error, the remaining rows stay white.
   */
  public Image Read8x8Tile() {
    int x, y, read;
    Image image = Image.createImage(8, 8);
    Graphics graphics = image.getGraphics();
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, 10, 10);
    graphics.setColor(0x000000);
    
    for (y = 0; y < 8; y++) {
      try {
        read = Tiles.read();
      } catch (IOException e) {
        return image;
      }      
      if (read == -1)
        return image;
      for (x = 0; x < 8; x++) {
        if ((read & (1 << x)) == (1 << x)) {
          graphics.drawLine(x, y, x, y);
        }
      }
    }
    return image;
  }
}
