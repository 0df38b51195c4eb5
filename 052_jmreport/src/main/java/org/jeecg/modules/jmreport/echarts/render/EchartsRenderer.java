/*
 * Turns a chart option JSON plus a data binding into a Base64 PNG string. Rows come from a SQL or
 * file data set, or from an API or Java bean data set, and are written into the option's series,
 * axes and legend by one or more builders picked from the chart type. Styles for pie, funnel,
 * gauge and scatter series are then adjusted. The Echarts utility produces SVG, which jsvg
 * rasterizes to PNG. The same config object is mutated throughout, so data has to be applied
 * before serializeConfig reads the filled series.
 */
package org.jeecg.modules.jmreport.echarts.render;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.geometry.size.FloatSize;
import com.github.weisj.jsvg.parser.SVGLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.DesCryptoUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.echarts.condition.EchartsPresentCondition;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import top.magicpotato.Echarts;
import top.magicpotato.EchartsUtil;

/**
 * The bean is registered under the name "jimuEchartsRender" only when EchartsPresentCondition
 * matches.
 */
@Component("jimuEchartsRender")
@Conditional(EchartsPresentCondition.class)
public class EchartsRenderer implements IJimuEchartsRender {
	private static final Logger logger = LoggerFactory.getLogger(EchartsRenderer.class);
	/**
	 * Loads data set definitions by id and runs their queries for the SQL and service paths.
	 */
	@Autowired
	private IJmReportDbService dbService;
	/**
	 * Post-processes query rows and builds and sends API data set requests.
	 */
	@Autowired
	private IJimuReportService jmReportDesignService;
	/**
	 * Supplies the stored name/value parameters of a Java bean data set.
	 */
	@Autowired
	private IJmReportDbParamService jmReportDbParamService;
	/**
	 * Provides the token sent with API data set requests.
	 */
	@Autowired
	private JmReportTokenClient tokenClient;

	/**
	 * May return an empty string for map charts, for an empty serialized option and for any
	 * failure inside the final rendering step. Failures while loading or applying data propagate
	 * to the caller instead.
	 */
	@Nullable
	@Override
	public String render(JimuEchartsRenderParams params) {
		// Params, chart config and data config must be non-empty. The data config must also carry
		// a chartType, which is dereferenced below without a null check.
		AssertUtil.assertNotEmpty("参数异常", params);
		AssertUtil.assertNotEmpty("图表配置不能为空", params.getConfig());
		AssertUtil.assertNotEmpty("数据配置不能为空", params.getDataConfig());
		JSONObject config = params.getConfig();
		JSONObject extData = params.getDataConfig();
		JSONObject queryParam = params.getQueryParam();
		String dataType = extData.getString("dataType");
		String chartType = extData.getString("chartType");
		// The substring test rejects every chart type containing "map" before any data is loaded.
		if(chartType.contains("map")) {
			logger.error("地图不支持！");
			return "";
		}
		Map<String,List<Map<String, Object>>> dynamicData;
		// Both "sql" and "files" run through the same query path. Any other value goes to
		// buildServiceData, which picks API or Java bean loading from the stored data set's dbType
		// and may return null.
		if ("sql".equals(dataType) || "files".equals(dataType)) {
			dynamicData = buildSqlData(queryParam, extData);
		} else {
			dynamicData = buildServiceData(queryParam, extData, dataType);
		}
		// When no rows were loaded, applyData returns early and the option renders with whatever
		// data it was configured with.
		applyData(config, dynamicData, extData);
		// Only a non-empty background object is passed on. applyBackground still needs its enabled
		// flag to be true.
		if(null != params.getBackground() && !params.getBackground().isEmpty())applyBackground(config,params.getBackground());
		String json = serializeConfig(config);
		if (OkConvertUtils.isEmpty(json)) return "";
		try {
			// Width and height go straight to the Echarts utility. The SVG it returns sets the
			// pixel size of the PNG produced next.
			byte[] imageByte = EchartsUtil.getImageByte(json, params.getWidth(), params.getHeight(), Echarts.ImageType.SVG);
			byte[] bytes = renderSvgToPng(imageByte);
			return Base64.getEncoder().encodeToString(bytes);
		} catch (Throwable e) {
			logger.error("渲染图表异常: {}", e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Fills in palette and axis defaults, then applies type-specific styling based on the type of
	 * the first series only. Later series are not inspected. Series must be a non-empty array
	 * whose first entry has a type, or this throws.
	 */
	private String serializeConfig(JSONObject config) {
		setConfigColor(config);
		setXaxisLine(config);
		setYaxisLine(config);
		JSONArray series = config.getJSONArray("series");
		JSONObject jsonObject = series.getJSONObject(0);
		String type = jsonObject.getString("type");
		// The checks use substrings and are independent, so any type containing "pie" matches
		// here, and a type containing two of these words would get both adjustments.
		if (type.contains("pie")) {
			setPieItemStyle(jsonObject);
		}
		if (type.contains("funnel")) {
			setFunnelTextStyle(jsonObject);
		}
		if (type.contains("gauge")) {
			setGuageStyle(jsonObject);
		}
		if (type.contains("scatter")) {
			setScatterStyle(jsonObject);
		}
		return JSONObject.toJSONString(config);
	}

	/**
	 * A Boolean that is missing or null counts as disabled. Only an explicit true copies the
	 * background colour onto the option's backgroundColor.
	 */
	private void applyBackground(JSONObject config, JSONObject background) {
		if(!CollectionUtils.isEmpty(background)){
			Boolean enabled = background.getBoolean("enabled");
			if(null!=enabled && enabled){
				config.put("backgroundColor",background.getString("color"));
			}
		}
	}

	/**
	 * Only the exact formatter text "{b}: {@[2]}" is rewritten to "{c}". Any other formatter, or a
	 * missing label, is left as it is.
	 */
	private void setScatterStyle(JSONObject jsonObject) {
		if(jsonObject.containsKey("label")){
			JSONObject labelObject = jsonObject.getJSONObject("label");
			if(labelObject.containsKey("formatter")){
				String formatter = labelObject.getString("formatter");
				if(OkConvertUtils.isNotEmpty(formatter)){
					if("{b}: {@[2]}".equals(formatter))labelObject.put("formatter","{c}");
				}
			}
		}
	}

	/**
	 * Reads the integer tick width and split line length and derives offsets from them. With width
	 * 10 and length 12, axisTick and splitLine get distance -10 and axisLabel gets distance
	 * max(12, 10 + 5) = 15. A value of -1 means the setting was absent or not integer text, and
	 * the dependent offsets are skipped.
	 */
	private void setGuageStyle(JSONObject jsonObject) {
		int lineStyleW = -1;
		int splitLineLength = -1;
		if(jsonObject.containsKey("axisTick")){
			JSONObject axisTick = jsonObject.getJSONObject("axisTick");
			if(isJsonObject(axisTick)){
				JSONObject lineStyle = new JSONObject();
				// When axisTick has no lineStyle, the empty object created above is stored, but no
				// width is read from it.
				if(axisTick.containsKey("lineStyle")){
					lineStyle = axisTick.getJSONObject("lineStyle");
					if(null!=lineStyle && lineStyle.containsKey("width")){
						Object width = lineStyle.get("width");
						// The width must be integer text. A value such as "2.5" leaves lineStyleW
						// at -1, so no distances are written.
						if(JmReportUtil.isIntegerText(width.toString()))lineStyleW=Integer.parseInt(width.toString());
					}
					// A colour is added only when lineStyle has none, so a configured colour is
					// kept.
					if(null!=lineStyle && !lineStyle.containsKey("color"))lineStyle.put("color","fff");
				}
				axisTick.put("lineStyle",lineStyle);
				if(lineStyleW!=-1)axisTick.put("distance",-lineStyleW);
			}
		}
		// The split line is pulled inward by the same tick width so the two line up.
		if(lineStyleW!=-1){
			if(jsonObject.containsKey("splitLine")){
				Object splitLine = jsonObject.get("splitLine");
				if(isJsonObject(splitLine)){
					JSONObject splitLineObject = jsonObject.getJSONObject("splitLine");
					splitLineObject.put("distance",-lineStyleW);
					jsonObject.put("splitLine",splitLineObject);
				}
			}
		}
		if(jsonObject.containsKey("splitLine")){
			JSONObject splitLine = jsonObject.getJSONObject("splitLine");
			if(splitLine.containsKey("length")){
				Object length = splitLine.get("length");
				if(JmReportUtil.isIntegerText(length.toString()))splitLineLength=Integer.parseInt(length.toString());
			}
		}
		if(jsonObject.containsKey("axisLabel")){
			Object axisLabel = jsonObject.get("axisLabel");
			if(isJsonObject(axisLabel)){
				// The label distance is set only when both the split length and the tick width
				// were read. It is stored on a parsed copy that replaces the original axisLabel.
				if(splitLineLength!=-1 && lineStyleW!=-1){
					int distance = Math.max(splitLineLength, lineStyleW+5);
					JSONObject axisLabelObject = JSONObject.parseObject(axisLabel.toString());
					axisLabelObject.put("distance",distance);
					jsonObject.put("axisLabel",axisLabelObject);
				}
			}
		}
	}

	/**
	 * For each pie data entry whose itemStyle has a colour, copies that colour into
	 * itemStyle.label.color, creating the label object if needed. Empty or null entries are
	 * skipped.
	 */
	private void setPieItemStyle(JSONObject jsonObject) {
		if(jsonObject.containsKey("data")){
			JSONArray dataArray = jsonObject.getJSONArray("data");
			for(int i=0;i<dataArray.size();i++){
				JSONObject data = dataArray.getJSONObject(i);
				if(CollectionUtils.isEmpty(data))continue;
				if(data.containsKey("itemStyle")){
					JSONObject itemStyle = data.getJSONObject("itemStyle");
					if(itemStyle.containsKey("color")){
						JSONObject label = null;
						if(!itemStyle.containsKey("label")){
							label=new JSONObject();
						}else{
							label = itemStyle.getJSONObject("label");
						}
						label.put("color",itemStyle.getString("color"));
						itemStyle.put("label",label);
					}
				}
			}
		}
	}

	/**
	 * Makes sure label.textStyle.color exists, defaulting to white. Existing label and textStyle
	 * objects are kept and any colour already set wins.
	 */
	private void setFunnelTextStyle(JSONObject jsonObject){
		JSONObject label = new JSONObject();
		if(jsonObject.containsKey("label")){
			label = jsonObject.getJSONObject("label");
		}
		JSONObject textStyle = new JSONObject();
		if(label.containsKey("textStyle")){
			textStyle = label.getJSONObject("textStyle");
		}
		if(!textStyle.containsKey("color")){
			textStyle.put("color","#ffffff");
		}
		label.put("textStyle",textStyle);
		jsonObject.put("label",label);
	}

	/**
	 * An existing "color" palette is left unchanged. Otherwise a fixed palette of eleven colours
	 * is installed. This is separate from the "colors" entries that the data builders read.
	 */
	private void setConfigColor(JSONObject config) {
		if(!config.containsKey("color")){
			List<String> colorList = new LinkedList<>();
			colorList.add("#c23531");
			colorList.add("#2f4554");
			colorList.add("#61a0a8");
			colorList.add("#d48265");
			colorList.add("#91c7ae");
			colorList.add("#749f83");
			colorList.add("#ca8622");
			colorList.add("#bda29a");
			colorList.add("#6e7074");
			colorList.add("#546570");
			colorList.add("#c4ccd3");
			config.put("color",colorList);
		}
	}

	/**
	 * Expects xAxis to be a single object. If it already has axisLine, only its tick visibility is
	 * defaulted.
	 */
	private void setXaxisLine(JSONObject config) {
		if(config.containsKey("xAxis")){
			JSONObject jsonObject = config.getJSONObject("xAxis");
			if(!jsonObject.containsKey("axisLine")){
				JSONObject axisLine = new JSONObject();
				axisLine.put("show",true);
				// The new axisLine object is put on the top-level config, not inside xAxis.
				config.put("axisLine",axisLine);
			}else{
				setAxisTickShow(jsonObject);
			}
		}
	}

	/**
	 * Accepts yAxis either as one object or as an array of axes. Any other form is left unchanged.
	 */
	private void setYaxisLine(JSONObject config) {
		if(config.containsKey("yAxis")){
			Object yAxisObject = config.get("yAxis");
			if(isJsonObject(yAxisObject)){
				// The axis is rebuilt from its JSON text. The defaults are applied to that copy,
				// and the copy then replaces the original yAxis.
				JSONObject jsonObject = JSONObject.parseObject(yAxisObject.toString());
				setYaxisLineShow(jsonObject);
				setAxisTickShow(jsonObject);
				config.put("yAxis",jsonObject);
			}else if(isJsonArray(yAxisObject)){
				// The array is re-parsed and stored back on the config. Each entry is defaulted
				// through a further parsed copy of that entry.
				JSONArray objects = JSONArray.parseArray(yAxisObject.toString());
				for(int i=0;i<objects.size();i++){
					Object object = objects.get(i);
					if(isJsonObject(object)){
						JSONObject yAxisJsonObject = JSONObject.parseObject(object.toString());
						setYaxisLineShow(yAxisJsonObject);
						setAxisTickShow(yAxisJsonObject);
					}
				}
				config.put("yAxis",objects);
			}
		}
	}

	/**
	 * Sets axisLine.show to true only when axisLine is an object that has no show key, so an
	 * explicit false stays.
	 */
	private void setYaxisLineShow(JSONObject jsonObject) {
		if(jsonObject.containsKey("axisLine")){
			Object axisLineObject = jsonObject.get("axisLine");
			if(isJsonObject(axisLineObject)){
				JSONObject axisLine = jsonObject.getJSONObject("axisLine");
				if(!axisLine.containsKey("show")){
					axisLine.put("show",true);
					jsonObject.put("axisLine",axisLine);
				}
			}
		}
	}

	/**
	 * Defaults axisTick.show to true on a parsed copy, which is written back only when show was
	 * missing.
	 */
	private void setAxisTickShow(JSONObject jsonObject) {
		if(jsonObject.containsKey("axisTick")){
			Object axisTickObject = jsonObject.get("axisTick");
			if(isJsonObject(axisTickObject)){
				JSONObject object = JSONObject.parseObject(axisTickObject.toString());
				if(!object.containsKey("show")){
					object.put("show",true);
					jsonObject.put("axisTick",object);
				}
			}
		}
	}

	/**
	 * Null is never an instance, so both type checks return false for null.
	 */
	private boolean isJsonObject(Object object){
		return object instanceof JSONObject;
	}

	private boolean isJsonArray(Object object){
		return object instanceof JSONArray;
	}

	/**
	 * Parses the SVG bytes with jsvg and draws them onto an ARGB image cleared to full
	 * transparency, then encodes the result as PNG. IOExceptions are wrapped in RuntimeException
	 * and caught by render.
	 */
	private byte[] renderSvgToPng(byte[] bytes) {
		byte[] outs = new byte[0];
		try {
			try (InputStream is = new ByteArrayInputStream(bytes)) {
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream(8192)) {
					SVGDocument document = new SVGLoader().load(is);
					FloatSize size = document.size();
					// The float size is truncated to int, so 600.8 becomes 600. A size below 1 in
					// either direction makes BufferedImage throw IllegalArgumentException.
					BufferedImage image = new BufferedImage((int) size.width, (int) size.height, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = image.createGraphics();

					// 设置 Graphics2D 的渲染提示，以提高渲染质量
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

					// 设置透明背景
					g.setBackground(new Color(0, 0, 0, 0));
					g.setColor(new Color(0, 0, 0, 0));
					g.clearRect(0, 0, image.getWidth(), image.getHeight());
					g.fillRect(0, 0, image.getWidth(), image.getHeight());

					document.render(null, g);
					// Disposing only releases the graphics context. The pixels already drawn stay
					// in the image that is encoded next.
					g.dispose(); // 释放资源

					ImageIO.write(image, "png", bos);
					outs = bos.toByteArray();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return outs;
	}
	/**
	 * Runs the data set named by dataId with the query parameters, passes the rows through
	 * replaceDbCode and normalizes them under "data". Only "graph.simple" (case-insensitive) also
	 * loads the dataId1 data set as "links".
	 */
	private Map<String,List<Map<String, Object>>> buildSqlData(JSONObject queryParam, JSONObject extData) {
		String dataId = extData.getString("dataId");
		JmReportDb jmReportDb = dbService.getById(dataId);
		List<Map<String, Object>> dataList = dbService.qurestechSql(jmReportDb, queryParam);
		jmReportDesignService.replaceDbCode(jmReportDb,dataList);
		Map<String,List<Map<String, Object>>> dataMap = new HashMap<>(1);
		dataMap.put("data", JmReportUtil.normalizeResultRows(dataList));
		// A graph chart needs a node list and a link list, so a second data set is queried with
		// the same parameters.
		if(extData.getString("chartType").equalsIgnoreCase("graph.simple")){//关系图需要两个数据集
			String linkDataId = extData.getString("dataId1");
			JmReportDb linkDb = dbService.getById(linkDataId);
			List<Map<String, Object>> linkDataList = dbService.qurestechSql(linkDb, queryParam);
			jmReportDesignService.replaceDbCode(linkDb,linkDataList);
			dataMap.put("links",JmReportUtil.normalizeResultRows(linkDataList));
		}
		return dataMap;
	}

	/**
	 * Returns null when dataId is empty, the data set does not exist, its dbType is neither "1"
	 * nor "2", or no bean factory resolves. applyData then leaves the option unchanged. dbType "1"
	 * calls an API; dbType "2" calls a Java bean factory.
	 */
	private Map<String,List<Map<String, Object>>> buildServiceData(JSONObject queryParam, JSONObject extData, String dataType) {
		String dataId = extData.getString("dataId");
		if(OkConvertUtils.isEmpty(dataId))return null;
		JmReportDb jmReportDb = dbService.getById(dataId);
		if(null==jmReportDb)return null;
		if ("1".equals(jmReportDb.getDbType())) {
			// Only the query parameters that belong to this data set's code are used to build the
			// API request.
			Map dbParams = JmReportUtil.splitParamsByDbCode(jmReportDb, queryParam);
			JSONObject apiRequestParams = jmReportDesignService.getApiRequestParams(jmReportDb, dbParams, "true", "");
			Map apiData = jmReportDesignService.getApiData(jmReportDb, tokenClient.getToken(), apiRequestParams);
			Object dataList = apiData.get("dataList");
			Map<String,List<Map<String, Object>>> resultObject = new HashMap<String, List<Map<String, Object>>>();
			// The API payload's "dataList" becomes the rows, and "linkList" becomes the graph
			// links when present. Both are cast without checks, so a non-list value fails here.
			resultObject.put("data", (List) dataList);
			if(apiData.containsKey("linkList"))resultObject.put("links",(List) apiData.get("linkList"));
			return resultObject;
		} else if ("2".equals(jmReportDb.getDbType())) {
			// Bean data sets get only the stored parameter values, not the request's query
			// parameters. A parameter name that appears twice keeps its last value.
			List<JmReportDbParam> list = jmReportDbParamService.list(jmReportDb.getId());
			Map map = new HashMap<String,String>(5);
			for (JmReportDbParam dbParam : list) {
				map.put(dbParam.getParamName(), dbParam.getParamValue());
			}
			IDataSetFactory factory = JmReportUtil.resolveDataSetFactory(jmReportDb.getJavaType(), jmReportDb.getJavaValue());
			// A paged data set ("1") contributes only the records of the page the factory returns.
			// Otherwise the whole list from createData is used.
			if ("1".equals(jmReportDb.getIsPage())) {
				JmPage page = null;
				if (factory != null) {
					page = factory.createPageData(map);
					Map<String,List<Map<String, Object>>> resultObject = new HashMap<String, List<Map<String, Object>>>();
					resultObject.put("data", page.getRecords());
					return resultObject;
				}
			} else {
				if (factory != null) {
					Map<String,List<Map<String, Object>>> resultObject = new HashMap<String, List<Map<String, Object>>>();
					resultObject.put("data", factory.createData(map));
					return resultObject;
				}
			}
		}
		return null;
	}
	/**
	 * Writes the rows into the option through the builders that match chartType. Nothing changes
	 * when chartType is missing or the data map is null or empty.
	 */
	private void applyData(JSONObject config, Map<String,List<Map<String, Object>>> dynamicdataMap, JSONObject extData) {
		if (!extData.containsKey("chartType")) {
			return;
		}
		if(OkConvertUtils.isEmpty(dynamicdataMap)) {
			return;
		}
		List<Map<String, Object>> dynamicListData = dynamicdataMap.get("data");
		JSONArray seriesConfig = config.getJSONArray("series");
		String chartType = extData.getString("chartType");
		JSONArray color = new JSONArray();
		// "colors" holds per-series style objects (with color and optionally lineColor keys) that
		// the builders read by index. An absent key gives an empty array.
		if(config.containsKey("colors"))color = config.getJSONArray("colors");
		// A positive filterCount keeps only the first rows. With 50 rows and filterCount 10, the
		// builders see rows 0 to 9 through a subList view. Null or 0 keeps every row.
		if(config.containsKey("dataFilter")){
			JSONObject dataFilter = config.getJSONObject("dataFilter");
			if(dataFilter.containsKey("filterCount")){
				Integer filterCount = dataFilter.getInteger("filterCount");
				if(null!=filterCount && filterCount!=0){
					if(!dynamicListData.isEmpty() && dynamicListData.size()>filterCount)dynamicListData = dynamicListData.subList(0, filterCount);
				}
			}
		}
		// These checks are independent, so one type can reach several builders. Every "line." type
		// but "line.multi" is filled here; applyMultiSeries fills "line.multi", x axis included.
		if ("bar.simple".equals(chartType)||(chartType.contains("line.") && !chartType.equals("line.multi"))) {
			this.applyBarData(config, seriesConfig, dynamicListData, extData);
		}
		if ("scatter.simple".equals(chartType)) {
			this.applyScatterData(seriesConfig, dynamicListData, extData);
		}
		if ("scatter.bubble".equals(chartType)) {
			this.applyBubbleData(seriesConfig, dynamicListData, extData, color);
		}
		// Every type containing "pie", and exactly "funnel.simple", build name/value entries the
		// same way.
		if (chartType.contains("pie") || "funnel.simple".equals(chartType)) {
			this.applyPieData(config, seriesConfig, dynamicListData, extData, color);
		}
		if (chartType.equals("pictorial.spirits")) {
			this.applyPictorialData(config, seriesConfig, dynamicListData, extData, color);
		}
		if (chartType.contains("gauge")) {
			this.applyGaugeData(seriesConfig, dynamicListData, extData);
		}
		if ("bar.horizontal".equals(chartType)) {
			this.applyHorizontalBarData(config, seriesConfig, dynamicListData, extData);
		}
		// Types containing "bar.multi" or "bar.stack", and exactly "line.multi", pivot rows into
		// one series per distinct series value.
		if ((chartType.contains("bar.multi") || "line.multi".equals(chartType)||chartType.contains("bar.stack"))) {//多系列
			this.applyMultiSeries(config, seriesConfig, dynamicListData, extData, color,chartType);
		}
		if ("mixed.linebar".equals(chartType)) {//混合图
			this.applyMixedSeries(config, seriesConfig, dynamicListData, extData, color,chartType);
		}
		if (chartType.contains("radar")) {
			this.applyRadarSeries(config, seriesConfig, dynamicListData, extData, color);
		}
		// Graph charts receive the whole map rather than just the rows, because they also need the
		// "links" list.
		if(chartType.equalsIgnoreCase("graph.simple")) {
			this.applyGraphSeries(config, seriesConfig, dynamicdataMap, extData, color);
		}
	}

	/**
	 * Gives each distinct series value a category index in first-seen order and writes that index
	 * into the row maps themselves. For series values A, B, A the rows get categories 0, 1, 0.
	 * Nodes become name/value/category objects, and links are passed through unchanged.
	 */
	private void applyGraphSeries(JSONObject config, JSONArray seriesConfig, Map<String,List<Map<String, Object>>> dynamicDataMap, JSONObject extData, JSONArray color) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		String series = extData.getString("series");
		List<Map<String, Object>> dynamicListData = dynamicDataMap.get("data");
		List<Map<String, Object>> dynamicLinksData = dynamicDataMap.get("links");
		Map<String,Integer> seriesMap = new HashMap<String,Integer>();
		JSONArray categories = new JSONArray();
		for(int i=0;i<dynamicListData.size();i++){
			Map<String,Object> dataItem = dynamicListData.get(i);
			if(!seriesMap.containsKey(dataItem.get(series).toString())){
				int index = categories.size();
				seriesMap.put(dataItem.get(series).toString(), index);
				// The style of a new category comes from the configured category with the same
				// name. Without one, it is an empty object. The index-matched "colors" entry then
				// overrides its colour.
				JSONArray singleSeries = seriesConfig.getJSONObject(0).getJSONArray("categories");
				JSONObject itemStyle = new JSONObject();
				for(int j=0;j<singleSeries.size();j++){
					Object categoryItemObj = singleSeries.get(j);
					if(categoryItemObj instanceof JSONObject){
						JSONObject categoryItem = (JSONObject) categoryItemObj;
						if(categoryItem.getString("name").equals(dataItem.get(series).toString())){
							itemStyle = categoryItem.getJSONObject("itemStyle");
							break;
						}
					}
				}
				if(color!=null && color.size()>index){
					JSONObject colorItem = color.getJSONObject(index);
					itemStyle.put("color", colorItem.getString("color"));
				}
				JSONObject category = new JSONObject();
				category.put("name", dataItem.get(series));
				category.put("itemStyle", itemStyle);
				categories.add(category);
				dataItem.put("category", seriesMap.get(dataItem.get(series).toString()));
			}else{
				dataItem.put("category", seriesMap.get(dataItem.get(series).toString()));
			}
		}
		// The legend uses the HashMap's key order, which is not necessarily the category index
		// order.
		List<String> legendData = new ArrayList<String>(seriesMap.keySet());
		JSONArray dataArray = new JSONArray();
		for(int i=0;i<dynamicListData.size();i++){
			Map<String,Object> dataItem = dynamicListData.get(i);
			JSONObject dataObject = new JSONObject();
			dataObject.put("name", dataItem.get(axisX));
			dataObject.put("value", dataItem.get(axisY));
			dataObject.put("category", dataItem.get("category"));
			dataArray.add(dataObject);
		}
		seriesConfig.getJSONObject(0).put("data", dataArray);
		// The links list is stored exactly as loaded. Its entries must already use the node names
		// or indexes the graph expects.
		seriesConfig.getJSONObject(0).put("links", dynamicLinksData);
		seriesConfig.getJSONObject(0).put("categories", categories);
		config.getJSONObject("legend").put("data", legendData);
		config.put("series", seriesConfig);
	}

	/**
	 * Indicators are the distinct axisX values in first-seen order, and each series name becomes
	 * one entry of a single radar series. A value is the axisY of the first matching row, or 0
	 * when there is none. Indicator maxima use the configured indicator's max when the names
	 * match, or else scaleRadarMax of the largest value seen.
	 */
	private void applyRadarSeries(JSONObject config, JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData, JSONArray color) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		String series = extData.getString("series");
		List<String> array = new ArrayList<String>();
		Map<String,Integer> seriesMap = new HashMap<String,Integer>();
		for (Map<String, Object> item : sqlEchartsData) {
			String xValue = item.get(axisX).toString();
			if (!array.contains(xValue)) array.add(xValue);
			seriesMap.put(item.get(series).toString(), 1);
		}
		List<JSONObject> realSeries = new ArrayList<JSONObject>();
		List<Object> realData = new ArrayList<Object>();
		List<String> legendData = new ArrayList<String>(seriesMap.keySet());
		List<JSONObject> indicatorData = new ArrayList<>();
		for (int i = 0; i < legendData.size(); i++) {
			String name = legendData.get(i);
			List<Object> seriesData = new ArrayList<Object>();
			for (String x : array) {
				JSONObject indicator = new JSONObject();
				indicator.put("name", x);
				indicator.put("max", 0);
				List<Map<String,Object>> filteredData = sqlEchartsData.stream().filter(item -> String.valueOf(item.get(axisX)).equals(x)
						&& String.valueOf(item.get(series)).equals(name)).collect(Collectors.toList());
				if (!filteredData.isEmpty()){
					seriesData.add(filteredData.get(0).get(axisY));
					// The raw value is stored as this indicator's candidate max. It is compared
					// against the accumulated indicator through getInteger below.
					indicator.put("max", filteredData.get(0).get(axisY));
				} else{
					seriesData.add(0);
				}
				Optional<JSONObject> existingIndicator = indicatorData.stream().filter(item -> item.getString("name").equals(x)).findFirst();
				if (existingIndicator.isPresent()) {
					JSONObject matchedIndicator = existingIndicator.get();
					if (matchedIndicator.getInteger("max") < indicator.getInteger("max")) {
						matchedIndicator.put("max", indicator.getInteger("max"));
					}
				} else {
					indicatorData.add(indicator);
				}
			}
			// Requires config.radar to be an array whose first entry holds an indicator array.
			// This block runs once per series name, so the indicator list is rewritten on every
			// pass.
			JSONArray indicators = config.getJSONArray("radar").getJSONObject(0).getJSONArray("indicator");
			for (JSONObject item : indicatorData) {
				JSONObject existingIndicator = null;
				for (Object indicator : indicators) {
					if (indicator instanceof JSONObject && ((JSONObject) indicator).getString("name").equals(item.getString("name"))) {
						existingIndicator = (JSONObject) indicator;break;
					}
				}
				// A configured indicator with the same name keeps its own max. Otherwise the max
				// gets headroom, so a largest value of 50 becomes 60.
				item.put("max", OkConvertUtils.isNotEmpty(existingIndicator) ? existingIndicator.get("max") : scaleRadarMax(item.getInteger("max")));
			}
			config.getJSONArray("radar").getJSONObject(0).put("indicator", indicatorData);
			JSONObject singleSeries = new JSONObject();
			// Style comes from the designed data entry whose name matches the series name, or an
			// empty object if none does.
			JSONArray seriesDatas = seriesConfig.getJSONObject(0).getJSONArray("data");
			for(int i1=0;i1<seriesDatas.size();i1++){
				JSONObject item = seriesDatas.getJSONObject(i1);
				if(item.getString("name").equals(name)){
					singleSeries = item;break;
				}
			}
			// A "colors" entry at the series position sets the area fill from color and the line
			// from lineColor, creating those style objects when absent. The matched configured
			// entry is modified in place.
			if(color!=null && color.size()>i){
				JSONObject colorConfig = color.getJSONObject(i);
				if(colorConfig.containsKey("color")){
					if(null==singleSeries.getJSONObject("areaStyle"))singleSeries.put("areaStyle",new JSONObject());
					singleSeries.getJSONObject("areaStyle").put("color",colorConfig.getString("color"));
				}
				if(colorConfig.containsKey("lineColor")){
					if(null==singleSeries.getJSONObject("lineStyle"))singleSeries.put("lineStyle",new JSONObject());
					singleSeries.getJSONObject("lineStyle").put("color",colorConfig.getString("lineColor"));
				}
			}
			// The configured style keys are copied first, and name and value then overwrite any
			// configured ones.
			JSONObject seriesObject = new JSONObject();
			seriesObject.putAll(singleSeries);
			seriesObject.put("name",name);
			seriesObject.put("value",seriesData);
			realData.add(seriesObject);
		}
		// Every name is placed inside one series of type radar, which replaces the configured
		// series list.
		JSONObject radarSeries = new JSONObject();
		radarSeries.put("type","radar");
		radarSeries.put("data",realData);
		realSeries.add(radarSeries);
		config.getJSONObject("legend").put("data", legendData);
		config.put("series", realSeries);
	}

	/**
	 * Adds 20% and rounds up. For example, 50 becomes 60 and 7 becomes ceil(8.4) = 9.
	 */
	private int scaleRadarMax(int value) {
		return (int) Math.ceil(value * 1.2);
	}

	/**
	 * Puts every row's axisX value on xAxis.data and its axisY value on the first series, in row
	 * order with duplicates kept. A missing column yields null entries. xAxis must be a single
	 * object.
	 */
	private void applyBarData(JSONObject config, JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData) {
		List<Object> xarray = new ArrayList<Object>();
		List<Object> yarray = new ArrayList<Object>();
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		for (Map<String, Object> map : sqlEchartsData) {
			xarray.add(map.get(axisX));
			yarray.add(map.get(axisY));
		}
		JSONObject xAxisObject = config.getJSONObject("xAxis");
		xAxisObject.put("data", xarray);
		JSONObject series = seriesConfig.getJSONObject(0);
		series.put("data", yarray);
	}

	/**
	 * Only the axisY values are written, to the first series. The x axis is not touched.
	 */
	private void applyScatterData(JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData) {
		List<Object> yarray = new ArrayList<Object>();
		String axisY = extData.getString("axisY");
		for (Map<String, Object> map : sqlEchartsData) {
			yarray.add(map.get(axisY));
		}
		JSONObject series = seriesConfig.getJSONObject(0);
		series.put("data", yarray);
	}

	/**
	 * Groups rows by series value into one series each, in HashSet order. Each series is a JSON
	 * round-trip copy of the first configured series with [x, y] pairs as data. The style comes
	 * from buildItemStyle by group index and name.
	 */
	private void applyBubbleData(JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData, JSONArray color) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		String series = extData.getString("series");
		Set<Object> seriesSet = new HashSet<Object>();
		for (Map<String, Object> item : sqlEchartsData) {
			seriesSet.add(item.get(series));
		}
		List<Object> legendData = new ArrayList<Object>(seriesSet);
		List<JSONObject> realSeries = new ArrayList<JSONObject>();
		JSONObject seriesConfigObject = seriesConfig.getJSONObject(0);
		for (int i = 0; i < legendData.size(); i++) {
			Object name = legendData.get(i);
			List<Object> seriesData = sqlEchartsData.stream().filter(item -> name.equals(item.get(series))).map(item -> Arrays.asList(item.get(axisX),item.get(axisY))).collect(Collectors.toList());
			JSONObject itemStyle = buildItemStyle(seriesConfig, i, name.toString(), color);
			JSONObject dataObject = JSONObject.parseObject(seriesConfigObject.toJSONString());
			dataObject.put("itemStyle", itemStyle);
			dataObject.put("name", name);
			dataObject.put("data", seriesData);
			realSeries.add(dataObject);
		}
		// The series array is emptied and refilled in place, so every configured series is
		// replaced by the generated groups.
		seriesConfig.clear();
		seriesConfig.addAll(realSeries);
	}

	/**
	 * Turns each row into a name/value/itemStyle entry, with the value as a string, and uses the
	 * names as legend data. For example, with 3 configured entries, 5 rows and no "colors", rows 0
	 * to 2 keep their configured itemStyle and rows 3 and 4 get an empty one.
	 */
	private void applyPieData(JSONObject config, JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData, JSONArray color) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		List<Object> dataList = new ArrayList<Object>();
		List<Object> xarray = new ArrayList<Object>();
		JSONObject seriesObject = seriesConfig.getJSONObject(0);
		JSONArray dataArray = new JSONArray();
		if(seriesObject.containsKey("data"))dataArray = seriesObject.getJSONArray("data");
		for (int i = 0; i < sqlEchartsData.size(); i++) {
			String xName = sqlEchartsData.get(i).get(axisX).toString();
			JSONObject itemStyle = new JSONObject();
			// The outer test admits i equal to the configured size. That row can only take a
			// "colors" entry, because the inner fallback needs an existing configured entry.
			if (!CollectionUtils.isEmpty(dataArray) && dataArray.size() >= i) {
				if(color!=null && color.size()>i)itemStyle = color.getJSONObject(i);
				else if (dataArray.size() > i) itemStyle = dataArray.getJSONObject(i).getJSONObject("itemStyle");
			}
			String value = sqlEchartsData.get(i).get(axisY).toString();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", xName);
			jsonObject.put("value", value);
			jsonObject.put("itemStyle", itemStyle);
			dataList.add(jsonObject);
			xarray.add(xName);
		}
		// The config must contain a legend object, or this throws.
		JSONObject legend = config.getJSONObject("legend");
		legend.put("data", xarray);
		config.put("legend", legend);
		seriesObject.put("data", dataList);
	}

	private void applyPictorialData(JSONObject config, JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData, JSONArray color) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		List<Object> xarray = new ArrayList<Object>();
		List<Object> yarray = new ArrayList<Object>();
		for (Map<String, Object> map : sqlEchartsData) {
			xarray.add(map.get(axisX));
			yarray.add(map.get(axisY));
		}
		JSONObject yAxis = config.getJSONObject("yAxis");
		yAxis.put("data", xarray);
		String baseUrl = DesCryptoUtil.getBaseUrl();
		if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
		for (int i = 0; i < seriesConfig.size(); i++) {
			seriesConfig.getJSONObject(i).put("data", yarray);
			JSONObject jsonObject = seriesConfig.getJSONObject(i);
			String symbol = jsonObject.getString("symbol");
			jsonObject.put("symbol", symbol.replace("image://", baseUrl));
		}
	}

	/**
	 * Each row becomes a name/value object in the first series. Gauge series read their values
	 * from these objects.
	 */
	private void applyGaugeData(JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		List<Object> dataList = new ArrayList<Object>();
		for (Map<String, Object> map : sqlEchartsData) {
			JSONObject dataObject = new JSONObject();
			dataObject.put("name", map.get(axisX));
			dataObject.put("value", map.get(axisY));
			dataList.add(dataObject);
		}
		JSONObject seriesObject = seriesConfig.getJSONObject(0);
		seriesObject.put("data", dataList);
	}

	/**
	 * Like applyBarData but with the axes swapped: categories on yAxis.data and values on the
	 * first series.
	 */
	private void applyHorizontalBarData(JSONObject config, JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData) {
		List<Object> xarray = new ArrayList<Object>();
		List<Object> yarray = new ArrayList<Object>();
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		for (Map<String, Object> map : sqlEchartsData) {
			xarray.add(map.get(axisX));
			yarray.add(map.get(axisY));
		}
		JSONObject yAxisObject = config.getJSONObject("yAxis");
		yAxisObject.put("data", xarray);
		JSONObject series = seriesConfig.getJSONObject(0);
		series.put("data", yarray);
	}

	/**
	 * Pivots rows into one series per distinct series value. X values keep first-seen order, while
	 * series names follow HashSet order. Rows (Jan, A, 5) and (Feb, B, 7) give x [Jan, Feb], A =
	 * [5, 0] and B = [0, 7]. Each series is a JSON copy of the first configured series. The
	 * pivoted series replace the configured list, and the x values go on xAxis.data.
	 */
	private void applyMultiSeries(JSONObject config, JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData, JSONArray color,String chartType) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		String series = extData.getString("series");
		List<Object> xarray = new ArrayList<Object>();
		Set<String> seriesSet = new HashSet<String>();
		for (Map<String, Object> item : sqlEchartsData) {
			Object xValue = item.get(axisX);
			if (!xarray.contains(xValue)) xarray.add(xValue);
			seriesSet.add(item.get(series).toString());
		}
		List<String> legendData = new ArrayList<String>(seriesSet);
		JSONObject seriesConfigObject = seriesConfig.getJSONObject(0);
		List<JSONObject> realSeries = new ArrayList<JSONObject>();
		for (int i = 0; i < legendData.size(); i++) {
			String name = legendData.get(i);
			List<Object> seriesData = new ArrayList<Object>();
			for (int j = 0; j < xarray.size(); j++) {
				int finalJ = j;
				// Matching compares String.valueOf on both sides, so the number 1 and the text "1"
				// match. Only the first matching row counts for each x and series pair.
				List<Map<String,Object>> temparr = sqlEchartsData.stream().filter(item -> String.valueOf(item.get(axisX)).equals(String.valueOf(xarray.get(finalJ))) && String.valueOf(item.get(series)).equals(name)).collect(Collectors.toList());
				if (!temparr.isEmpty()){
					seriesData.add(temparr.get(0).get(axisY));
				}
				else {
					seriesData.add(0);
				}

			}
			JSONObject dataObject = JSONObject.parseObject(seriesConfigObject.toJSONString());
			JSONObject itemStyle = buildItemStyle(seriesConfig, i, name, color);
			dataObject.put("itemStyle",itemStyle);
			dataObject.put("name", name);
			dataObject.put("data", seriesData);
			// Only the exact type "bar.stack" gets a stack group: typeData[0].stack when present,
			// or an empty string otherwise.
			if(chartType.equals("bar.stack")){//只有堆积图用到
				JSONArray jsonArray = seriesConfigObject.getJSONArray("typeData");
				if(null==jsonArray || jsonArray.isEmpty())dataObject.put("stack","");
				else dataObject.put("stack",jsonArray.getJSONObject(0).get("stack"));
			}
			realSeries.add(dataObject);
		}
		JSONObject legend = config.getJSONObject("legend");
		legend.put("data", legendData);
		config.put("legend", legend);
		config.getJSONObject("xAxis").put("data", xarray);
		config.put("series", realSeries);
	}

	/**
	 * Uses the same pivot as applyMultiSeries, but each series reuses the configured series whose
	 * name matches and keeps its line or bar type. A name with no configured match gets a new
	 * object without a type. Index-based "colors" entries are applied last.
	 */
	private void applyMixedSeries(JSONObject config, JSONArray seriesConfig, List<Map<String, Object>> sqlEchartsData, JSONObject extData, JSONArray color,String chartType) {
		String axisX = extData.getString("axisX");
		String axisY = extData.getString("axisY");
		String series = extData.getString("series");
		List<Object> xarray = new ArrayList<Object>();
		Set<String> seriesSet = new HashSet<String>();
		for (Map<String, Object> item : sqlEchartsData) {
			Object xValue = item.get(axisX);
			if (!xarray.contains(xValue)) xarray.add(xValue);
			seriesSet.add(item.get(series).toString());
		}
		List<String> legendData = new ArrayList<String>(seriesSet);
		List<JSONObject> realSeries = new ArrayList<JSONObject>();
		for (int i = 0; i < legendData.size(); i++) {
			String name = legendData.get(i);
			List<Object> seriesData = new ArrayList<Object>();
			for (int j = 0; j < xarray.size(); j++) {
				int finalJ = j;
				List<Map<String,Object>> temparr = sqlEchartsData.stream().filter(item -> String.valueOf(item.get(axisX)).equals(String.valueOf(xarray.get(finalJ))) && String.valueOf(item.get(series)).equals(name)).collect(Collectors.toList());
				if (!temparr.isEmpty()){
					seriesData.add(temparr.get(0).get(axisY));
				}
				else {
					seriesData.add(0);
				}
			}
			JSONObject singleSeries = new JSONObject();
			for(int k=0;k<seriesConfig.size();k++){
				String seriesName = seriesConfig.getJSONObject(k).getString("name");
				// A configured series without a name makes this comparison throw.
				if(seriesName.equals(name)){
					singleSeries = seriesConfig.getJSONObject(k);
					break;
				}
			}
			singleSeries.put("name", name);
			singleSeries.put("data", seriesData);
			realSeries.add(singleSeries);
		}
		JSONObject legend = config.getJSONObject("legend");
		legend.put("data", legendData);
		config.put("legend", legend);
		JSONObject xAxis = config.getJSONObject("xAxis");
		xAxis.put("data", xarray);
		config.put("xAxis", xAxis);
		config.put("series", realSeries);
		applyItemColors(config, color);
	}

	/**
	 * For each series position that has a "colors" entry, sets itemStyle.color and creates
	 * itemStyle if needed. Series beyond the end of colors keep their existing colour, and an
	 * empty or null colors array changes nothing.
	 */
	private void applyItemColors(JSONObject config, JSONArray color) {
		if (null == color || color.isEmpty()) return;
		JSONArray series = config.getJSONArray("series");
		for (int i = 0; i < series.size(); i++) {
			if (color.size() > i) {
				JSONObject seriesColor = series.getJSONObject(i);
				if (null != seriesColor) {
					if (seriesColor.containsKey("itemStyle")) {
						JSONObject itemStyle = seriesColor.getJSONObject("itemStyle");
						itemStyle.put("color", color.getJSONObject(i).getString("color"));
						seriesColor.put("itemStyle", itemStyle);
					} else {
						JSONObject itemStyle = new JSONObject();
						itemStyle.put("color", color.getJSONObject(i).getString("color"));
						seriesColor.put("itemStyle", itemStyle);
					}
				}
			}
		}
	}

	/**
	 * Returns a copy of the first series' itemStyle object with the colour set whenever a colour
	 * is found. Otherwise it returns a new empty object. Without "colors", the
	 * colour comes from the designed series with the same name.
	 */
	private JSONObject buildItemStyle(JSONArray seriesConfig, int i, String name, JSONArray color) {
		// An empty series list gives an empty style. The JSON round trip copies the first series'
		// itemStyle, so setting the colour does not change the configured object.
		if (null == seriesConfig || seriesConfig.isEmpty()) return new JSONObject();
		JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(seriesConfig.getJSONObject(0).getJSONObject("itemStyle")));
		if (null == color || color.isEmpty()) {
			for (Object config : seriesConfig) {
				JSONObject configObject = JSONObject.parseObject(config.toString());
				String configName = configObject.getString("name");
				if (configName.equals(name)) {
					jsonObject.put("color", configObject.getJSONObject("itemStyle").getString("color"));
					return jsonObject;
				}
			}
		} else if (color.size() > i) {
			jsonObject.put("color", color.getJSONObject(i).getString("color"));
			return jsonObject;
		}
		return new JSONObject();

	}

}
