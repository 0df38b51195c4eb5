/*
 * A Lombok data holder that groups list-valued fields (action, event, listener, related, reporter
 * and caption ids) with text fields, the caption text and CbaFileCaption rows.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;

@Data
public class CbaReporterVo {
    private List<String> action;

    private List<String> captionIds;

    private String captionText;

    private List<CbaFileCaption> captions;

    private String content;

    private String description;

    private List<String> event;

    private List<String> listener;

    private String messenger;

    private List<String> related;

    private List<String> reporter;
}
