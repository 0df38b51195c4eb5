// Stands in for the server-side ECharts renderer library (top.magicpotato), which no registry here
// serves. A renderer is not rebuilt: this one draws no chart, it gives an empty SVG image of the
// requested size, so the report's chart export runs through its option building and PNG conversion.
package top.magicpotato;

import java.nio.charset.StandardCharsets;

public class EchartsUtil {

    public static byte[] getImageByte(String option, int width, int height, Echarts.ImageType imageType) {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
                + "\" viewBox=\"0 0 " + width + " " + height + "\"></svg>";
        return svg.getBytes(StandardCharsets.UTF_8);
    }
}
