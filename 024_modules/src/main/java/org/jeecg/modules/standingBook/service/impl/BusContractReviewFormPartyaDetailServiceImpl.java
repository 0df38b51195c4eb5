/*
 * Serves BusContractReviewFormPartyaDetail rows. Most methods pass an id straight to the mapper
 * query of the same name, while two of them reduce mapper lists to a single row or a yes/no answer
 * for a project and party-A form pair.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaDetail;
import org.jeecg.modules.standingBook.mapper.BusContractReviewFormPartyaDetailMapper;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartyaDetailService;
import org.springframework.stereotype.Service;

@Service
public class BusContractReviewFormPartyaDetailServiceImpl extends ServiceImpl<BusContractReviewFormPartyaDetailMapper, BusContractReviewFormPartyaDetail> implements IBusContractReviewFormPartyaDetailService {

    @Override
    public List<BusContractReviewFormPartyaDetail> getByPid(String pid) {
        return baseMapper.getByPid(pid);
    }

    @Override
    public List<BusContractReviewFormPartyaDetail> queryByPid(String pid) {
        return baseMapper.queryByPid(pid);
    }

    /**
     * Returns the first row the mapper gives for the pair, or null when that list is null or
     * empty. Any later matches are ignored.
     */
    @Override
    public BusContractReviewFormPartyaDetail queryIdByParams(String projectId, String contractReviewFormPartyaId) {
        List<BusContractReviewFormPartyaDetail> list = baseMapper.queryIdByParams(projectId, contractReviewFormPartyaId);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Returns true only when the pair has at least one row and queryIsUserByParams then returns
     * null or an empty list. When the first list is empty, the answer is false and the second
     * query is not run.
     */
    @Override
    public boolean queryIsUserByParams(String projectId, String contractReviewFormPartyaId) {
        List<BusContractReviewFormPartyaDetail> list = baseMapper.queryIdByParams(projectId, contractReviewFormPartyaId);
        if (list != null && list.size() > 0) {
            List<BusContractReviewFormPartyaDetail> listv = baseMapper.queryIsUserByParams(projectId, contractReviewFormPartyaId);
            if (listv == null || listv.size() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<BusContractReviewFormPartyaDetail> queryAllByPid(String pid) {
        return baseMapper.queryAllByPid(pid);
    }

    @Override
    public List<BusContractReviewFormPartyaDetail> queryPid(String pid) {
        return baseMapper.queryPid(pid);
    }
}
