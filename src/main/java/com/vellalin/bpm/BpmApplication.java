/*
 * Boots the Spring application, scanning components under com.vellalin and registering as MyBatis
 * mappers only those interfaces there that carry the Mapper annotation.
 */
package com.vellalin.bpm;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 流程模块启动类
 */
@SpringBootApplication(scanBasePackages = "com.vellalin")
@MapperScan(basePackages = "com.vellalin", annotationClass = Mapper.class)
public class BpmApplication {

    public static void main(String[] args) {
        SpringApplication.run(BpmApplication.class, args);
    }
}
