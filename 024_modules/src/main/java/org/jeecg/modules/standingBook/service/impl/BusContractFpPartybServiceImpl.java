/*
 * Stores a BusContractFpPartyb header with its ordered detail rows, and pages headers with a
 * visibility filter for the logged-in user. saveMain and the update method copy the Main form onto
 * a header entity and write it through baseMapper. They then pass the header id to insertBase,
 * which links each detail to it. Update first deletes every detail under that id, so it replaces
 * the detail set rather than merging into it. pageByParams turns the user's position flag and
 * department codes into a SQL condition string for the mapper.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.BusContractFpPartyb;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybMain;
import org.jeecg.modules.standingBook.mapper.BusContractFpPartybDetailMapper;
import org.jeecg.modules.standingBook.mapper.BusContractFpPartybMapper;
import org.jeecg.modules.standingBook.service.IBusContractFpPartybService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusContractFpPartybServiceImpl extends ServiceImpl<BusContractFpPartybMapper, BusContractFpPartyb> implements IBusContractFpPartybService {
    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;
    @Autowired
    private BusContractFpPartybDetailMapper busContractFpPartybDetailMapper;

    @Override
    public void saveMain(BusContractFpPartybMain busContractFpPartybMain) {
        BusContractFpPartyb busContractFpPartyb = new BusContractFpPartyb();
        // Only properties whose names and types match between the Main form and the entity are
        // copied, so the detail list stays on the form for insertBase to read.
        BeanUtils.copyProperties(busContractFpPartybMain, busContractFpPartyb);
        baseMapper.insert(busContractFpPartyb);
        // The id is read back from the entity after the insert, so the details are linked to
        // whatever id that insert left on it.
        String id = busContractFpPartyb.getId();

        insertBase(id, busContractFpPartybMain);
    }

    /**
     * Adds the form's details under the given header id. A null or empty list adds nothing, while
     * the header write before it still stands.
     */
    private void insertBase(String id, BusContractFpPartybMain busContractFpPartybMain) {
        List<BusContractFpPartybDetail> list = busContractFpPartybMain.getBusContractFpPartybDetailList();
        if (list != null && list.size() > 0) {
            BusContractFpPartybDetail busContractFpPartybDetail = null;
            for (int i = 0; i < list.size(); i++) {
                busContractFpPartybDetail = list.get(i);
                busContractFpPartybDetail.setPid(id);
                // The serial number is the 0-based list index: three submitted details get 0, 1
                // and 2, which keeps the order in which they were submitted.
                busContractFpPartybDetail.setSerialNumber(i);
                busContractFpPartybDetailMapper.insert(busContractFpPartybDetail);
            }
        }
    }

    @Override
    public void updateBusContractFpPartybMainById(BusContractFpPartybMain busContractFpPartybMain) {
        BusContractFpPartyb busContractFpPartyb = new BusContractFpPartyb();
        BeanUtils.copyProperties(busContractFpPartybMain, busContractFpPartyb);
        baseMapper.updateById(busContractFpPartyb);
        String id = busContractFpPartyb.getId();
        // Without this delete, the details sent in the update would be stored alongside the old
        // ones under the same pid, and the old rows would never be removed.
        busContractFpPartybDetailMapper.deleteByPid(id);
        insertBase(id, busContractFpPartybMain);
    }


    @Override
    public void deleteByPid(String id) {
        // Only the detail rows whose pid matches are deleted; the header row with that id is not
        // touched here.
        busContractFpPartybDetailMapper.deleteByPid(id);
    }

    @Override
    public Page<BusContractFpPartyb> pageByParams(Page<BusContractFpPartyb> pageList, BusContractFpPartyb busContractFpPartyb) {
        // The prefix is placed before every column in the condition, so it has to match the alias
        // the mapper query gives the header table.
        String whereSql = getWhereSql("cfp.");
        return baseMapper.pageByParams(pageList, busContractFpPartyb, whereSql);
    }

    @Override
    public BusContractFpPartyb getByName(String id) {
        return baseMapper.getByname(id);
    }

    /**
     * Builds the row filter. A position flag of "0" limits rows to ones the user created.
     * Otherwise it keeps rows whose department_code is any of the user's department codes.
     * Example: codes ["A", " ", "B"] give " (  cfp.department_code='A' or
     * cfp.department_code='B' )".
     */
    private String getWhereSql(String prefix) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String  whereSql = "";
        if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){
            whereSql =   "  "+prefix+"create_user='"+loginUser.getId()+"'";
        }else{
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if(list!=null && list.size()>0){
                whereSql = " (";
                String departmentCode = "";
                int size = list.size();
                // This flag records whether a term has already been written, so " or " goes only
                // between terms and never before the first one.
                boolean added = false;
                for(int k=0;k<size;k++){
                    departmentCode = StringUtils.strTrim(list.get(k));
                    // Codes that are blank after trimming add no term.
                    if(!"".equals(departmentCode)){
                        if(added){
                            whereSql = whereSql+ " or ";
                        }
                        whereSql = whereSql+ "  "+prefix+"department_code='"+departmentCode+"'";
                        added = true;
                    }
                }
                // If every code was blank, the open parenthesis is dropped and the result is the
                // same create_user='-123' condition used when the user has no departments.
                whereSql = added ? whereSql+" )" : "  "+prefix+"create_user='-123'";
            }else{
                whereSql = "  "+prefix+"create_user='-123'";
            }
        }
        return whereSql;
    }
}
