package org.jeecg.modules.extbpm.process.adapter.mapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.MapKey;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;

/**
 * desc: 定时器任务mapper
 */
public interface FlowTimerJobMapper {

    /**
     * desc: 按数据id和流程定义key查询定时任务
     *
     * @param dataId 数据id
     * @param processKey 流程定义key
     * @return 定时任务列表
     */
    @MapKey(value = "id_")
    List<Map<String, Object>> selectTimerJob(@Param("dataId") String dataId, @Param("processKey") String processKey);

    /**
     * desc: 按流程定义key删除定时任务
     *
     * @param processKey 流程定义key
     * @return 是否删除成功
     */
    boolean deleteAllTimerJobByProcessKey(@Param("processKey") String processKey);

    /**
     * desc: 查询已有定时任务的流程
     *
     * @param processKey 流程定义key
     * @return 流程列表
     */
    List<ExtActProcess> selectHasJobProcess(String processKey);

    /**
     * desc: 修改定时任务的执行时间
     *
     * @param duedate 执行时间
     * @param jobId 定时任务id
     */
    int updateTimerJob(@Param("duedate") Date duedate, @Param("jobId") String jobId);
}
