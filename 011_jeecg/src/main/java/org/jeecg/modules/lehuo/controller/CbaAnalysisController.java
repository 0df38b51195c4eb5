/*
 * Serves one GET statistic on the processing states of stored files. It loads the id, handle flag
 * and update time of every non-deleted CbaFile, counts in memory how many rows carry each flag
 * value from -1 to 5, and counts rows updated yesterday and today. The counts are returned as a
 * map of string values under fixed keys.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.entity.CbaConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/lehuo/cba/analysis")
public class CbaAnalysisController {
    private static final Logger log = LoggerFactory.getLogger(CbaAnalysisController.class);
    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * 视频处理状态统计
     */
    @GetMapping(value = "/videoCount")
    public Result<?> queryPageList(CbaConfig cbaConfig, HttpServletRequest req) {
        // Only three columns are selected to keep the full-table load small, and deleted = 0
        // excludes rows marked deleted; every count below is computed over this one list in
        // memory.
        LambdaQueryWrapper<CbaFile> wrapperAll = new LambdaQueryWrapper<>();
        wrapperAll.select(CbaFile::getId, CbaFile::getHandleFlag, CbaFile::getUpdateTime);
        wrapperAll.eq(CbaFile::getDeleted, 0);
        List<CbaFile> listAll = cbaFileService.list(wrapperAll);
        // 总量
        Integer countAll = listAll.size();
        // Each stream counts the rows equal to one flag value; a flag outside -1..5 is counted
        // only in the total.
        Long countF1 = listAll.stream().filter(s -> s.getHandleFlag().equals(-1)).count();
        Long count0 = listAll.stream().filter(s -> s.getHandleFlag().equals(0)).count();
        Long count1 = listAll.stream().filter(s -> s.getHandleFlag().equals(1)).count();
        Long count2 = listAll.stream().filter(s -> s.getHandleFlag().equals(2)).count();
        Long count3 = listAll.stream().filter(s -> s.getHandleFlag().equals(3)).count();
        Long count4 = listAll.stream().filter(s -> s.getHandleFlag().equals(4)).count();
        Long count5 = listAll.stream().filter(s -> s.getHandleFlag().equals(5)).count();
        // 昨日和今日更新量
        Date yesterday = DateUtil.beginOfDay(DateUtil.offsetDay(DateUtil.date(), -1));
        Date today = DateUtil.beginOfDay(DateUtil.date());
        // Yesterday's count keeps update times strictly between yesterday's start and today's
        // start; today's count keeps times strictly after today's start, so future-dated rows land
        // there too. Rows without an update time are in neither count.
        long countUpdateYesterday = listAll.stream().filter(s -> s.getUpdateTime() != null && s.getUpdateTime().before(today) && s.getUpdateTime().after(yesterday)).count();
        long countUpdateToday = listAll.stream().filter(s -> s.getUpdateTime() != null && s.getUpdateTime().after(today)).count();
        // Counts are turned into strings by concatenation, so the JSON response carries them as
        // strings; each flag has its own key, e.g. flag 0 under not, flag -1 under noneed and flag
        // 1 under already.
        Map<String, String> map = new HashMap<>();
        map.put("all", "" + countAll);
        map.put("not", "" + count0);
        map.put("noneed", "" + countF1);
        map.put("already", "" + count1);
        map.put("wait", "" + count2);
        map.put("notAttackNotComment", "" + count3);
        map.put("yesCommentNotAttack", "" + count4);
        map.put("yesAttackNotComment", "" + count5);
        map.put("yesterday", "" + countUpdateYesterday);
        map.put("today", "" + countUpdateToday);
        return Result.OK(map);
    }

}
