/*
 * Bundles a CbaSubject and a CbaFile with a list of CbaFileCaption rows and a caption text, passed
 * around as one object.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaSubject;

@Data
public class CbaSubjectCaptionVo {
    private String captionText;

    private List<CbaFileCaption> captions;

    private CbaFile file;

    private CbaSubject subject;
}
