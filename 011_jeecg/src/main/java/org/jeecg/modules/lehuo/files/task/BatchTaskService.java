package org.jeecg.modules.lehuo.files.task;

import java.util.List;

import org.jeecg.modules.lehuo.files.task.model.BatchTaskResult;

/**
 * 批量任务服务接口
 *
 * @Description: 批量任务服务接口
 */
public interface BatchTaskService {

    /**
     * 提交视频查重检测任务
     *
     * @return 任务ID
     */
    String submitVideoCheckTask();

    /**
     * 提交视频优化任务
     * 优化失败或跳过的视频
     *
     * @return 任务ID
     */
    String submitVideoOptimizeTask();

    /**
     * 提交视频转码任务
     * 转码失败或跳过的视频
     *
     * @return 任务ID
     */
    String submitVideoTranscodeTask();

    /**
     * 获取任务状态
     *
     * @param taskId 任务ID
     * @return 任务结果
     */
    BatchTaskResult getTaskStatus(String taskId);

    /**
     * 获取所有任务
     *
     * @return 任务结果列表
     */
    List<BatchTaskResult> getAllTasks();

    /**
     * 取消任务
     *
     * @param taskId 任务ID
     * @return 是否成功
     */
    boolean cancelTask(String taskId);
}
