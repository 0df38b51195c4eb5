/*
 * Declares the database queries for vacation records, on top of the generic CRUD methods inherited
 * from BaseMapper. Each @Param name binds one argument to the mapped SQL statement.
 */
package org.jeecg.modules.geke.vacation.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.geke.vacation.entity.Vacation;

public interface VacationMapper extends BaseMapper<Vacation> {
    /**
     * Returns a single head row, whereas queryListBody returns every detail row for the user and
     * date.
     */
    Vacation queryList(@Param("userid")String userid, @Param("wxId")String wxId);

    List<Vacation> queryListBody(@Param("userid")String userid, @Param("date")String date);

    Vacation vacation(@Param("userid")String userid, @Param("date")String date);

    Vacation getOne(@Param("id")String id);

    Boolean saveVacationHead(@Param("id")String id, @Param("name")String name,@Param("userid") String userid,@Param("yearDate") String yearDate,
                             @Param("avDate")String avDate, @Param("weixinId")String weixinId);

    Boolean updateVacationHead(@Param("id")String id,@Param("name") String name,@Param("userid") String userid,@Param("yearDate") String yearDate,
                               @Param("avDate")String avDate,@Param("weixinId")String weixinId);

    /**
     * The service reuses the returned string as the head id to update, and inserts instead when it
     * is null or empty.
     */
    String getOneVacationHead(@Param("id") String id,@Param("userid") String userid);
}
