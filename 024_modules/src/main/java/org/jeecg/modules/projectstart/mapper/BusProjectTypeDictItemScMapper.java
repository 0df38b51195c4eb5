package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItemSc;

/**
 * @Description: 项目类型子项
 */
public interface BusProjectTypeDictItemScMapper extends BaseMapper<BusProjectTypeDictItemSc> {
    /**
     * 查询全部
     * @return
     */
    public List<BusProjectTypeDictItemSc> queryProjectTypeDictItemScAll();

    /**
     * 根据父code查询
     * @param code
     * @return
     */
    public List<BusProjectTypeDictItemSc> queryByPCode(@Param("projectTypeDictCode") String code);
}
