package org.jeecg.common.lowapp.api;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;

/**
 * What the low-code app module offers other modules: a user's record scope and field rights on
 * an app's form, and the app menu of a form.
 */
public interface ILowAppBaseApi {

    LowAppFormAuthRecordModel getLowAppReadAuth(String userId, String appId, String designFormCode, String authType);

    List<JSONObject> getLowAppFormFieldAllAuth(String userId, String appId, String designFormCode);

    JSONObject getLowAppMenuByDesformIdOrCode(String lowAppId, String desformId, String desformCode);
}
