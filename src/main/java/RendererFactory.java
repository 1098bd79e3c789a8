/*
 * Supplies the ImageRenderer for a Graphics, always a new TiledImageRenderer drawing onto it.
 */
import javax.microedition.lcdui.Graphics;

public class RendererFactory {
    public static ImageRenderer createRenderer(Graphics graphics) {
        return new TiledImageRenderer(graphics);
    }
}
