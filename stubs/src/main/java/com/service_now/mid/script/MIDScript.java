/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.script;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** Runs JavaScript on Rhino with named globals; Java maps read as objects (parameters.Service). */
public class MIDScript {

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected boolean hasFeature(Context cx, int featureIndex) {
            return featureIndex == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(cx, featureIndex);
        }
    };

    private final String name;
    private final String source;
    private final Map<String, Object> globals = new LinkedHashMap<>();
    private boolean evaluateError;
    private String logMessage = "";

    public MIDScript(MIDScriptType type, String name, String source) {
        this.name = name;
        this.source = source;
    }

    public void setGlobal(String name, Object value) {
        globals.put(name, value);
    }

    public Object evaluate() {
        Context cx = FACTORY.enterContext();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = new ImporterTopLevel(cx);
            for (Map.Entry<String, Object> global : globals.entrySet()) {
                scope.put(global.getKey(), scope, Context.javaToJS(global.getValue(), scope));
            }
            Object result = cx.evaluateString(scope, source == null ? "" : source, name, 1, null);
            if (result instanceof NativeJavaObject) {
                return ((NativeJavaObject) result).unwrap();
            }
            if (result instanceof Undefined) {
                return null;
            }
            return plain(result);
        } catch (RuntimeException e) {
            evaluateError = true;
            logMessage = name + ": " + e.getMessage();
            return null;
        } finally {
            Context.exit();
        }
    }

    /** Joined JavaScript strings (ConsString) as Java strings, at every depth of arrays and objects. */
    private static Object plain(Object value) {
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            for (int i = 0; i < array.size(); i++) {
                array.put(i, array, plain(array.get(i)));
            }
        } else if (value instanceof NativeObject) {
            NativeObject object = (NativeObject) value;
            for (Object id : object.getIds()) {
                if (id instanceof String) {
                    object.put((String) id, object, plain(object.get(id)));
                }
            }
        }
        return value instanceof CharSequence ? value.toString() : value;
    }

    public boolean isEvaluateError() {
        return evaluateError;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
