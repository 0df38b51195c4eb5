/*
 * Adds the business type and id to the template message and keeps all its fields; Lombok's equals
 * and hashCode here also compare the inherited template fields.
 */
package org.jeecg.common.api.dto.message;

import java.io.Serializable;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A template message tied to a business record (type and id).
 */
@Data
@lombok.EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BusTemplateMessageDTO extends TemplateMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String busType;
    private String busId;

    /**
     * Hands the five template fields to the parent constructor, then sets the business pair.
     */
    public BusTemplateMessageDTO(String fromUser, String toUser, String title, Map<String, Object> templateParam, String templateCode, String busType, String busId) {
        super(fromUser, toUser, title, templateParam, templateCode);
        this.busType = busType;
        this.busId = busId;
    }
}
