/*
 * Groups form widgets into a main list plus three String-keyed maps; all four start empty and are
 * public, so callers fill them directly with no null checks.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * @Description: 表组件集合
 */
public class DesformWidgetList {

    public List<DesformWidget> main = new ArrayList<>();

    public Map<String, List<DesformWidget>> sub = new HashMap<>();

    public Map<String, List<DesformWidget>> subOne = new HashMap<>();

    public Map<String, String> subNames = new HashMap<>();

}
