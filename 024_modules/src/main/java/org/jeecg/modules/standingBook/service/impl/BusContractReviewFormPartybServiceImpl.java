/*
 * Saves, updates and lists party-B review forms (乙方申查表). Each form is a header row with detail
 * rows tied to it by pid. saveMain inserts the header first, then inserts each detail under the
 * header's id. updateMain updates the header and matches details by id: it updates kept details
 * along with their linked contract-management detail rows, inserts new ones and deletes dropped
 * ones, returning only the inserted details. Both list queries add a where fragment built from the
 * logged-in user's position setting and responsible departments.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.mapper.BusContractManagementDetailMapper;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyb;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybMain;
import org.jeecg.modules.standingBook.mapper.BusContractReviewFormPartybDetailMapper;
import org.jeecg.modules.standingBook.mapper.BusContractReviewFormPartybMapper;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartybService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 乙方申查表
 */
@Service
public class BusContractReviewFormPartybServiceImpl extends ServiceImpl<BusContractReviewFormPartybMapper, BusContractReviewFormPartyb> implements IBusContractReviewFormPartybService {

	/**
	 * 单位职能部门接口
	 */
	@Autowired
	private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

	/**
	 * Used to read, insert, update and delete this form's detail rows by pid or id.
	 */
	@Autowired
	private BusContractReviewFormPartybDetailMapper busContractReviewFormPartybDetailMapper;

	/**
	 * Contract-management detail rows are updated and deleted in step with the form details they
	 * reference.
	 */
	@Autowired
	private BusContractManagementDetailMapper busContractManagementDetailMapper;
	
	@Override
	public String saveMain(BusContractReviewFormPartybMain busContractReviewFormPartybMain) {
		BusContractReviewFormPartyb busContractReviewFormPartyb = new BusContractReviewFormPartyb();
		BeanUtils.copyProperties(busContractReviewFormPartybMain, busContractReviewFormPartyb);
		// getId on the next line reads the key that MyBatis-Plus set on the entity during insert;
		// the details need it as their pid.
		baseMapper.insert(busContractReviewFormPartyb);
		String id = busContractReviewFormPartyb.getId();
		insertBase(id, busContractReviewFormPartybMain);
        return id;
	}

	/**
	 * A null or empty detail list inserts nothing; otherwise each detail is given the header id as
	 * pid before its insert.
	 */
	private void insertBase(String id, BusContractReviewFormPartybMain busContractReviewFormPartybMain) {
		List<BusContractReviewFormPartybDetail> list = busContractReviewFormPartybMain.getBusContractReviewFormPartybDetailList();
		if (null != list && list.size() > 0) {
			BusContractReviewFormPartybDetail busContractReviewFormPartybDetail = null;
			for (int i = 0; i < list.size(); i++) {
				busContractReviewFormPartybDetail = list.get(i);
				busContractReviewFormPartybDetail.setPid(id);
				busContractReviewFormPartybDetailMapper.insert(busContractReviewFormPartybDetail);
			}
		}
	}

	@Override
	public List<BusContractReviewFormPartybDetail> updateMain(BusContractReviewFormPartybMain busContractReviewFormPartybMain) {
		BusContractReviewFormPartyb busContractReviewFormPartyb = new BusContractReviewFormPartyb();
		BeanUtils.copyProperties(busContractReviewFormPartybMain, busContractReviewFormPartyb);
		baseMapper.updateById(busContractReviewFormPartyb);
		return updateBase(busContractReviewFormPartybMain);
	}

	/**
	 * Existing details are read by pid first so that each submitted detail can be sorted into
	 * update or insert.
	 */
	private List<BusContractReviewFormPartybDetail> updateBase(BusContractReviewFormPartybMain busContractReviewFormPartybMain) {
		List<BusContractReviewFormPartybDetail> returnList = new ArrayList<>();
		String id = busContractReviewFormPartybMain.getId();
		List<BusContractReviewFormPartybDetail> oldList = busContractReviewFormPartybDetailMapper.queryGridByPid(id);
		// Used only as a set of existing detail ids; the values stay null.
		Map<String,Object> idMap = new HashMap<>();
		if(null != oldList && oldList.size()>0){
			for(int k = 0;k<oldList.size();k++){
				idMap.put(oldList.get(k).getId(),null);
			}
		}
		List<BusContractReviewFormPartybDetail> list = busContractReviewFormPartybMain.getBusContractReviewFormPartybDetailList();
		// If the submitted list is null or empty, this whole block is skipped, so existing details
		// and their contract rows stay as they were.
		if (null != list && list.size() > 0) {
			BusContractReviewFormPartybDetail detail = null;
			BusContractManagementDetail busContractManagementDetail = null;
			for(int k = 0;k<list.size();k++){
				detail = list.get(k);
				detail.setPid(id);
				// Example: stored ids {a,b,c} and submitted a, then d with an id not stored: a is
				// updated with its contract row, d is inserted and returned, and b and c are left
				// in the map for deletion.
				if(idMap.containsKey(detail.getId())){
					busContractReviewFormPartybDetailMapper.updateById(detail);
					busContractManagementDetailMapper.updateByContractReviewFormPartybDetailId(detail);
				}else {
					busContractReviewFormPartybDetailMapper.insert(detail);
					returnList.add(detail);
				}
				// Removing each submitted id leaves only stored ids that were not resubmitted; for
				// a newly inserted detail this removal does nothing.
				idMap.remove(detail.getId());
			}
			if(null != idMap && idMap.size() > 0 ){
				String delId = "";
				for (Map.Entry<String, Object> s : idMap.entrySet()) {
					delId = s.getKey();
					busContractReviewFormPartybDetailMapper.deleteById(delId);
					busContractManagementDetailMapper.deleteByContractReviewFormPartybDetailId(delId);
				}
			}
		}
		return returnList;
	}

	@Override
	public Page<BusContractReviewFormPartyb> pageByParams(Page<BusContractReviewFormPartyb> pageList, BusContractReviewFormPartyb busContractReviewFormPartyb) {
		// The "bc." prefix qualifies the filter columns with the alias the mapper's paged query is
		// expected to use.
		String whereSql = getWhereSql("bc.");
		return baseMapper.pageByParams(pageList, busContractReviewFormPartyb, whereSql);
	}

	@Override
	public List<BusContractReviewFormPartyb> queryPartyb() {
		// No prefix is given, so the columns are written unqualified in this query.
		String whereSql = getWhereSql("");
		return baseMapper.queryPartyb(whereSql);
	}

	/**
	 * 提供公共的where条件sql拼接功能
	 * @param prefix
	 * @return
	 */
	private String getWhereSql(String prefix){
		// With position select "0", the filter is create_user equal to the user's id. Otherwise it
		// ORs department_code over the user's non-blank department codes. Example: codes ["D1","
		// ","D2"] with prefix "bc." give " (  bc.department_code='D1' or   bc.department_code='D2'
		// )".
		LoginUser loginUser = LoginUtil.getLoginUser();
		//岗位选择为0时只查本人创建的数据，否则查负责部门的数据
		String whereSql = "";
		if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){
			whereSql = "  " + prefix + "create_user='"+ loginUser.getId() +"'";
		}else{
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			if(null != list && list.size() > 0){
				whereSql = " (";
				String departmentCode = "";
				int size = list.size();
				for(int k = 0;k<size;k++){
					departmentCode = StringUtils.strTrim(list.get(k));
					if(!"".equals(departmentCode)){
						// A value still equal to " (" means no term has been added yet, so " or "
						// goes only between terms.
						if(!" (".equals(whereSql)){
							whereSql +=	" or ";
						}
						whereSql +=	"  " + prefix + "department_code='"+ departmentCode +"'";
					}
				}
				// If every code was blank, the fallback matches create_user against the fixed
				// '-123', the same as when the user has no departments.
				if(" (".equals(whereSql)){
					whereSql = "  " + prefix + "create_user='-123'";
				}else {
					whereSql += " )";
				}
			}else {
				whereSql = "  " + prefix + "create_user='-123'";
			}
		}
		return whereSql;
	}
}
