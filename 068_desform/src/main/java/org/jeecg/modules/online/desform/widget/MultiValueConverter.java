/*
 * Handles multi-value fields backed by a table dictionary. The constructor picks the code column
 * that matches the widget's customReturnField among columnNames and loads the table's items
 * through ISysBaseAPI. getValue2 turns comma-separated texts into a list of codes, and
 * getDisplayText accepts a JSON array or a comma string and joins the matching texts. getTenantId
 * reads the tenant id from the current request when tenant control is switched on.
 */
package org.jeecg.modules.online.desform.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class MultiValueConverter extends ListDictConverter {
    public MultiValueConverter() {
    }

    public MultiValueConverter(DesformWidget widget, String table, String text, List<String> columnNames) {
        model = widget.getKey();
        String customReturnField = widget.getOptions().getCustomReturnField();
        String code = null;
        // The column match ignores case and stops at the first hit.
        for (String _col : columnNames) {
            if (_col.equalsIgnoreCase(customReturnField)) {
                // The "orgCode" column is converted to underscore form and upper-cased, then
                // passed through the injection check before use.
                if ("orgCode".equalsIgnoreCase(_col)) {
                    code = oConvertUtils.camelToUnderline(_col).toUpperCase();
                    SqlInjectionUtil.filterContent(code);
                } else {
                    code = _col;
                }
                break;
            }
        }
        // With no matching column the list is empty, so every value passes through both lookups
        // unchanged.
        if (code == null) {
            dictList = new ArrayList<>();
        } else {
            ISysBaseAPI sysBaseAPI = (ISysBaseAPI) SpringContextUtils.getBean(ISysBaseAPI.class);
            dictList = sysBaseAPI.queryTableDictItemsByCode(table, text, code);
        }
    }

    @Override
    public Object getValue2(String unresolvedVal) {
        if (oConvertUtils.isEmpty(unresolvedVal)) {
            return unresolvedVal;
        }
        List<String> list = new ArrayList<String>();
        String[] vals = unresolvedVal.split(",");
        for (String text : vals) {
            // The inherited lookup returns the text itself when unmatched, so unknown names stay
            // as they are in the list.
            Object dictVal = super.getValue2(text);
            if (dictVal != null) {
                list.add(dictVal.toString());
            }
        }
        return list;
    }

    public String joinTexts(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }
        List<String> list = new ArrayList<>();
        // ["1","2"] is parsed as JSON, while "1,2" takes the comma branch; both map each code
        // through the inherited lookup.
        if (val.startsWith("[") && val.endsWith("]"))
        {
            //多选形式值为 ["aa","bb"],需要先解析为json
            JSONArray jsonArray = JSON.parseArray(val);
            for (int i = 0; i < jsonArray.size(); i++) {
                Object dictTxt = super.getDisplayText(jsonArray.getString(i));
                if (dictTxt != null) {
                    list.add(dictTxt.toString());
                }
            }
        }else {
            String[] vals = val.split(",");
            for (String text2 : vals) {
                Object dictTxt = super.getDisplayText(text2);
                if (dictTxt != null) {
                    list.add(dictTxt.toString());
                }
            }
        }
        return String.join(",", list);
    }

    public Integer getTenantId() {
        Integer integer = null;
        // Returns null when tenant control is off or the request has no tenant id; a non-numeric
        // id makes Integer.parseInt throw NumberFormatException.
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            String id = TokenUtils.getTenantIdByRequest(SpringContextUtils.getHttpServletRequest());
            if (oConvertUtils.isNotEmpty(id)) {
               integer = Integer.parseInt(id);
            }
        }
        return integer;
    }

    @Override
    public Object getDisplayText(String val2) {
        return joinTexts(val2);
    }
}
