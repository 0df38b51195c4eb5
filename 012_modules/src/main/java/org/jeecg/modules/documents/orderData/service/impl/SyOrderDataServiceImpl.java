/*
 * Pulls verified sales orders and their detail lines from up to three external databases, covering
 * everything verified since the last recorded sync time, and saves them as local order and item
 * rows. A daily scheduled run, also reachable through doQuerySyOrder, reads the "senYu_syOrder"
 * plan row to get a comma-separated list of "source:account" pairs and the last sync time. It runs
 * one header query per pair, then one detail query per header, and prefixes every id with the
 * account. The services sit in fields that setApplicationContext fills, so the sync only works
 * after the context has been set. A full run moves the plan's last time forward, while any
 * exception is printed and logged and leaves the last time unchanged.
 */
package org.jeecg.modules.documents.orderData.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.documents.orderData.entity.SyOrderData;
import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;
import org.jeecg.modules.documents.orderData.mapper.SyOrderDataMapper;
import org.jeecg.modules.documents.orderData.service.ISyOrderDataItemService;
import org.jeecg.modules.documents.orderData.service.ISyOrderDataService;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.jeecg.modules.openApi.service.ISenYuDataSourceTwo;
import org.jeecg.modules.system.util.JsonChangeUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * @Description: 订单主
 */
@Service
public class SyOrderDataServiceImpl extends ServiceImpl<SyOrderDataMapper, SyOrderData> implements ISyOrderDataService, ApplicationContextAware {

	/**
	 * Static, and only assigned in setApplicationContext, like the other service fields below.
	 */
	private static IDxpDataPlanService dxpDataPlanService;
	/**
	 * Instance field assigned in setApplicationContext; queryList depends on it being set.
	 */
	private SyOrderDataMapper syOrderDataMapper;
	private static ISyOrderDataItemService syOrderDataItemService;
	private static ISenYuDataSourceOne seenYuDataSourceOne;
	private static ISenYuDataSourceTwo seenYuDataSourceTwo;
	private static ISenYuDataSourceThree seenYuDataSourceThree;
	
	@Override
	public void doQuerySyOrder(){
		// Runs the same sync as the schedule and discards the returned object.
		this.QuerySyOrder();
	}
	
	@Override
	public IPage<SyOrderData> queryList(SyOrderData syOrderData, Page<SyOrderData> pageList) {
		return syOrderDataMapper.queryList(syOrderData,pageList);
	}
	
	/**
	 * Spring cron fields are seconds, minutes and hours, so this fires at 11:05:00 every day; the
	 * returned JSONObject is always empty.
	 */
	@Scheduled(cron = "0 05 11 * * ?")
	public JSONObject QuerySyOrder(){
		// Captured before any query, so rows verified while the sync is running compare later than
		// the new last time and are fetched on the next run.
		Date day = new Date();
		JSONObject result = new JSONObject();
		List<Map<String, Object>> sumlist =new ArrayList<>();
		
        try {
			QueryWrapper<DxpDataPlan> queryWrapper=new QueryWrapper<>();
			queryWrapper.eq("code","senYu_syOrder");
			// Only the first record of the first page is used; if no plan matches, get(0) throws
			// and the catch block ends the run.
			Page<DxpDataPlan> page=new Page(1,100);
			IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapper);
			List<DxpDataPlan> resultList = pageList.getRecords();

			String pkorg = resultList.get(0).getPkOrg();
			// For example "one:901,two:902" gives two entries, each handled separately.
			String[] pkorgSplit = pkorg.split(",");
			Date lastTiem = resultList.get(0).getLastTime();
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String lastTimeSf = sf.format(lastTiem);
			String daySf = sf.format(day);
			

			// each entry is "<dataSource>:<account>"
			for(String str : pkorgSplit){
				String pkorgStr=str;

				// An entry without ":" makes index 1 throw, which aborts the whole run before the
				// last time is updated.
				String[] pkorgValue = pkorgStr.split(":");
				String account=pkorgValue[1];
				// The account is injected as a literal column so every header row carries it; only
				// rows with iStatus 1 verified after the formatted last time, with milliseconds,
				// are selected.
				String sql = "SELECT s.ID AS id,s.cSOCode AS orderNumber,s.dDate AS orderDate,s.cBusType AS businessTypeValue,s.cSTCode AS salesTypeValue,t.cSTName AS salesTypeText,cc.cCusAbbName AS customerAbbreviation,cc.cCusName AS customerName,s.iExchRate AS exchangeRate,de.cDepName AS salesDepartment,pe.cPersonName  AS salesman,s.cexch_name AS currencyText,s.cdefine2 as brandSide,s.cdefine1 as thirdParty,s.cdefine3 as customerOrderNumber,s.cdefine11 as endCustomer,s.cCusCode as customerCode,s.fbookratio AS depositRatio,s.iMoney AS deposit,s.cMemo AS orderRemarks,s.cDefine14 AS orderChangeDescription,s.cDefine12 AS garmentFactory,s.cDefine5 as garmentNmb,s.cMemo AS memo,f.chdefine4 AS priceRemarks,f.chdefine1 AS collaborativeRoute,y.cexch_code AS currencyValue,p.cPayName AS termOfPayment,'"+ account +"' AS account  FROM SO_SOMain s LEFT JOIN SO_SOMain_extradefine f ON s.ID = f.ID LEFT JOIN SaleType t ON s.cSTCode = t.cSTCode LEFT JOIN foreigncurrency y ON s.cexch_name = y.cexch_name LEFT JOIN PayCondition p ON s.cPayCode = p.cPayCode LEFT JOIN Department de ON s.cDepCode = de.cDepCode LEFT JOIN Customer cc ON s.cCusCode = cc.cCusCode LEFT JOIN Person  pe ON s.cPersonCode = pe.cPersonCode where s.iStatus = 1  AND s.dverifysystime > '"+ lastTimeSf +"'";
				List<Map<String, Object>> list =new ArrayList<>();
				// A source name other than one, two or three leaves the list empty and the entry
				// contributes nothing.
				if (pkorgValue[0].equals("one")){
					list = seenYuDataSourceOne.queryForList(sql);
				}else if (pkorgValue[0].equals("two")){
					list = seenYuDataSourceTwo.queryForList(sql);
				}else if (pkorgValue[0].equals("three")){
					list = seenYuDataSourceThree.queryForList(sql);
				}
				for(Map<String, Object> map:list){
					sumlist.add(map);
				}
			}
			// The maps are turned into JSON objects so fastjson can bind the aliased columns onto
			// entity fields.
			List<JSONObject> jian  =JsonChangeUtils.toJSONObject(sumlist);
			
			for(JSONObject jsonObject:jian){
                SyOrderData sy = JSONObject.toJavaObject(jsonObject, SyOrderData.class);
                String ID = sy.getId();
                // Uses the raw header ID, before the account prefix is added further down.
                String sql = "SELECT s.AutoID AS id,s.ID AS syOrderDataId,s.cDefine22 AS itemNumber,s.dPreDate AS preDeliveryDate,s.dPreMoDate AS preCompletionDate,s.cDefine32 AS packId,s.cDefine28 AS smallPo,s.cDefine29 AS distributionPoint,s.cInvCode AS inventoryCode,c.cInvCcode AS inventoryCcode,c.cInvName AS inventoryName,s.cFree1 AS colour,s.cFree2 AS size,s.cFree3 AS codingRules,s.cFree4 AS guangpeiGateWidth,s.cFree6 AS weight,s.cDefine35 AS boxNumber,s.iQuantity AS quantity,s.iQuantity AS surplusNum,s.iTaxUnitPrice AS unitPriceIncludingTax,s.iSum AS totalPriceAndTax,s.iTaxRate AS taxRate,s.cMemo AS remarks ,d.cComUnitName as masterMetering,c.cInvStd as specificationAndModel,s.cSCloser as bankClosedBy,be.cbdefine2 as ymoney FROM SO_SODetails s left join Inventory c on c.cInvCode=s.cInvCode left join ComputationUnit d on d.cComunitCode=c.cComUnitCode left join SO_SODetails_extradefine be on be.iSOsID=s.iSOsID where s.ID = "+ID;
                List<Map<String, Object>> listSon =new ArrayList<>();
				
				// The detail source is chosen by account value, not by source name: 901 uses one,
				// 902 uses two, 903 uses three, and any other account gets no items.
				if (sy.getAccount().equals("901")){listSon = seenYuDataSourceOne.queryForList(sql);}
				else if (sy.getAccount().equals("902")){listSon = seenYuDataSourceTwo.queryForList(sql);}
				else if (sy.getAccount().equals("903")){listSon = seenYuDataSourceThree.queryForList(sql);}
				
                List<JSONObject> jianSon  =JsonChangeUtils.toJSONObject(listSon);
                for(JSONObject itemJson:jianSon){
					SyOrderDataItem syItem = JSONObject.toJavaObject(itemJson, SyOrderDataItem.class);
                    // With account "901" and item id "55", the stored id becomes "90155"; the
                    // parent id gets the same prefix so it matches the header id set below.
                    syItem.setId(sy.getAccount()+syItem.getId());
					syItem.setSyOrderDataId(sy.getAccount()+syItem.getSyOrderDataId());
					syOrderDataItemService.save(syItem);
				}
				// The prefix is applied only after the detail query, because that query needs the
				// unprefixed ID.
				sy.setId(sy.getAccount()+sy.getId());
				// Headers and items saved before a later failure are kept, but the last time is
				// not advanced.
				this.save(sy);

			}
			// Reached only when every source and every save succeeded, and sets the new last time
			// to the run's start time.
			dxpDataPlanService.updateLastTime(day,"senYu_syOrder");
        }catch (Exception e){
            // Failures are only reported, and the caller still receives the empty result.
            System.out.print("jian:更新失败");
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return  result;
	}
	
	@Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		dxpDataPlanService = applicationContext.getBean(IDxpDataPlanService.class);
		seenYuDataSourceOne = applicationContext.getBean(ISenYuDataSourceOne.class);
		seenYuDataSourceTwo = applicationContext.getBean(ISenYuDataSourceTwo.class);
		seenYuDataSourceThree = applicationContext.getBean(ISenYuDataSourceThree.class);
		// The item service is looked up by its implementation class, not by its interface.
		syOrderDataItemService = applicationContext.getBean(SyOrderDataItemServiceImpl.class);
		syOrderDataMapper = applicationContext.getBean(SyOrderDataMapper.class);
    }
}
