package org.jeecg.modules.online.desform.service.oa;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.oa.OaLeaveModel;
import org.jeecg.modules.online.desform.vo.oa.OaLeaveModelCfg;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The OA sign-in side of the form designer: the leave records of users and the form records
 * made from online form records, as the base API calls them.
 */
public interface OaSignService {

    /** The leave records of the users (comma list) in the time range, with the given business status. */
    List<OaLeaveModel> queryOaLeaveModels(String usernames, String rangeBeginTime, String rangeEndTime, String bizStatus);

    /** Where a leave form's design keeps the leave sub-table and its widgets. */
    OaLeaveModelCfg getOaLeaveModelCfg(String desformCode);

    /** Online form record id to form designer record id, for the given online form. */
    Map<String, String> mapDesformDataIds(String cgformCode, Collection<String> onlineDataIds);

    /** writes the leave patches of a record's sign-patch widgets */
    boolean applyOaSignPatches(List<JSONObject> oaSignPatchSelectWidgets, DesignFormData designFormData);

    /** removes the leave patches of a deleted record's sign-patch widgets */
    boolean removeOaSignPatches(List<JSONObject> oaSignPatchSelectWidgets, DesignFormData designFormData);
}
