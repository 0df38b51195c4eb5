/*
 * Request to create a stock check, with a date, a check type, the item codes to count, a note and
 * an operator. checkType is a string code.
 */
package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

@Data
public class CheckCreateReq {
    /**盘点日期*/
    private String checkDate;

    /**盘点类型(0全盘,1抽盘)*/
    private String checkType;

    /**盘点货品编码*/
    private List<String> itemCodeList;

    /**备注*/
    private String note;

    /**操作人*/
    private String operator;
}
