/*
 * A MyBatis-Plus mapper for the application process entity, with extra annotated SQL. The
 * setGllcFor* methods write a process number into the GLLC column of the register, borrowing,
 * return and transfer tables, matching rows by document number. Other statements update the
 * current-task columns, look up the applicant's real name by process instance, and delete register
 * rows by their linked process. Each int method returns the affected row count, so zero means no
 * row matched.
 */
package org.jeecg.modules.agxt.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.jeecg.modules.agxt.entity.TabAgxtSqlcProc;

public interface TabAgxtSqLcProcMapper  extends BaseMapper<TabAgxtSqlcProc> {

    /**
     * Matches the row by primary key and overwrites all four task columns, including with nulls.
     * The void return discards the row count.
     */
    @Update("update tab_agxt_djlc set cur_task_id = #{curTaskId}, cur_task_name = #{curTaskName}, cur_task_state = #{curTaskState}, cur_task_assignee = #{curTaskAssignee} where id = #{id}")
    void updateCurTask(@Param("id") String id, @Param("curTaskId") String curTaskId, @Param("curTaskName") String curTaskName, @Param("curTaskState") String curTaskState, @Param("curTaskAssignee") String curTaskAssignee);


    /**
     * The register table is matched on DJH, while every other setGllcFor* table is matched on
     * DJPH, yet the same djh argument is passed to each.
     */
    @Update("update tab_agxt_anjuandj set GLLC = #{lch} where DJH = #{djh}")
    int setGllcForDjxx(@Param("djh") String djh, @Param("lch") String lch);

    @Update("update tab_agxt_jysq set GLLC = #{lch} where DJPH = #{djh}")
    int setGllcForJysq(@Param("djh") String djh, @Param("lch") String lch);

    @Update("update tab_agxt_ghdj set GLLC = #{lch} where DJPH = #{djh}")
    int setGllcForGhdj(@Param("djh") String djh, @Param("lch") String lch);

    @Update("update tab_agxt_ghsq set GLLC = #{lch} where DJPH = #{djh}")
    int setGllcForGhsq(@Param("djh") String djh, @Param("lch") String lch);

    @Update("update tab_agxt_yjdj set GLLC = #{lch} where DJPH = #{djh}")
    int setGllcForYjdj(@Param("djh") String djh, @Param("lch") String lch);

    @Update("update tab_agxt_yjsq set GLLC = #{lch} where DJPH = #{djh}")
    int setGllcForYjsq(@Param("djh") String djh, @Param("lch") String lch);

    /**
     * Unlike the setGllcFor* methods, this keys tab_agxt_djlc by ID and not by document number.
     */
    @Update("update tab_agxt_djlc set GLLC = #{lch} where ID = #{id}")
    int updateDjlc(@Param("id") String id, @Param("lch") String lch);

    /**
     * The left join keeps the process row even when no user has that account, and the name is then
     * null. When no process row matches, the method returns null.
     */
    @Select("select su.realname  from tab_agxt_djlc djlc left join sys_user su on djlc.SQRBH = su.username where djlc.PROCESS_INST_ID = #{id}")
    String selectSqrByProId(@Param("id") String id);

    /**
     * Removes every register row whose GLLC equals the given process number, not just one.
     */
    @Delete("DELETE FROM tab_agxt_anjuandj WHERE GLLC = #{lch}")
    int deleteGllcForDjxx(@Param("lch") String lch);

}
