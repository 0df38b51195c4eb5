/*
 * Loads all non-deleted records from the MongoDB collection named by the widget's sourceCode into
 * dictList, with the record id as value, the title field as text, and the whole document kept on
 * each entry. In single mode it also records which link-field widgets read which field of the
 * linked record, and adds those fields to the projection. getValue2 maps comma-separated titles to
 * ids, getDisplayText maps stored ids back to titles, and resolveField serves LinkFieldConverter
 * by returning a field of the record whose title matches. In single mode more than one match
 * throws JeecgBootException.
 */
package org.jeecg.modules.online.desform.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 表单设计器 - 关联记录字段导入转换器
 *
 **/
public class LinkRecordConverter extends ListDictConverter {
	private static final Logger logger = LoggerFactory.getLogger(LinkRecordConverter.class);
	/**
	 * True when showMode is "many"; when false, a second match for one import value is an error.
	 */
	private boolean showMany;
	/**
	 * Maps a link-field widget's model to the field it shows from the linked record.
	 */
	private Map<String, String> linkFieldMap;

	public LinkRecordConverter(DesformWidget widget, List<DesformWidget> all) {
		linkFieldMap = new HashMap<>();
		model = widget.getKey();
		DesformOptions options = widget.getOptions();
		String tableName = options.getSourceCode();
		List<String> fields = new ArrayList<>();
		// In "many" mode linkFieldMap stays empty, so resolveField returns null for every link
		// field.
		if ("many".equals(options.getShowMode())) {
			showMany = true;
		} else {
			showMany = false;
			for (DesformWidget item : all) {
				if (WidgetTypes.LINK_FIELD == item.getType()) {
					DesformOptions it = item.getOptions();
					if ("save".equals(it.getSaveType())) {
						String linkRecordKey = it.getLinkRecordKey();
						if (widget.getKey().equals(linkRecordKey)) {
							String showField = it.getShowField();
							fields.add(showField);
							linkFieldMap.put(item.getModel(), showField);
						}
					}
				}
			}
		}
		// The title field is always projected because it becomes each entry's text.
		String titleField = options.getTitleField();
		fields.add(titleField);
		MongoTemplate mongoDb = SpringContextUtils.getBean(MongoTemplate.class);
		// Only documents whose del_flag equals NOT_DELETED are loaded.
		Criteria c = new Criteria("del_flag").is(DesformConstant.NOT_DELETED);
		Query query = new Query(c);
		String[] _fields = new String[fields.size()];
		// Restricts the loaded fields to the collected ones; MongoDB still returns _id unless it
		// is excluded, and that id becomes the entry value.
		query.fields().include(fields.toArray(_fields));
		List<JSONObject> datas = (List<JSONObject>) mongoDb.find(query, JSONObject.class, tableName);
		// With no documents dictList is left as it was, so the lookups below return empty results
		// or the input.
		if (datas != null && datas.size() > 0) {
			List<DictModel> dictModels = new ArrayList<>();
			for (JSONObject item : datas) {
				String id = item.getString("_id");
				DictModel dictModel = new DictModel(id, item.getString(titleField));
				dictModel.setJsonObject(item);
				dictModels.add(dictModel);
			}
			this.dictList = dictModels;
		}
	}

	/**
	 * refVal holds titles separated by commas; the first title that matches an entry carrying a
	 * document returns that document's value for the mapped field.
	 */
	public Object resolveField(String linkField, String refVal) {
		String key = linkFieldMap.get(linkField);
		if (key == null) {
			return null;
		}
		if (oConvertUtils.isNotEmpty(refVal) && dictList != null) {
			String[] fields = refVal.split(",");
			for (String field : fields) {
				// Empty pieces, as in "a,,b", are skipped.
				if (oConvertUtils.isEmpty(field)) {
					continue;
				}
				for (DictModel dictModel : dictList) {
					if (dictModel != null) {
						String text = dictModel.getText();
						if (text != null && text.equals(field)) {
							JSONObject jsonObject = dictModel.getJsonObject();
							if (jsonObject == null) {
								continue;
							}
							return jsonObject.get(key);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Unlike valuesFromText, this matches the pieces against ids and collects the matching ids
	 * themselves, so it checks which ids exist.
	 */
	@Override
	public Object resolveValue(String unresolvedVal) {
		List<String> list = new ArrayList<>();
		if (oConvertUtils.isNotEmpty(unresolvedVal) && dictList != null) {
			String[] fields = unresolvedVal.split(",");
			for (String field : fields) {
				if (oConvertUtils.isEmpty(field)) {
					continue;
				}
				for (DictModel dictModel : dictList) {
					if (dictModel != null) {
						String text = dictModel.getValue();
						if (text != null && text.equals(field)) {
							list.add(text);
							if (!showMany) {
								// Every match is counted, so two matched pieces, or one piece
								// matching two entries, trip the single-mode check.
								if (list.size() > 1) {
									logger.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", unresolvedVal);
									throw new JeecgBootException("匹配到多条数据，添加关联失败");
								}
							}
						}
					}

				}
			}
		}
		return list;
	}

	public String textFromValues(String val) {
		if (oConvertUtils.isEmpty(val)) {
			return val;
		}
		List<String> list = new ArrayList<String>();
		JSONArray array = null;
		try {
			// The stored value is expected as a JSON array such as ["id1","id2"]; text without "["
			// that fails to parse, such as id1,id2, is split on commas instead.
			array = JSON.parseArray(val);
		} catch (Exception e) {
			logger.warn("关联记录转化报错：" + e.getMessage());
			String val_str = val.toString();
			logger.info("val Str: {}",val_str);
			if (!val_str.contains("[")) {
				String[] val_split = val_str.split(",");
				array = (JSONArray)JSONArray.toJSON(val_split);
			}
		}
		for (int i = 0; i < array.size(); i++) {
			String text2 = array.getString(i);
			// Each id goes through the inherited lookup, so an id with no matching record shows as
			// the id itself.
			Object dictTxt = super.getDisplayText(text2);
			if (dictTxt != null) {
				list.add(dictTxt.toString());
			}
		}
		return String.join(",", list);
	}

	public List<String> valuesFromText(String unresolvedVal) {
		List<String> list = new ArrayList<>();
		if (oConvertUtils.isNotEmpty(unresolvedVal) && dictList != null) {
			String[] fields = unresolvedVal.split(",");
			for (String field : fields) {
				if (oConvertUtils.isEmpty(field)) {
					continue;
				}
				for (DictModel dictModel : dictList) {
					if (dictModel != null) {
						String text = dictModel.getText();
						// In single mode "Alice,Bob" with both titles found adds two ids and
						// throws on the second; two records sharing a title also throw.
						if (text != null && text.equals(field)) {
							list.add(dictModel.getValue());
							if (!showMany) {
								if (list.size() > 1) {
									logger.error("单选的关联记录组件导入时匹配到多条数据，添加关联失败: {}", unresolvedVal);
									throw new JeecgBootException("匹配到多条数据，添加关联失败");
								}
							}
						}
					}

				}
			}
		}
		return list;
	}

	@Override
	public Object getDisplayText(String val) {
		return textFromValues(val);
	}

	@Override
	public Object getValue2(String unresolvedVal) {
		return valuesFromText(unresolvedVal);
	}
}
