/*
 * Stores a BusContractReviewFormPartya header with its ordered detail rows, and lists headers with
 * a visibility filter for the logged-in user. saveMain and the update method copy the Main form
 * onto a header entity, write it through baseMapper, then let insertBase link each detail to the
 * header id. Update first deletes every detail under that id, so the detail set is replaced. The
 * paging and both party-A lists build their filter with getWhereSql, which reads the current login
 * user on each call.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartya;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaDetail;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaMain;
import org.jeecg.modules.standingBook.mapper.BusContractReviewFormPartyaDetailMapper;
import org.jeecg.modules.standingBook.mapper.BusContractReviewFormPartyaMapper;
import org.jeecg.modules.standingBook.service.IBusContractReviewFormPartyaService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusContractReviewFormPartyaServiceImpl extends ServiceImpl<BusContractReviewFormPartyaMapper, BusContractReviewFormPartya> implements IBusContractReviewFormPartyaService {

    @Autowired
    private BusContractReviewFormPartyaDetailMapper busContractReviewFormPartyaDetailMapper;
    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

    @Override
    public void saveMain(BusContractReviewFormPartyaMain busContractReviewFormPartyaMain) {
        BusContractReviewFormPartya busContractReviewFormPartya = new BusContractReviewFormPartya();
        // Only properties that match between form and entity are copied; the detail list stays on
        // the form and is read from there by insertBase.
        BeanUtils.copyProperties(busContractReviewFormPartyaMain, busContractReviewFormPartya);
        baseMapper.insert(busContractReviewFormPartya);
        // The details use whatever id the insert left on the entity as their pid.
        String id = busContractReviewFormPartya.getId();

        insertBase(id, busContractReviewFormPartyaMain);

    }

    /**
     * Links each detail to the header id and stores its 0-based list position as its serial
     * number, so details [a, b] get 0 and 1. A null or empty list adds nothing.
     */
    private void insertBase(String id, BusContractReviewFormPartyaMain busContractReviewFormPartyaMain) {
        List<BusContractReviewFormPartyaDetail> list = busContractReviewFormPartyaMain.getBusContractReviewFormPartyaDetailList();
        if (list != null && list.size() > 0) {
            BusContractReviewFormPartyaDetail busContractReviewFormPartyaDetail = null;
            for (int i = 0; i < list.size(); i++) {
                busContractReviewFormPartyaDetail = list.get(i);
                busContractReviewFormPartyaDetail.setPid(id);
                busContractReviewFormPartyaDetail.setSerialNumber(i);
                busContractReviewFormPartyaDetailMapper.insert(busContractReviewFormPartyaDetail);
            }
        }
    }

    @Override
    public void updateBusContractReviewFormPartyaMainById(BusContractReviewFormPartyaMain busContractReviewFormPartyaMain) {
        BusContractReviewFormPartya busContractReviewFormPartya = new BusContractReviewFormPartya();
        BeanUtils.copyProperties(busContractReviewFormPartyaMain, busContractReviewFormPartya);
        baseMapper.updateById(busContractReviewFormPartya);
        String id = busContractReviewFormPartya.getId();
        // The old details are deleted before the form's list is added again. Without this step,
        // each update would leave the previous rows stored alongside the new ones.
        busContractReviewFormPartyaDetailMapper.deleteByPid(id);
        insertBase(id, busContractReviewFormPartyaMain);
    }

    @Override
    public void deleteByPid(String id) {
        // Only detail rows with this pid are deleted; the header row is left alone.
        busContractReviewFormPartyaDetailMapper.deleteByPid(id);
    }

    @Override
    public Page<BusContractReviewFormPartya> pageByParams(Page<BusContractReviewFormPartya> page, BusContractReviewFormPartya busContractReviewFormPartya) {
        // The 'bcrfp.' prefix is placed before each column in the filter, so it has to match the
        // header alias used in the mapper query.
        String whereSql = getWhereSql("bcrfp.");
        return baseMapper.pageByParams(page, busContractReviewFormPartya, whereSql);
    }

    @Override
    public List<BusContractReviewFormPartya> queryPartya() {
        // An empty prefix leaves the columns unqualified, so create_user and department_code must
        // be unambiguous in the mapper query.
        String whereSql = getWhereSql("");
        return baseMapper.queryPartya(whereSql);
    }

    @Override
    public List<BusContractReviewFormPartya> queryPartyaAll() {
        String whereSql = getWhereSql("");
        return baseMapper.queryPartyaAll(whereSql);
    }

    /**
     * Gives a create_user match on the user's own id when the trimmed position flag is "0".
     * Otherwise it gives a bracketed OR of department_code matches for the user's responsible
     * departments.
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
                for(int k=0;k<size;k++){
                    departmentCode = StringUtils.strTrim(list.get(k));
                    if(!"".equals(departmentCode)){
                        // The condition still being exactly " (" marks the first term, so " or "
                        // is added only between terms.
                        if(!" (".equals(whereSql)){
                            whereSql = whereSql+" or ";
                        }
                        whereSql = whereSql+ "  "+prefix+"department_code='"+departmentCode+"'";
                    }
                }
                // If all codes were blank, the bare " (" becomes the same create_user='-123'
                // condition used for an empty list. For example, ["D1", "D2"] give " (
                // bcrfp.department_code='D1' or   bcrfp.department_code='D2' )".
                whereSql = " (".equals(whereSql) ? "  "+prefix+"create_user='-123'" : whereSql+" )";
            }else{
                whereSql = "  "+prefix+"create_user='-123'";
            }
        }
        return whereSql;
    }
}
