/*
 * Reads and updates product-service project records, mostly by handing calls straight to
 * BusProductServiceMapper. Three list queries build a SQL where-fragment from the user that
 * LoginUtil reports. When that user's positionSelect trims to "0", the fragment filters on
 * create_user. Otherwise it ORs together the department codes that the responsible-department
 * service returns for the user. updateFinsh probes seven child tables for rows of one project and
 * resets the main record's proposalFinsh only when all of them are empty.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusProductServiceSelect;
import org.jeecg.modules.projectstart.mapper.BusProductServiceMapper;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 产品服务信息
 */
@Service
public class BusProductServiceServiceImpl extends ServiceImpl<BusProductServiceMapper, BusProductService> implements IBusProductServiceService {
	/**
	 * Supplies the department codes a user is responsible for, which the three list queries turn
	 * into department_code conditions.
	 */
	@Autowired
	private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;


	@Override
	public Integer selectMaxVal(String year) throws Exception {
		return baseMapper.selectMaxVal(year);
	}

	/**
	 * Passes the org code straight through; unlike queryByProjectStatusNo and queryByProjectAll,
	 * it adds no filter based on the logged-in user.
	 */
	@Override
	public List<BusProductService> queryByProjectStatus(String loginUserOrgCode) throws Exception {
		return baseMapper.queryByProjectStatus(loginUserOrgCode);
	}

	@Override
	public BusProductServiceSelect getMxById(String id) throws Exception {
		return baseMapper.getMxById(id);
	}

	//转义SQL字符串字面量中的引号和反斜杠
	private static String escapeSql(String value) {
		// Doubles each backslash and each single quote, so a'b\c becomes a''b\\c; null stays null,
		// which string concatenation then writes as the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public void updateFinsh(String id , String projectId){
		List<Map> list = null;

		// Stays true only if all seven child-table queries below return null or no rows; every
		// query runs even after an earlier one has found a row.
		boolean isUpdateFinsh = true;
		// The escaped id goes only into the hand-built SQL strings; selectById further down
		// receives the raw projectId.
		String safeProjectId = escapeSql(projectId);

		list =  baseMapper.executeSql("select id from  bus_implement_goals where   project_id='"+safeProjectId+"'");
		if(list!=null && list.size()>0){
			isUpdateFinsh = false;
		}
		list =  baseMapper.executeSql("select id from  bus_quality_planning where   project_id='"+safeProjectId+"' ");
		if(list!=null && list.size()>0){
			isUpdateFinsh = false;
		}
		list =  baseMapper.executeSql("select id from  bus_risk_analysis where   project_id='"+safeProjectId+"' ");
		if(list!=null && list.size()>0){
			isUpdateFinsh = false;
		}
		list =  baseMapper.executeSql("select id from  bus_division_labour where   project_id='"+safeProjectId+"' ");
		if(list!=null && list.size()>0){
			isUpdateFinsh = false;
		}
		list =  baseMapper.executeSql("select id from  bus_contract_acceptance where   project_id='"+safeProjectId+"' ");
		if(list!=null && list.size()>0){
			isUpdateFinsh = false;
		}
		list =  baseMapper.executeSql("select id from  bus_division_duties where   project_id='"+safeProjectId+"' ");
		if(list!=null && list.size()>0){
			isUpdateFinsh = false;
		}
		list =  baseMapper.executeSql("select id from  bus_external_collaboration where   project_id='"+safeProjectId+"' ");
		if(list!=null && list.size()>0){
			isUpdateFinsh = false;
		}

		if(isUpdateFinsh){//各子表都没有记录时，将主表的proposalFinsh置为0
			// Expects the project row to exist under projectId as its primary key; only
			// proposalFinsh is changed before updateById writes the record back.
			BusProductService busProductService=baseMapper.selectById(projectId);
			busProductService.setProposalFinsh(0);
			baseMapper.updateById(busProductService);
		}
	}


	@Override
	public Page<BusProductService> pageByParamsPage(Page<BusProductService> pageList, BusProductService busProductService) {
		// The same visibility rule appears in queryByProjectStatusNo and queryByProjectAll without
		// the ps. prefix, so a change here usually has to be repeated in all three.
		LoginUser loginUser= LoginUtil.getLoginUser();
		String whereSql = "";
		if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){//positionSelect为0时按创建人区分
			whereSql ="  ps.create_user='"+loginUser.getId()+"'";
		}else{
			//否则按负责的部门区分
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			if(list!=null&&list.size()>0){
				whereSql =" (";
				String departmentCode = "";
				int size = list.size();
				for(int k=0;k<size;k++){
					// Blank codes are skipped, and ' or ' follows every non-blank code except the
					// one at the last index, so a blank last entry leaves a trailing ' or '.
					departmentCode = StringUtils.strTrim(list.get(k));
					if(!"".equals(departmentCode)){
						if(k==size-1){
							whereSql =whereSql +"  ps.department_code='"+departmentCode+"'";
						}else{
							whereSql = whereSql +"  ps.department_code='"+departmentCode+"' or ";
						}
					}
				}
				// Cuts that four-character ' or '; for codes [A, blank], the fragment " (
				// ps.department_code='A' or " becomes " (  ps.department_code='A'" and is then
				// closed with " )".
				if(whereSql.endsWith(" or ")){
					whereSql = whereSql.substring(0, whereSql.length()-4);
				}
				if(" (".equals(whereSql)){//部门编码均为空时不匹配任何数据
					// A fixed create_user literal fills the parentheses, so the fragment never
					// closes around an empty condition.
					whereSql = whereSql +"  ps.create_user='-123'";
				}
				whereSql =whereSql +" )";
			}else{//没有负责的部门时不匹配任何数据
				whereSql ="  ps.create_user='-123'";
			}
		}
		return baseMapper.pageByParamsPage(pageList,busProductService,whereSql);
	}

	@Override
	public List<BusProductService> queryByProjectStatusNo(String loginUserOrgCode) throws Exception {
		LoginUser loginUser= LoginUtil.getLoginUser();
		String whereSql = "";
		if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){//positionSelect为0时按创建人区分
			whereSql ="  create_user='"+loginUser.getId()+"'";
		}else{
			//否则按负责的部门区分
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			if(list!=null&&list.size()>0){
				whereSql =" (";
				String departmentCode = "";
				int size = list.size();
				for(int k=0;k<size;k++){
					departmentCode = StringUtils.strTrim(list.get(k));
					if(!"".equals(departmentCode)){
						if(k==size-1){
							whereSql =whereSql +"  department_code='"+departmentCode+"'";
						}else{
							whereSql = whereSql +"  department_code='"+departmentCode+"' or ";
						}
					}
				}
				if(whereSql.endsWith(" or ")){
					whereSql = whereSql.substring(0, whereSql.length()-4);
				}
				if(" (".equals(whereSql)){//部门编码均为空时不匹配任何数据
					whereSql = whereSql +"  create_user='-123'";
				}
				whereSql =whereSql +" )";
			}else{//没有负责的部门时不匹配任何数据
				whereSql ="  create_user='-123'";
			}
		}
		return baseMapper.queryByProjectStatusNo(loginUserOrgCode,whereSql);
	}

	@Override
	public boolean queryByItemNo(String itemNo,String id)  {
		// Returns true only when the mapper gives null or no rows for this itemNo and id; one or
		// more rows give false.
		List<BusProductService> busProductServices = baseMapper.queryByItemNo(itemNo, id);
			if(busProductServices!=null&&busProductServices.size()!=0){
				return false;
			}else {
				return true;
			}
	}

	public BusProductService queryByIn(String itemNo) {
		return baseMapper.queryByIn(itemNo);
	}

	@Override
	public int updateByItemNo(BusProductService busProductService) {
		// Expects a stored record for the item number; only issf is copied from the argument, and
		// the update targets the id of the record that was found.
		BusProductService productService = queryByIn(busProductService.getItemNo());
		productService.setIssf(busProductService.getIssf());
		return baseMapper.updateById(productService);
	}

	@Override
	public List<BusProductService> queryByProjectAll(String loginUserOrgCode) throws Exception {
		// Builds the same create_user or department_code fragment as queryByProjectStatusNo and
		// passes it to the mapper along with the org code.
		LoginUser loginUser= LoginUtil.getLoginUser();
		String whereSql = "";
		if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){//positionSelect为0时按创建人区分
			whereSql ="  create_user='"+loginUser.getId()+"'";
		}else{
			//否则按负责的部门区分
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			if(list!=null&&list.size()>0){
				whereSql =" (";
				String departmentCode = "";
				int size = list.size();
				for(int k=0;k<size;k++){
					departmentCode = StringUtils.strTrim(list.get(k));
					if(!"".equals(departmentCode)){
						if(k==size-1){
							whereSql =whereSql +"  department_code='"+departmentCode+"'";
						}else{
							whereSql = whereSql +"  department_code='"+departmentCode+"' or ";
						}
					}
				}
				if(whereSql.endsWith(" or ")){
					whereSql = whereSql.substring(0, whereSql.length()-4);
				}
				if(" (".equals(whereSql)){//部门编码均为空时不匹配任何数据
					whereSql = whereSql +"  create_user='-123'";
				}
				whereSql =whereSql +" )";
			}else{//没有负责的部门时不匹配任何数据
				whereSql ="  create_user='-123'";
			}
		}
		return baseMapper.queryByProjectAll(loginUserOrgCode,whereSql);
	}
}
