/*
 * Builds per-project detail data: node tables of invoiced and received amounts, two-entry amount
 * summaries, a stage schedule and an edit-permission flag. Node rows and summed amounts come from
 * baseMapper, the project's total amount from busProductServiceMapper.selectById with the same
 * projectId, stages from busDivisionLabourMapper and roles from sysUserRoleMapper. Amounts arrive
 * as strings, and each is parsed only when StringUtils.strTrim does not return an empty string.
 * Beyond the injected mappers the methods share no state.
 */
package org.jeecg.modules.projectStatistics.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectStatistics.mapper.ProjectMxDetailMapper;
import org.jeecg.modules.projectStatistics.service.ProjectMxDetailService;
import org.jeecg.modules.projectstart.entity.BusContractManagement;
import org.jeecg.modules.projectstart.entity.BusDivisionLabour;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.mapper.BusDivisionLabourMapper;
import org.jeecg.modules.projectstart.mapper.BusProductServiceMapper;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.system.mapper.SysUserRoleMapper;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectMxDetailServiceImpl extends ServiceImpl<ProjectMxDetailMapper, BusContractManagement> implements ProjectMxDetailService {

    @Autowired
    private BusDivisionLabourMapper busDivisionLabourMapper;
    @Autowired
    private SysUserRoleMapper sysUserRoleMapper;
    /**
     * Looked up by projectId for the project amount, the base for every remainder and percentage
     * below.
     */
    @Autowired
    private BusProductServiceMapper busProductServiceMapper;

    /**
     * Builds one flat list from two row sets and returns each section's titles and sizes so the
     * consumer can split it. With both sets present it holds each invoiced amount, their total,
     * the percentage of the project amount and the remainder, then each received amount and their
     * total. Example: invoiced 300 and 200, project amount 1000, received 400 give [300, 200,
     * 500.0, 50.00%, 500.0, 400, 400.0]. With no invoice rows the three summary cells are absent
     * too, so the received section starts at index 0.
     */
    @Override
    public Map<String, Object> queryHtByProjectId(String projectId) {
        Map<String,Object> returmMap = new HashMap<>();
        List<String> titleList = new ArrayList<>();
        List<String> listAll = new ArrayList<>();
        List<String> dkTitleList = new ArrayList<>();

        List<BusContractFpPartybDetail> sonList = baseMapper.queryTitleNameByProjectId(projectId);
        if(sonList != null && sonList.size() > 0){
            //查询项目金额
            BusProductService busProductService = busProductServiceMapper.selectById(projectId);
            String projectAmount = busProductService.getProjectAmount();

            Double total = 0.0;
            String currentInvoicedAmount = "";
            for(int k = 0; k < sonList.size();k++){
                titleList.add(sonList.get(k).getProjectNode());
                currentInvoicedAmount = sonList.get(k).getCurrentInvoicedAmount();

                // Empty amounts add nothing to total, yet the raw value is still appended below so
                // the list keeps one cell per title.
                if(!"".equals(StringUtils.strTrim(currentInvoicedAmount))){
                    total += Double.parseDouble(currentInvoicedAmount);
                }

                listAll.add(currentInvoicedAmount);
            }

            listAll.add(total+"");

            if(!"".equals(StringUtils.strTrim(projectAmount))){
                // Total divided by project amount times 100 with two decimals, so 500 of 1000
                // gives 50.00%; the next cell is the remainder, 500.0.
                listAll.add(String.format("%.2f",total/Double.parseDouble(projectAmount)*100)+"%");
                listAll.add((Double.parseDouble(projectAmount) - total)+"");
            }else {
                // Two empty cells keep three summary entries after the invoice amounts even
                // without a project amount.
                listAll.add("");
                listAll.add("");
            }
        }

        List<BusPaymentReceivingRecordDetail> dkList = baseMapper.queryDkTitleByProjectId(projectId);
        if(dkList!=null && dkList.size() > 0) {
            String amountReceived = "";
            Double total = 0.0;
            for(int k = 0; k < dkList.size(); k++){
                dkTitleList.add(dkList.get(k).getProjectNode());
                amountReceived = dkList.get(k).getAmountReceived();

                if(!"".equals(StringUtils.strTrim(amountReceived))){
                    total += Double.parseDouble(amountReceived);
                }

                listAll.add(amountReceived);
            }

            listAll.add(total+"");
        }


        returmMap.put("titleList",titleList);
        returmMap.put("htTitleNum",titleList.size());

        returmMap.put("list",listAll);

        returmMap.put("dkTitleList",dkTitleList);
        returmMap.put("dkTitleNum",dkTitleList.size());
        return returmMap;
    }

    /**
     * Returns two name/value entries, 已开发票 and 待开发票. The first value is the mapper's String or the
     * Integer 0; the second is the project amount minus the invoiced amount as a Double, or 0.
     * Example: project amount 1000 and invoiced 300 give "300" and 700.0.
     */
    @Override
    public List<Map<String, Object>> queryFpProjectById(String projectId) {
        List<Map<String,Object>> returnList = new ArrayList<>();
        Map<String,Object> returnMap = new HashMap<>();
        String invoicedAmount = baseMapper.queryYkFpByProjectId(projectId);
        returnMap.put("name","已开发票");
        if(!"".equals(StringUtils.strTrim(invoicedAmount))){
            returnMap.put("value",invoicedAmount);
        }else {
            returnMap.put("value",0);
        }
        returnList.add(returnMap);

        BusProductService busProductService = busProductServiceMapper.selectById(projectId);
        String projectAmount = busProductService.getProjectAmount();
        returnMap = new HashMap<>();
        returnMap.put("name","待开发票");
        if(!"".equals(StringUtils.strTrim(projectAmount))){
            // An empty invoiced amount counts as 0, so the pending value is then the whole project
            // amount.
            double invoiced = "".equals(StringUtils.strTrim(invoicedAmount)) ? 0 : Double.parseDouble(invoicedAmount);
            returnMap.put("value",Double.parseDouble(projectAmount) - invoiced);
        }else {
            returnMap.put("value",0);
        }

        returnList.add(returnMap);


        return returnList;
    }



    /**
     * Mirrors queryFpProjectById using queryDkByProjectId: 已到款 holds that amount or 0, and 未到款
     * holds the project amount minus it, so 1000 and 400 give "400" and 600.0.
     */
    @Override
    public List<Map<String, Object>> queryDkProjectById(String projectId) {
        List<Map<String,Object>> returnList = new ArrayList<>();
        Map<String,Object> returnMap = new HashMap<>();
        String receivedAmount = baseMapper.queryDkByProjectId(projectId);
        returnMap.put("name","已到款");
        if(!"".equals(StringUtils.strTrim(receivedAmount))){
            returnMap.put("value",receivedAmount);
        }else {
            returnMap.put("value",0);
        }
        returnList.add(returnMap);


        BusProductService busProductService = busProductServiceMapper.selectById(projectId);
        String projectAmount = busProductService.getProjectAmount();
        returnMap = new HashMap<>();
        returnMap.put("name","未到款");
        if(!"".equals(StringUtils.strTrim(projectAmount))){
            double received = "".equals(StringUtils.strTrim(receivedAmount)) ? 0 : Double.parseDouble(receivedAmount);
            returnMap.put("value",Double.parseDouble(projectAmount) - received);
        }else {
            returnMap.put("value",0);
        }
        returnList.add(returnMap);

        return returnList;
    }

    /**
     * Turns the stage rows into two parallel lists: title holds each stage name, and gtList at the
     * same index holds its planned and actual start and end times. Every value passes through
     * strTrim, and no rows give two empty lists.
     */
    @Override
    public Map<String,Object> queryGtById(String projectId) {
        Map<String,Object> returnMap = new HashMap<>();
        List<BusDivisionLabour> busDivisionLabours = busDivisionLabourMapper.queryByProjectId(projectId);

        List<String> titleList = new ArrayList<>();
        List<Map<String,String>> gtList = new ArrayList<>();
        Map<String,String> cachMap = null;
        BusDivisionLabour busDivisionLabour = null;

        if(busDivisionLabours!=null && busDivisionLabours.size() > 0){
            for(int k = 0; k < busDivisionLabours.size(); k++){
                busDivisionLabour = busDivisionLabours.get(k);
                titleList.add(StringUtils.strTrim(busDivisionLabour.getStage()));

                cachMap = new HashMap<>();

                cachMap.put("startTime",StringUtils.strTrim(busDivisionLabour.getStartTime()));
                cachMap.put("completionTime",StringUtils.strTrim(busDivisionLabour.getCompletionTime()));
                cachMap.put("actualStartTime",StringUtils.strTrim(busDivisionLabour.getActualStartTime()));
                cachMap.put("actualEndTime",StringUtils.strTrim(busDivisionLabour.getActualEndTime()));

                gtList.add(cachMap);
            }
        }

        returnMap.put("title",titleList);
        returnMap.put("gtList",gtList);

        return returnMap;
    }

    /**
     * Returns true when any of the user's role rows has an is_edit column whose trimmed value is
     * "1". A null or empty role list, or no such row, gives false.
     */
    @Override
    public boolean queryEditByUserId(String loginUserId) {
        boolean returnBolean = false;
        // 查询用户角色中是否有可编辑的角色
        List<Map> list = sysUserRoleMapper.getRoleByUserId(loginUserId);
        if(list!=null && list.size() > 0){
            for(int k=0; k<list.size(); k++){
                if("1".equals(StringUtils.strTrim(list.get(k).get("is_edit")))){
                    returnBolean = true;
                }
            }
        }
        return returnBolean;
    }
}
