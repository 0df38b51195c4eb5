/*
 * Serves the project ledger REST endpoints under /projectAccount. Most handlers read data through
 * IProjectAccountService, and one writes through IBusProductServiceService. Each handler builds or
 * obtains a Result, calls a single service method, and returns the wrapped outcome. Requests share
 * no state beyond the two injected services. Only the paged list narrows its query to the
 * logged-in user's organisation code. The two dropdown endpoints read the same project list and
 * differ only in which field becomes the option title.
 */
package org.jeecg.modules.standingBook.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.standingBook.entity.ProjectAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;
import org.jeecg.modules.standingBook.service.IProjectAccountService;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "项目台账")
@RestController
@RequestMapping("/projectAccount")
public class ProjectAccountController extends JeecgController<ProjectAccount, IProjectAccountService> {
    /**
     * Written to only by the two dropdown handlers, which log any exception with its stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(ProjectAccountController.class);
    @Autowired
    private IProjectAccountService iProjectAccountService;
    /**
     * Used only by updateByItemNo, which writes to the product-and-service records instead of the
     * ledger service.
     */
    @Autowired
    private IBusProductServiceService iBusProductServiceService;
    /**
     * 分页列表查询其 title
     *
     * @param projectAccount
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "分页列表查询其 title")
    @ApiOperation(value = "分页列表查询其 title", notes = "分页列表查询其 title")
    @GetMapping(value = "/queryTitle")
    public Result<?> queryTitle(ProjectAccount projectAccount,
                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                HttpServletRequest req) {
        // The page built from pageNo and pageSize goes to the service, but the service returns a
        // plain TitleBean list, so the response carries no total or page counts.
        Result<List<TitleBean>> result = new Result<>();
        // pageNo and pageSize default to 1 and 10, so a request with neither asks for the first
        // ten rows, and pageNo=3 asks for rows 21 to 30.
        Page<ProjectAccount> pageList = new Page<ProjectAccount>(pageNo, pageSize);
        List<TitleBean> lpageList = iProjectAccountService.pageByParams(pageList,projectAccount);
        result.setSuccess(true);
        result.setResult(lpageList);
        return result;
    }

    /**
     * 项目台账-分页列表查询
     *
     * @param projectAccount
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "项目台账-分页列表查询")
    @ApiOperation(value = "项目台账-分页列表查询", notes = "项目台账-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(ProjectAccount projectAccount,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        Result<Page<Map>> result = new Result<>();
        Page<Map> pageList = new Page<Map>(pageNo, pageSize);
        // Overwrites any departmentCode sent by the client, so the service always receives the
        // caller's own organisation code.
        projectAccount.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
        // pageList is replaced by the Page the service returns, and that returned Page is the one
        // sent back in the result.
        pageList = iProjectAccountService.pageByParamsPage(pageList,projectAccount);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }
    /**
     * @功能：查询产品和服务要求评审表项目编号 下拉框
     * @return
     */
    @RequestMapping(value = "/queryAllProjectItemCode", method = RequestMethod.GET)
    public Result queryAllProjectItemCode() {
        Result<List<Map<String,String>>> result = new Result<List<Map<String,String>>>();
        try {
            List<Map<String,String>> options = new ArrayList<Map<String,String>>();
            List<BusProductService> list = iProjectAccountService.queryAllProject();
            // Each BusProductService becomes one option with title set to its itemNo and value set
            // to its id. For example, itemNo P-7 with id 42 gives {title: P-7, value: 42}.
            if(list!=null && list.size()>0){
                Map<String,String> option = null;
                for(int k=0;k<list.size();k++){
                    option = new HashMap<String,String>();
                    option.put("title", list.get(k).getItemNo());
                    option.put("value", list.get(k).getId());
                    options.add(option);
                }
            }else{
                // Reached for a null or empty list, in which case options stays empty.
                result.error500("未找到产品和服务要求评审表信息");
            }
            result.setResult(options);
            result.setSuccess(true);
        } catch (Exception e) {
            // Any exception from the service or the mapping loop ends up here and is reported to
            // the client only as a generic failure message.
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }
    /**
     * @功能：查询产品和服务要求评审表 项目名称 下拉框
     * @return
     */
    @RequestMapping(value = "/queryAllProjectName", method = RequestMethod.GET)
    public Result queryAllProjectName() {
        Result<List<Map<String,String>>> result = new Result<List<Map<String,String>>>();
        try {
            List<Map<String,String>> options = new ArrayList<Map<String,String>>();
            List<BusProductService> list = iProjectAccountService.queryAllProject();

            if(list!=null && list.size()>0){
                Map<String,String> option = null;
                for(int k=0;k<list.size();k++){
                    option = new HashMap<String,String>();
                    // Same mapping as the item-code dropdown, but the option title comes from the
                    // project name, so both dropdowns give the same ids in the same order.
                    option.put("title", list.get(k).getName());
                    option.put("value", list.get(k).getId());
                    options.add(option);
                }
            }else{
                result.error500("未找到产品和服务要求评审表信息");
            }
            result.setResult(options);
            result.setSuccess(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }
    /**
     * 通过pid 查询明细
     *
     * @param projectId
     * @return
     */
    @AutoLog(value = "通过pid 查询明细")
    @ApiOperation(value = "通过pid 查询明细", notes = "通过pid 查询明细")
    @GetMapping(value = "/queryDk")
    public Result<?> queryDk(@RequestParam(name = "projectId", required = true) String projectId) {
        // projectId is required, so Spring rejects a request without it before this runs. The
        // payment-received detail rows are wrapped by Result.OK as they come back.
        List<BusPaymentReceivingRecordDetail> list = iProjectAccountService.queryDk(projectId);
        return Result.OK(list);
    }

    /**
     * 通过pid 查询明细
     *
     * @param projectId
     * @return
     */
    @AutoLog(value = "通过pid 查询明细")
    @ApiOperation(value = "通过pid 查询明细", notes = "通过pid 查询明细")
    @GetMapping(value = "/queryFp")
    public Result<?> queryFp(@RequestParam(name = "projectId", required = true) String projectId) {
        // Same shape as queryDk, but returns the Party B invoice-application detail rows for the
        // project.
        List<BusContractFpPartybDetail> list = iProjectAccountService.queryFp(projectId);
        return Result.OK(list);
    }
    /**
     * 通过项目编号 编辑 项目是否提前完工
     *
     * @param busProductService
     * @return
     */
    @AutoLog(value = "通过项目编号 编辑 项目是否提前完工")
    @ApiOperation(value = "通过项目编号 编辑 项目是否提前完工")
    @RequestMapping(value = "/updateByItemNo")
    public Result<?> updateByItemNo(@RequestBody BusProductService busProductService) {
        // No HTTP method is fixed on the mapping, so any method reaches this handler. The JSON
        // body is bound to BusProductService, and the service's int result is returned as the
        // payload.
        int account = iBusProductServiceService.updateByItemNo(busProductService);
        return Result.OK(account);
    }


}
