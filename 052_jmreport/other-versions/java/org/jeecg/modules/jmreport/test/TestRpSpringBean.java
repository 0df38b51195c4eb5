/*
 * Supplies report data sets from a Spring bean registered as "testRpSpringBean". createData
 * returns fixed sample rows filtered by the "sex" parameter: it allocates the list, and getData
 * appends into it. createPageData builds a dictionary query from the request parameters and the
 * current token's username, and asks the dictionary service for one page. It then swaps that
 * page's entity records for plain maps keyed by lowercase field names.
 */
package org.jeecg.modules.jmreport.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("testRpSpringBean")
public class TestRpSpringBean implements IDataSetFactory {

	private static final Logger log = LoggerFactory.getLogger(TestRpSpringBean.class);
	/**
	 * Paged dictionary queries in createPageData go through this service; createData does not
	 * touch it.
	 */
	@Autowired
	private IJimuReportDictService dictService;
	/**
	 * Gives the current user's name, which limits the dictionary page to entries that user
	 * created.
	 */
	@Autowired
	private JmReportTokenClient jimuTokenClient;


	@Override
	public List<Map<String,Object>> createData(Map<String, Object> params) {

		// Raw list so getData can add maps into it; it is returned as is, so an unmatched sex
		// value yields an empty list.
		List ls = new ArrayList();
		Object sex = params.get("sex");
		Object name = params.get("name");
		getData(sex, ls, name);
		return ls;
	}

	/**
	 * 按 sex 参数填充示例数据；sex 为空时返回全部三条
	 */
	private void getData(Object sex, List<Map<String, Object>> ls, Object name) {
		// Example: with sex absent or empty, all three rows are added, with sex values 1, 2 and 0
		// in that order.
		if (OkConvertUtils.isEmpty(sex)) {
			Map obj2 = new HashMap(5);
			obj2.put("name", "一月");
			obj2.put("value", "1000");
			obj2.put("sex", 1);
			ls.add(obj2);
			Map obj3 = new HashMap(5);
			obj3.put("name", "二月");
			obj3.put("value", "2000");
			obj3.put("sex", 2);
			ls.add(obj3);
			Map obj4 = new HashMap(5);
			obj4.put("name", "三月");
			obj4.put("value", "3000");
			obj4.put("sex", 0);
			ls.add(obj4);
		} else {
			// Compared as text, so Integer 1 and String "1" both match; any value other than 1, 2
			// or 0 adds nothing.
			String s = sex.toString();
			if ("1".equals(s)) {
				Map obj2 = new HashMap(5);
				obj2.put("name", "一月");
				obj2.put("value", "1000");
				obj2.put("sex", 1);
				ls.add(obj2);
			} else if ("2".equals(s)) {
				Map obj3 = new HashMap(5);
				obj3.put("name", "二月");
				obj3.put("value", "2000");
				obj3.put("sex", 2);
				ls.add(obj3);
			} else if ("0".equals(s)) {
				Map obj4 = new HashMap(5);
				obj4.put("name", "三月");
				obj4.put("value", "3000");
				obj4.put("sex", 0);
				ls.add(obj4);
			}
		}
	}

	@Override
	public JmPage createPageData(Map<String, Object> params) {
		List ls = new ArrayList();
		Object pageSize = params.get("pageSize");
		Object pageNo = params.get("pageNo");

		log.debug("每页条数：" + pageSize);
		log.debug("当前页数：" + pageNo);

		// Missing paging parameters default to 10 rows on page 1; a non-numeric value makes
		// parseInt below throw NumberFormatException.
		if (OkConvertUtils.isEmpty(pageSize)) {
			pageSize = 10;
		}
		if (OkConvertUtils.isEmpty(pageNo)) {
			pageNo = 1;
		}
		int sz = Integer.parseInt(pageSize.toString());
		int no = Integer.parseInt(pageNo.toString());


		Object dictName = params.get("dictname");
		Object dictCode = params.get("dictcode");
		JimuReportDict reportDict = new JimuReportDict();
		// Only non-empty filters are set, so an absent dictname or dictcode leaves that field
		// unset on the query entity.
		if(OkConvertUtils.isNotEmpty(dictName)){
			reportDict.setDictName(dictName.toString());
		}
		if(OkConvertUtils.isNotEmpty(dictCode)){
			reportDict.setDictCode(dictCode.toString());
		}
		// When a username is available, results are limited to dictionaries created by that user.
		String username = jimuTokenClient.getUsername();
		if(OkConvertUtils.isNotEmpty(username)){
			reportDict.setCreateBy(username);
		}
		// Example: pageNo 2 and pageSize 10 ask the service for the second page of ten matching
		// entries.
		JmPage jmPage = dictService.queryPageList(reportDict,no,sz);
		List<JimuReportDict> list = jmPage.getRecords();
		List<Map<String,Object>> newList = new ArrayList<>();
		// Each entity becomes a map whose lowercase keys serve as the data set's field names, and
		// setRecords below replaces the entity list with these maps.
		for (JimuReportDict l : list) {
			Map data = new HashMap(5);
			data.put("dictcode",l.getDictCode());
			data.put("dictname",l.getDictName());
			data.put("description",l.getDescription());
			data.put("createby",l.getCreateBy());
			data.put("createtime",l.getCreateTime());
			newList.add(data);
			data = null;
		}
		jmPage.setRecords(newList);
		return jmPage;
	}
}
