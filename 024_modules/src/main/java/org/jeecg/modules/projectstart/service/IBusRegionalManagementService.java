/*
 * Extends the BusRegionalManagement CRUD service with three queries. Each is declared to throw a
 * checked Exception, which callers must handle or rethrow.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusRegionalManagement;

/**
 * @Description: 大区管理参数配置表
 */
public interface IBusRegionalManagementService extends IService<BusRegionalManagement> {
    boolean queryWz(BusRegionalManagement busRegionalManagement)throws Exception;
    List<Map> queryBjd()throws Exception;
    String queryCodeByWz(String wz)throws Exception;
}
