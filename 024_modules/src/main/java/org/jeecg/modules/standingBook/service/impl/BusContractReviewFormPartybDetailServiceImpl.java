/*
 * Serves BusContractReviewFormPartybDetail rows through three mapper calls: two list queries on an
 * id and one removal of rows under a parent id. Each call passes its argument through unchanged.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;
import org.jeecg.modules.standingBook.mapper.BusContractReviewFormPartybDetailMapper;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartybDetailService;
import org.springframework.stereotype.Service;

@Service
public class BusContractReviewFormPartybDetailServiceImpl extends ServiceImpl<BusContractReviewFormPartybDetailMapper, BusContractReviewFormPartybDetail> implements IBusContractReviewFormPartybDetailService {

    @Override
    public List<BusContractReviewFormPartybDetail> queryGridByPid(String id) {
        return baseMapper.queryGridByPid(id);
    }

    /**
     * The removal goes through the mapper's own removeByPid query, not through the generic remove
     * methods inherited from ServiceImpl.
     */
    @Override
    public void removeByPid(String id) {
        baseMapper.removeByPid(id);
    }

    @Override
    public List<BusContractReviewFormPartybDetail> queryPid(String pid) {
        return baseMapper.queryPid(pid);
    }
}
