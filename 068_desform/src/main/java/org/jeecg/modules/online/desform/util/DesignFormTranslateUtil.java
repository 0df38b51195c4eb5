/*
 * Walks a design's widget tree depth first, calling the callback on each widget only after its
 * nested widgets, so children are always reported before their container. Top-level widgets get a
 * null parent; nested ones get the container widget itself as parent, not the column or pane that
 * holds them.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;

/**
 * Walks a form design's widgets, the children of grids, cards and tabs included, handing each to a
 * callback with its type and parent (the walk that 071's {@code export/DesformUtils} holds as
 * {@code walkDesign}/{@code traverseWidgets}).
 */
@Slf4j
public class DesignFormTranslateUtil {

    /** Walks the widgets of the form's design ("list" of its design JSON). */
    public static void recursiveFormWidgets(DesignForm designForm, IDesformRecursive callback) {
        // Only the "list" array of the parsed design is walked; other keys are ignored.
        JSONObject design = JSON.parseObject(designForm.getDesformDesignJson());
        recursiveWidgets(design.getJSONArray("list"), callback);
    }

    public static void recursiveWidgets(JSONArray widgets, IDesformRecursive callback) {
        recursiveWidgets(widgets, null, callback);
    }

    private static void recursiveWidgets(JSONArray widgets, JSONObject parent, IDesformRecursive callback) {
        // A missing list, such as a column or pane without widgets, ends that branch quietly.
        if (widgets == null) {
            return;
        }
        for (int i = 0; i < widgets.size(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            // Types unknown to WidgetTypes come back null; they are logged and then still walked.
            WidgetTypes type = WidgetTypes.getByValue(widget.getString("type"));
            if (type == null) {
                log.error("表单设计器缺少控件支持: ONLINE控件类型 = " + widget.getString("type"));
            }
            // Only widgets flagged isContainer are descended into. A "columns" array wins over the
            // type, so a container with columns is walked through its columns whatever its type;
            // otherwise cards read their own "list" and tabs each pane's "list".
            if (Boolean.TRUE.equals(widget.getBoolean("isContainer"))) {
                if (widget.get("columns") != null) {
                    JSONArray columns = widget.getJSONArray("columns");
                    for (int j = 0; j < columns.size(); j++) {
                        recursiveWidgets(columns.getJSONObject(j).getJSONArray("list"), widget, callback);
                    }
                } else if (WidgetTypes.CARD == type) {
                    recursiveWidgets(widget.getJSONArray("list"), widget, callback);
                } else if (WidgetTypes.TABS == type) {
                    JSONArray panes = widget.getJSONArray("panes");
                    for (int j = 0; j < panes.size(); j++) {
                        recursiveWidgets(panes.getJSONObject(j).getJSONArray("list"), widget, callback);
                    }
                }
            }
            // Unknown types are handed on as INPUT. Example: a container with two columns holding
            // A and B calls back A, B, then the container, with A and B naming it as parent.
            callback.execute(type != null ? type : WidgetTypes.INPUT, widget, parent);
        }
    }
}
