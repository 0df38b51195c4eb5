/*
 * Exposes REST endpoints for a master-detail record: packing-list headers with their item rows.
 * Listing and lookup by id read only the header service, and items are fetched separately by
 * header id. Add, edit, delete, batch delete and import go through service methods that receive
 * the header together with its item list, or the header ids. The page VO carries the header fields
 * plus the item list. Handlers copy the VO into a bare header entity with BeanUtils and pass the
 * items alongside it. Export reverses this: it rebuilds one VO per header by loading its items.
 */
package org.jeecg.modules.spapl.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListItemService;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListService;
import org.jeecg.modules.spapl.vo.SyPreAssembledPackingListPage;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 预装箱单主表
 */
@Api(tags="预装箱单主表")
@RestController
@RequestMapping("/spapl/syPreAssembledPackingList")
public class SyPreAssembledPackingListController {

	/**
	 * Only the import handler uses this logger, to record a failed parse or save.
	 */
	private static final Logger log = LoggerFactory.getLogger(SyPreAssembledPackingListController.class);
	/**
	 * Handles the header table and the combined header-plus-items operations.
	 */
	@Autowired
	private ISyPreAssembledPackingListService syPreAssembledPackingListService;
	
	/**
	 * Handles item rows; used to load the items belonging to one header id.
	 */
	@Autowired
	private ISyPreAssembledPackingListItemService syPreAssembledPackingListItemService;
	
	/**
	 * 分页列表查询
	 *
	 * @param syPreAssembledPackingList
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "预装箱单主表-分页列表查询")
	@ApiOperation(value="预装箱单主表-分页列表查询", notes="预装箱单主表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SyPreAssembledPackingList syPreAssembledPackingList,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filters come from both the bound entity fields and the raw request parameter map.
		QueryWrapper<SyPreAssembledPackingList> queryWrapper = QueryGenerator.initQueryWrapper(syPreAssembledPackingList, req.getParameterMap());
		// With no paging parameters, the defaults give page 1 with 10 rows.
		Page<SyPreAssembledPackingList> page = new Page<SyPreAssembledPackingList>(pageNo, pageSize);
		IPage<SyPreAssembledPackingList> pageList = syPreAssembledPackingListService.page(page, queryWrapper);
		// Returns header rows only; clients call querySyPreAssembledPackingListItemByMainId to get
		// the items.
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param syPreAssembledPackingListPage
	 * @return
	 */
	@AutoLog(value = "预装箱单主表-添加")
	@ApiOperation(value="预装箱单主表-添加", notes="预装箱单主表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SyPreAssembledPackingListPage syPreAssembledPackingListPage) {
		SyPreAssembledPackingList syPreAssembledPackingList = new SyPreAssembledPackingList();
		// BeanUtils copies only the properties whose names match. The item list is therefore
		// passed to saveMain as a separate argument.
		BeanUtils.copyProperties(syPreAssembledPackingListPage, syPreAssembledPackingList);
		// The header and its items are handed over together, so the service can link the items to
		// the header it saves.
		syPreAssembledPackingListService.saveMain(syPreAssembledPackingList, syPreAssembledPackingListPage.getSyPreAssembledPackingListItemList());
		return Result.OK("添加成功!");
	}
	
	/**
	 *  编辑
	 *
	 * @param syPreAssembledPackingListPage
	 * @return
	 */
	@AutoLog(value = "预装箱单主表-编辑")
	@ApiOperation(value="预装箱单主表-编辑", notes="预装箱单主表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody SyPreAssembledPackingListPage syPreAssembledPackingListPage) {
		SyPreAssembledPackingList syPreAssembledPackingList = new SyPreAssembledPackingList();
		BeanUtils.copyProperties(syPreAssembledPackingListPage, syPreAssembledPackingList);
		// updateMain receives the full item list from the request body. How existing items are
		// reconciled is decided inside the service.
		syPreAssembledPackingListService.updateMain(syPreAssembledPackingList, syPreAssembledPackingListPage.getSyPreAssembledPackingListItemList());
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "预装箱单主表-通过id删除")
	@ApiOperation(value="预装箱单主表-通过id删除", notes="预装箱单主表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Only the header id is passed; removing its items is left to delMain.
		syPreAssembledPackingListService.delMain(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "预装箱单主表-批量删除")
	@ApiOperation(value="预装箱单主表-批量删除", notes="预装箱单主表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids are comma-separated, so "a,b,c" becomes three ids. A gap such as "a,,b" yields
		// an empty-string id, which is passed on as well.
		this.syPreAssembledPackingListService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "预装箱单主表-通过id查询")
	@ApiOperation(value="预装箱单主表-通过id查询", notes="预装箱单主表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// An unknown id still returns Result.OK, carrying null data.
		SyPreAssembledPackingList syPreAssembledPackingList = syPreAssembledPackingListService.getById(id);
		return Result.OK(syPreAssembledPackingList);
	}

	/**
	 * 通过主表ID查询子表
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "预装箱单子表-通过主表ID查询")
	@ApiOperation(value="预装箱单子表-通过主表ID查询", notes="预装箱单主表-通过主表ID查询")
	@GetMapping(value = "/querySyPreAssembledPackingListItemByMainId")
	public Result<?> querySyPreAssembledPackingListItemListByMainId(@RequestParam(name="id",required=true) String id) {
		// Looks the items up by the header id, not by item ids.
		List<SyPreAssembledPackingListItem> syPreAssembledPackingListItemList = syPreAssembledPackingListItemService.selectByMainId(id);
		return Result.OK(syPreAssembledPackingListItemList);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param syPreAssembledPackingList
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, SyPreAssembledPackingList syPreAssembledPackingList) {
     // Step.1 组装查询条件查询数据
     QueryWrapper<SyPreAssembledPackingList> queryWrapper = QueryGenerator.initQueryWrapper(syPreAssembledPackingList, request.getParameterMap());
     LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

     //Step.2 获取导出数据
     List<SyPreAssembledPackingList> queryList = syPreAssembledPackingListService.list(queryWrapper);
     List<SyPreAssembledPackingList> syPreAssembledPackingListList = queryList;

     // Step.3 组装pageList
     List<SyPreAssembledPackingListPage> pageList = new ArrayList<SyPreAssembledPackingListPage>();
     // Runs one item query per header, so exporting N headers issues N+1 queries in total.
     for (SyPreAssembledPackingList main : syPreAssembledPackingListList) {
         SyPreAssembledPackingListPage vo = new SyPreAssembledPackingListPage();
         // The header fields are copied first, and the items are attached afterwards.
         BeanUtils.copyProperties(main, vo);
         List<SyPreAssembledPackingListItem> syPreAssembledPackingListItemList = syPreAssembledPackingListItemService.selectByMainId(main.getId());
         vo.setSyPreAssembledPackingListItemList(syPreAssembledPackingListItemList);
         pageList.add(vo);
      }

     // Step.4 AutoPoi 导出Excel
     ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
     // JeecgEntityExcelView reads the keys fileName, entity, params and data. The entity class
     // defines the sheet's columns, including the nested item list.
     mv.addObject("fileName", "预装箱单主表");
     mv.addObject("entity", SyPreAssembledPackingListPage.class);
     // The arguments are the title, the second title line and the sheet name.
     mv.addObject("params", new ExportParams("预装箱单主表数据", "导出人:exporter", "预装箱单主表"));
     mv.addObject("data", pageList);
     return mv;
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
     // The cast fails with ClassCastException on a request that is not multipart. It sits outside
     // the try block, so that exception is not caught here.
     MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
     Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
     // 只处理第一个上传文件
     Iterator<Map.Entry<String, MultipartFile>> iterator = fileMap.entrySet().iterator();
     // With no uploaded file, control skips to the final return, which reports failure inside
     // Result.OK.
     if (iterator.hasNext()) {
         Map.Entry<String, MultipartFile> entity = iterator.next();
         // 获取上传文件对象
         MultipartFile file = entity.getValue();
         ImportParams params = new ImportParams();
         // Two title rows and one header row are skipped, matching the title and second title that
         // exportXls writes above the column headers.
         params.setTitleRows(2);
         params.setHeadRows(1);
         params.setNeedSave(true);
         try {
             // Each parsed page object holds one header and its item list.
             List<SyPreAssembledPackingListPage> list = ExcelImportUtil.importExcel(file.getInputStream(), SyPreAssembledPackingListPage.class, params);
             for (SyPreAssembledPackingListPage page : list) {
                 SyPreAssembledPackingList po = new SyPreAssembledPackingList();
                 BeanUtils.copyProperties(page, po);
                 // Each header is saved in its own call. An exception partway returns an error
                 // after the earlier headers have already been passed to saveMain.
                 syPreAssembledPackingListService.saveMain(po, page.getSyPreAssembledPackingListItemList());
             }
             // The reported count is the number of headers imported, not the number of items.
             return Result.OK("文件导入成功！数据行数:" + list.size());
         } catch (Exception e) {
             log.error(e.getMessage(),e);
             return Result.error("文件导入失败:"+e.getMessage());
         } finally {
             try {
                 // Runs after both the success and the error return, so the upload's stream is
                 // closed either way.
                 file.getInputStream().close();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
     }
     // Reached only when the request carries no file.
     return Result.OK("文件导入失败！");
  }

}
