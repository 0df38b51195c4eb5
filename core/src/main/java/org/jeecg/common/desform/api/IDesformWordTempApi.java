package org.jeecg.common.desform.api;

import org.jeecg.common.desform.vo.DesignFormWordTempDataVo;

/** The form designer's Word templates, as other modules ask for them. */
public interface IDesformWordTempApi {

    /** The template with the given id; with a form code and data id, its address is the rendered file's. */
    DesignFormWordTempDataVo getTempFileByFileId(String fileId, String desformCode, String desformDataId, String procInstId);
}
