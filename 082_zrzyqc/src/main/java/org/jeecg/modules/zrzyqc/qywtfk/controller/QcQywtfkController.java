/*
 * Serves REST endpoints for enterprise problem-feedback records (QcQywtfk): paged lists, a status
 * workflow, CRUD, and Excel import and export. Every list endpoint starts from a QueryGenerator
 * wrapper built from the bound entity and the raw request parameters. It then narrows that wrapper
 * by the wtlx type (the 企业注册 type versus all others) and by the wtzt status, and pages it through
 * the service. The workflow endpoints load a record by id, change wtzt among the values 0 to 4
 * only from specific earlier values, and save it back. The edit endpoint joins that workflow by
 * calling sfsh directly when the submitted status is 1.
 */
package org.jeecg.modules.zrzyqc.qywtfk.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.aspect.annotation.PermissionData;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.zrzyqc.qywtfk.entity.QcQywtfk;
import org.jeecg.modules.zrzyqc.qywtfk.service.IQcQywtfkService;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 企业问题反馈
 */
@Api(tags = "企业问题反馈")
@RestController
@RequestMapping("/qcsb.qywtfk/qcQywtfk")
public class QcQywtfkController extends JeecgController<QcQywtfk, IQcQywtfkService> {
    private static final Logger log = LoggerFactory.getLogger(QcQywtfkController.class);

    /**
     * All data access in this controller goes through this service; apart from the generic page,
     * get, save, update and remove calls, its only other method used here is upSfsb.
     */
    @Autowired
    private IQcQywtfkService qcQywtfkService;

    /**
     * 分页列表查询
     */
    @ApiOperation(value = "企业问题反馈-分页列表查询", notes = "企业问题反馈-分页列表查询")
    @GetMapping(value = "/list")
    @PermissionData(pageComponent = "qcsb/qywtfk/QcQywtfkList")
    public Result<IPage<QcQywtfk>> queryPageList(QcQywtfk qcQywtfk,
                                                 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                 HttpServletRequest req) {
        // QueryGenerator turns the bound fields and request parameters into conditions, and the
        // notIn below is ANDed on top of them. So this list never returns a record whose wtlx is
        // 企业注册; a client that filters by that type gets an empty page.
        QueryWrapper<QcQywtfk> queryWrapper = QueryGenerator.initQueryWrapper(qcQywtfk, req.getParameterMap());
        // Page numbers start at 1: with the defaults, pageNo 1 and pageSize 10 give rows 1 to 10,
        // and pageNo 3 gives rows 21 to 30.
        Page<QcQywtfk> page = new Page<QcQywtfk>(pageNo, pageSize);
        queryWrapper.notIn("wtlx", "企业注册");
        IPage<QcQywtfk> pageList = qcQywtfkService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * Lists 企业注册 records whose wtzt is 1 or 2, the values a record holds after submission and
     * before wcsh has written a review outcome.
     */
    @ApiOperation(value = "企业问题反馈-分页列表查询", notes = "企业问题反馈-分页列表查询")
    @GetMapping(value = "/list_qyzc")
    public Result<IPage<QcQywtfk>> queryPageList_qyzc(QcQywtfk qcQywtfk,
                                                 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                 HttpServletRequest req) {
        QueryWrapper<QcQywtfk> queryWrapper = QueryGenerator.initQueryWrapper(qcQywtfk, req.getParameterMap());
        Page<QcQywtfk> page = new Page<QcQywtfk>(pageNo, pageSize);
        List<Integer> sbzts=new ArrayList<>();
        sbzts.add(1);
        sbzts.add(2);
        // Both conditions are ANDed with the generated ones, so a client-supplied wtzt outside 1
        // and 2 yields an empty page rather than widening the set.
        queryWrapper.in("wtzt",sbzts);
        queryWrapper.eq("wtlx", "企业注册");
        IPage<QcQywtfk> pageList = qcQywtfkService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * Same as list_qyzc but for wtzt 3 or 4, the two values wcsh writes for the 通过 and 不通过
     * outcomes, that is, 企业注册 records that already have a review result.
     */
    @ApiOperation(value = "企业问题反馈-分页列表查询", notes = "企业问题反馈-分页列表查询")
    @GetMapping(value = "/list_qyzc2")
    public Result<IPage<QcQywtfk>> queryPageList_qyzc2(QcQywtfk qcQywtfk,
                                                 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                 HttpServletRequest req) {
        QueryWrapper<QcQywtfk> queryWrapper = QueryGenerator.initQueryWrapper(qcQywtfk, req.getParameterMap());
        Page<QcQywtfk> page = new Page<QcQywtfk>(pageNo, pageSize);
        List<Integer> sbzts=new ArrayList<>();
        sbzts.add(3);
        sbzts.add(4);
        queryWrapper.in("wtzt",sbzts);
        queryWrapper.eq("wtlx", "企业注册");
        IPage<QcQywtfk> pageList = qcQywtfkService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    @ApiOperation(value = "企业问题反馈-分页列表查询", notes = "企业问题反馈-分页列表查询")
    @GetMapping(value = "/list_qyzc4")
    @PermissionData(pageComponent = "qcsb/qywtfk/QcQywtfkList_qyzc4")
    public Result<IPage<QcQywtfk>> queryPageList_qyzc4(QcQywtfk qcQywtfk,
                                                 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                 HttpServletRequest req) {
        QueryWrapper<QcQywtfk> queryWrapper = QueryGenerator.initQueryWrapper(qcQywtfk, req.getParameterMap());
        Page<QcQywtfk> page = new Page<QcQywtfk>(pageNo, pageSize);
        // The principal must be a LoginUser, so the cast and the later getUsername calls need a
        // logged-in Shiro subject.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String sysOrgCode = sysUser.getOrgCode();

        // The system API is fetched from the Spring context by the bean name sysBaseApiImpl
        // instead of being injected, so a bean with that exact name must be registered.
        ISysBaseAPI sysBaseAPI = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        //查询登录人角色
        List<String> roleList = sysBaseAPI.getRolesByUsername(sysUser.getUsername());
        // Each role adds its conditions to the same wrapper, and all of them are ANDed. A user who
        // holds sbyh plus other roles gets the create_by restriction plus repeated identical type
        // and status conditions, so they see only their own 企业注册 records with wtzt 4. A user with
        // no roles gets none of these conditions.
        for (String t : roleList) {
            if (t.equals("sbyh")) {
                queryWrapper.eq("create_by", sysUser.getUsername());
                queryWrapper.eq("wtlx", "企业注册");
                queryWrapper.eq("wtzt", 4);
            } else {
                queryWrapper.eq("wtlx", "企业注册");
                queryWrapper.eq("wtzt", 4);
            }
        }
        IPage<QcQywtfk> pageList = qcQywtfkService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * Lists feedback of every type except 企业注册 whose wtzt is 1 or 2, the non-registration
     * counterpart of list_qyzc.
     */
    @ApiOperation(value = "企业问题反馈-分页列表查询", notes = "企业问题反馈-分页列表查询")
    @GetMapping(value = "/list1")
    public Result<IPage<QcQywtfk>> queryPageList1(QcQywtfk qcQywtfk,
                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                  HttpServletRequest req) {
        QueryWrapper<QcQywtfk> queryWrapper = QueryGenerator.initQueryWrapper(qcQywtfk, req.getParameterMap());
        Page<QcQywtfk> page = new Page<QcQywtfk>(pageNo, pageSize);
        List<Integer> sbzts=new ArrayList<>();
        sbzts.add(1);
        sbzts.add(2);
        queryWrapper.in("wtzt",sbzts);
        queryWrapper.notIn("wtlx", "企业注册");
        IPage<QcQywtfk> pageList = qcQywtfkService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * Lists feedback of every type except 企业注册 whose wtzt is 3 or 4, meaning records that already
     * have a review outcome.
     */
    @ApiOperation(value = "企业问题反馈-分页列表查询", notes = "企业问题反馈-分页列表查询")
    @GetMapping(value = "/list2")
    public Result<IPage<QcQywtfk>> queryPageList2(QcQywtfk qcQywtfk,
                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                  HttpServletRequest req) {
        QueryWrapper<QcQywtfk> queryWrapper = QueryGenerator.initQueryWrapper(qcQywtfk, req.getParameterMap());
        Page<QcQywtfk> page = new Page<QcQywtfk>(pageNo, pageSize);
        List<Integer> sbzts=new ArrayList<>();
        sbzts.add(3);
        sbzts.add(4);
        queryWrapper.in("wtzt",sbzts);
        queryWrapper.notIn("wtlx", "企业注册");
        IPage<QcQywtfk> pageList = qcQywtfkService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    @ApiOperation(value = "企业问题反馈-分页列表查询", notes = "企业问题反馈-分页列表查询")
    @GetMapping(value = "/list4")
    @PermissionData(pageComponent = "qcsb/qywtfk/QcQywtfkList4")
    public Result<IPage<QcQywtfk>> queryPageList4(QcQywtfk qcQywtfk,
                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                  HttpServletRequest req) {
        QueryWrapper<QcQywtfk> queryWrapper = QueryGenerator.initQueryWrapper(qcQywtfk, req.getParameterMap());
        Page<QcQywtfk> page = new Page<QcQywtfk>(pageNo, pageSize);
        // As in list_qyzc4, the caller must be a logged-in LoginUser; here the organisation code
        // is used as a filter value.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String sysOrgCode = sysUser.getOrgCode();

        ISysBaseAPI sysBaseAPI = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        //查询登录人角色
        List<String> roleList = sysBaseAPI.getRolesByUsername(sysUser.getUsername());
        // Uses the same per-role build-up as list_qyzc4, but an sbyh role narrows by the caller's
        // organisation code in sys_org_code instead of by creator. So sbyh users see wtzt 4
        // feedback of any non-企业注册 type from their whole organisation.
        for (String t : roleList) {
            if (t.equals("sbyh")) {
                queryWrapper.eq("sys_org_code", sysOrgCode);
                queryWrapper.eq("wtzt", 4);
                queryWrapper.notIn("wtlx", "企业注册");
            } else {
                queryWrapper.eq("wtzt", 4);
                queryWrapper.notIn("wtlx", "企业注册");
            }
        }
        IPage<QcQywtfk> pageList = qcQywtfkService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    @AutoLog(value = "用地单位信息是否上报")
    @ApiOperation(value = "用地单位信息是否上报", notes = "用地单位信息是否上报")
    @GetMapping(value = "/sfsb")
    public Result<String> sfshz(String id) {
        // The update itself is done by the service's upSfsb, and the same success message is
        // returned after it.
        qcQywtfkService.upSfsb(id);
        return Result.OK("提交成功!");
    }

    @AutoLog(value = "用地单位信息是否审核")
    @ApiOperation(value = "用地单位信息是否审核", notes = "用地单位信息是否审核")
    @GetMapping(value = "/sfsh")
    public Result<String> sfsh(String id) {
        QcQywtfk qk = new QcQywtfk();
        // getById replaces the freshly built entity. Only wtzt 1 moves to 2; any other status is
        // left unchanged, and the same message is returned either way. The edit endpoint relies on
        // this step to move a just-edited status-1 record straight to 2.
        qk = qcQywtfkService.getById(id);
        if (qk.getWtzt() == 1) {
            qk.setWtzt(2);
            qcQywtfkService.saveOrUpdate(qk);
        }
        return Result.OK("审核中!");
    }

    @AutoLog(value = "用地单位信息是否可以撤回")
    @ApiOperation(value = "用地单位信息是否可以撤回", notes = "用地单位信息是否可以撤回")
    @GetMapping(value = "/sfch")
    public Result<String> sfch(String id) {
        QcQywtfk qc = new QcQywtfk();
        qc = qcQywtfkService.getById(id);
        // Withdrawal is allowed only from wtzt 1 and sets it back to 0. Once sfsh has moved the
        // record to 2 or beyond, the caller gets an error instead.
        if (qc.getWtzt() == 1) {
            qc.setWtzt(0);
            qcQywtfkService.saveOrUpdate(qc);
            return Result.OK("撤回成功!");
        } else {
            return Result.error("无法撤回！");
        }
    }

    @AutoLog(value = "用地单位信息审核结果")
    @ApiOperation(value = "用地单位信息审核结果", notes = "用地单位信息审核结果")
    @GetMapping(value = "/wcsh")
    public Result<String> wcsh(String id) {
        QcQywtfk qc = new QcQywtfk();
        qc = qcQywtfkService.getById(id);
        // sftgsh must be filled in before this call. 通过 maps to wtzt 3 and 不通过 maps to 4; any
        // other non-null value leaves wtzt unchanged, but the record is still saved and success is
        // reported.
        if (qc.getSftgsh() != null) {
            if (qc.getSftgsh().equals("通过")) {
                qc.setWtzt(3);
                String sysOrgCode = qc.getSysOrgCode();
            } else if (qc.getSftgsh().equals("不通过")) {
                qc.setWtzt(4);
            }
            qcQywtfkService.saveOrUpdate(qc);
            return Result.OK("完成审核!");
        } else {
            return Result.error("请先进行审核！");
        }

    }

    @AutoLog(value = "用地单位信息重新上报")
    @ApiOperation(value = "用地单位信息重新上报", notes = "用地单位信息重新上报")
    @GetMapping(value = "/cxsb")
    public Result<String> cxsb(String id) {
        QcQywtfk qk = new QcQywtfk();
        qk = qcQywtfkService.getById(id);
        // Resubmission resets only a record with wtzt 4, the 不通过 outcome, back to 0, so it can go
        // through edit and sfsh again. Records in other states stay as they are and get the same
        // reply.
        if (qk.getWtzt() == 4) {
            qk.setWtzt(0);
            qcQywtfkService.saveOrUpdate(qk);
        }
        return Result.OK("审核中!");
    }

    /**
     * 添加
     */
    @AutoLog(value = "企业问题反馈-添加")
    @ApiOperation(value = "企业问题反馈-添加", notes = "企业问题反馈-添加")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody QcQywtfk qcQywtfk) {
        // The body is saved exactly as posted, including whatever wtzt the client sends; no
        // starting status is set here.
        qcQywtfkService.save(qcQywtfk);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     */
    @AutoLog(value = "企业问题反馈-编辑")
    @ApiOperation(value = "企业问题反馈-编辑", notes = "企业问题反馈-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody QcQywtfk qcQywtfk) {
        qcQywtfkService.updateById(qcQywtfk);
        // updateById writes first. Then, if the submitted status is 1, sfsh reloads the row and
        // moves it to 2 in a second save, so such an edit ends with wtzt 2 stored. The null check
        // is needed because getWtzt returns a boxed value, and comparing null with 1 would throw.
        if (qcQywtfk.getWtzt() != null && qcQywtfk.getWtzt()== 1){
            sfsh(qcQywtfk.getId());
        }
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     */
    @AutoLog(value = "企业问题反馈-通过id删除")
    @ApiOperation(value = "企业问题反馈-通过id删除", notes = "企业问题反馈-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        qcQywtfkService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     */
    @AutoLog(value = "企业问题反馈-批量删除")
    @ApiOperation(value = "企业问题反馈-批量删除", notes = "企业问题反馈-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is one comma-separated string: for example, "a1,b2,c3" becomes three ids. The parts
        // are not trimmed, so a space after a comma stays part of the next id.
        this.qcQywtfkService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     */
    @ApiOperation(value = "企业问题反馈-通过id查询", notes = "企业问题反馈-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<QcQywtfk> queryById(@RequestParam(name = "id", required = true) String id) {
        QcQywtfk qcQywtfk = qcQywtfkService.getById(id);
        // getById gives null when no row matches, and that case becomes an error result rather
        // than an OK with empty data.
        if (qcQywtfk == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(qcQywtfk);
    }

    /**
     * 导出excel
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, QcQywtfk qcQywtfk) {
        // Export is delegated to the JeecgController base, with the bound entity passed as the
        // filter template along with the entity class and the title text.
        return super.exportXls(request, qcQywtfk, QcQywtfk.class, "企业问题反馈");
    }

    /**
     * 通过excel导入数据
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is handled by the base class, which reads the uploaded rows as QcQywtfk.
        return super.importExcel(request, response, QcQywtfk.class);
    }

}
