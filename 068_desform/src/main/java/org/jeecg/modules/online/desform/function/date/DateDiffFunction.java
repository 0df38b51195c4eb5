/*
 * Aviator function DATEIF that returns the difference between two dates. The first two arguments
 * are read as date strings and turned into milliseconds by FunctionArgUtil, the third chooses how
 * each time of day is normalized, and the optional fourth names the unit passed to getDateDiff,
 * "d" by default. Missing, empty or unparsable inputs give null rather than an error.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Calendar;
import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * 求相差的日子   <br/>
 * $dateif(dt1, dt2, 1) 按日期比较相差的天数<br/>
 * dt1为减数, dt2为被减数 <br />
 * 第三个参数:2时结束日期取当天最后时刻,其他值两个日期都取当天零点<br/>
 * 第四个参数还可不传,不传默认直接是比较天数 d,Y表示按年比较,M表示按月比较<br/>
 */
public class DateDiffFunction extends AbstractVariadicFunction{
	
	@Override
	public String getName() {
		return "DATEIF";
	}

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		int size = args.length;
		// With fewer than three arguments the function returns null instead of failing.
		if(size<3){
			return null;
        }
		Object date1 = args[0].getValue(env);
		if(date1==null || "".equals(date1.toString())) {
			return null;
		}
		Long ms1 = FunctionArgUtil.getDateLongVal(date1.toString());
		if(ms1==null) {
			return null;
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(ms1);
		
		Object date2 = args[1].getValue(env);
		if(date2==null || "".equals(date2.toString())) {
			return null;
		}
		Long ms2 = FunctionArgUtil.getDateLongVal(date2.toString());
		if(ms2==null) {
			return null;
		}
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(ms2);
		
		Object type = args[2].getValue(env);
		if(type==null) {
			// A null third argument behaves like any value other than 2, so it takes the else
			// branch below.
			type = 1;
		}
		// The comparison goes through toString, so both the number 2 and the string "2" select
		// this branch.
		if("2".equals(type.toString())) {
			FunctionArgUtil.setDatetime0(cal1);
			FunctionArgUtil.setDatetime24(cal2);
		}else {
			FunctionArgUtil.setDatetime0(cal1);
			FunctionArgUtil.setDatetime0(cal2);
		}
		
		String normalType = "d";
		// The unit is read only when exactly four arguments are given; with five or more it stays
		// "d".
		if(size==4) {
			Object t = args[3].getValue(env);
			if(t!=null) {
				normalType = t.toString();
			}
		}
		
		Object result = FunctionArgUtil.getDateDiff(cal1, cal2, normalType);
		// A null from getDateDiff becomes a null script result, not an error.
		if(result==null) {
			return null;
		}
		return AviatorNumber.valueOf(result);
	}

}
