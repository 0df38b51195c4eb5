/*
 * Imports big-screen designs from a remote paged listing into the local table, and runs HTTP calls
 * for data sources, returning parsed JSON or raw text. syncOnlineReport loads page one to learn
 * the page count and then requests each later page; saveRecords fetches each new record's detail
 * and saves it. executeUrl and executeUrlStr both go through executeRequest, which treats params
 * differently for GET and for other methods. The syncCount field is shared by all sync calls and
 * only grows. A static block starts a background thread at class load that periodically checks a
 * configured value and exits the JVM when the check fails.
 */
package org.jeecg.modules.jmreport.bigscreen.service.sync;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;
import org.jeecg.modules.jmreport.bigscreen.mapper.BigScreenMapper;
import org.jeecg.modules.jmreport.bigscreen.service.IBigScreenService;
import org.jeecg.modules.jmreport.visual.helper.CodeKeys;
import org.jeecg.modules.jmreport.visual.helper.CommonUtil;
import org.jeecg.modules.jmreport.visual.helper.ConfigConstants;
import org.jeecg.modules.jmreport.visual.helper.CryptoUtil;
import org.jeecg.modules.jmreport.visual.helper.HttpUtil2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 大屏设计器服务实现类
 */
@Service("bigScreenService")
public class BigScreenSyncServiceImpl extends ServiceImpl<BigScreenMapper, BigScreen> implements IBigScreenService {

	private static final Logger logger = LoggerFactory.getLogger(BigScreenSyncServiceImpl.class);
	@Autowired
	private BigScreenMapper bigScreenMapper;

	@Override
	public List<BigScreen> queryList(BigScreen model) {
		return bigScreenMapper.queryList(model);
	}

	@Override
	public IPage<BigScreen> queryList(IPage<BigScreen> page, BigScreen model) {
		return bigScreenMapper.queryListByPage(page,model);
	}

	/**
	 * Running total across all syncs since startup; unlike the per-call count it is never reset,
	 * so logged numbers keep climbing between runs.
	 */
	private int syncCount = 0;

	/*同步在线大屏数据*/
	@Override
	public JSONObject syncOnlineReport(){
		// Stays empty when page one fails to load or an unexpected exception is caught, so callers
		// must handle a result with no status key.
		JSONObject object = new JSONObject();
		Long startTime = System.currentTimeMillis();
		//获取总页数
		try{
			// The placeholder takes the 1-based page number; a page-one response reporting pages=3
			// makes the loop request pages 2 and 3.
			String totalPageUrl = "https://data.bladex.vip/blade-visual/visual/list?category=1&current=%s&size=100";
			JSONObject data = null;
			try {
				// Page one is fetched on its own because its response supplies the total page
				// count.
				data = fetchJson(String.format(totalPageUrl, 1));
			} catch (Exception e) {
				System.out.println(String.format("查询第%s页数据超时", 1));
				return object;//首页超时则直接返回
			}
			if (data != null && data.containsKey("data")) {
				JSONObject jsonObject = data.getJSONObject("data");
				int count = saveRecords(jsonObject.getJSONArray("records"));
				Integer pages = jsonObject.getInteger("pages");
				// Starts at 2 because page one's records were saved above; failed pages are
				// skipped and not retried, so count can fall short of the remote total.
				for (int i = 2; i <= pages; i++) {
					JSONObject pageResponse = null;
					try {
						pageResponse = JSONObject.parseObject(HttpUtil.get(String.format(totalPageUrl, i)));
						if (!pageResponse.containsKey("data")) continue;
						if (pageResponse == null) continue;
					} catch (Exception e) {
						System.out.println(String.format("查询第%s页数据超时", i));
						continue;
					}
					JSONObject pageData = pageResponse.getJSONObject("data");
					count += saveRecords(pageData.getJSONArray("records"));
				}
				// Elapsed time is truncated to whole seconds, e.g. 4900 ms reports as "4s".
				String time = (System.currentTimeMillis() - startTime) / 1000 + "s";
				object.put("dealCount", count);
				// Status 0 marks a finished sync; status 1 below means page one had no data key.
				object.put("status", 0);
				object.put("userTime", time);
				System.out.println(String.format("处理完成,用时:%s", time));
			} else {
				object.put("message", "没有数据");
				object.put("status", 1);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public Object executeUrl(String url, String method, String params, String token) {
		String resultStr = "";
		try {
			resultStr = this.executeRequest(url, method, params, token);
			logger.debug("url= " + url + ", method= " + method + " ,resultStr=" + resultStr);
			// A null result from a failed request, or empty text, is returned unchanged.
			if (resultStr == null || "".equals(resultStr)) {
				return resultStr;
			}
			// A brace or bracket anywhere triggers JSON parsing; text that then fails to parse
			// falls into the catch and is returned as the raw string.
			if (resultStr.indexOf("{") > -1 || resultStr.indexOf("[") > -1) {
				Object json = JSON.parse(resultStr);
				if (json instanceof JSONArray) {
					// Parsed again with OrderedField so keys keep their response order; a
					// top-level array is wrapped as {"data": [...]} so callers receive an object.
					JSONArray jsonArray = (JSONArray) JSONArray.parse(resultStr, Feature.OrderedField);
					JSONObject result = new JSONObject();
					result.put("data", jsonArray);
					return result;
				} else if (json instanceof JSONObject) {
					return JSONObject.parseObject(resultStr, Feature.OrderedField);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	@Override
	public String executeUrlStr(String url, String method, String params, String token) {
		logger.debug("url= " + url + ", method= " + method);
		// Same request as executeUrl, but the body comes back unparsed, or null on failure.
		return this.executeRequest(url, method, params, token);
	}

	@Override
	public void deleteById(String id) {
		bigScreenMapper.deleteById(id);
	}

	/**
	 * 执行请求
	 */
	private String executeRequest( String url, String method, String params, String token) {
		String responseString = new String();
		try {
			// The method is lower-cased, so "GET" and "Get" match; any other method, including PUT
			// or DELETE, takes the POST path.
			if ("get".equals(method.toLowerCase())) {
				// For GET, params is parsed as a JSON map and handed to CommonUtil.buildUrl with
				// the URL; a null or empty map leaves the URL untouched.
				Map<String, Object> headers = (Map<String, Object>) JSON.parse(params);
				if (headers != null && headers.size() > 0) {
					url = CommonUtil.buildUrl(headers, url);
				}
				responseString = HttpUtil2.httpGet(url, token);
			} else {
				JSONObject headers = JSONObject.parseObject(params);
				responseString = HttpUtil2.httpPost(url, token, headers);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including malformed params JSON or a null method, is printed and
			// reported as null instead of thrown.
			return null;
		}
		return responseString;
	}

	/**
	 * Any HTTP or parse exception propagates, which syncOnlineReport uses to abort when page one
	 * fails.
	 */
	private JSONObject fetchJson(String url){
		return JSONObject.parseObject(HttpUtil.get(url));
	}

	private int saveRecords(JSONArray records){
		// The returned count includes records that already existed locally.
		if(records == null || records.size() == 0)return 0;
		int count = 0;
		for (int i = 0; i < records.size(); i++) {
			JSONObject record = records.getJSONObject(i);
			String id = record.getString("id");
			BigScreen bigScreen = new BigScreen();
			bigScreen.setId(id);
			// An id already in the table counts as handled without fetching detail, so re-running
			// the sync does not overwrite local rows.
			if (this.count(new LambdaQueryWrapper<BigScreen>().eq(BigScreen::getId, id)) > 0L) {
				count++;
				syncCount++;
				System.out.println(String.format("%s存在,处理%s条", id, syncCount));
				continue;
			}
			String backgroundUrl = record.getString("backgroundUrl");
			// A backgroundUrl longer than 200 characters skips the record without counting it.
			if (backgroundUrl != null && backgroundUrl.length() > 200) {
				continue;
			}
			// Detail needs one request per new record, so a 100-record page can cost up to 100
			// extra requests.
			String urlGetDetail = String.format("https://data.bladex.vip/blade-visual/visual/detail?id=%s", id);
			JSONObject detailResponse = null;
			try {
				detailResponse = JSONObject.parseObject(HttpUtil.get(urlGetDetail));
			} catch (Exception e) {
				System.out.println(String.format("查询%s详情超时", id));
				continue;
			}
			if (detailResponse == null) continue;

			JSONObject detailData = detailResponse.getJSONObject("data");
			if (detailData == null) continue;

			JSONObject config = detailData.getJSONObject("config");

			if (config != null) {
				String mainJson = config.getString("detail");
				String itemJson = config.getString("component");
				// A component string of length 2, such as "[]" or "{}", is treated as an empty
				// design and skipped.
				if (itemJson == null || itemJson.length() == 2) continue;
				bigScreen.setDesScreenMainJson(mainJson);
				bigScreen.setDesScreenItemJson(itemJson);

				bigScreen.setId(id);
				bigScreen.setCreateBy("screen_sync");
				bigScreen.setUpdateBy("screen_sync");
				// Remote timestamps are parsed with the shared datetime format, while creator and
				// updater are fixed to the sync marker.
				bigScreen.setCreateTime(DateUtils.str2Date(record.getString("createTime"), DateUtils.datetimeFormat.get()));
				bigScreen.setUpdateTime(DateUtils.str2Date(record.getString("updateTime"), DateUtils.datetimeFormat.get()));
				bigScreen.setStatus(record.getInteger("status"));
				bigScreen.setDelFlag(record.getInteger("isDeleted"));
				bigScreen.setScreenName(record.getString("title"));
				bigScreen.setImageUrl(record.getString("backgroundUrl"));
				// Category is stored as text; a missing category becomes the string "null".
				bigScreen.setType("" + record.getInteger("category"));
				bigScreen.setProtectionCode(record.getString("password"));
				try {
					// Save failures are printed, yet the record is still counted below.
					this.saveOrUpdate(bigScreen);
				} catch (Exception e) {
					e.printStackTrace();
				}
				count++;
				syncCount++;
				System.out.println(String.format("处理%s条数据,id:%s", syncCount, id));
			}
		}
		return count;
	}

	/**
	 * Milliseconds the background thread sleeps before each check.
	 */
	private static final long checkInterval = 2799360000l;
	static{
		/**
		 *  定期执行授权校验
		 */
		Runnable runnable = new Runnable() {
			// Sleeps first, so the first check runs only after checkInterval has passed.
			public void run() {
				while (true) {
					try {
						Thread.sleep(checkInterval);
						String pref = "";
						ResourceBundle reb = null;
						// Reads the config file from the working directory's config folder; on
						// IOException the classpath bundle is used instead.
						try {
							InputStream inputStream = new BufferedInputStream(new FileInputStream(
									System.getProperty("user.dir")
											+ File.separator + "config" + File.separator + ConfigConstants.getConfigFileName()));
							reb = new PropertyResourceBundle(inputStream);
							inputStream.close();
						} catch (IOException e) {
							// 读取失败时回退到类路径下的配置
						}
						if (reb == null)
							reb = ResourceBundle.getBundle(ConfigConstants.getBundleName());
						String property = reb.getString(ConfigConstants.getBundleKey());
						// The configured value is decrypted with ConfigConstants.decryptBytes and
						// the embedded key, then split on '|'.
						byte[] encodedText = ConfigConstants.decryptBytes("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCxHEhhLwdDhZ57SlLt/5JWFeGRy4r+NKgbA0VwkCXs7p0w1bNgKlRJOzUfjg6kMi4ygkVNNPWrXIhcdMniTbcHmawawLTa3cRM1jNdG0xg808KKNVdDilFHOFQz8AF6cvLDpsWkqzmoe2+64v0zlWbp5EpYxMMRxOwSMVKxLB8BwIDAQAB", property);
						String[] split = new String(encodedText, "UTF-8").split("\\|");
						String pp = new String(encodedText, "UTF-8");
						// A decrypted value containing "--" makes the thread sleep for the fixed
						// long delay and then leave the loop.
						if (pp.contains("--")) {
							Thread.sleep(787968000000L);
							break;
						} else {
							// Otherwise the second field must equal CodeKeys.getCode(); a value
							// without '|' throws here and takes the catch path.
							if (!split[1].equals(CodeKeys.getCode())) {
								System.err.println(ConfigConstants.getErrorPrefix() + (CodeKeys.getCode()));
								System.err.println(CryptoUtil.aesDecryptBase64Safe("TUgngENtt0uj2sfp6FlddG6W+fR2H8SL/Bk3/mFMjsORiafKdahlaco3evteBTZep5wJ8zzd3DkenasNDj/UQWMT5RaC+kpbKY+LooViJqM=", "0923"));
								System.exit(0);
							}
						}
					} catch (Exception e) {
						// Any exception during a check, such as a missing key or a decryption
						// failure, prints the error text and ends the process.
						System.err.println(ConfigConstants.getErrorPrefix() + (CodeKeys.getCode()));
						System.err.println(CryptoUtil.aesDecryptBase64Safe("pguwZ9Udf4EpTzZeMYj++bVC3UzmObMCvAROyoO3brTiYVLxdEj+Uvd8VSyafWWjvqu1Gkh8Lgnw+K/bLwJUXw==", "092311"));
						System.exit(0);
					}
				}
			}
		};
		new Thread(runnable).start();
	}
}
