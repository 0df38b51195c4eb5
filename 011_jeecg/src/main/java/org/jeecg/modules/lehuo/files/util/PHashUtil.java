/*
 * Reduces an image to a long for near-duplicate matching. read loads the file through ImageIO, and
 * grey scales it with bilinear filtering into a luma grid indexed [x][y]. computePHash and
 * computeDHash then turn that grid into bits. Two hashes are compared bit by bit elsewhere. Colour
 * features are passed on to ColorFeatureUtil.
 */
package org.jeecg.modules.lehuo.files.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Perceptual hashes of an image: pHash (DCT of a 32x32 grey copy, 8x8 low band against its
 * median) and dHash (9x8 grey copy, each pixel brighter than its right neighbour), 64 bits each.
 */
@Component
public class PHashUtil {

    @Autowired
    private ColorFeatureUtil colorFeatureUtil;

    /**
     * Builds the 8x8 low-frequency corner of a 2D cosine transform directly from the 32x32 grid.
     * It sets a bit for each coefficient above the median. Unreadable files throw rather than
     * return a hash.
     */
    public long computePHash(File file) {
        double[][] g = grey(read(file), 32, 32);
        double[][] dct = new double[8][8];
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                double sum = 0;
                for (int x = 0; x < 32; x++) {
                    for (int y = 0; y < 32; y++) {
                        sum += g[x][y] * Math.cos((2 * x + 1) * u * Math.PI / 64) * Math.cos((2 * y + 1) * v * Math.PI / 64);
                    }
                }
                dct[u][v] = sum;
            }
        }
        // Leaves out the (0,0) term, the average brightness, so only 63 coefficients vote. The
        // result holds 63 bits, and its highest bit stays 0.
        double[] values = new double[63];
        int k = 0;
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                if (u + v > 0) {
                    values[k++] = dct[u][v];
                }
            }
        }
        double[] sorted = values.clone();
        java.util.Arrays.sort(sorted);
        // sorted[31] is the 32nd of 63 values, so at most 31 bits are set; ties with the median
        // give 0.
        double median = sorted[sorted.length / 2];
        long hash = 0;
        for (double value : values) {
            hash = (hash << 1) | (value > median ? 1 : 0);
        }
        return hash;
    }

    /**
     * The grid is 9 wide so each of the 8 columns has a right neighbour: 8 rows times 8
     * comparisons gives 64 bits. The top-left pair lands in the highest bit.
     */
    public long computeDHash(File file) {
        double[][] g = grey(read(file), 9, 8);
        long hash = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                hash = (hash << 1) | (g[x][y] > g[x + 1][y] ? 1 : 0);
            }
        }
        return hash;
    }

    public ColorFeatureUtil.ColorFeatures extractColorFeatures(File file) {
        return colorFeatureUtil.extractFeatures(file);
    }

    /**
     * ImageIO.read returns null when no reader knows the format, so that case is turned into an
     * exception too.
     */
    private static BufferedImage read(File file) {
        try {
            BufferedImage img = ImageIO.read(file);
            if (img == null) {
                throw new IllegalArgumentException("not an image: " + file);
            }
            return img;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read image " + file, e);
        }
    }

    private static double[][] grey(BufferedImage img, int w, int h) {
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = small.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, 0, 0, w, h, null);
        g2.dispose();
        double[][] out = new double[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int rgb = small.getRGB(x, y);
                // Weights 0.299, 0.587 and 0.114 are the common luma mix of red, green and blue.
                out[x][y] = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
            }
        }
        return out;
    }
}
