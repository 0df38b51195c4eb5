/*
 * Fetches a search results page for the city name followed by 天气 with jsoup, and scrapes the first
 * real-time weather card into a flat map of strings under the keys quality, current, today, wind,
 * weath and temp. The user agent comes from UserAgentUtil.getUserAgents. When the page has no
 * matching card, the map comes back empty. When the request throws an IOException, the map holds
 * fixed sample values instead.
 */
package org.jeecg.modules.system.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于获取天气信息
 */
public class WeatherUtils {
    private final static Logger log = LoggerFactory.getLogger(WeatherUtils.class);

    /** The search page that answers the weather query; -Dweather.url points it elsewhere. */
    private static String weatherUrl = System.getProperty("weather.url", "http://www.baidu.com/baidu?tn=monline_3_dg&ie=utf-8&wd=");

    /**
     * Returns a raw Map whose six string keys are either all present or all absent, since each
     * path that writes to it puts all six.
     */
    public static Map getWeather(String city) {
        String userAgent = UserAgentUtil.getUserAgents();
        Map<String, String> map = new HashMap<>();
        try {
            // Jsoup waits up to 5000 ms, and a timeout surfaces as an IOException, so it leads to
            // the sample data below.
            Document doc = Jsoup.connect(weatherUrl + city + "天气").userAgent(userAgent).timeout(5000).get();
            if (!doc.getElementsByClass("op_weather4_twoicon").isEmpty()) {
                Elements elements = doc.getElementsByClass("op_weather4_twoicon").get(0).getElementsByTag("a");
                for (Element element : elements) {
                    String quality = "";//质量
                    String current = "";//当前温度
                    String today = "";
                    // Links inside the card that lack a real-time title are skipped, so the first
                    // link that has one supplies every value.
                    if (element.getElementsByClass("op_weather4_twoicon_shishi_title").isEmpty()) {
                        continue;
                    }
                    current = element.getElementsByClass("op_weather4_twoicon_shishi_title").text();
                    // Two class-name variants are tried for air quality and again for the date,
                    // preferring the first form. If neither exists, text() on an empty selection
                    // yields an empty string rather than failing.
                    if (!element.getElementsByClass("op_weather4_twoicon_aqi_text_today").isEmpty()) {
                        quality = element.getElementsByClass("op_weather4_twoicon_aqi_text_today").text();
                    } else {
                        quality = element.getElementsByClass("op_weather4_twoicon_aqi_text").text();
                    }
                    if (!element.getElementsByClass("op_weather4_twoicon_date").isEmpty()) {
                        today = element.getElementsByClass("op_weather4_twoicon_date").text();
                    } else {
                        today = element.getElementsByClass("op_weather4_twoicon_date_day").text();
                    }
                    String wind = element.getElementsByClass("op_weather4_twoicon_wind").text();
                    String weath = element.getElementsByClass("op_weather4_twoicon_weath").text();
                    String temp = element.getElementsByClass("op_weather4_twoicon_temp").text();
                    map.put("quality", quality);
                    map.put("current", current);
                    map.put("today", today);
                    map.put("wind", wind);
                    map.put("weath", weath);
                    map.put("temp", temp);
                    //只取第一条实时天气
                    break;
                }
            }
        } catch (IOException e) {
            //天气信息获取失败，示例天气数据
            map.put("quality", "优");
            map.put("current", "14");
            map.put("today", "");
            map.put("wind", "无持续风向<3级");
            map.put("weath", "晴天");
            map.put("temp", "7~35℃");
            // Only IOException is caught here, so a runtime exception raised while parsing reaches
            // the caller with no map returned.
            log.info("执行WeatherUtils.getWeather()爬虫到" + city + "气象信息异常：" + e.getMessage());
        }


        return map;
    }


    public static void main(String[] args) {
        // Prints the map for one hard-coded city name as a manual check of the scraping.
        System.out.println(WeatherUtils.getWeather("\u510b\u5dde"));
    }
}
