/*
 * Declares the system services other parts call through one interface, extending CommonAPI and
 * grouped as users, departments, roles, dictionaries, areas, messages, logs and member activity.
 * Results come back as JSONObject, DictModel, plain id or name lists and small model classes
 * rather than entity types. Several look-ups exist in pairs that differ only in the key they take
 * (id or username, array or single value, with or without a page number).
 */
package org.jeecg.common.system.api;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.common.api.CommonAPI;
import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.api.dto.LogApiDTO;
import org.jeecg.common.api.dto.OnlineAuthDTO;
import org.jeecg.common.api.dto.message.BusTemplateMessageDTO;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.dto.message.TemplateMessageDTO;
import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.constant.enums.EmailTemplateEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysAreaModel;
import org.jeecg.common.system.vo.SysCollectModel;
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.common.system.vo.SysLikeModel;
import org.jeecg.common.system.vo.UserAccountInfo;

/**
 * The system API the parts call: users, departments, roles, dictionaries, messages and logs.
 * Lists of users hand out {@link LoginUser}s (a {@link UserAccountInfo}); the methods whose
 * callers read them as either type return a plain {@code List}.
 */
public interface ISysBaseAPI extends CommonAPI {

    // ---- users
    LoginUser getUserById(String id);

    /**
     * Same LoginUser type as getUserById, looked up by username.
     */
    LoginUser getUserByName(String username);

    JSONObject queryUserById(String id);

    /**
     * Takes the ids as an array and gives back the raw List described above, unlike
     * queryUsersByIds, which takes all ids in one String.
     */
    List queryAllUserByIds(String[] userIds);

    List<UserAccountInfo> queryUserByNames(String[] usernames);

    /**
     * All ids arrive in a single String; splitting them is left to the implementation.
     */
    List<JSONObject> queryUsersByIds(String ids);

    List<JSONObject> queryUsersByUsernames(String usernames);

    List<LoginUser> queryUsersByRealName(String realname);

    /**
     * Answers one JSONObject for the requested page, not a list.
     */
    JSONObject queryAllUser(String userIds, Integer pageNo, Integer pageSize);

    /**
     * Takes the super query and its match type as plain texts; departments (236) and roles (273)
     * have the same pair of parameters.
     */
    List<JSONObject> queryUserBySuperQuery(String superQuery, String matchType);

    /**
     * The tenant id is a String here, while IPayBaseApi takes tenant ids as Integer.
     */
    List<String> selectUserIdByTenantId(String tenantId);

    JSONObject getThirdUser(String userId, String thirdType);

    // ---- departments
    List<String> getDepartIdsByUsername(String username);

    List<String> getDepartIdsByUserId(String userId);

    String getDepartIdsByOrgCode(String orgCode);

    /**
     * A Set, so each parent department id appears at most once.
     */
    Set<String> getDepartParentIdsByUsername(String username);

    Set<String> getDepartParentIdsByDepIds(Set<String> depIds);

    /**
     * Gives a DictModel rather than a bare id.
     */
    DictModel getParentDepartId(String departId);

    List<JSONObject> queryDepartsByIds(String ids);

    List<JSONObject> queryDepartsByOrgcodes(String orgCodes);

    List<JSONObject> queryDeptBySuperQuery(String superQuery, String matchType);

    SysDepartModel selectAllById(String id);

    SysDepartModel selectAllByDepartCode(String departCode);

    List<SysDepartModel> getAllSysDepart();

    List<String> getDeptHeadByDepId(String deptId);

    List<String> queryUserIdsByDeptIds(List<String> deptIds);

    /**
     * Raw List, like queryAllUserByIds, since callers read the elements as either user type.
     */
    List queryUserAccountsByDeptIds(List<String> deptIds);

    List<String> getUserAccountsByDepCode(String orgCode);

    List<String> getUsersByDepart(String departId);

    List<String> queryUserIdsByPositionIds(List<String> positionIds);

    List<String> queryUsernameByDepartPositIds(List<String> departPositionIds);

    // ---- roles
    List<String> getRolesByUsername(String username);

    List<String> getRolesByUserId(String userId);

    List<String> getRoleIdsByUsername(String username);

    String getRoleCodeById(String id);

    List<String> getUserNamesByRoleCode(String roleCode);

    List<String> getUserNamesByDepartCodeAndRoleCode(String departCode, String roleCode);

    List<String> queryUserIdsByRoleds(List<String> roleIds);

    List<JSONObject> queryRoleBySuperQuery(String superQuery, String matchType);

    List<DictModel> queryRoleDictByCode(String roleCodes);

    List<JSONObject> queryAllRole(String[] roleIds);

    boolean hasOnlineAuth(OnlineAuthDTO onlineAuthDTO);

    // ---- dictionaries
    List<DictModel> getDictItems(String dictCode);

    /**
     * One look-up for several dictionary codes, answered as a map from String keys to item lists.
     */
    Map<String, List<DictModel>> getManyDictItems(List<String> dictCodeList);

    List<DictModel> queryDictItemsByCode(String code);

    String translateDict(String code, String key);

    /**
     * Table dictionaries are named by three texts: table, text column and code column; the methods
     * below take the same three.
     */
    String translateDictFromTable(String table, String text, String code, String key);

    List<String> loadDictItem(String dictCode, String keys);

    List<DictModel> loadDictItemByKeyword(String dictCode, String keyword, Integer pageSize);

    /**
     * Same as the three-argument overload, with a page number added.
     */
    List<DictModel> loadDictItemByKeyword(String dictCode, String keyword, Integer pageNo, Integer pageSize);

    List<DictModel> queryTableDictItemsByCode(String table, String text, String code);

    /**
     * Adds a filter given as SQL text to the table, text and code triple.
     */
    List<DictModel> queryFilterTableDictInfo(String table, String text, String code, String filterSql);

    List<String> queryTableDictByKeys(String table, String text, String code, String[] keys);

    List<String> loadCategoryDictItem(String ids);

    /**
     * The boolean delNotExist changes how names without a match are handled.
     */
    List<String> loadCategoryDictItemByNames(String names, boolean delNotExist);

    Map<String, String> copyLowAppDict(String originalAppId, String appId, String tenantId);

    // ---- areas
    SysAreaModel getArea(String code);

    SysAreaModel getAreaByName(String parentCode, String name);

    // ---- messages
    void sendSysAnnouncement(MessageDTO message);

    void sendTemplateMessage(MessageDTO message);

    void sendTemplateAnnouncement(TemplateMessageDTO message);

    void sendBusTemplateAnnouncement(BusTemplateMessageDTO message);

    void sendEmailMsg(String email, String title, String content);

    /** Sends a mail whose body is the template's text filled with the params. */
    void sendHtmlTemplateEmail(String email, String title, EmailTemplateEnum emailTemplateEnum, JSONObject params);

    void sendSmsMsg(String phone, JSONObject param, DySmsEnum template);

    /**
     * Overload for several users at once; the next one takes a single user id.
     */
    void sendWebSocketMsg(String[] userIds, String cmd);

    void sendWebSocketMsg(String userId, String cmd);

    // ---- logs and flows
    void saveDataLog(DataLogDTO dataLog);

    void saveApiLog(LogApiDTO logApi);

    /**
     * Returns a plain Object, so callers must cast the flow's result themselves.
     */
    Object runAiragFlow(AiragFlowDTO airagFlowDTO);

    // ---- members: follows, likes, collections, favourites, comments, points and money
    List<LoginUser> queryListFollowUser(String userId);

    List<LoginUser> queryListMutualFollowUser(String userId);

    Integer countUserFans(String userId);

    Integer countMomentNotView(String userId);

    Integer countComment(String objectType, String objectId);

    SysLikeModel getUserLike(String userId, String type, String objectId);

    /**
     * Likes are keyed by user, type and object id; getUserLike reads the record this adds and
     * delUserLike removes.
     */
    void addUserLike(String userId, String type, String objectId);

    void delUserLike(String userId, String type, String objectId);

    SysCollectModel getUserCollect(String userId, String type, String objectId);

    /**
     * Collections use the same user, type and object id key as likes.
     */
    void addUserCollect(String userId, String type, String objectId);

    void delUserCollect(String userId, String type, String objectId);

    Boolean addFavorite(String userId, String objectType, String objectId, String title, String image);

    /**
     * Unlike likes and collections, a favourite is removed by its own record id together with the
     * user id.
     */
    Boolean deleteFavorite(String id, String userId);

    void saveUserPoint(String userId, Integer points, Integer flag, Integer type, String remark);

    /**
     * Takes two BigDecimal amounts plus an Integer flag and type, and a time for the record.
     */
    void addFeeRecord(String userId, BigDecimal money, BigDecimal realMoney, Integer flag, Integer type, String remark, Date happenTime);

    /**
     * Recorded against a company id rather than a user.
     */
    void addFinanceItem(String companyId, String itemCode, Integer flag, BigDecimal money, String remark, Date happenTime);
}
