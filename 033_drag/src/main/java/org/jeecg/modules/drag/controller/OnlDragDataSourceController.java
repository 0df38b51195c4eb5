/*
 * Exposes REST endpoints for data source records: paged list, add, edit, delete, batch delete,
 * lookup by id, dropdown options and a JDBC connection test. In saas mode "created" or "tenant",
 * the list filters by the caller's username or tenant id. Edit, delete, batch delete and lookup
 * first call notOwned to refuse another owner's record. Edit and delete also clear the Redis
 * connection-error key for the id and drop the id from DataSourceRegistry, so stale connection
 * state is not reused. testConnection keeps a failure counter per configuration in the local cache
 * and stops trying after three failures.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.dynamicdb.DataSourceRegistry;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.DragLocalCache;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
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

import static org.jeecg.modules.drag.constant.DragConstants.DB_CONN_ERROR_KEY_FORMAT;
import static org.jeecg.modules.drag.constant.DragConstants.MAX_CONNECT_FAILURES;
import static org.jeecg.modules.drag.constant.DragConstants.ZERO_VALUE;

/**
 * @Description: 数据源表
 */
@RestController("onlDragDataSourceController")
@RequestMapping("/drag/onlDragDataSource")
public class OnlDragDataSourceController {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlDragDataSourceController.class);

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    /**
     * Holds the testConnection failure counts, keyed by the configuration's toString.
     */
    @Autowired
    private DragLocalCache localCache;

    /**
     * Used here only to delete the connection-error keys built from DB_CONN_ERROR_KEY_FORMAT.
     */
    @Autowired
    private DragRedisUtil redisUtil;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Lazy
    @Autowired
    private JmReportTokenClient dragTokenClient;

    /**
     * Receives the operation log entry written on edit.
     */
    @Autowired
    private IOnlDragExternalService onlDragExternalService;

    /**
     * 分页列表查询
     *
     */
    @AutoLog(value = "数据源表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> pageDataSources(OnlDragDataSource onlDragDataSource, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                    @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                    HttpServletRequest request) {

        String username = dragTokenClient.getUsername(request);
        // saas模式为created 则只展示当前用户创建的数据源，加入用户权限控制
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            onlDragDataSource.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // The tenant id from the token client is converted to Integer to match the entity's
            // tenantId field.
            onlDragDataSource.setTenantId(EmptyCheckUtil.toInteger(dragTokenClient.getTenantId()));
        }

        // 模糊搜索
        if (EmptyCheckUtil.isNotEmpty((Object) onlDragDataSource.getName())) {
            onlDragDataSource.setName(DragChartDataUtil.buildLikePattern(onlDragDataSource.getName()));
        }

        return Result.OK(this.onlDragDataSourceService.pageList(onlDragDataSource, pageNo, pageSize));
    }


    /*
     * @Description    数据源 -新增数据源
     */
    @AutoLog(value = "数据源表-添加")
    @PostMapping(value = "/add")
    @RequiresPermissions("drag:datasource:saveOrUpate")
    public Result<?> addDataSource(@RequestBody OnlDragDataSource onlDragDataSource, HttpServletRequest request) {
        // Saved exactly as bound from the request body; no ownership field is set in this method.
        this.onlDragDataSourceService.save(onlDragDataSource);
        return Result.OK("添加成功！");
    }

    /*
     * @Description    数据源 -编辑数据源
     */
    @AutoLog(value = "数据源表-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    @RequiresPermissions("drag:datasource:saveOrUpate")
    public Result<?> editDataSource(@RequestBody OnlDragDataSource onlDragDataSource, HttpServletRequest request) {
        // The username is read before the ownership check; it is used only in the log message
        // below.
        String username = dragTokenClient.getUsername(request);
        // Ownership is checked against the stored record whose id comes from the body, not against
        // the incoming fields.
        if (notOwned(onlDragDataSource.getId(), request)) {
            return Result.error("无权限操作该数据源！");
        }

        // 修改
        this.onlDragDataSourceService.updateById(onlDragDataSource);

        // 删除redis中的错误连接记录
        String id = onlDragDataSource.getId();
        String redisKey = String.format(DB_CONN_ERROR_KEY_FORMAT, id);
        // The delete call takes an array of keys; here it holds just the one key for this id.
        redisUtil.delete(new String[]{redisKey});

        // 删除DynamicDataSourceUtil中的数据源
        DataSourceRegistry.removeDataSource(id);


        String msg = "修改数据库连接ID:" + id + " ,连接名字: " + onlDragDataSource.getName() + "，操作人： " + username;
        // The same message goes to the external log service and to the local log.
        onlDragExternalService.addLog(msg, 2, 2);
        LOGGER.info(msg);
        return Result.OK("编辑成功!");
    }

    /*
     * @Description    数据源 -通过id删除
     */
    @AutoLog(value = "数据源表-通过id删除")
    @DeleteMapping(value = "/delete")
    @RequiresPermissions("drag:datasource:delete")
    public Result<?> deleteDataSource(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
        if (notOwned(id, request)) {
            return Result.error("无权限操作该数据源！");
        }
        // After removal, the same Redis key and registry entry are cleared as in edit.
        this.onlDragDataSourceService.removeById(id);

        // 删除redis中的错误连接记录
        String redisKey = String.format(DB_CONN_ERROR_KEY_FORMAT, id);
        redisUtil.delete(new String[]{redisKey});

        // 删除DynamicDataSourceUtil中的数据源
        DataSourceRegistry.removeDataSource(id);

        return Result.OK("删除成功!");
    }

    /*
     * @Description    数据源 -批量删除
     */
    @AutoLog(value = "数据源表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    @RequiresPermissions("drag:datasource:deleteBatch")
    public Result<?> deleteDataSources(@RequestParam(name = "ids", required = true) String ids, HttpServletRequest request) {
        // Every id is checked before anything is removed, so one foreign id rejects the whole
        // batch. With "a,b", if b belongs to another user, nothing is deleted. Unlike the single
        // delete, this path removes only the records and leaves Redis keys and registry entries
        // untouched.
        for (String id : ids.split(",")) {
            if (notOwned(id, request)) {
                return Result.error("无权限操作该数据源！");
            }
        }
        this.onlDragDataSourceService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /*
     * @Description    数据源 -通过id查询
     */
    @AutoLog(value = "数据源表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryDataSourceById(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
        // The check runs before the lookup, so a foreign record is never returned.
        if (notOwned(id, request)) {
            return Result.error("无权限操作该数据源！");
        }
        OnlDragDataSource onlDragDataSource = this.onlDragDataSourceService.getById(id);

        return Result.OK(onlDragDataSource);
    }

    /*
     * @Description    saas模式下，数据源不是当前用户(created)或当前租户(tenant)的时返回true
     */
    private boolean notOwned(String id, HttpServletRequest request) {
        String saasMode = jmBaseConfig.getSaasMode();
        if (!"created".equals(saasMode) && !"tenant".equals(saasMode)) {
            return false;
        }
        OnlDragDataSource ds = this.onlDragDataSourceService.getById(id);
        if (ds == null) {
            return false;
        }
        if ("created".equals(saasMode)) {
            return !Objects.equals(dragTokenClient.getUsername(request), ds.getCreateBy());
        }
        return !Objects.equals(EmptyCheckUtil.toInteger(dragTokenClient.getTenantId()), ds.getTenantId());
    }

    /*
     * @Description    根据参数，获取用户有权限访问的数据源列表
     */
    @GetMapping(value = "/getOptions")
    public Result<?> getDataSourceOptions(OnlDragDataSource onlDragDataSource, HttpServletRequest request) {

        // Only created mode narrows this list; in tenant mode every matching record is offered.
        String username = dragTokenClient.getUsername(request);
        // saas模式为created 则只展示当前用户创建的数据源，加入用户权限控制
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            onlDragDataSource.setCreateBy(username);
        }

        List<OnlDragDataSource> dataSources = this.onlDragDataSourceService.getAll(onlDragDataSource);
        JSONArray array = new JSONArray(dataSources.size());
        for (OnlDragDataSource ds : dataSources) {
            // Each option repeats the name as both label and text, for example {value:"1001",
            // label:"sales", text:"sales"}.
            JSONObject object = new JSONObject(3);
            object.put("value", ds.getId());
            object.put("label", ds.getName());
            object.put("text", ds.getName());
            array.add(object);
        }

        return Result.ok(array);
    }

    /**
     * 获取数据库连接测试结果
     *
     * @return 结果
     */
    @RequiresPermissions("drag:datasource:testConnection")
    @PostMapping("/testConnection")
    public Result testConnection(@RequestBody DynamicDataSourceVo vo) {
        Connection connection = null;
        // Step 1 判断是否有缓存相关
        String cacheKey = vo.toString();
        LOGGER.info("drag: local cache key: " + cacheKey);
        Object connetTimes = localCache.get(cacheKey);
        LOGGER.info("drag: local cache connetTimes: " + connetTimes);
        // A count of 3 or more is refused without connecting, for as long as the entry lasts. A
        // count of 0 means no failure has been recorded for this key, so success is returned
        // without a new connection. Counts of 1 or 2 try again.
        if (EmptyCheckUtil.isNotEmpty(connetTimes)) {
            int connetTime = EmptyCheckUtil.toInt(connetTimes);
            LOGGER.info(" local cache connetTime:{} ", connetTime);
            if (connetTime >= MAX_CONNECT_FAILURES) {
                return Result.error("数据源已连接错误3次以上,请检查配置信息！");
            }else if (connetTime == 0) {
                return Result.OK("数据库连接成功", true);
            }
        } else {
            // A new key starts at 0 with a one-hour expiry of 3,600,000 ms.
            localCache.putWithExpire(cacheKey, ZERO_VALUE, 60 * 60 * 1000L);
        }

        //Step 2 加载驱动，建立连接
        try {
            // 连接串先过安全校验，且只连本系统支持的数据库类型（按 jdbc:<类型>: 前缀识别）
            String dbUrl = DbSqlUtil.secureUrl(vo.getDbUrl());
            if (dbUrl == null || DbSqlUtil.getTableListSql(dbUrl.substring(0, dbUrl.indexOf(':', 5) + 1)) == null) {
                localCache.increment(cacheKey, 1);
                return Result.error("数据库连接失败：不支持的数据库类型");
            }
            // Passing initialize=false loads the class without running its static initializer. The
            // class must be confirmed as a java.sql.Driver before any of its code runs.
            Class<?> driverClass = Class.forName(vo.getDbDriver(), false, OnlDragDataSourceController.class.getClassLoader());
            if (!java.sql.Driver.class.isAssignableFrom(driverClass)) {
                localCache.increment(cacheKey, 1);
                return Result.error("数据库连接失败：驱动类无效");
            }
            // This second call initializes the class; JDBC drivers register themselves with
            // DriverManager in their static initializers.
            Class.forName(vo.getDbDriver());
            // DriverManager's login timeout is a global setting, so this also applies to other
            // connections opened through DriverManager in the same JVM.
            DriverManager.setLoginTimeout(60);
            connection = DriverManager.getConnection(dbUrl,
                    vo.getDbUsername(), vo.getDbPassword());
            // A successful connection leaves the counter unchanged: 0 stays 0, and 1 or 2 stay as
            // they are.
            if (connection != null) return Result.OK("数据库连接成功", true);
            localCache.increment(cacheKey, 1);
            return Result.OK("数据库连接失败：错误未知", true);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.toString(), e);
            localCache.increment(cacheKey, 1);
            return Result.error("数据库连接失败：驱动类不存在");
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            localCache.increment(cacheKey, 1);
            return Result.error("数据库连接失败：" + e.getMessage());
        } finally {
            // The finally block runs after each return above, so an opened connection is closed on
            // every path. An error while closing is only logged.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException throwables) {
                LOGGER.error(throwables.toString(), throwables);
            }
        }
    }
}
