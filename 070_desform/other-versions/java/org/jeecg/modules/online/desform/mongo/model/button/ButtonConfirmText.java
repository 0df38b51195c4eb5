/*
 * Lombok generates accessors for the three texts of a button's confirmation prompt: tip, ok and
 * cancel.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import lombok.Data;

@Data
public class ButtonConfirmText {

    /**
     * 副标题
     */
    private String tip;

    /**
     * 确定按钮文字
     */
    private String ok;

    /**
     * 取消按钮文字
     */
    private String cancel;
    
}
