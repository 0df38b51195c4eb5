// Stands in for the image renderer of the html2image 2 library (gui.ava.html.renderer), which no
// registry here serves; see ImageRendererImpl.
package gui.ava.html.renderer;

import java.awt.image.BufferedImage;

public interface ImageRenderer {

    ImageRenderer setWidth(int width);

    ImageRenderer setHeight(int height);

    ImageRenderer setAutoHeight(boolean autoHeight);

    BufferedImage getBufferedImage();
}
