package org.jeecg.modules.online.desform.mapper;

import java.util.List;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import org.apache.ibatis.annotations.Param;

/**
 * The OA leave form's online records (table oa_leave), as the leave query of the OA sign-in
 * module filters them.
 */
public interface DesformOaSignMapper {

    /** The ids of the oa_leave records that match the condition. */
    List<String> selectOaLeave(@Param(Constants.WRAPPER) Wrapper<?> queryWrapper);
}
