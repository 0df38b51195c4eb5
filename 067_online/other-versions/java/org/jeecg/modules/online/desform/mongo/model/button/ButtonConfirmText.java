/*
 * Holds three strings (tip, ok and cancel) with Lombok-generated accessors.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import lombok.Data;

@Data
public class ButtonConfirmText {

    private String tip;

    private String ok;

    private String cancel;

}
