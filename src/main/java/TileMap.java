/*
 * Holds one level's collision grid, read from the /mapData1 resource for game.level with 16-pixel
 * tiles, and draws the level background plus an optional grid overlay. loadLevel sizes the map in
 * pixels, picks the starting cameraY from rowOffsets, places the player from startPoints and
 * centers the camera on it. Both tables have 50 entries, so game.level must be 0 to 49, and game
 * must be assigned before loadLevel or draw. releaseTiles drops the grid until the next loadLevel.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
   public int spriteIndex;
   public int variant;
   public int exitDirection = 0;
   public boolean showGrid = false;
   public int width = 0;
   public int height = 0;
   public GameCanvas game;
   /**
    * Tiles are indexed [row][col]. Enemy treats 1 as solid and sets its health to 0 when 5 sits
    * above its landing tile. The grid overlay outlines 0 and fills 1, 2 and any other value in
    * different colors.
    */
   public byte[][] tiles;
   /**
    * Indexed by game.level and counted in tile rows, so 80 means 80 * 16 = 1280 pixels. It
    * shifts both the background and the starting camera height.
    */
   public int[] rowOffsets = new int[]{0, 80, 0, 0, 0, 80, 80, 0, 0, 80,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Indexed by game.level as {x, y, facing} in map pixels. Facing 1 draws unmirrored and 0
    * mirrored.
    */
   public int[][] startPoints = new int[][]{{50, 239, 1}, {70, 1519, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {70, 1519, 1}, {70, 1519, 1}, {50, 239, 1}, {50, 239, 1}, {70, 1519, 1},
         {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1},
         {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1},
         {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1},
         {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}, {50, 239, 1}};

   public TileMap(int spriteIndex) {
      this.spriteIndex = spriteIndex;
   }

   /**
    * Subtracts the start of the index's range: values below 10 are kept, 10 to 33 lose 10, and 34
    * or more lose 34. So 12 gives 2 and 40 gives 6.
    */
   public final void setVariant(int index) {
      if (index < 10) {
         this.variant = index;
      } else if (index < 34) {
         this.variant = index - 10;
      } else {
         this.variant = index - 34;
      }

   }

   public final void loadLevel() {
      ResourceLoader loader;
      (loader = new ResourceLoader()).open("/mapData1");
      this.tiles = loader.readTileMap(this.game.level);
      // Pixel size is tile count times 16, so 20 rows give a height of 320.
      this.height = this.tiles.length * 16;
      this.width = this.tiles[0].length * 16;

      // The row offset becomes cameraY only when it lies above one screen height and no lower than
      // the lowest camera position. With offset 80, map height 1600 and screen height 320, 1280 is
      // neither above 1280 nor within 320, so cameraY is 1280.
      if (this.rowOffsets[this.game.level] * 16 > this.height - GameCanvas.screenHeight) {
         GameCanvas.cameraY = this.height - GameCanvas.screenHeight;
      } else if ((this.rowOffsets[this.game.level] * 16) <= (0 + GameCanvas.screenHeight)) {
         GameCanvas.cameraY = 0;
      } else {
         GameCanvas.cameraY = this.rowOffsets[this.game.level] * 16;
      }

      this.game.player.x = this.startPoints[this.game.level][0];
      this.game.player.y = this.startPoints[this.game.level][1];
      this.game.player.setFacing(this.startPoints[this.game.level][2]);
      // Centering runs after the start point is applied, so it works from the new player position.
      this.game.followTarget = this.game.player;
      this.game.centerCamera(this.game.player);
   }

   public final void draw(Graphics graphics) {
      int backgroundX = -GameCanvas.cameraX + this.game.shakeX;
      // The background moves with the row offset. At cameraY 1280 with offset 80 and screen height
      // 320, its y is 320 - 1280 - 48 + 1280 = 272 before shake.
      int backgroundY = GameCanvas.screenHeight - GameCanvas.cameraY - 48 + this.rowOffsets[this.game.level] * 16 + this.game.shakeY;
      this.game.animations[this.spriteIndex].drawImage(backgroundX, backgroundY, this.variant, 0, graphics);
      if (this.showGrid) {
         // visible tile range, clamped to the map
         int startRow;
         if ((startRow = GameCanvas.cameraY / 16) <= 0) {
            startRow = 0;
         }

         int endRow;
         if ((endRow = (GameCanvas.cameraY + GameCanvas.screenHeight) / 16) >= this.tiles.length) {
            endRow = this.tiles.length;
         }

         int startCol;
         if ((startCol = GameCanvas.cameraX / 16) <= 0) {
            startCol = 0;
         }

         int endCol;
         if ((endCol = (GameCanvas.cameraX + GameCanvas.screenWidth) / 16) >= this.tiles[0].length) {
            endCol = this.tiles[0].length;
         }

         for(int row = startRow; row < endRow; ++row) {
            for(int col = startCol; col < endCol; ++col) {
               if (this.tiles[row][col] == 0) {
                  graphics.setColor(255);
                  // Each cell's position subtracts cameraX % 16 from the start column's offset,
                  // which equals col * 16 - cameraX. With cameraX 37, column 2 is drawn at x -5.
                  graphics.drawRect((col - startCol) * 16 - GameCanvas.cameraX % 16, (row - startRow) * 16 - GameCanvas.cameraY % 16, 16, 16);
               } else if (this.tiles[row][col] == 1) {
                  graphics.setColor(255);
                  graphics.fillRect((col - startCol) * 16 - GameCanvas.cameraX % 16, (row - startRow) * 16 - GameCanvas.cameraY % 16, 16, 16);
               } else if (this.tiles[row][col] == 2) {
                  graphics.setColor(65535);
                  graphics.fillRect((col - startCol) * 16 - GameCanvas.cameraX % 16, (row - startRow) * 16 - GameCanvas.cameraY % 16, 16, 16);
               } else {
                  graphics.setColor(16777215);
                  graphics.fillRect((col - startCol) * 16 - GameCanvas.cameraX % 16, (row - startRow) * 16 - GameCanvas.cameraY % 16, 16, 16);
               }
            }
         }
      }

   }

   public final void releaseTiles() {
      this.tiles = null;
   }
}
