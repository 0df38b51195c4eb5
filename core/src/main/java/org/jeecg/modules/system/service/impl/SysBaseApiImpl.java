/*
 * Answers the system API with direct SQL through JdbcTemplate. Most user lookups go through
 * users(), which appends a condition to USER_SQL, widens "in (?)" to one placeholder per value,
 * and fills each user's org id and role codes; comma-separated inputs pass through split(). A
 * dictionary code resolves as a table spec, then as an @EnumDict enum scanned once into enumDicts,
 * then as sys_dict_item rows. Messages become a notice plus one unread row per receiver, a mail
 * through the optional mail sender, or a Redis push. Table and column names from callers pass
 * name() before they enter SQL.
 */
package org.jeecg.modules.system.service.impl;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.api.dto.LogApiDTO;
import org.jeecg.common.api.dto.OnlineAuthDTO;
import org.jeecg.common.api.dto.message.BusTemplateMessageDTO;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.dto.message.TemplateMessageDTO;
import org.jeecg.common.base.BaseMap;
import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.constant.enums.EmailTemplateEnum;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.modules.redis.client.JeecgRedisClient;
import org.jeecg.common.system.annotation.EnumDict;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysAreaModel;
import org.jeecg.common.system.vo.SysCollectModel;
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.common.system.vo.SysLikeModel;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.DySmsHelper;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * The program's system API: users, departments, roles, dictionaries, areas, messages and logs,
 * read from and written to the sys_* tables of sql/core_system.sql.
 */
@Slf4j
@Service
public class SysBaseApiImpl implements ISysBaseAPI {

    /**
     * Allowed shape of a caller-given table or column name, matched against the trimmed name:
     * "sys_user" passes, while "sys_user u" and "a.b" do not.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]+");
    /**
     * Base of every users() query: users whose del_flag is not 0 are left out, and the helper's
     * condition is appended after the trailing "and ", so it must be a complete boolean
     * expression.
     */
    private static final String USER_SQL = "select * from sys_user where del_flag = 0 and ";

    private final JdbcTemplate jdbc;
    /**
     * Looked up at each send, so the service starts without a mail sender and sendEmailMsg can
     * skip mail when none exists.
     */
    private final ObjectProvider<JavaMailSender> mailSender;
    /** The dictionaries of the enums marked @EnumDict, by code (read at the first look-up). */
    private Map<String, List<DictModel>> enumDicts;

    public SysBaseApiImpl(JdbcTemplate jdbc, ObjectProvider<JavaMailSender> mailSender) {
        this.jdbc = jdbc;
        this.mailSender = mailSender;
    }

    // ------------------------------------------------------------------ users

    @Override
    public LoginUser getUserById(String id) {
        // First matching not-deleted user, or null; a deleted user is never found here.
        return first(users("id in (?)", id));
    }

    @Override
    public LoginUser getUserByName(String username) {
        return first(users("username in (?)", username));
    }

    @Override
    public SysUserCacheInfo getCacheUser(String username) {
        LoginUser user = getUserByName(username);
        if (user == null) {
            return null;
        }
        SysUserCacheInfo info = new SysUserCacheInfo();
        info.setSysUserCode(user.getUsername());
        info.setSysUserName(user.getRealname());
        info.setSysOrgCode(user.getOrgCode());
        info.setSysOrgId(user.getOrgId());
        // The multi-org codes come from the user's department links rather than the user's own
        // org_code, so a user linked to two departments gets both codes.
        info.setSysMultiOrgCode(jdbc.queryForList("select d.org_code from sys_depart d join sys_user_depart ud on ud.dep_id = d.id where ud.user_id = ?", String.class, user.getId()));
        return info;
    }

    @Override
    public JSONObject queryUserById(String id) {
        LoginUser user = getUserById(id);
        // Going through toJson drops password and salt from the JSON.
        return user == null ? null : toJson(Collections.singletonList(user)).get(0);
    }

    @Override
    public List queryAllUserByIds(String[] userIds) {
        // A null array becomes an empty one, which users() answers with an empty list without
        // querying; the cast passes the ids as the varargs elements rather than as a single
        // argument.
        return users("id in (?)", userIds == null ? new Object[0] : (Object[]) userIds);
    }

    @Override
    public List<UserAccountInfo> queryUserByNames(String[] usernames) {
        // Copied into a new list only to widen the element type to UserAccountInfo.
        return new ArrayList<>(users("username in (?)", usernames == null ? new Object[0] : (Object[]) usernames));
    }

    @Override
    public List<JSONObject> queryUsersByIds(String ids) {
        // split drops blanks and spaces, so " 1, ,2" looks up ids 1 and 2.
        return toJson(users("id in (?)", split(ids).toArray()));
    }

    @Override
    public List<JSONObject> queryUsersByUsernames(String usernames) {
        return toJson(users("username in (?)", split(usernames).toArray()));
    }

    @Override
    public List<LoginUser> queryUsersByRealName(String realname) {
        // Substring match on the real name: "oa" finds both "Joan" and "Boaz".
        return users("realname like ?", "%" + realname + "%");
    }

    @Override
    public JSONObject queryAllUser(String userIds, Integer pageNo, Integer pageSize) {
        List<String> checked = split(userIds);
        // The always-true "1 = ?" fits the users() helper, so every not-deleted user is loaded
        // before paging.
        List<JSONObject> all = toJson(users("1 = ?", 1));
        // Each user gets checked true when its id is among userIds, false otherwise.
        all.forEach(u -> u.put("checked", checked.contains(u.getString("id"))));
        JSONObject result = new JSONObject();
        // count is the total before paging: 25 users with pageNo 3 and pageSize 10 give count 25
        // and 5 rows in data.
        result.put("count", all.size());
        result.put("data", page(all, pageNo, pageSize));
        return result;
    }

    @Override
    public List<JSONObject> queryUserBySuperQuery(String superQuery, String matchType) {
        return superQuery("sys_user", superQuery, matchType);
    }

    @Override
    public List<String> selectUserIdByTenantId(String tenantId) {
        // rel_tenant_ids is a comma list compared element by element in memory, so tenant "1" does
        // not match a user whose list is "11,12".
        return users("rel_tenant_ids is not null and 1 = ?", 1).stream()
                .filter(u -> split(u.getRelTenantIds()).contains(tenantId)).map(UserAccountInfo::getId).collect(Collectors.toList());
    }

    @Override
    public JSONObject getThirdUser(String userId, String thirdType) {
        // The aliases repeat third_user_uuid and third_user_id as unionId and openId beside the
        // raw columns; only the first matching account is returned, or null.
        List<Map<String, Object>> rows = jdbc.queryForList("select t.*, t.third_user_uuid as unionId, t.third_user_id as openId"
                + " from sys_third_account t where t.sys_user_id = ? and t.third_type = ?", userId, thirdType);
        return rows.isEmpty() ? null : new JSONObject(rows.get(0));
    }

    // ------------------------------------------------------------------ departments

    @Override
    public List<String> getDepartIdsByUsername(String username) {
        return jdbc.queryForList("select ud.dep_id from sys_user_depart ud join sys_user u on u.id = ud.user_id where u.username = ?", String.class, username);
    }

    @Override
    public List<String> getDepartIdsByUserId(String userId) {
        return jdbc.queryForList("select dep_id from sys_user_depart where user_id = ?", String.class, userId);
    }

    @Override
    public String getDepartIdsByOrgCode(String orgCode) {
        // First department with that org code, or null; a null org code matches no row in SQL,
        // which is how users() leaves a null org id for users without one.
        return first(jdbc.queryForList("select id from sys_depart where org_code = ?", String.class, orgCode));
    }

    @Override
    public Set<String> getDepartParentIdsByUsername(String username) {
        // Only the direct parents of the user's departments, one level up.
        return getDepartParentIdsByDepIds(new LinkedHashSet<>(getDepartIdsByUsername(username)));
    }

    @Override
    public Set<String> getDepartParentIdsByDepIds(Set<String> depIds) {
        // Returning early also keeps in() from building an empty "in ()" list.
        if (depIds == null || depIds.isEmpty()) {
            return new LinkedHashSet<>();
        }
        // Top departments (null parent) add nothing; the set collapses parents shared by several
        // departments, keeping first-seen order.
        return new LinkedHashSet<>(jdbc.queryForList(in("select parent_id from sys_depart where parent_id is not null and id in (?)", depIds.size()), String.class, depIds.toArray()));
    }

    @Override
    public DictModel getParentDepartId(String departId) {
        String parentId = first(jdbc.queryForList("select parent_id from sys_depart where id = ? and parent_id is not null", String.class, departId));
        // The department id is the value and its parent id the text; for a top department the text
        // is an empty string instead of null.
        return new DictModel(departId, parentId == null ? "" : parentId);
    }

    @Override
    public List<JSONObject> queryDepartsByIds(String ids) {
        // Raw columns of each match, in the database's order rather than the order of the ids.
        return rows("sys_depart", "id", split(ids));
    }

    @Override
    public List<JSONObject> queryDepartsByOrgcodes(String orgCodes) {
        return rows("sys_depart", "org_code", split(orgCodes));
    }

    @Override
    public List<JSONObject> queryDeptBySuperQuery(String superQuery, String matchType) {
        return superQuery("sys_depart", superQuery, matchType);
    }

    @Override
    public SysDepartModel selectAllById(String id) {
        // departs() orders by depart_order, and the first row is taken, or null.
        return first(departs("id = ?", id));
    }

    @Override
    public SysDepartModel selectAllByDepartCode(String departCode) {
        return first(departs("depart_code = ?", departCode));
    }

    @Override
    public List<SysDepartModel> getAllSysDepart() {
        return departs("1 = ?", 1);
    }

    @Override
    public List<String> getDeptHeadByDepId(String deptId) {
        List<String> depIds = split(deptId);
        // Scans every user with user_identity 2 and keeps those whose depart_ids list shares at
        // least one id with deptId, which may itself be comma-separated.
        return users("user_identity = ?", 2).stream()
                .filter(u -> split(u.getDepartIds()).stream().anyMatch(depIds::contains))
                .map(UserAccountInfo::getUsername).collect(Collectors.toList());
    }

    @Override
    public List<String> queryUserIdsByDeptIds(List<String> deptIds) {
        // A user linked to several of the departments appears once, in first-seen order.
        return distinct(column("select user_id from sys_user_depart where dep_id in (?)", deptIds));
    }

    @Override
    public List queryUserAccountsByDeptIds(List<String> deptIds) {
        // Link rows give the ids, then users() loads the not-deleted users; an empty id list gives
        // an empty result without a user query.
        List<String> ids = queryUserIdsByDeptIds(deptIds);
        return users("id in (?)", ids.toArray());
    }

    @Override
    public List<String> getUserAccountsByDepCode(String orgCode) {
        // Prefix match on org code, so users of departments whose codes extend orgCode count too,
        // e.g. "A01" also matches "A01A05"; distinct drops users reached through several such
        // departments.
        return jdbc.queryForList("select distinct u.username from sys_user u join sys_user_depart ud on ud.user_id = u.id join sys_depart d on d.id = ud.dep_id where u.del_flag = 0 and d.org_code like ?", String.class, orgCode + "%");
    }

    @Override
    public List<String> getUsersByDepart(String departId) {
        return jdbc.queryForList("select u.username from sys_user u join sys_user_depart ud on ud.user_id = u.id where u.del_flag = 0 and ud.dep_id = ?", String.class, departId);
    }

    @Override
    public List<String> queryUserIdsByPositionIds(List<String> positionIds) {
        return distinct(column("select user_id from sys_user_dep_post where position_id in (?)", positionIds));
    }

    @Override
    public List<String> queryUsernameByDepartPositIds(List<String> departPositionIds) {
        // Position ids resolve to user ids first; only usernames of not-deleted users remain.
        List<String> ids = queryUserIdsByPositionIds(departPositionIds);
        return users("id in (?)", ids.toArray()).stream().map(UserAccountInfo::getUsername).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ roles

    @Override
    public List<String> getRolesByUsername(String username) {
        return jdbc.queryForList("select r.role_code from sys_role r join sys_user_role ur on ur.role_id = r.id join sys_user u on u.id = ur.user_id where u.username = ?", String.class, username);
    }

    @Override
    public List<String> getRolesByUserId(String userId) {
        return jdbc.queryForList("select r.role_code from sys_role r join sys_user_role ur on ur.role_id = r.id where ur.user_id = ?", String.class, userId);
    }

    @Override
    public List<String> getRoleIdsByUsername(String username) {
        return jdbc.queryForList("select ur.role_id from sys_user_role ur join sys_user u on u.id = ur.user_id where u.username = ?", String.class, username);
    }

    @Override
    public String getRoleCodeById(String id) {
        return first(jdbc.queryForList("select role_code from sys_role where id = ?", String.class, id));
    }

    @Override
    public List<String> getUserNamesByRoleCode(String roleCode) {
        return jdbc.queryForList("select u.username from sys_user u join sys_user_role ur on ur.user_id = u.id join sys_role r on r.id = ur.role_id where u.del_flag = 0 and r.role_code = ?", String.class, roleCode);
    }

    @Override
    public List<String> getUserNamesByDepartCodeAndRoleCode(String departCode, String roleCode) {
        // distinct collapses the rows that the joins repeat for one user.
        return jdbc.queryForList("select distinct u.username from sys_user u join sys_user_role ur on ur.user_id = u.id join sys_role r on r.id = ur.role_id"
                + " join sys_user_depart ud on ud.user_id = u.id join sys_depart d on d.id = ud.dep_id where u.del_flag = 0 and d.depart_code = ? and r.role_code = ?", String.class, departCode, roleCode);
    }

    @Override
    public List<String> queryUserIdsByRoleds(List<String> roleIds) {
        // An empty list returns before any SQL, since marks(0) would leave "in ()".
        if (roleIds == null || roleIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Each entry is tried both as a role id and as a role code, so the list is bound twice:
        // for [a, b] the arguments are a, b, a, b against "in (?, ?) or ... in (?, ?)".
        String marks = marks(roleIds.size());
        List<Object> args = new ArrayList<>(roleIds);
        args.addAll(roleIds);
        return distinct(jdbc.queryForList("select ur.user_id from sys_user_role ur join sys_role r on r.id = ur.role_id where r.id in (" + marks + ") or r.role_code in (" + marks + ")", String.class, args.toArray()));
    }

    @Override
    public List<JSONObject> queryRoleBySuperQuery(String superQuery, String matchType) {
        return superQuery("sys_role", superQuery, matchType);
    }

    @Override
    public List<DictModel> queryRoleDictByCode(String roleCodes) {
        // Each role becomes a DictModel with the code as value and the name as text; codes with no
        // role are left out.
        return rows("sys_role", "role_code", split(roleCodes)).stream()
                .map(r -> new DictModel(r.getString("role_code"), r.getString("role_name"))).collect(Collectors.toList());
    }

    @Override
    public List<JSONObject> queryAllRole(String[] roleIds) {
        // Every role is returned with checked telling whether its id is among roleIds; a null
        // array marks none.
        List<String> checked = roleIds == null ? Collections.emptyList() : Arrays.asList(roleIds);
        List<JSONObject> roles = jdbc.queryForList("select * from sys_role").stream().map(JSONObject::new).collect(Collectors.toList());
        roles.forEach(r -> r.put("checked", checked.contains(r.getString("id"))));
        return roles;
    }

    @Override
    public boolean hasOnlineAuth(OnlineAuthDTO onlineAuthDTO) {
        // The candidate URLs are the possible URLs plus the form and work-order URLs, skipping
        // nulls.
        List<String> urls = new ArrayList<>();
        if (onlineAuthDTO.getPossibleUrl() != null) {
            urls.addAll(onlineAuthDTO.getPossibleUrl());
        }
        for (String url : new String[]{onlineAuthDTO.getOnlineFormUrl(), onlineAuthDTO.getOnlineWorkOrderUrl()}) {
            if (url != null) {
                urls.add(url);
            }
        }
        // With no URL to compare there is nothing to grant, and the empty placeholder list is
        // avoided.
        if (urls.isEmpty()) {
            return false;
        }
        List<Object> args = new ArrayList<>(urls);
        // The username goes first because its placeholder precedes the URL list in the query.
        args.add(0, onlineAuthDTO.getUsername());
        Integer count = jdbc.queryForObject("select count(*) from sys_permission p join sys_role_permission rp on rp.permission_id = p.id join sys_user_role ur on ur.role_id = rp.role_id"
                + " join sys_user u on u.id = ur.user_id where u.username = ? and p.url in (" + marks(urls.size()) + ")", Integer.class, args.toArray());
        // True when any permission reached through any of the user's roles has one of the URLs.
        return count != null && count > 0;
    }

    // ------------------------------------------------------------------ dictionaries

    @Override
    public List<DictModel> getDictItems(String dictCode) {
        return dictItems(dictCode, false);
    }

    @Override
    public List<DictModel> queryDictItemsByCode(String code) {
        return dictItems(code, false);
    }

    @Override
    public List<DictModel> queryEnableDictItemsByCode(String code) {
        // Only this variant filters on status = 1, and only for sys_dict_item dictionaries; table
        // and enum dictionaries come back whole.
        return dictItems(code, true);
    }

    @Override
    public Map<String, List<DictModel>> getManyDictItems(List<String> dictCodeList) {
        Map<String, List<DictModel>> map = new LinkedHashMap<>();
        // Keys keep the request order; a code listed twice is fetched twice and kept once.
        for (String code : dictCodeList) {
            map.put(code, dictItems(code, false));
        }
        return map;
    }

    @Override
    public String translateDict(String code, String key) {
        // An empty or null key gives null rather than an empty string.
        if (key == null || key.isEmpty()) {
            return null;
        }
        // Keys may be comma-separated; texts are joined in key order and unknown keys leave empty
        // slots, e.g. items {1: Yes, 2: No} and key "1,3" give "Yes,".
        return String.join(",", loadDictItem(code, key));
    }

    @Override
    public String translateDictFromTable(String table, String text, String code, String key) {
        // The key may hold several comma-separated values; only the first text found is returned,
        // or null.
        return first(queryTableDictByKeys(table, text, code, new String[]{key}));
    }

    @Override
    public List<String> loadDictItem(String dictCode, String keys) {
        Map<String, String> texts = new LinkedHashMap<>();
        // For a value listed twice, the first item by sort order wins.
        dictItems(dictCode, false).forEach(d -> texts.putIfAbsent(d.getValue(), d.getText()));
        // The output lines up with the keys one to one.
        return split(keys).stream().map(k -> texts.getOrDefault(k, "")).collect(Collectors.toList());
    }

    @Override
    public List<DictModel> loadDictItemByKeyword(String dictCode, String keyword, Integer pageSize) {
        // This form always asks for the first page.
        return loadDictItemByKeyword(dictCode, keyword, 1, pageSize);
    }

    @Override
    public List<DictModel> loadDictItemByKeyword(String dictCode, String keyword, Integer pageNo, Integer pageSize) {
        // An item matches when its value or text equals one of the comma-separated words, or its
        // text contains the whole keyword; a blank keyword matches everything.
        List<String> words = split(keyword);
        List<DictModel> items = dictItems(dictCode, false).stream()
                .filter(d -> words.isEmpty() || words.contains(d.getValue()) || words.contains(d.getText())
                        || (d.getText() != null && d.getText().contains(keyword)))
                .collect(Collectors.toList());
        // Paging happens after filtering, in memory.
        return page(items, pageNo, pageSize);
    }

    @Override
    public List<DictModel> queryTableDictItemsByCode(String table, String text, String code) {
        return queryFilterTableDictInfo(table, text, code, null);
    }

    /** The filter is the caller's own condition on the table's columns, as given. */
    @Override
    public List<DictModel> queryFilterTableDictInfo(String table, String text, String code, String filterSql) {
        // code and text must pass name() and the table is lowercased; the fixed aliases v and t
        // let one row mapper serve any columns.
        String sql = "select " + name(code) + " as v, " + name(text) + " as t from " + table(table)
                + (filterSql == null || filterSql.trim().isEmpty() ? "" : " where " + filterSql);
        return jdbc.query(sql, (rs, i) -> new DictModel(rs.getString("v"), rs.getString("t")));
    }

    @Override
    public List<String> queryTableDictByKeys(String table, String text, String code, String[] keys) {
        // Each key may itself be a comma list, so {"1,2", "3"} becomes [1, 2, 3].
        List<String> list = keys == null ? Collections.emptyList() : Arrays.stream(keys).flatMap(k -> split(k).stream()).collect(Collectors.toList());
        if (list.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, String> texts = new LinkedHashMap<>();
        jdbc.query(in("select " + name(code) + " as v, " + name(text) + " as t from " + table(table) + " where " + name(code) + " in (?)", list.size()),
                rs -> {
                    // A value found in several rows keeps the text of the last row read.
                    texts.put(rs.getString("v"), rs.getString("t"));
                }, list.toArray());
        // The result follows key order, repeats a repeated key and drops keys with no row, whereas
        // loadDictItem leaves empty strings.
        return list.stream().filter(texts::containsKey).map(texts::get).collect(Collectors.toList());
    }

    @Override
    public List<String> loadCategoryDictItem(String ids) {
        Map<String, String> names = new LinkedHashMap<>();
        rows("sys_category", "id", split(ids)).forEach(r -> names.put(r.getString("id"), r.getString("name")));
        // Ids with no category give an empty string, keeping positions aligned with the input.
        return split(ids).stream().map(id -> names.getOrDefault(id, "")).collect(Collectors.toList());
    }

    @Override
    public List<String> loadCategoryDictItemByNames(String names, boolean delNotExist) {
        Map<String, String> ids = new LinkedHashMap<>();
        // When several categories share a name, the first row read supplies the id.
        rows("sys_category", "name", split(names)).forEach(r -> ids.putIfAbsent(r.getString("name"), r.getString("id")));
        List<String> result = new ArrayList<>();
        // Names without a category pass through unchanged, or are dropped when delNotExist is
        // true.
        for (String name : split(names)) {
            if (ids.containsKey(name)) {
                result.add(ids.get(name));
            } else if (!delNotExist) {
                result.add(name);
            }
        }
        return result;
    }

    @Override
    public Map<String, String> copyLowAppDict(String originalAppId, String appId, String tenantId) {
        Map<String, String> codes = new LinkedHashMap<>();
        // Each dictionary of the source app is copied with a new id and code, and then its items
        // are copied under the new id; the map returned takes old codes to new ones.
        for (Map<String, Object> dict : jdbc.queryForList("select * from sys_dict where low_app_id = ?", originalAppId)) {
            String oldId = (String) dict.get("id");
            String newId = IdWorker.getIdStr();
            // The new code appends the last six characters of the new id, e.g. "sex" with an id
            // ending in 123456 becomes "sex_123456".
            String newCode = dict.get("dict_code") + "_" + newId.substring(newId.length() - 6);
            // A null tenant id is stored as 0; any other must parse as an integer, or
            // Integer.valueOf throws before this insert.
            jdbc.update("insert into sys_dict (id, dict_name, dict_code, description, del_flag, low_app_id, tenant_id, create_time) values (?, ?, ?, ?, 0, ?, ?, ?)",
                    newId, dict.get("dict_name"), newCode, dict.get("description"), appId, tenantId == null ? 0 : Integer.valueOf(tenantId), new Date());
            for (Map<String, Object> item : jdbc.queryForList("select * from sys_dict_item where dict_id = ?", oldId)) {
                jdbc.update("insert into sys_dict_item (id, dict_id, item_text, item_value, description, sort_order, status, create_time) values (?, ?, ?, ?, ?, ?, ?, ?)",
                        IdWorker.getIdStr(), newId, item.get("item_text"), item.get("item_value"), item.get("description"), item.get("sort_order"), item.get("status"), new Date());
            }
            codes.put((String) dict.get("dict_code"), newCode);
        }
        return codes;
    }

    // ------------------------------------------------------------------ areas

    @Override
    public SysAreaModel getArea(String code) {
        // BeanPropertyRowMapper fills SysAreaModel properties from same-named columns; an unknown
        // code gives null.
        return first(jdbc.query("select * from sys_area where code = ?", new BeanPropertyRowMapper<>(SysAreaModel.class), code));
    }

    @Override
    public SysAreaModel getAreaByName(String parentCode, String name) {
        BeanPropertyRowMapper<SysAreaModel> mapper = new BeanPropertyRowMapper<>(SysAreaModel.class);
        // A null parent needs "is null", because "parent = ?" bound to null matches no row; this
        // is how top-level areas are found by name.
        return first(parentCode == null
                ? jdbc.query("select * from sys_area where parent is null and name = ?", mapper, name)
                : jdbc.query("select * from sys_area where parent = ? and name = ?", mapper, parentCode, name));
    }

    // ------------------------------------------------------------------ messages

    @Override
    public void sendSysAnnouncement(MessageDTO message) {
        // Without a category the notice gets category "2"; toAll counts only when exactly true, so
        // null means the listed users only.
        announce(message.getFromUser(), message.getToUser(), Boolean.TRUE.equals(message.getToAll()), message.getTitle(), message.getContent(),
                message.getCategory() == null ? "2" : message.getCategory(), null, null);
    }

    @Override
    public void sendTemplateMessage(MessageDTO message) {
        String content = message.getContent();
        String title = message.getTitle();
        if (message.getTemplateCode() != null) {
            // A known template replaces the content with its rendered text, and its name becomes
            // the title only when the message has none; an unknown code keeps the message's own
            // content.
            Map<String, Object> template = template(message.getTemplateCode());
            if (template != null) {
                content = render((String) template.get("template_content"), message.getData());
                title = title == null ? (String) template.get("template_name") : title;
            }
        }
        // Email messages create no notice: each name maps to that user's email when the user
        // exists and has one, otherwise the name itself is used as the address.
        if ("email".equals(message.getType())) {
            for (String to : split(message.getToUser())) {
                LoginUser user = getUserByName(to);
                sendEmailMsg(user != null && user.getEmail() != null ? user.getEmail() : to, title, content);
            }
            return;
        }
        announce(message.getFromUser(), message.getToUser(), Boolean.TRUE.equals(message.getToAll()), title, content, "2", null, null);
    }

    @Override
    public void sendTemplateAnnouncement(TemplateMessageDTO message) {
        sendBusTemplate(message, null, null);
    }

    @Override
    public void sendBusTemplateAnnouncement(BusTemplateMessageDTO message) {
        // The business type and id are stored on the notice; the plain variant stores nulls.
        sendBusTemplate(message, message.getBusType(), message.getBusId());
    }

    @Override
    public void sendEmailMsg(String email, String title, String content) {
        // getIfAvailable gives null when no JavaMailSender bean exists, and the mail is skipped
        // with a warning instead of failing the caller.
        JavaMailSender sender = mailSender.getIfAvailable();
        if (sender == null) {
            log.warn("No mail server is set (spring.mail.host): mail to {} not sent: {}", email, title);
            return;
        }
        SimpleMailMessage mail = new SimpleMailMessage();
        mail.setTo(email);
        mail.setSubject(title);
        mail.setText(content);
        sender.send(mail);
    }

    @Override
    public void sendHtmlTemplateEmail(String email, String title, EmailTemplateEnum emailTemplateEnum, JSONObject params) {
        // A missing template sends an empty body; the rendered text goes out through sendEmailMsg
        // as a plain SimpleMailMessage.
        Map<String, Object> template = template(emailTemplateEnum.getCode());
        sendEmailMsg(email, title, template == null ? "" : render((String) template.get("template_content"), params));
    }

    @Override
    public void sendSmsMsg(String phone, JSONObject param, DySmsEnum template) {
        try {
            DySmsHelper.sendSms(phone, param, template);
        } catch (ClientException e) {
            // The checked ClientException is rethrown unchecked, keeping it as the cause.
            throw new JeecgBootException("短信发送失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void sendWebSocketMsg(String[] userIds, String cmd) {
        // One Redis message per user id.
        for (String userId : userIds) {
            sendWebSocketMsg(userId, cmd);
        }
    }

    // --- users' message socket (015_modules SocketHandler, bean "socketHandler")
    @Autowired
    @Lazy
    private JeecgRedisClient jeecgRedisClient;

    /** Pushes {"cmd": cmd} to the user's message socket, through Redis to every server instance. */
    @Override
    public void sendWebSocketMsg(String userId, String cmd) {
        // The @Lazy client is resolved at the first push; the command is wrapped as a JSON string,
        // e.g. cmd "x" becomes {"cmd":"x"}.
        BaseMap message = new BaseMap();
        message.put("userId", userId);
        message.put("message", new JSONObject().fluentPut("cmd", cmd).toJSONString());
        jeecgRedisClient.sendMessage("socketHandler", message);
    }
    // ---

    // ------------------------------------------------------------------ logs and flows

    @Override
    public void saveDataLog(DataLogDTO dataLog) {
        // The version is the count of earlier log rows for the same table and data id plus one:
        // two earlier rows give version 3.
        Integer version = jdbc.queryForObject("select count(*) from sys_data_log where data_table = ? and data_id = ?", Integer.class, dataLog.getTableName(), dataLog.getDataId());
        jdbc.update("insert into sys_data_log (id, data_table, data_id, data_content, data_version, type, create_by, create_name, create_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                IdWorker.getIdStr(), dataLog.getTableName(), dataLog.getDataId(), dataLog.getContent(), version + 1, dataLog.getType(), dataLog.getCreateBy(), dataLog.getCreateName(), new Date());
    }

    @Override
    public void saveApiLog(LogApiDTO logApi) {
        jdbc.update("insert into sys_api_log (id, api_code, api_name, api_url, req_method, req_type, req_header, req_body, req_time, res_code, res_body, res_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                IdWorker.getIdStr(), logApi.getApiCode(), logApi.getApiName(), logApi.getApiUrl(), logApi.getReqMethod(), logApi.getReqType(), logApi.getReqHeader(),
                logApi.getReqBody(), logApi.getReqTime(), logApi.getResCode(), logApi.getResBody(), logApi.getResTime());
    }

    /** No AI flow engine is part of the program: a flow cannot be run. */
    @Override
    public Object runAiragFlow(AiragFlowDTO airagFlowDTO) {
        throw new JeecgBootException("No AI flow engine is available to run flow " + airagFlowDTO.getFlowId());
    }

    // ------------------------------------------------------------------ members

    @Override
    public List<LoginUser> queryListFollowUser(String userId) {
        // The subquery holds no "in (?)", so users() leaves it as written and binds userId once.
        return users("id in (select follow_user_id from sys_user_follow where user_id = ?)", userId);
    }

    @Override
    public List<LoginUser> queryListMutualFollowUser(String userId) {
        // The self-join keeps only followed users who follow back.
        return users("id in (select f.follow_user_id from sys_user_follow f join sys_user_follow b on b.user_id = f.follow_user_id and b.follow_user_id = f.user_id where f.user_id = ?)", userId);
    }

    @Override
    public Integer countUserFans(String userId) {
        // Fans are the rows in which the user is the one followed.
        return jdbc.queryForObject("select count(*) from sys_user_follow where follow_user_id = ?", Integer.class, userId);
    }

    /** The moments are notices of category "moment" sent to the user and not yet read. */
    @Override
    public Integer countMomentNotView(String userId) {
        return jdbc.queryForObject("select count(*) from sys_announcement_send s join sys_announcement a on a.id = s.annt_id where s.user_id = ? and s.read_flag = 0 and a.msg_category = 'moment'", Integer.class, userId);
    }

    @Override
    public Integer countComment(String objectType, String objectId) {
        return jdbc.queryForObject("select count(*) from sys_comment where table_name = ? and table_data_id = ?", Integer.class, objectType, objectId);
    }

    @Override
    public SysLikeModel getUserLike(String userId, String type, String objectId) {
        return first(jdbc.query("select * from sys_user_like where user_id = ? and type = ? and object_id = ?", new BeanPropertyRowMapper<>(SysLikeModel.class), userId, type, objectId));
    }

    @Override
    public void addUserLike(String userId, String type, String objectId) {
        // Checked before inserting, so repeated sequential calls store one like.
        if (getUserLike(userId, type, objectId) == null) {
            jdbc.update("insert into sys_user_like (id, user_id, type, object_id, create_time) values (?, ?, ?, ?, ?)", IdWorker.getIdStr(), userId, type, objectId, new Date());
        }
    }

    @Override
    public void delUserLike(String userId, String type, String objectId) {
        jdbc.update("delete from sys_user_like where user_id = ? and type = ? and object_id = ?", userId, type, objectId);
    }

    @Override
    public SysCollectModel getUserCollect(String userId, String type, String objectId) {
        return first(jdbc.query("select * from sys_user_collect where user_id = ? and type = ? and object_id = ?", new BeanPropertyRowMapper<>(SysCollectModel.class), userId, type, objectId));
    }

    @Override
    public void addUserCollect(String userId, String type, String objectId) {
        // The same check-then-insert as addUserLike.
        if (getUserCollect(userId, type, objectId) == null) {
            jdbc.update("insert into sys_user_collect (id, user_id, type, object_id, create_time) values (?, ?, ?, ?, ?)", IdWorker.getIdStr(), userId, type, objectId, new Date());
        }
    }

    @Override
    public void delUserCollect(String userId, String type, String objectId) {
        jdbc.update("delete from sys_user_collect where user_id = ? and type = ? and object_id = ?", userId, type, objectId);
    }

    @Override
    public Boolean addFavorite(String userId, String objectType, String objectId, String title, String image) {
        // True when the insert stored a row.
        return jdbc.update("insert into sys_favorite (id, user_id, object_type, object_id, title, image, create_time) values (?, ?, ?, ?, ?, ?, ?)",
                IdWorker.getIdStr(), userId, objectType, objectId, title, image, new Date()) > 0;
    }

    @Override
    public Boolean deleteFavorite(String id, String userId) {
        // The user id condition limits deletion to the owner's favorite; false when no row
        // matched.
        return jdbc.update("delete from sys_favorite where id = ? and user_id = ?", id, userId) > 0;
    }

    @Override
    public void saveUserPoint(String userId, Integer points, Integer flag, Integer type, String remark) {
        jdbc.update("insert into sys_user_point (id, user_id, points, flag, type, remark, create_time) values (?, ?, ?, ?, ?, ?, ?)", IdWorker.getIdStr(), userId, points, flag, type, remark, new Date());
    }

    @Override
    public void addFeeRecord(String userId, BigDecimal money, BigDecimal realMoney, Integer flag, Integer type, String remark, Date happenTime) {
        jdbc.update("insert into sys_fee_record (id, user_id, money, real_money, flag, type, remark, happen_time) values (?, ?, ?, ?, ?, ?, ?, ?)",
                IdWorker.getIdStr(), userId, money, realMoney, flag, type, remark, happenTime);
    }

    @Override
    public void addFinanceItem(String companyId, String itemCode, Integer flag, BigDecimal money, String remark, Date happenTime) {
        jdbc.update("insert into sys_finance_item (id, company_id, item_code, flag, money, remark, happen_time) values (?, ?, ?, ?, ?, ?, ?)",
                IdWorker.getIdStr(), companyId, itemCode, flag, money, remark, happenTime);
    }

    // ------------------------------------------------------------------ helpers

    /** Users (not deleted) that match the condition; "in (?)" takes as many values as given. */
    private List<LoginUser> users(String condition, Object... args) {
        // An "in (?)" condition is widened to one placeholder per argument; with no arguments the
        // query is skipped, since "in ()" is not valid SQL.
        if (condition.contains("in (?)")) {
            if (args.length == 0) {
                return new ArrayList<>();
            }
            condition = in(condition, args.length);
        }
        List<LoginUser> users = jdbc.query(USER_SQL + condition, new BeanPropertyRowMapper<>(LoginUser.class), args);
        // Each returned user costs two more queries: the org id is the department id of the user's
        // org code, and roleCode joins the role codes with commas, e.g. "admin,hr".
        for (LoginUser user : users) {
            user.setOrgId(getDepartIdsByOrgCode(user.getOrgCode()));
            user.setRoleCode(String.join(",", getRolesByUserId(user.getId())));
        }
        return users;
    }

    private List<SysDepartModel> departs(String condition, Object arg) {
        // The condition must carry exactly one placeholder, for arg.
        return jdbc.query("select * from sys_depart where " + condition + " order by depart_order", new BeanPropertyRowMapper<>(SysDepartModel.class), arg);
    }

    private List<DictModel> dictItems(String dictCode, boolean enabledOnly) {
        if (dictCode == null) {
            return new ArrayList<>();
        }
        // A code of three or more comma parts is a table dictionary "table,text,code":
        // "sys_user,realname,username" lists usernames as values with real names as text; further
        // parts are ignored.
        String[] table = dictCode.split(",");
        if (table.length >= 3) {
            return queryFilterTableDictInfo(table[0].trim(), table[1].trim(), table[2].trim(), null);
        }
        // Enum dictionaries come next, copied so changes to the returned list do not reach the
        // cache.
        List<DictModel> fromEnum = enumDicts().get(dictCode);
        if (fromEnum != null) {
            return new ArrayList<>(fromEnum);
        }
        // Last, the items of sys_dict_item in sort_order, with their color.
        return jdbc.query("select i.item_value, i.item_text, i.item_color from sys_dict_item i join sys_dict d on d.id = i.dict_id where d.dict_code = ?"
                        + (enabledOnly ? " and i.status = 1" : "") + " order by i.sort_order",
                (rs, i) -> {
                    DictModel item = new DictModel(rs.getString("item_value"), rs.getString("item_text"));
                    item.setColor(rs.getString("item_color"));
                    return item;
                }, dictCode);
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, List<DictModel>> enumDicts() {
        // Filled once for the life of the bean; the synchronized method keeps concurrent first
        // calls from scanning twice.
        if (enumDicts == null) {
            enumDicts = new LinkedHashMap<>();
            // The overridden check accepts every class the include filter matches, whatever its
            // kind, instead of the scanner's default test.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                    return true;
                }
            };
            scanner.addIncludeFilter(new AnnotationTypeFilter(EnumDict.class));
            for (BeanDefinition definition : scanner.findCandidateComponents("org.jeecg")) {
                try {
                    Class<?> type = Class.forName(definition.getBeanClassName());
                    // The annotation value is the dictionary code, and the list comes from the
                    // class's static getDictList(); a later class with the same code replaces an
                    // earlier one.
                    enumDicts.put(type.getAnnotation(EnumDict.class).value(), (List<DictModel>) type.getMethod("getDictList").invoke(null));
                } catch (ReflectiveOperationException e) {
                    // When loading the class or finding or calling getDictList fails reflectively,
                    // it is logged and left out, and the scan goes on.
                    log.warn("Enum dictionary {} has no static getDictList(): {}", definition.getBeanClassName(), e.toString());
                }
            }
        }
        return enumDicts;
    }

    private List<JSONObject> rows(String table, String column, List<String> values) {
        if (values.isEmpty()) {
            return new ArrayList<>();
        }
        // table and column come from this class's own literals; values are bound with one
        // placeholder each, and an empty list skips the query.
        return jdbc.queryForList(in("select * from " + table + " where " + column + " in (?)", values.size()), values.toArray())
                .stream().map(JSONObject::new).collect(Collectors.toList());
    }

    private List<String> column(String sql, Collection<String> values) {
        // sql must contain "in (?)"; null or empty values give an empty list without a query.
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        return jdbc.queryForList(in(sql, values.size()), String.class, values.toArray());
    }

    /**
     * Rows of a table matching a super query: a JSON array (may be URL-encoded) of
     * {field, rule (eq, ne, like, in, gt, ge, lt, le), val}, joined with "and" or "or".
     */
    private List<JSONObject> superQuery(String table, String superQuery, String matchType) {
        List<String> conditions = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        if (superQuery != null && !superQuery.trim().isEmpty()) {
            // Text not starting with "[" is taken as URL-encoded and decoded as UTF-8 first.
            String json = superQuery.trim().startsWith("[") ? superQuery : URLDecoder.decode(superQuery, StandardCharsets.UTF_8);
            for (Object o : JSONArray.parseArray(json)) {
                JSONObject c = (JSONObject) o;
                // Camel-case field names become column names before name() checks them, e.g.
                // "realName" becomes "real_name".
                String field = name(c.getString("field").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase());
                String val = c.getString("val");
                String rule = c.getString("rule") == null ? "eq" : c.getString("rule");
                switch (rule) {
                    case "like":
                        conditions.add(field + " like ?");
                        args.add("%" + val + "%");
                        break;
                    case "in":
                        List<String> vals = split(val);
                        // An empty "in" still gets one placeholder, bound to an empty string, so
                        // the SQL stays valid.
                        conditions.add(field + " in (" + marks(Math.max(vals.size(), 1)) + ")");
                        args.addAll(vals.isEmpty() ? Collections.singletonList("") : vals);
                        break;
                    default:
                        // "eq" and unknown rules fall back to equality.
                        String op = Map.of("ne", "<>", "gt", ">", "ge", ">=", "lt", "<", "le", "<=").getOrDefault(rule, "=");
                        conditions.add(field + " " + op + " ?");
                        args.add(val);
                }
            }
        }
        // matchType "or", in any case, joins with or; anything else, null included, joins with
        // and, and no conditions lists the whole table.
        String where = conditions.isEmpty() ? "" : " where " + String.join("or".equalsIgnoreCase(matchType) ? " or " : " and ", conditions);
        // password and salt are removed from every row.
        return jdbc.queryForList("select * from " + table + where, args.toArray()).stream().map(SysBaseApiImpl::withoutSecrets).collect(Collectors.toList());
    }

    private void sendBusTemplate(TemplateMessageDTO message, String busType, String busId) {
        Map<String, Object> template = template(message.getTemplateCode());
        // An unknown template code leaves the content null, and the notice is still stored.
        String content = template == null ? null : render((String) template.get("template_content"), message.getTemplateParam());
        announce(message.getFromUser(), message.getToUser(), false, message.getTitle(), content, "2", busType, busId);
    }

    private Map<String, Object> template(String code) {
        return first(jdbc.queryForList("select * from sys_message_template where template_code = ?", code));
    }

    /** The template with each ${key} replaced by its value. */
    private static String render(String template, Map<String, ?> data) {
        // Each ${key} is replaced literally: "Hi ${name}" with name Ann gives "Hi Ann"; a null
        // value is written as "null", and placeholders with no key stay as they are.
        String text = template == null ? "" : template;
        if (data != null) {
            for (Map.Entry<String, ?> e : data.entrySet()) {
                text = text.replace("${" + e.getKey() + "}", String.valueOf(e.getValue()));
            }
        }
        return text;
    }

    /** Stores a notice and one unread row for each receiver (user names, comma-separated). */
    private void announce(String from, String toUsers, boolean toAll, String title, String content, String category, String busType, String busId) {
        // With toAll every not-deleted user receives it; otherwise the names are resolved and
        // unknown or deleted ones dropped.
        List<LoginUser> receivers = toAll ? users("1 = ?", 1) : users("username in (?)", split(toUsers).toArray());
        String id = IdWorker.getIdStr();
        Date now = new Date();
        // user_ids stores the receivers' ids, not the names given; with no receivers the notice is
        // still stored, with an empty list and no send rows.
        jdbc.update("insert into sys_announcement (id, titile, msg_content, sender, user_ids, msg_category, msg_type, bus_type, bus_id, send_status, send_time, create_by, create_time)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, '1', ?, ?, ?)",
                id, title, content, from, receivers.stream().map(UserAccountInfo::getId).collect(Collectors.joining(",")), category,
                toAll ? "ALL" : "USER", busType, busId, now, from, now);
        for (LoginUser user : receivers) {
            jdbc.update("insert into sys_announcement_send (id, annt_id, user_id, read_flag, create_time) values (?, ?, ?, 0, ?)", IdWorker.getIdStr(), id, user.getId(), now);
        }
    }

    /** A table or column name given by a caller: letters, digits and underscores only. */
    private static String name(String name) {
        // The trimmed name is checked and returned, so " sys_user " is accepted as "sys_user";
        // null throws.
        if (name == null || !NAME.matcher(name.trim()).matches()) {
            throw new IllegalArgumentException("Not a table or column name: " + name);
        }
        return name.trim();
    }

    /** A table name given by a caller, in lower case as the tables are created (callers also write SYS_USER). */
    private static String table(String table) {
        return name(table).toLowerCase();
    }

    private static String in(String sql, int count) {
        // Every "in (?)" in sql gets count placeholders, e.g. 3 gives "in (?, ?, ?)", so a
        // statement should hold only one such list.
        return sql.replace("in (?)", "in (" + marks(count) + ")");
    }

    private static String marks(int count) {
        // marks(0) is an empty string, so callers check for empty lists first.
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static List<String> split(String csv) {
        if (csv == null || csv.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Parts are trimmed and blanks dropped: " a, ,b" gives [a, b].
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static List<String> distinct(List<String> list) {
        // Keeps the first occurrence of each value, in order.
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    /** The users as JSON, without their passwords. */
    private static List<JSONObject> toJson(List<LoginUser> users) {
        // JSON.toJSON turns each bean into a JSONObject of its properties before the secrets are
        // removed.
        return users.stream().map(u -> withoutSecrets((JSONObject) JSON.toJSON(u))).collect(Collectors.toList());
    }

    private static JSONObject withoutSecrets(Map<String, Object> row) {
        // Rows from queryForList are wrapped in a JSONObject, while a JSONObject is used as is, so
        // the object passed in loses the keys.
        JSONObject json = row instanceof JSONObject ? (JSONObject) row : new JSONObject(row);
        json.remove("password");
        json.remove("salt");
        return json;
    }

    private static <T> List<T> page(List<T> list, Integer pageNo, Integer pageSize) {
        // A missing or non-positive page size returns the whole list.
        if (pageSize == null || pageSize <= 0) {
            return list;
        }
        // pageNo is 1-based, with null meaning 1 and 0 or less starting at the beginning: for 25
        // items and pageSize 10, page 3 gives items 21 to 25 and page 4 an empty list.
        int from = Math.max(0, ((pageNo == null ? 1 : pageNo) - 1) * pageSize);
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
    }

    private static <T> T first(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
