/*
 * Builds script endpoints by choosing the engine from the URI's engine parameter, then applies the
 * remaining parameters to the chosen endpoint as properties.
 */
package com.draritra.cmp.connector.cloud.script.component;

import com.draritra.cmp.connector.cloud.script.groovy.GroovyEndpoint;
import com.draritra.cmp.connector.cloud.script.js.JavaScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.powershell.PowershellEndpoint;
import com.draritra.cmp.connector.cloud.script.python.PythonEndpoint;
import com.draritra.cmp.connector.cloud.script.shell.ShellEndpoint;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;
import org.apache.commons.lang3.StringUtils;

public class ScriptComponent extends DefaultComponent {

	protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
		// The engine parameter is removed first so setProperties never sees it. The comparisons
		// below ignore case, so "groovy" or "GROOVY" both select GroovyEndpoint.
		String scriptType = (String) parameters.remove("engine");
		Endpoint endpoint = null;
		if (StringUtils.equalsIgnoreCase(scriptType, "Shell Script")) {
			endpoint = new ShellEndpoint(uri, this);
		} else if (StringUtils.equalsIgnoreCase(scriptType, "Powershell")) {
			endpoint = new PowershellEndpoint(uri, this);
		} else if (StringUtils.equalsIgnoreCase(scriptType, "Groovy")) {
			endpoint = new GroovyEndpoint(uri, this);
		} else if (StringUtils.equalsIgnoreCase(scriptType, "Python")) {
			endpoint = new PythonEndpoint(uri, this);
		} else{
			endpoint = new JavaScriptEndpoint(uri, this);
		}

		setProperties(endpoint, parameters);
		return endpoint;
	}
}
