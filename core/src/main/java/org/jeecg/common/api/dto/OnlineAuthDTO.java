package org.jeecg.common.api.dto;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks whether a user may open an online form (by its menu URLs).
 */
@Data
@NoArgsConstructor
public class OnlineAuthDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private List<String> possibleUrl;
    private String onlineFormUrl;
    private String onlineWorkOrderUrl;

    public OnlineAuthDTO(String username, List<String> possibleUrl, String onlineFormUrl) {
        this.username = username;
        this.possibleUrl = possibleUrl;
        this.onlineFormUrl = onlineFormUrl;
    }
}
