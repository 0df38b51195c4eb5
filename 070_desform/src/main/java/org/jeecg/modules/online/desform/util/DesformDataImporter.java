/*
 * Turns flat spreadsheet-style rows, keyed by column display names, into nested form records. A
 * row that carries any main-table column starts a new record, and the rows after it that carry
 * none add further sub-table lines to that record. importRows first builds name-to-widget indexes
 * for the main table, the one-to-one sub tables and the sub tables. It then routes each cell to
 * the record or to a sub line, passing every value through convertValue. DesformDataConverter then
 * post-processes the sub lines and the records, and the result is left in the public rows field.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.util.PoiPublicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesformDataImporter {

    /**
     * print logs
     */
    private static final Logger log = LoggerFactory.getLogger(DesformDataImporter.class);

    /**
     * Separator for sub-table fields
     */
    public static final String SEPARATOR = "_";

    /**
     * Sub-table display name to sub-table model key
     */
    private Map<String, String> subTableOrigins = new HashMap<>();
    /**
     * In-memory main table row list
     */
    public List<JSONObject> rows;

    /**
     * Value converters map
     */
    private Map<String, ConvertItem> converters;

    /**
     * Field aliases
     */
    private Map<String, String> fieldAliases;

    /**
     * When set, fields that are not defined in the main table are skipped.
     */
    private boolean skipUnknown;

    /**
     * Constructors.
     */
    public DesformDataImporter() {
    }

    /**
     * Only importRows reads these values. When skipUnknown is true, every column that is not a
     * main-table name is dropped, and that includes one-to-one and sub-table columns.
     */
    public DesformDataImporter(Map<String, String> fieldAliases, boolean skipUnknown) {
        this.fieldAliases = fieldAliases;
        this.skipUnknown = skipUnknown;
    }

    /**
     * Runs the import at once, with no aliases and skipUnknown false, so rows is already filled
     * when construction returns.
     */
    public DesformDataImporter(DesformWidgetList widgetList, List<Map<String, Object>> dataRows,
                               Map<String, ConvertItem> converters) {
        importRows(widgetList, dataRows, converters);
    }

    /**
     * Convert imported rows into form data rows.
     */
    public void importRows(DesformWidgetList widgetList, List<Map<String, Object>> dataRows,
                           Map<String, ConvertItem> converters) {

        // Kept in a field because convertValue looks up a converter for every cell, so this map
        // must not be null.
        this.converters = converters;

        // Index by main key
        Map<String, DesformWidget> mains = indexByName(widgetList.main);

        // Apply field aliases. Default no aliases.
        applyFieldAliases(mains);


        // Index one-to-one sub tables by display name
        Map<String, Map<String, DesformWidget>> onlones = new HashMap<>();
        // Each one-to-one table is keyed by its subNames entry, which is the "#...#" display text
        // that the column pattern in the loop captures as its first group.
        for (String key : widgetList.subOne.keySet()) {
            onlones.put(widgetList.subNames.get(key), indexByName(widgetList.subOne.get(key)));
        }

        // Index by sub table design name
        Map<String, Map<String, DesformWidget>> subs = new HashMap<>();
        // Sub tables are indexed by model key. subTableOrigins maps the display name used in
        // column headers back to that key, and splitSubTableKey relies on this mapping.
        for (String key : widgetList.sub.keySet()) {
            String subName = widgetList.subNames.get(key);
            Map<String, DesformWidget> subMap = indexByName(widgetList.sub.get(key));
            this.subTableOrigins.put(subName, key);
            subs.put(key, subMap);
        }

        // Result rows
        List<JSONObject> rows = new ArrayList<>();

        // Temporary row
        JSONObject tmpRow = new JSONObject();

        // Temporary sub rows map
        Map<String, JSONObject> tmpSubRows = new HashMap<>();

        // first lets the record that starts at the first row reuse the tmpRow created above.
        // rowNumber is the line number inside the current record.
        boolean first = true;
        int rowNumber = 0;

        // Each input map is copied into a JSONObject that is separate from dataRows, keeping the
        // original value types.
        List<JSONObject> rowArray = dataRows.stream().map(m -> new JSONObject(new LinkedHashMap<>(m))).collect(Collectors.toList());
        for (int i = 0, len = rowArray.size(); i < len; i++, rowNumber++) {

            JSONObject item = rowArray.get(i);

            // A row starts a new record as soon as any key names a main field or alias, whatever
            // the cell holds.
            boolean check = false;
            for (String key : item.keySet()) {
                if (mains.get(key) != null) {
                    check = true;
                    break;
                }
            }
            if (check) {
                if (!first) {
                    tmpRow = new JSONObject();
                    tmpSubRows = new HashMap<>();
                }

                // Mark row with the delete flag
                tmpRow.put("del_flag", DesformConstant.DEL_FLAG);
                rows.add(tmpRow);

                // Restart sub-row numbering
                rowNumber = 1;
            }

            first = false;

            // Each cell is tried as a main field, then as a one-to-one field, then as a sub-table
            // field. The first match wins, and main and one-to-one values are stored flat on the
            // record under the widget model.
            for (String key : item.keySet()) {
                Object value = item.get(key);
                DesformWidget widget = mains.get(key);
                if (widget != null) {
                    value = convertValue(widget.getKey(), value);
                    tmpRow.put(widget.getModel(), value);
                    continue;
                }

                if (skipUnknown) {
                    // Skip unknown fields
                    continue;
                }

                // For example, "#Orders#_amount" gives the table "#Orders#" and the field
                // "amount". A table or field that is not known drops the cell.
                Pattern pattern = Pattern.compile("^(#.+#)_(.+)$");
                Matcher matcher = pattern.matcher(key);
                if (matcher.matches()) {
                    String onloneTableName = matcher.group(1);
                    String secondaryKey = matcher.group(2);
                    Map<String, DesformWidget> onlone = onlones.get(onloneTableName);
                    widget = onlone == null ? null : onlone.get(secondaryKey);
                    if (widget == null) {
                        continue;
                    }
                    value = convertValue(widget.getKey(), value);
                    tmpRow.put(widget.getModel(), value);
                    continue;
                }

                // splitSubTableKey returns null, after logging, for a key without an underscore or
                // with an unknown sub-table name, and the cell is then skipped.
                String[] names = splitSubTableKey(key);
                if (names != null) {
                    String subName = names[0];
                    String subModel = names[1];
                    // Sub lines live in a JSONArray on the record under the sub model key.
                    // tmpSubRows keys each line object by model key plus line number, so all cells
                    // of one line share the same object.
                    final JSONArray data = (JSONArray) tmpRow.computeIfAbsent(subName, k -> new JSONArray());
                    JSONObject row = tmpSubRows.computeIfAbsent(subName + rowNumber, k -> new JSONObject());
                    if (data.size() < rowNumber) {
                        data.add(row);
                    }
                    // A cell for an unknown field still creates its line before it is skipped.
                    widget = subs.get(subName).get(subModel);
                    if (widget == null) {
                        continue;
                    }
                    value = convertValue(widget.getKey(), value);
                    row.put(widget.getModel(), value);
                }
            }

        }

        // getInnerMap exposes the JSONObject's own map, so the conversions below also change the
        // records held in rows. Each sub array is first replaced with a list of its lines' maps
        // and converted with that sub table's widgets.
        List<Map<String, Object>> mainRows = rows.stream().map(r -> {
            for (String subKey : widgetList.sub.keySet()) {
                JSONArray subValues = r.getJSONArray(subKey);
                if (subValues != null) {
                    List<Map<String, Object>> sub = subValues.stream().map(t -> ((JSONObject) t).getInnerMap()).collect(Collectors.toList());
                    DesformDataConverter.convertRecords(2, sub, widgetList.sub.get(subKey));
                    r.put(subKey, sub);
                }
            }
            return r.getInnerMap();
        }).collect(Collectors.toList());

        // One-to-one and main widgets are converted over the whole list of records, because their
        // values sit flat on each record.
        for (List<DesformWidget> subOne : widgetList.subOne.values()) {
            DesformDataConverter.convertRecords(2, mainRows, subOne);
        }

        DesformDataConverter.convertRecords(2, mainRows, widgetList.main);

        // rows stays null until importRows has finished.
        this.rows = rows;
    }

    // Make index by name
    private Map<String, DesformWidget> indexByName(List<DesformWidget> widgets) {
        // When two widgets share a name, the later one replaces the earlier one in the index.
        Map<String, DesformWidget> widgetByName = new HashMap<>(widgets.size());
        widgets.forEach(w -> widgetByName.put(w.getName(), w));
        return widgetByName;
    }

    // Value converter call
    private Object convertValue(String key, Object value) {
        // A Double is formatted by PoiPublicUtil.doubleToString, null becomes "", and any other
        // value becomes its toString. So a converter always receives a string.
        Object val;
        if (value instanceof Double) {
            val = PoiPublicUtil.doubleToString((Double) value);
        } else {
            val = value == null ? "" : value.toString();
        }

        // The converter is looked up by widget key. If there is none, the string form is returned
        // unchanged.
        ConvertItem converter = converters.get(key);
        if (converter != null) {
            val = converter.setAndResolve(val);
        }
        return val;
    }

    /**
     * Splits on "_". The first part is the sub-table display name and the rest is joined back as
     * the field name, so "Items_unit_price" returns the model key of Items together with
     * "unit_price". Returns null and logs an error when there is no underscore or the name is
     * unknown.
     */
    public String[] splitSubTableKey(String key) {
        String[] names = key.split(SEPARATOR);
        if (names.length >= 2) {
            String subName = names[0];
            StringBuilder subModel = new StringBuilder(names[1]);
            for (int j = 2; j < names.length; j++) {
                subModel.append(SEPARATOR).append(names[j]);
            }

            String originName = this.subTableOrigins.get(subName);
            String modelName = subModel.toString();
            if (originName != null) {
                return new String[]{originName, modelName};
            } else {
                log.error("导入时遇到不存在的子表——originName：" + key + "；subTableName：" + subName);
            }
        } else {
            log.error("导入时遇到无法解析的——originName：" + key);
        }
        return null;
    }

    /**
     * Each alias becomes an extra key for the same widget as its label, and the label itself stays
     * usable. An alias whose label is not a main-field name is ignored.
     */
    private void applyFieldAliases(Map<String, DesformWidget> mains) {
        if (fieldAliases != null) {
            Set<String> keys = fieldAliases.keySet();
            if (keys.size() > 0) {
                for (String label : keys) {
                    String name = fieldAliases.get(label);
                    DesformWidget widget = mains.get(label);
                    if (widget != null) {
                        mains.put(name, widget);
                    }
                }
            }
        }
    }
}
