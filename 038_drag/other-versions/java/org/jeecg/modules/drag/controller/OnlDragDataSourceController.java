/*
 * REST endpoints that list, add, edit, delete and test dynamic data source connections. In SaaS
 * mode, access is limited to the creator: list queries filter on the current username, and
 * single-row actions check ownership through isNotOwner, which gets the caller from the current
 * request via DragTokenClient. Edits and single deletes also remove the Redis connection-error key
 * and the cached DataSource, so later use reconnects with the current settings. testConnection
 * checks the URL and the driver before opening a JDBC connection, and it keeps a per-settings
 * state in DragLocalCache to cut short repeated tests.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.drag.config.dynamicdb.DynamicDbManager;
import org.jeecg.modules.drag.config.token.DragTokenClient;
import org.jeecg.modules.drag.constants.DragConstants;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.util.DbUrlParser;
import org.jeecg.modules.drag.util.DragAppUtil;
import org.jeecg.modules.drag.util.DragLocalCache;
import org.jeecg.modules.drag.util.DragObjectUtil;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Api(tags = "数据源表")
@RestController("onlDragDataSourceController")
@RequestMapping("/drag/onlDragDataSource")
public class OnlDragDataSourceController {

    private static final Logger logger = LoggerFactory.getLogger(OnlDragDataSourceController.class);

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;
    @Autowired
    private DragTokenClient dragTokenClient;
    @Autowired
    private DragLocalCache localCache;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private BaseCommonService baseCommonService;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 分页列表查询
     */
    @AutoLog(value = "数据源表-分页列表查询")
    @ApiOperation(value = "数据源表-分页列表查询", notes = "数据源表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> pageDataSources(OnlDragDataSource onlDragDataSource,
                                     @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                     HttpServletRequest request) {
        // When a token service is present and a token is sent, an invalid token throws
        // OnlDragException here, before any query runs.
        String username = dragTokenClient.getUsernameFromRequest(request);
        if(jmBaseConfig.getSaas()) {
            // saas用户权限控制
            onlDragDataSource.setCreateBy(username);
        }
        // 名称解码
        if (DragObjectUtil.isNotEmpty((Object) onlDragDataSource.getName())) {
            // The name filter arrives encoded and is decoded before the service builds its query.
            onlDragDataSource.setName(DragAppUtil.decodeValue(onlDragDataSource.getName()));
        }
        return Result.OK(onlDragDataSourceService.pageList(onlDragDataSource, pageNo, pageSize));
    }

    /**
     * 添加
     */
    @AutoLog(value = "数据源表-添加")
    @ApiOperation(value = "数据源表-添加", notes = "数据源表-添加")
    @PostMapping(value = "/add")
    public Result<?> addDataSource(@RequestBody OnlDragDataSource onlDragDataSource, HttpServletRequest request) {
        onlDragDataSourceService.save(onlDragDataSource);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     */
    @AutoLog(value = "数据源表-编辑")
    @ApiOperation(value = "数据源表-编辑", notes = "数据源表-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> editDataSource(@RequestBody OnlDragDataSource onlDragDataSource, HttpServletRequest request) {
        String username = dragTokenClient.getUsernameFromRequest(request);
        // Ownership is checked against the creator of the stored row, not against the createBy
        // sent in the body.
        if (isNotOwner(onlDragDataSource.getId())) {
            return Result.error("无权限操作该数据源！");
        }
        onlDragDataSourceService.updateById(onlDragDataSource);
        String id = onlDragDataSource.getId();

        // 删除错误缓存信息
        String key = String.format(DragConstants.DB_CONN_ERROR_KEY, id);
        // The Redis key is built per id from DB_CONN_ERROR_KEY, so only this source's cached
        // connection error is cleared.
        redisUtil.del(key);

        // 清除该数据源的缓存
        DynamicDbManager.evictDataSource(id);
        // 记录日志
        String updateRemark = "修改数据库连接ID:" + id + " ,连接名字: " + onlDragDataSource.getName() + "，操作人： " + username;
        baseCommonService.addLog(updateRemark, 2, 2);
        logger.info(updateRemark);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     */
    @AutoLog(value = "数据源表-通过id删除")
    @ApiOperation(value = "数据源表-通过id删除", notes = "数据源表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> deleteDataSource(@RequestParam(name = "id", required = true) String id) {
        if (isNotOwner(id)) {
            return Result.error("无权限操作该数据源！");
        }
        onlDragDataSourceService.removeById(id);
        // 删除错误缓存信息
        String key = String.format(DragConstants.DB_CONN_ERROR_KEY, id);
        redisUtil.del(key);

        // 清除该数据源的缓存
        DynamicDbManager.evictDataSource(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids 逗号分隔的id
     */
    @AutoLog(value = "数据源表-批量删除")
    @ApiOperation(value = "数据源表-批量删除", notes = "数据源表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteDataSources(@RequestParam(name = "ids", required = true) String ids) {
        // Every id is checked before anything is removed, so one id owned by someone else rejects
        // the whole batch. This path clears no Redis error keys and no cached DataSources.
        for (String id : ids.split(",")) {
            if (isNotOwner(id)) {
                return Result.error("无权限操作该数据源！");
            }
        }
        this.onlDragDataSourceService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     */
    @AutoLog(value = "数据源表-通过id查询")
    @ApiOperation(value = "数据源表-通过id查询", notes = "数据源表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryDataSourceById(@RequestParam(name = "id", required = true) String id) {
        OnlDragDataSource onlDragDataSource = onlDragDataSourceService.getById(id);
        if (isNotOwner(id)) {
            return Result.error("无权限操作该数据源！");
        }
        return Result.OK(onlDragDataSource);
    }

    /**
     * saas模式下判断当前用户是否不是该数据源的创建人
     */
    private boolean isNotOwner(String id) {
        // Outside SaaS mode, or when no id is given, nobody is treated as a non-owner. An id with
        // no stored row also returns false, so callers go ahead with it.
        if (!jmBaseConfig.getSaas() || id == null) {
            return false;
        }
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        String username = dragTokenClient.getUsernameFromRequest(request);
        OnlDragDataSource ds = onlDragDataSourceService.getById(id);
        // A null username counts as not owning an existing row.
        return ds != null && (username == null || !username.equals(ds.getCreateBy()));
    }

    /**
     * 获取数据源下拉选项
     */
    @GetMapping("/getOptions")
    public Result<?> getDataSourceOptions(OnlDragDataSource dataSource, HttpServletRequest request) {
        String username = dragTokenClient.getUsernameFromRequest(request);
        if(jmBaseConfig.getSaas()) {
            // saas用户权限控制
            dataSource.setCreateBy(username);
        }

        List<OnlDragDataSource> dataSources = onlDragDataSourceService.getAll(dataSource);
        // Each option carries the id as value and the name under both label and text.
        JSONArray res = new JSONArray(dataSources.size());
        for (OnlDragDataSource ds : dataSources) {
            JSONObject tmp = new JSONObject(3);
            tmp.put("value", ds.getId());
            tmp.put("label", ds.getName());
            tmp.put("text", ds.getName());
            res.add(tmp);
        }
        return Result.ok(res);
    }

    /**
     * 测试连接
     */
    @PostMapping("/testConnection")
    public Result testConnection(@RequestBody DynamicDataSourceVo vo) {
        Connection connection = null;
        // The cache key is the VO's toString, so attempts are tracked per set of connection
        // settings, as far as toString reflects them.
        String key = vo.toString();
        logger.info("drag: local cache key: " + key);
        Object local = localCache.get(key);
        logger.info("drag: local cache connetTimes: " + local);
        // A cached 0 means these settings were seen within the last hour and not marked as failed,
        // so success is returned without connecting again. A value at or above MAX_CONNECT_RETRIES
        // refuses the test.
        if (DragObjectUtil.isNotEmpty(local)) {

            int connetTime = DragObjectUtil.toInt(local);
            logger.info(" local cache connetTime:{} ", connetTime);
            if (connetTime >= DragConstants.MAX_CONNECT_RETRIES) {
                return Result.error("数据源已连接错误3次以上,请检查配置信息！");
            }
            if (DragConstants.ZERO.equals(connetTime)) {
                return Result.OK("数据库连接成功", Boolean.TRUE);
            }
        } else {
            // The first time these settings are seen, 0 is stored with a one-hour lifetime
            // (3600000 ms). The failure paths below overwrite it with 1, and a success leaves it
            // at 0.
            localCache.put(key, 0, 3600000L);
        }
        try {
            // 连接串先过安全校验，且只连本系统支持的数据库类型（按 jdbc:<类型>: 前缀识别）
            String dbUrl = DbSqlUtil.secureUrl(DbUrlParser.parseUrl(vo.getDbUrl()));
            if (dbUrl == null || DbSqlUtil.getTableListSql(dbUrl.substring(0, dbUrl.indexOf(':', 5) + 1)) == null) {
                localCache.put(key, 1);
                return Result.error("数据库连接失败：不支持的数据库类型");
            }
            // Loading with initialize false checks that the class implements java.sql.Driver
            // without running its static initializer. The second Class.forName below then
            // initializes it, which is where JDBC drivers usually register with DriverManager.
            Class<?> driverClass = Class.forName(vo.getDbDriver(), false, OnlDragDataSourceController.class.getClassLoader());
            if (!java.sql.Driver.class.isAssignableFrom(driverClass)) {
                localCache.put(key, 1);
                return Result.error("数据库连接失败：驱动类无效");
            }
            Class.forName(vo.getDbDriver());
            //获取数据库连接,超时时间60秒
            DriverManager.setLoginTimeout(60);
            // Connects with the URL returned by secureUrl, not the raw one from the VO. The login
            // timeout set just above is a JVM-wide DriverManager setting, so the 60-second limit
            // also applies to later DriverManager connections elsewhere.
            connection = DriverManager.getConnection(dbUrl, vo.getDbUsername(), vo.getDbPassword());
            if (connection != null) {
                return Result.OK("数据库连接成功", Boolean.TRUE);
            }
            localCache.put(key, 1);
            return Result.OK("数据库连接失败：错误未知", Boolean.TRUE);
        } catch (ClassNotFoundException e) {
            logger.error(e.toString(), e);
            // A missing driver class also marks these settings as failed in the cache.
            localCache.put(key, 1);
            return Result.error("数据库连接失败：驱动类不存在");
        } catch (Exception e) {
            logger.error(e.toString(), e);
            localCache.put(key, 1);
            return Result.error("数据库连接失败：" + e.getMessage());
        } finally {
            try {
                // The connection exists only to prove the settings work, so it is closed on every
                // return path. A failure while closing is logged and does not change the result.
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error(e.toString(), e);
            }
        }
    }
}
