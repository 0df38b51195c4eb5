/*
 * Serializable Lombok data holder pairing a channel id with an ad-id string; equals and hashCode
 * compare only these two fields.
 */
package org.jeecg.modules.htvideo.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

@Data
@EqualsAndHashCode(callSuper = false)
public class IconAdvEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String channelId;
    private String advIds;
}
