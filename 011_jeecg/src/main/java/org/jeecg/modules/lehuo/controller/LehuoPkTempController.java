/*
 * REST endpoints under /lehuo/pk/temp manage PK templates, each stored as a main row with two
 * child lists: rules and las links. List endpoints read the main table directly and keep only rows
 * whose del_flag equals CommonConstant.NO, while the lobby view groups those rows by player count
 * and merges in the caller's recent games. Add, edit, delete and Excel import hand the main entity
 * and its child lists together to the template service's saveMain, updateMain, delMain and
 * delBatchMain, so child handling happens inside that service. Export does the reverse, rebuilding
 * each template with its two child lists as one LehuoPkTempPage row before AutoPoi renders the
 * sheet.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;
import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoPkLasService;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempLasService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempRuleService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.jeecg.modules.lehuo.vo.LehuoPkTempPage;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: lehuo_pk_temp
 */
@Api(tags = "lehuo_pk_temp")
@RestController
@RequestMapping("/lehuo/pk/temp")
public class LehuoPkTempController {

    /**
     * Used only by importExcel to log a failed import with its stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(LehuoPkTempController.class);

    @Autowired
    private ILehuoPkTempService lehuoPkTempService;

    @Autowired
    private ILehuoPkTempRuleService lehuoPkTempRuleService;

    /**
     * Link rows joining a template to las ids; queryById resolves them into LehuoPkLas objects
     * through lehuoPkLasService.
     */
    @Autowired
    private ILehuoPkTempLasService lehuoPkTempLasService;

    @Autowired
    private ILehuoPkLasService lehuoPkLasService;

    @Autowired
    private ILehuoPkRuleService lehuoPkRuleService;

    /**
     * Supplies the recent-games list that listTempAndRecent places under the key pks1.
     */
    @Autowired
    private ILehuoGamePkService lehuoGamePkService;

    /**
     * Used to turn a template's numeric category into a display name through the
     * lehuo_pk_temp_category dictionary.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * 分页列表查询
     *
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-分页列表查询")
    @ApiOperation(value = "lehuo_pk_temp-分页列表查询", notes = "lehuo_pk_temp-分页列表查询")
    @GetMapping(value = "/listTempAndRecent")
    public Result<?> listTempAndRecent(HttpServletRequest req) {
        // Needs an authenticated Shiro subject, because loginUser.getId() is dereferenced when the
        // recent list is loaded at the end.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // 模版 pk
        LambdaQueryWrapper<LehuoPkTemp> wrapperPkTemp = new LambdaQueryWrapper<LehuoPkTemp>();
        wrapperPkTemp.eq(LehuoPkTemp::getDelFlag, CommonConstant.NO);
        wrapperPkTemp.orderByAsc(LehuoPkTemp::getCategorySeq);
        // Sorting by categorySeq and then seq matters because groupingBy below keeps encounter
        // order, so every group's list stays in this order.
        wrapperPkTemp.orderByAsc(LehuoPkTemp::getSeq);
        List<LehuoPkTemp> listPkTemp = lehuoPkTempService.list(wrapperPkTemp);
        // Collectors.groupingBy throws on a null key, so every non-deleted template needs a
        // playerCount; the outer map is a HashMap, so player counts come back in no set order.
        Map<Integer, List<LehuoPkTemp>> mapPkTemp = listPkTemp.stream().collect(Collectors.groupingBy(LehuoPkTemp::getPlayerCount));

        Map<String, Object> map = new HashMap<>();
        Set set = mapPkTemp.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            // The raw Set yields Object, so the key is converted back to Integer before it is
            // compared and used for lookup.
            Integer key = Convert.toInt(iterator.next());
            // 4 人分类
            if (key == 4) {
                List<LehuoPkTemp> lst = mapPkTemp.get(key);
                for (LehuoPkTemp lehuoPkTemp : lst) {
                    // The category is turned into a String by concatenation because translateDict
                    // takes a dictionary code and a string item value.
                    String categoryName = sysBaseAPI.translateDict("lehuo_pk_temp_category", "" + lehuoPkTemp.getCategory());
                    lehuoPkTemp.setCategoryName(categoryName);
                }
                // Grouping uses the translated name just set above, so templates sharing a display
                // name are merged; a null name would make groupingBy throw.
                Map<String, List<LehuoPkTemp>> pksByCategory = lst.stream().collect(Collectors.groupingBy(LehuoPkTemp::getCategoryName));
                map.put("pks" + key, pksByCategory);

            } else {
                map.put("pks" + key, mapPkTemp.get(key));
            }

        }
        // This put runs after the loop, so it replaces any "pks1" entry built from templates with
        // a player count of 1.
        map.put("pks1", lehuoGamePkService.getListRecent(loginUser.getId()));


        return Result.OK(map);
    }

    /**
     * 分页列表查询
     *
     * @param lehuoPkTemp
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-分页列表查询")
    @ApiOperation(value = "lehuo_pk_temp-分页列表查询", notes = "lehuo_pk_temp-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(LehuoPkTemp lehuoPkTemp,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "100") Integer pageSize,
                                   HttpServletRequest req) {
        // QueryGenerator turns the entity's filled fields and the request parameters into
        // conditions, and the del_flag condition is added on top of them.
        QueryWrapper<LehuoPkTemp> queryWrapper = QueryGenerator.initQueryWrapper(lehuoPkTemp, req.getParameterMap());
        queryWrapper.eq("del_flag", CommonConstant.NO);
        // With the defaults, a call with no paging parameters returns the first 100 matching rows.
        Page<LehuoPkTemp> page = new Page<LehuoPkTemp>(pageNo, pageSize);
        IPage<LehuoPkTemp> pageList = lehuoPkTempService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param lehuoPkTemp
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-分页列表查询")
    @ApiOperation(value = "lehuo_pk_temp-分页列表查询", notes = "lehuo_pk_temp-分页列表查询")
    @GetMapping(value = "/listForMatch")
    public Result<?> queryPageListForMatch(LehuoPkTemp lehuoPkTemp,
                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                           @RequestParam(name = "pageSize", defaultValue = "100") Integer pageSize,
                                           HttpServletRequest req) {
        QueryWrapper<LehuoPkTemp> queryWrapper = QueryGenerator.initQueryWrapper(lehuoPkTemp, req.getParameterMap());
        // These fixed conditions are added after the generated ones, so a request cannot widen the
        // result beyond four-player templates whose score_type is not 200.
        queryWrapper.eq("player_count", 4);
        queryWrapper.ne("score_type", 200);
        queryWrapper.eq("del_flag", CommonConstant.NO);

        Page<LehuoPkTemp> page = new Page<LehuoPkTemp>(pageNo, pageSize);
        IPage<LehuoPkTemp> pageList = lehuoPkTempService.page(page, queryWrapper);
        return Result.OK(pageList);
    }


    /**
     * 添加
     *
     * @param lehuoPkTempPage
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-添加")
    @ApiOperation(value = "lehuo_pk_temp-添加", notes = "lehuo_pk_temp-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody LehuoPkTempPage lehuoPkTempPage) {
        LehuoPkTemp lehuoPkTemp = new LehuoPkTemp();
        // Copies the main-table fields from the page object, while the two child lists are passed
        // to saveMain separately.
        BeanUtils.copyProperties(lehuoPkTempPage, lehuoPkTemp);
        lehuoPkTempService.saveMain(lehuoPkTemp, lehuoPkTempPage.getLehuoPkTempRuleList(), lehuoPkTempPage.getLehuoPkTempLasList());
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param lehuoPkTempPage
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-编辑")
    @ApiOperation(value = "lehuo_pk_temp-编辑", notes = "lehuo_pk_temp-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody LehuoPkTempPage lehuoPkTempPage) {
        LehuoPkTemp lehuoPkTemp = new LehuoPkTemp();
        BeanUtils.copyProperties(lehuoPkTempPage, lehuoPkTemp);
        // The id comes from the request body; the stored row is looked up only to confirm it
        // exists, and the copied entity, not the loaded one, is what updateMain receives.
        LehuoPkTemp lehuoPkTempEntity = lehuoPkTempService.getById(lehuoPkTemp.getId());
        if (lehuoPkTempEntity == null) {
            return Result.error("未找到对应数据");
        }
        lehuoPkTempService.updateMain(lehuoPkTemp, lehuoPkTempPage.getLehuoPkTempRuleList(), lehuoPkTempPage.getLehuoPkTempLasList());
        return Result.OK("编辑成功!");
    }

    @AutoLog(value = "lehuo_pk_temp- 编辑 玩法介绍")
    @ApiOperation(value = "lehuo_pk_temp- 编辑 玩法介绍", notes = "lehuo_pk_temp- 编辑 玩法介绍")
    @PutMapping(value = "/editDesc")
    public Result<?> editDesc(@RequestBody LehuoPkTemp temp) {
        // A missing body or a missing id is rejected before any lookup, with the same message as
        // an unknown id.
        if (ObjectUtil.isEmpty(temp) || StringUtils.isEmpty(temp.getId())) {
            return Result.error("未找到对应数据");
        }
        LehuoPkTemp lehuoPkTempEntity = lehuoPkTempService.getById(temp.getId());
        if (lehuoPkTempEntity == null) {
            return Result.error("未找到对应数据");
        }
        // Only the description is taken from the request; the loaded row is written back, so every
        // other column keeps its stored value.
        lehuoPkTempEntity.setDescription(temp.getDescription());
        lehuoPkTempService.updateById(lehuoPkTempEntity);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-通过id删除")
    @ApiOperation(value = "lehuo_pk_temp-通过id删除", notes = "lehuo_pk_temp-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Removal of the main row and its children is left to delMain; the response reports
        // success whenever the call returns without throwing.
        lehuoPkTempService.delMain(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-批量删除")
    @ApiOperation(value = "lehuo_pk_temp-批量删除", notes = "lehuo_pk_temp-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids are split on commas, so "a,b" becomes ["a","b"]; an empty segment such as the
        // middle of "a,,b" is passed through as an empty id.
        this.lehuoPkTempService.delBatchMain(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp-通过id查询")
    @ApiOperation(value = "lehuo_pk_temp-通过id查询", notes = "lehuo_pk_temp-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        LehuoPkTemp lehuoPkTemp = lehuoPkTempService.getById(id);
        if (lehuoPkTemp == null) {
            return Result.error("未找到对应数据");
        }

        // 关卡
        List<LehuoPkTempLas> listTempLas = lehuoPkTempLasService.selectByMainId(id);
        // lass is set only when the template has link rows; with none, the field is left as
        // getById loaded it.
        if (ObjectUtil.isNotEmpty(listTempLas) && listTempLas.size() > 0) {
            // Only the las ids are kept from the link rows, and the full las records are then
            // loaded by those ids in one call.
            List<String> lasIds = listTempLas.stream().map(LehuoPkTempLas::getLasId).collect(Collectors.toList());
            List<LehuoPkLas> listLas = lehuoPkLasService.listByIds(lasIds);
            lehuoPkTemp.setLass(listLas);
        }

        return Result.OK(lehuoPkTemp);
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp_rule通过主表ID查询")
    @ApiOperation(value = "lehuo_pk_temp_rule主表ID查询", notes = "lehuo_pk_temp_rule-通主表ID查询")
    @GetMapping(value = "/queryLehuoPkTempRuleByMainId")
    public Result<?> queryLehuoPkTempRuleListByMainId(@RequestParam(name = "id", required = true) String id) {
        // Returns the rule child rows for the given main id with no del_flag filtering.
        List<LehuoPkTempRule> lehuoPkTempRuleList = lehuoPkTempRuleService.selectByMainId(id);
        return Result.OK(lehuoPkTempRuleList);
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "lehuo_pk_temp_las通过主表ID查询")
    @ApiOperation(value = "lehuo_pk_temp_las主表ID查询", notes = "lehuo_pk_temp_las-通主表ID查询")
    @GetMapping(value = "/queryLehuoPkTempLasByMainId")
    public Result<?> queryLehuoPkTempLasListByMainId(@RequestParam(name = "id", required = true) String id) {
        List<LehuoPkTempLas> lehuoPkTempLasList = lehuoPkTempLasService.selectByMainId(id);
        return Result.OK(lehuoPkTempLasList);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param lehuoPkTemp
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoPkTemp lehuoPkTemp) {
        // Step.1 组装查询条件查询数据
        QueryWrapper<LehuoPkTemp> queryWrapper = QueryGenerator.initQueryWrapper(lehuoPkTemp, request.getParameterMap());
        // The principal is needed only for the exporter's name in the sheet's second title.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // Only the generated conditions apply here; unlike the list endpoints, no del_flag
        // condition is added.
        List<LehuoPkTemp> queryList = lehuoPkTempService.list(queryWrapper);
        // 过滤选中数据
        String selections = request.getParameter("selections");
        List<LehuoPkTemp> lehuoPkTempList = new ArrayList<>();
        // With no selections parameter every queried row is exported; otherwise the ids are
        // matched in memory, so "a,c" keeps only the rows with ids a and c among the queried ones.
        if (oConvertUtils.isEmpty(selections)) {
            lehuoPkTempList = queryList;
        } else {
            List<String> selectionList = Arrays.asList(selections.split(","));
            lehuoPkTempList = queryList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
        }

        List<LehuoPkTempPage> pageList = new ArrayList<LehuoPkTempPage>();
        // Each exported template costs two more queries, one per child list, so 50 templates mean
        // 100 child lookups.
        for (LehuoPkTemp main : lehuoPkTempList) {
            LehuoPkTempPage vo = new LehuoPkTempPage();
            BeanUtils.copyProperties(main, vo);
            List<LehuoPkTempRule> lehuoPkTempRuleList = lehuoPkTempRuleService.selectByMainId(main.getId());
            vo.setLehuoPkTempRuleList(lehuoPkTempRuleList);
            List<LehuoPkTempLas> lehuoPkTempLasList = lehuoPkTempLasService.selectByMainId(main.getId());
            vo.setLehuoPkTempLasList(lehuoPkTempLasList);
            pageList.add(vo);
        }

        //Step.3 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", "lehuo_pk_temp列表");
        mv.addObject("entity", LehuoPkTempPage.class);
        // The ExportParams arguments are the title, the second title naming the exporter, and the
        // sheet name.
        mv.addObject("params", new ExportParams("lehuo_pk_temp数据", "导出人:" + sysUser.getRealname(), "lehuo_pk_temp"));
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
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // The parser skips two title rows and reads one header row before data rows begin.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                // Each sheet row becomes a LehuoPkTempPage, whose child lists are then saved with
                // the main row in the same saveMain call used by add.
                List<LehuoPkTempPage> list = ExcelImportUtil.importExcel(file.getInputStream(), LehuoPkTempPage.class, params);
                for (LehuoPkTempPage page : list) {
                    LehuoPkTemp po = new LehuoPkTemp();
                    BeanUtils.copyProperties(page, po);
                    lehuoPkTempService.saveMain(po, page.getLehuoPkTempRuleList(), page.getLehuoPkTempLasList());
                }
                // Returning inside the loop means only the first file in the request is imported;
                // the count is the number of parsed rows.
                return Result.OK("文件导入成功！数据行数:" + list.size());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Any parse or save error ends the import with the exception message in the
                // response.
                return Result.error("文件导入失败:" + e.getMessage());
            } finally {
                try {
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request carries no files; it returns an OK result whose message
        // reports failure.
        return Result.OK("文件导入失败！");
    }

}
