package org.jeecg.modules.jmreport.desreport.render.handler.callback;

import java.util.Map;

/**
 * Called once a grouping by one column is done over the whole nested map
 * ({@code RenderUtil.groupNestedDataByHandler}).
 */
public interface GroupHandler {

    void handle(Map groupData, String column);
}
