/*
 * Serves fixed sample data over HTTP under /jmreport/test, as data sources for report testing.
 * There are goods and order lists, dictionaries, paged user, role and popup lists, a department
 * tree, a form-submission demo and a message lookup. Each endpoint builds its rows fresh on every
 * request, and most then filter by equality on request parameters. The paged lists share one
 * pattern: build 12 rows, keep those named in a comma-separated ids value or else a page of 10 via
 * subList, then apply an optional equality filter. Only the submission endpoints share state,
 * through the static submissions map, so a save must happen before a query can find its code.
 */
package org.jeecg.modules.jmreport.desreport.testdata;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.CodeSuffixGenerator;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 请求接口demo
 */
@RestController("jimuReportTestController")
@RequestMapping("/jmreport/test")
@Slf4j
public class JimuReportTestController {
	@JimuNoLoginRequired
	@GetMapping(value = "/getUserMsg")
	public JSONObject getUserMsg(@RequestParam(name = "cname", required = false) String name,
								 @RequestParam(name = "did", required = false) String did,
								 @RequestParam(name = "riqi", required = false) String riqi,
								 @RequestParam(name = "riqi_begin", required = false) String riqi_begin,
								 @RequestParam(name = "riqi_end", required = false) String riqi_end
	) throws ParseException {
		// Returns {"data": [...]}, holding either every generated row or only the rows that match
		// the filters.
		JSONObject resultJson = new JSONObject();
		JSONObject temp = null;
		List<JSONObject> resultList = new ArrayList<JSONObject>();

		// Holds riqi reformatted as "yyyy年MM月dd日", so it can be compared with the riqi strings
		// stored on the rows; it stays empty when riqi is absent.
		String s = "";
		if (OkConvertUtils.isNotEmpty(riqi)){
			 // riqi must be in yyyy-MM-dd form, and a value that cannot be parsed throws
			 // ParseException out of the method. For example "2022-10-22" becomes "2022年10月22日".
			 Date date =new SimpleDateFormat("yyyy-MM-dd").parse(riqi);
			 s = new SimpleDateFormat("yyyy年MM月dd日").format(date);

		}

		// Builds 30 rows. The id "2020"+i is overwritten in every branch below, so only "1" or "2"
		// survives.
		for (int i = 0; i < 30; i++) {
			temp = new JSONObject();
			temp.put("id", "2020"+i);
			temp.put("cname", "牛奶"+i);
			temp.put("cnum", "每箱12瓶");
			temp.put("cprice", "56");
			// Numeric addition happens before concatenation, so i=3 gives "128箱".
			temp.put("ctotal", 125+i+"箱");
			temp.put("tp", "7000");
			temp.put("dtotal", "1256箱");
			temp.put("ztotal", "589箱");

			// i from 0 to 14 gets date 21 and id "1", and i from 16 to 24 gets date 22 and id "2".
			// i equal to 15, and i from 25 to 29, fall to the else branch and get date 23 and id
			// "2".
			if (i < 15){
				temp.put("riqi", "2022年10月21日");
				temp.put("id", "1");
				temp.put("dId", "1");
			}else if(i > 15 && i <25){
				temp.put("riqi", "2022年10月22日");
				temp.put("id", "2");
				temp.put("dId", "2");
			}else {
				temp.put("riqi", "2022年10月23日");
				temp.put("id", "2");
				temp.put("dId", "2");
			}
			resultList.add(temp);

		}

		List<JSONObject> newList = new ArrayList<>();


		for (JSONObject temp2: resultList) {

			String cname = temp2.getString("cname");
			String riqis = temp2.getString("riqi");
			// The did parameter is matched against the row's id field, not its dId field, though
			// both hold the same value.
			String d_id = temp2.getString("id");

			// 筛选字段
			if(OkConvertUtils.isNotEmpty(name) && OkConvertUtils.isNotEmpty(s) && OkConvertUtils.isNotEmpty(did)){
				if(name.equals(cname)
						&& s.equals(riqis)
						&& did.equals(d_id)){
					newList.add(temp2);
				}
			}else if(OkConvertUtils.isNotEmpty(name)){
				if(name.equals(cname)){
					newList.add(temp2);
				}
			}else if(OkConvertUtils.isNotEmpty(s)) {
				if (s.equals(riqis)) {
					newList.add(temp2);
				}
			}else if(OkConvertUtils.isNotEmpty(did)) {
				if (did.equals(d_id)) {
					newList.add(temp2);
				}
			}
		}


		// s is non-empty exactly when riqi is, because a bad riqi has already thrown. So whenever
		// any filter parameter is given, the filtered list is returned, even if it is empty.
		if (OkConvertUtils.isNotEmpty(riqi) || OkConvertUtils.isNotEmpty(name)|| OkConvertUtils.isNotEmpty(did)){
			resultJson.put("data", newList);
		}else {
			resultJson.put("data", resultList);
		}
		return resultJson;
	}

	/**
	 * Returns {"data": [...]} with order rows: both rows when id is empty, one row when id is "1"
	 * or "2", and an empty list for any other id.
	 */
	@JimuNoLoginRequired
	@GetMapping(value = "/getOrder")
	public JSONObject getOrders(@RequestParam(value = "id",required = false)String id) {
		List<JSONObject> resultList = new ArrayList<>();
		JSONObject params = new JSONObject();
		JSONObject resultJson = null;
		// Each block creates a fresh JSONObject before adding it, so reusing the resultJson
		// variable does not make the two list entries share one object.
		if (OkConvertUtils.isEmpty(id) || "1".equals(id)){
			resultJson = new JSONObject();
			resultJson.put("id", "1");
			resultJson.put("dOrderDate", "2021年3月18日");
			resultJson.put("dGoodsDate", "2021年3月19日");
			resultJson.put("dGoodsCode", "17612057");
			resultJson.put("dName", "张三");
			resultJson.put("dAddress", "北京市海淀区");
			resultJson.put("dArrivalDate", "2021年3月21日");
			resultList.add(resultJson);
		}

		if (OkConvertUtils.isEmpty(id) || "2".equals(id)){
			resultJson = new JSONObject();
			resultJson.put("id", "2");
			resultJson.put("dOrderDate", "2021年4月20日");
			resultJson.put("dGoodsDate", "2021年4月21日");
			resultJson.put("dGoodsCode", "17612057");
			resultJson.put("dName", "李四");
			resultJson.put("dAddress", "北京市朝阳区");
			resultJson.put("dArrivalDate", "2021年4月23日");
			resultList.add(resultJson);
		}

		params.put("data", resultList);

		return params;
	}




	/**
	 * 数据字典接口
	 */
	@JimuNoLoginRequired
	@GetMapping(value = "/getDictSex")
	public List<Object> getSexDict(@RequestParam(name = "dictCode" ,required = false)String code,
								   @RequestParam(name = "pageNo",defaultValue = "1",required = false)Integer pageNo,
							   	   @RequestParam(name = "pageSize",defaultValue = "10",required = false)Integer pageSize,
							   	   @RequestParam(name = "searchText",required = false)String q,
							  	   @RequestParam(name = "queryAll",required = false)Boolean queryAll,
							       @RequestParam(name = "initValue",required = false)String initValue) {
		// Sex dictionary entries as text/value pairs. They are filled only when dictCode is empty
		// or "sex", so any other code yields an empty list unless the search text matches below.
		List<Object> dicts = new ArrayList<Object>();
		if (OkConvertUtils.isEmpty(code) || "sex".equals(code)){
			Map<String,String > dict = new HashMap<String,String>(5);
			dict.put("text","男");
			dict.put("value","1");
			dicts.add(dict);

			dict = new HashMap<String,String>(5);
			dict.put("text","女");
			dict.put("value","2");
			dicts.add(dict);
		}
		// 以下代码只用做本地服务测试，按搜索值返回固定结果
		// 项目中可根据参数关联数据库，或根据某个值来进行结果的过滤
		if("男".equals(q)){
			List<Object> dicts2 = new ArrayList<Object>();
			Map<String,String > dict = new HashMap<String,String>(5);
			dict.put("text","男");
			dict.put("value","1");
			dicts2.add(dict);
			return dicts2;
		}
		if("女".equals(q)){
			List<Object> dicts2 = new ArrayList<Object>();
			Map<String,String > dict = new HashMap<String,String>(5);
			dict.put("text","女");
			dict.put("value","2");
			dicts2.add(dict);
			return dicts2;
		}
		// Any other non-empty search text returns nothing.
		if(OkConvertUtils.isNotEmpty(q)){
			return new ArrayList<Object>();
		}
		// Only page 1 has data; pageNo 2 or higher returns an empty list.
		if(pageNo >= 2){
			return new ArrayList<Object>();
		}
		return dicts;
	}

	/**
	 * 弹框定义当搜索的值
	 * pageNo  第几页代表多行
	 * pageSize 每页的个数
	 * 
	 */
	@GetMapping(value = "/getUserList")
	public Map<String,Object> getUserPage(@RequestParam(value = "username",required = false)String userCode,
										  @RequestParam(value = "realname",required = false)String userName,
										  @RequestParam(value = "ids",required = false)String ids,
										  @RequestParam("queryAll")Boolean queryAll,
                                          @RequestParam(value = "pageNo",defaultValue = "1",required = false) Integer pageNo,
                                          @RequestParam(value = "pageSize",required = false) Integer pageSize) {

        // Twelve user rows with ids 0 to 11, usernames admin0 to admin11 and realnames 管理员0 to
        // 管理员11. queryAll has no required=false, so Spring rejects a request that omits it.
        List<Map<String,Object>> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Map<String,Object> temp = new HashMap<>();
            temp.put("username","admin"+i);
            temp.put("avatar","");
            temp.put("realname","管理员"+i);
            temp.put("id",i);
            list.add(temp);
        }

        List<Map<String,Object>> ids_list = new ArrayList<>();
		if(OkConvertUtils.isNotEmpty(ids)){
			// Ids are compared as strings against the row id's toString. "1,3" keeps rows 1 and 3,
			// while " 3" with a space matches nothing because parts are not trimmed.
			String[] ids_array = ids.split(",");
			List<String> ids_list_temp = Arrays.asList(ids_array);
			ids_list = list.stream().filter(item-> ids_list_temp.contains(item.get("id").toString())).collect(Collectors.toList());
		}else{
			// Fixed page size of 10, whatever pageSize says, with both bounds clamped to the list
			// size. pageNo 1 gives rows 0 to 9, pageNo 2 gives subList(10,12) with two rows, and
			// pageNo 3 gives subList(12,12), which is empty.
			ids_list = list.subList(Math.min((pageNo-1)*10, list.size()),Math.min(pageNo*10, list.size()));
		}

		// 过滤查询和本次查询
        List<Map<String,Object>> list_search = new ArrayList<>();
        ids_list.forEach((Map<String,Object> temp) ->{
            // username takes precedence. realname is only checked when username is empty, and
            // matching is exact equality, not a partial match.
            if(OkConvertUtils.isNotEmpty(userCode)){
                if(userCode.equals(temp.get("username"))){
                    list_search.add(temp);
                }
            }else if(OkConvertUtils.isNotEmpty(userName)){
                if(userName.equals(temp.get("realname"))){
                    list_search.add(temp);
                }
            }else{
                list_search.add(temp);
            }
        });
        Map<String,Object> map = new HashMap<>();
        map.put("data",list_search);
        // total is the constant 11, independent of how many rows were filtered or paged.
        map.put("total",11);
        return map;
    }

	/**
	 * 弹框定义当搜索的值
	 * pageNo  第几页代表多行
	 * pageSize 每页的个数
	 *
	 */
	@GetMapping(value = "/getRoleList")
	public Map<String,Object> getRolePage(@RequestParam(value = "roleName",required = false)String name,
										  @RequestParam(value = "pageNo",defaultValue = "1",required = false)Integer pageNo,
										  @RequestParam(value = "ids",required = false)String ids,
										  @RequestParam("queryAll")Boolean queryAll,
                                          @RequestParam(value = "pageSize",required = false) Integer pageSize) {

        // Twelve role rows, ids 0 to 11, named CEO0 to CEO11. Their selection and paging work the
        // same way as in getUserPage.
        List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
        Map<String,Object> listTemp = null;
        for (int i = 0; i < 12; i++) {
            listTemp = new HashMap<String,Object>();
            listTemp.put("id",i);
            listTemp.put("roleName","CEO"+i);
            dataList.add(listTemp);
        }

        List<Map<String,Object>> ids_list = new ArrayList<>();
        if(OkConvertUtils.isNotEmpty(ids)){
            String[] ids_array = ids.split(",");
            List<String> ids_list_temp = Arrays.asList(ids_array);
            ids_list = dataList.stream().filter(item-> ids_list_temp.contains(item.get("id").toString())).collect(Collectors.toList());
        }else{
			ids_list = dataList.subList(Math.min((pageNo-1)*10, dataList.size()),Math.min(pageNo*10, dataList.size()));
        }

        // 过滤查询和本次查询
        List<Map<String,Object>> list_search = new ArrayList<>();
        ids_list.forEach((Map<String,Object> temp) ->{
            // Exact match on roleName, so "CEO" alone matches nothing.
            if(OkConvertUtils.isNotEmpty(name)){
                if(name.equals(temp.get("roleName"))){
                    list_search.add(temp);
                }
            }else{
                list_search.add(temp);
            }
        });
        Map<String,Object> map = new HashMap<>();
        map.put("data",list_search);
        map.put("total",11);
        return map;
	}

	/**
	 * 弹框定义当搜索的值
	 * pageNo  第几页代表多行
	 * pageSize 每页的个数
	 *
	 */
	@GetMapping(value = "/getPopupList")
	public Map<String,Object> getPopupPage(@RequestParam(value = "ids",required = false)String ids,
										   @RequestParam(value = "pageNo",defaultValue = "1",required = false)Integer pageNo,
                                         @RequestParam(value = "pageSize",required = false) Integer pageSize) {

        // Twelve rows whose sex alternates by parity: even ids get 男 and odd ids get 女.
        List<Map<String,Object>> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("id", i);
            temp.put("name", "王小明" + i);
            if (i % 2 == 0) {
                temp.put("sex", "男");
            } else {
                temp.put("sex", "女");
            }
            temp.put("age", "22");
            list.add(temp);
        }

        List<Map<String,Object>> ids_list = new ArrayList<>();
        if(OkConvertUtils.isNotEmpty(ids)){
            String[] ids_array = ids.split(",");
            List<String> ids_list_temp = Arrays.asList(ids_array);
            ids_list = list.stream().filter(item-> ids_list_temp.contains(item.get("id").toString())).collect(Collectors.toList());
        }else{
			ids_list = list.subList(Math.min((pageNo-1)*10, list.size()),Math.min(pageNo*10, list.size()));
        }


        // Column header labels keyed by row field, returned with the data so a popup can title its
        // columns.
        Map<String, Object> columnVal = new HashMap<String,Object>();
        columnVal.put("name", "姓名");
        columnVal.put("sex", "性别");
        columnVal.put("id", "编号");
        columnVal.put("age", "年龄");

        // No name filter is applied here; only the ids or page selection shapes data.
        Map<String,Object> map = new HashMap<>();
        map.put("data",ids_list);
        map.put("columns",columnVal);
        map.put("total",11);
        return map;
    }

	/**
	 * 部门树测试数据：按ids、部门名称或上级部门返回部门列表
	 */
	@GetMapping(value = "/getDepartmentList")
	public Map<String,Object> getDepartmentTree(@RequestParam(value = "departName",required = false)String text,
												@RequestParam(value = "parentId",required = false)String parentId,
												@RequestParam(value = "ids",required = false)String ids){
		// The literal string "null" sent by a client is treated the same as an absent parameter.
		text = "null".equals(text)?null:text;
		parentId = "null".equals(parentId)?null:parentId;
		ids = "null".equals(ids)?null:ids;

        List<Map<String,Object>> list = new ArrayList<>();
        // contains is a substring test on the raw ids string, so "12" selects both the "1" and the
        // "2" entries. Entries are added in the order 1, 2, 3 regardless of request order.
        if((ids!=null) && !ids.isEmpty()){
			if(ids.contains("1")){
				Map<String,Object> temp = new HashMap<>();
				temp.put("id","1");
				temp.put("departName","积木报表团队");
				temp.put("parentId","");
				temp.put("izLeaf",0);
				list.add(temp);
			}

			if(ids.contains("2")){
				List<Map<String,Object>> list2 = new ArrayList<>();
				Map<String,Object> temp = new HashMap<>();
				temp.put("id","2");
				temp.put("departName","研发部");
				temp.put("parentId","1");
				temp.put("izLeaf",1);
				list.add(temp);
			}

			if(ids.contains("3")){
				Map<String,Object> temp = new HashMap<>();
				// The entry selected by "3" is built with id "2" and departName "财务部1".
				temp.put("id",String.valueOf(2));
				temp.put("departName","财务部"+1);
				temp.put("parentId","1");
				temp.put("izLeaf",1);
				list.add(temp);
			}
		}else if(OkConvertUtils.isNotEmpty(text) && "研发部".equals(text)){
			Map<String,Object> temp = new HashMap<>();
			temp.put("id","1");
			temp.put("departName","积木报表团队");
			temp.put("parentId","");
			temp.put("izLeaf",0);

			List<Map<String,Object>> list2 = new ArrayList<>();
			Map<String,Object> temp2 = new HashMap<>();
			temp2.put("id","2");
			temp2.put("departName","研发部");
			temp2.put("parentId","1");
			temp2.put("izLeaf",1);
			list2.add(temp2);

			temp.put("children",list2);
			list.add(temp);
        }else{
			// Lazy tree loading: with no parentId the single root comes back with izLeaf 0, and
			// parentId "1" returns its two leaf children. Any other parentId returns an empty
			// list.
			if(OkConvertUtils.isEmpty(parentId)){
				Map<String,Object> temp = new HashMap<>();
				temp.put("id","1");
				temp.put("departName","积木报表团队");
				temp.put("parentId","");
				temp.put("izLeaf",0);
				list.add(temp);
			}else if("1".equals(parentId)){
				// i=0 yields id "2" named 研发部, and i=1 yields id "3" named 财务部1.
				for (int i = 0; i < 2; i++) {
					Map<String,Object> temp = new HashMap<>();
					if(i==0){
						temp.put("id",String.valueOf(i+2));
						temp.put("departName","研发部");
						temp.put("parentId","1");
						temp.put("izLeaf",1);
						list.add(temp);
					}else{
						temp.put("id",String.valueOf(i+2));
						temp.put("departName","财务部"+i);
						temp.put("parentId","1");
						temp.put("izLeaf",1);
						list.add(temp);
					}
				}
			}
		}
        Map<String,Object> map = new HashMap<>();
        map.put("data",list);
		return map;
	}

	/**
	 * Submissions keyed by generated code, held only in this static map for the lifetime of the
	 * process. saveSubmission writes it and querySubmission reads it.
	 */
	public static final Map<String, Map<String, Object>> submissions = new HashMap<>();

	/**
	 * 默认的提交数据的接口，仅做演示，提交的数据保存在内存中
	 */
	@JimuNoLoginRequired
	@PostMapping(value = "/submit/handle")
	public Result<?> saveSubmission(@RequestBody Map<String, Object> data) {
		// The whole request body is logged as JSON before storing.
		log.info("接收到提交的数据:{}", JSONObject.toJSONString(data));
		List<String> codes = new ArrayList<>();
		// 正式项目中，此处应该接到数据产生一个唯一的code，这个code相当于订单号，需要存入数据库中即可；
		// 下次查询时，只需要根据code就能查询到用户提交的数据；
		String uuid = CodeSuffixGenerator.getInstance().nextId();
		// The request body map itself is stored under the new code, which is returned to the
		// caller wrapped in a list.
		submissions.put(uuid, data);
		codes.add(uuid);
		return Result.OK(codes);
	}

	/**
	 * 默认的查询提交数据的接口，按code返回之前提交的数据
	 */
	@JimuNoLoginRequired
	@GetMapping(value = "/submit/handle")
	public Result<?> querySubmission(@RequestParam List<String> code) {
		log.info("开始查询数据{}",code);
		Map data = new HashMap<>();
		// Each iteration overwrites data, so only the last code's submission is returned. An
		// unknown last code yields null from the map lookup.
		for(String c : code){
			data = submissions.get(c);
		}
		return Result.OK(data);
	}

	@JimuNoLoginRequired
	@GetMapping(value = "/submit/handle/repeat/check")
	public Result<?> checkRepeat(@RequestParam("field") String field,@RequestParam("value")String value,@RequestParam("dataId")String dataId) {
		log.info("开始检查重复{}-{}-{}",field,value,dataId);
		return Result.OK(true);
	}

	/**
	 * 数据字典接口
	 */
	@JimuNoLoginRequired
	@GetMapping(value = "/submit/dict/political")
	public List<Object> getPoliticalDict(@RequestParam(name = "dictCode" ,required = false)String code,
										 @RequestParam(name = "pageNo",defaultValue = "1",required = false)Integer pageNo,
										 @RequestParam(name = "pageSize",defaultValue = "10",required = false)Integer pageSize,
										 @RequestParam(name = "searchText",required = false)String q,
										 @RequestParam(name = "queryAll",required = false)Boolean queryAll) {
		// Political-status dictionary with integer values 0, 1 and 2, filled when dictCode is
		// empty or "sex"; any other code leaves it empty.
		List<Object> dicts = new ArrayList<Object>();
		if (OkConvertUtils.isEmpty(code) || "sex".equals(code)){
			Map<String,Object> dict = new HashMap<String,Object>(5);
			dict.put("text","群众");
			dict.put("value",0);
			dicts.add(dict);

			dict = new HashMap<String,Object>(5);
			dict.put("text","团员");
			dict.put("value",1);
			dicts.add(dict);

			dict = new HashMap<String,Object>(5);
			dict.put("text","党员");
			dict.put("value",2);
			dicts.add(dict);
		}
		// 以下代码只用做本地服务测试，傻瓜式返回的都是一个结果【群众】
		// 项目中可根据参数关联数据库，或根据某个值来进行结果的过滤
		if("群".equals(q)){
			List<Object> dicts2 = new ArrayList<Object>();
			Map<String,Object> dict = new HashMap<String,Object>(5);
			dict.put("text","群众");
			dict.put("value",0);
			dicts2.add(dict);
			return dicts2;
		}
		if(OkConvertUtils.isNotEmpty(q)){
			return new ArrayList<Object>();
		}
		// Only page 1 has data; later pages return an empty list.
		if(pageNo >= 2){
			return new ArrayList<Object>();
		}
		return dicts;
	}

	@JimuNoLoginRequired
	@GetMapping("/test/i18n")
	public Result<?> testI18n(){
		// Looks up the message key jm.api.test.success through JimuI18nUtils, so the returned text
		// follows whatever locale that utility resolves.
		String i18n = JimuI18nUtils.get("jm.api.test.success");
		return Result.OK(i18n, true);
	}

}
