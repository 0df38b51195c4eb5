/*
 * Aggregates rows of cba_file_log for statistics. Each default method works out its time window in
 * Java and passes it as a bound Date to an annotated SELECT, so the SQL holds only plain
 * comparisons. getOperationStats counts rows per operation_type since a start time, and
 * getTodayStats counts all, SUCCESS and FAILED rows for the current day.
 */
package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.lehuo.entity.CbaFileLog;

/**
 * @Description: 文件流转日志
 */
public interface CbaFileLogMapper extends BaseMapper<CbaFileLog> {
    
    /**
     * 获取近N天的操作统计
     * (the start of the window is computed here and bound, so the SQL runs on MariaDB and SQLite alike)
     */
    default List<Map<String, Object>> getOperationStats(int days) {
        // The window starts at the same clock time days earlier, e.g. days=7 at 15:00 on a Friday
        // starts at 15:00 the previous Friday; days=0 starts now.
        return getOperationStatsSince(DateUtils.addDays(new Date(), -days));
    }

    @Select("SELECT operation_type, COUNT(*) as count FROM cba_file_log " +
            "WHERE create_time >= #{since} " +
            "GROUP BY operation_type")
    List<Map<String, Object>> getOperationStatsSince(@Param("since") Date since);
    
    /**
     * 获取今日流转统计
     * (today is [midnight, next midnight), bound as parameters)
     */
    default Map<String, Object> getTodayStats() {
        Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
        // The half-open range [midnight, next midnight) counts each of today's rows once; with no
        // rows today, total is 0 and both SUMs come back NULL.
        return getStatsBetween(today, DateUtils.addDays(today, 1));
    }

    @Select("SELECT COUNT(*) as total, " +
            "SUM(CASE WHEN operation_result = 'SUCCESS' THEN 1 ELSE 0 END) as success, " +
            "SUM(CASE WHEN operation_result = 'FAILED' THEN 1 ELSE 0 END) as failed " +
            "FROM cba_file_log WHERE create_time >= #{from} AND create_time < #{to}")
    Map<String, Object> getStatsBetween(@Param("from") Date from, @Param("to") Date to);
}
