/*
 * Holds a list of ids and a list of tags that are sent together in one request.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;

@Data
public class BatchTagDTO {
    private List<String> ids;

    private List<String> tags;
}
