/*
 * Exposes REST CRUD, paged listing and Excel import and export for screenshot or thumbnail image
 * records. The list endpoint is the only one with its own logic: after the page is fetched, it
 * adds to each record a sonPath, which is its stored path with the configured thumbnail root
 * removed. Every other endpoint hands its work straight to the MyBatis-Plus service methods or to
 * the JeecgController base methods.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.CbaFileImages;
import org.jeecg.modules.lehuo.service.ICbaFileImagesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
 * @Description: 文件截图表
 */
@Api(tags = "文件截图表")
@RestController
@RequestMapping("/lehuo/cba/fileImages")
public class CbaFileImagesController extends JeecgController<CbaFileImages, ICbaFileImagesService> {
    private static final Logger log = LoggerFactory.getLogger(CbaFileImagesController.class);
    @Autowired
    private ICbaFileImagesService cbaFileImagesService;

    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    /**
     * Root directory of the thumbnails, taken from the jeecg.path.videoThumbPath property. The
     * list endpoint removes it from each stored path.
     */
    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;

    /**
     * 分页列表查询
     *
     * @param cbaFileImages
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "文件截图表-分页列表查询")
    @ApiOperation(value = "文件截图表-分页列表查询", notes = "文件截图表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(CbaFileImages cbaFileImages,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
        // Filter conditions are built from the bound entity fields plus the raw request
        // parameters.
        QueryWrapper<CbaFileImages> queryWrapper = QueryGenerator.initQueryWrapper(cbaFileImages, req.getParameterMap());
        Page<CbaFileImages> page = new Page<>(pageNo, pageSize);
        // With count optimization turned off, MyBatis-Plus computes the total from the full select
        // as written, without trimming it first.
        page.setOptimizeCountSql(false);
        // Only the rows of the requested page are loaded, so the loop below rewrites pageSize
        // records at most.
        IPage<CbaFileImages> pageList = cbaFileImagesService.page(page, queryWrapper);
        for (CbaFileImages record : pageList.getRecords()) {
            // 去掉缩略图根目录，得到相对路径
            String sonCover = record.getPath().replace(videoThumbPath, "");
            // sonPath is set only on the returned objects, and the stored path field is left
            // unchanged.
            record.setSonPath(sonCover);
        }
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param cbaFileImages
     * @return
     */
    @AutoLog(value = "文件截图表-添加")
    @ApiOperation(value = "文件截图表-添加", notes = "文件截图表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody CbaFileImages cbaFileImages) {
        // The generic save inserts the request body as it is, so any values it needs must come
        // from the caller.
        cbaFileImagesService.save(cbaFileImages);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param cbaFileImages
     * @return
     */
    @AutoLog(value = "文件截图表-编辑")
    @ApiOperation(value = "文件截图表-编辑", notes = "文件截图表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody CbaFileImages cbaFileImages) {
        // updateById finds the row by the id in the body and writes the fields the body carries.
        cbaFileImagesService.updateById(cbaFileImages);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "文件截图表-通过id删除")
    @ApiOperation(value = "文件截图表-通过id删除", notes = "文件截图表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Removes one record by id and reports success whether or not a row matched.
        cbaFileImagesService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "文件截图表-批量删除")
    @ApiOperation(value = "文件截图表-批量删除", notes = "文件截图表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Ids arrive comma-separated. For example, "a,b" removes both in one call.
        this.cbaFileImagesService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "文件截图表-通过id查询")
    @ApiOperation(value = "文件截图表-通过id查询", notes = "文件截图表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        CbaFileImages cbaFileImages = cbaFileImagesService.getById(id);
        // An unknown id returns an error Result instead of a null payload.
        if (cbaFileImages == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(cbaFileImages);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param cbaFileImages
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaFileImages cbaFileImages) {
        // The base controller exports the filtered rows, using the given title for the sheet.
        return super.exportXls(request, cbaFileImages, CbaFileImages.class, "文件截图表");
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
        // The base controller parses the uploaded file into CbaFileImages rows and saves them.
        return super.importExcel(request, response, CbaFileImages.class);
    }

}
