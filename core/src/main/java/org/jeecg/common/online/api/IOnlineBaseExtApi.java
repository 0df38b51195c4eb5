package org.jeecg.common.online.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;

/**
 * What the form designer asks of the online forms and reports: saving, reading and deleting an
 * online form's data, and reading a report's rows as dictionary items. The online forms module is
 * not part of this code base, so nothing implements it yet; the designer's callers take it lazily.
 */
public interface IOnlineBaseExtApi {

    /** Adds a row to the online form {@code code}; answers the new row's id (or a JSON result). */
    String cgformPostCrazyForm(String code, JSONObject data);

    /** Updates the row {@code data.id} of the online form {@code code}; answers as the add does. */
    String cgformPutCrazyForm(String code, JSONObject data);

    /** Deletes the rows {@code dataIds} (comma separated) of the online form {@code code}. */
    String cgformDeleteDataByCode(String code, String dataIds);

    /** The whole row {@code dataId} of the online table {@code tableName}, sub-tables included. */
    JSONObject cgformQueryAllDataByTableName(String tableName, String dataId);

    /** The report {@code code}'s rows as items (text from {@code dictText}, value from {@code dictCode}), limited to {@code dataList} when given. */
    List<DictModel> cgreportGetDataPackage(String code, String dictText, String dictCode, String dataList);
}
