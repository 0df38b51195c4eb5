package org.jeecg.common.drag.api;

import org.jeecg.common.api.dto.DragRelIdsDTO;

/**
 * What the dashboard (drag) module offers the low-code apps: copying, backing up, restoring and
 * deleting an app's dashboard pages.
 */
public interface IDragBaseApi {

    /** Copies a page into the tenant; the new page's id, or null if nothing was copied. */
    String copyDragPage(String pageId, Integer tenantId);

    /** Points the copied pages at the copied forms, views, processes and dictionaries. */
    void replacePageRelIdsCrossApp(DragRelIdsDTO dto);

    /** Copies a page component and points it at the copied forms, views, pages and processes; the copy's id. */
    String copyPageCrossApp(DragRelIdsDTO dto);

    String backupsPageCrossApp(String pageId, String backupKey);

    void revertPageCrossApp(String pageId, String backupKey);

    void deleteDragPage(String pageId);
}
