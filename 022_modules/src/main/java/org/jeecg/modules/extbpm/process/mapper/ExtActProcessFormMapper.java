/*
 * Reads process-to-form link rows from ext_act_process_form and online form field metadata, on top
 * of the generic CRUD from BaseMapper. The two table-name queries differ only in the form_type
 * literal they match ('2' or '1'). Both use LIMIT 1, so their lists hold at most one name.
 * queryFieldByOnlineCode returns each field's DB_FIELD_NAME and DB_FIELD_TXT ordered by ORDER_NUM.
 */
package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;

/**
 * BaseMapper supplies insert, select, update and delete for ExtActProcessForm rows.
 */
public interface ExtActProcessFormMapper extends BaseMapper<ExtActProcessForm> {

    /**
     * 根据流程id获取中间数据表中的流程表单类型
     * @param processId
     * @return
     */
    @Select("SELECT DISTINCT t.FORM_TYPE FROM EXT_ACT_PROCESS_FORM t WHERE t.PROCESS_ID = #{processId}")
    List<String> queryFormTypeByProcessid(@Param("processId") String processId);

    /**
     * 根据表名获取online表单中的字段名和字段描述
     *
     * @param tableName
     * @return
     */
    @Select("SELECT cf.DB_FIELD_NAME,cf.DB_FIELD_TXT FROM ONL_CGFORM_FIELD cf INNER JOIN ONL_CGFORM_HEAD ch ON cf.CGFORM_HEAD_ID = ch.ID WHERE ch.TABLE_NAME = #{tableName} ORDER BY cf.ORDER_NUM ")
    List<Map<String, String>> queryFieldByOnlineCode(@Param("tableName") String tableName);

    /**
     * 根据流程id获取流程表名
     * @param processId
     * @return
     */
    @Select("SELECT t.form_table_name FROM ext_act_process_form t WHERE t.form_type = '2' AND t.process_id = #{processId} LIMIT 1")
    List<String> queryFormTableNameByProcessId(@Param("processId") String processId);

    /**
     * 根据流程id获取online表单表名
     * @param processId
     * @return
     */
    @Select("SELECT t.form_table_name FROM ext_act_process_form t WHERE t.form_type = '1' AND t.process_id = #{processId} LIMIT 1")
    List<String> queryOnlineFormTableNameByProcessId(@Param("processId") String processId);
}
