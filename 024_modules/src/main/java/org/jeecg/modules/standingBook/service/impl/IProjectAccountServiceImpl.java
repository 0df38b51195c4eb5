/*
 * Builds the project standing-book report under a per-user data scope. pageByParams runs the paged
 * project query and returns the report's column definitions, and pageByParamsPage runs the same
 * scope as maps and fills each row with derived display values. Both start from getWhereSql, which
 * reads the logged-in user and turns their position setting or responsible departments into an SQL
 * condition string that the mapper receives. The dataIndex keys set in setTitleBean (jfName, xmjd,
 * dkfpHj, htlj and others) are the map keys pageByParamsPage writes, so a renamed key must change
 * in both places.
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
import org.jeecg.modules.projectstart.entity.BusDivisionLabour;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.mapper.BusDictItemMapper;
import org.jeecg.modules.projectstart.mapper.BusDivisionLabourMapper;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.standingBook.entity.ProjectAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;
import org.jeecg.modules.standingBook.mapper.ProjectAccountMapper;
import org.jeecg.modules.standingBook.service.IProjectAccountService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 项目台账 服务实现类
 * </p>
 *
 */
@Service
public class IProjectAccountServiceImpl extends ServiceImpl<ProjectAccountMapper, ProjectAccount> implements IProjectAccountService {
	@Autowired
	private BusDictItemMapper busDictItemMapper;
	/**
	 * Supplies the task-division entries per project, used both to count entries for the header
	 * pass and to build the stage text of each row.
	 */
	@Autowired
	private BusDivisionLabourMapper busDivisionLabourMapper;
	/**
	 * Gives the department codes a non-"0" position user is responsible for, which getWhereSql
	 * turns into the department filter.
	 */
	@Autowired
	private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;
	/**
	 * 分页查询
	 * @param pageList
	 * @param projectAccount
	 * @return
	 */
	@Override
	public List<TitleBean> pageByParams(Page<ProjectAccount> pageList, ProjectAccount projectAccount) {
		List<TitleBean> returnList = new ArrayList<TitleBean>();
		//1.获取查询条件
		String whereSql = this.getWhereSql("ps.");
		// The page is queried only to learn which projects fall in scope; when it has no records
		// the method returns an empty column list.
		Page<ProjectAccount> projectAccountPage = baseMapper.pageByParams(pageList, projectAccount,whereSql);
		List<ProjectAccount> records = projectAccountPage.getRecords();
		//2.确定设置标题的内容
		if(records!=null && records.size()>0) {
			// rwfgNum ends as the largest task-division count of any project on the page, e.g.
			// counts 2, 5 and 0 give 5; cachRwfgNum is reset per project so an empty result counts
			// as 0.
			int rwfgNum=0;
			int cachRwfgNum=0;
			ProjectAccount cach=null;
			List<BusContractManagementDetail> kfpList=null;
			//第一次循环查找任务分工 最大数目
			BusContractManagementDetail busContractManagementDetail=null;
			List<BusDivisionLabour> busDivisionLabours=null;
			for(int k=0;k<records.size();k++) {
				cachRwfgNum=0;
				cach=records.get(k);
				//任务分工
				busDivisionLabours= busDivisionLabourMapper.queryUserByOrgCode(cach.getProjectId());
				if(busDivisionLabours !=null && busDivisionLabours.size()>0) {
					cachRwfgNum=busDivisionLabours.size();
					if(rwfgNum<cachRwfgNum) {
						rwfgNum=cachRwfgNum;
					}
				}
			}
			// The headers are a fixed sequence appended to returnList; their order is the column
			// order the caller receives.
			this.setTitleBean(returnList,rwfgNum);
		}
		return returnList;
	}


	/**
	 *  分页查询，内容
	 * @param pageList
	 * @param projectAccount
	 * @return
	 */
	@Override
	public Page<Map> pageByParamsPage(Page<Map> pageList, ProjectAccount projectAccount) {
		// Uses the same "ps."-prefixed scope filter as pageByParams, so header and content queries
		// cover the same projects.
		String whereSql = this.getWhereSql("ps.");
		Page<Map> projectAccountPage = baseMapper.pageByParamsPage(pageList, projectAccount,whereSql);
		List<Map> records = projectAccountPage.getRecords();
		// Each enriched row is the same Map object taken from the page, collected here and put
		// back as the page's records at the end.
		List<Map> cachList = new ArrayList<>();
		String proposalFinsh="";
		//2.循环的时候，安装具体情况进行设置
		if(records!=null && records.size()>0) {
			List<BusContractManagementDetail> kfpList=null;
			Map cachMap=null;
			List<BusDivisionLabour> busDivisionLabours=null;
			String paymentAmount="";
			String projectId="";
			String projectAmount="";
			BusContractManagementDetail busContractManagementDetail=null;

			for(int k=0;k<records.size();k++) {
				cachMap=records.get(k);
				projectId=StringUtils.strTrim(cachMap.get("projectId"));
				projectAmount=StringUtils.strTrim(cachMap.get("projectAmount"));
				proposalFinsh=StringUtils.strTrim(cachMap.get("proposalFinsh"));
				// Any value other than "0", including an empty one, is shown as 是.
				String issf = StringUtils.strTrim(cachMap.get("issf"));
				if("0".equals(issf)){
					cachMap.put("issf","否");
				}else{
					cachMap.put("issf","是");
				}
				//设置甲方单位
				List<Map> jfhtList = baseMapper.queryJfhtByProjectId(projectId);
				String jfName="";
				String jfbhName="";
				if(jfhtList !=null && jfhtList.size()>0){
					Map<String,String> jfhtMapCach=new HashMap<>();
					String jfhtKey="";
					// Several rows may share a contract number; only the first department name met
					// for a number is kept.
					for(int sk=0;sk<jfhtList.size();sk++){
						jfhtKey=StringUtils.strTrim(jfhtList.get(sk).get("contract_no"));
						if(!jfhtMapCach.containsKey(jfhtKey)){
							jfhtMapCach.put(jfhtKey,StringUtils.strTrim(jfhtList.get(sk).get("depart_name")));
						}
					}
					// Names and numbers are appended from the same map iteration, so the nth line
					// of jfName belongs to the nth line of jfbhName; the line order follows
					// HashMap iteration, not query order.
					for(Map.Entry<String,String> entry:jfhtMapCach.entrySet()){
						jfName=jfName+entry.getValue()+"\n";
						jfbhName=jfbhName+entry.getKey()+"\n";
					}
				}
				cachMap.put("jfName",jfName);
				cachMap.put("jfbhName",jfbhName);
				//项目实施策划书是否完成
				if("0".equals(proposalFinsh)){
					cachMap.put("proposalFinsh","未完成");
				}else{
					cachMap.put("proposalFinsh","完成");
				}
				//任务分工
				busDivisionLabours= busDivisionLabourMapper.queryUserByOrgCode(StringUtils.strTrim(cachMap.get("projectId")));
				if(busDivisionLabours !=null && busDivisionLabours.size()>0){
					String xmjdValue="";
					for(int o=0;o<busDivisionLabours.size();o++){
						xmjdValue=xmjdValue+busDivisionLabours.get(o).getStage()+"  ("+busDivisionLabours.get(o).getStartTime()+"~"+busDivisionLabours.get(o).getCompletionTime()+")\n";
					}
					cachMap.put("xmjd",xmjdValue);
				}

				//开发票
				if(!"".equals(projectAmount)){
					double totle=Double.parseDouble(projectAmount);
					String dkfpHj=baseMapper.queryFpByProjectId(projectId);
					cachMap.put("dkfpHj",dkfpHj);
					cachMap.put("dkfp",totle-Double.parseDouble(dkfpHj));
					// The ratio divides by the project amount, so the same unit is assumed for the
					// invoiced total and the amount.
					cachMap.put("ljkfp",String.format("%.2f",Double.parseDouble(dkfpHj)/totle*100)+"%");
					String ddkfpHj=baseMapper.queryDkByProjectId(projectId);
					cachMap.put("dktitle",ddkfpHj);
					cachMap.put("htlj",String.format("%.2f",Double.parseDouble(ddkfpHj)/totle*100)+"%");

				}else{
					// A blank project amount skips the invoice and payment queries and shows zero
					// totals and "0%" ratios.
					cachMap.put("dkfpHj",0);
					cachMap.put("dkfp",0);
					cachMap.put("ljkfp","0%");
					cachMap.put("dktitle",0);
					cachMap.put("htlj","0%");
				}

				cachList.add(cachMap);
			}
		}
		// Replacing the records keeps the page's paging data while handing back the enriched rows.
		projectAccountPage.setRecords(cachList);
		return projectAccountPage;
	}

	/**
	 * 设置标题
	 * @param returnList
	 * @param rwfgNum
	 */
	private void setTitleBean(List<TitleBean> returnList, int rwfgNum) {
		TitleBean cachBean=null;
		TitleBean sonBean=null;
		List<TitleBean> children=null;
		// Each column is a new TitleBean, centred, whose dataIndex names the row key it displays.
		cachBean=new TitleBean();
		cachBean.setTitle("项目启动日期");
		cachBean.setAlign("center");
		cachBean.setDataIndex("cycleStart");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("项目编号");
		cachBean.setAlign("center");
		cachBean.setDataIndex("itemNo");
		returnList.add(cachBean);
		
		cachBean=new TitleBean();
		cachBean.setTitle("项目性质");
		cachBean.setAlign("center");
		cachBean.setDataIndex("projectCategory");
		returnList.add(cachBean);
		
		cachBean=new TitleBean();
		cachBean.setTitle("任务承担部门");
		cachBean.setAlign("center");
		cachBean.setDataIndex("taskBearingDepartment");
		returnList.add(cachBean);
		
		cachBean=new TitleBean();
		cachBean.setTitle("项目负责人");
		cachBean.setAlign("center");
		cachBean.setDataIndex("projectLeader");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("项目名称");
		cachBean.setAlign("center");
		cachBean.setDataIndex("name");
		returnList.add(cachBean);
		cachBean=new TitleBean();
		cachBean.setTitle("项目实施策划书是否完成");
		cachBean.setAlign("center");
		cachBean.setDataIndex("proposalFinsh");
		returnList.add(cachBean);

		//任务分工
		cachBean=new TitleBean();
		cachBean.setTitle("项目实施策划进度");
		cachBean.setAlign("center");
		cachBean.setDataIndex("xmjd");
		returnList.add(cachBean);
		cachBean=new TitleBean();
		// Contract party names come from jfName, one per line, built per row in pageByParamsPage.
		cachBean.setTitle("甲方单位");
		cachBean.setAlign("center");
		cachBean.setDataIndex("jfName");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("完工状态");
		cachBean.setAlign("center");
		cachBean.setDataIndex("projectStatus");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("项目密级");
		cachBean.setAlign("center");
		cachBean.setDataIndex("projectClassification");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("启动金额");
		cachBean.setAlign("center");
		cachBean.setDataIndex("applicationAdvanceFunds");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("项目总额(万元)");
		cachBean.setAlign("center");
		cachBean.setDataIndex("projectAmount");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("已开发票合计");
		cachBean.setAlign("center");
		cachBean.setDataIndex("dkfpHj");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("待开发票");
		cachBean.setAlign("center");
		cachBean.setDataIndex("dkfp");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("累计开发票比例");
		cachBean.setAlign("center");
		cachBean.setDataIndex("ljkfp");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("到款合计");
		cachBean.setAlign("center");
		cachBean.setDataIndex("dktitle");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("累计到款比例");
		cachBean.setAlign("center");
		cachBean.setDataIndex("htlj");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		// Shows jfbhName, the contract numbers listed line for line with the party names in
		// jfName.
		cachBean.setTitle("合同编号");
		cachBean.setAlign("center");
		cachBean.setDataIndex("jfbhName");
		returnList.add(cachBean);

		cachBean=new TitleBean();
		cachBean.setTitle("是否提前启动");
		cachBean.setAlign("center");
		cachBean.setDataIndex("issf");
		returnList.add(cachBean);
	}


	/**
	 * 根据登录用户的岗位生成数据权限过滤条件
	 * @param prefix
	 * @return
	 */
	private String getWhereSql(String prefix) {
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql="";
		// Position "0" limits the user to records they created themselves, e.g. "
		// ps.create_user='<user id>'".
		if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){
			whereSql="  "+prefix+"create_user='"+loginUser.getId()+"'";
		}else{
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			if(list!=null&&list.size()>0){
				// Codes are joined with " or " inside brackets, e.g. codes A and B give " (
				// ps.department_code='A' or   ps.department_code='B' )".
				whereSql=" (";
				String departmentCode="";
				String sep="";
				int size=list.size();
				for(int k=0;k<size;k++){
					departmentCode=StringUtils.strTrim(list.get(k));
					// A code that strTrim turns into an empty string adds no condition.
					if("".equals(departmentCode)){
						continue;
					}
					whereSql=whereSql+sep+"  "+prefix+"department_code='"+departmentCode+"'";
					// sep stays empty until a code is added, so it also tells whether any
					// department condition was written.
					sep=" or ";

				}
				if("".equals(sep)){
					// When every code was blank, the filter falls back to a fixed create_user
					// value instead of leaving an unbalanced bracket.
					whereSql="  "+prefix+"create_user='-123'";
				}else{
					whereSql=whereSql+" )";
				}
			}else{
				// No responsible departments at all also falls back to the fixed create_user
				// condition, so the query never runs unfiltered for these users.
				whereSql="  "+prefix+"create_user='-123'";
			}
		}
		return whereSql;
	}


	/**
	 * 查询所有项目
	 * @return
	 */
	@Override
	public List<BusProductService> queryAllProject() {
		// Returns the mapper's project list as is, with no scope filter applied here.
		return baseMapper.queryAllProject();
	}


	/**
	 * 查询当前项目到款
	 * @param projectId
	 * @return
	 */
	@Override
	public List<BusPaymentReceivingRecordDetail> queryDk(String projectId) {
		// Payment-receiving details for one project, passed straight from the mapper.
		return baseMapper.queryDk(projectId);
	}

	/**
	 * 查询所有发票
	 * @param projectId
	 * @return
	 */
	@Override
	public List<BusContractFpPartybDetail> queryFp(String projectId) {
		// Invoice details for one project, passed straight from the mapper.
		return baseMapper.queryFp(projectId);
	}
}
