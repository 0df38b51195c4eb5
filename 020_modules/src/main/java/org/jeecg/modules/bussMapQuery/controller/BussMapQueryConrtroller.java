/*
 * Registers a REST controller at /bussMapQueryController that declares a logger but no request
 * handlers, so it serves no endpoints.
 */
package org.jeecg.modules.bussMapQuery.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/bussMapQueryController")
public class BussMapQueryConrtroller {
    private static final Logger log = LoggerFactory.getLogger(BussMapQueryConrtroller.class);

}
