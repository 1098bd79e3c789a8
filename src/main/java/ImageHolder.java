/*
 * Holds a two-dimensional Image array, handed out through getImages.
 */
import javax.microedition.lcdui.Image;

 public class ImageHolder
    {
    	
    	private Image [] [] images;
    	
    	public Image [] [] getImages()
    	{
    		return images;
    	}
    	
    }
