package org.jeecg.modules.chat2bi.report.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * 上传数据集服务。
 */
public interface IChat2biUploadService {

    /** 开始上传 */
    Map<String, Object> begin(Map<String, Object> body, String actor, Integer tenantId);

    /** 向数据集追加一批数据行 */
    Map<String, Object> appendRows(String uploadId, int batchNo, List<List<Object>> rows, String actor,
            Integer tenantId);

    /** 取消上传 */
    void cancel(String uploadId, String actor, Integer tenantId);

    /** 上传收尾，通过 emitter 推送结果 */
    void finishStream(String uploadId, String actor, Integer tenantId, Set<String> roles,
            BiConsumer<String, Object> emitter);

    /** 查找表名相同的已上传数据集 */
    List<Map<String, Object>> findSame(List<String> tables, String actor, Integer tenantId);

    /** 删除上传数据集 */
    void remove(String uploadId, String actor, Integer tenantId);
}
