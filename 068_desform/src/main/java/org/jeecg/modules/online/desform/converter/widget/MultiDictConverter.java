/*
 * Converts multi-select dictionary cells, where one cell holds several codes or texts. It splits
 * the cell and converts each item with ListDictConverter's single-item lookup. The constructor
 * loads the dictionary from a table only when the widget's custom return field is one of the
 * allowed convertFields. Otherwise the list stays empty and every item passes through unchanged.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 复选下拉框额转化
 */
public class MultiDictConverter extends ListDictConverter {
    public MultiDictConverter(){}

    public MultiDictConverter(DesformWidget widget, String table, String code ,List<String> convertFields){
        this.model = widget.getKey();
        String customReturnField = widget.getOptions().getCustomReturnField();
        String RealReturnField=null;
        // Picks the first allowed field equal to the custom return field ignoring case; a null
        // custom return field matches nothing.
        for(String field : convertFields) {
            if(!field.equalsIgnoreCase(customReturnField)) {
                continue;
            }
            // orgCode is turned into its upper-case underscore column name and run through the SQL
            // injection filter before use; other matches are used as given.
            if ("orgCode".equalsIgnoreCase(field)) {
                RealReturnField = oConvertUtils.camelToUnderline(field).toUpperCase();
                SqlInjectionUtil.filterContentMulti(RealReturnField);
            } else {
                RealReturnField = field;
            }
            break;
        }

        if(RealReturnField == null) {
            dictList = new ArrayList<>();
            return;
        }

        ISysBaseAPI sysBaseApi = (ISysBaseAPI) SpringContextUtils.getBean(ISysBaseAPI.class);
        // Loads the dictionary with the table, code and chosen return field.
        this.dictList = sysBaseApi.queryTableDictItemsByCode(table,code,RealReturnField);
    }

    @Override
    public Object toValue(String txt) {
        // Returns an empty input unchanged, otherwise a List in which unmatched texts keep their
        // own text; for example, "A,X" where A maps to 1 gives [1, X].
        if(oConvertUtils.isEmpty(txt)) {
            return txt;
        }
        List<String> res = new ArrayList<>();
        String[] txtArr = txt.split(",");
        for(String item : txtArr) {
            Object switchValue = super.toValue(item);
            if(switchValue != null) {
                res.add(switchValue.toString());
            }
        }
        return res;
    }

    public String valuesToText(String val) {
        if(oConvertUtils.isEmpty(val)) {
            return val;
        }
        List<String> res = new ArrayList<String>();
        // Bracketed input is parsed as a JSON array and other input is split on commas. Both are
        // joined with commas, so ["1","2"] with texts A and B gives "A,B".
        if(val.startsWith("[") && val.endsWith("]")) {
            JSONArray valArr = JSON.parseArray(val);
            for(int i = 0; i < valArr.size(); i ++) {
                String item = valArr.getString(i);
                Object switchTxt = super.toText(item);
                if(switchTxt != null) {
                    res.add(switchTxt.toString());
                }
            }
        } else {
            String[] valArr = val.split(",");
            for(String item : valArr) {
                Object switchTxt = super.toText(item);
                if(switchTxt != null) {
                    res.add(switchTxt.toString());
                }
            }
        }
        return String.join(",", res);
    }

    //开启租户隔离时，取当前请求的租户id
    public Integer getTenantId() {
        // Returns null when tenant control is off or the request carries no tenant id; a
        // non-numeric id throws NumberFormatException.
        Integer tenantId = null;
        if(MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String tenantIdStr = TokenUtils.getTenantIdByRequest(request);
            if(oConvertUtils.isNotEmpty(tenantIdStr)) {
                tenantId = Integer.parseInt(tenantIdStr);
            }
        }
        return tenantId;
    }

    @Override
    public Object toText(String val) {
        return valuesToText(val);
    }

}
