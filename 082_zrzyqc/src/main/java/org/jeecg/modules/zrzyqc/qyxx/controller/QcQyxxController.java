/*
 * Serves REST endpoints for QcQyxx unit records in two org-code branches, prefix A04 and prefix
 * A03, along with dashboard counters and land statistics read through the QcSsgqzysytdqk service.
 * List endpoints build a MyBatis-Plus QueryWrapper from the bound entity and request parameters,
 * narrow it by org-code prefix and sfsb status, and page through IQcQyxxService. Records move
 * through sfsb values 0 to 4 by separate GET calls: withdraw 1→0, start audit 1→2, finish audit to
 * 3 or 4 from the stored shzt, restore to 3, and reset 4→0. Dashboard endpoints take the caller
 * from the Shiro subject, get role codes from the sysBaseApiImpl bean, and choose per-user or
 * global service counts. Statistics endpoints run grouped aggregates and reshape the rows into
 * name/value lists.
 */
package org.jeecg.modules.zrzyqc.qyxx.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk;
import org.jeecg.modules.zrzyqc.qcsb.service.IQcSsgqzysytdqkService;
import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;
import org.jeecg.modules.zrzyqc.qyxx.service.IQcQyxxService;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
 * @Description: 用地单位信息
 */
@Api(tags = "用地单位信息")
@RestController
@RequestMapping("/qcsb.qyxx/qcQyxx")
public class QcQyxxController extends JeecgController<QcQyxx, IQcQyxxService> {
    private static final Logger log = LoggerFactory.getLogger(QcQyxxController.class);
    /**
     * Main service for QcQyxx rows. It backs paging, CRUD, the sfsb status moves and the custom
     * count queries used by the dashboard endpoints.
     */
    @Autowired
    private IQcQyxxService qcQyxxService;

    /**
     * Service for land-parcel rows (QcSsgqzysytdqk). It is only read here: for the status-4 count
     * in getNumber and for most of the grouped aggregates in the statistics endpoints.
     */
    @Autowired
    private IQcSsgqzysytdqkService qcSsgqzysytdqkService;
    /**
     * Upload root taken from configuration. Both Excel exports pass it as the image base path of
     * their ExportParams.
     */
    @Value("${jeecg.path.upload}")
    private String upLoadPath;

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "用地单位信息-分页列表查询", notes = "用地单位信息-分页列表查询")
    @GetMapping(value = "/list")
    @PermissionData(pageComponent = "qcsb/qyxx/QcQyxxList")
    public Result<IPage<QcQyxx>> queryPageList(QcQyxx qcQyxx,
                                               @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                               @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                               HttpServletRequest req) {

        // QueryGenerator turns the bound fields of qcQyxx and the raw request parameters into
        // WHERE terms. The prefix term added below is ANDed onto them, so client filters can only
        // narrow the result within org codes starting with A04.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // likeRight renders as org_code LIKE 'A04%', which is a prefix match. For example "A04A01"
        // matches and "A03A01" does not.
        queryWrapper.likeRight("org_code", "A04");
        // Paging is 1-based, with pageNo defaulting to 1 and pageSize to 10. page() returns the
        // records for that page together with the total row count.
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "机关事业单位用地单位信息-分页列表查询", notes = "机关事业单位用地单位信息-分页列表查询")
    @GetMapping(value = "/list5")
    @PermissionData(pageComponent = "sydwqcsb/sydwxx/QcQyxxList")
    public Result<IPage<QcQyxx>> queryPageList5(QcQyxx qcQyxx,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {

        // Same flow as /list, but for the A03 prefix and under the data-permission rules of a
        // different page component.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        queryWrapper.likeRight("org_code", "A03");
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "用地单位信息-分页列表查询", notes = "用地单位信息-分页列表查询")
    @GetMapping(value = "/listBygly")
    public Result<IPage<QcQyxx>> queryPageListGly(QcQyxx qcQyxx,
                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                  HttpServletRequest req) {

        // Unlike /list, this variant matches the prefix on sys_org_code rather than org_code. It
        // has no @PermissionData, so it is restricted only by the prefix and the client's own
        // parameters.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        queryWrapper.likeRight("sys_org_code", "A04");
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * A03 counterpart of /listBygly: prefix match on sys_org_code, with no status filter and no
     * data-permission binding.
     */
    @ApiOperation(value = "用地单位信息-分页列表查询", notes = "用地单位信息-分页列表查询")
    @GetMapping(value = "/listByglyy")
    public Result<IPage<QcQyxx>> queryPageListGly2(QcQyxx qcQyxx,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest req) {

        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());
        queryWrapper.likeRight("sys_org_code", "A03");
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "用地单位信息-分页列表查询", notes = "用地单位信息-分页列表查询")
    @GetMapping(value = "/list1")
    public Result<IPage<QcQyxx>> queryPageList1(QcQyxx qcQyxx,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {

        // Returns A04 rows in sfsb 1 or 2. A row in state 1 can still be withdrawn by /sfch; /sfsh
        // moves a row from state 1 to state 2.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());

        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        List<Integer> sbzts = new ArrayList<>();
        sbzts.add(1);
        sbzts.add(2);
        // The status list is built fresh on each request and renders as sfsb IN (1,2). It is
        // combined by AND with the generated terms and the prefix.
        queryWrapper.in("sfsb", sbzts);
        queryWrapper.likeRight("org_code", "A04");
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "用地单位信息-分页列表查询", notes = "用地单位信息-分页列表查询")
    @GetMapping(value = "/list7")
    public Result<IPage<QcQyxx>> queryPageList7(QcQyxx qcQyxx,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {

        // A03 counterpart of /list1: sfsb IN (1,2) plus org_code starting with A03.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        List<Integer> sbzts = new ArrayList<>();
        sbzts.add(1);
        sbzts.add(2);
        queryWrapper.in("sfsb", sbzts);
        queryWrapper.likeRight("org_code", "A03");
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "用地单位信息-分页列表查询", notes = "用地单位信息-分页列表查询")
    @GetMapping(value = "/list2")
    public Result<IPage<QcQyxx>> queryPageList2(QcQyxx qcQyxx,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {

        // Returns A04 rows in sfsb 3 or 4, the two outcomes /wcsh writes. It writes 3 when shzt is
        // 通过 and 4 when shzt is 不通过.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());

        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        List<Integer> sbzts = new ArrayList<>();
        sbzts.add(3);
        sbzts.add(4);
        queryWrapper.in("sfsb", sbzts);
        queryWrapper.likeRight("org_code", "A04");
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "用地单位信息-分页列表查询", notes = "用地单位信息-分页列表查询")
    @GetMapping(value = "/list8")
    public Result<IPage<QcQyxx>> queryPageList8(QcQyxx qcQyxx,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {

        // A03 counterpart of /list2: rows in sfsb 3 or 4 whose org_code starts with A03.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());
        queryWrapper.likeRight("org_code", "A03");
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);
        List<Integer> sbzts = new ArrayList<>();
        sbzts.add(3);
        sbzts.add(4);
        queryWrapper.in("sfsb", sbzts);
        queryWrapper.likeRight("org_code", "A03");
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "省属国企占有使用土地情况调查-审核错误退回分页列表查询", notes = "省属国企占有使用土地情况调查-审核错误退回分页列表查询")
    @GetMapping(value = "/list4")
    @PermissionData(pageComponent = "qcsb/qyxx/QcQyxxList4")
    public Result<IPage<QcQyxx>> queryPageList4(QcQyxx qcQyxx,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {
        // The wrapper and page are built first. The status term is then appended inside the role
        // loop below.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String org_code = sysUser.getOrgCode();

        // The system API is looked up from the Spring context by bean name on every call. It
        // supplies the role codes of the current username.
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());

        // Either branch appends sfsb = 4 once per role. A caller with at least one role therefore
        // sees only status-4 rows, the state /wcsh sets for 不通过. A caller with no roles gets no
        // status term at all.
        for (String role : rolesByUsername) {
            if (role.equals("sbyh")) {
                queryWrapper.eq("sfsb", 4);
            } else {
                queryWrapper.eq("sfsb", 4);
            }
        }

        // The prefix term comes after the status terms. The order has no effect, because all the
        // terms are ANDed.
        queryWrapper.likeRight("org_code", "A04");
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);

        return Result.OK(pageList);
    }

    /**
     * 分页列表查询
     *
     * @param qcQyxx
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "省属国企占有使用土地情况调查-审核错误退回分页列表查询", notes = "省属国企占有使用土地情况调查-审核错误退回分页列表查询")
    @GetMapping(value = "/list6")
    @PermissionData(pageComponent = "sydwqcsb/sydwxx/QcQyxxList4")
    public Result<IPage<QcQyxx>> queryPageList6(QcQyxx qcQyxx,
                                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                HttpServletRequest req) {
        // A03 counterpart of /list4. The role is compared with jgsbyh, and each role still appends
        // sfsb = 4.
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, req.getParameterMap());
        Page<QcQyxx> page = new Page<QcQyxx>(pageNo, pageSize);

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String org_code = sysUser.getOrgCode();

        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());
        for (String role : rolesByUsername) {
            if (role.equals("jgsbyh")) {
                queryWrapper.eq("sfsb", 4);
            } else {
                queryWrapper.eq("sfsb", 4);
            }
        }

        queryWrapper.likeRight("org_code", "A03");
        IPage<QcQyxx> pageList = qcQyxxService.page(page, queryWrapper);

        return Result.OK(pageList);
    }


    /**
     * Reports whether the current user has a password-change record. A service count above zero
     * gives 已修改, and zero gives 未修改.
     */
    @GetMapping(value = "/getPWDlog")
    public Result<String> getPWDlog() {

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        Integer logs = qcQyxxService.getPWDlog(sysUser.getUsername());
        if (logs > 0) {
            return Result.OK("已修改");
        } else {
            return Result.OK("未修改");
        }
    }

    /**
     * 添加
     *
     * @param qcQyxx
     * @return
     */
    @AutoLog(value = "用地单位信息-添加")
    @ApiOperation(value = "用地单位信息-添加", notes = "用地单位信息-添加")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody QcQyxx qcQyxx) {

        // qybm is derived only when the client sent none. A value the client supplies is kept
        // unchanged.
        if (qcQyxx.getQybm() == null) {
            String orgcode = qcQyxx.getOrgCode();
            ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
            // The department is looked up from the record's own orgCode, not from the caller's.
            // Its orgType drives the level suffix below.
            SysDepartModel departModel = api.selectAllById(api.getDepartIdsByOrgCode(orgcode));

            // Only org codes of at least six characters that begin with A04 get a derived code;
            // the length check guards substring(4, 6). Every other code gets 无, including A04
            // codes shorter than six characters.
            if (orgcode.length() >= 6 && orgcode.substring(0, 3).equals("A04")) {
                String zgsjbString = "";
                // The characters at indexes 4 and 5 form the base code; index 3 is skipped. For
                // example, orgCode "A04A01B02" gives "01".
                String yjqybm = orgcode.substring(4, 6);
                // The level is orgType minus one. orgType must be a numeric string, otherwise
                // parseInt throws NumberFormatException.
                Integer zgsjb = Integer.parseInt(departModel.getOrgType()) - 1;
                // Level 1 uses the base code alone. For example, orgType "2" with orgCode "A04A01"
                // gives qybm "01".
                if (zgsjb == 1) {
                    qcQyxx.setQybm(yjqybm);
                } else {
                    // Any other level is zero-padded to two digits and appended after a dash.
                    // orgType "4" gives level 3 and qybm "01-03"; level 12 stays "12" and gives
                    // "01-12".
                    if (zgsjb < 10) {
                        zgsjbString = "0" + zgsjb.toString();
                    } else {
                        zgsjbString = zgsjb.toString();
                    }
                    qcQyxx.setQybm(yjqybm + "-" + zgsjbString);
                }
            } else {
                //省直则设置为无
                qcQyxx.setQybm("无");
            }
        }

        // The duplicate check compares qymc exactly. It runs after qybm is derived and before the
        // save, and any existing row with the same name rejects the add. MyBatis-Plus getOne
        // throws if more than one row already matches.
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("qymc", qcQyxx.getQymc());
        QcQyxx qyxx = qcQyxxService.getOne(queryWrapper);
        if (qyxx != null) {
            return Result.error("已存在改企业信息！");
        }

        qcQyxxService.save(qcQyxx);
        return Result.OK("添加成功！");
    }

    /**
     * Hands the submit step entirely to upSfsb. The response reports success unconditionally,
     * whatever the service changed.
     */
    @AutoLog(value = "用地单位信息是否上报")
    @ApiOperation(value = "用地单位信息是否上报", notes = "用地单位信息是否上报")
    @GetMapping(value = "/sfsb")
    public Result<String> sfshz(String id) {
        qcQyxxService.upSfsb(id);
        return Result.OK("提交成功!");
    }

    /**
     * Moves a record from sfsb 1 to 2 and leaves every other status unchanged. The same 审核中
     * message is returned in both cases. edit also calls this method right after its update.
     */
    @AutoLog(value = "用地单位信息是否审核")
    @ApiOperation(value = "用地单位信息是否审核", notes = "用地单位信息是否审核")
    @GetMapping(value = "/sfsh")
    public Result<String> sfsh(String id) {
        QcQyxx qk = new QcQyxx();
        qk = qcQyxxService.getById(id);
        if (qk.getSfsb() == 1) {
            qk.setSfsb(2);
            // The loaded entity carries its id, so saveOrUpdate updates the existing row instead
            // of inserting one.
            qcQyxxService.saveOrUpdate(qk);
        }
        return Result.OK("审核中!");
    }

    /**
     * POST lookup by id that returns the entity as loaded. Unlike queryById, a missing row gives a
     * successful Result with null data.
     */
    @AutoLog(value = "用地单位信息是否审核")
    @ApiOperation(value = "用地单位信息是否审核", notes = "用地单位信息是否审核")
    @PostMapping(value = "/selectById")
    public Result<?> selectById(String id) {
        QcQyxx qcQyxx = qcQyxxService.getById(id);
        return Result.OK(qcQyxx);
    }

    /**
     * Withdrawal is allowed only from sfsb 1, which it resets to 0. Once /sfsh has moved the row
     * to 2, or from any other state, the call returns an error instead.
     */
    @AutoLog(value = "用地单位信息是否可以撤回")
    @ApiOperation(value = "用地单位信息是否可以撤回", notes = "用地单位信息是否可以撤回")
    @GetMapping(value = "/sfch")
    public Result<String> sfch(String id) {
        QcQyxx qc = new QcQyxx();
        qc = qcQyxxService.getById(id);
        if (qc.getSfsb() == 1) {
            qc.setSfsb(0);
            qcQyxxService.saveOrUpdate(qc);
            return Result.OK("撤回成功!");
        } else {
            return Result.error("无法撤回！");
        }

    }

    /**
     * Completes an audit using the shzt text already stored on the record. 通过 sets sfsb 3, 不通过
     * sets 4, and a null shzt returns an error before anything is saved.
     */
    @AutoLog(value = "用地单位信息审核结果")
    @ApiOperation(value = "用地单位信息审核结果", notes = "用地单位信息审核结果")
    @GetMapping(value = "/wcsh")
    public Result<String> wcsh(String id) {
        QcQyxx qc = new QcQyxx();
        qc = qcQyxxService.getById(id);

        // A non-null shzt other than the two checked values leaves sfsb unchanged. The row is
        // still stamped with auditor and date and saved.
        if (qc.getShzt() != null) {
            if (qc.getShzt().equals("通过")) {
                qc.setSfsb(3);
                String sjdwdm = qc.getSjdwdm();
                System.out.println(sjdwdm);
                String org_code = qc.getSysOrgCode();
                // updatePid runs only for approved records whose sysOrgCode is longer than six
                // characters, and it receives sjdwdm and that org code. Shorter codes skip it.
                if (org_code.length() > 6) {
                    qcQyxxService.updatePid(sjdwdm, org_code);
                }
            } else if (qc.getShzt().equals("不通过")) {
                qc.setSfsb(4);
            }
        } else {
            return Result.error("请先进行审核！");
        }

        // The caller's username goes into shren and the current time into shrq for every non-null
        // shzt.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        qc.setShren(username);
        Date date = new Date();
        qc.setShrq(date);

        // One saveOrUpdate writes sfsb, shren and shrq together for the loaded id.
        qcQyxxService.saveOrUpdate(qc);
        return Result.OK("完成审核!");

    }

    /**
     * Forces a record to sfsb 3 with shzt 通过, whatever its current status. The caller goes into
     * shren and the current time into shsj.
     */
    @AutoLog(value = "用地单位信息审核结果")
    @ApiOperation(value = "用地单位信息审核结果", notes = "用地单位信息审核结果")
    @GetMapping(value = "/hfysh")
    public Result<String> hfysh(String id) {
        QcQyxx qc = new QcQyxx();
        qc = qcQyxxService.getById(id);
        qc.setSfsb(3);
        qc.setShzt("通过");
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        qc.setShren(username);
        Date date = new Date();
        qc.setShsj(date);

        qcQyxxService.saveOrUpdate(qc);
        return Result.OK("恢复为已审核!");

    }

    /**
     * Resets only sfsb 4 back to 0 and leaves other states unchanged. The same 审核中 message is
     * returned either way.
     */
    @AutoLog(value = "用地单位信息重新上报")
    @ApiOperation(value = "用地单位信息重新上报", notes = "用地单位信息重新上报")
    @GetMapping(value = "/cxsb")
    public Result<String> cxsb(String id) {
        QcQyxx qk = new QcQyxx();
        qk = qcQyxxService.getById(id);
        if (qk.getSfsb() == 4) {
            qk.setSfsb(0);
            qcQyxxService.saveOrUpdate(qk);
        }
        return Result.OK("审核中!");
    }

    /**
     * 编辑
     *
     * @param qcQyxx
     * @return
     */
    @AutoLog(value = "用地单位信息-编辑")
    @ApiOperation(value = "用地单位信息-编辑", notes = "用地单位信息-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody QcQyxx qcQyxx) {
        // The update must run before sfsh, because sfsh re-reads the row and checks the stored
        // sfsb. An edit that sends sfsb 1 therefore ends at sfsb 2; a null sfsb skips the second
        // step.
        qcQyxxService.updateById(qcQyxx);
        if (qcQyxx.getSfsb() != null && qcQyxx.getSfsb() == 1) {
            sfsh(qcQyxx.getId());
        }
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "用地单位信息-通过id删除")
    @ApiOperation(value = "用地单位信息-通过id删除", notes = "用地单位信息-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // removeById returns a boolean that is not checked. The response reports success even when
        // no row had that id.
        qcQyxxService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "用地单位信息-批量删除")
    @ApiOperation(value = "用地单位信息-批量删除", notes = "用地单位信息-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids arrive comma-separated, so "a,b,c" becomes three ids removed in one batch call.
        this.qcQyxxService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "用地单位信息-通过id查询", notes = "用地单位信息-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<QcQyxx> queryById(@RequestParam(name = "id", required = true) String id) {
        // Unlike selectById, a missing row is turned into an error result here.
        QcQyxx qcQyxx = qcQyxxService.getById(id);
        if (qcQyxx == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(qcQyxx);
    }

    /**
     * 查询当前机构被退回的用地单位信息数和地块数
     *
     * @return
     */
    @ApiOperation(value = "用地单位信息-通过id查询", notes = "用地单位信息-通过id查询")
    @GetMapping(value = "/getNumber")
    public Result<?> getNumber() {

        // Builds a two-element list. Index 0 counts the caller's QcQyxx rows with sfsb 4, and
        // index 1 counts the caller's land rows with sfsb 4.
        List<Long> list = new ArrayList<>();
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LambdaQueryWrapper<QcQyxx> queryWrapper = new LambdaQueryWrapper<>();
        LambdaQueryWrapper<QcSsgqzysytdqk> queryWrapper1 = new LambdaQueryWrapper<>();
        // Both counts match the caller's sysOrgCode exactly, not by prefix. Rows whose code only
        // starts with the caller's code are not counted.
        queryWrapper.eq(QcQyxx::getSysOrgCode, sysUser.getOrgCode());
        queryWrapper.eq(QcQyxx::getSfsb, 4);
        queryWrapper1.eq(QcSsgqzysytdqk::getSysOrgCode, sysUser.getOrgCode());
        queryWrapper1.eq(QcSsgqzysytdqk::getSfsb, 4);
        long count = qcQyxxService.count(queryWrapper);
        long count1 = qcSsgqzysytdqkService.count(queryWrapper1);
        list.add(count);
        list.add(count1);
        return Result.OK(list);
    }

    /**
     * 查询用地单位是否填报
     *
     * @return
     */
    @ApiOperation(value = "查询用地单位是否已填报", notes = "查询用地单位是否已填报")
    @GetMapping(value = "/queryByUsername")
    public Result<QcQyxx> queryByUsername() {
        // Looks up the unit record by the caller's org code. No match gives null data, and more
        // than one match makes getOne throw.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        LambdaQueryWrapper<QcQyxx> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(QcQyxx::getSysOrgCode, sysUser.getOrgCode());
        QcQyxx one = qcQyxxService.getOne(queryWrapper);
        return Result.OK(one);
    }

    /**
     * 按当前登录人机构获取企业基本信息
     *
     * @return
     */
    @ApiOperation(value = "用地单位信息-通过id查询", notes = "用地单位信息-通过id查询")
    @GetMapping(value = "/queryQyjbxx")
    public Result<QcQyxx> queryQyjbxx() {
        // Builds a new, unsaved QcQyxx filled from the caller's department: orgType, org code, and
        // department name as qymc. Nothing is persisted.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String orgcode = sysUser.getOrgCode();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        SysDepartModel departModel = api.selectAllById(api.getDepartIdsByOrgCode(orgcode));
        QcQyxx qcQyxx = new QcQyxx();

        qcQyxx.setOrgType(departModel.getOrgType());
        qcQyxx.setOrgCode(orgcode);
        qcQyxx.setQymc(departModel.getDepartName());

        return Result.OK(qcQyxx);
    }


    /**
     * 首页下发任务数、有效登录数
     *
     * @return
     */
    @ApiOperation(value = "首页数据-下发任务数、有效登录数", notes = "首页数据-下发任务数、有效登录数")
    @GetMapping(value = "/rwdls")
    public Result<List> rwdls() {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());

        List list = new ArrayList();
        String username = sysUser.getUsername();
        String org_code = sysUser.getOrgCode();
        // The two global figures are fetched for every caller before the role check.
        String selectqyxx = qcQyxxService.selectqyxx();
        String yxdls = qcQyxxService.yxdls();
        String sbdks = null;
        String yhjs = null;
        // The loop stops at the first role among shyh, gzw, xfzx or sjzh, which fixes yhjs to shyh
        // and uses the global count. Each other role seen before that sets sbyh and queries the
        // per-user count, and a later admin-type role overrides it. With no roles, sbdks and yhjs
        // stay null.
        for (String role : rolesByUsername) {
            if (role.equals("shyh") || role.equals("gzw") || role.equals("xfzx") || role.equals("sjzh")) {
                yhjs = "shyh";
                sbdks = qcQyxxService.sbdksAdmin();
                break;
            } else {
                yhjs = "sbyh";
                sbdks = qcQyxxService.sbdks(username);
            }
        }
        System.out.println(rolesByUsername);
        // Values are positional with no keys: [selectqyxx, yxdls, sbdks, yhjs].
        list.add(selectqyxx);
        list.add(yxdls);
        list.add(sbdks);
        list.add(yhjs);
        return Result.OK(list);
    }

    /**
     * 首页数据-事业单位下发任务数、有效登录数
     *
     * @return
     */
    @ApiOperation(value = "首页数据-下发任务数、有效登录数", notes = "首页数据-下发任务数、有效登录数")
    @GetMapping(value = "/sydw")
    public Result<List> sydw() {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());

        List list = new ArrayList();
        // Uses the sydw* service counts. There is no else branch, so a caller without an
        // admin-type role gets null for sbdks, wsh and yhjs.
        String selectqyxx = qcQyxxService.selectdwxx();
        String yxdls = qcQyxxService.sydwyxdls();
        String sbdks = null;
        String yhjs = null;
        String wsh = null;
        for (String role : rolesByUsername) {
            if (role.equals("shyh") || role.equals("gzw") || role.equals("xfzx") || role.equals("sjzh")) {
                yhjs = "shyh";
                sbdks = qcQyxxService.sydwsbdksAdmin();
                wsh = qcQyxxService.sydwwshAdmin();
                break;
            }
        }
        System.out.println(rolesByUsername);
        // Positional result with five entries, [selectqyxx, yxdls, sbdks, wsh, yhjs], against four
        // in /rwdls.
        list.add(selectqyxx);
        list.add(yxdls);
        list.add(sbdks);
        list.add(wsh);
        list.add(yhjs);
        return Result.OK(list);
    }

    /**
     * 首页数据-审核状态
     *
     * @return {@link Result<List>}
     */
    @ApiOperation(value = "首页-审核状态", notes = "首页-审核状态")
    @GetMapping(value = "/shzt")
    public Result<List> shzt() {
        List list = new ArrayList();
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());
        String username = sysUser.getUsername();
        String tgsh = null;
        String wsh = null;
        String btgsh = null;
        String shz = null;
        // sbyh or jgsbyh loads per-user counts and keeps scanning. An admin-type role loads the
        // global counts and stops, so it takes effect wherever it sits in the list. A caller with
        // neither kind of role gets four nulls.
        for (String role : rolesByUsername) {
            if (role.equals("sbyh") || role.equals("jgsbyh")) {
                tgsh = qcQyxxService.tgsh(username);
                btgsh = qcQyxxService.btgsh(username);
                wsh = qcQyxxService.wsh(username);
                shz = qcQyxxService.shzsl(username);
            } else if (role.equals("shyh") || role.equals("gzw") || role.equals("xfzx") || role.equals("sjzh")) {
                tgsh = qcQyxxService.tgshAdmin();
                btgsh = qcQyxxService.btgshAdmin();
                wsh = qcQyxxService.wshAdmin();
                shz = qcQyxxService.shzslAdmin();
                break;
            }
        }
        // Positional order in the response is tgsh, btgsh, wsh, shz.
        list.add(tgsh);
        list.add(btgsh);
        list.add(wsh);
        list.add(shz);
        return Result.OK(list);
    }

    /**
     * 首页数据-事业单位审核状态
     *
     * @return
     */
    @ApiOperation(value = "首页-审核状态", notes = "首页-审核状态")
    @GetMapping(value = "/sydwshzt")
    public Result<List> sydwshzt() {
        List list = new ArrayList();
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());
        String username = sysUser.getUsername();
        String tgsh = null;
        String wsh = null;
        String btgsh = null;
        String shz = null;
        // Only admin-type roles fill the four values, taken from the sydw* global counts. Every
        // other caller receives a list of four nulls.
        for (String role : rolesByUsername) {

            if (role.equals("shyh") || role.equals("gzw") || role.equals("xfzx") || role.equals("sjzh")) {
                tgsh = qcQyxxService.sydwtgshAdmin();
                btgsh = qcQyxxService.sydwbtgshAdmin();
                wsh = qcQyxxService.sydwwshAdmin();
                shz = qcQyxxService.sydwshzslAdmin();
                break;
            }
        }
        list.add(tgsh);
        list.add(btgsh);
        list.add(wsh);
        list.add(shz);
        System.out.println(list);
        return Result.OK(list);
    }

    /**
     * 判断登陆人角色类型：gzw、shyh 或 sbyh
     *
     * @return {@link Result<?>}
     */
    @ApiOperation(value = "判断登陆人", notes = "判断登陆人")
    @GetMapping(value = "/dlr")
    public Result<?> dlr() {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());
        String dlr = null;
        // The scan stops at the first gzw role, returning gzw, or the first shyh, xfzx or sjzh
        // role, returning shyh. Any other role sets sbyh and scanning continues. So ["sbyh","gzw"]
        // gives gzw, ["shyh","gzw"] gives shyh, and an empty list gives null.
        for (String role : rolesByUsername) {
            if (role.equals("gzw")) {
                dlr = "gzw";
                break;
            } else if (role.equals("shyh") || role.equals("xfzx") || role.equals("sjzh")) {
                dlr = "shyh";
                break;
            } else {
                dlr = "sbyh";
            }
        }
        System.out.println(dlr);
        return Result.OK(dlr);
    }

    /**
     * 首页-审核通过数，退回数
     *
     * @return {@link Result<List>}
     */
    @ApiOperation(value = "首页-审核通过,退回数", notes = "首页-审核通过，退回数")
    @GetMapping(value = "/dqsbs")
    public Result<List> dqsbs() {
        List list = new ArrayList();
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        String username = sysUser.getUsername();
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());
        // Both counts are per-username for every caller, admin-type or not; only yhjs depends on
        // the role.
        String tgsh = qcQyxxService.tgsh(username);
        String cwth = qcQyxxService.cwth(username);
        String yhjs = null;
        // sbyh keeps scanning, so a later admin-type role replaces it with shyh. A caller holding
        // only other roles, jgsbyh for example, gets yhjs null.
        for (String role : rolesByUsername) {
            if (role.equals("sbyh")) {
                yhjs = "sbyh";
                continue;
            } else if (role.equals("shyh") || role.equals("gzw") || role.equals("xfzx") || role.equals("sjzh")) {
                yhjs = "shyh";
                break;
            }
        }
        list.add(tgsh);
        list.add(cwth);
        list.add(yhjs);
        return Result.OK(list);
    }

    /**
     * 首页-未审核数量
     *
     * @return {@link Result<String>}
     */
    @ApiOperation(value = "首页-未审核数量", notes = "首页-未审核数量")
    @GetMapping(value = "/wshsl")
    public Result<String> wshsl() {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        String username = sysUser.getUsername();
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());
        String wshsl = null;
        // Admin-type roles use the global count and stop scanning. sbyh or jgsbyh use the per-user
        // count. Other roles leave the value as it was, so it is null when no role matches.
        for (String role : rolesByUsername) {
            if (role.equals("shyh") || role.equals("gzw") || role.equals("xfzx") || role.equals("sjzh")) {
                wshsl = qcQyxxService.wshslAdmin();
                break;
            } else if (role.equals("sbyh") || role.equals("jgsbyh")) {
                wshsl = qcQyxxService.wshsl(username);
            }
        }
        return Result.OK(wshsl);
    }

    /**
     * 首页-审核中数量
     *
     * @return {@link Result<String>}
     */
    @ApiOperation(value = "首页-未审核数量", notes = "首页-审核中数量")
    @GetMapping(value = "/shzsl")
    public Result<String> shzsl() {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        ISysBaseAPI api = (ISysBaseAPI) SpringContextUtils.getBean("sysBaseApiImpl");
        String username = sysUser.getUsername();
        List<String> rolesByUsername = api.getRolesByUsername(sysUser.getUsername());
        String wshsl = null;
        // Same pattern as /wshsl, but the per-user branch accepts only sbyh, not jgsbyh. The local
        // variable holds the shzsl or shzslAdmin result.
        for (String role : rolesByUsername) {
            if (role.equals("shyh") || role.equals("gzw") || role.equals("xfzx") || role.equals("sjzh")) {
                wshsl = qcQyxxService.shzslAdmin();
                break;
            } else if (role.equals("sbyh")) {
                wshsl = qcQyxxService.shzsl(username);
            }
        }
        return Result.OK(wshsl);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param qcQyxx
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, QcQyxx qcQyxx) {
        // Step.1 组装查询条件
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, request.getParameterMap());
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // likeRight changes the wrapper and returns it, so the A04 prefix applies inside list().
        // There is no paging, so every matching row is loaded before the selection filter runs.
        List<QcQyxx> pageList = service.list(queryWrapper.likeRight("org_code", "A04"));

        List<QcQyxx> exportList = null;

        // 过滤选中数据
        String selections = request.getParameter("selections");
        // The selection filter runs in memory over the loaded list. For example, selections
        // "id1,id3" keeps just those two rows in query order; an empty or missing parameter
        // exports all of them.
        if (oConvertUtils.isNotEmpty(selections)) {
            List<String> selectionList = Arrays.asList(selections.split(","));
            exportList = pageList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
        } else {
            exportList = pageList;
        }

        // Step.3 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // JeecgEntityExcelView renders the workbook from these model entries: fileName, entity
        // class, params and data.
        mv.addObject("fileName", "用地单位信息");
        mv.addObject("entity", QcQyxx.class);
        // The ExportParams arguments are title, second title and sheet name; the exporter's real
        // name goes into the second title.
        ExportParams exportParams = new ExportParams("用地单位信息报表", "导出人:" + sysUser.getRealname(), "用地单位信息");
        exportParams.setImageBasePath(upLoadPath);
        mv.addObject("params", exportParams);
        mv.addObject("data", exportList);
        return mv;
    }

    /**
     * 导出excel
     *
     * @param request
     * @param qcQyxx
     */
    @RequestMapping(value = "/exportXls2")
    @PermissionData(pageComponent = "sydwqcsb/sydwxx/QcQyxxList")
    public ModelAndView exportXls2(HttpServletRequest request, QcQyxx qcQyxx) {
        // Step.1 组装查询条件
        QueryWrapper<QcQyxx> queryWrapper = QueryGenerator.initQueryWrapper(qcQyxx, request.getParameterMap());
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // A03 export, bound to the data-permission rules of the sydwxx list component. Otherwise
        // it matches exportXls, including the in-memory selection filter.
        List<QcQyxx> pageList = service.list(queryWrapper.likeRight("org_code", "A03"));

        List<QcQyxx> exportList = null;

        // 过滤选中数据
        String selections = request.getParameter("selections");
        if (oConvertUtils.isNotEmpty(selections)) {
            List<String> selectionList = Arrays.asList(selections.split(","));
            exportList = pageList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
        } else {
            exportList = pageList;
        }

        // Step.3 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", "事业单位信息");
        mv.addObject("entity", QcQyxx.class);
        ExportParams exportParams = new ExportParams("事业单位信息报表", "导出人:" + sysUser.getRealname(), "事业单位信息");
        exportParams.setImageBasePath(upLoadPath);
        mv.addObject("params", exportParams);
        mv.addObject("data", exportList);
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
        // Parsing and saving are handled by the inherited JeecgController.importExcel, with QcQyxx
        // as the target type.
        return super.importExcel(request, response, QcQyxx.class);
    }

    /**
     * 统计-上报地块面积
     *
     * @return
     */
    @ApiOperation(value = "统计-上报地块面积", notes = "统计-上报地块面积")
    @GetMapping(value = "/sbdkmj")
    public Result<?> sbdkmj() {
        // Runs four separate aggregates over land rows with SFSB 3: an A04 sum, an A03 sum, and
        // each of those again limited to TDSYXZ equal to 闲置,低效土地. The A04 queries sum SJZYTDMJ_M,
        // and the A03 queries sum SJZYTDMJ.
        QueryWrapper queryWrapper = new QueryWrapper();
        QueryWrapper queryWrapperBysz = new QueryWrapper();
        QueryWrapper queryWrapperBydxss = new QueryWrapper();
        QueryWrapper queryWrapperBydxsz = new QueryWrapper();

        // Quoted aliases keep their case as map keys, for example "SUMSS" and "sumsz". The lookups
        // below rely on exactly those strings.
        queryWrapper.select("sum(SJZYTDMJ_M) as  \"SUMSS\"");
        queryWrapper.eq("SFSB", 3);
        queryWrapper.likeRight("SYS_ORG_CODE", "A04");

        ((QueryWrapper) queryWrapperBysz.select("sum(SJZYTDMJ) as  \"sumsz\"")).likeRight("SYS_ORG_CODE", "A03");
        queryWrapperBysz.eq("SFSB", 3);

        queryWrapperBydxss.select("sum(SJZYTDMJ_M) as \"sumssxzdx\"");
        queryWrapperBydxss.eq("SFSB", 3);
        // This is equality against the whole text 闲置,低效土地 as one stored value, not a match on
        // either word.
        queryWrapperBydxss.eq("TDSYXZ", "闲置,低效土地");
        queryWrapperBydxss.likeRight("SYS_ORG_CODE", "A04");

        queryWrapperBydxsz.select("sum(SJZYTDMJ) as \"sumszxzdx\"");
        queryWrapperBydxsz.eq("SFSB", 3);
        queryWrapperBydxsz.eq("TDSYXZ", "闲置,低效土地");
        queryWrapperBydxsz.likeRight("SYS_ORG_CODE", "A03");

        // The first aggregate map becomes the response. If getMap returns null, an empty map is
        // used so the three puts still work, and SUMSS is then absent.
        Map<String, Object> map = qcSsgqzysytdqkService.getMap(queryWrapper);
        if (map == null) {
            map = new HashMap<>();
        }

        // The two A03 sums are multiplied by 0.0015, while SUMSSXZDX is passed through as
        // returned. For example, sumsz 20000 gives SUMSZ 30.0, and a missing row or null sum gives
        // 0.0.
        map.put("SUMSZ", sumOf(qcSsgqzysytdqkService.getMap(queryWrapperBysz), "sumsz") * 0.0015);
        map.put("SUMSSXZDX", sumValue(qcSsgqzysytdqkService.getMap(queryWrapperBydxss), "sumssxzdx"));
        map.put("SUMSZXZDX", sumOf(qcSsgqzysytdqkService.getMap(queryWrapperBydxsz), "sumszxzdx") * 0.0015);

        return Result.OK(map);
    }

    /**
     * Looks up a key in a map that may be null; getMap returns null when no row comes back. A null
     * map gives null instead of an exception.
     */
    private Object sumValue(Map<String, Object> m, String key) {
        return m == null ? null : m.get(key);
    }

    /**
     * Converts the aggregate through its string form, so any Number type the driver returns
     * parses; BigDecimal 1234.5, for example, becomes 1234.5. A null or missing value gives 0, and
     * a non-numeric string throws NumberFormatException.
     */
    private double sumOf(Map<String, Object> m, String key) {
        Object v = sumValue(m, key);
        return v == null ? 0 : Double.parseDouble(v.toString());
    }


    /**
     * 统计-上报地块面积
     *
     * @return
     */
    @ApiOperation(value = "统计-上报地块面积", notes = "统计-上报地块面积")
    @GetMapping(value = "/xzqhtj")
    public Result<?> xzqhtj() {
        return Result.OK("null");
    }

    /**
     * 统计-土地获取方式占比
     *
     * @return
     */
    @ApiOperation(value = "统计-土地获取方式占比", notes = "统计-土地获取方式占比")
    @GetMapping(value = "/tdhqfs")
    public Result<?> tdhqfs() {
        // Counts A04 land rows with SFSB 3 for each SYQSYFS value, and each row comes back as
        // {value, name}. The group of rows with a null SYQSYFS shows a count of 0, because COUNT
        // on a column skips nulls.
        QueryWrapper queryWrapper = new QueryWrapper();

        Map<String, Object> map = new HashMap<>();
        queryWrapper.select("count(syqsyfs) as \"value\",SYQSYFS as \"name\"");
        queryWrapper.groupBy("SYQSYFS");
        queryWrapper.likeRight("SYS_ORG_CODE", "A04");
        queryWrapper.eq("SFSB", 3);
        List<Map<String, Object>> list = qcSsgqzysytdqkService.listMaps(queryWrapper);

        System.out.println(list);
        return Result.OK(list);
    }

    /**
     * 统计-土地获取方式面积占比
     *
     * @return
     */
    @ApiOperation(value = "统计-土地获取方式占比", notes = "统计-土地获取方式占比")
    @GetMapping(value = "/tdhqfsArea")
    public Result<?> tdhqfsArea() {
        // Same grouping as /tdhqfs, but sums SJZYTDMJ_M for each SYQSYFS. A group whose areas are
        // all null gets a null value.
        QueryWrapper queryWrapper = new QueryWrapper();

        Map<String, Object> map = new HashMap<>();
        queryWrapper.select("sum(SJZYTDMJ_M) as \"value\",SYQSYFS as \"name\"");
        queryWrapper.groupBy("SYQSYFS");
        queryWrapper.likeRight("SYS_ORG_CODE", "A04");
        queryWrapper.eq("SFSB", 3);
        List<Map<String, Object>> list = qcSsgqzysytdqkService.listMaps(queryWrapper);

        System.out.println(list);
        return Result.OK(list);
    }

    /**
     * 统计-土地获取方式占比省直
     *
     * @return
     */
    @ApiOperation(value = "统计-土地获取方式占比省直", notes = "统计-土地获取方式占比省直")
    @GetMapping(value = "/tdhqfssz")
    public Result<?> tdhqfssz() {
        // A03 version of /tdhqfs that keeps any status above 1, such as 2, 3 and 4, rather than
        // only 3.
        QueryWrapper queryWrapper = new QueryWrapper();

        Map<String, Object> map = new HashMap<>();
        queryWrapper.select("count(syqsyfs) as \"value\",SYQSYFS as \"name\"");
        queryWrapper.groupBy("SYQSYFS");
        queryWrapper.likeRight("SYS_ORG_CODE", "A03");
        queryWrapper.gt("SFSB", 1);
        List<Map<String, Object>> list = qcSsgqzysytdqkService.listMaps(queryWrapper);

        return Result.OK(list);
    }

    /**
     * 统计-权证登记比例省直
     *
     * @return
     */
    @ApiOperation(value = "统计-权证登记比例省直", notes = "统计-权证登记比例省直")
    @GetMapping(value = "/qzdjblss")
    public Result<?> qzdjblss() {
        // Counts A03 land rows with SFSB above 1 for each ZSLX value, then passes the rows to
        // getResult with a starting total of 0.
        QueryWrapper queryWrapper = new QueryWrapper();

        Map<String, Object> map = new HashMap<>();
        int sum = 0;
        queryWrapper.select("count(zslx) as \"value\",ZSLX as \"name\"");
        queryWrapper.gt("SFSB", 1);
        queryWrapper.groupBy("zslx");
        queryWrapper.likeRight("SYS_ORG_CODE", "A03");
        List<HashMap<String, Object>> list = qcSsgqzysytdqkService.listMaps(queryWrapper);

        return getResult(sum, list);
    }

    /**
     * 将“无”归为无证，其余数量合计为有证
     */
    @NotNull
    private Result<?> getResult(int sum, List<HashMap<String, Object>> list) {
        // Each row named 无 becomes its own {name 无证, value} entry. Every other row's count is
        // added to sum, which ends as one 有证 entry appended last. For example, rows 无=3, 证书=5, X=2
        // give [{无证,3},{有证,7}], and no rows give [{有证,0}]. Counts are parsed as integers.
        List<HashMap<String, String>> result = new ArrayList<>();
        HashMap<String, String> Maps = new HashMap<>();
        for (HashMap<String, Object> map : list) {
            HashMap<String, String> Map = new HashMap<>();
            if ("无".equals(map.get("name"))) {
                Map.put("name", "无证");
                Map.put("value", map.get("value").toString());
                result.add(Map);
            } else {
                sum += Integer.valueOf(map.get("value").toString());
            }
        }
        Maps.put("name", "有证");
        Maps.put("value", String.valueOf(sum));
        result.add(Maps);
        return Result.OK(result);
    }

    /**
     * 统计-土地使用现状占比
     *
     * @return
     */
    @ApiOperation(value = "统计-土地使用现状占比", notes = "统计-土地使用现状占比")
    @GetMapping(value = "/tdsyxzzb")
    public Result<?> tdsyxzzb() {
        // Counts A04 land rows with SFSB 3 for each TDSYXZ value and returns the grouped {value,
        // name} rows unchanged.
        QueryWrapper queryWrapper = new QueryWrapper();
        Map<String, Object> map = new HashMap<>();
        int sum = 0;
        queryWrapper.select("count(TDSYXZ) as \"value\",TDSYXZ as \"name\"");
        queryWrapper.eq("SFSB", 3);
        queryWrapper.groupBy("TDSYXZ");
        queryWrapper.likeRight("SYS_ORG_CODE", "A04");
        List<HashMap<String, Object>> list = qcSsgqzysytdqkService.listMaps(queryWrapper);
        return Result.OK(list);
    }

    /**
     * 统计-权证登记比例省属
     *
     * @return
     */
    @ApiOperation(value = "统计-权证登记比例省属", notes = "统计-权证登记比例省属")
    @GetMapping(value = "/qzdjblsz")
    public Result<?> qzdjblsz() {
        QueryWrapper queryWrapper = new QueryWrapper();
        Map<String, Object> map = new HashMap<>();
        // Groups A04 land rows with SFSB above 1 by wjlx. getResult2 then sorts the groups into 有证
        // and 无证.
        queryWrapper.select("count(wjlx) as \"value\",wjlx as \"name\"");
        queryWrapper.groupBy("wjlx");
        queryWrapper.likeRight("SYS_ORG_CODE", "A04");
        queryWrapper.gt("SFSB", 1);
        List<HashMap<String, Object>> list = qcSsgqzysytdqkService.listMaps(queryWrapper);

        int sum = 0;
        return getResult2(sum, list);
    }

    /**
     * 将“证书”归为有证，其余数量合计为无证
     */
    @NotNull
    private Result<?> getResult2(int sum, List<HashMap<String, Object>> list) {
        // Mirror of getResult: the row named 证书 becomes a 有证 entry, and every other row's count is
        // summed into a 无证 entry appended last. For example, 证书=5 and X=2 give [{有证,5},{无证,2}]. A
        // null-wjlx group counts 0, because count(wjlx) skips nulls.
        List<HashMap<String, String>> result = new ArrayList<>();
        HashMap<String, String> Maps = new HashMap<>();
        for (HashMap<String, Object> map : list) {
            HashMap<String, String> Map = new HashMap<>();
            if ("证书".equals(map.get("name"))) {
                Map.put("name", "有证");
                Map.put("value", map.get("value").toString());
                result.add(Map);
            } else {
                sum += Integer.valueOf(map.get("value").toString());
            }

        }
        Maps.put("name", "无证");
        Maps.put("value", String.valueOf(sum));
        result.add(Maps);
        return Result.OK(result);
    }

    /**
     * 统计-实际用途省直
     *
     * @return
     */
    @ApiOperation(value = "统计-实际用途统计省直", notes = "统计-实际用途统计省直")
    @GetMapping(value = "/sjyttjsz")
    public Result<?> sjyttjsz() {
        // The service's sjyttjsz rows are reshaped by getResult(list) into parallel name and value
        // arrays.
        List<HashMap<String, Object>> list = qcQyxxService.sjyttjsz();
        return getResult(list);
    }

    /**
     * 函数：一级单位面积汇总
     *
     * @return
     */
    @ApiOperation(value = "统计-一级单位用地面积汇总", notes = "统计-一级单位用地面积汇总")
    @GetMapping(value = "/yjdwmjhz")
    public Result<?> yjdwmjhz() {
        // Applies the same reshaping to the rows from yjdwhz.
        List<HashMap<String, Object>> list = qcQyxxService.yjdwhz();
        return getResult(list);
    }

    /**
     * Splits the rows into two index-aligned lists, so names[i] and values[i] come from the same
     * row. For example, {a,1} and {b,2} give {name:[a,b], value:[1,2]}. A row missing a key adds
     * null at that position, which keeps the lists aligned; empty input gives two empty lists.
     */
    @NotNull
    private Result<?> getResult(List<HashMap<String, Object>> list) {
        List names = new ArrayList();
        List values = new ArrayList();
        Map<String, Object> res = new HashMap<>();//返回结果集

        for (HashMap<String, Object> map : list) {
            names.add(map.get("name"));
            values.add(map.get("value"));
        }
        //往返回结果集添加值
        res.put("name", names);
        res.put("value", values);
        System.out.println(res);
        return Result.OK(res);
    }

    /**
     * 统计-实际用途统计省属
     *
     * @return
     */
    @ApiOperation(value = "统计-实际用途统计省属", notes = "统计-实际用途统计省属")
    @GetMapping(value = "/sjyttjss")
    public Result<?> sjyttjss() {
        List<HashMap<String, Object>> list = qcQyxxService.sjyttjss();
        return getResult(list);
    }

    /**
     * 函数：省直地图统计
     *
     * @return
     */
    @ApiOperation(value = "统计-省直地图统计", notes = "统计-省直地图统计")
    @GetMapping(value = "/szdtdktj")
    public Result<?> szdtdktj() {
        // Passes the A03 prefix to the shared dtdktj query; /ssdtdktj calls the same query with
        // A04.
        List<HashMap<String, Object>> list = qcQyxxService.dtdktj("A03");
        return Result.OK(list);
    }

    /**
     * 函数：省属地图统计
     *
     * @return
     */
    @ApiOperation(value = "统计-省属地图统计", notes = "统计-省属地图统计")
    @GetMapping(value = "/ssdtdktj")
    public Result<?> ssdtdktj() {
        List<HashMap<String, Object>> list = qcQyxxService.dtdktj("A04");
        return Result.OK(list);
    }

    /**
     * 函数：省属实际占用土地面积统计
     *
     * @return {@link Result<?>}
     */
    @ApiOperation(value = "统计-省属实际占用土地面积统计", notes = "统计-省属实际占用土地面积统计")
    @GetMapping(value = "/sszytdmjtj")
    public Result<?> sszytdmjtj() {
        // The ssdkmj rows are reshaped into three aligned lists by getSszytdResult.
        List<HashMap<String, Object>> ssdkmj = qcQyxxService.ssdkmj();
        return getSszytdResult(ssdkmj);
    }

    /**
     * 将查询结果拆分为 name、value、value2 三个列表
     *
     * @param ssdkmj list
     * @return res
     */
    @NotNull
    private Result<?> getSszytdResult(List<HashMap<String, Object>> ssdkmj) {
        // Works like getResult(list) with a third aligned list taken from value2. For example,
        // {name a, value 1, value2 5} adds a, 1 and 5 at the same index of each list.
        List names = new ArrayList();
        List values = new ArrayList();
        List values2 = new ArrayList();
        Map<String, Object> res = new HashMap<>();//返回结果集

        for (HashMap<String, Object> map : ssdkmj) {
            names.add(map.get("name"));
            values.add(map.get("value"));
            values2.add(map.get("value2"));
        }
        //往返回结果集添加值
        res.put("name", names);
        res.put("value", values);
        res.put("value2", values2);
        return Result.OK(res);
    }
    /**
     * 函数：省直实际占用土地面积统计
     *
     * @return
     */
    @ApiOperation(value = "统计-省直实际占用土地面积统计", notes = "统计-省直实际占用土地面积统计")
    @GetMapping(value = "/szzytdmjtj")
    public Result<?> szzytdmjtj() {
        // Same three-list reshaping, applied to the szdkmj rows.
        List<HashMap<String, Object>> ssdkmj = qcQyxxService.szdkmj();
        return getSszytdResult(ssdkmj);
    }

    /**
     * 省直——统计已审核的出租、自用、闲置低效土地及全部地块数量
     *
     * @return {@link Result<?>}
     **/
    @AutoLog(value = "省直————统计企业自用，出租数量")
    @ApiOperation(value = "省直————统计企业自用，出租数量", notes = "省直————统计企业自用，出租数量")
    @GetMapping(value = "/szqyzy")
    public Result<?> szqyzy() {
        // Runs four single-row counts over A03 land rows with SFSB 3, returned by position: CZCJQK
        // = 出租, CZCJQK = 无, tdsyxz = 闲置,低效土地, and all such rows. Each entry is a map keyed value,
        // or null if getMap finds no row.
        List resultList = new ArrayList();
        QueryWrapper queryWrapper = new QueryWrapper();

        // count(CZCJQK) counts only non-null values. The equality filter already makes CZCJQK
        // non-null on every matching row, so the result equals the row count.
        queryWrapper.select("count(CZCJQK) as \"value\"");
        queryWrapper.likeRight("SYS_ORG_CODE", "A03");
        queryWrapper.eq("SFSB", 3);
        queryWrapper.eq("CZCJQK", "出租");
        Map<String, Object> map = qcSsgqzysytdqkService.getMap(queryWrapper);

        QueryWrapper queryWrapper1 = new QueryWrapper();

        queryWrapper1.select("count(CZCJQK) as \"value\"");
        queryWrapper1.likeRight("SYS_ORG_CODE", "A03");
        queryWrapper1.eq("SFSB", 3);
        queryWrapper1.eq("CZCJQK", "无");
        Map<String, Object> map1 = qcSsgqzysytdqkService.getMap(queryWrapper1);

        QueryWrapper queryWrapper2 = new QueryWrapper();

        // count(SYS_ORG_CODE) serves as a row count. A row with a null SYS_ORG_CODE cannot pass
        // the prefix filter, so no matching row is missed.
        queryWrapper2.select("count(SYS_ORG_CODE) as \"value\"");
        queryWrapper2.likeRight("SYS_ORG_CODE", "A03");
        queryWrapper2.eq("SFSB", 3);
        queryWrapper2.eq("tdsyxz", "闲置,低效土地");
        Map<String, Object> map2 = qcSsgqzysytdqkService.getMap(queryWrapper2);

        QueryWrapper queryWrapper3 = new QueryWrapper();

        queryWrapper3.select("count(SYS_ORG_CODE) as \"value\"");
        queryWrapper3.likeRight("SYS_ORG_CODE", "A03");
        queryWrapper3.eq("SFSB", 3);
        Map<String, Object> map3 = qcSsgqzysytdqkService.getMap(queryWrapper3);

        resultList.add(map);
        resultList.add(map1);
        resultList.add(map2);
        resultList.add(map3);
        return Result.OK(resultList);
    }
}
