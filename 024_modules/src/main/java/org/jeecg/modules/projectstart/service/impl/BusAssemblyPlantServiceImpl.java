/*
 * Manages BusAssemblyPlant records and a single stored picture path. saveDt chooses between
 * updating and creating that path by first reading it through queryPicPath, so the two must agree
 * on where the path lives.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.modules.projectstart.entity.BusAssemblyPlant;
import org.jeecg.modules.projectstart.mapper.BusAssemblyPlantMapper;
import org.jeecg.modules.projectstart.service.IBusAssemblyPlantService;
import org.springframework.stereotype.Service;

/**
 * @Description: 车身总成工厂
 */
@Service
public class BusAssemblyPlantServiceImpl extends ServiceImpl<BusAssemblyPlantMapper, BusAssemblyPlant> implements IBusAssemblyPlantService {

    @Override
    public List<BusAssemblyPlant> queryAll()throws Exception{
        return baseMapper.queryAll();
    }

    @Override
    public void saveDt(String filePath) throws Exception{
        // The current path is read first; a non-empty result means a stored value that should be
        // updated in place.
        String path=queryPicPath();
        // A null path and an empty path are treated alike, and either one sends control to
        // createDt instead of saveDt.
        if(StringUtils.isNotEmpty(path)){
            //修改
            baseMapper.saveDt(filePath);
        }else{
            //保存
            baseMapper.createDt(filePath);
        }
    }

    @Override
    public String queryPicPath() throws Exception{
        return baseMapper.queryPicPath();
    }
}
