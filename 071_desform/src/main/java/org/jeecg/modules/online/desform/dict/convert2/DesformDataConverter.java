/*
 * Rewrites form record values in place, in read or write direction. It uses one WidgetHandler per
 * widget model name, built by WidgetHandlerFactory. Where a widget's options name a dictionary
 * code, it also uses the dictionary items fetched through ISysBaseAPI. In read mode the handler
 * first parses a stored value, then each comma-separated dictionary value is replaced by its text.
 * In write mode texts are mapped back to values and the handler formats the result for storage.
 * Fields without a handler, or with a null value, stay unchanged.
 */
package org.jeecg.modules.online.desform.dict.convert2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 表单数据转换：主要目的是dict value转成text
 */
public class DesformDataConverter {

    // 写数据
    public static final int MODE_WRITE = 2;
    // 读数据
    public static final int MODE_READ  = 1;
    // 用户表
    public static final String TABLE_SYS_USER = "SYS_USER";
    // 用户表  姓名
    public static final String COLUMN_REALNAME = "REALNAME";
    // 用户表  账号
    public static final String COLUMN_USERNAME = "USERNAME";
    // 用户表  主键
    public static final String COLUMN_ID = "ID";
    // 部门表
    public static final String TABLE_SYS_DEPART = "SYS_DEPART";
    // 部门表  部门名称
    public static final String COLUMN_DEPART_NAME = "DEPART_NAME";
    // 部门code
    public static final String ORG_CODE_FIELD = "orgCode";

    /**
     * 对记录进行行转换
     *
     * @param mode     模式 读/写
     * @param records
     * @param widgets
     */
    public static void convertRecords(int mode, List<Map<String, Object>> records, List<DesformWidget> widgets) {
        // Looked up from the Spring context once per call; it is only used for widgets whose
        // options carry a dictionary code.
        ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);

        // for convert values
        Map<String, WidgetHandler> widgetHandlerMap = WidgetHandlerFactory.createHandlers(widgets);
        // 遍历查询出来的记录
        for (Map<String, Object> record : records) {
            // 需要转换的值
            Map<String, Object> convertedValues = new HashMap<>();
            Set<String> keys = record.keySet();
            for (String key : keys) {
                // 当前key所对应的value值
                Object val = record.get(key);
                // 当前value所对应的转义规则
                WidgetHandler handler = widgetHandlerMap.get(key);
                // 如果没配置 就跳出本次循环
                if (val == null || handler == null) {
                    // Null values and fields whose widget type has no handler keep their original
                    // value in the record.
                    continue;
                }
                // 否则，当前组件需要替换的值：
                for (DesformWidget widgetDetail : widgets) {
                    // 匹配到要进行转换的字段
                    if (widgetDetail.getModel().equals(key)) {
                        String cfg = val.toString();
                        // 如果是读数据，先解析存储的数据
                        if (mode == MODE_READ) {
                            // Read mode turns the stored form back into a comma-separated string
                            // before the dictionary lookup; a null result leaves the raw string in
                            // use.
                            Object parsedValue = handler.parse(cfg);
                            if (null != parsedValue) {
                                cfg = parsedValue.toString();
                            }
                        }
                        // 获取字典code并查询出字典项
                        DesformOptions options = widgetDetail.getOptions();
                        if (options != null) {
                            String dictCode = options.getDictCode();
                            // 如果配置的options有值，找到对应的字典项
                            if (StringUtils.isNotBlank(dictCode)) {
                                // 根据配置的字典code，找到所有的字典内容
                                List<DictModel> items = sysBaseAPI.queryDictItemsByCode(dictCode);
                                // Each element is mapped on its own, so a read with items {1:A,
                                // 2:B} turns "1,2" into "A,B"; an element with no matching item is
                                // kept as is.
                                String[] vs = cfg.split(",");
                                for (int i = 0; i < vs.length; i++) {
                                    String value = vs[i];
                                    // 遍历字典所有项
                                    for (DictModel dictModel : items) {
                                        // 当前的字典项id和text值
                                        String dictValue, dictText;
                                        // 读数据
                                        if (mode == MODE_READ) {
                                            dictValue = dictModel.getValue();
                                            dictText = dictModel.getText();
                                        } else {
                                            // Write mode swaps the roles, matching on the item
                                            // text and writing back its value, so "A,B" returns to
                                            // "1,2".
                                            dictValue = dictModel.getText();
                                            dictText = dictModel.getValue();
                                        }
                                        // 将匹配到的字典项内容替换成对应的值
                                        if (dictValue.equals(value)) {
                                            vs[i] = dictText;
                                        }
                                    }
                                }
                                cfg = StringUtils.join(vs, ",");
                            }
                        }
                        // 最终结果保存
                        if (mode == MODE_WRITE) {
                            // Only write mode passes the result to the handler's format; read mode
                            // stores the plain joined string.
                            convertedValues.put(key, handler.format(cfg));
                        } else {
                            convertedValues.put(key, cfg);
                        }
                        // Stops at the first widget with this model name, so later widgets sharing
                        // it are ignored here.
                        break;
                    }
                }
            }
            // Results are written back after the key loop so the record is not modified while its
            // key set is being iterated.
            Set<String> convertedKeys = convertedValues.keySet();
            for (String convertedKey : convertedKeys) {
                // 最后把这些值替换成正确的展示
                record.put(convertedKey, convertedValues.get(convertedKey));
            }
        }
    }
}
