/*
 * Serves REST endpoints under /drag/onlDragDataSource to list, add, edit, delete, look up and test
 * database connection records. In the "created" and "tenant" saas modes, listing filters by the
 * caller's username or tenant id. Edit, delete, batch delete and lookup first call notOwned, which
 * compares the stored record's creator or tenant with the caller's. Edit and single delete also
 * clear the Redis connection-error counter and evict the dynamic data source registered for that
 * id. testConnection keeps a per-settings failure counter in a local cache that expires after one
 * hour.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.dynamicdb.DynamicDataSourceRegistry;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.util.DragCipherUtil;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragDbUrlUtil;
import org.jeecg.modules.drag.util.DragLocalCache;
import org.jeecg.modules.drag.util.RedisUtil;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Description: 拖拽数据连接接口
 *
 */
@RestController("onlDragDataSourceController")
@RequestMapping("/drag/onlDragDataSource")
public class OnlDragDataSourceController {

    private static final Logger log = LoggerFactory.getLogger(OnlDragDataSourceController.class);

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;
    @Autowired
    private DragLocalCache localCache;
    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Lazy
    @Autowired
    private JmReportTokenClient dragTokenClient;

    @Autowired
    @Lazy
    private IOnlDragExternalService onlDragExternalService;

    /**
     * 查询数据源
     * @param dataSource       拖拽数据实体
     * @param pageNo   页数
     * @param pageSize 页大小
     * @param req      HTTP请求
     * @return Result
     */
    @GetMapping("/list")
    public Result<?> listDataSources(OnlDragDataSource dataSource,
                                     @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                     HttpServletRequest req) {
        // The username is fetched on every call but applied only in "created" mode. "tenant" mode
        // filters by the trimmed tenant id instead, and any other mode leaves the filter as the
        // client sent it.
        String username = dragTokenClient.getUsername(req);
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            dataSource.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            dataSource.setTenantId(DragCommonUtil.trimToEmpty(dragTokenClient.getTenantId()));
        }
        // A non-empty name filter is passed through DragCipherUtil.decrypt before paging; an empty
        // one is left unchanged.
        if (DragCommonUtil.isNotEmpty((Object) dataSource.getName())) {
            dataSource.setName(DragCipherUtil.decrypt(dataSource.getName()));
        }
        return Result.OK(onlDragDataSourceService.pageList(dataSource, pageNo, pageSize));
    }

    /**
     * 添加数据源
     * @param dataSource 拖拽数据实体
     * @param req        HTTP请求
     * @return Result
     */
    @PostMapping("/add")
    public Result<?> addDataSource(@RequestBody OnlDragDataSource dataSource, HttpServletRequest req) {
        String username = dragTokenClient.getUsername(req);
        // Adding is refused once the service count for the submitted entity reaches 100, e.g. 100
        // existing gives the error and 99 allows the save.
        if (onlDragDataSourceService.count(dataSource) >= 100) {
            // The decoded bytes become a MessageFormat pattern, with 100 passed as its first
            // argument.
            byte[] cs = Base64.getDecoder().decode("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u5rqQ6L+e5o6l77yM6K+35Y2H57qn5ZWG5Lia54mI77yB");
            return Result.error(MessageFormat.format(new String(cs), 100));
        }
        // A blank username leaves createBy as the client submitted it.
        if (StringUtils.isNotBlank(username)) {
            dataSource.setCreateBy(username);
        }
        onlDragDataSourceService.save(dataSource);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑数据源
     * @param dataSource 拖拽数据实体
     * @param req        HTTP请求
     * @return Result
     */
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> editDataSource(@RequestBody OnlDragDataSource dataSource, HttpServletRequest req) {
        String username = dragTokenClient.getUsername(req);
        // The ownership check runs before the update. It passes when saas mode is off or the id
        // matches no record, so the update then proceeds.
        if (notOwned(dataSource.getId(), req)) {
            return Result.error("无权限操作该数据源！");
        }
        onlDragDataSourceService.updateById(dataSource);
        //删除缓存的错误连接次数
        String id = dataSource.getId();
        // Clearing the error counter and evicting the registry entry after the update means
        // neither a stale error count nor the previously registered data source stays tied to this
        // id once its settings change.
        String connAlias = String.format("drag:error:dbconn:%s", id);
        redisUtil.delete(connAlias);
        //移除内置动态数据源
        DynamicDataSourceRegistry.evict(id);
        //记录数据源操作日志
        String content = "修改数据库连接ID:" + id + " ,连接名字: " + dataSource.getName() + "，操作人： " + username;
        onlDragExternalService.addLog(content, 2, 2);
        log.info(content);
        return Result.OK("编辑成功!");
    }

    /**
     * 删除数据源
     * @param id id
     * @return Result
     */
    @DeleteMapping("/delete")
    public Result<?> deleteDataSource(@RequestParam(name = "id", required = true) String id, HttpServletRequest req) {
        if (notOwned(id, req)) {
            return Result.error("无权限操作该数据源！");
        }
        onlDragDataSourceService.removeById(id);
        //删除缓存的错误连接次数
        String connAlias = String.format("drag:error:dbconn:%s", id);
        redisUtil.delete(connAlias);
        //移除数据源
        DynamicDataSourceRegistry.evict(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除数据源
     * @param ids ids
     * @return Result
     */
    @DeleteMapping("/deleteBatch")
    public Result<?> deleteDataSources(@RequestParam(name = "ids", required = true) String ids, HttpServletRequest req) {
        // Every id is checked before any is removed, so one foreign id rejects the whole batch.
        // E.g. ids "a,b" with b owned by another user returns the error, and a is still present.
        for (String id : ids.split(",")) {
            if (notOwned(id, req)) {
                return Result.error("无权限操作该数据源！");
            }
        }
        this.onlDragDataSourceService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }


    /**
     * 数据源详情
     * @param id id
     * @return OnlDragDataSource
     */
    @GetMapping("/queryById")
    public Result<?> getDataSourceById(@RequestParam(name = "id", required = true) String id, HttpServletRequest req) {
        if (notOwned(id, req)) {
            return Result.error("无权限操作该数据源！");
        }
        return Result.OK(onlDragDataSourceService.getById(id));
    }

    /**
     * saas模式下，数据源不是当前用户(created)或当前租户(tenant)的时返回true
     * @param id  数据源id
     * @param req HTTP请求
     * @return boolean
     */
    private boolean notOwned(String id, HttpServletRequest req) {
        // Outside the "created" and "tenant" modes no ownership rule applies, and every id passes.
        String saasMode = jmBaseConfig.getSaasMode();
        if (!"created".equals(saasMode) && !"tenant".equals(saasMode)) {
            return false;
        }
        OnlDragDataSource ds = onlDragDataSourceService.getById(id);
        // A missing record counts as owned, so the caller's next step (update, remove or getById)
        // simply finds no row.
        if (ds == null) {
            return false;
        }
        if ("created".equals(saasMode)) {
            // Objects.equals treats two nulls as equal, so a record with no creator matches a
            // caller whose username is null.
            return !Objects.equals(dragTokenClient.getUsername(req), ds.getCreateBy());
        }
        // Only the caller's tenant id is trimmed to empty before comparing. E.g. a null caller
        // tenant becomes "" and does not match a stored null.
        return !Objects.equals(DragCommonUtil.trimToEmpty(dragTokenClient.getTenantId()), ds.getTenantId());
    }

    /**
     * 获取拖拽数据源选项
     * @param dataSource    拖拽数据源实体
     * @param req           HTTP请求
     * @return Result
     */
    @GetMapping("/getOptions")
    public Result<?> getOptions(OnlDragDataSource dataSource, HttpServletRequest req) {
        String username = dragTokenClient.getUsername(req);
        // Only "created" mode narrows the options, by creator; no tenant filter is set on this
        // endpoint.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            dataSource.setCreateBy(username);
        }
        List<OnlDragDataSource> dataSources = onlDragDataSourceService.getAll(dataSource);
        JSONArray dataSourceArray = new JSONArray(dataSources.size());
        for (OnlDragDataSource dataSource1 : dataSources) {
            // Each option carries value set to the id, and both label and text set to the name.
            JSONObject dataSourceJson = new JSONObject(3);
            dataSourceJson.put("value", dataSource1.getId());
            dataSourceJson.put("label", dataSource1.getName());
            dataSourceJson.put("text", dataSource1.getName());
            dataSourceArray.add(dataSourceJson);
        }
        return Result.ok(dataSourceArray);
    }

    /**
     * 校验数据源连接
     * @param vo 拖拽动态数据源VO
     * @return Result
     */
    @PostMapping("/testConnection")
    public Result testConnection(@RequestBody DynamicDataSourceVo vo) {
        Connection connection = null;
        // The cache key is vo.toString(), so failures are counted per distinct rendering of the
        // settings; changing any field that toString includes starts a fresh count.
        String cacheKey = vo.toString();
        log.info("drag: local cache key: " + cacheKey);
        Object connectTimesO = localCache.get(cacheKey);
        log.info("drag: local cache connetTimes: " + connectTimesO);
        // Counter states: missing means it is seeded with 0 and the test runs; 3 or more rejects
        // without connecting; exactly 0 reports success without connecting, since only failures
        // increment it; 1 or 2 tests again.
        if (DragCommonUtil.isNotEmpty(connectTimesO)) {
            int connectTimes = DragCommonUtil.toInteger(connectTimesO);
            log.info(" local cache connetTime:{} ", connectTimes);
            if (connectTimes >= 3) {
                return Result.error("数据源已连接错误3次以上,请检查配置信息！");
            }
            if (connectTimes == 0) {
                return Result.OK("数据库连接成功", true);
            }
        } else {
            // 3600 * 1000L is 3,600,000 ms, one hour; the long literal keeps the product in long
            // arithmetic.
            localCache.putWithExpiry(cacheKey, 0, 3600 * 1000L);
        }

        try {
            // 连接串先过安全校验，且只连本系统支持的数据库类型（按 jdbc:<类型>: 前缀识别）
            String dbUrl = DbSqlUtil.secureUrl(DragDbUrlUtil.normalizeUrl(vo.getDbUrl()));
            if (dbUrl == null || DbSqlUtil.getTableListSql(dbUrl.substring(0, dbUrl.indexOf(':', 5) + 1)) == null) {
                localCache.increment(cacheKey, 1);
                return Result.error("数据库连接失败：" + "不支持的数据库类型");
            }
            // Loading with initialize=false checks that the class implements java.sql.Driver
            // before any of its static code runs. Only then does the plain Class.forName
            // initialize it, which is how JDBC drivers register with DriverManager.
            Class<?> driverClass = Class.forName(vo.getDbDriver(), false, OnlDragDataSourceController.class.getClassLoader());
            if (!java.sql.Driver.class.isAssignableFrom(driverClass)) {
                localCache.increment(cacheKey, 1);
                return Result.error("数据库连接失败：" + "驱动类无效");
            }
            Class.forName(vo.getDbDriver());
            // setLoginTimeout is static on DriverManager, so the 60-second limit applies to every
            // later connection attempt in the JVM, not just this one.
            DriverManager.setLoginTimeout(60);
            connection = DriverManager.getConnection(dbUrl, vo.getDbUsername(), vo.getDbPassword());
            if (connection != null) {
                return Result.OK("数据库连接成功", true);
            } else {
                localCache.increment(cacheKey, 1);
                return Result.OK("数据库连接失败：错误未知", true);
            }
        } catch (ClassNotFoundException e) {
            log.error(e.toString(), e);
            localCache.increment(cacheKey, 1);
            return Result.error("数据库连接失败：" + "驱动类不存在");
        } catch (Exception e) {
            log.error(e.toString(), e);
            localCache.increment(cacheKey, 1);
            return Result.error("数据库连接失败：" + e.getMessage());
        } finally {
            // The finally block closes the connection on every path, success included; a failure
            // to close is only logged and does not change the response.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException throwables) {
                log.error(throwables.toString(), throwables);
            }
        }
    }

}
