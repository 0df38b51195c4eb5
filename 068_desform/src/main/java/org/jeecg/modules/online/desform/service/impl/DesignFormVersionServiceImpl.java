/*
 * Keeps numbered snapshots of designed forms. createVersion finds the form by code or takes the
 * entity, numbers the snapshot one above the highest version stored for that code, and saves it
 * with the given remarks. queryVersion reads a snapshot back. rollback copies a snapshot's design
 * JSON onto the live form through the form service. removeByDesformCodes deletes every snapshot of
 * the given codes.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormVersion;
import org.jeecg.modules.online.desform.mapper.DesignFormVersionMapper;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormVersionService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: 表单版本
 */
@Slf4j
@Service("designFormVersionServiceImpl")
public class DesignFormVersionServiceImpl extends ServiceImpl<DesignFormVersionMapper, DesignFormVersion> implements IDesignFormVersionService {

	@Lazy
	@Autowired
	IDesignFormService desformService;
	
	@Override
	public DesignFormVersion queryVersion(String desformCode, int version) {
		LambdaQueryWrapper<DesignFormVersion> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignFormVersion::getDesformCode,desformCode);
		queryWrapper.eq(DesignFormVersion::getVersion, version);
		queryWrapper.orderByDesc(DesignFormVersion::getCreateTime);
		// Requesting page 1 with size 1 keeps only the newest row by create time when several rows
		// share the same code and version. The method returns null when nothing matches.
		IPage<DesignFormVersion> pageList = super.page(new Page<DesignFormVersion>(1,1), queryWrapper);
		if(pageList!=null && CollectionUtils.isNotEmpty(pageList.getRecords())) {
			return pageList.getRecords().get(0);
		}
		return null;
	}

	@Override
	public int createVersion(final String desformCode, final String remarks) {
		// The looked-up form may be null; the entity overload below turns that into a business
		// exception.
		DesignForm desformEntity = desformService.getByCode(desformCode);
		return this.createVersion(desformEntity, remarks);
	}
	

	@Override
	public int createVersion(final DesignForm desformEntity, final String remarks) {
		if(desformEntity==null) {
			throw new JeecgBootBizTipException("表单不存在，无法创建版本");
		}
		final String desformCode = desformEntity.getDesformCode();
		// The number comes from MAX(version) for this code. With versions 1 to 3 saved, the new
		// snapshot becomes 4, and that number is also the return value.
		int nextVersion = nextVersionNum(desformCode);
		DesignFormVersion nv = DesignFormVersion.create(nextVersion, desformEntity);
		nv.setRemarks(remarks);
		super.save(nv);
		return nextVersion;
	}

	@Override
	public int nextVersionNum(final String desformCode) {
		QueryWrapper<DesignFormVersion> queryWrapper = new QueryWrapper<>();
		// The aggregate is aliased to the version column, so the single result row maps onto the
		// entity's version field.
		queryWrapper.select("MAX(version) version");
		queryWrapper.eq("desform_code",desformCode);
		DesignFormVersion cv = super.getOne(queryWrapper);
		// A code with no snapshots yields a null maximum, so numbering starts at 1.
		if(cv==null || cv.getVersion()==null) {
			return 1;
		}
		return cv.getVersion()+1;
	}

	@Override
	public Integer queryLatestVersionIfNoChange(String desformCode) {
		return baseMapper.queryLatestVersionIfNoChange(desformCode);
	}

	@Override
	public boolean removeByDesformCodes(Collection<String> desformCodes) {
		// A null or empty collection returns true without querying, so no IN clause is built
		// without values.
		if (CollectionUtils.isEmpty(desformCodes)) {
			return true;
		}
		LambdaQueryWrapper<DesignFormVersion> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.in(DesignFormVersion::getDesformCode, desformCodes);
		return super.remove(queryWrapper);
	}

	@Override
	public DesignForm rollback(String id) {
		DesignFormVersion formVersion = super.getById(id);
		if (formVersion == null) {
			throw new JeecgBootBizTipException("版本不存在，无法还原");
		}
		DesignForm designForm = desformService.getByCode(formVersion.getDesformCode());
		if (designForm == null) {
			throw new JeecgBootBizTipException("表单不存在，无法还原");
		}
		// the form's design goes back to the snapshot's
		designForm.setDesformDesignJson(formVersion.getDesformDesignJson());
		// Only the design JSON is replaced. Other form fields keep their current values, and the
		// same updated entity is returned.
		desformService.updateById(designForm);
		return designForm;
	}
}
