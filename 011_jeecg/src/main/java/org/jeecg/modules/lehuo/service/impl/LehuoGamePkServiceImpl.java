/*
 * Stores PK (head-to-head) settings for a game and reads them back. A save first loads the PK
 * template: a hole-and-stroke template for more than two players is split into one two-player PK
 * record per pair, and anything else is saved once. Each saved record copies its name, type and
 * flags from its template and then inserts its give-score, give-stroke and 8421 child rows keyed
 * by the new PK id. Deletion removes the child rows before the PK row. The recent-list query
 * merges PKs that share the same template, rules and handicap, then fills in their related rule,
 * template and handicap objects.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.mapper.LehuoGamePkGiveScoreMapper;
import org.jeecg.modules.lehuo.mapper.LehuoGamePkGiveStrokeMapper;
import org.jeecg.modules.lehuo.mapper.LehuoGamePkMapper;
import org.jeecg.modules.lehuo.service.ILehuoGameHoleService;
import org.jeecg.modules.lehuo.service.ILehuoGamePk8421Service;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveStrokeService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkKickService;
import org.jeecg.modules.lehuo.service.ILehuoGamePkService;
import org.jeecg.modules.lehuo.service.ILehuoGameScoreService;
import org.jeecg.modules.lehuo.service.ILehuoGameService;
import org.jeecg.modules.lehuo.service.ILehuoGameUserService;
import org.jeecg.modules.lehuo.service.ILehuoPkLasService;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.jeecg.modules.lehuo.vo.LehuoGamePkPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LehuoGamePkServiceImpl extends ServiceImpl<LehuoGamePkMapper, LehuoGamePk> implements ILehuoGamePkService {

	@Autowired
	private LehuoGamePkMapper lehuoGamePkMapper;
	@Autowired
	private LehuoGamePkGiveScoreMapper lehuoGamePkGiveScoreMapper;
	@Autowired
	private LehuoGamePkGiveStrokeMapper lehuoGamePkGiveStrokeMapper;

	@Autowired
	private ILehuoGameScoreService lehuoGameScoreService;

	@Autowired
	@Lazy
	private ILehuoGameService lehuoGameService;

	@Autowired
	private ILehuoPkTempService lehuoPkTempService;

	@Autowired
	private ILehuoGameHoleService lehuoGameHoleService;

	@Autowired
	private ILehuoGameUserService lehuoGameUserService;

	@Autowired
	private ILehuoPkRuleService lehuoPkRuleService;

	@Autowired
	private ILehuoGamePkGiveStrokeService lehuoGamePkGiveStrokeService;

	@Autowired
	private ILehuoGamePkGiveScoreService lehuoGamePkGiveScoreService;

	@Autowired
	private ILehuoGamePk8421Service lehuoGamePk8421Service;

	@Autowired
	private ILehuoGamePkKickService lehuoGamePkKickService;

	@Autowired
	private ILehuoPkLasService lehuoPkLasService;

	/**
	 * Chooses the save path from the template of the incoming PK. Only a hole-and-stroke template
	 * whose player count is above 2 goes through the pairwise split; every other case, including a
	 * null score type, becomes one record through saveMain.
	 */
	@Override
	public void saveGamePk(String ruleType, LehuoGamePk lehuoGamePk, List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList, List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList,List<LehuoGamePk8421> user8421s) {
		LehuoPkTemp temp = lehuoPkTempService.getById(lehuoGamePk.getTempId());
		if(temp.getScoreType()!=null && LehuoConstant.PK_RULE_SCORE_TYPE_HOLE_AND_STROKE.equals(temp.getScoreType()) && temp.getPlayerCount()>2){
			this.savePkHoleStroke(ruleType,lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);
		}else{
			this.saveMain(lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);
		}
	}

	/**
	 * One lehuoGamePk object is reused for every pair, so each step clears the id before calling
	 * saveMain, which gets a fresh id on insert. Three players give the pairs 1-2, 1-3 and 2-3,
	 * and a non-empty fourth user adds 1-4, 2-4 and 3-4, six records in all. All player ids are
	 * read into locals first because the object's user fields are overwritten. The same give lists
	 * and 8421 list are passed to every pair, so the 8421 rows are saved once per pair.
	 */
	@Override
	@Transactional
	public void savePkHoleStroke(String ruleType,LehuoGamePk lehuoGamePk, List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList, List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList,List<LehuoGamePk8421> user8421s) {
		String user1Id = lehuoGamePk.getUser1Id();
		String user2Id = lehuoGamePk.getUser2Id();
		String user3Id = lehuoGamePk.getUser3Id();
		String user4Id = lehuoGamePk.getUser4Id();
		// 两两配对保存 1,2 1,3 2,3 (有第4人时再加 1,4 2,4 3,4)
		if("both".equals(ruleType)){
			// Each rule type maps to a fixed template id. The hole and stroke types also clear
			// rule2Id, so those pair records keep only the first rule. Any other ruleType keeps
			// the incoming template and rules.
			lehuoGamePk.setTempId("1541619048159117313");
		}else if("hole".equals(ruleType)){
			lehuoGamePk.setTempId("1541619562783440898");
			lehuoGamePk.setRule2Id(null);
		}else if("stroke".equals(ruleType)){
			lehuoGamePk.setTempId("1541619677434740738");
			lehuoGamePk.setRule2Id(null);
		}
		// 保存 1,2
		lehuoGamePk.setUser3Id(null);
		lehuoGamePk.setUser4Id(null);
		lehuoGamePk.setId(null);
		lehuoGamePk.setUser1Id(user1Id);
		lehuoGamePk.setUser2Id(user2Id);
		this.saveMain(lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);

		// 保存 1,3
		lehuoGamePk.setId(null);
		lehuoGamePk.setUser1Id(user1Id);
		lehuoGamePk.setUser2Id(user3Id);
		this.saveMain(lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);

		// 保存 2,3
		lehuoGamePk.setId(null);
		lehuoGamePk.setUser1Id(user2Id);
		lehuoGamePk.setUser2Id(user3Id);
		this.saveMain(lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);

		if(StringUtils.isNotEmpty(user4Id)){
			// 保存 1,4
			lehuoGamePk.setId(null);
			lehuoGamePk.setUser1Id(user1Id);
			lehuoGamePk.setUser2Id(user4Id);
			this.saveMain(lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);

			// 保存 2,4
			lehuoGamePk.setId(null);
			lehuoGamePk.setUser1Id(user2Id);
			lehuoGamePk.setUser2Id(user4Id);
			this.saveMain(lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);

			// 保存 3,4
			lehuoGamePk.setId(null);
			lehuoGamePk.setUser1Id(user3Id);
			lehuoGamePk.setUser2Id(user4Id);
			this.saveMain(lehuoGamePk,lehuoGamePkGiveScoreList,lehuoGamePkGiveStrokeList,user8421s);
		}
	}

	@Override
	@Transactional
	public void saveMain(LehuoGamePk lehuoGamePk, List<LehuoGamePkGiveScore> giveScoreList,List<LehuoGamePkGiveStroke> giveStrokeList,List<LehuoGamePk8421> user8421s) {
		List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList = new ArrayList<>();
		List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList = new ArrayList<>();
		String user1Id = lehuoGamePk.getUser1Id();
		String user2Id = lehuoGamePk.getUser2Id();
		String user3Id = lehuoGamePk.getUser3Id();
		String user4Id = lehuoGamePk.getUser4Id();
		// 根据用户id 过滤
		if(ObjectUtil.isNotEmpty(giveScoreList)){
			for (LehuoGamePkGiveScore giveScore:giveScoreList) {
				if(this.checkGiveScoreContainsUser(giveScore,user1Id)){
					lehuoGamePkGiveScoreList.add(giveScore);
				}else if(this.checkGiveScoreContainsUser(giveScore,user2Id)){
					lehuoGamePkGiveScoreList.add(giveScore);
				}else if(this.checkGiveScoreContainsUser(giveScore,user3Id)){
					lehuoGamePkGiveScoreList.add(giveScore);
				}else if(this.checkGiveScoreContainsUser(giveScore,user4Id)){
					lehuoGamePkGiveScoreList.add(giveScore);
				}
			}
		}
		if(ObjectUtil.isNotEmpty(giveStrokeList)){
			for (LehuoGamePkGiveStroke giveStroke:giveStrokeList) {
				if(this.checkGiveStrokeContainsUser(giveStroke,user1Id)){
					lehuoGamePkGiveStrokeList.add(giveStroke);
				}else if(this.checkGiveStrokeContainsUser(giveStroke,user2Id)){
					lehuoGamePkGiveStrokeList.add(giveStroke);
				}else if(this.checkGiveStrokeContainsUser(giveStroke,user3Id)){
					lehuoGamePkGiveStrokeList.add(giveStroke);
				}else if(this.checkGiveStrokeContainsUser(giveStroke,user4Id)){
					lehuoGamePkGiveStrokeList.add(giveStroke);
				}
			}
		}

		String tempId = lehuoGamePk.getTempId();
		LehuoPkTemp temp = lehuoPkTempService.getById(tempId);
		//1.先保存到赛事规则表
		lehuoGamePk.setDelFlag(CommonConstant.NO);
		lehuoGamePk.setType(temp.getType());
		lehuoGamePk.setName(temp.getName());
		lehuoGamePk.setShortName(temp.getShortName());
		lehuoGamePk.setLasFlag(temp.getLasFlag());
		lehuoGamePk.setPlayerCount(temp.getPlayerCount());
		// 8421 设置是否所有人都相同
		Boolean same8421 = true;
		if(LehuoConstant.PK_RULE_SCORE_TYPE_8421.equals(temp.getScoreType()) && user8421s!=null && user8421s.size()>0){
			LehuoGamePk8421 prevEntity = user8421s.get(0);
			for (Integer i = 1; i < user8421s.size(); i++) {
				LehuoGamePk8421 entity = user8421s.get(i);
				if(!prevEntity.equals(entity)){
					same8421 = false;
					break;
				}
			}
		}
		if(same8421){
			lehuoGamePk.setSame8421Flag(CommonConstant.YES);
		}else{
			lehuoGamePk.setSame8421Flag(CommonConstant.NO);
		}
		lehuoGamePkMapper.insert(lehuoGamePk);
		//2.1保存赠分设置
		if(lehuoGamePkGiveScoreList!=null && lehuoGamePkGiveScoreList.size()>0) {
			for(LehuoGamePkGiveScore entity:lehuoGamePkGiveScoreList) {
				//外键设置
				entity.setId(null);
				entity.setCreateBy(null);
				entity.setCreateTime(null);
				entity.setUpdateBy(null);
				entity.setUpdateTime(null);
				entity.setPkId(lehuoGamePk.getId());
				lehuoGamePkGiveScoreMapper.insert(entity);
			}
		}
		//2.2保存赠杆设置
		if(lehuoGamePkGiveStrokeList!=null && lehuoGamePkGiveStrokeList.size()>0) {
			for(LehuoGamePkGiveStroke entity:lehuoGamePkGiveStrokeList) {
				//外键设置
				entity.setId(null);
				entity.setCreateBy(null);
				entity.setCreateTime(null);
				entity.setUpdateBy(null);
				entity.setUpdateTime(null);
				entity.setPkId(lehuoGamePk.getId());
				lehuoGamePkGiveStrokeMapper.insert(entity);
			}
		}
		// 2.3保存8421的设置
		if(user8421s!=null && user8421s.size()>0) {
			// Each 8421 entry is given the new PK id and the PK's game, rule and template ids
			// before it is saved. The list is not filtered by user.
			for(LehuoGamePk8421 entity:user8421s) {
				entity.setId(null);
				entity.setPkId(lehuoGamePk.getId());
				entity.setGameId(lehuoGamePk.getGameId());
				entity.setRuleId(lehuoGamePk.getRuleId());
				entity.setTempId(lehuoGamePk.getTempId());
				lehuoGamePk8421Service.save(entity);
			}
		}
	}

	@Override
	@Transactional
	public void updateMain(LehuoGamePk lehuoGamePk,List<LehuoGamePkGiveScore> lehuoGamePkGiveScoreList,List<LehuoGamePkGiveStroke> lehuoGamePkGiveStrokeList,List<LehuoGamePk8421> user8421s) {
		lehuoGamePkMapper.updateById(lehuoGamePk);

		//1.先删除子表数据
		lehuoGamePkGiveScoreMapper.deleteByMainId(lehuoGamePk.getId());
		lehuoGamePkGiveStrokeMapper.deleteByMainId(lehuoGamePk.getId());

		//2.子表数据重新插入
		if(lehuoGamePkGiveScoreList!=null && lehuoGamePkGiveScoreList.size()>0) {
			for(LehuoGamePkGiveScore entity:lehuoGamePkGiveScoreList) {
				//外键设置
				entity.setPkId(lehuoGamePk.getId());
				lehuoGamePkGiveScoreMapper.insert(entity);
			}
		}
		//3.子表数据重新插入
		if(lehuoGamePkGiveStrokeList!=null && lehuoGamePkGiveStrokeList.size()>0) {
			for(LehuoGamePkGiveStroke entity:lehuoGamePkGiveStrokeList) {
				//外键设置
				entity.setPkId(lehuoGamePk.getId());
				lehuoGamePkGiveStrokeMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional
	public void delMain(String id) {
		lehuoGamePkGiveScoreMapper.deleteByMainId(id);
		lehuoGamePkGiveStrokeMapper.deleteByMainId(id);
		lehuoGamePk8421Service.deleteByMainId(id);
		lehuoGamePkKickService.deleteByPkId(id);
		lehuoGamePkMapper.deleteById(id);
	}

	@Override
	@Transactional
	public void delBatchMain(Collection<? extends Serializable> idList) {
		for(Serializable id:idList) {
			lehuoGamePkGiveScoreMapper.deleteByMainId(id.toString());
			lehuoGamePkGiveStrokeMapper.deleteByMainId(id.toString());
			lehuoGamePk8421Service.deleteByMainId(id.toString());
			lehuoGamePkKickService.deleteByPkId(id.toString());
			lehuoGamePkMapper.deleteById(id);
		}
	}

	@Override
	public void delByGameId(String gameId) {
		List<LehuoGamePk> list = this.getListPkByGameId(gameId);
		if(ObjectUtil.isNotEmpty(list) && list.size()>0){
			List<String> listPkId = list.stream().map(LehuoGamePk::getId).collect(Collectors.toList());
			this.delBatchMain(listPkId);
		}
	}

	@Override
	@Transactional
	public void analysisTwoPlayerPkHole(LehuoGamePk pk) {
		List<LehuoGameUser> listScore = lehuoGameService.getGameScore(pk.getGameId());
		if(ObjectUtil.isNotEmpty(listScore)){

		}
	}

	@Override
	public List<LehuoGamePk> getListPkByGameId(String gameId) {
		LambdaQueryWrapper<LehuoGamePk> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoGamePk::getGameId,gameId);
		wrapper.eq(LehuoGamePk::getDelFlag,CommonConstant.NO);
		return this.list(wrapper);
	}

	/**
	 * A null or empty userId never matches, so empty user slots in saveMain cannot select entries.
	 * Otherwise the result is true when the id equals any of the three give users or the three
	 * take users.
	 */
	private Boolean checkGiveScoreContainsUser(LehuoGamePkGiveScore giveScore, String userId) {
		if(StringUtils.isEmpty(userId)){
			return false;
		}
		if(userId.equals(giveScore.getGiveUser1())){
			return true;
		}else if(userId.equals(giveScore.getGiveUser2())){
			return true;
		}else if(userId.equals(giveScore.getGiveUser3())){
			return true;
		}else if(userId.equals(giveScore.getTakeUser1())){
			return true;
		}else if(userId.equals(giveScore.getTakeUser2())){
			return true;
		}else if(userId.equals(giveScore.getTakeUser3())){
			return true;
		}
		return false;
	}

	/**
	 * Matches only on the stroke entry's single user id; a null or empty userId gives false.
	 */
	private Boolean checkGiveStrokeContainsUser(LehuoGamePkGiveStroke giveStroke, String userId) {
		if(StringUtils.isEmpty(userId)){
			return false;
		}
		if(userId.equals(giveStroke.getUserId())) {
			return true;
		}
		return false;
	}

	@Override
	@Transactional
	public void addKick(LehuoGamePkPage pk) {
		String pkIds = pk.getPkIds();
		List<String> listPkId = Arrays.asList(pkIds.split(","));
		listPkId.forEach(pkId -> {
			lehuoGamePkKickService.deleteByPkId(pkId);
			List<LehuoGamePkKick> listKick = pk.getKicks();
			listKick.forEach(nick -> {
				nick.setId(null);
				nick.setCreateBy(null);
				nick.setCreateTime(null);
				nick.setUpdateBy(null);
				nick.setUpdateTime(null);

				nick.setPkId(pkId);
				if(nick.getMultiple()==null){
					nick.setMultiple(1);
				}
			});
			lehuoGamePkKickService.saveBatch(listKick);
		});
	}

	@Override
	public List<LehuoGamePk> getListRecent(String userId){
		Date beginTime = DateUtil.offsetDay(DateUtil.date(),-365);
		// step.1 查询当前用户近一年所有对抗
		LambdaQueryWrapper<LehuoGamePk> wrapperPk = new LambdaQueryWrapper<>();
		wrapperPk.orderByDesc(LehuoGamePk::getCreateTime);
		wrapperPk.ge(LehuoGamePk::getCreateTime,beginTime);
		wrapperPk.and(wrapperUser->{
			wrapperUser.eq(LehuoGamePk::getUser1Id,userId);
			wrapperUser.or().eq(LehuoGamePk::getUser2Id,userId);
			wrapperUser.or().eq(LehuoGamePk::getUser3Id,userId);
			wrapperUser.or().eq(LehuoGamePk::getUser4Id,userId);
		});
		List<LehuoGamePk> listPk = this.list(wrapperPk);
		// step.2 根据对抗规则 去重
		List<LehuoGamePk> lst = listPk.stream().collect(
				Collectors.collectingAndThen(
						Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getTempId() + "#" +o.getRuleId() + "#" +o.getRule2Id()+ "#" + o.getLasId()))), ArrayList::new
				)
		);
		// step.3 关联属性
		// 对抗规则
		List<String> listRule1Id = lst.stream().map(LehuoGamePk::getRuleId).collect(Collectors.toList());
		List<String> listRule2Id = lst.stream().map(LehuoGamePk::getRule2Id).collect(Collectors.toList());
		if(ObjectUtil.isNotEmpty(listRule2Id) && listRule2Id.size()>0){
			listRule1Id.addAll(listRule2Id);
		}
		if(ObjectUtil.isEmpty(listRule1Id) || listRule1Id.size()==0){
			return null;
		}
		List<LehuoPkRule> listRule = lehuoPkRuleService.listByIds(listRule1Id);
		Map<String,LehuoPkRule> mapRule = listRule.stream().collect(Collectors.toMap(LehuoPkRule::getId,a->a));
		// 模板
		List<String> listTempId = lst.stream().map(LehuoGamePk::getTempId).collect(Collectors.toList());
		List<LehuoPkTemp> listTemp = lehuoPkTempService.listByIds(listTempId);
		Map<String,LehuoPkTemp> mapTemp = listTemp.stream().collect(Collectors.toMap(LehuoPkTemp::getId,a->a));
		// 让杆
		List<String> listLasId = lst.stream().map(LehuoGamePk::getLasId).collect(Collectors.toList());
		List<LehuoPkLas> listLas = lehuoPkLasService.listByIds(listLasId);
		Map<String,LehuoPkLas> mapLas = listLas.stream().collect(Collectors.toMap(LehuoPkLas::getId,a->a));
		// Each PK is filled from the id maps. The second rule is set only when rule2Id is
		// non-empty, and an id that is not in its map leaves the related field null.
		lst.forEach(lehuoGamePk -> {
			// 规则
			LehuoPkRule rule1 = mapRule.get(lehuoGamePk.getRuleId());
			lehuoGamePk.setRule(rule1);
			if(StringUtils.isNotEmpty(lehuoGamePk.getRule2Id())){
				LehuoPkRule rule2 = mapRule.get(lehuoGamePk.getRule2Id());
				lehuoGamePk.setRule2(rule2);
			}

			// 模版
			LehuoPkTemp temp = mapTemp.get(lehuoGamePk.getTempId());
			lehuoGamePk.setPkTemp(temp);

			// 让杆
			LehuoPkLas las = mapLas.get(lehuoGamePk.getLasId());
			lehuoGamePk.setLas(las);
		});
		// 排序 时间倒叙
		Collections.sort(lst,(a,b)->{
			return a.getCreateTime().before(b.getCreateTime())?1:-1;
		});
		return lst;
	}
}
