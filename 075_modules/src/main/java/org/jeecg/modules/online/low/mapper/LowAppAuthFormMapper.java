package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用/流程表单视图权限配置表 Mapper 接口
 * </p>
 *
 */
public interface LowAppAuthFormMapper extends BaseMapper<LowAppAuthForm> {

    /**
     * 根据角色id获取应用下可访问的 表单view的code集合。
     *
     * @param roleId
     * @return
     */
    List<String> queryReadFormCodeList(@Param("roleId") String roleId);
}
