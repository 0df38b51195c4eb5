/*
 * Answers the report module's questions about the caller and its lookups from the program's own
 * services. Token checks and user names go through JwtUtil and TokenUtils, and roles and users go
 * through ISysBaseAPI. Permissions come from the current Shiro subject and the registered request
 * mappings. Dictionary, role and user pages come from plain SQL on JdbcTemplate. The three list
 * methods follow one paging rule: a count query fixes the total and the page count, then a
 * limit/offset query fetches that page's rows.
 */
package org.jeecg.config.jimureport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.vo.JmRoleModel;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
import org.jeecg.modules.jmreport.common.vo.JmUserModel;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The program's side of the report module's tokens (JmReportTokenServiceI, which the module's
 * token client asks): the program's own log-in tokens, users, roles, permissions and dictionaries.
 */
@Component
public class JimuReportTokenService implements JmReportTokenServiceI {

    /**
     * Like the other three fields, this is injected lazily as a proxy that looks up the bean on
     * first use.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Lazy
    @Autowired
    private RedisUtil redisUtil;

    @Lazy
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Only its handler methods are read, to collect the permission codes on the routes; the
     * qualifier picks the bean of that name.
     */
    @Lazy
    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping handlerMapping;

    @Override
    public String getUsername(String token) {
        return JwtUtil.getUsername(token);
    }

    @Override
    public Boolean verifyToken(String token) {
        try {
            // Only a JeecgBootException from the check becomes false; any other exception passes
            // to the caller.
            TokenUtils.checkToken(token, sysBaseApi, redisUtil);
            return true;
        } catch (JeecgBootException e) {
            return false;
        }
    }

    @Override
    public String[] getRoles(String token) {
        String username = getUsername(token);
        // A token without a user name gives an empty array instead of a lookup with null.
        return username == null ? new String[0] : sysBaseApi.getRolesByUsername(username).toArray(new String[0]);
    }

    /**
     * The report routes' permission codes that the token's user holds, as the program's log-in
     * (Shiro, with its wildcards) grants them to the request's user.
     */
    @Override
    public String[] getPermissions(String token) {
        Subject subject = SecurityUtils.getSubject();
        // Codes are granted only when the request's Shiro subject is a LoginUser named like the
        // token's user; a null token name also ends here with an empty array.
        if (!(subject.getPrincipal() instanceof LoginUser) || !((LoginUser) subject.getPrincipal()).getUsername().equals(getUsername(token))) {
            return new String[0];
        }
        // Codes from every handler's RequiresPermissions are flattened and de-duplicated, then
        // kept if the subject is permitted them; routes marked {a, b} and {b} test a and b once
        // each.
        return handlerMapping.getHandlerMethods().values().stream().map(m -> m.getMethodAnnotation(RequiresPermissions.class))
                .filter(Objects::nonNull).flatMap(a -> Arrays.stream(a.value())).distinct().filter(subject::isPermitted).toArray(String[]::new);
    }

    @Override
    public Map<String, Object> getUserInfo(String token) {
        String username = getUsername(token);
        // A null name skips the lookup, and a missing user or org code gives an empty org code.
        LoginUser user = username == null ? null : sysBaseApi.getUserByName(username);
        Map<String, Object> map = new HashMap<>(4);
        map.put(SYS_USER_CODE, username);
        map.put(SYS_ORG_CODE, user == null || user.getOrgCode() == null ? "" : user.getOrgCode());
        return map;
    }

    /** A page of the system dictionaries (sys_dict, not deleted) whose name and code hold the given texts. */
    @Override
    public JmPage<JmSysDictModel> getDictList(String token, String dictName, String dictCode, Integer pageNo, Integer pageSize) {
        // A null del_flag counts as not deleted; a null dict_name matches only an empty search,
        // and a null dict_code never matches.
        String from = " from sys_dict where coalesce(del_flag, 0) = 0 and coalesce(dict_name, '') like ? and dict_code like ?";
        // Each text is wrapped in % for a contains match, null meaning any value; a % or _ typed
        // in the text also acts as a wildcard.
        String name = "%" + (dictName == null ? "" : dictName) + "%", code = "%" + (dictCode == null ? "" : dictCode) + "%";
        JmPage<JmSysDictModel> page = new JmPage<>();
        page.setPageNo(pageNo);
        page.setPageSize(pageSize);
        page.setTotal(jdbcTemplate.queryForObject("select count(*)" + from, Integer.class, name, code));
        // Ceiling division: a total of 45 with a page size of 10 gives (45 + 9) / 10 = 5 pages.
        page.setPages((page.getTotal() + pageSize - 1) / pageSize);
        // Pages start at 1: page 3 of size 10 skips (3 - 1) * 10 = 20 rows, in dict_code order.
        page.setRecords(jdbcTemplate.query("select dict_code, dict_name, description" + from + " order by dict_code limit ? offset ?",
                (rs, i) -> new JmSysDictModel(rs.getString(1), rs.getString(2), rs.getString(3)), name, code, pageSize, (pageNo - 1) * pageSize));
        return page;
    }

    /** A page of the roles (sys_role) whose name holds the given text. */
    @Override
    public JmPage<JmRoleModel> getRoleList(String token, String roleName, Integer pageNo, Integer pageSize) {
        return page(" from sys_role where coalesce(role_name, '') like ?", "select role_code, role_name", " order by role_code",
                roleName, pageNo, pageSize, (rs, i) -> new JmRoleModel(rs.getString(1), rs.getString(2)));
    }

    /** A page of the users (sys_user, not deleted) whose account holds the given text: the account and the real name. */
    @Override
    public JmPage<JmUserModel> getUserList(String token, String username, Integer pageNo, Integer pageSize) {
        // A null username never matches, since that column is not wrapped in coalesce.
        return page(" from sys_user where coalesce(del_flag, 0) = 0 and username like ?", "select username, realname", " order by username",
                username, pageNo, pageSize, (rs, i) -> new JmUserModel(rs.getString(1), rs.getString(2)));
    }

    /**
     * The from part holds the table and its one like filter, and select and order are joined
     * around it. The text becomes the single bound parameter of both the count and the page query.
     */
    private <T> JmPage<T> page(String from, String select, String order, String text, int pageNo, int pageSize, RowMapper<T> mapper) {
        String like = "%" + (text == null ? "" : text) + "%";
        JmPage<T> page = new JmPage<>();
        page.setPageNo(pageNo);
        page.setPageSize(pageSize);
        page.setTotal(jdbcTemplate.queryForObject("select count(*)" + from, Integer.class, like));
        page.setPages((page.getTotal() + pageSize - 1) / pageSize);
        page.setRecords(jdbcTemplate.query(select + from + order + " limit ? offset ?", mapper, like, pageSize, (pageNo - 1) * pageSize));
        return page;
    }

    @Override
    public Map<String, String> getRealnameByUsernames(List<String> usernames) {
        Map<String, String> names = new HashMap<>();
        // One ? per name, so three names give ?,?,? and the names are bound, not spliced into the
        // SQL.
        String marks = String.join(",", java.util.Collections.nCopies(usernames.size(), "?"));
        // Names without a row are absent from the map, and a duplicate name fills one entry.
        jdbcTemplate.query("select username, realname from sys_user where username in (" + marks + ")",
                rs -> { names.put(rs.getString("username"), rs.getString("realname")); }, usernames.toArray());
        return names;
    }
}
