/*
 * Manages scenic records and the per-user state around them. add saves a scenic unpublished
 * together with its location rows. get loads a row and fills in area names, contents, guides and
 * the current login user's like, collect, want and been flags. edit reloads the row through get,
 * resolves area codes, then compares the stored flags with the incoming ones to add or remove the
 * user's records and adjust counts. putScores saves score rows and writes their sum as the scenic
 * score, and the twins queries attach channel dictionary entries; get and edit read the Shiro
 * principal as a LoginUser.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysAreaModel;
import org.jeecg.common.system.vo.SysCollectModel;
import org.jeecg.common.system.vo.SysLikeModel;
import org.jeecg.modules.lehuo.entity.LehuoScenic;
import org.jeecg.modules.lehuo.entity.LehuoScenicBeen;
import org.jeecg.modules.lehuo.entity.LehuoScenicLocation;
import org.jeecg.modules.lehuo.entity.LehuoScenicScore;
import org.jeecg.modules.lehuo.entity.LehuoScenicWant;
import org.jeecg.modules.lehuo.mapper.LehuoScenicMapper;
import org.jeecg.modules.lehuo.service.ILehuoScenicBeenService;
import org.jeecg.modules.lehuo.service.ILehuoScenicContentService;
import org.jeecg.modules.lehuo.service.ILehuoScenicGuideService;
import org.jeecg.modules.lehuo.service.ILehuoScenicLocationService;
import org.jeecg.modules.lehuo.service.ILehuoScenicScoreService;
import org.jeecg.modules.lehuo.service.ILehuoScenicService;
import org.jeecg.modules.lehuo.service.ILehuoScenicWantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 乐活-景点表 服务实现类
 * </p>
 *
 */
@Service
public class LehuoScenicServiceImpl extends ServiceImpl<LehuoScenicMapper, LehuoScenic> implements ILehuoScenicService {
	
	/**
	 * Supplies area lookups by code or by name, the channel dictionary, and the user like and
	 * collect records used below.
	 */
	@Autowired
    ISysBaseAPI sysBaseAPI;
	
	@Autowired
	ILehuoScenicContentService lehuoScenicContentService;
	
	@Autowired
	ILehuoScenicGuideService lehuoScenicGuideService;
	
	/**
	 * edit hands want and been toggles to these services; the want service also changes the
	 * scenic's wantCount itself.
	 */
	@Autowired
	ILehuoScenicWantService lehuoScenicWantService;
	
	@Autowired
	ILehuoScenicBeenService lehuoScenicBeenService;
	
	@Autowired
	ILehuoScenicLocationService lehuoScenicLocationService;
	
	@Autowired
	ILehuoScenicScoreService lehuoScenicScoreService;

	/**
	 * Inserts the scenic with publishFlag NO whatever the caller sent, then a location row with
	 * sort 0 under the id the insert produced, so save must come first. Only when lineFlag is YES
	 * is a second location added, with sort 99999. All of this runs in one transaction.
	 */
	@Override
	@Transactional
	public LehuoScenic add(LehuoScenic scenic) {
		scenic.setPublishFlag(CommonConstant.NO);
		this.save(scenic);
		LehuoScenicLocation loc = new LehuoScenicLocation();
		loc.setScenicId(scenic.getId());
		loc.setSort(0);
		lehuoScenicLocationService.save(loc);
		if (CommonConstant.YES.equals(scenic.getLineFlag())) {
			LehuoScenicLocation locEnd = new LehuoScenicLocation();
			locEnd.setScenicId(scenic.getId());
			locEnd.setSort(99999);
			lehuoScenicLocationService.save(locEnd);
		}
		return scenic;
	}

	@Override
	@Transactional
	public LehuoScenic edit(LehuoScenic lehuoScenic) {
		// old comes from get rather than getById, so its like, collect, want and been flags
		// reflect the current user's stored records. Each transition below compares those flags
		// with the incoming ones; for example, old collectFlag NO and new YES adds a collect
		// record and raises collectCount from 3 to 4.
		LehuoScenic old = this.get(lehuoScenic.getId());
		
		// With changeAreaFlag 1, a district code wins: its parent becomes the city and the city's
		// parent becomes the province, and each is set to empty when its lookup finds nothing.
		// Without a district code, names resolve top-down, and each level is looked up under the
		// code just set for its parent.
		if (lehuoScenic.getChangeAreaFlag() != null && lehuoScenic.getChangeAreaFlag() == 1) {
			
			if (StringUtils.isNotEmpty(lehuoScenic.getDistrict())) {
				SysAreaModel areaDistrict = sysBaseAPI.getArea(lehuoScenic.getDistrict());
				if (ObjectUtil.isNotEmpty(areaDistrict)) {
					lehuoScenic.setCity(areaDistrict.getParent());
				} else {
					lehuoScenic.setCity("");
				}
				if (StringUtils.isNotEmpty(lehuoScenic.getCity())) {
					SysAreaModel areaCity = sysBaseAPI.getArea(lehuoScenic.getCity());
					if (ObjectUtil.isNotEmpty(areaCity)) {
						lehuoScenic.setProvince(areaCity.getParent());
					} else {
						lehuoScenic.setProvince("");
					}
				}
			} else {
				
				// A name missing from the request leaves that level as sent; for example,
				// provinceName and cityName with no districtName update the province and city
				// codes and keep the district unchanged.
				if (StringUtils.isNotEmpty(lehuoScenic.getProvinceName())) {
					SysAreaModel area = sysBaseAPI.getAreaByName(null, lehuoScenic.getProvinceName());
					if (ObjectUtil.isNotEmpty(area)) {
						lehuoScenic.setProvince(area.getCode());
					} else {
						lehuoScenic.setProvince("");
					}
				}
				
				if (StringUtils.isNotEmpty(lehuoScenic.getCityName())) {
					SysAreaModel area = sysBaseAPI.getAreaByName(lehuoScenic.getProvince(), lehuoScenic.getCityName());
					if (ObjectUtil.isNotEmpty(area)) {
						lehuoScenic.setCity(area.getCode());
					} else {
						lehuoScenic.setCity("");
					}
				}
				
				if (StringUtils.isNotEmpty(lehuoScenic.getDistrictName())) {
					SysAreaModel area = sysBaseAPI.getAreaByName(lehuoScenic.getCity(), lehuoScenic.getDistrictName());
					if (ObjectUtil.isNotEmpty(area)) {
						lehuoScenic.setDistrict(area.getCode());
					} else {
						lehuoScenic.setDistrict("");
					}
				}
				
			}
		}
		
		// The same resolution applies to the start area fields, gated by changeAreaStartFlag.
		if (lehuoScenic.getChangeAreaStartFlag() != null && lehuoScenic.getChangeAreaStartFlag() == 1) {
			
			if (StringUtils.isNotEmpty(lehuoScenic.getDistrictStart())) {
				SysAreaModel areaDistrict = sysBaseAPI.getArea(lehuoScenic.getDistrictStart());
				if (ObjectUtil.isNotEmpty(areaDistrict)) {
					lehuoScenic.setCityStart(areaDistrict.getParent());
				} else {
					lehuoScenic.setCityStart("");
				}
				if (StringUtils.isNotEmpty(lehuoScenic.getCityStart())) {
					SysAreaModel areaCity = sysBaseAPI.getArea(lehuoScenic.getCityStart());
					if (ObjectUtil.isNotEmpty(areaCity)) {
						lehuoScenic.setProvinceStart(areaCity.getParent());
					} else {
						lehuoScenic.setProvinceStart("");
					}
				}
			} else {
				
				if (StringUtils.isNotEmpty(lehuoScenic.getProvinceStartName())) {
					SysAreaModel area = sysBaseAPI.getAreaByName(null, lehuoScenic.getProvinceStartName());
					if (ObjectUtil.isNotEmpty(area)) {
						lehuoScenic.setProvinceStart(area.getCode());
					} else {
						lehuoScenic.setProvinceStart("");
					}
				}
				
				if (StringUtils.isNotEmpty(lehuoScenic.getCityStartName())) {
					SysAreaModel area = sysBaseAPI.getAreaByName(lehuoScenic.getProvinceStart(), lehuoScenic.getCityStartName());
					if (ObjectUtil.isNotEmpty(area)) {
						lehuoScenic.setCityStart(area.getCode());
					} else {
						lehuoScenic.setCityStart("");
					}
				}
				
				if (StringUtils.isNotEmpty(lehuoScenic.getDistrictStartName())) {
					SysAreaModel area = sysBaseAPI.getAreaByName(lehuoScenic.getCityStart(), lehuoScenic.getDistrictStartName());
					if (ObjectUtil.isNotEmpty(area)) {
						lehuoScenic.setDistrictStart(area.getCode());
					} else {
						lehuoScenic.setDistrictStart("");
					}
				}
				
			}
		}
		
		// This runs whatever the flags are: a district with an empty city still gets city and
		// province filled from the district's parent chain.
		if (StringUtils.isNotEmpty(lehuoScenic.getDistrict()) && StringUtils.isEmpty(lehuoScenic.getCity()) ) {
			SysAreaModel areaDistrict = sysBaseAPI.getArea(lehuoScenic.getDistrict());
			if (ObjectUtil.isNotEmpty(areaDistrict)) {
				lehuoScenic.setCity(areaDistrict.getParent());
			} else {
				lehuoScenic.setCity("");
			}
			if (StringUtils.isNotEmpty(lehuoScenic.getCity())) {
				SysAreaModel areaCity = sysBaseAPI.getArea(lehuoScenic.getCity());
				if (ObjectUtil.isNotEmpty(areaCity)) {
					lehuoScenic.setProvince(areaCity.getParent());
				} else {
					lehuoScenic.setProvince("");
				}
			}
		}
		
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal(); // 用户信息
		
		if (CommonConstant.NO.equals(old.getCollectFlag()) && CommonConstant.YES.equals(lehuoScenic.getCollectFlag())) {
			sysBaseAPI.addUserCollect(loginUser.getId(), "collect_scenic", lehuoScenic.getId());
			// A null stored count counts as 0. The new count is set on the incoming entity so that
			// the update below writes it.
			Integer collectCount = old.getCollectCount() == null ? 0 : old.getCollectCount();
			collectCount ++;
			lehuoScenic.setCollectCount(collectCount);
		}
		if (CommonConstant.YES.equals(old.getCollectFlag()) && CommonConstant.NO.equals(lehuoScenic.getCollectFlag())) {
			sysBaseAPI.delUserCollect(loginUser.getId(), "collect_scenic", lehuoScenic.getId());
			Integer collectCount = old.getCollectCount() == null ? 0 : old.getCollectCount();
			collectCount --;
			// Removing a collect never drops the count below 0.
			if (collectCount < 0) {
				collectCount = 0;
			}
			lehuoScenic.setCollectCount(collectCount);
		}
		if (CommonConstant.NO.equals(old.getLikeFlag()) && CommonConstant.YES.equals(lehuoScenic.getLikeFlag())) {
			sysBaseAPI.addUserLike(loginUser.getId(), "like_scenic", lehuoScenic.getId());
			Integer likeCount = old.getLikeCount() == null ? 0 : old.getLikeCount();
			likeCount ++;
			lehuoScenic.setLikeCount(likeCount);
		}
		if (CommonConstant.YES.equals(old.getLikeFlag()) && CommonConstant.NO.equals(lehuoScenic.getLikeFlag())) {
			sysBaseAPI.delUserLike(loginUser.getId(), "like_scenic", lehuoScenic.getId());
			Integer likeCount = old.getLikeCount() == null ? 0 : old.getLikeCount();
			likeCount --;
			if (likeCount < 0) {
				likeCount = 0;
			}
			lehuoScenic.setLikeCount(likeCount);
		}
		
		// The update is matched on id through an explicit wrapper, and it carries the collect and
		// like counts set above.
		UpdateWrapper<LehuoScenic> updateWrapper = new UpdateWrapper<LehuoScenic>();
		updateWrapper.eq("id", lehuoScenic.getId());
		this.update(lehuoScenic, updateWrapper);
		
		// Want and been changes run after the row update, so the counts their services write land
		// after this update.
		if (CommonConstant.NO.equals(old.getWantFlag()) && CommonConstant.YES.equals(lehuoScenic.getWantFlag())) {
			lehuoScenicWantService.add(loginUser.getId(), lehuoScenic.getId());
		}
		if (CommonConstant.YES.equals(old.getWantFlag()) && CommonConstant.NO.equals(lehuoScenic.getWantFlag())) {
			lehuoScenicWantService.del(loginUser.getId(), lehuoScenic.getId());
		}
		if (CommonConstant.NO.equals(old.getBeenFlag()) && CommonConstant.YES.equals(lehuoScenic.getBeenFlag())) {
			lehuoScenicBeenService.add(loginUser.getId(), lehuoScenic.getId());
		}
		if (CommonConstant.YES.equals(old.getBeenFlag()) && CommonConstant.NO.equals(lehuoScenic.getBeenFlag())) {
			lehuoScenicBeenService.del(loginUser.getId(), lehuoScenic.getId());
		}
		return lehuoScenic;
	}

	/**
	 * Returns null when no row matches. Otherwise it fills names only for codes that resolve,
	 * leaving names unset for empty or unknown codes.
	 */
	@Override
	public LehuoScenic get(String id) {
		LehuoScenic lehuoScenic = this.getById(id);
		if (lehuoScenic == null) {
			return null;
		}
		if (StringUtils.isNotEmpty(lehuoScenic.getDistrict())) {
			SysAreaModel area = sysBaseAPI.getArea(lehuoScenic.getDistrict());
			if (ObjectUtil.isNotEmpty(area)) {
				lehuoScenic.setDistrictName(area.getName());
			}
		}
		if (StringUtils.isNotEmpty(lehuoScenic.getCity())) {
			SysAreaModel area = sysBaseAPI.getArea(lehuoScenic.getCity());
			if (ObjectUtil.isNotEmpty(area)) {
				lehuoScenic.setCityName(area.getName());
			}
		}
		if (StringUtils.isNotEmpty(lehuoScenic.getProvince())) {
			SysAreaModel area = sysBaseAPI.getArea(lehuoScenic.getProvince());
			if (ObjectUtil.isNotEmpty(area)) {
				lehuoScenic.setProvinceName(area.getName());
			}
		}
		lehuoScenic.setContents(lehuoScenicContentService.listByScenicId(lehuoScenic.getId()));
		lehuoScenic.setGuides(lehuoScenicGuideService.listByScenicId(lehuoScenic.getId()));
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal(); // 用户信息
		// Each flag is YES only when the current user has a matching like, collect, want or been
		// record for this scenic, and NO otherwise; edit compares against these computed flags.
		SysLikeModel likeModel = sysBaseAPI.getUserLike(loginUser.getId(), "like_scenic", lehuoScenic.getId());
		if (ObjectUtil.isNotEmpty(likeModel)) {
			lehuoScenic.setLikeFlag(CommonConstant.YES);
		} else {
			lehuoScenic.setLikeFlag(CommonConstant.NO);
		}
		SysCollectModel collectModel = sysBaseAPI.getUserCollect(loginUser.getId(), "collect_scenic", lehuoScenic.getId());
		if (ObjectUtil.isNotEmpty(collectModel)) {
			lehuoScenic.setCollectFlag(CommonConstant.YES);
		} else {
			lehuoScenic.setCollectFlag(CommonConstant.NO);
		}
		
		LehuoScenicWant want = lehuoScenicWantService.get(loginUser.getId(), lehuoScenic.getId());
		if (ObjectUtil.isNotEmpty(want)) {
			lehuoScenic.setWantFlag(CommonConstant.YES);
		} else {
			lehuoScenic.setWantFlag(CommonConstant.NO);
		}
		
		LehuoScenicBeen been = lehuoScenicBeenService.get(loginUser.getId(), lehuoScenic.getId());
		if (ObjectUtil.isNotEmpty(been)) {
			lehuoScenic.setBeenFlag(CommonConstant.YES);
		} else {
			lehuoScenic.setBeenFlag(CommonConstant.NO);
		}
		return lehuoScenic;
	}

	/**
	 * Expects a non-empty score list, because the first entry's id decides whether the whole batch
	 * is updated by id or inserted. Null scores count as 0 and are saved as 0; for example, 4,
	 * null and 5 total 9, stored as BigDecimal 9. Every row is tied to this scenic and marked
	 * tempFlag NO, so the tempFlag YES template query skips it.
	 */
	@Override
	@Transactional
	public void putScores(LehuoScenic scenic) {
		LehuoScenic oldScenic = this.get(scenic.getId());
		List<LehuoScenicScore> scores = scenic.getScores();
		Integer totalScore = 0;
		for (LehuoScenicScore score : scores) {
			if (score.getScore() == null) {
				score.setScore(0);
			}
			totalScore += score.getScore();
			score.setScenicId(scenic.getId());
			score.setTempFlag(CommonConstant.NO);
		}
		if (StringUtils.isNotEmpty(scores.get(0).getId())) {
			lehuoScenicScoreService.updateBatchById(scores);
		} else {
			lehuoScenicScoreService.saveBatch(scores);
		}
		// oldScenic was reloaded through get, so this update writes the stored fields plus the new
		// score and not the caller's other fields.
		oldScenic.setScore(new BigDecimal(totalScore));
		this.updateById(oldScenic);
	}

	/**
	 * An empty twins value returns an empty list without querying. Otherwise only published
	 * scenics with that twins value come back, each given the channel dictionary entry whose value
	 * equals its channel as a string; an unmatched channel leaves channelName null. toMap throws
	 * IllegalStateException if two dictionary items share a value.
	 */
	@Override
	public List<LehuoScenic> listByTwins(String twins) {
		if (StringUtils.isEmpty(twins)) {
			return new ArrayList<LehuoScenic>();
		}
		LambdaQueryWrapper<LehuoScenic> wrapper = new LambdaQueryWrapper<LehuoScenic>();
		wrapper.eq(LehuoScenic::getTwins, twins);
		wrapper.eq(LehuoScenic::getPublishFlag, CommonConstant.YES);
		List<LehuoScenic> list = this.list(wrapper);
		if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
			List<DictModel> channels = sysBaseAPI.getDictItems("channel");
			Map<String, DictModel> mapChannels = channels.stream().collect(Collectors.toMap(DictModel::getValue, dict -> dict));
			for (LehuoScenic record : list) {
				// Appending "" turns the channel into its string form for the lookup, so a null
				// channel looks up "null".
				record.setChannelName(mapChannels.get(record.getChannel() + ""));
			}
		}
		return list;
	}

	/**
	 * Collects the distinct channel entries of those scenics in first-seen order and skips
	 * channels absent from the dictionary; for example, scenic channels 1, 2, 1 give the entries
	 * for 1 and 2.
	 */
	@Override
	public List<DictModel> listChannelByTwins(String twins) {
		List<LehuoScenic> records = this.listByTwins(twins);
		List<DictModel> listChannel = new ArrayList<DictModel>();
		if (ObjectUtil.isNotEmpty(records)) {
			List<DictModel> channels = sysBaseAPI.getDictItems("channel");
			Map<String, DictModel> mapChannels = channels.stream().collect(Collectors.toMap(DictModel::getValue, dict -> dict));
			for (LehuoScenic record : records) {
				Boolean exist = false;
				for (DictModel dictModel : listChannel) {
					if ((record.getChannel() + "").equals(dictModel.getValue())) {
						exist = true;
						break;
					}
				}
				if (!exist && mapChannels.get(record.getChannel() + "") != null) {
					listChannel.add(mapChannels.get(record.getChannel() + ""));
				}
			}
		}
		return listChannel;
	}

}
