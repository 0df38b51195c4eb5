package org.jeecg;

import java.util.TimeZone;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

/**
 * The server's start: scans the project's packages and every mapper package of the parts
 * (mappers named by their full class name: several parts hold mappers of the same simple name).
 * Dates are converted in the zone the entities' JSON formats name (GMT+8), whatever the machine's.
 */
@SpringBootApplication(scanBasePackages = {"org.jeecg", "com.altetor", "com.selbelor"},
        nameGenerator = UniqueBeanNameGenerator.class)
@MapperScan(value = {"org.jeecg.**.mapper", "com.altetor.**.mapper", "com.selbelor.**.mapper"},
        nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
public class YouedenApplication {

    static {
        // the machine's zone stays in user.timezone: the launcher, in that zone, names today's log file by it
        System.setProperty("user.timezone", TimeZone.getDefault().getID());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }

    public static void main(String[] args) {
        SpringApplication.run(YouedenApplication.class, args);
    }
}
