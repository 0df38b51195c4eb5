package org.jeecg.modules.eoa.im.codec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * A group chat's avatar: the first characters of up to four members' names in a 2x2 grid, written
 * as PNG under the upload path (storage of every upload type goes to the local upload path here).
 */
public final class AvatarGenerator {

    private static final int SIZE = 120;
    private static final Color[] COLORS = {new Color(0x1890FF), new Color(0x52C41A), new Color(0xFAAD14), new Color(0xEB2F96)};

    private AvatarGenerator() {
    }

    /** Returns the image's path relative to uploadPath, e.g. eoa/avatar/ab12.png. */
    public static String generate(List<String> names, String uploadPath, String uploadType) {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SIZE, SIZE);
        int half = SIZE / 2;
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, half / 2));
        for (int i = 0; i < Math.min(4, names.size()); i++) {
            int x = (i % 2) * half;
            int y = (i / 2) * half;
            g.setColor(COLORS[i]);
            g.fillRect(x + 1, y + 1, half - 2, half - 2);
            String name = names.get(i) == null || names.get(i).isEmpty() ? "?" : names.get(i).substring(0, 1);
            g.setColor(Color.WHITE);
            int w = g.getFontMetrics().stringWidth(name);
            g.drawString(name, x + (half - w) / 2, y + half / 2 + g.getFontMetrics().getAscent() / 3);
        }
        g.dispose();
        String relative = "eoa/avatar/" + UUID.randomUUID().toString().replace("-", "") + ".png";
        File file = new File(uploadPath, relative);
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException("group avatar not written: " + e.getMessage(), e);
        }
        return relative;
    }
}
