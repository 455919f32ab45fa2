package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Turns one resource entry (a PNG) into an Image.
 */
final public class ImageDecoder
{
    public static Image decode( byte[] data )
    {
        return Image.createImage( data, 0, data.length );
    }
}
