package org.jeecg.modules.chat2bi.mongo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * NoSQL（MongoDB）能力网关。
 */
public interface NosqlGateway {

    /** NoSQL 能力是否可用（见 {@link NosqlRouter#isGatewayAvailable()}） */
    boolean isAvailable();

    /** 降级原因（{@link #isAvailable()} false 时用作前端提示；可用时为 null） */
    String unavailableReason();

    /** 测试连接 */
    void testConnection(NosqlSource source);

    /** 列出指定 nosql 数据源下的集合 */
    List<ColumnProfile> listCollections(NosqlSource source);

    /** 单集合行数估算 */
    long estimateRowCount(NosqlSource source, String table);

    /** 取单集合字段结构 */
    ColumnProfile.SampleResult getSchema(NosqlSource source, String table, boolean previewDraft);

    /** 执行 NoSQL 查询，返回 map 化的结果 */
    Map<String, Object> executeQuery(NosqlSource source, String nosqlCode, int pageSize,
                                     Map<String, List<FieldSchema>> tableFieldMap, String timeZoneId);

    /** 编辑/删除数据源时失效该数据源相关的缓存 */
    void evictSource(String dataSourceId);

    /** 批量失效多个数据源相关的缓存 */
    void evictSources(Collection<String> dataSourceIds);
}
