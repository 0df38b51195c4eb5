/*
 * Serves REST endpoints under /lehuo/userConfig for per-user LehuoUserConfig settings: a paged
 * list, create, update, delete, lookup by id and Excel import and export, plus lookup by a
 * comma-separated list of user ids, lookup by user id with built-in defaults, and a single-field
 * update. Most handlers pass straight through to ILehuoUserConfigService. upOneField is the
 * involved path. It validates the requested field, finds the config by id or else creates one for
 * the logged-in user, checks ownership, converts the camelCase field name to a snake_case column
 * and issues a one-column update. The logged-in user is read from the Shiro subject on each
 * request that needs it.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoUserConfig;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: Lehuo用户配置表
 */
@Api(tags = "Lehuo用户配置表")
@RestController
@RequestMapping("/lehuo/userConfig")
public class LehuoUserConfigController extends JeecgController<LehuoUserConfig, ILehuoUserConfigService> {
    private static final Logger log = LoggerFactory.getLogger(LehuoUserConfigController.class);
    @Autowired
    private ILehuoUserConfigService lehuoUserConfigService;

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * 分页列表查询
     *
     * @param lehuoUserConfig
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-分页列表查询")
    @ApiOperation(value = "Lehuo用户配置表-分页列表查询", notes = "Lehuo用户配置表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoUserConfig lehuoUserConfig,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Query conditions come from the bound entity fields plus the raw request parameters;
        // paging defaults to page 1 of 10.
        QueryWrapper<LehuoUserConfig> queryWrapper = QueryGenerator.initQueryWrapper(lehuoUserConfig, req.getParameterMap());
        Page<LehuoUserConfig> page = new Page<LehuoUserConfig>(pageNo, pageSize);
        // Disables count-SQL optimisation, so the total is computed over the full generated query.
        page.setOptimizeCountSql(false);
        IPage<LehuoUserConfig> pageList = lehuoUserConfigService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 按逗号分隔的用户id列表查询
     *
     * @param userIds
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-分页列表查询")
    @ApiOperation(value = "Lehuo用户配置表-分页列表查询", notes = "Lehuo用户配置表-分页列表查询")
    @GetMapping(value = "/listByUserIds")
    public Result<?> listByUserIds(String userIds) {
        // A null or empty userIds skips the query and returns OK with no data.
        if (StringUtils.isNotEmpty(userIds)) {
            List<String> listUserId = Arrays.asList(userIds.split(","));
            // A string made only of commas, such as ",", splits into an empty array. This size
            // check is what prevents an IN clause with no values in that case.
            if (ObjectUtil.isNotEmpty(listUserId) && listUserId.size() > 0) {
                LambdaQueryWrapper<LehuoUserConfig> wrapper = new LambdaQueryWrapper<>();
                // Matches every config whose userId is in the list; for example, "u1,u2" gives
                // userId IN ('u1','u2'). Ids with no stored config simply contribute no rows.
                wrapper.in(LehuoUserConfig::getUserId, listUserId);
                List<LehuoUserConfig> list = lehuoUserConfigService.list(wrapper);
                return Result.OK(list);
            }
        }
        return Result.OK();
    }

    /**
     * 添加
     *
     * @param lehuoUserConfig
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-添加")
    @ApiOperation(value = "Lehuo用户配置表-添加", notes = "Lehuo用户配置表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoUserConfig lehuoUserConfig) {
        // The result of save is not inspected; the reply is the success message unless an
        // exception escapes.
        lehuoUserConfigService.save(lehuoUserConfig);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoUserConfig
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-编辑")
    @ApiOperation(value = "Lehuo用户配置表-编辑", notes = "Lehuo用户配置表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoUserConfig lehuoUserConfig) {
        // Updates by the id in the body; the reply is the same whether or not a row matched.
        lehuoUserConfigService.updateById(lehuoUserConfig);
        return Result.OK("编辑成功!");
    }

    /**
     * 单个字段修改
     *
     * @param jsonObject
     * @return
     */
    @RequestMapping(value = "/upOneField", method = {RequestMethod.PUT, RequestMethod.POST})
    @Transactional
    public Result<?> upOneField(@RequestBody JSONObject jsonObject) {
        // Single result object: it is returned untouched after a successful update, or after
        // error500 has been applied when an exception is caught below.
        Result<LehuoUserConfig> result = new Result<>();
        try {
            // An empty body, or a blank id, field or value, is rejected before the database is
            // touched.
            if (ObjectUtil.isEmpty(jsonObject)) {
                return Result.error("参数错误");
            }
            String id = jsonObject.getString("id");
            String field = jsonObject.getString("field");
            String value = jsonObject.getString("value");
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(field) || StringUtils.isEmpty(value)) {
                return Result.error("参数错误");
            }
            // 字段名会拼入SQL列名，只允许字母和数字
            if (!field.matches("[A-Za-z0-9]+") || "id".equals(field) || "userId".equals(field)) {
                return Result.error("参数错误");
            }
            // The Shiro principal supplies the user for the ownership check and for the ids of a
            // newly created row.
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            LehuoUserConfig userConfig = lehuoUserConfigService.getById(id);
            if (ObjectUtil.isEmpty(userConfig)) {
                // When no row has this id, the same string is looked up as a user id. If that
                // lookup also finds nothing, the request fails.
                LehuoUserConfig defaultConfig = lehuoUserConfigService.queryByUserId(id);
                if (ObjectUtil.isEmpty(defaultConfig)) {
                    return Result.error("操作失败");
                }
                // Builds a new row with the logged-in user's id as both id and userId, copying
                // each listed setting from the config just found. The update that follows still
                // filters on the id from the request.
                userConfig = new LehuoUserConfig();
                userConfig.setId(loginUser.getId());
                userConfig.setUserId(loginUser.getId());
                userConfig.setDefaultGameUserName(defaultConfig.getDefaultGameUserName());
                userConfig.setDefaultRule(defaultConfig.getDefaultRule());
                userConfig.setDefaultTee(defaultConfig.getDefaultTee());
                userConfig.setFriendByAccountFlag(defaultConfig.getFriendByAccountFlag());
                userConfig.setFriendByMobileFlag(defaultConfig.getFriendByMobileFlag());
                userConfig.setFriendByTeamFlag(defaultConfig.getFriendByTeamFlag());
                userConfig.setFriendByQrcodeFlag(defaultConfig.getFriendByQrcodeFlag());
                userConfig.setFriendFindFlag(defaultConfig.getFriendFindFlag());
                userConfig.setFriendNeedVerifyFlag(defaultConfig.getFriendNeedVerifyFlag());
                userConfig.setPrivacyGamePoint(defaultConfig.getPrivacyGamePoint());
                userConfig.setPrivacyHandicap(defaultConfig.getPrivacyHandicap());
                userConfig.setPrivacyMyGame(defaultConfig.getPrivacyMyGame());
                userConfig.setPrivacyPersonInfo(defaultConfig.getPrivacyPersonInfo());
                userConfig.setTechnicalScoreFlag(defaultConfig.getTechnicalScoreFlag());
                userConfig.setMessageMobileFlag(defaultConfig.getMessageMobileFlag());
                userConfig.setMessageWeixinFlag(defaultConfig.getMessageWeixinFlag());
                lehuoUserConfigService.save(userConfig);
            } else if (!loginUser.getId().equals(userConfig.getUserId())) {
                return Result.error("无权操作");
            }

            // 驼峰字段名转为下划线列名
            StringBuilder sqlField = new StringBuilder();
            // Each uppercase ASCII letter becomes an underscore followed by its lowercase form,
            // because setting bit 5 (value 32) maps 'A'..'Z' onto 'a'..'z'. For example,
            // defaultTee becomes default_tee and friendByQrcodeFlag becomes friend_by_qrcode_flag.
            for (int i = 0; i < field.length(); i++) {
                char ch = field.charAt(i);
                if (ch >= 'A' && ch <= 'Z') {
                    sqlField.append('_');
                    ch |= (1 << 5);
                }
                sqlField.append(ch);
            }

            UpdateWrapper<LehuoUserConfig> up = new UpdateWrapper<>();
            up.eq("id", id);
            // The value is passed as the JSON string whatever the column's type.
            up.set(sqlField.toString(), value);
            // Passing a null entity means the UPDATE is formed only from the wrapper's SET and
            // WHERE parts.
            lehuoUserConfigService.update(null, up);
        } catch (Exception e) {
            // Because exceptions are caught here, they are logged and turned into an error500
            // Result instead of propagating out of the @Transactional method.
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-通过id删除")
    @ApiOperation(value = "Lehuo用户配置表-通过id删除", notes = "Lehuo用户配置表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Removes by primary id, not by userId.
        lehuoUserConfigService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-批量删除")
    @ApiOperation(value = "Lehuo用户配置表-批量删除", notes = "Lehuo用户配置表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits on commas, so "a,b" removes ids a and b; trailing empty pieces are dropped by
        // String.split.
        this.lehuoUserConfigService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-通过id查询")
    @ApiOperation(value = "Lehuo用户配置表-通过id查询", notes = "Lehuo用户配置表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoUserConfig lehuoUserConfig = lehuoUserConfigService.getById(id);
        // An unknown id yields an error Result rather than OK with null data.
        if (lehuoUserConfig == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(lehuoUserConfig);
    }

    /**
     * 通过userId查询
     *
     * @param userId
     * @return
     */
    @AutoLog(value = "Lehuo用户配置表-通过userId查询")
    @ApiOperation(value = "Lehuo用户配置表-通过userId查询", notes = "Lehuo用户配置表-通过userId查询")
    @GetMapping(value = "/queryByUserId")
    public Result<?> queryByUserId(@RequestParam(name = "userId", required = true) String userId) {
        // When the user has no stored config, an unsaved default is returned instead. Its tee is
        // RED if the logged-in user's sex equals CommonConstant.SEX_FEMALE and BLUE otherwise, and
        // its rule is LehuoConstant.RULE_COURSE. The id and all other settings stay unset. The sex
        // check uses the logged-in user, not the requested userId.
        LehuoUserConfig lehuoUserConfig = lehuoUserConfigService.queryByUserId(userId);
        if (ObjectUtil.isEmpty(lehuoUserConfig)) {
            lehuoUserConfig = new LehuoUserConfig();
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (CommonConstant.SEX_FEMALE.equals(loginUser.getSex())) {
                lehuoUserConfig.setDefaultTee("RED");
            } else {
                lehuoUserConfig.setDefaultTee("BLUE");
            }
            lehuoUserConfig.setDefaultRule(LehuoConstant.RULE_COURSE);
        }
        return Result.OK(lehuoUserConfig);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoUserConfig
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoUserConfig lehuoUserConfig) {
        // Delegates to the inherited export with the bound filter entity, the entity class and the
        // title text.
        return super.exportXls(request, lehuoUserConfig, LehuoUserConfig.class, "Lehuo用户配置表");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Delegates to the inherited import, with LehuoUserConfig as the target class.
        return super.importExcel(request, response, LehuoUserConfig.class);
    }

}
