/*
 * Scales an image to a 64×64 RGB copy and measures five things on it: how varied its colours are
 * (entropy of a coarse histogram), the share of near-grey samples, the grey-level variance along
 * the one-pixel border, a solid-border flag derived from that variance, and the most frequent
 * coarsely quantized colour. Both extractFeatures overloads run the same sequence of private
 * helpers on the scaled copy, so every sampling step below follows from the 64-pixel size. An
 * exception, or an unreadable file, yields the fixed defaults rather than propagating.
 * computeColorPenalty then compares two feature sets and yields a factor from 0.25 to 1.0.
 */
package org.jeecg.modules.lehuo.files.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 颜色特征工具类
 * 用于提取图片的颜色复杂度、低饱和度比例、边缘方差等特征
 */
@Component
public class ColorFeatureUtil {

    private static final Logger log = LoggerFactory.getLogger(ColorFeatureUtil.class);

    /**
     * 分析尺寸（缩放到此大小再计算）
     */
    private static final int ANALYSIS_SIZE = 64;

    /**
     * 量化级别（每个通道量化到多少级）
     */
    private static final int QUANT_LEVELS = 4;

    /**
     * 低饱和度阈值
     */
    private static final int LOW_SAT_THRESHOLD = 30;

    /**
     * Mutable holder whose fields keep Java defaults (0.0, false, null) until a setter runs; the
     * extract methods and getDefaultFeatures set all five.
     */
    public static class ColorFeatures {
        private double complexity;       // 颜色复杂度 (0-1)
        private double lowSatRatio;     // 低饱和度像素比例
        private double edgeVariance;    // 边缘方差
        private boolean isSolidEdge;    // 是否为纯色边缘
        private Color dominantColor;    // 主色调

        public double getComplexity() { return complexity; }
        public void setComplexity(double complexity) { this.complexity = complexity; }
        public double getLowSatRatio() { return lowSatRatio; }
        public void setLowSatRatio(double lowSatRatio) { this.lowSatRatio = lowSatRatio; }
        public double getEdgeVariance() { return edgeVariance; }
        public void setEdgeVariance(double edgeVariance) { this.edgeVariance = edgeVariance; }
        public boolean isSolidEdge() { return isSolidEdge; }
        public void setSolidEdge(boolean solidEdge) { isSolidEdge = solidEdge; }
        public Color getDominantColor() { return dominantColor; }
        public void setDominantColor(Color dominantColor) { this.dominantColor = dominantColor; }
    }

    /**
     * 提取完整的颜色特征
     */
    public ColorFeatures extractFeatures(File imageFile) {
        // This object is returned only on success; the unreadable-image and exception paths
        // discard it and return a fresh default set.
        ColorFeatures features = new ColorFeatures();

        try {
            BufferedImage img = ImageIO.read(imageFile);
            // ImageIO.read returns null, not an exception, when no installed reader recognises the
            // file's format.
            if (img == null) {
                log.warn("无法读取图片: {}", imageFile.getAbsolutePath());
                return getDefaultFeatures();
            }

            // 缩放到分析尺寸
            BufferedImage scaled = resizeImage(img, ANALYSIS_SIZE, ANALYSIS_SIZE);

            // 计算各项特征
            features.setComplexity(computeColorComplexity(scaled));
            features.setLowSatRatio(computeLowSaturationRatio(scaled));
            features.setEdgeVariance(computeEdgeVariance(scaled));
            // Border variance below 30 counts as a solid edge; the default variance 50.0 lies
            // above it, matching the default flag false.
            features.setSolidEdge(features.getEdgeVariance() < 30.0);
            features.setDominantColor(extractDominantColor(scaled));

            log.debug("颜色特征: 复杂度={:.3f}, 低饱和比={:.3f}, 边缘方差={:.1f}, 纯色边缘={}",
                    features.getComplexity(), features.getLowSatRatio(),
                    features.getEdgeVariance(), features.isSolidEdge());

            return features;

        } catch (Exception e) {
            log.error("提取颜色特征失败: {}", imageFile.getAbsolutePath(), e);
            return getDefaultFeatures();
        }
    }

    /**
     * 计算颜色复杂度
     * 通过颜色直方图的熵来衡量颜色丰富程度
     *
     * @return 复杂度 (0=单一颜色, 1=丰富颜色)
     */
    private double computeColorComplexity(BufferedImage img) {
        // Keys are 6-bit colour indices from 0 to 63 and values are sample counts; only colours
        // actually seen get an entry.
        Map<Integer, Integer> histogram = new HashMap<>();
        int totalPixels = 0;
        // For the 64-pixel scaled image the step is 4, so the loops visit a 16×16 grid of 256
        // samples.
        int step = Math.max(1, img.getWidth() / 16); // 采样步长

        for (int y = 0; y < img.getHeight(); y += step) {
            for (int x = 0; x < img.getWidth(); x += step) {
                int rgb = img.getRGB(x, y);

                // 量化颜色（减少颜色种类）
                int r = ((rgb >> 16) & 0xFF) / (256 / QUANT_LEVELS);
                // Integer division by 64 maps each channel from 0–255 to a level 0–3, e.g. 200 → 3
                // and 100 → 1.
                int g = ((rgb >> 8) & 0xFF) / (256 / QUANT_LEVELS);
                int b = (rgb & 0xFF) / (256 / QUANT_LEVELS);
                // Packs the three 2-bit levels as r in bits 4–5, g in 2–3 and b in 0–1, e.g.
                // levels (3,1,2) → 48 + 4 + 2 = 54.
                int colorIndex = (r << 4) | (g << 2) | b;

                histogram.put(colorIndex, histogram.getOrDefault(colorIndex, 0) + 1);
                totalPixels++;
            }
        }

        // Zero only for an image with no pixels; 0.5 is the same neutral value the defaults use.
        if (totalPixels == 0) {
            return 0.5;
        }

        // 计算熵
        double entropy = 0;
        // The upper bound is log2(64) = 6 bits, reached when all 64 bins hold equal counts; an
        // even split between two bins gives 1 bit, so complexity 1/6 ≈ 0.167.
        double maxEntropy = Math.log(QUANT_LEVELS * QUANT_LEVELS * QUANT_LEVELS) / Math.log(2);

        for (int count : histogram.values()) {
            double p = (double) count / totalPixels;
            entropy -= p * Math.log(p) / Math.log(2);
        }

        // 归一化到 0-1
        return Math.min(1.0, entropy / maxEntropy);
    }

    /**
     * 计算低饱和度像素比例
     *
     * @return 低饱和度（近似灰度）像素所占比例 (0-1)
     */
    private double computeLowSaturationRatio(BufferedImage img) {
        int lowSatCount = 0;
        int totalPixels = 0;
        // Same 4-pixel step as the complexity pass, so both features rest on the same 256 samples.
        int step = Math.max(1, img.getWidth() / 16);

        for (int y = 0; y < img.getHeight(); y += step) {
            for (int x = 0; x < img.getWidth(); x += step) {
                int rgb = img.getRGB(x, y);

                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                // 计算饱和度
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                // The channel spread stands in for saturation, range 0–255; (120,130,140) gives 20
                // and counts as low, while (200,100,50) gives 150.
                int saturation = max - min;

                if (saturation < LOW_SAT_THRESHOLD) {
                    lowSatCount++;
                }
                totalPixels++;
            }
        }

        return totalPixels > 0 ? (double) lowSatCount / totalPixels : 0.5;
    }

    /**
     * 计算边缘区域颜色方差
     * 纯色边缘方差小，复杂背景方差大
     *
     * @return 边缘区域的平均灰度方差
     */
    private double computeEdgeVariance(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();
        double sum = 0;
        double sumSq = 0;
        int samples = 0;

        // 采样边缘区域（上下左右各一像素宽的边框）
        // 上边和下边
        for (int x = 0; x < width; x += Math.max(1, width / 20)) {
            // The step is 64/20 = 3, so x runs 0,3,…,63: 22 columns, each sampled on both the top
            // and the bottom row.
            int gray = getGrayValue(img.getRGB(x, 0));
            sum += gray;
            sumSq += gray * gray;
            samples++;

            gray = getGrayValue(img.getRGB(x, height - 1));
            sum += gray;
            sumSq += gray * gray;
            samples++;
        }

        // 左边和右边
        for (int y = 1; y < height - 1; y += Math.max(1, height / 20)) {
            // Rows start at 1 and stop before height−1 because the top and bottom pass already
            // covered the corners; y runs 1,4,…,61, adding 42 samples for 86 in all.
            int gray = getGrayValue(img.getRGB(0, y));
            sum += gray;
            sumSq += gray * gray;
            samples++;

            gray = getGrayValue(img.getRGB(width - 1, y));
            sum += gray;
            sumSq += gray * gray;
            samples++;
        }

        if (samples == 0) return 50.0;

        double mean = sum / samples;
        // Population variance as E[g²] − mean²; half the samples at 0 and half at 100 give mean
        // 50, E[g²] 5000 and variance 2500.
        double variance = (sumSq / samples) - (mean * mean);

        // Rounding can push the subtraction slightly below zero for a uniform border; the clamp
        // keeps the result non-negative.
        return Math.max(0, variance);
    }

    /**
     * 提取主色调
     */
    private Color extractDominantColor(BufferedImage img) {
        Map<Integer, Integer> colorCount = new HashMap<>();
        // A step of 64/10 = 6 gives an 11×11 grid of 121 samples, coarser than the other passes.
        int step = Math.max(1, img.getWidth() / 10);

        for (int y = 0; y < img.getHeight(); y += step) {
            for (int x = 0; x < img.getWidth(); x += step) {
                int rgb = img.getRGB(x, y);

                // 简单量化
                int r = ((rgb >> 16) & 0xFF) / 32 * 32;
                // Dividing and then multiplying by 32 floors each channel to a multiple of 32
                // (eight levels, 0 to 224), e.g. 200 → 192.
                int g = ((rgb >> 8) & 0xFF) / 32 * 32;
                int b = (rgb & 0xFF) / 32 * 32;
                // Repacked as 0xRRGGBB so that new Color(int) reads it directly as an opaque
                // colour.
                int quantized = (r << 16) | (g << 8) | b;

                colorCount.put(quantized, colorCount.getOrDefault(quantized, 0) + 1);
            }
        }

        // 找出出现次数最多的颜色
        int dominantRgb = colorCount.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(0x808080);

        // The mid-grey fallback applies only when nothing was sampled; on tied counts the entry
        // met first in HashMap iteration order wins.
        return new Color(dominantRgb);
    }

    private int getGrayValue(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Rec. 601 luma weights; the cast truncates, giving a value from 0 to 255.
        return (int) (0.299 * r + 0.587 * g + 0.114 * b);
    }

    private BufferedImage resizeImage(BufferedImage src, int width, int height) {
        // A TYPE_INT_RGB target has no alpha and starts black, so transparent source pixels end up
        // black before any feature is measured.
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The source is stretched to exactly width×height, ignoring its aspect ratio, using the
        // bilinear hint set above.
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        return resized;
    }

    /**
     * Neutral values used whenever analysis fails; solidEdge false agrees with the 50.0 variance
     * being above the 30 threshold.
     */
    private ColorFeatures getDefaultFeatures() {
        ColorFeatures features = new ColorFeatures();
        features.setComplexity(0.5);
        features.setLowSatRatio(0.5);
        features.setEdgeVariance(50.0);
        features.setSolidEdge(false);
        features.setDominantColor(Color.GRAY);
        return features;
    }

    /**
     * 计算颜色惩罚系数
     * 使用颜色复杂度梯度惩罚机制
     *
     * @param source 源特征
     * @param target 目标特征
     * @return 惩罚系数 (0-1)
     */
    public double computeColorPenalty(ColorFeatures source, ColorFeatures target) {
        // 场景1：双方复杂度都高 - 完美匹配
        if (source.getComplexity() > 0.35 && target.getComplexity() > 0.35) {
            // Both above 0.35 returns 1.0 without looking at saturation.
            return 1.0;
        }
        // 场景2：双方复杂度都低 - 完美匹配
        if (source.getComplexity() < 0.2 && target.getComplexity() < 0.2) {
            return 1.0;
        }
        // 场景3：一高一低
        if (source.getComplexity() > 0.35 && target.getComplexity() < 0.2) {
            // One side above 0.35 and the other below 0.2 gets 0.25, lower than the 0.3 floor of
            // the blended case below.
            return 0.25;
        }
        if (source.getComplexity() < 0.2 && target.getComplexity() > 0.35) {
            return 0.25;
        }
        // 场景4：中间地带 - 根据距离计算惩罚
        double complexityDiff = Math.abs(source.getComplexity() - target.getComplexity());
        // Reached only when at least one complexity lies in [0.2, 0.35], since every earlier test
        // is strict.
        double satDiff = Math.abs(source.getLowSatRatio() - target.getLowSatRatio());
        // Example: complexities 0.30 and 0.50 (diff 0.2) and low-saturation ratios 0.4 and 0.9
        // (diff 0.5) give 1 − 0.12 − 0.20 = 0.68.
        double penalty = 1.0 - complexityDiff * 0.6 - satDiff * 0.4;
        // Both differences are non-negative, so penalty never exceeds 1.0 and only the 0.3 floor
        // can change it.
        return Math.max(0.3, Math.min(1.0, penalty));
    }

    /**
     * 从 BufferedImage 直接提取特征
     */
    public ColorFeatures extractFeatures(BufferedImage img) {
        // Same sequence as the File overload minus the read step and the debug log; it likewise
        // returns the defaults on any exception.
        ColorFeatures features = new ColorFeatures();
        try {
            BufferedImage scaled = resizeImage(img, ANALYSIS_SIZE, ANALYSIS_SIZE);
            features.setComplexity(computeColorComplexity(scaled));
            features.setLowSatRatio(computeLowSaturationRatio(scaled));
            features.setEdgeVariance(computeEdgeVariance(scaled));
            features.setSolidEdge(features.getEdgeVariance() < 30.0);
            features.setDominantColor(extractDominantColor(scaled));
            return features;
        } catch (Exception e) {
            log.error("提取颜色特征失败", e);
            return getDefaultFeatures();
        }
    }
}
