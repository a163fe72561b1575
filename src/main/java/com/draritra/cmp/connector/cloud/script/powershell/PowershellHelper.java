package com.draritra.cmp.connector.cloud.script.powershell;

import com.draritra.cmp.connector.util.model.ExecutionResponse;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class PowershellHelper {
	
	private final Logger fLogger = LoggerFactory.getLogger(PowershellHelper.class);

	public ExecutionResponse executeLocalScript(String scriptName, String scriptPath, List<String> scriptParameters) {
		ExecutionResponse scriptOutput = new ExecutionResponse();
		String executionCommand = "powershell -ExecutionPolicy ByPass -InputFormat none -NoProfile " + "-NonInteractive -F \"" + scriptPath + "\"";
		String[] processParameters = null;

		if (scriptParameters != null && scriptParameters.size() > 0) {
			processParameters = scriptParameters.toArray(new String[scriptParameters.size()]);
		}
		// Execute the command
		try {
			Process process = Runtime.getRuntime().exec(executionCommand, processParameters);
			// capture the input and error streams
			ProcessStreamReader inputStreamReader = new ProcessStreamReader(process.getInputStream());
			ProcessStreamReader errorStreamReader = new ProcessStreamReader(process.getErrorStream());
			inputStreamReader.start();
			errorStreamReader.start();

			process.waitFor();
			inputStreamReader.join();
			errorStreamReader.join();
			String errors = errorStreamReader.getStreamContents();
			String output = inputStreamReader.getStreamContents();
			process.getErrorStream().close();
			process.getInputStream().close();
			process.getOutputStream().close();
			int processExitValue = process.exitValue();
			process.destroy();
			// populate script output structure
			scriptOutput.setExitCode(String.valueOf(processExitValue));
			scriptOutput.setStdErr(errors);
			scriptOutput.setStdOut(output);
		} catch (Exception e) {
			scriptOutput.setStdErr(e.getMessage());
			scriptOutput.setExitCode("-1");
		}
		
		if (fLogger.isDebugEnabled()){
			fLogger.debug("Executed - " + scriptName + " with results - " + scriptOutput);
		}
		
		return scriptOutput;
	}
	
	public ExecutionResponse executeRemoteScript(String scriptName, String script, List<String> scriptParameters, 
			String remoteHost, String userName, String password) throws Exception {
		String scriptFileName = System.getProperty("java.io.tmpdir") + File.separator + scriptName + "_" +
				UUID.randomUUID() + ".ps1";
		File scriptFile = new File(scriptFileName);
		String remoteScript = generateRemoteScript(script, remoteHost, userName, password);
		ExecutionResponse scriptOutput = new ExecutionResponse();
		try {
			String sanitizedScript = remoteScript.replace("\u0000", "").replace("\uFFFD", "");
			FileWriter fileWriter = new FileWriter(scriptFile);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(sanitizedScript);
			bufferedWriter.close();
			String[] processParameters = null;
			String executionCommand = "powershell -ExecutionPolicy ByPass -InputFormat none -NoProfile " + "-NonInteractive -F \"" +
					scriptFile.getAbsolutePath() + "\"";
			if (scriptParameters != null && scriptParameters.size() > 0) {
				processParameters = scriptParameters.toArray(new String[scriptParameters.size()]);
			}
			// Execute the command
			Process process = Runtime.getRuntime().exec(executionCommand, processParameters);
			ProcessStreamReader inputStreamReader = new ProcessStreamReader(process.getInputStream());
			ProcessStreamReader errorStreamReader = new ProcessStreamReader(process.getErrorStream());
			inputStreamReader.start();
			errorStreamReader.start();
			process.waitFor();
			inputStreamReader.join();
			errorStreamReader.join();
			String errors = errorStreamReader.getStreamContents();
			String output = inputStreamReader.getStreamContents();
			process.getErrorStream().close();
			process.getInputStream().close();
			process.getOutputStream().close();
			int processExitValue = process.exitValue();
			process.destroy();
			// populate script output structure
			scriptOutput.setExitCode(String.valueOf(processExitValue));
			scriptOutput.setStdErr(errors);
			scriptOutput.setStdOut(output);
			if (fLogger.isDebugEnabled()){
				fLogger.debug("Executed remote powershell script with results - " + scriptOutput);
			}
		} finally {
			FileUtils.deleteQuietly(scriptFile);
		}

		return scriptOutput;
	}

	private String generateRemoteScript(String script, String computerName, String userName, String password)
			throws Exception {
		// load template
		String remoteScriptTemplate = "com/draritra/cmp/connector/cloud/script/remoteScript.template";
		String scriptTemplate = IOUtils.resourceToString(remoteScriptTemplate, StandardCharsets.UTF_8, PowershellHelper.class.getClassLoader());
		// replace placeholders with values
		scriptTemplate = StringUtils.replace(scriptTemplate, "#remoteUser#", quoteLiteral(userName));
		scriptTemplate = StringUtils.replace(scriptTemplate, "#computerName#", quoteLiteral(computerName));
		scriptTemplate = StringUtils.replace(scriptTemplate, "#scriptBlock#", script);
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Generated remote script - {}", scriptTemplate);
		}
		// the password is filled in after logging so it never reaches the log
		scriptTemplate = StringUtils.replace(scriptTemplate, "#password#", quoteLiteral(password));
		return scriptTemplate;
	}

	// The template puts these values in single quotes: each quote character PowerShell ends such a
	// string with is doubled, so the value stays text.
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
	}
}
