/*
 * Provides one POST endpoint that takes an ObjDataDto, built with the DataPermission annotation's
 * alias and auth settings, and runs its SQL through DataPermiMapper.test. The resulting strings
 * are written to standard output and the response has no body.
 */
package org.jeecg.modules.system.controller;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.jeecg.common.api.dto.ObjDataDto;
import org.jeecg.common.aspect.annotation.DataPermission;
import org.jeecg.modules.base.mapper.DataPermiMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sys/test")
public class TestController {
    private final static Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private DataPermiMapper dataPermiMapper;

    @PostMapping("/permission")
    @ApiOperation("测试permission")
    public void permission(@DataPermission(dxbhAilas = "xwjl.DXBH",dataAuth = true, depAilas = "dep.id",orgAuth = true, creatAilas = "xwjl.CREATE_USER") ObjDataDto info){
        // Whatever SQL text the DTO holds is passed to the mapper unchanged.
        List<String> test = dataPermiMapper.test(info.getSql());
        System.out.println(test);
    }

}
