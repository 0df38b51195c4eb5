/*
 * Exposes two lookups of BusContractFpPartybDetail rows by a single id. Each one passes the id
 * unchanged to the mapper query of the same name and returns its list.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.mapper.BusContractFpPartybDetailMapper;
import org.jeecg.modules.standingBook.service.IBusContractFpPartybDetailService;
import org.springframework.stereotype.Service;

@Service
public class BusContractFpPartybDetailServiceImpl extends ServiceImpl<BusContractFpPartybDetailMapper, BusContractFpPartybDetail> implements IBusContractFpPartybDetailService {

    @Override
    public List<BusContractFpPartybDetail> getByPid(String pid) {
        return baseMapper.getByPid(pid);
    }

    /**
     * The argument is named pid but goes to a mapper query named for a project id, so the mapper
     * SQL decides which column it matches.
     */
    @Override
    public List<BusContractFpPartybDetail> queryPrintByProjectId(String pid) {
        return baseMapper.queryPrintByProjectId(pid);
    }
}
