package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusTjDepartConfig;

/**
 * @Description: 统计部门配置
 */
public interface BusTjDepartConfigMapper extends BaseMapper<BusTjDepartConfig> {

    /**
     * 根据参数进行查询分页数据
     * @param page
     * @param orgName
     * @return
     */
    Page<BusTjDepartConfig> pageByParams(Page<BusTjDepartConfig> page,@Param("orgName") String orgName);

    /**
     * 查询部门
     * @return
     */
    List<Map> queryDepart();
}
