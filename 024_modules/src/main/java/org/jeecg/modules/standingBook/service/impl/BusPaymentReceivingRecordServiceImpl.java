/*
 * Saves, updates and lists payment receiving records (总包拨款记录), each a header row with detail rows
 * linked by pid. saveMain inserts the header and then its details under the new id. updateMain
 * updates the header, deletes every detail under its id and reinserts the submitted list, so
 * detail ids are not matched. The paged list adds a where fragment built from the logged-in user.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecord;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordMain;
import org.jeecg.modules.standingBook.mapper.BusPaymentReceivingRecordDetailMapper;
import org.jeecg.modules.standingBook.mapper.BusPaymentReceivingRecordMapper;
import org.jeecg.modules.standingBook.service.IBusPaymentReceivingRecordService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 总包拨款记录
 */
@Service
public class BusPaymentReceivingRecordServiceImpl extends ServiceImpl<BusPaymentReceivingRecordMapper, BusPaymentReceivingRecord> implements IBusPaymentReceivingRecordService {

	/**
	 * 单位职能部门接口
	 */
	@Autowired
	private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

	/**
	 * Detail rows are deleted and inserted through this mapper keyed by the header id.
	 */
	@Autowired
	private BusPaymentReceivingRecordDetailMapper busPaymentReceivingRecordDetailMapper;
	
	@Override
	public void saveMain(BusPaymentReceivingRecordMain busPaymentReceivingRecordMain) {
		BusPaymentReceivingRecord busPaymentReceivingRecord = new BusPaymentReceivingRecord();
		BeanUtils.copyProperties(busPaymentReceivingRecordMain, busPaymentReceivingRecord);
		// MyBatis-Plus sets the generated key on the entity during insert, and the next line reads
		// it as the pid for the details.
		baseMapper.insert(busPaymentReceivingRecord);
		String id = busPaymentReceivingRecord.getId();
		insertBase(id, busPaymentReceivingRecordMain);
	}
	
	@Override
	public void updateMain(BusPaymentReceivingRecordMain busPaymentReceivingRecordMain) {
		BusPaymentReceivingRecord busPaymentReceivingRecord = new BusPaymentReceivingRecord();
		BeanUtils.copyProperties(busPaymentReceivingRecordMain, busPaymentReceivingRecord);
		baseMapper.updateById(busPaymentReceivingRecord);
		String id = busPaymentReceivingRecord.getId();
		// Deleting first and then reinserting replaces the details completely. Skipping the delete
		// would keep the old rows next to the new ones, and a null or empty submitted list leaves
		// the record with no details.
		busPaymentReceivingRecordDetailMapper.removeByPid(id);
		insertBase(id, busPaymentReceivingRecordMain);
	}

	/**
	 * Each submitted detail is given the header id as pid and inserted; a null or empty list
	 * inserts nothing.
	 */
	private void insertBase(String id,BusPaymentReceivingRecordMain busPaymentReceivingRecordMain){
		List<BusPaymentReceivingRecordDetail> list = busPaymentReceivingRecordMain.getBusPaymentReceivingRecordDetailList();
		if (null != list && list.size() > 0) {
			BusPaymentReceivingRecordDetail detail = null;
			for (int i = 0; i < list.size(); i++) {
				detail = list.get(i);
				detail.setPid(id);
				busPaymentReceivingRecordDetailMapper.insert(detail);
			}
		}
	}

	@Override
	public Page<BusPaymentReceivingRecord> pageByParams(Page<BusPaymentReceivingRecord> pageList, BusPaymentReceivingRecord busPaymentReceivingRecord) {
		// "prr." qualifies create_user and department_code with the alias the mapper's paged query
		// is expected to use.
		String whereSql = getWhereSql("prr.");
		return baseMapper.pageByParams(pageList, busPaymentReceivingRecord, whereSql);
	}

	/**
	 * 提供公共的where条件sql拼接功能
	 * @param prefix
	 * @return
	 */
	private String getWhereSql(String prefix){
		// Uses the same rules as the review-form service. Position select "0" gives "
		// prr.create_user='<user id>'". Otherwise the non-blank department codes are joined with "
		// or " inside parentheses; for example ["A"] gives " (  prr.department_code='A' )".
		LoginUser loginUser = LoginUtil.getLoginUser();
		//岗位选择为0时只查本人创建的数据，否则查负责部门的数据
		String whereSql = "";
		if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){
			whereSql = "  " + prefix + "create_user='"+ loginUser.getId() +"'";
		}else{
			List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
			if(null != list && list.size() > 0){
				whereSql = " (";
				String departmentCode = "";
				int size = list.size();
				for(int k = 0;k<size;k++){
					departmentCode = StringUtils.strTrim(list.get(k));
					if(!"".equals(departmentCode)){
						if(!" (".equals(whereSql)){
							whereSql += " or ";
						}
						whereSql +=	"  " + prefix + "department_code='"+ departmentCode +"'";
					}
				}
				// No non-blank code was added, so the filter falls back to create_user='-123', as
				// it does when no departments are returned.
				if(" (".equals(whereSql)){
					whereSql = "  " + prefix + "create_user='-123'";
				}else {
					whereSql += " )";
				}
			}else {
				whereSql = "  " + prefix + "create_user='-123'";
			}
		}
		return whereSql;
	}
}
