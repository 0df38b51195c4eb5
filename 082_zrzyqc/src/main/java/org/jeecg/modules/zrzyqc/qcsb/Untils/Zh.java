package org.jeecg.modules.zrzyqc.qcsb.Untils;

/**
 * @description: 单位转换工具类
 **/
public class Zh {

    /**
     *  亩转平方米
     */
    public  static  Double MzP(Double M){
        // Rounded factor: 1 mu gives 666.67 m². A null argument throws NullPointerException on
        // unboxing, and the same holds for every method here.
        Double PFM = M*666.67;
        return PFM;
    }

    /**
     * 亩转公顷
     */
    public  static  Double MzGq(Double M){
        Double GQ = M/15;
        return GQ;
    }
    /**
     *  平方米转亩
     */
    public  static Double PzM(Double P){
        // Not the exact inverse of MzP: 666.67 m² gives 1.000005 mu.
        Double M = P*0.0015;
        return M;
    }

    /**
     *  平方米转公顷
     */
    public  static Double PzGq(Double P){
        Double GQ = P*0.0001;
        return GQ;
    }

    /**
     *  公顷转平方米
     */
    public  static Double GqZp(Double G){
        Double M = G*10000;
        return M;
    }

    /**
     *  公顷转亩
     */
    public  static Double GqZm(Double G){
        Double P = G*15;
        return P;
    }

}
