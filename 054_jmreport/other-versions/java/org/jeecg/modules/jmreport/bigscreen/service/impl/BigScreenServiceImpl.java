/*
 * Imports big-screen definitions from a remote HTTP listing and serves local list queries by
 * handing them to the mapper. syncOnlineReport fetches page 1 to learn the page count, then walks
 * pages 2 through that count, passing each page's records to dealRecords. dealRecords skips ids
 * already stored, fetches each new record's detail, and saves the list and detail fields together
 * as one BigScreen. A running counter on the bean feeds the progress log lines.
 */
package org.jeecg.modules.jmreport.bigscreen.service.impl;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;
import org.jeecg.modules.jmreport.bigscreen.mapper.BigScreenMapper;
import org.jeecg.modules.jmreport.bigscreen.service.IBigScreenService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BigScreenServiceImpl extends ServiceImpl<BigScreenMapper, BigScreen> implements IBigScreenService {

    /**
     * Injected to reach the mapper's custom list queries, which the inherited base methods do not
     * cover.
     */
    @Autowired
    private BigScreenMapper bigScreenMapper;

    @Override
    public List<BigScreen> queryList(BigScreen bigScreen) {
        return bigScreenMapper.queryList(bigScreen);
    }

    @Override
    public IPage<BigScreen> queryList(IPage<BigScreen> page, BigScreen bigScreen) {
        return bigScreenMapper.queryListByPage(page, bigScreen);
    }

    /**
     * Running total of handled records, used only in log lines. It lives on the bean and is never
     * reset, so it keeps counting across sync calls.
     */
    private int dealReportCount = 0;

    /**
     * On success the result holds dealCount, status 0 and the elapsed userTime. It holds status 1
     * and a message when page 1 has no data key. It is an empty object when page 1 fails to load
     * or any later unexpected error occurs.
     */
    @Override
    public JSONObject syncOnlineReport() {
        JSONObject syncResult = new JSONObject();
        Long start=System.currentTimeMillis();
        try {
            String pageUrl = "https://data.bladex.vip/blade-visual/visual/list?category=1&current=%s&size=100";
            JSONObject firstJson = null;
            try {
                // Page 1 is fetched outside the loop because its response carries the total page
                // count that the loop needs.
                firstJson = getPageData(String.format(pageUrl, 1));
            } catch (Exception e) {
                System.out.println(String.format("查询第%s页数据超时", 1));
                return syncResult;
            }

            if (firstJson == null || !firstJson.containsKey("data")) {
                syncResult.put("message", "没有数据");
                syncResult.put("status", 1);
                return syncResult;
            }
            JSONObject dataJson = firstJson.getJSONObject("data");
            JSONArray recordsArray = dataJson.getJSONArray("records");
            int dealCount = dealRecords(recordsArray);
            Integer pages = dataJson.getInteger("pages");
            // Each page holds 100 records. A page that fails to load or lacks data is skipped
            // instead of ending the sync, so dealCount covers only the pages that loaded.
            for (int i = 2; i <= pages; i++) {
                JSONObject listJson = null;
                try {
                    listJson = JSONObject.parseObject(HttpUtil.get(String.format(pageUrl, i)));
                    if (!listJson.containsKey("data") || listJson == null) {
                        continue;
                    }
                } catch (Exception e) {
                    System.out.println(String.format("查询第%s页数据超时", i));
                    continue;
                }

                dealCount += this.dealRecords(listJson.getJSONObject("data").getJSONArray("records"));
            }
            // Whole seconds by integer division: 2500 ms becomes "2s".
            String userTime=(System.currentTimeMillis()-start)/1000+"s";
            syncResult.put("dealCount", dealCount);
            syncResult.put("status", 0);
            syncResult.put("userTime", userTime);
            System.out.println(String.format("处理完成,用时:%s",userTime));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return syncResult;
    }

    private JSONObject getPageData(String pageUrl) {
        String reportListString = HttpUtil.get(pageUrl);
        return JSONObject.parseObject(reportListString);
    }

    /**
     * Returns how many records in the array count as handled. An id already present counts without
     * being fetched again, and a new record counts once its save is attempted, even if the save
     * throws. Records skipped for a long background URL, a failed or empty detail, or an empty
     * component are not counted. Null or empty input returns 0.
     */
    private int dealRecords(JSONArray recordsArray) {
        if (recordsArray == null || recordsArray.size() == 0) {
            return 0;
        }
        int dealCount = 0;
        for (int i = 0; i < recordsArray.size(); i++) {
            JSONObject recordJson = recordsArray.getJSONObject(i);
            String id = recordJson.getString("id");
            BigScreen tempScreen = new BigScreen();
            tempScreen.setId(id);
            // Existence is checked by primary key, so a rerun does not refetch or overwrite
            // screens already imported.
            long count = this.count(new LambdaQueryWrapper<BigScreen>().eq(BigScreen::getId, id));
            if (count > 0) {
                dealCount++;
                dealReportCount++;
                System.out.println(String.format("%s存在,处理%s条", id,dealReportCount));
                continue;
            }
            String backgroundUrl = recordJson.getString("backgroundUrl");
            // 背景图地址超过200字符的不处理
            if (backgroundUrl != null && backgroundUrl.length() > 200) {
                continue;
            }
            // Costs one extra HTTP request per new record. Its data.config object supplies the
            // main JSON and the item JSON.
            String detailUrl = String.format("https://data.bladex.vip/blade-visual/visual/detail?id=%s", id);
            JSONObject detailJson = null;
            try {
                detailJson = JSONObject.parseObject(HttpUtil.get(detailUrl));
            } catch (Exception e) {
                System.out.println(String.format("查询%s详情超时", id));
                continue;
            }
            if (detailJson == null) {
                continue;
            }

            JSONObject detailData = detailJson.getJSONObject("data");
            if (detailData == null) {
                continue;
            }
            JSONObject detailConfig = detailData.getJSONObject("config");
            if (detailConfig == null) {
                continue;
            }
            String detail = detailConfig.getString("detail");
            String component = detailConfig.getString("component");
            // A component of exactly two characters, such as "[]", is treated as having no items.
            if (component == null || component.length() == 2) {
                continue;
            }
            BigScreen bigScreen = new BigScreen();
            bigScreen.setDesScreenMainJson(detail);
            bigScreen.setDesScreenItemJson(component);
            bigScreen.setId(id);
            bigScreen.setCreateBy("jeecg");
            bigScreen.setUpdateBy("jeecg");
            // Times are parsed from the list record, not the detail, using DateUtils' datetime
            // format. The author fields are fixed to "jeecg".
            bigScreen.setCreateTime(DateUtils.str2Date(recordJson.getString("createTime"), DateUtils.datetimeFormat.get()));
            bigScreen.setUpdateTime(DateUtils.str2Date(recordJson.getString("updateTime"), DateUtils.datetimeFormat.get()));
            bigScreen.setStatus(recordJson.getInteger("status"));
            bigScreen.setDelFlag(recordJson.getInteger("isDeleted"));
            bigScreen.setScreenName(recordJson.getString("title"));
            bigScreen.setImageUrl(recordJson.getString("backgroundUrl"));
            bigScreen.setType(recordJson.getInteger("category") + "");
            bigScreen.setProtectionCode(recordJson.getString("password"));
            try {
                // saveOrUpdate inserts or updates by id. A failure is only printed, and the record
                // is still counted below.
                this.saveOrUpdate(bigScreen);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dealCount++;
            dealReportCount++;
            System.out.println(String.format("处理%s条数据,id:%s",dealReportCount,id));
        }

        return dealCount;
    }

}
