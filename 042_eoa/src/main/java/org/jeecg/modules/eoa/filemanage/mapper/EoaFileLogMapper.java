/*
 * Reads one document's log rows with paging, joining sys_user so that each row's userId holds the
 * realname.
 */
package org.jeecg.modules.eoa.filemanage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.eoa.filemanage.entity.EoaFileLog;

public interface EoaFileLogMapper extends BaseMapper<EoaFileLog> {

    /**
     * The inner join leaves out rows whose user is not in sys_user, and id and docId are not
     * selected, so they come back null.
     */
    @Select("select " +
            "operate_type," +
            "operate_time," +
            "user_ip," +
            "su.realname as user_id " +
            "from eoa_file_log log,sys_user su " +
            "where log.user_id = su.id and doc_id=#{id}")
    List<EoaFileLog> queryEoaFileLog(Page<EoaFileLog> page, @Param("id") String id);
}
