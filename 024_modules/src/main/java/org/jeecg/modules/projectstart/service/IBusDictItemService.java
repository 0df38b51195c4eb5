package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusDictItem;
import org.springframework.stereotype.Service;

/**
 * @Description: 字典子项
 */
@Service
public interface IBusDictItemService extends IService<BusDictItem> {

    /**
     *
     * 根据父id查询
     * @param busDictItem
     * @return
     */
    public List<BusDictItem> queryBusDictItemByDictId( BusDictItem busDictItem)throws Exception;

    /**
     * 根据父id查询
     * @param dictId
     * @return
     */
    public Map<String, String> queryBusDictItemByDictIdMap(String dictId)throws Exception;

    /**
     * 根据父id和code
     * @param pId
     * @param code
     * @return
     */
    public String getPidAndCode(String pId,String code);

    /**
     * 根据父id和code
     * @param pId
     * @param code
     * @return
     */
    public String getIdAndCode(String pId,String code);

}
