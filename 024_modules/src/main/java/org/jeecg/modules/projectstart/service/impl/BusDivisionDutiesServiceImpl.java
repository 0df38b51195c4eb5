/*
 * Division-of-duties service offering a hand-paged search and two project-id queries. getByPage
 * packs the paging and filter values into a BusDivisionDutiesList and passes that same object to
 * both the page query and the count query. It then stores the rows and the total back into the
 * object for the caller.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusDivisionDuties;
import org.jeecg.modules.projectstart.entity.BusDivisionDutiesList;
import org.jeecg.modules.projectstart.mapper.BusDivisionDutiesMapper;
import org.jeecg.modules.projectstart.service.IBusDivisionDutiesService;
import org.springframework.stereotype.Service;

@Service
public class BusDivisionDutiesServiceImpl extends ServiceImpl<BusDivisionDutiesMapper, BusDivisionDuties> implements IBusDivisionDutiesService {

    @Override
    public BusDivisionDutiesList getByPage(BusDivisionDuties busDivisionDuties, Integer pageNo, Integer pageSize, String searchKey) {
        BusDivisionDutiesList busCompletionConfirmationList = new BusDivisionDutiesList();
        busCompletionConfirmationList.setPageSize(pageSize);
        // Zero-based row offset. pageNo 3 with pageSize 10 gives 20, while pageNo 0 gives -10,
        // which is clamped to 0. A null pageNo or pageSize throws NullPointerException when
        // unboxed.
        Integer start = (pageNo - 1) * pageSize;
        if (start <0) start = 0;
        busCompletionConfirmationList.setStart(start);
        busCompletionConfirmationList.setSearchKey(searchKey);
        busCompletionConfirmationList.setProjectId(busDivisionDuties.getProjectId());
        // Both queries get the object only after start, pageSize, searchKey and projectId are set,
        // and before list and total are filled in.
        List<BusDivisionDuties> byPage = baseMapper.findByPage(busCompletionConfirmationList);
        Integer total = baseMapper.findByPageTotal(busCompletionConfirmationList);
        busCompletionConfirmationList.setList(byPage);
        busCompletionConfirmationList.setTotal(total);
        return busCompletionConfirmationList;
    }

	@Override
	public List<BusDivisionDuties> queryByProjectId(String projectId) {
		return baseMapper.queryByProjectId(projectId);
	}

	@Override
	public List<BusDivisionDuties> queryGridByProjectId(String projectId) {
		return baseMapper.queryGridByProjectId(projectId);
	}
}
