/*
 * Declares share records tied to pages (save, update by page id, remove and lookup), plus checks
 * of a share token or a page against the incoming HTTP request.
 */
package org.jeecg.modules.drag.service;

import javax.servlet.http.HttpServletRequest;

import java.util.Map;

import org.jeecg.modules.drag.entity.OnlDragShare;

public interface IOnlDragShareService {

    void save(OnlDragShare share);

    void updateByPageId(OnlDragShare share);

    void removeById(String id);

    OnlDragShare getByPageId(String pageId);

    Map<String,Object> verifyShareToken(String shareId, HttpServletRequest request);

    Map<String,Object> verifyPage(String pageId,HttpServletRequest request);

    String getPageStyle(String id);

}
