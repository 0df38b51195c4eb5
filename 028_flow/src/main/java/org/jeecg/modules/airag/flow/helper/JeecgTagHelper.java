/*
 * Wraps a data payload in a named tag with a data child and an empty render element, padded with
 * blank lines so the block stands apart from surrounding text.
 */
package org.jeecg.modules.airag.flow.helper;

public class JeecgTagHelper {

    public static final String TAG_JEECG_TOOL_EXEC = "jeecg-tool-exec";

    public static String createTag(String tagName, String data){
       /*
        <jeecg-tool-exec>
            <data>
            {"name":"QueryWeather","args":"{\"location\":\"杭州\"}"}
            </data>
            <render />
         </jeecg-tool-exec>
       */
        return "\n\n" +
                "<" + tagName + ">\n" +
                "<data>\n" +
                data + "\n" +
                "</data>\n" +
                "<render />\n" +
                "</" + tagName + ">\n\n";
    }
}
