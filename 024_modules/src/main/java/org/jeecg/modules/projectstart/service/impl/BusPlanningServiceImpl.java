/*
 * Saves, updates, deletes and lists planning-stage records for a project, together with the child
 * tables that hold the plan's sections. saveMain and updateBusPlanningMainById both write the
 * BusPlanning row first and then call insertBase, which writes every section row from the
 * BusPlanningMain form. The update path clears the old sections with deleteSon before re-inserting
 * them, so each save replaces them in full. The three list queries build the same visibility
 * filter from the logged-in user and pass it to the mapper as a raw SQL fragment.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusAqfxqd;
import org.jeecg.modules.projectstart.entity.BusContractAcceptance;
import org.jeecg.modules.projectstart.entity.BusContractGjch;
import org.jeecg.modules.projectstart.entity.BusContractZscq;
import org.jeecg.modules.projectstart.entity.BusDivisionDuties;
import org.jeecg.modules.projectstart.entity.BusDivisionLabour;
import org.jeecg.modules.projectstart.entity.BusExternalCollaboration;
import org.jeecg.modules.projectstart.entity.BusImplementGoals;
import org.jeecg.modules.projectstart.entity.BusImplementZybzch;
import org.jeecg.modules.projectstart.entity.BusPlanning;
import org.jeecg.modules.projectstart.entity.BusPlanningMain;
import org.jeecg.modules.projectstart.entity.BusPlanningQuery;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusProjectFinancialPlanning;
import org.jeecg.modules.projectstart.entity.BusProjectOutsourcingExpenditurePlanning;
import org.jeecg.modules.projectstart.entity.BusQualityPlanning;
import org.jeecg.modules.projectstart.entity.BusRiskAnalysis;
import org.jeecg.modules.projectstart.mapper.BusAqfxqdMapper;
import org.jeecg.modules.projectstart.mapper.BusContractAcceptanceMapper;
import org.jeecg.modules.projectstart.mapper.BusContractGjchMapper;
import org.jeecg.modules.projectstart.mapper.BusContractZscqMapper;
import org.jeecg.modules.projectstart.mapper.BusDivisionDutiesMapper;
import org.jeecg.modules.projectstart.mapper.BusDivisionLabourMapper;
import org.jeecg.modules.projectstart.mapper.BusExternalCollaborationMapper;
import org.jeecg.modules.projectstart.mapper.BusImplementGoalsMapper;
import org.jeecg.modules.projectstart.mapper.BusImplementZybzchMapper;
import org.jeecg.modules.projectstart.mapper.BusPlanningMapper;
import org.jeecg.modules.projectstart.mapper.BusProductServiceMapper;
import org.jeecg.modules.projectstart.mapper.BusProjectFinancialPlanningMapper;
import org.jeecg.modules.projectstart.mapper.BusProjectOutsourcingExpenditurePlanningMapper;
import org.jeecg.modules.projectstart.mapper.BusQualityPlanningMapper;
import org.jeecg.modules.projectstart.mapper.BusRiskAnalysisMapper;
import org.jeecg.modules.projectstart.service.IBusPlanningService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 策划阶段记录
 */
@Service
public class BusPlanningServiceImpl extends ServiceImpl<BusPlanningMapper, BusPlanning> implements IBusPlanningService {

	/**
	 * Mappers for the child tables that insertBase fills and deleteSon clears; all but the
	 * outsourcing mapper are cleared by project id.
	 */
	@Autowired
	private BusContractGjchMapper busContractGjchMapper;
	@Autowired
	private BusContractZscqMapper busContractZscqMapper;
	@Autowired
	private BusAqfxqdMapper busAqfxqdMapper;
	@Autowired
	private BusImplementZybzchMapper busImplementZybzchMapper;
	/**
	 * Supplies the department codes a non-"0" position user is responsible for, which drive the
	 * list filters.
	 */
	@Autowired
	private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;
	@Autowired
	private BusImplementGoalsMapper busImplementGoalsMapper;
	@Autowired
	private BusProductServiceMapper busProductServiceMapper;
	@Autowired
	private BusQualityPlanningMapper busQualityPlanningMapper;
	@Autowired
	private BusRiskAnalysisMapper busRiskAnalysisMapper;
	@Autowired
	private BusDivisionLabourMapper busDivisionLabourMapper;
	@Autowired
	private BusContractAcceptanceMapper busContractAcceptanceMapper;
	@Autowired
	private BusDivisionDutiesMapper busDivisionDutiesMapper;
	@Autowired
	private BusExternalCollaborationMapper busExternalCollaborationMapper;
	@Autowired
	private BusProjectFinancialPlanningMapper busProjectFinancialPlanningMapper;
	@Autowired
	private BusProjectOutsourcingExpenditurePlanningMapper busProjectOutsourcingExpenditurePlanningMapper;

	 /**
	  * Pages planning records visible to the current user; the mapper receives whereSql as a
	  * ready-made condition on alias p, so its text must stay valid SQL for that alias.
	  */
	 @Override
	public Page<BusPlanningQuery> pageByParams(Page<BusPlanningQuery> page,BusPlanningQuery busPlanning) {
		 // The filter depends entirely on the session user, so calling this without a logged-in
		 // user gives no usable filter.
		 LoginUser loginUser=LoginUtil.getLoginUser();
		String whereSql="";
		 // A positionSelect of "0" (after trimming) limits the user to records they created; any
		 // other value switches to department-based visibility.
		 if("0".equals(StringUtils.strTrim( loginUser.getPositionSelect()))) {
			 whereSql="  p.create_user='"+ loginUser.getId()+"'";
		 }else {
		   // The user's responsible department codes become an OR list; an empty or null list
		   // falls through to the fixed create_user condition below.
		   List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
		   if (list != null && list.size()>0) {
		      // " (" is a sentinel: while whereSql still equals it, nothing has been appended,
		      // which decides whether an " or " is needed and whether any code was usable.
		      whereSql = " (";
		      String departmentCode = "";
		      int size = list.size();
		      for (int k = 0; k < size; k++) {
		         // Codes that strTrim reduces to an empty string are skipped, so blank entries add
		         // no condition.
		         departmentCode = StringUtils.strTrim(list.get(k));
		         if (!"".equals(departmentCode)) {
				      if (!" (".equals(whereSql)) {
					      whereSql = whereSql + " or ";
				      }
				      // Example: codes "D01" and "D02" give " (  p.department_code='D01' or
				      // p.department_code='D02' )".
				      whereSql = whereSql + "  p.department_code='" + departmentCode + "'";
			      }
		      }
		      // If every code was blank the sentinel is untouched and the fixed create_user
		      // condition is used instead of an empty "( )", which would not parse.
		      whereSql = " (".equals(whereSql) ? "  p.create_user='-123'" : whereSql + " )";
		   } else {
		      whereSql = "  p.create_user='-123'";
		   }
	   }

		return baseMapper.pageByParams(page,busPlanning,whereSql);
	 }
	 /**
	  * Updates the planning row and rebuilds all its section rows from the submitted form; the
	  * form's id must name the existing record, and projectId must match an existing project row,
	  * since its department is read during re-insertion.
	  */
	 @Override
	 public void updateBusPlanningMainById(BusPlanningMain busPlanningMain) {
		 BusPlanning busPlanning = new BusPlanning();
		 // Fields are copied by matching name and type, so only properties BusPlanning shares with
		 // the form reach the update.
		 BeanUtils.copyProperties(busPlanningMain, busPlanning);
		 baseMapper.updateById(busPlanning);
		 String projectId=busPlanningMain.getProjectId();
		 // The project is read before the deletes so insertBase can stamp the project's
		 // task-bearing department on each new row.
		 BusProductService byId = busProductServiceMapper.selectById(projectId);
		 //先删除关联的
		 deleteSon(projectId,busPlanningMain.getId());
		 busPlanningMain.setId(busPlanning.getId());
		 //整体新增
		 insertBase(projectId,busPlanningMain,byId);
	 }

	 /**
	  * Clears every child table that insertBase writes; only the outsourcing table is keyed by the
	  * planning id, the rest by projectId, so any other planning record on the same project loses
	  * its sections too.
	  */
	 private void deleteSon(String projectId,String id){
		 busImplementGoalsMapper.deleteByProjectId(projectId);
		 busQualityPlanningMapper.deleteByProjectId(projectId);
		 busRiskAnalysisMapper.deleteByProjectId(projectId);
		 busDivisionLabourMapper.deleteByProjectId(projectId);
		 busContractAcceptanceMapper.deleteByProjectId(projectId);
		 busDivisionDutiesMapper.deleteByProjectId(projectId);
		 busExternalCollaborationMapper.deleteByProjectId(projectId);
		 busProjectFinancialPlanningMapper.deleteByProjectId(projectId);
		 busProjectOutsourcingExpenditurePlanningMapper.deleteByBusPlanningId(id);
		 busContractGjchMapper.deleteByProjectId(projectId);//关键里程碑
		 busContractZscqMapper.deleteByProjectId(projectId);//中试指标
		 busAqfxqdMapper.deleteByProjectId(projectId);
		 busImplementZybzchMapper.deleteByProjectId(projectId);
	 }

	/**
	 * Creates a planning record, marks the project's proposal as finished and writes all section
	 * rows; returns the inserted BusPlanning.
	 */
	@Override
	public BusPlanning saveMain(BusPlanningMain busPlanningMain) {
		BusPlanning busPlanning = new BusPlanning();
	     BeanUtils.copyProperties(busPlanningMain, busPlanning);
	     // The parent row goes in first so the id that insert leaves on busPlanning can be passed
	     // to insertBase as the planning id.
	     baseMapper.insert(busPlanning);
	     String projectId=busPlanningMain.getProjectId();
		   //更新立项信息
		  BusProductService byId = busProductServiceMapper.selectById(projectId);
		 // Sets proposalFinsh to 1 on the project and saves it back.
		 byId.setProposalFinsh(1);
		 busProductServiceMapper.updateById(byId);
		 // Copies the new id back onto the form, where insertBase reads it as cachId.
		 busPlanningMain.setId(busPlanning.getId());
		 insertBase(projectId,busPlanningMain,byId);
	     return busPlanning;
	}
	/**
	 * Writes one row per plan section for projectId; every row gets the project id, the project's
	 * task-bearing department, the current time as "yyyy-MM-dd HH:mm:ss" and the current user id.
	 */
	private void insertBase(String projectId,BusPlanningMain busPlanningMain,BusProductService byId){
		// cachId is the planning record id; only the financial and outsourcing rows store it.
		String cachId=busPlanningMain.getId();
		String taskBearingDepartment=byId.getTaskBearingDepartment();
		//实施目标
		BusImplementGoals busImplementGoals=new BusImplementGoals();
		busImplementGoals.setProjectId(projectId);
		busImplementGoals.setImplementGoals(busPlanningMain.getImplementGoals());
		busImplementGoals.setDepartmentCode(taskBearingDepartment);
		busImplementGoals.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busImplementGoals.setCreateUser(LoginUtil.getLoginUserId());
		busImplementGoalsMapper.insert(busImplementGoals);
		//质量计划
		BusQualityPlanning busQualityPlanning=new BusQualityPlanning();
		busQualityPlanning.setProjectId(projectId);
		busQualityPlanning.setQualityPlanning(busPlanningMain.getQualityPlanning());
		busQualityPlanning.setDepartmentCode(taskBearingDepartment);
		busQualityPlanning.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busQualityPlanning.setCreateUser(LoginUtil.getLoginUserId());
		busQualityPlanningMapper.insert(busQualityPlanning);
		//风险分析
		BusRiskAnalysis busRiskAnalysis=new BusRiskAnalysis();
		busRiskAnalysis.setProjectId(projectId);
		busRiskAnalysis.setRiskAnalysis(busPlanningMain.getRiskAnalysis());
		busRiskAnalysis.setDepartmentCode(taskBearingDepartment);
		busRiskAnalysis.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busRiskAnalysis.setCreateUser(LoginUtil.getLoginUserId());
		busRiskAnalysisMapper.insert(busRiskAnalysis);
		//分工安排
		List<BusDivisionLabour> busDivisionLabourList = busPlanningMain.getBusDivisionLabourList();
		// List sections are skipped when the list is null or empty; the caller's own list elements
		// are stamped and inserted, so the form's objects are changed in place.
		if (busDivisionLabourList != null && busDivisionLabourList.size() > 0) {
			BusDivisionLabour busDivisionLabour = null;
			for (int i = 0; i < busDivisionLabourList.size(); i++) {
				busDivisionLabour = busDivisionLabourList.get(i);
				busDivisionLabour.setProjectId(projectId);
				busDivisionLabour.setDepartmentCode(taskBearingDepartment);
				// Each element reads the clock again, so rows of one save can carry slightly
				// different create times.
				busDivisionLabour.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busDivisionLabour.setCreateUser(LoginUtil.getLoginUserId());
				busDivisionLabourMapper.insert(busDivisionLabour);
			}
		}
		//合同验收要求
		List<BusContractAcceptance> busContractAcceptanceList = busPlanningMain.getBusContractAcceptanceList();
		if (busContractAcceptanceList != null && busContractAcceptanceList.size() > 0) {
			BusContractAcceptance busContractAcceptance = null;
			for (int i = 0; i < busContractAcceptanceList.size(); i++) {
				busContractAcceptance = busContractAcceptanceList.get(i);
				busContractAcceptance.setProjectId(projectId);
				busContractAcceptance.setDepartmentCode(taskBearingDepartment);
				busContractAcceptance.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busContractAcceptance.setCreateUser(LoginUtil.getLoginUserId());
				busContractAcceptanceMapper.insert(busContractAcceptance);
			}
		}
		//责任分工
		List<BusDivisionDuties> busDivisionDutiesList =busPlanningMain.getBusDivisionDutiesList();
		if (busDivisionDutiesList != null && busDivisionDutiesList.size() > 0) {
			BusDivisionDuties busDivisionDuties = null;
			for (int i = 0; i < busDivisionDutiesList.size(); i++) {
				busDivisionDuties = busDivisionDutiesList.get(i);
				busDivisionDuties.setProjectId(projectId);
				busDivisionDuties.setDepartmentCode(taskBearingDepartment);
				busDivisionDuties.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busDivisionDuties.setCreateUser(LoginUtil.getLoginUserId());
				busDivisionDutiesMapper.insert(busDivisionDuties);
			}
		}
		//外部协同
		List<BusExternalCollaboration> busExternalCollaborationList = busPlanningMain.getBusExternalCollaborationList();
		if (busExternalCollaborationList != null && busExternalCollaborationList.size() > 0) {
			BusExternalCollaboration busExternalCollaboration = null;
			for (int i = 0; i < busExternalCollaborationList.size(); i++) {
				busExternalCollaboration = busExternalCollaborationList.get(i);
				busExternalCollaboration.setProjectId(projectId);
				busExternalCollaboration.setDepartmentCode(taskBearingDepartment);
				busExternalCollaboration.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busExternalCollaboration.setCreateUser(LoginUtil.getLoginUserId());
				busExternalCollaborationMapper.insert(busExternalCollaboration);
			}
		}

		//项目预算规划
		List<BusProjectFinancialPlanning> busProjectFinancialPlanningList = busPlanningMain.getBusProjectFinancialPlanningList();
		if (busProjectFinancialPlanningList != null && busProjectFinancialPlanningList.size() > 0) {
			BusProjectFinancialPlanning busProjectFinancialPlanning = null;
			for (int i = 0; i < busProjectFinancialPlanningList.size(); i++) {
				busProjectFinancialPlanning = busProjectFinancialPlanningList.get(i);
				busProjectFinancialPlanning.setProjectId(projectId);
				busProjectFinancialPlanning.setDepartmentCode(taskBearingDepartment);
				busProjectFinancialPlanning.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busProjectFinancialPlanning.setCreateUser(LoginUtil.getLoginUserId());
				busProjectFinancialPlanning.setBusPlanningId(cachId);
				busProjectFinancialPlanningMapper.insert(busProjectFinancialPlanning);
			}
		}
		//项目外包支出规划
		List<BusProjectOutsourcingExpenditurePlanning> busProjectOutsourcingExpenditurePlanningList =busPlanningMain.getBusProjectOutsourcingExpenditurePlanningList();
		if (busProjectOutsourcingExpenditurePlanningList != null && busProjectOutsourcingExpenditurePlanningList.size() > 0) {
			BusProjectOutsourcingExpenditurePlanning busProjectOutsourcingExpenditurePlanning = null;
			for (int i = 0; i < busProjectOutsourcingExpenditurePlanningList.size(); i++) {
				busProjectOutsourcingExpenditurePlanning = busProjectOutsourcingExpenditurePlanningList.get(i);
				busProjectOutsourcingExpenditurePlanning.setProjectId(projectId);
				busProjectOutsourcingExpenditurePlanning.setDepartmentCode(taskBearingDepartment);
				busProjectOutsourcingExpenditurePlanning.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busProjectOutsourcingExpenditurePlanning.setCreateUser(LoginUtil.getLoginUserId());
				busProjectOutsourcingExpenditurePlanning.setBusPlanningId(cachId);
				busProjectOutsourcingExpenditurePlanningMapper.insert(busProjectOutsourcingExpenditurePlanning);
			}
		}
		//关键里程碑收集
		List<BusContractGjch> busContractGjchList =busPlanningMain.getBusContractGjchList();
		if (busContractGjchList != null && busContractGjchList.size() > 0) {
			BusContractGjch busContractGjch = null;
			for (int i = 0; i < busContractGjchList.size(); i++) {
				busContractGjch = busContractGjchList.get(i);
				busContractGjch.setProjectId(projectId);
				busContractGjch.setDepartmentCode(taskBearingDepartment);
				busContractGjch.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busContractGjch.setCreateUser(LoginUtil.getLoginUserId());
				busContractGjchMapper.insert(busContractGjch);
			}
		}
		//中试技术指标
		List<BusContractZscq> busContractZscqList =busPlanningMain.getBusContractZscqList();
		if (busContractZscqList != null && busContractZscqList.size() > 0) {
			BusContractZscq busContractZscq = null;
			for (int i = 0; i < busContractZscqList.size(); i++) {
				busContractZscq = busContractZscqList.get(i);
				busContractZscq.setProjectId(projectId);
				busContractZscq.setDepartmentCode(taskBearingDepartment);
				busContractZscq.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busContractZscq.setCreateUser(LoginUtil.getLoginUserId());
				busContractZscqMapper.insert(busContractZscq);
			}
		}
		//安全风险清单
		List<BusAqfxqd> busAqfxqdList =busPlanningMain.getBusAqfxqdList();
		if (busAqfxqdList != null && busAqfxqdList.size() > 0) {
			BusAqfxqd busAqfxqd = null;
			for (int i = 0; i < busAqfxqdList.size(); i++) {
				busAqfxqd = busAqfxqdList.get(i);
				busAqfxqd.setProjectId(projectId);
				busAqfxqd.setDepartmentCode(taskBearingDepartment);
				busAqfxqd.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busAqfxqd.setCreateUser(LoginUtil.getLoginUserId());
				busAqfxqdMapper.insert(busAqfxqd);
			}
		}

			// Single-text section taken from the form's zybzch field; it is inserted even if that
			// field is null.
			BusImplementZybzch busImplementZybzch = new BusImplementZybzch();
			busImplementZybzch.setProjectId(projectId);
			busImplementZybzch.setZybzch(busPlanningMain.getZybzch());
			busImplementZybzch.setDepartmentCode(taskBearingDepartment);
			busImplementZybzch.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busImplementZybzch.setCreateUser(LoginUtil.getLoginUserId());
			busImplementZybzchMapper.insert(busImplementZybzch);

	}
	/**
	 * Removes all section rows for a project and planning id without touching the BusPlanning row
	 * itself.
	 */
	@Override
	public void removeSonByProject(String projectId,String id) {
		deleteSon(projectId,id);
	}

	 /**
	  * Lists planning data for the user's org code with the same visibility rules as pageByParams,
	  * but the condition targets alias so instead of p.
	  */
	 @Override
	 public List<Map> queryPlanning(String loginUserOrgCode) {
		 LoginUser loginUser= LoginUtil.getLoginUser();
		 String whereSql="";
		 // "0" restricts to rows created by the user; otherwise department codes are ORed as in
		 // pageByParams.
		 if("0".equals(StringUtils.strTrim( loginUser.getPositionSelect()))) {
			 whereSql="  so.create_user='"+ loginUser.getId()+"'";
		 }else {
			 List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			 if (list != null && list.size()>0) {
				 // Same " (" sentinel technique: it marks that no code has been appended yet.
				 whereSql = " (";
				 String departmentCode = "";
				 int size = list.size();
				 for (int k = 0; k < size; k++) {
					 departmentCode = StringUtils.strTrim(list.get(k));
					 if (!"".equals(departmentCode)) {
						 if (!" (".equals(whereSql)) {
							 whereSql = whereSql + " or ";
						 }
						 // Example: one code "D01" yields " (  so.department_code='D01' )".
						 whereSql = whereSql + "  so.department_code='" + departmentCode + "'";
					 }
				 }
				 // All-blank codes fall back to the fixed create_user condition so the fragment is
				 // never an empty "( )".
				 whereSql = " (".equals(whereSql) ? "  so.create_user='-123'" : whereSql + " )";
			 } else {
				 whereSql = "  so.create_user='-123'";
			 }
		 }

		 return baseMapper.queryPlanning(loginUserOrgCode,whereSql);
	 }

	 /**
	  * Same filter construction as queryPlanning; only the mapper method called differs, so
	  * changes to the visibility rules must be made in all three places.
	  */
	 @Override
	 public List<Map> queryPlanningAll(String loginUserOrgCode) {
		 LoginUser loginUser=LoginUtil.getLoginUser();
		 String whereSql="";
		 // Own-records branch, keyed on the trimmed positionSelect value "0".
		 if("0".equals(StringUtils.strTrim( loginUser.getPositionSelect()))) {
			 whereSql="  so.create_user='"+ loginUser.getId()+"'";
		 }else {
			 // A null or empty department list ends in the fixed create_user condition.
			 List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			 if (list != null && list.size()>0) {
				 whereSql = " (";
				 String departmentCode = "";
				 int size = list.size();
				 for (int k = 0; k < size; k++) {
					 departmentCode = StringUtils.strTrim(list.get(k));
					 // Blank codes are skipped, and " or " is added only after the first usable
					 // code.
					 if (!"".equals(departmentCode)) {
						 if (!" (".equals(whereSql)) {
							 whereSql = whereSql + " or ";
						 }
						 whereSql = whereSql + "  so.department_code='" + departmentCode + "'";
					 }
				 }
				 // Closes the OR group, or uses the fixed fallback when no code was usable.
				 whereSql = " (".equals(whereSql) ? "  so.create_user='-123'" : whereSql + " )";
			 } else {
				 whereSql = "  so.create_user='-123'";
			 }
		 }

		 return baseMapper.queryPlanningAll(loginUserOrgCode,whereSql);
	 }

	 /**
	  * Returns the planning row the mapper finds for projectId; what happens when none or several
	  * exist depends on the mapper query.
	  */
	 @Override
	 public BusPlanning getByProJectId(String projectId) {
		return baseMapper.getByProJectId(projectId);
	 }
}
