/*
 * Checks script syntax by compiling it with LiteFlow script executors, without running it. A
 * static block loads each executor through ServiceLoader, initialises it and indexes it by script
 * type. If the Python executor fails to start, a stub is registered whose compile throws, so
 * Python checks fail with a clear message. Any other executor that fails to start is logged and
 * left out. Every public method delegates to doValidate, which picks an executor and turns a
 * compile exception into a failed ValidationResp.
 */
package org.jeecg.modules.airag.flow.component.code;

import cn.hutool.core.util.StrUtil;

import com.yomahub.liteflow.common.entity.ValidationResp;
import com.yomahub.liteflow.enums.ScriptTypeEnum;
import com.yomahub.liteflow.script.ScriptExecuteWrap;
import com.yomahub.liteflow.script.ScriptExecutor;
import com.yomahub.liteflow.script.python.PythonScriptExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import lombok.extern.slf4j.Slf4j;

/**
 * 脚本有效性（语法）校验器
 *
 */
@Slf4j
public class ScriptValidator {
    /**
     * Holds at most one executor per script type; a later executor of the same type replaces an
     * earlier one. It is filled once in the static block and only read afterwards.
     */
    private static Map<ScriptTypeEnum, ScriptExecutor> executorsByType;

    static {
        // Providers are collected into a list before any are initialised, so an init failure
        // cannot break the ServiceLoader iteration.
        List<ScriptExecutor> scriptExecutorList = new ArrayList<>();
        executorsByType = new HashMap<>();
        ServiceLoader.load(ScriptExecutor.class).forEach(scriptExecutorList::add);
        for (ScriptExecutor scriptExecutor : scriptExecutorList) {
            try {
                // init must succeed before the executor is registered, so a failed non-Python
                // executor leaves its type absent and later checks report it as not found.
                scriptExecutor.init();
                executorsByType.put(scriptExecutor.scriptType(), scriptExecutor);
            }catch (Exception e){
                if (scriptExecutor instanceof PythonScriptExecutor) {
                    log.error("Python 环境初始化异常，请检查是否正确安装Jpython");
                    // This stub always reports PYTHON as its type and returns an empty node list;
                    // its other methods throw. Python scripts therefore fail validation instead of
                    // reporting the language as missing.
                    executorsByType.put(scriptExecutor.scriptType(), new ScriptExecutor() {
                        @Override
                        public void load(String nodeId, String script) {
                            throw new RuntimeException("Python 环境初始化异常，请检查是否正确安装Jpython");
                        }

                        @Override
                        public void unLoad(String nodeId) {
                            throw new RuntimeException("Python 环境初始化异常，请检查是否正确安装Jpython");
                        }

                        @Override
                        public List<String> getNodeIds() {
                            return List.of();
                        }

                        @Override
                        public Object executeScript(ScriptExecuteWrap wrap) throws Exception {
                            throw new RuntimeException("Python 环境初始化异常，请检查是否正确安装Jpython");
                        }

                        @Override
                        public void cleanCache() {
                            throw new RuntimeException("Python 环境初始化异常，请检查是否正确安装Jpython");
                        }

                        @Override
                        public ScriptTypeEnum scriptType() {
                            return ScriptTypeEnum.PYTHON;
                        }

                        @Override
                        public Object compile(String script) throws Exception {
                            throw new RuntimeException("Python 环境初始化异常，请检查是否正确安装Jpython");
                        }
                    });
                }else {
                    log.error("Failed to init script executor: {}", scriptExecutor, e);
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: no executors, then an unknown requested type, then an ambiguous
     * null type. With a null type and exactly one executor, that executor is used.
     */
    private static ValidationResp doValidate(String script, ScriptTypeEnum scriptType) {
        if (executorsByType.isEmpty()) {
            String errorMsg = "The loaded script modules not found.";
            return ValidationResp.fail(new RuntimeException(errorMsg));
        }

        if (scriptType != null && !executorsByType.containsKey(scriptType)) {
            String errorMsg = StrUtil.format("Specified script language {} was not found.", scriptType);
            return ValidationResp.fail(new RuntimeException(errorMsg));
        }

        if (executorsByType.size() > 1 && scriptType == null) {
            String errorMsg = "The loaded script modules more than 1. Please specify the script language.";
            return ValidationResp.fail(new RuntimeException(errorMsg));
        }

        // With a null type, execution reaches here only when exactly one executor is registered,
        // so next() cannot fail.
        ScriptExecutor scriptExecutor = scriptType != null ? executorsByType.get(scriptType) : executorsByType.values().iterator().next();
        try {
            // Only compile is called, so the script is checked but not executed, and nothing is
            // registered under a node id.
            scriptExecutor.compile(script);
        } catch (Exception e) {
            log.warn("脚本编译报错："+e.getMessage(),e);
            return ValidationResp.fail(e);
        }

        return ValidationResp.success();
    }

    public static boolean isValid(String script) {
        return doValidate(script, null).isSuccess();
    }

    public static ValidationResp validateScript(String script) {
        return doValidate(script, null);
    }

    public static boolean isValid(String script, ScriptTypeEnum scriptType) {
        return doValidate(script, scriptType).isSuccess();
    }

    public static ValidationResp validateScript(String script, ScriptTypeEnum scriptType) {
        return doValidate(script, scriptType);
    }

    /**
     * Stops at the first invalid script and returns true for an empty map. Map keys are unique, so
     * there is at most one script per language.
     */
    public static boolean areValid(Map<ScriptTypeEnum, String> scripts) {
        for (Map.Entry<ScriptTypeEnum, String> script : scripts.entrySet()) {
            if (!isValid(script.getValue(), script.getKey())) {
                return false;
            }
        }
        return true;
    }
}
