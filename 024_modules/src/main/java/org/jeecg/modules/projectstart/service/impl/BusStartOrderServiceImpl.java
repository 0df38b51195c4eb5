/*
 * Stores start orders with their attachment and funds child rows, and answers list queries scoped
 * to the logged-in user. Each query method builds an SQL condition string from the current login.
 * A positionSelect of "0" sees only rows it created. Any other position sees rows whose
 * department_code is among the codes from IBusUserResponsibleDepartmentService. Without usable
 * codes, the fixed create_user='-123' condition applies. That string goes to the mapper, which
 * builds the final SQL. Save and update write the main row first and then the children through
 * insertBase, keyed by project id.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusStartOrder;
import org.jeecg.modules.projectstart.entity.BusStartOrderFile;
import org.jeecg.modules.projectstart.entity.BusStartOrderFunds;
import org.jeecg.modules.projectstart.entity.BusStartOrderList;
import org.jeecg.modules.projectstart.entity.BusStartOrderMain;
import org.jeecg.modules.projectstart.mapper.BusStartOrderFileMapper;
import org.jeecg.modules.projectstart.mapper.BusStartOrderFundsMapper;
import org.jeecg.modules.projectstart.mapper.BusStartOrderMapper;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目启函
 */
@Service
public class BusStartOrderServiceImpl extends ServiceImpl<BusStartOrderMapper, BusStartOrder> implements IBusStartOrderService {

	/**
	 * The child mappers are used by insertBase and the update path to write and clear child rows;
	 * the department service supplies codes for the where-clauses.
	 */
	@Autowired
	private BusStartOrderFileMapper busStartOrderFileMapper;
	@Autowired
	private BusStartOrderFundsMapper  busStartOrderFundsMapper;
	@Autowired
	private IBusUserResponsibleDepartmentService  userResponsibleDepartmentService;

	@Override
	public BusStartOrderList getByPage(BusStartOrder busStartOrder, Integer pageNo, Integer pageSize) {

		BusStartOrderList busPlanningChangeList = new BusStartOrderList();
		busPlanningChangeList.setPageSize(pageSize);
		// Converts the 1-based page number into a row offset: pageNo 3 with pageSize 10 gives 20,
		// and pageNo 0 gives -10, which is clamped to 0. Both values are unboxed here, so neither
		// may be null.
		Integer start =  (pageNo-1)*pageSize;
		if (start< 0){
			start =0;
		}
		busPlanningChangeList.setStart(start);

		// Only the project id, department code and update user are forwarded from the filter;
		// other fields of busStartOrder are ignored.
		busPlanningChangeList.setProjectId(busStartOrder.getProjectId());
		busPlanningChangeList.setDepartmentCode(busStartOrder.getDepartmentCode());
		busPlanningChangeList.setUpdateUser(busStartOrder.getUpdateUser());


		// Rows and total come from two mapper calls over the same filter object, so the total
		// counts all matches, not just this page.
		List<BusStartOrder> startOrderList = baseMapper.findByPage(busPlanningChangeList);
		Integer byPageTotal = baseMapper.findByPageTotal(busPlanningChangeList);

		busPlanningChangeList.setList(startOrderList);
		busPlanningChangeList.setTotal(byPageTotal);
		return busPlanningChangeList;
	}

	@Override
    public List<Map> queryByOrgCode(){
		//// 判断是否是负责人
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql ="";
		// The position decides the scope: "0" limits rows to this user's own creations, and every
		// other value uses department codes.
		if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {// 如果是一般责任人
			whereSql ="  bs.create_user='"+loginUser.getId()+"'" ;
		} else {// 如果是负责人
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());// 返回负责的部门编码
			// A null or empty code list falls to the fixed condition. Otherwise the code opens "
			// (" and appends one equality per non-blank code, joined by " or ". For example, ["A",
			// "B", ""] yields " (  bs.department_code='A' or   bs.department_code='B' or " before
			// trimming and closing.
			if (list != null && list.size() > 0) {
				whereSql =" ("  ;
				String departmentCode="";
				int size = list.size();
				for (int k = 0; k < size; k++) {// 遍历授权部门
					departmentCode=StringUtils.strTrim(list.get(k));
					if (!"".equals(departmentCode) ) {
						// The last index omits " or ", but when trailing codes are blank an
						// earlier entry still ends with " or ", which the check below strips.
						if (k == size - 1) {
							whereSql += "  bs.department_code='"+  departmentCode +"'" ;
						} else {
							whereSql += "  bs.department_code='"+  departmentCode +"' or ";
						}
					}
				}
				if (whereSql.endsWith(" or ")) {
					whereSql = whereSql.substring(0, whereSql.length() - 4);
				}
				// If every code was blank nothing was appended and the string is still exactly "
				// (", so the fixed condition replaces an unclosed bracket.
				whereSql = " (".equals(whereSql) ? "  bs.create_user='-123'" : whereSql + " )";
			}else {
				whereSql ="  bs.create_user='-123'" ;// 上报单位为-123的单位 无
			}
		}
        return baseMapper.queryByOrgCode(whereSql);
    }

    @Override
    public BusStartOrder getByProJectId(String projectId){
        return baseMapper.getByProJectId(projectId);
    }

	/**
	 * 查询启函主表
	 * @param loginUserOrgCode
	 * @return
	 */
	@Override
	public List<Map> queryStartOrder(String loginUserOrgCode) {

		// Same scoping rules as queryByOrgCode but on alias so; loginUserOrgCode goes to the
		// mapper separately and does not shape the condition.
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql ="";
		if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {// 如果是一般责任人
			whereSql ="  so.create_user='"+loginUser.getId()+"'" ;
		} else {// 如果是负责人
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());// 返回负责的部门编码
			if (list != null && list.size() > 0) {
				whereSql =" ("  ;
				String departmentCode="";
				int size = list.size();
				for (int k = 0; k < size; k++) {// 遍历授权部门
					departmentCode=StringUtils.strTrim(list.get(k));
					if (!"".equals(departmentCode) ) {
						if (k == size - 1) {
							whereSql += "  so.department_code='"+  departmentCode +"'" ;
						} else {
							whereSql += "  so.department_code='"+  departmentCode +"' or ";
						}
					}
				}
				if (whereSql.endsWith(" or ")) {
					whereSql = whereSql.substring(0, whereSql.length() - 4);
				}
				whereSql = " (".equals(whereSql) ? "  so.create_user='-123'" : whereSql + " )";
			}else {
				whereSql ="  so.create_user='-123'" ;// 上报单位为-123的单位 无
			}
		}
		return baseMapper.queryStartOrder(loginUserOrgCode,whereSql);
	}


	 /**
     * 查询全量启函
     * @param loginUserOrgCode
     * @return
     */
	@Override
    public List<Map> queryStartOrderAll(String loginUserOrgCode) {

		// Builds the identical so-alias condition as queryStartOrder; only the mapper statement
		// differs.
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql ="";
		if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {// 如果是一般责任人
			whereSql ="  so.create_user='"+loginUser.getId()+"'" ;
		} else {// 如果是负责人
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());// 返回负责的部门编码
			if (list != null && list.size() > 0) {
				whereSql =" ("  ;
				String departmentCode="";
				int size = list.size();
				for (int k = 0; k < size; k++) {// 遍历授权部门
					departmentCode=StringUtils.strTrim(list.get(k));
					if (!"".equals(departmentCode) ) {
						if (k == size - 1) {
							whereSql += "  so.department_code='"+  departmentCode +"'" ;
						} else {
							whereSql += "  so.department_code='"+  departmentCode +"' or ";
						}
					}
				}
				if (whereSql.endsWith(" or ")) {
					whereSql = whereSql.substring(0, whereSql.length() - 4);
				}
				whereSql = " (".equals(whereSql) ? "  so.create_user='-123'" : whereSql + " )";
			}else {
				whereSql ="  so.create_user='-123'" ;// 上报单位为-123的单位 无
			}
		}
		return baseMapper.queryStartOrderAll(loginUserOrgCode,whereSql);
	}

    @Override
	public void saveMain(BusStartOrderMain busStartOrderMain) {
		// Copies matching properties onto a fresh entity; the child lists stay on the form object
		// for insertBase.
		BusStartOrder busStartOrder = new BusStartOrder();
		BeanUtils.copyProperties(busStartOrderMain,busStartOrder);
		baseMapper.insert(busStartOrder);
		busStartOrder.getId();
		// Children are linked through the project id from the copied entity, not the generated id
		// of the inserted row.
		String projectId = busStartOrder.getProjectId();
		insertBase(projectId,busStartOrderMain);
	}

	/**
	 * Inserts attachments and then funds, overwriting each child's startOrderId with projectId;
	 * null or empty lists are skipped.
	 */
	private void insertBase(String projectId, BusStartOrderMain busStartOrderMain  ){
		// 保存启函附件
		List<BusStartOrderFile> busStartOrderFileList = busStartOrderMain.getBusStartOrderFileList();
		if(busStartOrderFileList!=null && busStartOrderFileList.size()>0) {
			BusStartOrderFile busStartOrderFile = null ;
			for(int i=0;i<busStartOrderFileList.size();i++) {
				busStartOrderFile = busStartOrderFileList.get(i);
				busStartOrderFile.setStartOrderId(projectId);
				// sortNum keeps the incoming list order, starting at 0, so the third attachment
				// gets 2.
				busStartOrderFile.setSortNum(i);
				busStartOrderFileMapper.insert(busStartOrderFile);
			}
		}
		//保存资金
		List<BusStartOrderFunds> busStartOrderFundsList = busStartOrderMain.getBusStartOrderFundsList();
		if(busStartOrderFundsList!=null && busStartOrderFundsList.size()>0) {
			BusStartOrderFunds busStartOrderFunds = null ;
			for(int i=0;i<busStartOrderFundsList.size();i++) {
				busStartOrderFunds = busStartOrderFundsList.get(i);
				busStartOrderFunds.setStartOrderId(projectId);
				busStartOrderFundsMapper.insert(busStartOrderFunds);
			}
		}
	}

	@Override
	public void updateBusStartOrderMainById(BusStartOrderMain busStartOrderMain) {
		BusStartOrder busStartOrder = new BusStartOrder();
		BeanUtils.copyProperties(busStartOrderMain,busStartOrder);
		baseMapper.updateById(busStartOrder);
		String projectId = busStartOrder.getProjectId();
		//1.先删除子表数据
		busStartOrderFileMapper.deleteByPid(projectId);
		busStartOrderFundsMapper.deleteByPid(projectId);
		//2.子表数据重新插入
		insertBase(projectId,busStartOrderMain);
	}

	@Override
    public List<Map> queryStartOrderFinsh(String loginUserOrgCode) {

		// Same so-alias scoping as queryStartOrder, passed with loginUserOrgCode to
		// queryStartOrderFinsh.
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql ="";
		if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {// 如果是一般责任人
			whereSql ="  so.create_user='"+loginUser.getId()+"'" ;
		} else {// 如果是负责人
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());// 返回负责的部门编码
			if (list != null && list.size() > 0) {
				whereSql =" ("  ;
				String departmentCode="";
				int size = list.size();
				for (int k = 0; k < size; k++) {// 遍历授权部门
					departmentCode=StringUtils.strTrim(list.get(k));
					if (!"".equals(departmentCode) ) {
						if (k == size - 1) {
							whereSql += "  so.department_code='"+  departmentCode +"'" ;
						} else {
							whereSql += "  so.department_code='"+  departmentCode +"' or ";
						}
					}
				}
				if (whereSql.endsWith(" or ")) {
					whereSql = whereSql.substring(0, whereSql.length() - 4);
				}
				whereSql = " (".equals(whereSql) ? "  so.create_user='-123'" : whereSql + " )";
			}else {
				whereSql ="  so.create_user='-123'" ;// 上报单位为-123的单位 无
			}
		}
		return baseMapper.queryStartOrderFinsh(loginUserOrgCode,whereSql);
    }

	/**
	 * Same scoping on alias bpc; the mapper gets the page, the filter entity and the condition,
	 * and returns the page.
	 */
	@Override
	public Page<BusStartOrder> pageByParamsPage(Page<BusStartOrder> pageList, BusStartOrder busStartOrder) {
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql ="";   // 授权进入后用户所负责的部门
		if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {// 如果是一般责任人
			whereSql ="  bpc.create_user='"+loginUser.getId()+"'" ;
		} else {// 如果是负责人
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());// 返回负责的部门编码
			if (list != null && list.size() > 0) {
				whereSql =" ("  ;
				String departmentCode="";
				int size = list.size();
				for (int k = 0; k < size; k++) {// 遍历授权部门
					departmentCode=StringUtils.strTrim(list.get(k));
					if (!"".equals(departmentCode) ) {
						if (k == size - 1) {
							whereSql += "  bpc.department_code='"+  departmentCode +"'" ;
						} else {
							whereSql += "  bpc.department_code='"+  departmentCode +"' or ";
						}
					}
				}
				if (whereSql.endsWith(" or ")) {
					whereSql = whereSql.substring(0, whereSql.length() - 4);
				}
				whereSql = " (".equals(whereSql) ? "  bpc.create_user='-123'" : whereSql + " )";
			}else {
				whereSql ="  bpc.create_user='-123'" ;// 上报单位为-123的单位 无
			}
		}
		return baseMapper.pageByParamsPage(pageList,busStartOrder,whereSql);
	}

	/**
	 * Hands the product-service object to the mapper unchanged; which start-order rows change is
	 * decided in the mapper's SQL.
	 */
	@Override
	public void updateStartBasisByProductServiceId(BusProductService busProductService) {
		baseMapper.updateStartBasisByProductServiceId(busProductService);
	}

}
