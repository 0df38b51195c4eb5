/*
 * Module name strings plus the X_GATEWAY_BASE_PATH key name.
 */
package org.jeecg.modules.drag.constant;

public interface ModuleNames {

    String systemModule = "jeecg-system";

    String demoModule = "jeecg-demo";

    String joaModule = "jeecg-joa";

    String gatewayBasePathKey = "X_GATEWAY_BASE_PATH";

}
