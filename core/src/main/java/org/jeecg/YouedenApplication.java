package org.jeecg;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

/**
 * The server's start: scans the project's packages and every mapper package of the parts
 * (mappers named by their full class name: several parts hold mappers of the same simple name).
 */
@SpringBootApplication(scanBasePackages = {"org.jeecg", "com.altetor", "com.selbelor"},
        nameGenerator = UniqueBeanNameGenerator.class)
@MapperScan(value = {"org.jeecg.**.mapper", "com.altetor.**.mapper", "com.selbelor.**.mapper"},
        nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
public class YouedenApplication {

    public static void main(String[] args) {
        SpringApplication.run(YouedenApplication.class, args);
    }
}
