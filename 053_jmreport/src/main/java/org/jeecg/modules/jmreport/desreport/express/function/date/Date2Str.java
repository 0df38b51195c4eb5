/*
 * A DateStrFun that clears the inherited numeric flag and registers as dateStr2.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

/**
 * 与 DateStrFun 相同的时间格式化，但纯字母格式（如 "MM"）保留原文本，不转为数字
 */
public class Date2Str extends DateStrFun {

    public Date2Str() {
        numeric = false;
    }

    @Override
    public String getName() {
        return "dateStr2";
    }
}
