/*
 * Converts a Gauss-Krüger plane coordinate on the CGCS2000 ellipsoid into longitude and latitude
 * in degrees. It first strips any zone prefix and the 500 km false easting from y. It then
 * iterates on the meridian-arc series to find the footpoint latitude for x. Finally it applies
 * series corrections in powers of y/N to get latitude and the longitude offset from the given
 * central meridian. The class holds no state, so instances can be shared freely.
 */
package org.jeecg.modules.zrzyqc.qcsb.Untils;

/**
 * @description: GIS工具类
 **/
public class GisUtil {

    /**
     * @description： 高斯-克吕格投影（CGCS2000椭球）的X Y值转换为经纬度值
     * @param x 纵向X坐标
     * @param y 横向Y坐标（可带带号）
     * @param centerLine  中央经线，每3度带中央经线：75/78/81/84/87/90/93/96/99/102/105/108/111/114/117/120/123/126/129/132/135  每6度带中央经线：75/81/87/93/99/105/111/117/123/129/135
     * @return "经度,纬度"
     */
    public String coordinateTransform(double x, double y, double centerLine) {
        //地球长半轴
        double ElliA = 6378137;
        //第一偏心率的平方
        double ElliE = 0.0066943800229;
        //第二偏心率的平方
        double ElliET = 0.00673949677548;
        //横坐标Y（去除带号）
        double  ZhiJiaoY = 0;

        // A y above 1,000,000 is taken to carry a zone number in front; keeping the fraction of
        // y/1e6 times 1e6 leaves the last six integer digits, e.g. 38500123.4 → 38.5001234 →
        // 500123.4 (subject to floating-point rounding).
        if(y > 1000000)
        {
            // 去掉带号，只保留后六位
            double temp = y / 1000000;
            ZhiJiaoY = (temp - Math.floor(temp))* 1000000;
        }
        else
        {
            ZhiJiaoY = y;
        }
        // Removing the 500000 m false easting makes ZhiJiaoY the signed distance from the central
        // meridian, e.g. 500123.4 → 123.4, negative west of it.
        ZhiJiaoY = ZhiJiaoY - 500000;
        double ee = ElliET;
        // Ao is the meridian arc length per degree (4*atan(1)/180 is π/180), and Bo..Eo are the
        // amplitudes of the sin 2B, 4B, 6B and 8B arc terms used in the loop below.
        double Ao = ElliA * (1 - ElliE) * (1 + 3 * ElliE / 4 + 45 * Math.pow(ElliE, 2) / 64 + 175 * Math.pow(ElliE, 3) / 256 + 11025 * Math.pow(ElliE, 4) / 16384)
                * 4 * Math.atan(1) / 180;
        double Bo = ElliA * (1 - ElliE) * (3 * ElliE / 4 + 15 * Math.pow(ElliE, 2) / 16 + 525 * Math.pow(ElliE, 3) / 512 + 2205 * Math.pow(ElliE, 4) / 2048)
                / 2;
        double Co = ElliA * (1 - ElliE) * (15 * Math.pow(ElliE, 2) / 64 + 105 * Math.pow(ElliE, 3) / 256 + 2205 * Math.pow(ElliE, 4) / 4096)
                / 4;
        double Do = ElliA * (1 - ElliE) * (35 * Math.pow(ElliE, 3) / 512 + 315 * Math.pow(ElliE, 4) / 2048)
                / 6;
        double Eo = ElliA * (1 - ElliE) * (315 * Math.pow(ElliE, 4) / 16384)
                / 8;
        // x/Ao is the first guess of footpoint latitude in degrees; BB is reset to 0 so the loop
        // body runs for any positive x, while x = 0 skips it and yields latitude 0.
        double BB = x / Ao;
        double B1 = BB;
        BB = 0;
        // Fixed-point iteration B = (x − periodic terms(B)) / Ao until the step is at most 1e-10
        // degree; the test is signed, so a step that turns negative also ends it.
        while(B1 - BB > 0.0000000001){
            BB = B1;
            B1 = 0 - Bo * Math.sin(2 * BB * 4 * Math.atan(1) / 180) + Co * Math.sin(4 * BB * 4 * Math.atan(1) / 180)
                    - Do * Math.sin(6 * BB * 4 * Math.atan(1) / 180) + Eo * Math.sin(8 * BB * 4 * Math.atan(1) / 180);
            B1 = (x - B1) / Ao;
        }
        BB = B1;
        // pccn is the prime-vertical radius of curvature N at the footpoint, pcct is tan B, and
        // pccr is e'²·cos²B, all reused by the series below.
        double pccn = ElliA / Math.sqrt(1 - ElliE * Math.pow(Math.sin(BB * 4 * Math.atan(1) / 180),2));
        double pcct = Math.tan(BB * 4 * Math.atan(1) / 180);
        double mCosB = Math.cos(BB * 4 * Math.atan(1) / 180);
        double pccr = ee * Math.pow(mCosB, 2);
        // mgs1..mgs3 are the second-, fourth- and sixth-order latitude corrections in degrees
        // (180/4/atan(1) is 180/π); on the central meridian they are all zero.
        double mgs1 = (1 + pccr) * pcct * Math.pow((ZhiJiaoY / pccn), 2) / 2
                * 180 / 4 / Math.atan(1);
        double mgs2 = (1 + pccr) * pcct * Math.pow((ZhiJiaoY / pccn), 4) / 24
                * (5 + 3 * Math.pow(pcct, 2) + pccr - 9 * pccr * Math.pow(pcct, 2)) * 180 / 4
                / Math.atan(1);
        double mgs3 = (1 + pccr) * pcct * Math.pow((ZhiJiaoY / pccn), 6) / 720
                * (61 + 90 * Math.pow(pcct, 2) + 45 * Math.pow(pcct, 4)) * 180 / 4
                / Math.atan(1);
        // Footpoint latitude minus the alternating corrections gives latitude, kept in radians
        // from the next line on.
        double dB = BB - mgs1 + mgs2 - mgs3;
        dB = dB * 4 * Math.atan(1) / 180;
        // The odd-power series in y/N (orders 1, 3, 5, 7), divided by cos B, give the longitude
        // difference from the central meridian in degrees.
        mgs1 = (ZhiJiaoY / pccn) / mCosB
                * 180 / 4 / Math.atan(1);
        mgs2 = Math.pow((ZhiJiaoY / pccn), 3) / mCosB
                * (1 + 2 * Math.pow(pcct, 2) + pccr) / 6
                * 180 / 4 / Math.atan(1);
        mgs3 = Math.pow((ZhiJiaoY / pccn), 5) / mCosB
                * (5 + 28 * Math.pow(pcct, 2) + 24 * Math.pow(pcct, 4) + 6 * pccr
                + 8 * pccr * Math.pow(pcct, 2)) / 120
                * 180 / 4 / Math.atan(1);
        double mgs4 = Math.pow((ZhiJiaoY / pccn), 7) / mCosB
                * (61 + 662 * Math.pow(pcct, 2) + 1320 * Math.pow(pcct, 4) + 720 * Math.pow(pcct, 6))
                / 5040
                * 180 / 4 / Math.atan(1);
        // Adding centerLine in degrees turns the difference into absolute longitude, so y exactly
        // 500000 returns the central meridian itself.
        double dL = mgs1 - mgs2 + mgs3 - mgs4 + centerLine;

        dL = dL *4 *Math.atan(1)/180;
        // Both values go back to degrees and are formatted as "longitude,latitude" with eight
        // decimals.
        return String.format("%.8f,%.8f", dL*180/3.141592653589793, dB*180/3.141592653589793);
    }
}
