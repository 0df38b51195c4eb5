/*
 * Holds one string-to-string map; Lombok @Data generates its accessors.
 */
package org.jeecg.modules.geoAnalysis.entity;

import java.util.HashMap;

import lombok.Data;

@Data
public class Fldalias {

    private HashMap<String,String> fldalias;
}
