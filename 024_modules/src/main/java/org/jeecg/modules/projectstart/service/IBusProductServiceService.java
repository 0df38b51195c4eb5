package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusProductServiceSelect;

/**
 * @Description: 产品服务
 */
public interface IBusProductServiceService extends IService<BusProductService> {
    //根据项目编号查询最大值
    public Integer selectMaxVal(String projectId) throws Exception;

    //查询办结的产品或服务
    public List<BusProductService> queryByProjectStatus(String projectId) throws Exception;

    //查询父ID下面的子产品服务
    public List<BusProductService> queryByProjectStatusNo(String projectId) throws Exception;

    //查询项目id下所有的子产品服务不包含其他
    public List<BusProductService> queryByProjectAll(String projectId) throws Exception;

    //根据id查询
    public BusProductServiceSelect getMxById(String id) throws Exception;

    //更新办结状态
    void updateFinsh(String id,String projectId);

    //分页查询
    Page<BusProductService> pageByParamsPage(Page<BusProductService> page, BusProductService busProductService);

    //查询编号是否重复
    boolean queryByItemNo(String itemNo, String id);

    /**
     * 根据父ID修改立项编号
     * @param busProductService
     * @return
     */
    int updateByItemNo(BusProductService busProductService);
}
