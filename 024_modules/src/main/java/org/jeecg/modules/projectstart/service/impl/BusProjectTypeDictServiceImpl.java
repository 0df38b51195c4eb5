/*
 * Reads project types at three levels, each through its own mapper: BusProjectTypeDict on top,
 * BusProjectTypeDictItem beneath it and BusProjectTypeDictItemSc at the third level. In the entity
 * tree, a child belongs to a parent when its projectTypeDictCode equals the parent's dictCode. The
 * service builds three shapes: a flat code/name list of the first two levels, a tree of entity
 * objects from three full-table reads, and a tree of maps built with one child query per parent.
 * It also checks whether a code is taken and looks up a type's parent code and name.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusProjectTypeDict;
import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItem;
import org.jeecg.modules.projectstart.entity.BusProjectTypeDictItemSc;
import org.jeecg.modules.projectstart.mapper.BusProjectTypeDictItemMapper;
import org.jeecg.modules.projectstart.mapper.BusProjectTypeDictItemScMapper;
import org.jeecg.modules.projectstart.mapper.BusProjectTypeDictMapper;
import org.jeecg.modules.projectstart.service.IBusProjectTypeDictService;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目类型
 */
@Service
public class BusProjectTypeDictServiceImpl extends ServiceImpl<BusProjectTypeDictMapper, BusProjectTypeDict> implements IBusProjectTypeDictService {
    /**
     * Reads the second level; also used by queryCheck and queryBusProjectTypeDict.
     */
    @Autowired
    private BusProjectTypeDictItemMapper busProjectTypeDictItemMapper;

    /**
     * Reads the third level for the two tree builders.
     */
    @Autowired
    private BusProjectTypeDictItemScMapper busProjectTypeDictItemScMapper;

    @Override
    public List<BusProjectTypeDict> queryBusProjectTypeDictAll() {
        // The mapper's list is extended in place: top-level rows come first, then one new
        // BusProjectTypeDict per second-level item that carries only that item's code and name.
        List<BusProjectTypeDict> busProjectTypeDicts = baseMapper.queryProjectTypeDictAll();
        List<BusProjectTypeDictItem> busProjectTypeDictItems = busProjectTypeDictItemMapper.queryProjectTypeDictItemAll();
        if(busProjectTypeDictItems!=null&&busProjectTypeDictItems.size()>0){
            BusProjectTypeDict cachBean = null;
            BusProjectTypeDictItem busProjectTypeDictItem = null;
            for(int k=0;k<busProjectTypeDictItems.size();k++){
                cachBean = new BusProjectTypeDict();
                busProjectTypeDictItem = busProjectTypeDictItems.get(k);
                cachBean.setDictCode(busProjectTypeDictItem.getDictCode());
                cachBean.setDictName(busProjectTypeDictItem.getDictName());
                busProjectTypeDicts.add(cachBean);
            }
        }
        return busProjectTypeDicts;
    }

    @Override
    public List<BusProjectTypeDict>  queryBusProjectTypeDictAllMap() {
        List<BusProjectTypeDict> busProjectTypeDictList = new ArrayList<>();
        List<BusProjectTypeDict> busProjectTypeDicts = baseMapper.queryProjectTypeDictAll();
        List<BusProjectTypeDictItem> busProjectTypeDictItems = busProjectTypeDictItemMapper.queryProjectTypeDictItemAll();
        List<BusProjectTypeDictItemSc> busProjectTypeDictItemScs = busProjectTypeDictItemScMapper.queryProjectTypeDictItemScAll();


        // Every item is compared with every top-level type, and every third-level row with every
        // matching item, so the work grows with the product of those counts.
        busProjectTypeDicts.forEach(busProjectTypeDict -> {
            BusProjectTypeDict dict = new BusProjectTypeDict();
            List<BusProjectTypeDictItem> busProjectTypeDictItemList = new ArrayList<>();
            busProjectTypeDictItems.forEach(busProjectTypeDictItem -> {
                List<BusProjectTypeDictItemSc> busProjectTypeDictItemScList = new ArrayList<>();
                if (busProjectTypeDictItem.getProjectTypeDictCode().equals(busProjectTypeDict.getDictCode())) {

                    busProjectTypeDictItemScs.forEach(busProjectTypeDictItemSc -> {
                        if (busProjectTypeDictItemSc.getProjectTypeDictCode().equals(busProjectTypeDictItem.getDictCode())) {
                            busProjectTypeDictItemScList.add(busProjectTypeDictItemSc);
                        }
                    });
                    // The child list is set on the item object the mapper returned, not on a copy;
                    // if two top-level types share a dictCode, that same item object is added
                    // under both.
                    busProjectTypeDictItem.setBusProjectTypeDictItemScList(busProjectTypeDictItemScList);
                    busProjectTypeDictItemList.add(busProjectTypeDictItem);
                }
            });
            // Only id, code, name and the child list are copied, so other fields of the top-level
            // row stay unset in the result.
            dict.setId(busProjectTypeDict.getId());
            dict.setDictCode(busProjectTypeDict.getDictCode());
            dict.setDictName(busProjectTypeDict.getDictName());
            dict.setBusProjectTypeDictItemList(busProjectTypeDictItemList);
            busProjectTypeDictList.add(dict);
        });
        return busProjectTypeDictList;

    }

    @Override
    public boolean queryCheck(String key ,String id){
        // Starts true and turns false when either the top level or the second level returns a row
        // for key and id; the third level is not checked.
        boolean cz = true;
        //busProjectTypeDict 的判断
        List<BusProjectTypeDict> busProjectTypeDicts = baseMapper.queryCode(key, id);
        if(busProjectTypeDicts!=null&&busProjectTypeDicts.size()>0){
            cz = false;
        }
        //busProjectTypeDictItem 的判断
        List<BusProjectTypeDictItem> busProjectTypeDictItems = busProjectTypeDictItemMapper.queryCode(key, id);
        if(busProjectTypeDictItems!=null&&busProjectTypeDictItems.size()>0){
            cz = false;
        }


        return cz;
    }

    @Override
    public List<Map> queryBusProjectTypeDict()  {
        //返回的List
        List<Map> list = new ArrayList<>();
        // Each map holds code and name, plus listCach only when children exist; second-level maps
        // nest third-level maps the same way, so leaf maps have no listCach key.
        List<BusProjectTypeDict> busProjectTypeDicts = baseMapper.queryProjectTypeDictAll();
        //查询到的值循环遍历
        if(busProjectTypeDicts!=null&&busProjectTypeDicts.size()>0){

            BusProjectTypeDict busProjectTypeDict = null;
            List<BusProjectTypeDictItem> cList = null;
            List<BusProjectTypeDictItemSc> dList = null;
            BusProjectTypeDictItem cBean = null;
            BusProjectTypeDictItemSc dBean = null;
            //遍历查询busProjectTypeDicts
            for(int k=0;k<busProjectTypeDicts.size();k++){
                //创建Map
                Map cachMap =new HashMap();
                busProjectTypeDict = busProjectTypeDicts.get(k);
                cachMap.put("code",busProjectTypeDict.getDictCode());
                cachMap.put("name",busProjectTypeDict.getDictName());
                //遍历查询busProjectTypeDictItem
                cList = busProjectTypeDictItemMapper.queryByPCode(busProjectTypeDict.getDictCode());
                if(cList!=null&&cList.size()>0){
                    List<Map> listCach = new ArrayList<>();
                    Map cachSonMap = null;
                    for(int s=0;s<cList.size();s++){
                        cBean = cList.get(s);
                        cachSonMap =new HashMap();
                        cachSonMap.put("code",cBean.getDictCode());
                        cachSonMap.put("name",cBean.getDictName());
                        //遍历查询busProjectTypeDictItemSc
                        dList = busProjectTypeDictItemScMapper.queryByPCode(cBean.getDictCode());
                        if(dList!=null&&dList.size()>0){
                            List<Map> cachCach = new ArrayList<>();
                            for(int y=0;y<dList.size();y++){
                                Map cachSunMap =new HashMap();
                                dBean = dList.get(y);
                                cachSunMap.put("code",dBean.getDictCode());
                                cachSunMap.put("name",dBean.getDictName());
                                cachCach.add(cachSunMap);
                            }
                            // Callers must read a missing listCach as having no children.
                            cachSonMap.put("listCach",cachCach);
                        }
                        //放入busProjectTypeDictItem
                        listCach.add(cachSonMap);
                    }
                    cachMap.put("listCach",listCach);
                }

                list.add(cachMap);
            }
        }
        return list;
    }

    @Override
    public String getFatherCode(String projectType) {
            String str = "";
            // When strTrim of the mapper's value is empty the method returns an empty string;
            // otherwise it returns the value as the mapper gave it, untrimmed.
            String fatherCode =  baseMapper.getFatherCode(projectType);
            if(!"".equals(StringUtils.strTrim(fatherCode))){
                str = fatherCode;
            }
            return str;
    }

    @Override
    public String getFatherName(String projectType) {
        String str = "";
        // Same rule as getFatherCode, applied to the parent's name.
        String fatherName =  baseMapper.getFatherName(projectType);
        if(!"".equals(StringUtils.strTrim(fatherName))){
            str = fatherName;
        }
        return str;
    }


}
