/*
 * Gives generic CRUD for WmsPallet rows on the wms-db datasource, plus one timed method that only
 * prints to standard output.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.wms.entity.WmsPallet;
import org.jeecg.modules.wms.mapper.WmsPalletMapper;
import org.jeecg.modules.wms.service.IWmsPalletService;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@DS("wms-db")
@Service
public class WmsPalletServiceImpl extends ServiceImpl<WmsPalletMapper, WmsPallet> implements IWmsPalletService {
    /**
     * The first run starts 5000 ms after startup, and each later run starts 1000 ms after the
     * previous one finishes, so runs of this method do not overlap.
     */
    @Scheduled(initialDelay = 5000, fixedDelay = 1000)
    public void test(){
        // Writes the text 1 to stdout on every run and reads no table.
        System.out.println("1");
    }
}
