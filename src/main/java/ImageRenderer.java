/*
 * Contract for drawing an image at a point with an anchor and a transform code.
 */
import javax.microedition.lcdui.Image;

public interface ImageRenderer {
    void drawTransformed(Image image, int x, int y, int anchor, int transform);
}
