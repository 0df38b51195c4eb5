package org.jeecg.modules.system.service;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Map;

/** Syncs the organisation with WeChat Work: departments and members, check-ins, vacations. */
public interface IWeixinUserService {

    /** Imports WeChat Work's departments and members. */
    Map<String, Object> pullData() throws IOException;

    /** Sends every local user to WeChat Work; the run is recorded under id. */
    Map<String, Object> synchronizationWeixin(String id, String type, String typeGo) throws IOException, InterruptedException;

    /** Imports the check-ins of a month (yyyy-MM); the run is recorded under id. */
    Map<String, Object> synchronizationSign(String date, String id, String type, String typeGo) throws IOException, ParseException;

    /** Imports vacation quotas and the vacation approvals of a month (yyyy-MM); the run is recorded under id. */
    Map<String, Object> synchronizationVacation(String date, String id, String type, String typeGo) throws ParseException, IOException,
            NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException;
}
