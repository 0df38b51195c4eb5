/*
 * Dictionary item service. It lists the items of a dictionary, turns them into a code-to-name map,
 * and resolves single values by pid or id plus code. The two single-value lookups trim the
 * mapper's result before returning it. BusContractManagementServiceImpl calls the mapper's
 * getPidAndCode directly, so it does not get this trimming.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusDictItem;
import org.jeecg.modules.projectstart.mapper.BusDictItemMapper;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.system.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BusDictItemServiceImpl extends ServiceImpl<BusDictItemMapper, BusDictItem> implements IBusDictItemService {
	private static final Logger		log	= LoggerFactory.getLogger(BusDictItemServiceImpl.class);
	@Override
	public List<BusDictItem> queryBusDictItemByDictId(BusDictItem busDictItem) throws Exception {
		// Only the dictId of the passed item is used as the filter.
		return baseMapper.queryBusDictItemByDictId(busDictItem.getDictId());
	}


	@Override
	public Map<String,String> queryBusDictItemByDictIdMap(String dictId) throws Exception {
		// Maps trimmed dict code to trimmed dict name. Null items are skipped, and a null or empty
		// query result gives an empty map rather than null.
		Map<String,String> returnMap = new HashMap<>();
		List<BusDictItem> busDictItems = baseMapper.queryBusDictItemByDictId(dictId);
		if(busDictItems!=null&&busDictItems.size()>0){
			BusDictItem busDictItem = null;
			for(int k=0;k<busDictItems.size();k++){
				busDictItem = busDictItems.get(k);
				if(busDictItem!=null){
					// When two items share a trimmed code, the later one in list order overwrites
					// the earlier.
					returnMap.put(StringUtils.strTrim(busDictItem.getDictCode()), StringUtils.strTrim(busDictItem.getDictName()));
				}
			}
		}
		
		return returnMap;
	}

	@Override
	public String getPidAndCode(String pid, String code) {
		return StringUtils.strTrim(baseMapper.getPidAndCode(pid, code));
	}


	@Override
	public String getIdAndCode(String id, String code) {
		return StringUtils.strTrim(baseMapper.getIdAndCode(id, code));
	}

	
}
