/*
 * Base for card-view queries: subclasses implement queryCardList and build on two helpers.
 * buildCardList turns grouped counts into cards, giving each group value a title from a dictionary
 * whose source depends on the group field's widget type and dictionary settings. buildSuperQuery
 * makes a single-condition query for one group value. The injected services are shared by all
 * subclasses.
 */
package org.jeecg.modules.online.desform.datafactory.inter.service.base;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformCardViewService;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformFieldOptions;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;
import org.springframework.util.CollectionUtils;

/**
 * Description: 卡片视图数据查询基础实现
 */
@Slf4j
public abstract class AbstractCardViewService implements IDesformCardViewService {

	/**
	 * Set once in the constructor; buildCardList reads group titles through listViewService,
	 * viewDao and sysBaseApi.
	 */
	protected final IDesignFormService designFormService;
	protected final IDesignFormListViewService listViewService;
	protected final IDesformViewDao viewDao;

	protected final ISysBaseAPI sysBaseApi;

	public AbstractCardViewService(IDesignFormService designFormService,
								   IDesignFormListViewService listViewService,
								   IDesformViewDao viewDao,
								   ISysBaseAPI sysBaseApi) {
		this.designFormService = designFormService;
		this.listViewService = listViewService;
		this.viewDao = viewDao;
		this.sysBaseApi = sysBaseApi;
	}

	@Override
	public abstract List<CardData> queryCardList(String designFormCode, String viewCode, DesformCardExtendParam param) throws UnsupportedEncodingException;

	/**
	 * Makes one card per DictCount, in list order, with its count, value and matched title;
	 * returns null for a null or empty list, so callers must handle null.
	 */
	protected List<CardData> buildCardList(List<DictCount> list, FieldOption groupOpt) {
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}
		String dictTable = groupOpt.getDictTable();
		String dictText = groupOpt.getDictText();
		String dictCode = groupOpt.getDictCode();

		// All group values are gathered first because table-dictionary lookups take the whole list
		// at once.
		List<String> codeList = list.stream().map(DictModel::getValue).collect(Collectors.toList());
		List<DictModel> codeTextList = null;
		// The widget type picks the dictionary source; the table-based branches query only when
		// dictTable, dictCode and dictText are all set.
		if (WidgetTypes.LINK_RECORD.getType().equals(groupOpt.getType())) {
			// 关联记录特殊获取DictModel方法
			codeTextList = viewDao.queryTableAsDict(groupOpt, null, null);
		}
		else if (WidgetTypes.SWITCH.getType().equals(groupOpt.getType())) {
			// 开关特殊获取DictModel方法
			codeTextList = DesformFieldOptions.getSwitchDictModels(groupOpt);
		}
		else if(WidgetTypes.TABLE_DICT.getType().equals(groupOpt.getType())){
			if(oConvertUtils.isNotEmpty(dictTable)&&oConvertUtils.isNotEmpty(dictCode)&&oConvertUtils.isNotEmpty(dictText)){
				if("database".equals(groupOpt.getQueryScope())){
					codeTextList = listViewService.queryTableDictDataBySqlInjection(dictTable, dictText, dictCode,codeList,dictText,"desc");
				}
				else {
					String dataRuleParams = "";
					if (!CollectionUtils.isEmpty(codeList)) {
						dataRuleParams = String.join(",",codeList);
					}
				}
			}
		}
		else{
			// Other widgets fall back in order: a full table setting queries that table, a
			// dictionary code alone reads system dictionary items, otherwise the field's static
			// options are used.
			if(oConvertUtils.isNotEmpty(dictTable)&&oConvertUtils.isNotEmpty(dictCode)&&oConvertUtils.isNotEmpty(dictText)){
				codeTextList = listViewService.queryTableDictDataBySqlInjection(dictTable, dictText, dictCode,codeList,dictText,"desc");
			}else if(oConvertUtils.isNotEmpty(dictCode)){
				codeTextList = sysBaseApi.getDictItems(dictCode);
			}else{
				codeTextList = DesformFieldOptions.getStaticOptionModels(groupOpt);
			}
		}
		// No branch produced a dictionary, and the message depends on the group values: one group
		// with a blank value gives the empty-group-field tip, while values like "1","2" give the
		// configuration error.
		if (codeTextList == null) {
			// 分组字段有问题，提示
			if (CollectionUtils.isEmpty(codeList)){
				throw new JeecgBootBizTipException("无数据，请添加数据后查询！");
			} else if (codeList.size() == 1 && oConvertUtils.isEmpty(codeList.get(0))){
				throw new JeecgBootBizTipException("分组字段无数据，请添加数据后查询！");
			} else {
				throw new JeecgBootBizTipException("获取字典数据异常,请检查配置");
			}
		}
		List<CardData> result = new ArrayList<>();
		for (DictCount dc : list) {
			final CardData cardData = new CardData();
			cardData.setCount(dc.getCount());
			cardData.setValue(dc.getValue());
			// A linear search for each group; a value with no matching entry leaves the card
			// untitled, but the card is still added with its count.
			for (DictModel dictModel : codeTextList) {
				if (dictModel.getValue().equals(dc.getValue())){
					cardData.setTitle(dictModel.getText());
					break;
				}
			}
			result.add(cardData);
		}
		return result;
	}

	/**
	 * Builds a one-item AND query on field code, always typed as an INPUT widget: ("status","1")
	 * yields EQ 1, while ("status","") yields an EMPTY rule rather than equality with an empty
	 * string.
	 */
	protected DesformSuperQuery buildSuperQuery(String code, String val) {
		final DesformSuperQuery superQuery = new DesformSuperQuery();
		superQuery.setMatchType(MatchTypeEnum.AND);
		QueryRuleEnum rule = QueryRuleEnum.EQ;
		if (oConvertUtils.isEmpty(val)){
			rule = QueryRuleEnum.EMPTY;
		}
		final SuperQueryItem superQueryItem = new SuperQueryItem(WidgetTypes.INPUT.getType(), code, val, rule);
		superQuery.add(superQueryItem);
		return superQuery;
	}
}
