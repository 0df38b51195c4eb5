package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.lehuo.entity.CbaFileLog;

/**
 * @Description: 文件流转日志
 */
public interface CbaFileLogMapper extends BaseMapper<CbaFileLog> {
    
    /**
     * 获取近N天的操作统计
     */
    @Select("SELECT operation_type, COUNT(*) as count FROM cba_file_log " +
            "WHERE create_time >= DATE_SUB(NOW(), INTERVAL #{days} DAY) " +
            "GROUP BY operation_type")
    List<Map<String, Object>> getOperationStats(@Param("days") int days);
    
    /**
     * 获取今日流转统计
     */
    @Select("SELECT COUNT(*) as total, " +
            "SUM(CASE WHEN operation_result = 'SUCCESS' THEN 1 ELSE 0 END) as success, " +
            "SUM(CASE WHEN operation_result = 'FAILED' THEN 1 ELSE 0 END) as failed " +
            "FROM cba_file_log WHERE DATE(create_time) = CURDATE()")
    Map<String, Object> getTodayStats();
}
