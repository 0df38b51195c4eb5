/*
 * Serves the big-screen designer and preview pages and exposes JSON endpoints to save, copy,
 * fetch, list and soft-delete big-screen records through IBigScreenService, plus image upload to
 * local disk or OSS. Most handlers first verify the request token through checkToken, which
 * combines the system API and Redis, and read the username from that token for the audit fields.
 * Local uploads are written under the configured upload path in a per-day "bigscreen" folder, and
 * the relative path is returned to the client.
 */
package org.jeecg.modules.jmreport.bigscreen.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;
import org.jeecg.modules.jmreport.bigscreen.service.IBigScreenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * 大屏 Controller
 */
@Controller("bigScreenController")
@RequestMapping("/jmreport/bigscreen")
@Deprecated
public class BigScreenController extends JeecgController<BigScreen, IBigScreenService> {

    private static final Logger logger = LoggerFactory.getLogger(BigScreenController.class);

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    /**
     * 上传目录
     */
    @Value(value = "${jeecg.path.upload}")
    private String uploadpath;

    @Autowired
    private IBigScreenService bigScreenService;

    /**
     * Delegates token validation to TokenUtils with the system API and Redis helper; handlers that
     * use it stop early when it returns false.
     */
    private boolean checkToken(HttpServletRequest request) {
        return TokenUtils.verifyToken(request,sysBaseAPI, redisUtil);
    }

    //--------------------------------------设计器页面-------------------------------------------------------------

    /**
     * 跳转到大屏报表设计页
     * @param request
     * @param modelAndView
     * @return
     */
    @GetMapping(value = "/index")
    public ModelAndView showIndex(HttpServletRequest request, ModelAndView modelAndView) {
        // A failed token check returns null instead of a view.
        if (!checkToken(request))
            return null;

        // The request token is put in the model so the designer page has it for later calls.
        modelAndView.addObject("token", TokenUtils.getTokenByRequest(request));
        modelAndView.setViewName("/jmreport/bigscreen/index");
        return modelAndView;
    }

    /**
     * 跳转到大屏报表设计页
     * @param request
     * @param modelAndView
     * @return
     */
    @RequestMapping(value = "/build")
    public ModelAndView showBuild(HttpServletRequest request, ModelAndView modelAndView) {
        // Same token gate as the index page; no token is added to this model.
        if (!checkToken(request))
            return null;

        modelAndView.setViewName("/jmreport/bigscreen/build");
        return modelAndView;
    }

    /**
     * 跳转到大屏预览页
     * @param modelAndView
     * @return
     */
    @RequestMapping(value = "/view")
    public ModelAndView showView(ModelAndView modelAndView) {
        modelAndView.setViewName("/jmreport/bigscreen/view");
        return modelAndView;
    }

    //--------------------------------------------报表接口-----------------------------------------------------
    /**
     * 大屏-添加(参数:bigScreen.desScreenMainJson)
     */
    @ApiOperation(value="大屏报表-添加", notes="大屏报表-添加")
    @PostMapping(value = "/add")
    @ResponseBody
    public Result<?> saveScreen(HttpServletRequest request, @RequestBody BigScreen bigScreen) {
        // Any exception raised in these steps is caught and answered as a 403 "no permission"
        // result.
        try {
            String token = TokenUtils.getTokenByRequest(request);
            checkToken(request);
            String username = JwtUtil.getUsername(token);
            // An empty id means a new record, so both creator and updater are set before insert;
            // otherwise only the updater is refreshed and the row is updated by id.
            if (StringUtils.isEmpty(bigScreen.getId())) {
                bigScreen.setCreateBy(username);
                bigScreen.setUpdateBy(username);
                bigScreenService.save(bigScreen);
            } else {
                bigScreen.setUpdateBy(username);
                bigScreenService.updateById(bigScreen);
            }
            return Result.ok(bigScreen);
        } catch (Exception e) {
            return Result.error(403,"您没有权限");
        }
    }

    /**
     * 大屏-复制
     */
    @ApiOperation(value="大屏报表-复制", notes="大屏报表-复制")
    @PostMapping(value = "/copyReport")
    @ResponseBody
    public Result<?> copyScreen(HttpServletRequest request, @RequestBody BigScreen bigScreen) {
        // Loads the stored record by the given id and saves a modified copy of it as a new record.
        // The response always carries the request body, not the copy, and any exception becomes a
        // 403 result.
        try {
            String token = TokenUtils.getTokenByRequest(request);
            checkToken(request);
            BigScreen oldBigScreen = bigScreenService.getById(bigScreen.getId());
            // An unknown id is not an error here; the request body is returned as a success.
            if(oldBigScreen == null){
                return Result.ok(bigScreen);
            }
            // For example "Sales" becomes "Sales_副本"; the id is cleared so the save stores a new
            // record, and the update audit fields and protection code are reset for the copy.
            oldBigScreen.setScreenName(oldBigScreen.getScreenName()+"_副本");
            oldBigScreen.setId(null);
            oldBigScreen.setCreateBy(JwtUtil.getUsername(token));
            oldBigScreen.setCreateTime(new Date());
            oldBigScreen.setUpdateBy(null);
            oldBigScreen.setUpdateTime(null);
            oldBigScreen.setProtectionCode(null);
            //修改json内容
            JSONObject jsonObject = JSONObject.parseObject(oldBigScreen.getDesScreenMainJson());
            jsonObject.put("name",oldBigScreen.getScreenName());
            jsonObject.put("protectionCode",null);
            oldBigScreen.setDesScreenMainJson(jsonObject.toJSONString());
            bigScreenService.save(oldBigScreen);
            return Result.ok(bigScreen);
        } catch (Exception e) {
            return Result.error(403,"您没有权限");
        }
    }

    /**
     * 大屏-通过id查询
     */
    @ApiOperation(value="大屏报表-通过id查询", notes="大屏报表-通过id查询")
    @GetMapping(value = "/queryById")
    @ResponseBody
    public Result<?> queryScreenById(HttpServletRequest request, @RequestParam(name="id",required=true) String id) {
        BigScreen bigScreen = bigScreenService.getById(id);
        return Result.ok(bigScreen);
    }

    /**
     * 大屏-分页列表查询
     */
    @ApiOperation(value="大屏报表-分页列表查询", notes="大屏报表-分页列表查询")
    @GetMapping(value = "/list")
    @ResponseBody
    public Result<?> listScreens(HttpServletRequest request, BigScreen bigScreen) {
        // Without a valid token an empty success result is returned instead of an error.
        if (!checkToken(request))
            return Result.ok();

        String username = JwtUtil.getUsername(TokenUtils.getTokenByRequest(request));
        return Result.ok(bigScreenService.queryList(bigScreen));
    }

    /**
     * 大屏-通过id删除
     */
    @ApiOperation(value="大屏报表-通过id删除", notes="大屏报表-通过id删除")
    @DeleteMapping(value = "/delete")
    @ResponseBody
    public Result<?> deleteScreen(HttpServletRequest request, @RequestParam(name="id",required=true) String id) {
        if (!checkToken(request))
            return null;

        // Deletion is soft: only the id and a delete flag of 1 are set, and the row is updated
        // instead of removed.
        BigScreen bigScreen = new BigScreen();
        bigScreen.setId(id);
        bigScreen.setDelFlag(1);
        bigScreenService.updateById(bigScreen);
        return Result.ok("删除成功!");
    }

    //-------------------------------------------------------图片上传-------------------------------------------------------
    /**
     * 上传图片
     *
     * @return
     */
    @PostMapping(value = "/upload")
    @ResponseBody
    public Result<?> uploadImage(HttpServletRequest req, HttpServletResponse response) {
        // IOExceptions are turned into a failed result carrying the exception message; other
        // exceptions are not caught here.
        Result<String> result = new Result<String>();
        try {
            String uploadpath = this.uploadpath;
            String savePath = null;
            String bizPath = "bigscreen";
            //设置日期格式
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            String nowday = df.format(new Date());
            // Target folder is uploadpath/bigscreen/yyyyMMdd, created on demand so each day gets
            // its own directory.
            File file = new File(uploadpath+ File.separator + bizPath + File.separator + nowday);
            if (!file.exists()) {
                file.mkdirs();// 创建上传目录
            }

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) req;
            MultipartFile mf = multipartRequest.getFile("file");// 获取上传文件对象
            // 文件名加上时间戳
            String orgName = mf.getOriginalFilename(); // 获取文件名
            // Drops any directory part the client sent in the file name, using whichever of '/' or
            // '\' appears last.
            orgName = orgName.substring(Math.max(orgName.lastIndexOf('/'), orgName.lastIndexOf('\\')) + 1);
            // A timestamp is inserted before the extension: "photo.png" with time 123 becomes
            // "photo_123.png". The base is cut at the last dot but the suffix starts at the first,
            // so "a.b.png" becomes "a.b_123.b.png"; a name with no dot makes substring throw a
            // StringIndexOutOfBoundsException.
            String fileName = orgName.substring(0, orgName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + orgName.substring(orgName.indexOf("."));
            String filePath = file.getPath() + File.separator + fileName;
            File savefile = new File(filePath);
            // The canonical path of the target file must stay inside the day folder; otherwise an
            // IOException is thrown and reported as a failed result.
            if (!savefile.getCanonicalFile().toPath().startsWith(file.getCanonicalFile().toPath())) {
                throw new IOException("文件名不合法: " + fileName);
            }
            FileCopyUtils.copy(mf.getBytes(), savefile);
            // The returned path is relative to the upload root and uses forward slashes, e.g.
            // "/bigscreen/20240101/photo_123.png" once the leading slash is added.
            String dbPath = bizPath + File.separator + nowday + File.separator + fileName;
            if (dbPath.contains("\\")) {
                dbPath = dbPath.replace("\\", "/");
            }
            result.setMessage("/" + dbPath);
            result.setSuccess(true);
        } catch (IOException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 自定义图表Trend
     * @return
     */
    @ApiOperation(value="自定义图表Trend", notes="自定义图表Trend")
    @GetMapping(value = "/trend")
    @ResponseBody
    public Result<?> trendChartData() {
        // Returns fixed sample values for a custom trend chart; the inner Result holding the JSON
        // is itself wrapped by Result.ok, so the data is nested one level deeper.
        Result<JSONObject> result = new Result<JSONObject>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("term","远程Trem");
        jsonObject.put("value",30);
        jsonObject.put("target",20);
        jsonObject.put("fixed",2);
        result.setResult(jsonObject);
        return Result.ok(result);
    }

    //------------------------------------------------文件上传 OSS------------------------------------------------------
    /**
     * 上传图片到OSS
     *
     * @return
     */
    @PostMapping(value = "/uploadOss")
    @ResponseBody
    public Result<?> uploadToOss(HttpServletRequest request) {
        // Same token gate as the designer pages: a failed check returns null.
        if (!checkToken(request))
            return null;

        Result<String> result = new Result<>();

        try {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultipartFile mf = multipartRequest.getFile("file");// 获取上传文件对象
            // The message field carries whatever OssBootUtil.upload returns for the file stored
            // under "bigscreen/images"; any exception yields a failed result with its message.
            result.setMessage(OssBootUtil.upload(mf, "bigscreen/images"));
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

}
