/*
 * Handles big screen records under /bigscreen/visual: paged listing, detail, save and update, soft
 * delete, copying, image upload and an online sync. The class is a plain @Controller, so each
 * handler carries @ResponseBody to return JSON. Most handlers first ask the lazily injected
 * AuthChecker about the request and return a no-auth result when it refuses; write handlers then
 * read the caller's username from the request token. The screen layout is kept as a JSON string on
 * each record, and the bigScreenList, detail and copy handlers read fields such as
 * backgroundImage, width, height and name out of it.
 */
package org.jeecg.modules.jmreport.visual.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.ApiOperation;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;
import org.jeecg.modules.jmreport.bigscreen.service.IBigScreenService;
import org.jeecg.modules.jmreport.visual.util.AuthChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * @Description: 大屏报表
 */
@Controller
@RequestMapping("/bigscreen/visual")
public class BigScreenVisualController extends JeecgController<BigScreen, IBigScreenService> {

    /**
     * Logger used only by uploadImage to record upload failures.
     */
    private static final Logger log = LoggerFactory.getLogger(BigScreenVisualController.class);

    @Autowired
    private IBigScreenService bigScreenService;
    /**
     * Lazy proxy; the real AuthChecker bean is looked up on its first call.
     */
    @Autowired
    @Lazy
    private AuthChecker authChecker;

    /**
     * 分页列表查询
     *
     * @param screen
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ResponseBody
    public Result<IPage<BigScreen>> listScreens(BigScreen screen,
                                                  @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
                                                  @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
                                                  HttpServletRequest req) {
        // Filled inside the try and returned after it, so either a page or an error500 message is
        // sent back.
        Result<IPage<BigScreen>> result = new Result<>();

        try {
            if (!authChecker.checkPermission(req)) {
                return Result.noauth("没有权限");
            }
            Page<BigScreen> page = new Page<>(pageNo, pageSize);
            // The category is turned into the type filter by string concatenation, so category 1
            // becomes "1" and a null category becomes the text "null".
            screen.setType(screen.getCategory()+"");
            String token = TokenUtils.getTokenByRequest(req);
            if(!"1".equals(screen.getType())){ //类型不为1时只查询当前用户创建的
                // For example, category 2 from user bob sets createBy to bob, so only bob's
                // screens are paged; a blank username leaves the creator filter off.
                String username = JwtUtil.getUsername(token);
                if(StringUtils.isNotEmpty(username)) {
                    screen.setCreateBy(username);
                }
            }
            IPage<BigScreen> pageList = bigScreenService.queryList(page, screen);
            result.setSuccess(true);
            result.setResult(pageList);
        } catch (AuthenticationException t) {
            t.printStackTrace();
            result.error500(t.getMessage());
        } catch (Exception t) {
            t.printStackTrace();
            result.error500(t.getMessage());
        }

        return result;
    }

    /**
     * 分页列表查询
     *
     * @param screen
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @RequestMapping(value = "/bigScreenList", method = RequestMethod.GET)
    @ResponseBody
    public Result<IPage<BigScreen>> listBigScreenData(BigScreen screen,
                                                                @RequestParam(name = "current", defaultValue = "1") Integer pageNo,
                                                                @RequestParam(name = "size", defaultValue = "10") Integer pageSize,
                                                                HttpServletRequest req) {
        Result<IPage<BigScreen>> result = new Result<>();
        try {
            // Same paging and category-to-type mapping as listScreens, but no creator filter is
            // applied, so records from any creator that match are listed.
            Page<BigScreen> page = new Page<BigScreen>(pageNo, pageSize);
            screen.setType(screen.getCategory()+"");
            IPage<BigScreen> pageList = bigScreenService.queryList(page, screen);
            // Copies each record's background image out of its layout JSON onto the record so the
            // list can show it without parsing the JSON again.
            if(pageList.getRecords().size()>0){
                for (BigScreen item : pageList.getRecords()) {
                    JSONObject designJson = JSONObject.parseObject(item.getDesScreenMainJson());
                    // parseObject can yield null for a missing layout string; such records, and
                    // layouts without backgroundImage, keep their background as it was.
                    if(null != designJson){
                        if(null != designJson.get("backgroundImage")){
                            item.setBackgroundImage(designJson.get("backgroundImage").toString());
                        }
                    }
                }
            }
            result.setSuccess(true);
            result.setResult(pageList);
        } catch (AuthenticationException t) {
            t.printStackTrace();
            result.error500(t.getMessage());
        } catch (Exception t) {
            t.printStackTrace();
            result.error500(t.getMessage());
        }

        return result;
    }

    /**
     * 查询大屏的详情
     * @param id
     * @return
     */
    @RequestMapping(value = "/detail", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getScreenDetail(@RequestParam(name = "id", required = true) String id) {
        BigScreen bigScreen = bigScreenService.getById(id);
        // An unknown id returns an error result instead of an empty success.
        if (bigScreen == null) {
            return Result.error("未找到对应数据");
        }
        // Width and height are copied from the layout JSON as strings; a key that is absent sets
        // the field to null.
        JSONObject designJsonObj = JSONObject.parseObject(bigScreen.getDesScreenMainJson());
        if(null != designJsonObj){
            bigScreen.setWidth(designJsonObj.getString("width"));
            bigScreen.setHeight(designJsonObj.getString("height"));
        }
        return Result.ok(bigScreen);
    }

	/**
     * 添加
     *
     * @param request
     * @param screen
     * @return
     */
    @ApiOperation(value = "大屏报表-添加", notes = "大屏报表-添加")
    @PostMapping(value = "/save")
    @ResponseBody
    public Result<?> saveScreen(HttpServletRequest request, @RequestBody BigScreen screen) {

        try {
            if (!authChecker.checkPermission(request)) {
                return Result.noauth("没有权限");
            }


            String token = TokenUtils.getTokenByRequest(request);
            String username = JwtUtil.getUsername(token);
            Date date = new Date();

            // A blank id means a new record, which gets every audit field; a record with an id
            // only gets its update time and updater before updateById.
            if(StringUtils.isEmpty(screen.getId())){
                screen.setCreateBy(username);
                screen.setUpdateBy(username);

                screen.setCreateTime(date);
                screen.setUpdateTime(date);
                bigScreenService.save(screen);
            }else{
                //更新信息
                screen.setUpdateTime(date);
                screen.setUpdateBy(username);

                bigScreenService.updateById(screen);
            }
            return Result.ok(screen);
        } catch (AuthenticationException e) {
            return Result.error(403, e.getMessage());
        } catch (Exception ex) {
            // Any failure other than an authentication error is also reported as 403 with a
            // generic no-permission message.
            return Result.error(403, "您没有权限");
        }


    }

    /**
     * 更新信息
     *
     * @param request
     * @param screen
     * @return
     */
    @ApiOperation(value = "大屏报表-修改", notes = "大屏报表-修改")
    @PostMapping(value = "/update")
    @ResponseBody
    public Result<?> updateScreen(HttpServletRequest request, @RequestBody BigScreen screen) {
        // Update reuses the save logic, so an update body without an id inserts a new record.
        return  saveScreen(request,screen);

    }

    /**
     * 上传图片
     *
     * @param request
     * @param response
     * @return
     */
    @PostMapping(value = "/put-file")
    @ResponseBody
    public Result<?> uploadImage(HttpServletRequest request, HttpServletResponse response) {
        Result<String> result = new Result<>();
        try {
            if (!authChecker.checkPermission(request)) {
                return Result.noauth("没有权限");
            }
            // The cast needs a multipart request; any other request throws here, and the catch
            // returns a failed result with an empty message.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultipartFile file = multipartRequest.getFile("file");// 获取上传文件对象
            // The stored file path is returned in the message field of the result, not in its
            // result field.
            String filePath = OssBootUtil.upload(file,"bigscreen/images");
            result.setMessage(filePath);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage("");
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 删除信息
     *
     * @param request
     * @param id
     * @return
     */
    @ApiOperation(value = "大屏报表-通过id删除", notes = "大屏报表-通过id删除")
    @DeleteMapping(value = "/remove")
    @ResponseBody
    public Result<?> removeScreen(HttpServletRequest request, @RequestParam(name = "ids", required = true) String id) {
        try {

            if (!authChecker.checkPermission(request)) {
                return Result.noauth("没有权限");
            }

            // Soft delete: an entity holding only the id and delete flag 1 is written through
            // updateById. The "ids" parameter is treated as one id.
            BigScreen screen = new BigScreen();
            screen.setId(id);
            screen.setDelFlag(1);
            bigScreenService.updateById(screen);

            return Result.ok("删除成功!");
        }catch (AuthenticationException e) {
            return Result.error(403, e.getMessage());
        }
    }

    /**
     * 复制报表
     *
     * @param request
     * @param screen
     * @return
     */
    @ApiOperation(value = "大屏报表-复制", notes = "大屏报表-复制")
    @PostMapping(value = "/copy")
    @ResponseBody
    public Result<?> copyScreen(HttpServletRequest request, BigScreen screen) {
        try {
            if (!authChecker.checkPermission(request)) {
                return Result.noauth("没有权限");
            }
            BigScreen originInfo = bigScreenService.getById(screen.getId());
            // An unknown id saves nothing and still answers success with the request's own data.
            if(originInfo==null){
                return Result.ok(screen);
            }
            // For example, "Sales" is copied as "Sales_副本". Clearing the id makes save insert a
            // new row instead of overwriting the source.
            originInfo.setScreenName(originInfo.getScreenName()+"_副本");
            originInfo.setId(null);
            originInfo.setCreateBy(JwtUtil.getUsername(TokenUtils.getTokenByRequest(request)));
            originInfo.setCreateTime(new Date());
            originInfo.setUpdateBy(null);
            originInfo.setUpdateTime(null);
            // The copy loses its protection code and gets type 3, and the update audit fields are
            // cleared so only the copier's create stamp remains.
            originInfo.setProtectionCode(null);
            originInfo.setType("3");
            // The name and protection code inside the layout JSON are rewritten to match the new
            // columns. A source without layout JSON throws here and ends in the generic 403
            // result.
            JSONObject filejson = JSONObject.parseObject(originInfo.getDesScreenMainJson());
            filejson.put("name",originInfo.getScreenName());
            filejson.put("protectionCode",null);
            originInfo.setDesScreenMainJson(filejson.toJSONString());
            bigScreenService.save(originInfo);
            // Answers with the request's screen, not the saved copy, so the caller does not
            // receive the new id.
            return Result.ok(screen);
        }catch (AuthenticationException e) {
            return Result.error(403, e.getMessage());
        } catch (Exception ex) {
            return Result.error(403, "您没有权限");
        }
    }

    /**
     * 同步线上大屏数据
     *
     * @return
     */
    @ApiOperation(value = "同步线上大屏数据", notes = "同步线上大屏数据")
    @GetMapping(value = "/sync/online/report")
    @ResponseBody
    public Result<?> syncOnlineReport(HttpServletRequest request) {
        if (!authChecker.checkPermission(request)) {
            return Result.noauth("没有权限");
        }
        // Wraps whatever the service's sync returns in a success result once the permission check
        // passes.
        return Result.ok(bigScreenService.syncOnlineReport());
    }
}
