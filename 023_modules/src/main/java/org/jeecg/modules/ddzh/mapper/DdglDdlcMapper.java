/*
 * MyBatis-Plus mapper for the tab_szpt_ddgl_ddlc flow table. Annotated SQL updates a row's
 * current-task columns, deletes rows by linked flow number, and reads related names and
 * identifiers from the user, department and personnel tables. Values are bound through #{}
 * placeholders.
 */
package org.jeecg.modules.ddzh.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.jeecg.modules.ddzh.dto.XyrbhInfoDto;
import org.jeecg.modules.ddzh.entity.DdglDdlc;

public interface DdglDdlcMapper extends BaseMapper<DdglDdlc>
{
    /**
     * All four current-task columns are overwritten together, so passing null for one sets that
     * column to null.
     */
    @Update("update tab_szpt_ddgl_ddlc set cur_task_id = #{curTaskId}, cur_task_name = #{curTaskName}," +
            " cur_task_state = #{curTaskState}, cur_task_assignee = #{curTaskAssignee} where id = #{id}")
    void updateCurTask(@Param("id") String id,
                       @Param("curTaskId") String curTaskId,
                       @Param("curTaskName") String curTaskName,
                       @Param("curTaskState") String curTaskState,
                       @Param("curTaskAssignee") String curTaskAssignee);

    /**
     * Because of the left join, a process row with no matching user yields a null realname. More
     * than one matching row makes MyBatis throw, since the result is a single String.
     */
    @Select("SELECT su.realname FROM tab_szpt_ddgl_ddlc djlc" +
            " LEFT JOIN sys_user su ON djlc.SQRBH = su.id" +
            " WHERE djlc.process_inst_id = #{id}")
    String selectSqrByProId(String id);

    /**
     * Removes every flow row whose GLLC equals the given number, which may be several rows.
     */
    @Delete("DELETE FROM tab_szpt_ddgl_ddlc WHERE GLLC = #{lch}")
    void deleteGllcForDjxx(String lch);

    @Select(" select xyrbh,jsh,jqh,xm from tab_szpt_zyry_ryxx where xyrbh = #{xyrbh}")
    XyrbhInfoDto getXyrbhInfo(@Param("xyrbh") String xyrbh);

    /**
     * Only rows with bpm_type '2' and a joined csdj record count. A person linked to several such
     * flow rows can return the same S_ID more than once.
     */
    @Select(" select csdj.S_ID from tab_szpt_ddgl_ddlc ddlc " +
            "LEFT JOIN tab_szpt_zyry_csdj csdj on ddlc.glyw = csdj.XYRBH " +
            "where ddlc.bpm_type ='2' and csdj.S_ID is not null  and csdj.XYRBH = #{glyw}")
    List<String> getCsdjId(@Param("glyw") String glyw);

    @Select("select xyrbh from tab_szpt_zyry_csdj where S_ID = #{id}")
    String getGlyw(@Param("id") String id);

    /**
     * Resolves the department name for the ddzh record's BDDDW code; the result is null if no
     * department matches.
     */
    @Select("select depart.depart_name from tab_szpt_ddgl_ddzh ddzh " +
            "LEFT JOIN sys_depart depart on ddzh.BDDDW = depart.depart_code " +
            "where ddzh.S_ID = #{glyw}")
    String judgmentZdJs(@Param("glyw") String glyw);
}
