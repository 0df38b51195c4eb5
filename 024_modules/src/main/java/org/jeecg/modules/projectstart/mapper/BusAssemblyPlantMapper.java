/*
 * Adds to BaseMapper's CRUD on BusAssemblyPlant a list query plus methods that take or return a
 * file-path string.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusAssemblyPlant;

public interface BusAssemblyPlantMapper extends BaseMapper<BusAssemblyPlant> {

    /**
     * @return: java.util.List<org.jeecg.modules.projectstart.entity.BusAssemblyPlant>
     * @Description ：查询所有类别都归属于 总装厂 的字典项
     */
    public List<BusAssemblyPlant> queryAll() throws Exception;

    /**
     * Declared to throw Exception, so callers must handle or propagate it, unlike createDt.
     */
    public void saveDt(@Param("filePath") String filePath) throws Exception;

    public String queryPicPath() throws Exception;

    void createDt(String filePath);
}
