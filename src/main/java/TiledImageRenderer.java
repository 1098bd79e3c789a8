/*
 * Draws an image at an anchor with a flip and rotation code. When DisplayHelper holds a grid of
 * split tiles for the image, drawTransformed first rearranges the grid to match the flips and the
 * rotation. drawSplitClipped then draws each tile at its running position, clipped to where the
 * tile meets the current clip, and restores the clip afterwards. Each tile, or the whole image
 * when no grid is cached, goes through drawTransformedRegion, which turns the code into a Sprite
 * transform for drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TiledImageRenderer implements ImageRenderer {
    private int pad;
    public Graphics graphics;

    public TiledImageRenderer(Graphics graphics) {
        this.pad = 0;
        this.graphics = graphics;
    }

    public void drawTransformed(Image image, int x, int y, int anchor, int transform) {
        // A null result means there are no split tiles, and the image is drawn whole. The column
        // count is read from the first row, so every row is taken to have that many tiles.
        Image[][] images = DisplayHelper.getCachedImages(image);
        if (images != null) {
            int rows = images.length;
            int cols = images[0].length;
            Image[][] rotated = new Image[rows][cols];
            // The rotation part of the code, without the flip bits.
            int turn = transform & ~(8192 | 16384);
            // Quarter turns swap rows and columns, so they only work on a square grid; e.g. a 2 by
            // 3 grid with 90 prints a message and draws nothing.
            if ((turn == 90 || turn == 270) && rows != cols) {
                System.out.println("To manipulate split images: ROTATE_90, ROTATE_270, the height and width of the image matrix must be equal");
                return;
            }
            // Transform codes handled here: 0 none, 90/180/270 rotations, 8192 horizontal flip,
            // 16384 vertical flip; the flips are applied first and the rotation then turns their
            // result, as drawTransformedRegion combines them for each tile.
            if ((transform & 8192) == 8192) {
                // H
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        rotated[row][col] = images[row][cols - 1 - col];
                    }
                }
                // A fresh array follows each flip, so the next step never writes into the grid it
                // is reading.
                images = rotated;
                rotated = new Image[rows][cols];
            }
            if ((transform & 16384) == 16384) {
                // V
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        rotated[row][col] = images[rows - 1 - row][col];
                    }
                }
                images = rotated;
                rotated = new Image[rows][cols];
            }
            if (turn == 0) {
                rotated = images;
            }
            // For a 2 by 2 grid [[A,B],[C,D]], 90 gives [[B,D],[A,C]], 180 gives [[D,C],[B,A]] and
            // 270 gives [[C,A],[D,B]].
            if (turn == 90) {
                // 90
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        rotated[row][col] = images[col][rows - 1 - row];
                    }
                }
            }
            if (turn == 180) { // 180
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        rotated[row][col] = images[rows - 1 - row][cols - 1 - col];
                    }
                }
            }
            if (turn == 270) { // 270
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        rotated[row][col] = images[cols - 1 - col][row];
                    }
                }
            }
            // The full transform is passed on to each tile as well, so every tile is turned and
            // flipped in place while the grid order sets the tile positions.
            drawSplitClipped(graphics, rotated, x, y, anchor, transform);
        } else {
            drawTransformedRegion(image, x, y, anchor, transform);
        }
    }

    /**
     * Walks the tiles row by row from (x, y), advancing by each tile's drawn width and, after each
     * row, by the drawn height of the last tile visited in that row. Every tile is intersected
     * with the clip saved at entry, not with the clip set for the previous tile.
     */
    private void drawSplitClipped(Graphics graphics, Image[][] images, int x, int y, int anchor, int transform) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int tileHeight = 0;
        int tileWidth = 0;
        int tileX = x;
        int tileY = y;
        // The rotation part of the code, without the flip bits.
        int turn = transform & ~(8192 | 16384);
        for (int row = 0; row < images.length; row++) {
            for (int col = 0; col < images[row].length; col++) {
                Image image = images[row][col];
                // A quarter turn draws the tile on its side, so its width and height swap for
                // layout.
                if (turn == 90 || turn == 270) { // 90 or 270
                    tileHeight = image.getWidth();
                    tileWidth = image.getHeight();
                } else {
                    tileHeight = image.getHeight();
                    tileWidth = image.getWidth();
                }
                // A tile is taken when it spans the clip's left edge or starts inside the clip's
                // horizontal range; vertical overlap is left to the h check below.
                if (tileX <= clipX && tileX + tileWidth >= clipX || tileX >= clipX && tileX <= clipX + clipWidth) {
                    int left = Math.max(tileX, clipX);
                    int top = Math.max(tileY, clipY);
                    int overlapRight = tileX + tileWidth - clipX;
                    int clipW = clipWidth;
                    // The span runs from the clip's start to the tile's end, or from the tile's
                    // start to the clip's end when the tile starts inside; e.g. with clip x 10 and
                    // width 100, a tile at 0 of width 40 gets w 30 from left 10, and a tile at 40
                    // gets w 70.
                    int w = Math.min(clipWidth, tileX + tileWidth - clipX);
                    int h = Math.min(clipHeight, tileY + tileHeight - clipY);
                    if (tileX > clipX) {
                        w = Math.min(clipWidth, (clipX + clipWidth) - tileX);
                    }
                    if (tileY > clipY) {
                        h = Math.min(clipHeight, (clipY + clipHeight) - tileY);
                    }
                    // Empty intersections, such as a tile wholly above or below the clip, are
                    // skipped.
                    if (h > 0 && w > 0) {
                        graphics.setClip(left, top, w, h);
                        drawTransformedRegion(image, tileX, tileY, anchor, transform);
                    }
                    // Once a tile reaches the clip's right edge, the rest of the row lies outside
                    // the clip and is skipped.
                    if (tileX <= clipX + clipWidth && tileX + tileWidth >= clipX + clipWidth) {
                        break;
                    }
                }
                tileX += tileWidth;
            }
            tileX = x;
            tileY += tileHeight;
        }
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Rotation values are tested as bit patterns with AND, so a code holding two of them, such as
     * 90|180, throws.
     */
    private void drawTransformedRegion(Image image, int x, int y, int anchor, int transform) {
        int rotation = Sprite.TRANS_NONE;
        if ((transform & 90) == 90 && (transform & 180) == 180 || (transform & 90) == 90 && (transform & 270) == 270 || (transform & 180) == 180 && (transform & 270) == 270) {
            throw new IllegalArgumentException("Can only have at most one rotation, at most one horizontal flip, and at most one vertical flip");
        }
        if ((transform & 90) == 90) {
            // A turn of 90 is counter-clockwise, which is Sprite's TRANS_ROT270; 270 is TRANS_ROT90.
            rotation = Sprite.TRANS_ROT270;
        } else if ((transform & 180) == 180) {
            rotation = Sprite.TRANS_ROT180;
        } else if ((transform & 270) == 270) {
            rotation = Sprite.TRANS_ROT90;
        }
        // A horizontal flip turns each rotation into its mirrored variant; for example, ROT180
        // becomes MIRROR_ROT180.
        if ((transform & 8192) == 8192) {
            switch (rotation) {
                case Sprite.TRANS_NONE:
                    rotation = Sprite.TRANS_MIRROR;
                    break;
                case Sprite.TRANS_ROT180:
                    rotation = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case Sprite.TRANS_ROT90:
                    rotation = Sprite.TRANS_MIRROR_ROT270;
                    break;
                case Sprite.TRANS_ROT270:
                    rotation = Sprite.TRANS_MIRROR_ROT90;
                    break;
            }
        }
        // A vertical flip is applied after the horizontal one, so both flags together with no
        // rotation give ROT180.
        if ((transform & 16384) == 16384) {
            // For example, a vertical flip with 90 turns ROT270 into MIRROR_ROT270, and a vertical
            // flip alone gives MIRROR_ROT180.
            switch (rotation) {
                case Sprite.TRANS_NONE:
                    rotation = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case Sprite.TRANS_MIRROR_ROT180:
                    rotation = Sprite.TRANS_NONE;
                    break;
                case Sprite.TRANS_MIRROR:
                    rotation = Sprite.TRANS_ROT180;
                    break;
                case Sprite.TRANS_ROT180:
                    rotation = Sprite.TRANS_MIRROR;
                    break;
                case Sprite.TRANS_MIRROR_ROT270:
                    rotation = Sprite.TRANS_ROT270;
                    break;
                case Sprite.TRANS_ROT90:
                    rotation = Sprite.TRANS_MIRROR_ROT90;
                    break;
                case Sprite.TRANS_ROT270:
                    rotation = Sprite.TRANS_MIRROR_ROT270;
                    break;
                case Sprite.TRANS_MIRROR_ROT90:
                    rotation = Sprite.TRANS_ROT90;
                    break;
            }
        }
        if (transform == 0) {
            rotation = Sprite.TRANS_NONE;
        }
        // The whole image is drawn as one region, with the anchor applied to the transformed
        // result at (x, y).
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), rotation, x, y, anchor);
    }
}
