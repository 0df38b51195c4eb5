/*
 * Turns a video duration into a frame-sampling interval in seconds using SpriteConfig values. With
 * dynamic mode off it returns the configured interval unchanged. Otherwise it divides the duration
 * by a target frame count picked by duration band and keeps the smaller of that and the configured
 * interval. It then raises the result to a minimum interval and finally raises it again so the
 * frame count fits within three sprite grids, each later step able to override the earlier ones.
 */
package org.jeecg.modules.lehuo.files.util;

import org.jeecg.modules.lehuo.files.config.SpriteConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 雪碧图动态间隔计算器
 * <p>
 * 根据视频时长和配置动态计算采样间隔
 */
@Component
public class SpriteIntervalCalculator {

    private static final Logger log = LoggerFactory.getLogger(SpriteIntervalCalculator.class);

    @Autowired
    private SpriteConfig spriteConfig;

    /**
     * 计算动态间隔
     *
     * @param durationSeconds 视频时长（秒）
     * @return 动态间隔（秒）
     */
    public double calculateInterval(double durationSeconds) {
        SpriteConfig.DynamicConfig dynamic = spriteConfig.getDynamic();

        // 如果动态间隔未启用，使用配置的固定间隔
        if (!dynamic.getEnabled()) {
            log.debug("【动态间隔】未启用，使用配置间隔: {}秒", spriteConfig.getInterval());
            // Fixed mode also skips the minimum-interval and maximum-frame limits applied below.
            return spriteConfig.getInterval();
        }

        // 获取用户配置的基础间隔
        Integer userInterval = spriteConfig.getInterval();

        // 根据时长获取目标帧数
        Integer targetFrames = getTargetFrames(durationSeconds);

        // 计算动态间隔
        double finalInterval;
        // Null (beyond the medium band) and non-positive targets both fall back to the configured
        // interval, so the division never sees zero.
        if (targetFrames != null && targetFrames > 0) {
            double dynamicInterval = durationSeconds / targetFrames;
            // Taking the minimum lets the dynamic value only shorten the interval: 60 s with 30
            // target frames gives 2 s, which beats a configured 5 s.
            finalInterval = Math.min(dynamicInterval, userInterval);

            log.debug("【动态间隔】时长: {}秒, 目标帧数: {}, 动态间隔: {:.2f}秒, 用户配置: {}秒, 初步间隔: {:.2f}秒",
                    durationSeconds, targetFrames, dynamicInterval, userInterval, finalInterval);
        } else {
            // 超过阈值时，使用用户配置的间隔
            finalInterval = userInterval;
            log.debug("【动态间隔】时长: {}秒, 使用用户配置间隔: {}秒", durationSeconds, userInterval);
        }

        // 应用最小间隔限制
        double minInterval = getMinInterval(durationSeconds);
        // Applied after the minimum above, so it can lift a dynamic value that came out too short.
        finalInterval = Math.max(finalInterval, minInterval);

        // 应用最大帧数限制
        finalInterval = ensureMaxFrames(finalInterval, durationSeconds);

        // 打印最终间隔摘要
        log.info("【动态间隔】视频时长: {}秒, 最终间隔: {:.2f}秒, 预计帧数: {}",
                durationSeconds, finalInterval, (int)(durationSeconds / finalInterval));

        return finalInterval;
    }

    /**
     * 根据时长获取目标帧数
     */
    private Integer getTargetFrames(double durationSeconds) {
        SpriteConfig.DynamicConfig dynamic = spriteConfig.getDynamic();
        SpriteConfig.DynamicConfig.Thresholds thresholds = dynamic.getThresholds();
        SpriteConfig.DynamicConfig.Targets targets = dynamic.getTargets();

        // Bands are tested in ascending order with inclusive upper bounds, so a duration exactly
        // equal to a threshold uses that band's target.
        if (durationSeconds <= thresholds.getVeryShort()) {
            return targets.getVeryShort();
        } else if (durationSeconds <= thresholds.getShort_()) {
            return targets.getShort_();
        } else if (durationSeconds <= thresholds.getMedium()) {
            return targets.getMedium();
        }
        // 超过 medium 阈值，返回 null 表示使用用户配置
        return null;
    }

    /**
     * 根据时长获取最小间隔
     */
    private double getMinInterval(double durationSeconds) {
        SpriteConfig.DynamicConfig dynamic = spriteConfig.getDynamic();

        // 极短视频（<5秒）使用专属最小间隔
        if (durationSeconds < 5) {
            // The 5-second cutoff is fixed here, independent of the configured thresholds, and is
            // strict: exactly 5 s uses the general minimum.
            return dynamic.getVeryShortMinInterval();
        }

        return dynamic.getMinInterval();
    }

    /**
     * 确保不超过最大帧数限制
     */
    private double ensureMaxFrames(double interval, double durationSeconds) {
        int maxFramesPerSprite = spriteConfig.getCols() * spriteConfig.getRows();
        // With 5 cols × 4 rows there are 20 frames per sprite and 60 in total, so a 600 s video
        // needs an interval of at least 10 s.
        int maxTotalFrames = maxFramesPerSprite * 3; // 最多3张雪碧图

        double minIntervalToLimit = durationSeconds / maxTotalFrames;

        // As the last step this cap wins over every earlier limit, keeping duration/interval at or
        // below maxTotalFrames.
        if (interval < minIntervalToLimit) {
            log.debug("【动态间隔】帧数过多限制，调整间隔: {:.2f} -> {:.2f}", interval, minIntervalToLimit);
            return minIntervalToLimit;
        }

        return interval;
    }
}
