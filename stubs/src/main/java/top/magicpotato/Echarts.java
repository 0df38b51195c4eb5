// Stands in for the server-side ECharts renderer library (top.magicpotato), which no registry here
// serves: only the image types its callers name.
package top.magicpotato;

public class Echarts {

    /** The image formats a chart can be rendered to. */
    public enum ImageType {
        SVG, PNG
    }
}
