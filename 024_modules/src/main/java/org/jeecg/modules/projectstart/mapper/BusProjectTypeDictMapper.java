package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusProjectTypeDict;

/**
 * @Description: 项目类型
 */
public interface BusProjectTypeDictMapper extends BaseMapper<BusProjectTypeDict> {
    /**
     * 查询全部
     * @return
     */
    public List<BusProjectTypeDict> queryProjectTypeDictAll();

    /**
     * 根据code和id查询
     * @param code
     * @param id
     * @return
     */
    public List<BusProjectTypeDict> queryCode(@Param("dictCode") String code,@Param("id") String id);

    /**
     * 根据项目类型，查询父级项目类型编号
     * @param projectType
     * @return
     */
    public String getFatherCode(@Param("projectType") String projectType);

    /**
     * 根据项目类型，查询父级项目类型名称
     * @param projectType
     * @return
     */
    public String getFatherName(@Param("projectType") String projectType);
}
