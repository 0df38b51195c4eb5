/*
 * Stores contract management records and their payment-node detail rows, with MyBatis-Plus
 * ServiceImpl's baseMapper handling the main table. saveMain and updateMain copy the incoming main
 * object onto an entity and write it. They then insert one detail row per submitted list entry,
 * tagged with the contract id; updateMain first deletes the old rows. saveTbMain and updateTbMain
 * instead build detail rows from party B review form detail rows. The list and page queries all
 * take a SQL condition string from getWhereSql, which limits rows to the logged-in user's own
 * records or to their responsible departments.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusContractManagement;
import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.entity.BusContractManagementMain;
import org.jeecg.modules.projectstart.mapper.BusContractManagementDetailMapper;
import org.jeecg.modules.projectstart.mapper.BusContractManagementMapper;
import org.jeecg.modules.projectstart.mapper.BusDictItemMapper;
import org.jeecg.modules.projectstart.service.IBusContractManagementService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybMain;
import org.jeecg.modules.standingBook.mapper.BusContractReviewFormPartybDetailMapper;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusContractManagementServiceImpl extends
		ServiceImpl<BusContractManagementMapper, BusContractManagement> implements IBusContractManagementService {
	/**
	 * Resolves the nature_contract dictionary value in queryNewByProjectId.
	 */
	@Autowired
	private BusDictItemMapper		busDictItemMapper;
	/**
	 * Supplies the department codes that getWhereSql turns into the access condition.
	 */
	@Autowired
	private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;
	/**
	 * Writes and deletes detail rows linked to a contract through contractManagementId.
	 */
	@Autowired
	private BusContractManagementDetailMapper busContractManagementDetailMapper;
	/**
	 * Reads the party B review form detail rows that saveTbMain copies into contract details.
	 */
	@Autowired
	private BusContractReviewFormPartybDetailMapper busContractReviewFormPartybDetailMapper;
	
	@Override
	public void removeByPbId(String id){
		baseMapper.removeByPbId(id);
	}
	
	@Override
	public String queryNewByProjectId(String projectId){
		// Looks up the dictionary value under nature_contract for the contract's nature code. If
		// the mapper returns no contract, or the trimmed nature is empty, the method returns an
		// empty string instead.
		BusContractManagement busContractManagement = baseMapper.queryNewByProjectId(projectId);
		if(busContractManagement!=null&&!"".equals(StringUtils.strTrim(busContractManagement.getNatureContract()))){
			return busDictItemMapper.getPidAndCode("nature_contract", busContractManagement.getNatureContract());
		}else{
			return "";
		}
		
	}
	
	@Override
	public void saveMain(BusContractManagementMain busContractManagementMain) {
		BusContractManagement busContractManagement = new BusContractManagement();
		// Copies matching bean properties onto the entity; the detail list is written separately
		// by insertBase.
		BeanUtils.copyProperties(busContractManagementMain, busContractManagement);
		baseMapper.insert(busContractManagement);
		// Read after insert, which is where MyBatis-Plus fills a generated key, so the detail rows
		// can be tagged with it.
		String id = busContractManagement.getId();
		insertBase(id,busContractManagementMain);
	}

	@Override
	public void updateMain(BusContractManagementMain busContractManagementMain) {
		BusContractManagement busContractManagement = new BusContractManagement();
		BeanUtils.copyProperties(busContractManagementMain, busContractManagement);
		baseMapper.updateById(busContractManagement);
		String id = busContractManagement.getId();
		// The old detail rows are deleted before re-inserting, so the submitted list replaces
		// them; without this step each update would add the rows again.
		busContractManagementDetailMapper.removeByPid(id);
		insertBase(id,busContractManagementMain);
	}

	/**
	 * Links each submitted detail row to the contract id and sets two 0/1 flags before inserting
	 * it. isPayment is 1 when the trimmed payment arrival time is non-empty, and invoiceNot is 1
	 * when the trimmed billing time is non-empty. A row with an arrival time and a blank billing
	 * time gets isPayment 1 and invoiceNot 0. A null or empty list inserts nothing.
	 */
	private void insertBase(String id,BusContractManagementMain busContractManagementMain){
		List<BusContractManagementDetail> list = busContractManagementMain
				.getBusContractManagementDetailList();
		if (list != null && list.size() > 0) {
			BusContractManagementDetail busContractManagementDetail = null;
			for (int i = 0; i < list.size(); i++) {
				busContractManagementDetail = list.get(i);
				busContractManagementDetail.setContractManagementId(id);
				if(!"".equals(StringUtils.strTrim(busContractManagementDetail.getPaymentArrivalTime()))){
					busContractManagementDetail.setIsPayment(1);
				}else{
					busContractManagementDetail.setIsPayment(0);
				}
				
				if(!"".equals(StringUtils.strTrim(busContractManagementDetail.getBillingTime()))){
					busContractManagementDetail.setInvoiceNot(1);
				}else{
					busContractManagementDetail.setInvoiceNot(0);
				}
				
				busContractManagementDetailMapper.insert(busContractManagementDetail);
			}
		}
	}
	
	/**
	 * Returns true only when the mapper finds no contract rows for this contract number and id;
	 * one or more rows give false.
	 */
	@Override
	public boolean queryContractNoCheck(String contractNo,String id){
		boolean cz = true;
		List<BusContractManagement> list = baseMapper.queryContractNoCheck(contractNo, id);
		if(list!=null&&list.size()>0){
			cz = false;
		}
		return cz;	
	}
	/**查询全部*/
	@Override
	public List<BusContractManagement> queryContractAll() {
		// The condition is built with the cm. column prefix, the same prefix used by all three
		// queries here.
		String whereSql = getWhereSql("cm.");
		return baseMapper.queryContractAll(whereSql);
	}
	
	@Override
	public List<BusContractManagement> queryContractNot() {
		String whereSql = getWhereSql("cm.");
		return baseMapper.queryContractNot(whereSql);
	}
	
	@Override
	public Page<BusContractManagement> pageByParams(Page<BusContractManagement> pageList,BusContractManagement busContractManagement){
		String whereSql = getWhereSql("cm.");
		return baseMapper.pageByParams(pageList, busContractManagement, whereSql);
	}

	@Override
	public void saveTbMain(BusContractManagementMain busContractManagementMain){
		BusContractManagement busContractManagement = new BusContractManagement();
		BeanUtils.copyProperties(busContractManagementMain, busContractManagement);
		baseMapper.insert(busContractManagement);
		String id = busContractManagement.getId();
		// The contract must be inserted first so its id exists. The review form id it carries
		// selects which review detail rows are copied.
		String contractReviewFormPartybId = busContractManagement.getContractReviewFormPartybId();
		List<BusContractReviewFormPartybDetail> list = busContractReviewFormPartybDetailMapper.queryGridByPid(contractReviewFormPartybId);
		if (list != null && list.size() > 0) {
			int size = list.size();
			BusContractManagementDetail busContractManagementDetail = null;
			// Each review detail becomes a contract detail: its name becomes the node name and its
			// projectAmount the payment amount, with both the contract and the review form linked.
			for (int i = 0; i < size; i++) {
				busContractManagementDetail = new BusContractManagementDetail();
				busContractManagementDetail.setContractReviewFormPartybDetailId(list.get(i).getId());
				busContractManagementDetail.setContractManagementId(id);
				busContractManagementDetail.setContractReviewFormPartybId(contractReviewFormPartybId);
				busContractManagementDetail.setNodeName(list.get(i).getName());
				busContractManagementDetail.setPaymentAmount(list.get(i).getProjectAmount());
				busContractManagementDetailMapper.insert(busContractManagementDetail);
			}
		}
	}
	
	/**
	 * Adds one contract detail row per given review form detail, under the contract that queryHtId
	 * finds for the review form's main id. Rows are only added here. A null or empty list writes
	 * nothing.
	 */
	@Override
	public void updateTbMain(BusContractReviewFormPartybMain busContractReviewFormPartybMain,List<BusContractReviewFormPartybDetail> list){
		if (list != null && list.size() > 0) {
			String id = busContractReviewFormPartybMain.getId();
			BusContractManagementDetail busContractManagementDetail = null;
			// Looked up once before the loop and shared by every added row.
			String htId = busContractManagementDetailMapper.queryHtId(id);
			for (int i = 0; i < list.size(); i++) {
				busContractManagementDetail = new BusContractManagementDetail();
				busContractManagementDetail.setContractReviewFormPartybDetailId(list.get(i).getId());
				busContractManagementDetail.setContractManagementId(htId);
				busContractManagementDetail.setContractReviewFormPartybId(list.get(i).getPid());
				busContractManagementDetail.setNodeName(list.get(i).getName());
				busContractManagementDetail.setPaymentAmount(list.get(i).getProjectAmount());
				busContractManagementDetailMapper.insert(busContractManagementDetail);
			}
		}
	}

	/**
	 * Builds the row-access condition for the logged-in user, with prefix placed before each
	 * column. Position selection "0" (project lead) gives "  cm.create_user='<user id>'".
	 * Otherwise the user's non-blank department codes are ORed in brackets: codes A, blank and B
	 * give " (  cm.department_code='A' or   cm.department_code='B' )". No codes, or only blank
	 * ones, give a create_user match on the fixed value '-123'.
	 */
	private String getWhereSql(String prefix) {
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql = "";
		if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {// 项目负责人
			whereSql = "  "+prefix+"create_user='" + loginUser.getId() + "'";
		} else {
			List<String> list = userResponsibleDepartmentService
					.queryOrgCodeByUserId(loginUser.getId());
			if (list != null && list.size() > 0) {
				whereSql = " (";
				String departmentCode = "";
				int size = list.size();
				for (int k = 0; k < size; k++) {
					departmentCode = StringUtils.strTrim(list.get(k));
					if (!"".equals(departmentCode)) {
						// A bare " (" means no condition has been added yet, so " or " goes only
						// between conditions.
						if (!" (".equals(whereSql)) {
							whereSql += " or ";
						}
						whereSql += "  "+prefix+"department_code='" + departmentCode + "'";

					}
				}
				// Still a bare " (" here means every code was blank.
				if (" (".equals(whereSql)) {
					whereSql = "  "+prefix+"create_user='-123'";
				} else {
					whereSql += " )";
				}
			} else {
				whereSql = "  "+prefix+"create_user='-123'";
			}
		}
		return whereSql;
	}
}
