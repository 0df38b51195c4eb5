package org.jeecg.modules.drag.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.entity.OnlDragShare;

public interface IOnlDragShareService {
    void save(OnlDragShare onlDragShare);

    /**
     * Matches by page id rather than by the share's own id.
     */
    void updateByPageId(OnlDragShare onlDragShare);

    /**
     * Deletes by the share record's own id, unlike updateByPageId.
     */
    void removeById(String id);

    OnlDragShare getByPageId(String componentId);

    /**
     * 校验链接是否 有效
     * 未开启
     * 已过期
     *
     * @param shareToken
     * @param request
     * @return
     */
    Map<String, Object> verifyShareToken(String shareToken, HttpServletRequest request);

    /**
     * 组件分享页面查询单个组件数据
     * @param shareToken
     * @param request
     * @return
     */
    Map<String, Object> verifyPage(String shareToken, HttpServletRequest request);
}
