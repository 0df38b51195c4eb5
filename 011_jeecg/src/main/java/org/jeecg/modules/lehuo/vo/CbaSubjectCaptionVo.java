package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;

@Data
public class CbaSubjectCaptionVo {
    private String captionText;

    private List<CbaFileCaption> captions;

    private String file;

    private String subject;
}
