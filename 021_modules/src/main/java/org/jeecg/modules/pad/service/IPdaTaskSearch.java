package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsPageRes;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.TaskReq;
import org.jeecg.modules.pad.api.bean.req.TaskUpdateReq;
import org.jeecg.modules.pad.api.bean.res.TaskInfo;

/**
 * getTaskInfo returns a paged result. manualTaskUpdate returns only a status, with no typed
 * payload.
 */
public interface IPdaTaskSearch {
    /**
     * 条件查询任务列表
     * @param taskReq 任务请求查询条件
     * @return WmsPageRes<TaskInfo>
     */
    WmsPageRes<TaskInfo> getTaskInfo(TaskReq taskReq);

    /**
     * 更新任务状态
     * @param taskUpdateReq 更新任务状态请求
     * @return WmsRes
     */
    WmsRes<?> manualTaskUpdate(TaskUpdateReq taskUpdateReq);

}
