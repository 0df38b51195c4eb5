/*
 * Holds the tip, confirm and cancel texts of a button's confirmation prompt.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import lombok.Data;

@Data
public class ButtonConfirmText {
    private String tip;
    private String ok;
    private String cancel;
}
