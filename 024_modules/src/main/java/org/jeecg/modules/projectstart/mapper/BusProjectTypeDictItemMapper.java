package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItem;

/**
 * @Description: 项目类型
 */
public interface BusProjectTypeDictItemMapper extends BaseMapper<BusProjectTypeDictItem> {
    /**
     * 查询全部
     * @return
     */
    public List<BusProjectTypeDictItem> queryProjectTypeDictItemAll();

    /**
     * 根据code和id查询
     * @param code
     * @param id
     * @return
     */
    public List<BusProjectTypeDictItem> queryCode(@Param("dictCode") String code,@Param("id") String id);

    /**
     * 根据父code查询
     * @param code
     * @return
     */
    public List<BusProjectTypeDictItem> queryByPCode(@Param("projectTypeDictCode") String code);
}
