/*
 * Maintains cost allocation records, each a main row with five child lists (accident, costpay,
 * fabric, ingredient and shipdetail) tied to it by the child's main-record id. It also builds such
 * records from raw SQL run against another data source. Save, update and delete each run in one
 * transaction that covers the main table and all five child tables, so a runtime exception rolls
 * back the whole group. queryByPlanNum reads through the static senYuDataSourceOne field, which
 * setApplicationContext sets. It returns an unsaved record whose fabric and ingredient rows are
 * grouped per processing unit. queryByPlanNum2 rebuilds the same per-unit shape from records
 * already stored in this system's own tables.
 */
package org.jeecg.modules.cost.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.cost.entity.SyCostAllocation;
import org.jeecg.modules.cost.entity.SyCostAllocationAccident;
import org.jeecg.modules.cost.entity.SyCostAllocationCostpay;
import org.jeecg.modules.cost.entity.SyCostAllocationFabric;
import org.jeecg.modules.cost.entity.SyCostAllocationIngredient;
import org.jeecg.modules.cost.entity.SyCostAllocationShipdetail;
import org.jeecg.modules.cost.mapper.SyCostAllocationAccidentMapper;
import org.jeecg.modules.cost.mapper.SyCostAllocationCostpayMapper;
import org.jeecg.modules.cost.mapper.SyCostAllocationFabricMapper;
import org.jeecg.modules.cost.mapper.SyCostAllocationIngredientMapper;
import org.jeecg.modules.cost.mapper.SyCostAllocationMapper;
import org.jeecg.modules.cost.mapper.SyCostAllocationShipdetailMapper;
import org.jeecg.modules.cost.service.ISyCostAllocationAccidentService;
import org.jeecg.modules.cost.service.ISyCostAllocationCostpayService;
import org.jeecg.modules.cost.service.ISyCostAllocationFabricService;
import org.jeecg.modules.cost.service.ISyCostAllocationIngredientService;
import org.jeecg.modules.cost.service.ISyCostAllocationService;
import org.jeecg.modules.cost.service.ISyCostAllocationShipdetailService;
import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.jeecg.modules.system.util.JsonChangeUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: sy_cost_allocation
 */
@Service
public class SyCostAllocationServiceImpl extends ServiceImpl<SyCostAllocationMapper, SyCostAllocation> implements ISyCostAllocationService, ApplicationContextAware {

	/**
	 * Mappers write the main table and each child table directly; the five child mappers also
	 * provide deleteByMainId, which clears every child row of one main id.
	 */
	@Autowired
	private SyCostAllocationMapper syCostAllocationMapper;
	@Autowired
	private SyCostAllocationAccidentMapper syCostAllocationAccidentMapper;
	@Autowired
	private SyCostAllocationCostpayMapper syCostAllocationCostpayMapper;
	@Autowired
	private SyCostAllocationFabricMapper syCostAllocationFabricMapper;
	@Autowired
	private SyCostAllocationIngredientMapper syCostAllocationIngredientMapper;
	@Autowired
	private SyCostAllocationShipdetailMapper syCostAllocationShipdetailMapper;
	/**
	 * Refers to this service's own bean; queryByPlanNum2 uses it to list stored main records.
	 */
	@Autowired
	private ISyCostAllocationService syCostAllocationService;
	/**
	 * The child services serve only the filtered list queries in queryByPlanNum2.
	 */
	@Autowired
	private ISyCostAllocationAccidentService syCostAllocationAccidentService;
	@Autowired
	private ISyCostAllocationCostpayService syCostAllocationCostpayService;
	@Autowired
	private ISyCostAllocationFabricService syCostAllocationFabricService;
	@Autowired
	private ISyCostAllocationIngredientService syCostAllocationIngredientService;
	@Autowired
	private ISyCostAllocationShipdetailService syCostAllocationShipdetailService;


	/**
	 * Static, so every instance of this class shares it. Its value is set in
	 * setApplicationContext, and queryByPlanNum runs all three of its SQL statements through it.
	 */
	@Autowired
    private static ISenYuDataSourceOne senYuDataSourceOne;
	
	/**
	 * Static as well, and set in setApplicationContext in the same way as senYuDataSourceOne.
	 */
	@Autowired
    private static ISenYuDataSourceThree senYuDataSourceThree;
	
	/**
	 * Inserts the main row first because the id it carries after insert is the key written into
	 * each child before that child is inserted. All five lists must be non-null, though any may be
	 * empty.
	 */
	@Override
	@Transactional
	public void saveMain(SyCostAllocation syCostAllocation, List<SyCostAllocationAccident> syCostAllocationAccidentList, List<SyCostAllocationCostpay> syCostAllocationCostpayList, List<SyCostAllocationFabric> syCostAllocationFabricList, List<SyCostAllocationIngredient> syCostAllocationIngredientList, List<SyCostAllocationShipdetail> syCostAllocationShipdetailList) {
		syCostAllocationMapper.insert(syCostAllocation);
		for (SyCostAllocationAccident entity : syCostAllocationAccidentList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationAccidentMapper.insert(entity);
		}
		for (SyCostAllocationCostpay entity : syCostAllocationCostpayList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationCostpayMapper.insert(entity);
		}
		for (SyCostAllocationFabric entity : syCostAllocationFabricList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationFabricMapper.insert(entity);
		}
		for (SyCostAllocationIngredient entity : syCostAllocationIngredientList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationIngredientMapper.insert(entity);
		}
		for (SyCostAllocationShipdetail entity : syCostAllocationShipdetailList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationShipdetailMapper.insert(entity);
		}
	}


	/**
	 * Replaces the children rather than merging them. After the main row is updated, every
	 * existing child in the five tables is deleted by main id and the given lists are inserted
	 * afresh, so any child missing from its list is gone after the call. An empty list clears that
	 * table's children for this record; a null list throws after the deletes, and the transaction
	 * rolls them back.
	 */
	@Override
	@Transactional
	public void updateMain(SyCostAllocation syCostAllocation, List<SyCostAllocationAccident> syCostAllocationAccidentList, List<SyCostAllocationCostpay> syCostAllocationCostpayList, List<SyCostAllocationFabric> syCostAllocationFabricList, List<SyCostAllocationIngredient> syCostAllocationIngredientList, List<SyCostAllocationShipdetail> syCostAllocationShipdetailList) {
		syCostAllocationMapper.updateById(syCostAllocation);
		
		//1.先删除子表数据
		syCostAllocationAccidentMapper.deleteByMainId(syCostAllocation.getId());
		syCostAllocationCostpayMapper.deleteByMainId(syCostAllocation.getId());
		syCostAllocationFabricMapper.deleteByMainId(syCostAllocation.getId());
		syCostAllocationIngredientMapper.deleteByMainId(syCostAllocation.getId());
		syCostAllocationShipdetailMapper.deleteByMainId(syCostAllocation.getId());
		
		//2.子表数据重新插入
		for (SyCostAllocationAccident entity : syCostAllocationAccidentList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationAccidentMapper.insert(entity);
		}
		for (SyCostAllocationCostpay entity : syCostAllocationCostpayList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationCostpayMapper.insert(entity);
		}
		for (SyCostAllocationFabric entity : syCostAllocationFabricList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationFabricMapper.insert(entity);
		}
		for (SyCostAllocationIngredient entity : syCostAllocationIngredientList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationIngredientMapper.insert(entity);
		}
		for (SyCostAllocationShipdetail entity : syCostAllocationShipdetailList) {
			//外键设置
			entity.setSyCostAllocationId(syCostAllocation.getId());
			syCostAllocationShipdetailMapper.insert(entity);
		}
	}

	/**
	 * Children go before the main row, each matched by this id as their main-record key, and all
	 * six deletes commit or roll back together.
	 */
	@Override
	@Transactional
	public void delMain(String id) {
		syCostAllocationAccidentMapper.deleteByMainId(id);
		syCostAllocationCostpayMapper.deleteByMainId(id);
		syCostAllocationFabricMapper.deleteByMainId(id);
		syCostAllocationIngredientMapper.deleteByMainId(id);
		syCostAllocationShipdetailMapper.deleteByMainId(id);
		syCostAllocationMapper.deleteById(id);
	}

	/**
	 * Repeats the delMain steps for each id inside one transaction, so an exception on a later id
	 * also undoes the deletes already done for earlier ids. The child mappers take the id as its
	 * toString form, while the main mapper takes it as given.
	 */
	@Override
	@Transactional
	public void delBatchMain(Collection<? extends Serializable> idList) {
		for (Serializable id : idList) {
			syCostAllocationAccidentMapper.deleteByMainId(id.toString());
			syCostAllocationCostpayMapper.deleteByMainId(id.toString());
			syCostAllocationFabricMapper.deleteByMainId(id.toString());
			syCostAllocationIngredientMapper.deleteByMainId(id.toString());
			syCostAllocationShipdetailMapper.deleteByMainId(id.toString());
			syCostAllocationMapper.deleteById(id);
		}
	}	
	
	/**
	 * Builds an unsaved record for a plan number from three queries. A summary query yields one
	 * row per processing unit, then fabric and ingredient totals are split by unit into
	 * processUnitList. The plan number is matched as a prefix of the order code, so P1 also
	 * matches codes starting with P10.
	 */
	@Override
	public SyCostAllocation queryByPlanNum(String plannum,String type) {
		SyCostAllocation syCostAllocation = new SyCostAllocation();
		//转义单引号，防止SQL注入
		String safePlanNum = plannum == null ? null : plannum.replace("'", "''");

		//按加工单位汇总计划信息
		String sqlQueryhard = "SELECT " +
				"max(o.omCode) as planNum," +
				"max(c.cInvName) as poStyleNum," +
				"max(pe.cPersonName) as exportSales," +
				"max(ss.cSOCode) as garmentContractno," +
				"max(de.cDepName) as department," +
				"max(cc.cCusAbbName) as customerShortame," +
				"v.cVenName as processUnit," +
				"max(ss.dDate) as outdata" +
				" FROM" +
				" SO_SODetails s" +
				" LEFT JOIN SO_SOMain ss on ss.ID= s.ID" +
				" right JOIN" +
				" (SELECT om.cCode AS omCode,om.MOID AS ompoId,od.MODetailsID AS ompoIdItem,om.cVenCode AS supplierCode,od.cInvCode,od.isosid " +
				" FROM OM_MOMain om LEFT JOIN OM_MODetails od ON om.MOID = od.MOID " +
				" WHERE om.cState = 1 and om.cCode like '" + safePlanNum + "%') o" +
				" ON s.isosid  = o.isosid AND s.cInvCode = o.cInvCode" +
				" LEFT JOIN Vendor v ON o.supplierCode= v.cVenCode" +
				" LEFT JOIN Inventory c on c.cInvCode=s.cInvCode" +
				" LEFT JOIN Person  pe ON ss.cPersonCode = pe.cPersonCode" +
				" LEFT JOIN Department de ON ss.cDepCode = de.cDepCode" +
				" LEFT JOIN Customer cc ON ss.cCusCode = cc.cCusCode" +
				" WHERE c.cInvCcode like '19%' GROUP BY v.cVenName ";

		// Each result row is one processing unit, grouped by vendor name, with the max of every
		// other column inside that group. The column aliases are the names toJavaObject later
		// matches to SyCostAllocation properties.
		List<Map<String, Object>> list = this.senYuDataSourceOne.queryForList(sqlQueryhard);
		List<JSONObject> jianSon = JsonChangeUtils.toJSONObject(list);
		// No rows ends the call with an exception, so the code below can rely on at least one unit
		// being present.
		if(jianSon == null || jianSon.isEmpty()){
			throw new JeecgBootException("未查询到该计划号的数据！");
		}
		// The first row supplies every header field, including the first unit name.
		syCostAllocation = JSONObject.toJavaObject(jianSon.get(0), SyCostAllocation.class);

		// Appends each later row's unit to the first, separated by commas: rows with units A, B
		// and C leave processUnit as A,B,C, which is split again further down.
		for (int i =0;i<jianSon.size();i++){
			SyCostAllocation objs = JSONObject.toJavaObject(jianSon.get(i), SyCostAllocation.class);
			if(i>0){
				syCostAllocation.setProcessUnit(syCostAllocation.getProcessUnit()+","+objs.getProcessUnit());
			}
        }

        //面料
		String sqlFabric = "SELECT cInvName as goodsName,sum(riQuantity) as usageQuantity,sum(biQuantity) as planQuantity,processUnit" +
				" FROM" +
				" (select c.cInvName" +
				" ,sum(r.iQuantity) as riQuantity" +
				",r.cBatch" +
				" ,b.cSource" +
				",b.cPOID" +
				",sum(b.iQuantity) as biQuantity" +
				",v.cVenName as processUnit" +
				" FROM" +
				" rdrecords11  r " +
				" JOIN (" +
				"   SELECT od.MODetailsID,od.cInvCode,om.cVenCode " +
				"    FROM OM_MOMain om LEFT JOIN OM_MODetails od ON om.MOID = od.MOID " +
				"   WHERE om.cState = 1 and om.cCode like '" + safePlanNum + "%'" +
				"   ) o" +
				" ON r.iOMoDID  = o.MODetailsID " +
				"  JOIN (SELECT * FROM  Inventory where (cInvCCode like '03%' or cInvCCode like '04%'  ) and cInvCCode != '0399' and cInvCCode != '0499') c on c.cInvCode=r.cInvCode" +
				" LEFT JOIN Vendor v ON o.cVenCode= v.cVenCode " +
				"  LEFT JOIN (" +
				"    SELECT r1.cSource,rs1.cBatch,rs1.cInvCode ,rs1.cPOID,rs1.iQuantity " +
				"   FROM rdrecords01 rs1 join rdrecord01 r1 on r1.id=rs1.id " +
				"   ) b on r.cBatch = b.cBatch and b.cInvCode=r.cInvCode " +
				"  GROUP BY c.cInvName,r.cBatch,b.cSource,b.cPOID,v.cVenName ) as ta GROUP BY cInvName,processUnit";
		// Rows come back per goods name and processing unit. The inner query sums r.iQuantity from
		// rdrecords11 and b.iQuantity from rdrecords01 rows that share the batch and inventory
		// code, grouped by name, batch, source, order and vendor. The outer query adds those sums
		// per name and unit as usageQuantity and planQuantity. The Inventory filter keeps class
		// codes starting with 03 or 04, except 0399 and 0499.
		List<Map<String, Object>> fabricRows = this.senYuDataSourceOne.queryForList(sqlFabric);
		List<JSONObject> fabricJsons = JsonChangeUtils.toJSONObject(fabricRows);
		List<SyCostAllocationFabric> fabricList = new ArrayList<>() ;

		// Each row becomes a fabric entity by matching the aliases goodsName, usageQuantity,
		// planQuantity and processUnit to its properties. These entities carry no main-record id
		// yet.
		for (int i =0;i<fabricJsons.size();i++){
			SyCostAllocationFabric fabric = JSONObject.toJavaObject(fabricJsons.get(i), SyCostAllocationFabric.class);
			fabricList.add(fabric);
		}

		//辅料
		String sqlIngredient = "SELECT cInvName as goodsName,sum(riQuantity) as usageQuantity,sum(biQuantity) as planQuantity,processUnit" +
				" FROM" +
				" (select c.cInvName" +
				" ,sum(r.iQuantity) as riQuantity" +
				",r.cBatch" +
				" ,b.cSource" +
				",b.cPOID" +
				",sum(b.iQuantity) as biQuantity" +
				",v.cVenName as processUnit" +
				" FROM" +
				" rdrecords11  r " +
				" JOIN (" +
				"   SELECT od.MODetailsID,od.cInvCode,om.cVenCode " +
				"   FROM OM_MOMain om LEFT JOIN OM_MODetails od ON om.MOID = od.MOID " +
				"   WHERE om.cState = 1 and om.cCode like '" + safePlanNum + "%'" +
				"   ) o" +
				" ON r.iOMoDID  = o.MODetailsID " +
				"  JOIN (SELECT * FROM  Inventory where (cInvCCode like '05%' or cInvCCode like '06%' or cInvCCode like '07%' ) ) c on c.cInvCode=r.cInvCode" +
				" LEFT JOIN Vendor v ON o.cVenCode= v.cVenCode " +
				"  LEFT JOIN (" +
				"    SELECT r1.cSource,rs1.cBatch,rs1.cInvCode ,rs1.cPOID,rs1.iQuantity " +
				"   FROM rdrecords01 rs1 join rdrecord01 r1 on r1.id=rs1.id " +
				"   ) b on r.cBatch = b.cBatch and b.cInvCode=r.cInvCode " +
				"  GROUP BY c.cInvName,r.cBatch,b.cSource,b.cPOID,v.cVenName ) as ta GROUP BY cInvName,processUnit";
		// Same query shape as the fabric query, differing only in the Inventory filter, which here
		// keeps class codes starting with 05, 06 or 07.
		List<Map<String, Object>> ingredientRows = this.senYuDataSourceOne.queryForList(sqlIngredient);
		List<JSONObject> ingredientJsons = JsonChangeUtils.toJSONObject(ingredientRows);
		List<SyCostAllocationIngredient> ingredientList = new ArrayList<>() ;
		// Mapped to ingredient entities the same way the fabric rows are.
		for (int i =0;i<ingredientJsons.size();i++){
			SyCostAllocationIngredient ingredient = JSONObject.toJavaObject(ingredientJsons.get(i), SyCostAllocationIngredient.class);
			ingredientList.add(ingredient);
		}

		// Builds one JSON entry per unit, in the order the units appear in processUnit, so entry i
		// belongs to the i-th comma-separated name. The entry itself holds only the lists, not the
		// unit name.
		List<JSONObject> processUnitList = new ArrayList<>();
		String[]  processUnit = syCostAllocation.getProcessUnit().split(",");
		for (int i = 0;i < processUnit.length;i++){
			String unit =  processUnit[i];
			JSONObject unitJson = new JSONObject();

			// Matching uses exact string equality with the vendor name, so a fabric or ingredient
			// row whose unit is absent from the summary ends up in no entry.
			List<SyCostAllocationFabric> unitFabricList = fabricList.stream().filter(t -> t.getProcessUnit().equals(unit)).collect(Collectors.toList());
			List<SyCostAllocationIngredient> unitIngredientList = ingredientList.stream().filter(t -> t.getProcessUnit().equals(unit)).collect(Collectors.toList());
			unitJson.put("syCostAllocationFabricList",unitFabricList);
			unitJson.put("syCostAllocationIngredientList",unitIngredientList);
			processUnitList.add(unitJson);
		}
		syCostAllocation.setProcessUnitList(processUnitList);

		// The plan number read by the summary query is blanked on the returned record.
		syCostAllocation.setPlanNum("");
		return syCostAllocation;
	}
	/**
	 * With type query, loads the one stored record whose plan_num equals the argument and whose
	 * del_flag is 0, then attaches its children. Any other non-null type returns a new, empty
	 * record.
	 */
	public SyCostAllocation queryByPlanNum2(String plannum, String type) {
    	SyCostAllocation syCostAllocation = new SyCostAllocation();
    	if(type.equals("query")){
    		//根据计划号查询数据
    		QueryWrapper<SyCostAllocation> listQueryWrapper = new QueryWrapper<>() ;
			// Exact match here, unlike the prefix match used by queryByPlanNum.
			listQueryWrapper.eq("plan_num",plannum).eq("del_flag", 0);
			List<SyCostAllocation> list = syCostAllocationService.list(listQueryWrapper);
			// Zero matches and duplicate matches both throw, so the caller gets exactly one record
			// or an exception.
			if(list.size()!=1){
				throw new JeecgBootException("数据查询有误，请联系管理员确认！");
			}
			syCostAllocation = list.get(0);
			
			QueryWrapper<SyCostAllocationAccident> accidentQueryWrapper = new QueryWrapper<>() ;
			// in with a single id behaves as an equality test; each child query also skips rows
			// whose del_flag is not 0.
			accidentQueryWrapper.in("sy_cost_allocation_id",syCostAllocation.getId()).eq("del_flag", 0);
			List<SyCostAllocationAccident> accidentList = syCostAllocationAccidentService.list(accidentQueryWrapper);
			// Accident and costpay rows are set on the record directly and are not split per unit.
			syCostAllocation.setSyCostAllocationAccidentList(accidentList);
			QueryWrapper<SyCostAllocationCostpay> costpayQueryWrapper = new QueryWrapper<>() ;
			costpayQueryWrapper.in("sy_cost_allocation_id",syCostAllocation.getId()).eq("del_flag", 0);
			List<SyCostAllocationCostpay> costpayList = syCostAllocationCostpayService.list(costpayQueryWrapper);
			syCostAllocation.setSyCostAllocationCostpayList(costpayList);
			
			QueryWrapper<SyCostAllocationFabric> fabricQueryWrapper = new QueryWrapper<>() ;
			fabricQueryWrapper.in("sy_cost_allocation_id",syCostAllocation.getId()).eq("del_flag", 0);
			// The fabric, ingredient and shipdetail lists are never set on the record itself; they
			// reach the caller only through processUnitList below.
			List<SyCostAllocationFabric> fabricList = syCostAllocationFabricService.list(fabricQueryWrapper);
			QueryWrapper<SyCostAllocationIngredient> ingredientQueryWrapper = new QueryWrapper<>() ;
			ingredientQueryWrapper.in("sy_cost_allocation_id",syCostAllocation.getId()).eq("del_flag", 0);
			List<SyCostAllocationIngredient> ingredientList = syCostAllocationIngredientService.list(ingredientQueryWrapper);
			
			QueryWrapper<SyCostAllocationShipdetail> shipdetailQueryWrapper = new QueryWrapper<>() ;
			shipdetailQueryWrapper.in("sy_cost_allocation_id",syCostAllocation.getId()).eq("del_flag", 0);
			List<SyCostAllocationShipdetail> shipdetailList = syCostAllocationShipdetailService.list(shipdetailQueryWrapper);
			
			// Same per-unit grouping as queryByPlanNum, plus a third key for shipdetail rows.
			// Children whose processUnit is not among the stored comma-separated names appear in
			// no entry.
			List<JSONObject> processUnitList = new ArrayList<>();
			String[]  processUnit = syCostAllocation.getProcessUnit().split(",");
			for (int i = 0;i < processUnit.length;i++){
				String unit =  processUnit[i];
				JSONObject unitJson = new JSONObject();
				List<SyCostAllocationFabric> unitFabricList = fabricList.stream().filter(t -> t.getProcessUnit().equals(unit)).collect(Collectors.toList());
				List<SyCostAllocationIngredient> unitIngredientList = ingredientList.stream().filter(t -> t.getProcessUnit().equals(unit)).collect(Collectors.toList());
				List<SyCostAllocationShipdetail> unitShipdetailList = shipdetailList.stream().filter(t -> t.getProcessUnit().equals(unit)).collect(Collectors.toList());
				unitJson.put("syCostAllocationFabricList",unitFabricList);
				unitJson.put("syCostAllocationIngredientList",unitIngredientList);
				unitJson.put("syCostAllocationShipdetailList",unitShipdetailList);
				processUnitList.add(unitJson);
			}
			syCostAllocation.setProcessUnitList(processUnitList);


		}else if(type.equals("add")){
		}

		return syCostAllocation;
	}

	/**
	 * Spring calls this while setting up the bean because the class implements
	 * ApplicationContextAware. It fills both static data-source fields by type, so a context with
	 * no bean, or several beans, of either type fails here with a BeansException.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.senYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
		this.senYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);

	}
}
