package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusExternalCollaboration;

/**
 * @Description: 课题外部协作
 */
public interface IBusExternalCollaborationService extends IService<BusExternalCollaboration> {
    //查询课题外部协作
    List<BusExternalCollaboration> queryByProjectId(String projectId);

    //查询算法要用的课题外部协作
    List<BusExternalCollaboration> queryGridByProjectId(String projectId);
}
