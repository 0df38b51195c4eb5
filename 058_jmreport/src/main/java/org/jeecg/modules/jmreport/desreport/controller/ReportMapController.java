/*
 * Handles the /jmreport/map endpoints for custom map data: a paged list filtered by label and
 * name, add, delete, and a lookup by name, map type and label. Listing and lookup only match rows
 * whose delFlag is the not-deleted value. Add marks the new row not deleted and stamps the creator
 * from the token client and both times with the current date. Add and delete require one of the
 * admin, lowdeveloper or dbadeveloper roles plus a matching permission; list and lookup carry no
 * role or permission annotation.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JmReportMap;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJmReportMapService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("jimuReportMapController")
@RequestMapping("/jmreport/map")
public class ReportMapController {

    /**
     * Service that pages, saves, removes and looks up map rows.
     */
    @Autowired
    private IJmReportMapService jmReportMapService;
    /**
     * Reads the current user name from an incoming request.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * 获取自定义地图数据
     *
     * @param
     * @param label
     * @param name
     * @param pageNo
     * @param pageSize
     * @return
     */
    @GetMapping("/mapList")
    public Result<?> queryMapList(HttpServletRequest request,
                                  @RequestParam(name = "label", required = false) String label,
                                  @RequestParam(name = "name", required = false) String name,
                                  @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
                                  @RequestParam(name = "size", defaultValue = "10") Integer pageSize){
        // The returned user name is not used here; the call only runs the token client against the
        // request.
        jimuTokenClient.getUsername(request);
        // The query parameters current and size feed pageNo and pageSize, defaulting to page 1 of
        // 10 rows.
        JmReportMap map = new JmReportMap();
        // Filters to rows whose delFlag equals the string form of NOT_DELETED.
        map.setDelFlag(DelFlagConstant.NOT_DELETED.toString());
        if (OkConvertUtils.isNotEmpty(label)) {
            // Label and name filters are set only when non-empty, so blank parameters do not
            // narrow the query.
            map.setLabel(label);
        }
        if (OkConvertUtils.isNotEmpty(name)) {
            map.setName(name);
        }
        // 获取分页数据
        JmPage<JmReportMap> pageList = jmReportMapService.queryPageList(map,pageNo,pageSize);

        return Result.OK(pageList);
    }

    /**
     * 添加自定义地图
     *
     * @param mapSource
     * @return
     */
    @PostMapping("/addMapData")
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:map:add")
    public Result<?> addMap(HttpServletRequest request,
                            @RequestBody JmReportMap mapSource) {

        try {
            // The creator comes from the request token, not the body, replacing any createBy the
            // client sent.
            String userName = jimuTokenClient.getUsername(request);
            mapSource.setDelFlag(DelFlagConstant.NOT_DELETED.toString());
            mapSource.setCreateBy(userName);
            // Both timestamps are set to the current time on add, replacing any values sent by the
            // client.
            mapSource.setCreateTime(new Date());
            mapSource.setUpdateTime(new Date());
            jmReportMapService.saveMapSource(mapSource);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure, including one in the token lookup, is logged and reported with code 403
            // and a generic localized text.
            return Result.error(403, JimuI18nUtils.get("jm.api.opFailPlain", "操作失败"));
        }
        // On success the data is true and the message is the localized added text.
        return Result.OK(JimuI18nUtils.get("jm.api.addSuccess", "添加成功！"), true);
    }

    /**
     * 删除自定义地图
     *
     * @param mapSource
     * @return
     */
    @PostMapping("/delMapSource")
    @RequiresRoles(value = {"admin", "lowdeveloper", "dbadeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:map:delete")
    public Result<?> deleteMap(HttpServletRequest request,
                               @RequestBody JmReportMap mapSource) {
        // Only the id of the posted body is used, and the reply reports success whatever
        // removeById returns.
        jmReportMapService.removeById(mapSource.getId());
        return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess3", "删除成功！"), true);
    }

    /**
     * 查询地图数据
     *
     * @param mapSource
     * @return
     */
    @PostMapping("/queryMapByCode")
    public Result<?> queryMapByCode(HttpServletRequest request,
                                    @RequestBody JmReportMap mapSource) {
        log.debug("============地图信息查询==========");
        // Name, map type and label come from the posted body, and only not-deleted rows match. The
        // service's single result is returned as data.
        JmReportMap one = jmReportMapService.queryMapByCode(mapSource.getName(), DelFlagConstant.NOT_DELETED.toString(), mapSource.getMapType(), mapSource.getLabel());
        return Result.OK(one);
    }

}
