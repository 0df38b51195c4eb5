// Stands in for the image renderer of the html2image 2 library (gui.ava.html.renderer), which no
// registry here serves: the served html2image 0.1.0 generator paints the loaded HTML at the given
// width; with auto height the image is as tall as the content.
package gui.ava.html.renderer;

import gui.ava.html.image.generator.HtmlImageGenerator;
import gui.ava.html.parser.DocumentHolder;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public class ImageRendererImpl implements ImageRenderer {

    private final HtmlImageGenerator generator;
    private int width = 400;
    private int height = 300;
    private boolean autoHeight;

    public ImageRendererImpl(DocumentHolder documentHolder) {
        this.generator = documentHolder.getGenerator();
    }

    @Override
    public ImageRenderer setWidth(int width) {
        this.width = width;
        return this;
    }

    @Override
    public ImageRenderer setHeight(int height) {
        this.height = height;
        return this;
    }

    @Override
    public ImageRenderer setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
        return this;
    }

    @Override
    public BufferedImage getBufferedImage() {
        if (!autoHeight) {
            generator.setSize(new Dimension(width, height));
        }
        return generator.getBufferedImage();
    }
}
