/*
 * Stores chart data definitions and evaluates them. getDataById loads a definition, renders its
 * stored SQL as a FreeMarker template with the caller's map, and runs the rendered SQL through one
 * of three raw-SQL mapper queries chosen by the data type. The other methods are direct mapper
 * calls.
 */
package com.selbelor.modules.dashboard.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.selbelor.common.exception.ELSBootException;
import com.selbelor.common.util.I18nUtil;
import com.selbelor.modules.dashboard.entity.ChartData;
import com.selbelor.modules.dashboard.enums.ChartDataTypeEnum;
import com.selbelor.modules.dashboard.mapper.ChartDataMapper;
import com.selbelor.modules.dashboard.service.ChartDataService;
import com.selbelor.modules.dashboard.vo.ChartDataVO;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * @Description: 图表数据SQL
 */

@Service
public class ChartDataServiceImpl extends ServiceImpl<ChartDataMapper, ChartData> implements ChartDataService {


    @Override
    public void saveChartData(ChartData chartData) {
        this.baseMapper.insert(chartData);
    }

    @Override
    public void updateChartData(ChartData chartData) {
        this.baseMapper.updateById(chartData);
    }

    @Override
    public void delChartData(String id) {
        this.baseMapper.deleteById(id);
    }

    @Override
    public void delBatchChartData(List<String> ids) {
        this.baseMapper.deleteBatchIds(ids);
    }

    @Override
    public ChartDataVO getDataById(String dataId, Map<String,Object> dataMap) {
        // A missing id ends in ELSBootException with a translated message instead of a null
        // return.
        ChartData chartData = this.baseMapper.selectById(dataId);
        if(chartData==null){
            throw new ELSBootException(I18nUtil.translate("i18n_alert_PBWFxMK_5cb669f5","图表数据不存在"));
        }

        ChartDataVO chartDataVO = new ChartDataVO();
        // Copies the stored fields so the returned view carries the definition next to resultData.
        BeanUtils.copyProperties(chartData,chartDataVO);

        // 使用freemarker 模板渲染sql
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_27);
        //定义StringTemplate加载器
        StringTemplateLoader templateLoader = new StringTemplateLoader();
        configuration.setTemplateLoader(templateLoader);
        // 限制 ?new 内建函数可实例化的类
        configuration.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        configuration.setDefaultEncoding("UTF-8");
        StringWriter res = new StringWriter();
        try {
            // A fresh Configuration is built on each call, and dataCode serves only as the
            // template name; the body is dataSql. For example, dataSql select count(*) from t
            // where a = '${a}' with a map holding a = 5 renders to select count(*) from t where a
            // = '5'.
            Template template = new Template(chartData.getDataCode(), chartData.getDataSql(),configuration);
            template.process(dataMap,res);
        } catch (Exception e) {
            // Any parse or render failure, such as a variable missing from the map, is rethrown as
            // ELSBootException with FreeMarker's message filled into the text.
            throw new ELSBootException(I18nUtil.translate("i18n_alert_WWWIriHKmWWWWWW_1017c16b","sql模板渲染失败： ${0}",new String[]{e.getMessage()}));
        }

        //处理sql
        if(ChartDataTypeEnum.NUMBER.getCode().equals(chartData.getDataType())){
            // NUMBER yields a single value as a string, LIST yields all rows as maps, and
            // SINGLE_RECORD yields one row as a map. Any other data type leaves resultData unset
            // by this method.
            chartDataVO.setResultData(this.baseMapper.selectCountForXml(res.toString()));
        }else if(ChartDataTypeEnum.LIST.getCode().equals(chartData.getDataType())){
            chartDataVO.setResultData(this.baseMapper.selectListForXml(res.toString()));
        }else if(ChartDataTypeEnum.SINGLE_RECORD.getCode().equals(chartData.getDataType())) {
            chartDataVO.setResultData(this.baseMapper.selectOneForXml(res.toString()));
        }
        return chartDataVO;
    }
}
