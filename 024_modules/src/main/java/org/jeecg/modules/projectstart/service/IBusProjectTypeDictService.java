/*
 * Declares a MyBatis-Plus service for BusProjectTypeDict rows. On top of the inherited CRUD it
 * adds list queries, a boolean check on a code and name pair, and lookups from a code or a name to
 * a parent value.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusProjectTypeDict;

/**
 * @Description: 项目类型字典配置
 */
public interface IBusProjectTypeDictService extends IService<BusProjectTypeDict> {
    /**
     * 需求类型查询部门名字和部门code
     * @return
     */
    List<BusProjectTypeDict> queryBusProjectTypeDictAll();
    /**
     * This returns entity rows just like queryBusProjectTypeDictAll, despite the Map in its name.
     */
    List<BusProjectTypeDict> queryBusProjectTypeDictAllMap();
    /**
     * It needs both a code and a name and answers with a single boolean.
     */
    boolean queryCheck(String code,String name);
    /**
     * 需求类型（一级、二级组成）
     * @return
     */
    List<Map> queryBusProjectTypeDict();

    /**
     * 根据code获取父级code
     * @param code
     * @return
     */
    String getFatherCode(String code);

    /**
     * 根据code获取父级name
     * @param name
     * @return
     */
    String getFatherName(String name);

}
