/*
 * Helpers that turn Camel message headers into script environment entries and read a script file
 * into a single string. extractScriptParameters calls extractFilteredParameters to remove routing
 * headers before formatting what remains.
 */
package com.draritra.cmp.connector.cloud.script.util;

import com.draritra.sw.kb.MidScriptFileLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ScriptUtil {

    /**
     * Copies every header except ScriptName, ScriptType, ScriptExecution, Provider and
     * breadCrumbId. The comparison ignores case, so a header named scriptname is dropped too.
     */
    public static Map<String, Object> extractFilteredParameters(Map<String, Object> headers) throws Exception {
        Map<String, Object> parameterMap = new HashMap<>();
        headers.keySet().stream().filter(key -> !StringUtils.equalsIgnoreCase(key, "ScriptName"))
                .filter(key -> !StringUtils.equalsIgnoreCase(key, "ScriptType"))
                .filter(key -> !StringUtils.equalsIgnoreCase(key, "ScriptExecution"))
                .filter(key -> !StringUtils.equalsIgnoreCase(key, "Provider"))
                .filter(key -> !StringUtils.equalsIgnoreCase(key, "breadCrumbId"))
                .forEach(parameterName -> parameterMap.put(parameterName, headers.get(parameterName)));
        return parameterMap;
    }

    public static List<String> extractScriptParameters(Map<String, Object> parameters) throws Exception {
        List<String> scriptParameters = new ArrayList<>();
        // A null or empty header map returns an empty list without filtering.
        if (parameters != null && parameters.size() > 0) {
            Map<String, Object> filteredMap = extractFilteredParameters(parameters);
            // Each entry becomes key=value by string concatenation, so {ScriptName: x.sh, region:
            // us} yields [region=us]. A null value gives region=null, and the order follows the
            // HashMap.
            scriptParameters.addAll(filteredMap.keySet().stream().map(key -> key + "=" + filteredMap.get(key)).collect(Collectors.toList()));
        }
        return scriptParameters;
    }

    public static String extractScriptContent(String scriptPath) throws Exception {
        String script = "";
        List<String> scriptLines = MidScriptFileLoader.readMidScriptFileLines(scriptPath);
        // Zero lines is rejected. Otherwise every line gets a trailing newline, so lines a and b
        // produce "a\nb\n".
        if (scriptLines.size() < 1) {
            throw new RuntimeException("Cannot execute empty scripts");
        }
        for (String scriptLine : scriptLines) {
            script = script + scriptLine + "\n";
        }
        return script;
    }

}
