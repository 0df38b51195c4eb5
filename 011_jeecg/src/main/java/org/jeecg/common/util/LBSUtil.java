package org.jeecg.common.util;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.vo.LocationVo;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResult;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Places by position: members of a Redis geo set near a point (nearest first), and the distance
 * between two points. Without Redis (desktop profile) no member is near.
 */
@Component
public class LBSUtil {

    private static final double EARTH_RADIUS_M = 6371008.8;

    private final ObjectProvider<StringRedisTemplate> redis;

    public LBSUtil(ObjectProvider<StringRedisTemplate> redis) {
        this.redis = redis;
    }

    /** Members of the geo set within radius metres of (lon, lat), nearest first. */
    public List<LocationVo> listNearData(String key, Double radius, Double lon, Double lat) {
        List<LocationVo> list = new ArrayList<>();
        StringRedisTemplate template = redis.getIfAvailable();
        if (template == null) {
            return list;
        }
        GeoResults<RedisGeoCommands.GeoLocation<String>> results = template.opsForGeo().radius(key,
                new Circle(new Point(lon, lat), new Distance(radius, RedisGeoCommands.DistanceUnit.METERS)),
                RedisGeoCommands.GeoRadiusCommandArgs.newGeoRadiusArgs().includeDistance().sortAscending());
        if (results != null) {
            for (GeoResult<RedisGeoCommands.GeoLocation<String>> r : results) {
                LocationVo vo = new LocationVo();
                vo.setKey(r.getContent().getName());
                vo.setDistance(r.getDistance().getValue());
                list.add(vo);
            }
        }
        return list;
    }

    /** Great-circle distance in whole metres between (lat1, lon1) and (lat2, lon2). */
    public Integer calDistance(Double lat1, Double lon1, Double lat2, Double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return (int) Math.round(2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a)));
    }
}
