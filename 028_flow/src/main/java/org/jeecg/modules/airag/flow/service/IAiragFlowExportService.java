/*
 * Declares exporting a flow to a string and importing flows from an uploaded file.
 */
package org.jeecg.modules.airag.flow.service;

import org.springframework.web.multipart.MultipartFile;

public interface IAiragFlowExportService {

    String exportFlow(String id, Integer bizFrom);

    void importFlow(MultipartFile file, String flowType);
}
