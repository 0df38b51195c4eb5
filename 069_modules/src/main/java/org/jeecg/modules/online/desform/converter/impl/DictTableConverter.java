/*
 * Converts between stored values and text using dictionary items loaded from a database table
 * through ISysBaseAPI. The constructor picks, from convertFields, the entry matching the widget's
 * customReturnField and uses it as the value column. When none matches, the dictionary list is
 * empty and both directions return their input. toValue and toText split comma lists, or JSON
 * arrays in the text direction, and map each piece through the inherited lookups.
 */
package org.jeecg.modules.online.desform.converter.impl;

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
import org.jeecg.modules.online.desform.converter.base.DictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 字典表转换器
 */
public class DictTableConverter extends DictConverter {

    /**
     * This constructor leaves model and dictList unset, so subclasses must fill dictList
     * themselves.
     */
    public DictTableConverter() {
    }

    public DictTableConverter(DesformWidget widget, String table, String txt, List<String> convertFields) {
        this.model = widget.getKey();
        String customReturnField = widget.getOptions().getCustomReturnField();
        String code = null;
        // The first field that equals customReturnField, ignoring case, wins. orgCode is turned
        // into ORG_CODE and passed through SqlInjectionUtil, while any other match is used as
        // written.
        for (String field : convertFields) {
            if (!field.equalsIgnoreCase(customReturnField)) {
                continue;
            }
            //orgCode 转为下划线大写列名，并做SQL注入校验
            if ("orgCode".equalsIgnoreCase(field)) {
                code = oConvertUtils.camelToUnderline(field).toUpperCase();
                SqlInjectionUtil.filterContentMulti(code);
            } else {
                code = field;
            }
            break;
        }
        if (code == null) {
            this.dictList = new ArrayList<>();
            return;
        }
        ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        this.dictList = sysBaseApi.queryTableDictItemsByCode(table, txt, code);
    }

    /**
     * 将逗号分隔的文本值，通过字典表转换为数据库存储值列表
     */
    @Override
    public Object toValue(String txt) {
        if (oConvertUtils.isEmpty(txt)) {
            return txt;
        }
        List<String> res = new ArrayList<>();

        // Pieces are not trimmed. For example, with A→1, "A,B" gives ["1","B"], but "A, B" gives
        // ["1"," B"] because " B" matches no text. Pieces whose mapped value is null are dropped.
        String[] txtArr = txt.split(",");
        for (String temp : txtArr) {
            Object switchValue = super.toValue(temp);
            if (switchValue != null) {
                res.add(switchValue.toString());
            }
        }
        return res;
    }

    /**
     * 将数据库存储真实值转换为text
     * 参考`toValue()`
     */
    public String convertTexts(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return val;
        }
        List<String> res = new ArrayList<>();
        //兼容JSON数组格式的值
        if (val.startsWith("[") && val.endsWith("]")) {
            JSONArray valArr = JSON.parseArray(val);
            for (int i = 0; i < valArr.size(); i++) {
                String temp = valArr.getString(i);
                Object switchTxt = super.toText(temp);
                if (switchTxt != null) {
                    res.add(switchTxt.toString());
                }
            }

        } else {
            String[] valArr = val.split(",");
            for (String temp : valArr) {
                Object switchTxt = super.toText(temp);
                if (switchTxt != null) {
                    res.add(switchTxt.toString());
                }
            }
        }
        return String.join(",", res);
    }

    /**
     * 获取租户ID
     */
    public Integer getTenantId() {
        Integer tenantId = null;
        // The tenant is read from the current request only when system tenant control is on.
        // Otherwise the result is null. A non-numeric tenant string makes Integer.parseInt throw.
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String tenantIdStr = TokenUtils.getTenantIdByRequest(request);
            if (oConvertUtils.isNotEmpty(tenantIdStr)) {
                tenantId = Integer.parseInt(tenantIdStr);
            }
        }
        return tenantId;
    }

    @Override
    public Object toText(String val) {
        return convertTexts(val);
    }
}
