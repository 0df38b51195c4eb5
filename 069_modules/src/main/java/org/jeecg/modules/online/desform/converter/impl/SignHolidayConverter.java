/*
 * Converts holiday selections using a dictionary loaded once at construction from oa_sign_holiday,
 * with holiday_name as the text and id as the value. It then inherits DictTableConverter's
 * comma-splitting conversions.
 */
package org.jeecg.modules.online.desform.converter.impl;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;

public class SignHolidayConverter extends DictTableConverter {
    public SignHolidayConverter() {
        final ISysBaseAPI sysBaseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        this.dictList = sysBaseApi.queryTableDictItemsByCode("oa_sign_holiday", "holiday_name", "id");
    }
}
