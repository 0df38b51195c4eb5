package org.jeecg.modules.geoAnalysis.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.Data;

/** A feature's details: the shown field names with their labels, and the feature's values. */
@Data
public class DetailsResult {

    private LinkedHashMap<String, String> fldalia;
    private HashMap<String, Object> result;
}
