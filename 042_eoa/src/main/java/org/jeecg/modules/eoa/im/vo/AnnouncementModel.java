/*
 * Serializable holder for an announcement's id and send time.
 */
package org.jeecg.modules.eoa.im.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class AnnouncementModel implements Serializable {

    private String id;
    private Date sendTime;
}
