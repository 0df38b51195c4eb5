/*
 * Static area-unit conversions between mu, square metres and hectares using fixed factors (666.67
 * m² or 1/15 ha per mu, 10000 m² per hectare). Each method unboxes its Double argument, so a null
 * input throws NullPointerException.
 */
package org.jeecg.modules.zrzyqc.qcsb.Untils;

/**
 * @description: 单位转换工具类
 **/
public class Zh {

    /**
     *  亩转平方米
     */
    public  static  Double MzP(Double M){
        return M*666.67;
    }

    /**
     * 亩转公顷
     */
    public  static  Double MzGq(Double M){
        return M/15;
    }
    /**
     *  平方米转亩
     */
    public  static Double PzM(Double P){
        return P*0.0015;
    }

    /**
     *  平方米转公顷
     */
    public  static Double PzGq(Double P){
        return P*0.0001;
    }

    /**
     *  公顷转平方米
     */
    public  static Double GqZp(Double G){
        return G*10000;
    }

    /**
     *  公顷转亩
     */
    public  static Double GqZm(Double G){
        return G*15;
    }

}
