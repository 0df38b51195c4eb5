/*
 * MyBatis-Plus mapper for the bindings between processes and forms, adding annotated SQL lookups
 * keyed by process id or table name. Rows are told apart by FORM_TYPE, and the two table-name
 * queries differ only in the code they match: '2' or '1'.
 */
package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;

public interface ExtActProcessFormMapper extends BaseMapper<ExtActProcessForm> {

	/**
	 * DISTINCT returns each form type once, even when a process has several bindings of that type.
	 * The list is empty when the process has no bindings.
	 */
	@Select("SELECT DISTINCT t.FORM_TYPE FROM EXT_ACT_PROCESS_FORM t WHERE t.PROCESS_ID = #{processId}")
	List<String> queryFormTypeByProcessid(@Param("processId") String processId);

	/**
	 * Each map holds one field of the form whose head row has this TABLE_NAME, keyed by the two
	 * selected columns. The maps come in ORDER_NUM order.
	 */
	@Select("SELECT cf.DB_FIELD_NAME,cf.DB_FIELD_TXT FROM ONL_CGFORM_FIELD cf INNER JOIN ONL_CGFORM_HEAD ch ON cf.CGFORM_HEAD_ID = ch.ID WHERE ch.TABLE_NAME = #{tableName} ORDER BY cf.ORDER_NUM ")
	List<Map<String, String>> queryFieldByOnlineCode(@Param("tableName") String tableName);

	@Select("SELECT t.form_table_name FROM ext_act_process_form t WHERE t.form_type = '2' AND t.process_id = #{processId}")
	List<String> queryFormTableNameByProcessId(@Param("processId") String processId);

	/**
	 * Identical to the query above except that it matches form_type '1' instead of '2'.
	 */
	@Select("SELECT t.form_table_name FROM ext_act_process_form t WHERE t.form_type = '1' AND t.process_id = #{processId}")
	List<String> queryOnlineFormTableNameByProcessId(@Param("processId") String processId);

}
