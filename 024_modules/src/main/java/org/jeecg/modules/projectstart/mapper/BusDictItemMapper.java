package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusDictItem;

/**
 * getPidAndCode and getIdAndCode each return one String. Both are null when no row matches, and
 * MyBatis throws if several rows come back.
 */
public interface BusDictItemMapper extends BaseMapper<BusDictItem> {

    /**
     * @Description ：查询基础数据管理整个树的字典项目的内容
     *
     */
    public List<BusDictItem> queryBusDictItemByDictId(@Param("dictId") String dictId);

    /**
     * @Description ：查询 所有id 等于 pid 的项目的值
     *
     */
    public String getPidAndCode(@Param("pid") String pid, @Param("code") String code);

    /**
     * @Description ：查询 所有pid 等于 id 的项目的值
     *
     */
    public String getIdAndCode(@Param("id") String id, @Param("code") String code);

}
