/*
 * Thin service over BusContractManagementDetailMapper. Each of its four methods hands its single
 * id to the mapper method of the same name and adds no logic, so all query behaviour lives in the
 * mapper.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.mapper.BusContractManagementDetailMapper;
import org.jeecg.modules.projectstart.service.IBusContractManagementDetailService;
import org.springframework.stereotype.Service;

@Service
public class BusContractManagementDetailServiceImpl extends ServiceImpl<BusContractManagementDetailMapper, BusContractManagementDetail> implements IBusContractManagementDetailService {

    @Override
    public List<BusContractManagementDetail> queryGridByProjectId(String id) {
        return baseMapper.queryGridByProjectId(id);
    }

    /**
     * There are two separate deletes, keyed by Pid and by PbId; call the one that matches the kind
     * of id you hold.
     */
    @Override
    public void removeByPid(String id) {
        baseMapper.removeByPid(id);
    }

    @Override
    public void removeByPbId(String id) {
        baseMapper.removeByPbId(id);
    }

    /**
     * This returns BusProductService rows, not detail rows, for a contract management id.
     */
    @Override
    public List<BusProductService> queryByProjectByHtId(String contractManagementId) {
        return baseMapper.queryByProjectByHtId(contractManagementId);
    }
}
