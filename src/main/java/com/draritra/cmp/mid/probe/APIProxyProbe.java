/*
 * Runs a caller-supplied Apache Camel route on the MID server for one probe request and sends back
 * what the route returns as base64 output. probe() decodes the route definitions and a JSON header
 * map from the probe parameters. It then fills placeholder header values from a credential, a
 * token override script, resolver scripts and the endpoint URL, and adds proxy settings. Next it
 * registers the route in one shared static CamelContext, waits for the route's reply and removes
 * the route again. The reply is sent through sendResult or sendError, or through chunkResults,
 * which splits list replies into pages and queues each page as its own message.
 */
package com.draritra.cmp.mid.probe;

import com.glide.util.StringUtil;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.service_now.mid.Instance;
import com.service_now.mid.creds.provider.standard.HighSecurityCredential;
import com.service_now.mid.probe.AProbe;
import com.service_now.mid.script.MIDScript;
import com.service_now.mid.script.MIDScriptIncludes;
import com.service_now.mid.script.MIDScriptType;
import com.service_now.mid.services.Config;
import com.service_now.mid.services.Instances;
import com.service_now.mid.util.CloudServiceAccountCredentialUtil;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.cmp.connector.util.ProfileUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.sw.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.RoutesDefinition;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.mozilla.javascript.NativeArray;

public class APIProxyProbe extends AProbe {

	/**
	 * Shared by every probe instance in the JVM and started once when the class loads; each probe
	 * call adds its own route here and removes it again in the finally block.
	 */
	private static CamelContext camelContext = initializeCamelContext();

	private static final Logger fLogger = LoggerFactory.getLogger(APIProxyProbe.class);


	/**
	 * The request parameters are read through getParameter, and results are written back with
	 * setParameter.
	 */
	public APIProxyProbe(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void probe() throws AAutomationException {
		if (camelContext == null) {
			return;
		}
		// The request is sent to "direct:" + this id, so it reaches the route only if the route
		// consumes from that endpoint.
		String dynamicRouteId = getParameter(IAPIProxyProbeConstants.DYNAMIC_ROUTE_ID);
		String errorMessage = "";
		String errorDetail = "";
		// With no route id, or no route body, the method returns without producing any output.
		if (StringUtil.notNil(dynamicRouteId)) {
			fLogger.info("dynamicRouteId : " + dynamicRouteId);
			RoutesDefinition routes;
			ProducerTemplate producerTemplate;
			try {
				String dynamicRoute = getParameter(IAPIProxyProbeConstants.DYNAMIC_ROUTE);
				String dynamicRouteData = getParameter(IAPIProxyProbeConstants.DYNAMIC_ROUTE_DATA);
				if (StringUtil.notNil(dynamicRoute)) {
					// The route and its data both arrive base64-encoded; the decoded route text is
					// parsed later by loadRoutesDefinition.
					dynamicRoute = StringUtil.base64Decode(dynamicRoute);
					fLogger.debug("Received dynamicRoute : " + dynamicRoute);

					Map<String, Object> request = new HashMap<>();
					if (StringUtil.notNil(dynamicRouteData)) {
						dynamicRouteData = StringUtil.base64Decode(dynamicRouteData);
						// The decoded JSON object becomes the Camel message headers; the passes
						// below cast every value to String.
						request = (Map<String, Object>) JSONUtil.fromJSON(dynamicRouteData, request.getClass());
						fLogger.debug("Received dynamicRouteData : " + request);
					}

					String credentialId = getParameter(IAPIProxyProbeConstants.CREDENTIAL_ID);
					String endpointUrl = getParameter(IAPIProxyProbeConstants.ENDPOINT_URL);
					String serviceAccountId = getParameter(IAPIProxyProbeConstants.SERVICE_ACCOUNT_ID);

					Credential credential = null;
					// credential_id takes precedence, so a stored credential is used even when
					// service_account_id is also given; the account id is still passed to the
					// token override script.
					if (StringUtil.notNil(credentialId)) {
						fLogger.debug("Retrieving credential details..");
						try {
							credential = getCredentialsById(credentialId);
							fLogger.info("Found credential with id - '%s' and name - '%s'.", credential.getID(), credential.getName());
						} catch (Exception e) {
							fLogger.error("Could not load credentials. Cannot process the request. - '%s'", e.getMessage());
							errorMessage = e.getMessage();
							errorDetail = StringUtil.base64Encode(ExceptionUtils.getFullStackTrace(e));
							sendError(errorMessage, errorDetail);
							return;
						}
					} else if(StringUtil.notNil(serviceAccountId)) {
						fLogger.debug("Looking up credentials from the service account...");
						Optional<Credential> credentialOptional = CloudServiceAccountCredentialUtil.resolveCredentialForAccount(serviceAccountId);
						if (credentialOptional.isPresent()) {
							credential = credentialOptional.get();
							fLogger.info("Successfully derived credential from service account '%s'.", serviceAccountId);
							// Exposes the account credential's session token attribute to the
							// route as the aws_session_token header.
							request.put(IAPIProxyProbeConstants.AWS_SESSION_TOKEN, credential.getAttribute(IAPIProxyProbeConstants.AWS_SESSION_TOKEN));
						} else {
							fLogger.warn("Unable to resolve credential for service account -'%s'.", serviceAccountId);
						}
					}


					// Runs after the credential lookup, so a successful override replaces the
					// session token set above; a failed evaluation only logs and leaves the
					// earlier headers as they were.
					if (Config.get().isPropertyDefined(MIDConfigParameter.CAPI_USE_TOKEN_OVERRIDE)) {
						boolean useTokenOverride = Config.get().getBooleanProperty(MIDConfigParameter.CAPI_USE_TOKEN_OVERRIDE, false);
						if (useTokenOverride) {
							String script = new MIDScriptIncludes().getScriptInclude(IAPIProxyProbeConstants.STS_OVERRIDE_SCRIPT);
							if (StringUtil.notNil(script)) {
								Map<String, String> parameterMap = new HashMap<>();
								parameterMap.put("service_account_id", serviceAccountId);
								MIDScript midScript = new MIDScript(MIDScriptType.AD_HOC,
										IAPIProxyProbeConstants.STS_OVERRIDE_SCRIPT, script);
								midScript.setGlobal(IAPIProxyProbeConstants.PARAMETERS, parameterMap);
								// The script sees parameters.service_account_id, and its map
								// result's access_key, secret_key and aws_session_token entries
								// are copied to the Identity, Credentials and aws_session_token
								// headers.
								Object response = midScript.evaluate();
								if (midScript.isEvaluateError()) {
									fLogger.warn("Unable to resolve credential for service account from the token override script -'%s'.", serviceAccountId);
									fLogger.error(midScript.getLogMessage());
								} else {
									fLogger.info("Successfully derived credential for service account '%s' from the token override script.", serviceAccountId);
									Map credentialData = ((Map) response);
									request.put(IAPIProxyProbeConstants.AWS_IDENTITY, credentialData.get("access_key"));
									request.put(IAPIProxyProbeConstants.AWS_CREDENTIALS, credentialData.get(IAPIProxyProbeConstants.AWS_SECRET_KEY));
									request.put(IAPIProxyProbeConstants.AWS_SESSION_TOKEN, credentialData.get(IAPIProxyProbeConstants.AWS_SESSION_TOKEN));
								}
							}
						}
					}



					// A value equal, ignoring case, to $(CloudCredential.User) or
					// $(CloudCredential.Password) is replaced by the trimmed username or password;
					// other values matching the pattern are resolved by attribute name.
					if (credential != null) {
						// group(1) captures the text after "Credential." up to the closing
						// parenthesis, e.g. "$(CloudCredential.region)" gives "region"; find()
						// lets the placeholder sit inside a longer value, but the whole value is
						// replaced.
						String credExpression = "\\$\\(.*Credential\\.(.*)\\)";
						Pattern pattern = Pattern.compile(credExpression);
						for (String key : request.keySet()) {
							String value = (String) request.get(key);
							if (value != null) {
								if (StringUtil.areEqualIgnoreCase(value, "$(CloudCredential.User)")) {
									request.put(key, StringUtils.trimToEmpty(credential.getUsername()));
								} else if (StringUtil.areEqualIgnoreCase(value, "$(CloudCredential.Password)")) {
									request.put(key, StringUtils.trimToEmpty(credential.getPassword()));
								} else {
									Matcher matcher = pattern.matcher(value);
									if (matcher.find()) {
										String matchedValue = null;
										// For a high-security credential only access_key or
										// user_name map to the username and secret_key or password
										// map to the password; any other name resolves to null.
										if ((Object) credential instanceof HighSecurityCredential) {
											if(StringUtil.areEqualIgnoreCase(value, "$(CloudCredential.access_key)") ||
													StringUtil.areEqualIgnoreCase(value, "$(CloudCredential.user_name)")) {
												matchedValue = credential.getUsername();
											} else if (StringUtil.areEqualIgnoreCase(value, "$(CloudCredential.secret_key)") ||
													StringUtil.areEqualIgnoreCase(value, "$(CloudCredential.password)")) {
												matchedValue = credential.getPassword();
											}

										} else {
											matchedValue = credential.getAttribute(matcher.group(1));
										}

										// A blank resolution leaves the placeholder text in the
										// header unchanged.
										if (StringUtils.isNotBlank(matchedValue)) {
											request.put(key, StringUtils.trimToEmpty(matchedValue));
										}
									}
								}
							}
						}
					}


					// Second pass: runtime expressions starting with capiResolver are replaced by
					// a script's output, e.g. "capiResolver.myScript#region=us" calls script
					// include "myScript" with params "region=us".
					NamespaceUtil namespaceUtil = new NamespaceUtil();
					for (String key : request.keySet()) {
						String value = (String) request.get(key);

						SortedSet<String> runtimeNs = namespaceUtil.findRuntimeExpressions(value);
						for (String nsKey : runtimeNs)
						{
							if (StringUtils.startsWithIgnoreCase(nsKey, "capiResolver"))
							{
								// Splitting on "." means tokens.get(1) is the part after the first
								// dot, so the script name and its params cannot contain dots.
								List<String> tokens = Splitter.on(".").omitEmptyStrings().splitToList(nsKey);
								String resolverName = StringUtils.substringBefore(tokens.get(1), "#");
								String resolverParams = StringUtils.substringAfter(tokens.get(1), "#");
								String resolvedValue = resolveExpression(resolverName, resolverParams);
								if (StringUtils.isNotBlank(resolvedValue)) {
									value = StringUtils.replace(value, "$(" + nsKey + ")", resolvedValue);
								}
							}
						}
						// Every value is trimmed and written back, which also turns null values
						// into empty strings before the URL pass calls matcher() on each value.
						request.put(key, StringUtils.trimToEmpty(value));
					}


					// Only a value that is entirely a $(...Credential.URL) placeholder (matches(),
					// not find()) becomes endpoint_url, or "" when none is given; a
					// non-high-security credential with a non-blank URL attribute has already
					// replaced it at the credential pass.
					String urlExpression = "\\$\\(.*Credential\\.(URL)\\)";
					Pattern urlPattern = Pattern.compile(urlExpression);
					for (String key : request.keySet()) {
						String value = (String) request.get(key);
						Matcher urlMatcher = urlPattern.matcher(value);
						if (urlMatcher.matches()) {
							if (StringUtil.notNil(endpointUrl)) {
								value = endpointUrl;
							} else {
								value = "";
							}
							request.put(key, StringUtils.trimToEmpty(value));
						}
					}


					if (fLogger.isInfoEnabled()) {
						fLogger.info("Route Headers - " + LogFilterUtil.filterForLogging(request));
					}


					/** add route and create producer template **/
					InputStream inputStream = new ByteArrayInputStream(dynamicRoute.getBytes("UTF-8"));
					// Routes are registered only after all headers are resolved; the finally block
					// below removes the definitions, the direct endpoint and the route id.
					routes = camelContext.loadRoutesDefinition(inputStream);
					camelContext.addRouteDefinitions(routes.getRoutes());
					producerTemplate = camelContext.createProducerTemplate();
					producerTemplate.start();

					/** Add proxy info **/
					Map<String, String> proxyInfo = fetchProxyInfo();
					if(!proxyInfo.isEmpty()) {
						// Added as a nested map after the string passes, which cast each header
						// value to String.
						request.put("mid.capi.proxyInfo", proxyInfo);
					}

					/** send async and extract response **/
					fLogger.info("About to start route...");
					String camelEndpointUri = "direct:" + dynamicRouteId;
					// The body is empty and the data travels in the headers; extractFutureBody
					// blocks until the route finishes, and the route's output body becomes
					// apiResponse.
					Future<Object> future = producerTemplate
							.asyncRequestBodyAndHeaders(camelEndpointUri, "", request);
					Object apiResponse = null;
					try {
						apiResponse = producerTemplate.extractFutureBody(future, Object.class);
					} catch(CamelExecutionException cee) {
						// A route failure is recorded here but reported only after cleanup,
						// through the sendError call below.
						fLogger.error("Could not complete API call " + cee.getCause().getMessage());
						errorDetail = StringUtil.base64Encode(ExceptionUtils.getFullStackTrace(cee.getCause()));
						errorMessage = cee.getCause().getMessage();
					} finally {
						/** stopping producer **/
						producerTemplate.stop();

						/** Remove route **/
						camelContext.removeRouteDefinitions(routes.getRoutes());
						camelContext.removeEndpoint(camelContext.getEndpoint(camelEndpointUri));
						try {
							// A removal failure is only logged, so the result is still sent.
							camelContext.removeRoute(dynamicRouteId);
						} catch (Exception e) {
							fLogger.warn("Could not remove dynamic route: '%s'. Error Details - %s", dynamicRouteId, e.getMessage());
						}
					}

					// errorDetail is non-blank only when the route call threw, so it chooses
					// between processing the result and sendError.
					if (StringUtils.isBlank(errorDetail)) {
						try {
							/** Process results **/
							if (apiResponse != null) {
								// Lists, whether sent directly, wrapped in an ExecutionResponse or
								// given as a JSON array string, are paged through chunkResults;
								// other objects become one JSON result; a string that fails list
								// parsing is sent as-is.
								if(apiResponse instanceof ExecutionResponse) {
									ExecutionResponse executionResponse = (ExecutionResponse)apiResponse;
									Object rawResponse = executionResponse.getResponse();
									if (fLogger.isDebugEnabled()) {
										fLogger.debug("Received route response - '%s' ", executionResponse);
									}
									if (rawResponse != null) {
										if(rawResponse instanceof List) {
											chunkResults(rawResponse);
										} else {
											if (rawResponse instanceof String) {
												String responseJson = (String)rawResponse;
												try {
													List responseObjects = ProfileUtil.parseList(responseJson);
													chunkResults(responseObjects);
												} catch (Exception e) {
													sendResult(responseJson, "", "");
												}
											} else {
												String responseJson = ProfileUtil.generateJson(rawResponse);
												sendResult(responseJson, "", "");
											}
										}
									} else {
										// When the wrapper carries no response, the whole
										// ExecutionResponse is serialized instead.
										final String jsonResult = ProfileUtil.generateJson(executionResponse);
										sendResult(jsonResult, "", "");
									}
								} else if (apiResponse instanceof List) {
									if (fLogger.isDebugEnabled()) {
										fLogger.debug("Received a list of response objects - '%s' ", apiResponse.toString());
									}
									chunkResults(apiResponse);
								} else {
									/** Convert response to json **/
									String responseJson;
									try {
										// Serialized with Jackson; if serialization fails, the
										// toString() output is sent instead.
										responseJson = new ObjectMapper().writeValueAsString(apiResponse);
										if (fLogger.isDebugEnabled()) {
											fLogger.debug("Received responseJson - '%s' ", LogFilterUtil.filterForLogging(responseJson));
										}
									} catch (Exception e) {
										// Let's fall back to string
										fLogger.warn("Could not convert response to json : ", e);
										responseJson = apiResponse.toString();
										if (fLogger.isDebugEnabled()) {
											fLogger.debug("Could not convert apiResponse to JSON - '%s' ", apiResponse.toString());
										}
									}
									sendResult(responseJson, "", "");
								}
							} else {
								/** No response returned by the route **/
								sendResult("", "", "");
							}
						} catch (Exception e) {
							// Failures while formatting or sending, including the
							// IllegalStateException thrown by chunkResults, are returned as an
							// error result.
							errorMessage = e.getMessage();
							errorDetail = StringUtil.base64Encode(ExceptionUtils.getFullStackTrace(e));
							sendError(errorMessage, errorDetail);
						}
					} else {
						sendError(errorMessage, errorDetail);
					}
				} else {
					return;
				}
			} catch (Exception e) {
				fLogger.error("Could not initialize APIProxyProbe. Details - " + e.getMessage());
				// Anything else escaping the body, such as route loading or JSON parsing errors,
				// is rethrown as UnknownException.
				throw new UnknownException("Could not initialize APIProxyProbe", e);
			}
		} else {
			return;
		}
	}


	/**
	 * Retrieve a credential by its id
	 */
	private Credential getCredentialsById(String credentialId) {
		// Returns null for a null id; probe() calls this only with non-nil ids.
		if (credentialId == null) {
			return null;
		}
		return CredentialsProviderFactory.getCredentialsProvider().getCredentialByID(credentialId);
	}

	/**
	 * Get Proxy Information
	 */
	private Map<String, String> fetchProxyInfo()
	{
		// Stays empty when the proxy is off or no host is set, and in that case probe() adds no
		// proxy header.
		Map<String, String> proxyInfo = new HashMap<>();

		Instance instance = Instances.get().getPrimaryInstance();
		boolean useProxy = false;
		// The instance proxy property wins over the general proxy property; if neither is defined,
		// no proxy is used.
		if(Config.get().isPropertyDefined(MIDConfigParameter.MID_INSTANCE_USE_PROXY)) {
			useProxy = Config.get().getBooleanProperty(MIDConfigParameter.MID_INSTANCE_USE_PROXY, false);
		} else if (Config.get().isPropertyDefined(MIDConfigParameter.MID_PROXY_USE_PROXY)) {
			useProxy = Config.get().getBooleanProperty(MIDConfigParameter.MID_PROXY_USE_PROXY, false);
		}
		if (useProxy) {
			if(StringUtil.notNil(instance.getProxyHost())) {
				proxyInfo.put("capi.proxyHost", instance.getProxyHost());
				if (instance.getProxyPort() > 0) {
					proxyInfo.put("capi.proxyPort", String.valueOf(instance.getProxyPort()));
				}
				if(StringUtil.notNil(instance.getProxyUserName())) {
					String userName = instance.getProxyUserName();
					int domainIndex = instance.getProxyUserName().indexOf("\\");
					if (domainIndex >= 0) {
						String domainName = userName.substring(0,domainIndex);
						userName = instance.getProxyUserName().substring(domainIndex+1);
						proxyInfo.put("capi.proxyDomainName", domainName);
					}
					proxyInfo.put("capi.proxyUserName", userName);
				}
				if(StringUtil.notNil(instance.getProxyPassword())) {
					proxyInfo.put("capi.proxyPassword", instance.getProxyPassword());
				}

				// Defaults to http unless mid.capi.proxy_protocol is set to a non-blank value.
				String proxyProtocol = "http";
				if (StringUtils.isNotBlank(Config.get().getProperty("mid.capi.proxy_protocol"))) {
					proxyProtocol = Config.get().getProperty("mid.capi.proxy_protocol");
				}
				proxyInfo.put("capi.proxyProtocol", proxyProtocol);

				// Passed through unchanged, and only when the property is non-blank.
				String useProxyForSSH = Config.get().getProperty("mid.capi.skip_proxy_for_ssh");
				if (StringUtils.isNotBlank(useProxyForSSH)) {
					proxyInfo.put("capi.skipProxyForSSH", useProxyForSSH);
				}

				if (fLogger.isInfoEnabled()) {
					Map<String, Object> proxyLogInfo = new HashMap<>(proxyInfo);
					fLogger.info("Located proxy configuration - " + LogFilterUtil.filterForLogging(proxyLogInfo));
				}
			}
		}
		return proxyInfo;
	}

	/**
	 * A start failure is only logged; the context is still returned, and probe() goes on using it.
	 */
	private static CamelContext initializeCamelContext() {
		CamelContext camelContext = new DefaultCamelContext();
		camelContext.setTracing(false);
		camelContext.setUseMDCLogging(true);
		camelContext.setUseBreadcrumb(true);
		try {
			camelContext.start();
		} catch (Exception e) {
			// fLogger is declared after camelContext, so it is still null while this static
			// initializer runs.
			if (fLogger != null) {
				fLogger.error("Error starting camel context");
			}
		}
		return camelContext;
	}

	/**
	 * resolverParams like "a=1,b=2" becomes a map exposed to the script as parameters; Guava
	 * rejects entries without "=" and duplicate keys with IllegalArgumentException. An evaluation
	 * error is logged, but any non-null response is still returned through String.valueOf; a null
	 * response gives "".
	 */
	private String resolveExpression(String resolverName, String resolverParams)
	{
		String resolvedValue = "";
		Map<String, String> resolverParameters = Splitter.on(",").trimResults().omitEmptyStrings().withKeyValueSeparator("=").split(resolverParams);
		String script = new MIDScriptIncludes().getScriptInclude(resolverName);
		MIDScript midScript = new MIDScript(MIDScriptType.AD_HOC, resolverName, script);
		midScript.setGlobal(IAPIProxyProbeConstants.PARAMETERS, resolverParameters);
		Object response = midScript.evaluate();
		if (midScript.isEvaluateError())
		{
			fLogger.error("Error resolving expression : " + midScript.getLogMessage());
		}
		if (response != null) {
			resolvedValue = String.valueOf(response);
		}
		return resolvedValue;
	}

	/**
	 * Writes a single output chunk marked 1 of 1, holding the base64 of the UTF-8 bytes; the error
	 * parameters are set only when non-blank.
	 */
	private void sendResult(String apiResult, String errorMessage, String errorDetail) {
		if (StringUtils.isNotBlank(errorMessage)) {
			setParameter(IAPIProxyProbeConstants.ROUTE_ERROR, errorMessage);
		}
		if (StringUtils.isNotBlank(errorDetail)) {
			setParameter(IAPIProxyProbeConstants.ERROR_DETAIL, errorDetail);
		}
		setParameter(IAPIProxyProbeConstants.CHUNK_NUMBER, "1");
		setParameter(IAPIProxyProbeConstants.TOTAL_CHUNKS, "1");
		createOutputResult(StringUtil.base64Encode(apiResult.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * An error goes out as an empty result carrying the error parameters.
	 */
	private void sendError(String errorMessage, String errorDetail) {
		sendResult("", errorMessage, errorDetail);
	}

	/**
	 * The caller passes a List, possibly a Rhino NativeArray, and the cast relies on this; an
	 * empty list is sent as a single "[]" result.
	 */
	private void chunkResults(Object apiResult) {
		if (apiResult == null) {
			return;
		} else if (((List) apiResult).size() > 0) {
			// The chunk size comes from CAPI_CHUNK_SIZE, default 200; e.g. 450 items give pages of
			// 200, 200 and 50, and totalChunks is "3".
			int chunkSize = Config.get().getIntProperty(MIDConfigParameter.CAPI_CHUNK_SIZE, 200);
			List chunkedResults = null;
			// A NativeArray is copied to an array and sliced with copyOfRange instead of being
			// passed to Lists.partition.
			if (apiResult instanceof NativeArray) {
				chunkedResults = new ArrayList<>();
				Object resultArray[] = ((NativeArray) apiResult).toArray();
				int totalResults = resultArray.length;
				for (int i = 0; i < totalResults; i+=chunkSize) {
					List chunkedList = Arrays.asList(Arrays.copyOfRange(resultArray, i, Math.min(totalResults, i + chunkSize)));
					chunkedResults.add(chunkedList);
				}
			} else {
				chunkedResults = Lists.partition((List) apiResult, chunkSize);
			}

			int chunkCounter = 0;
			String totalChunks = String.valueOf(chunkedResults.size());
			// Read once before the loop because each page overwrites NAME with "<base> - MultiPage
			// n of total".
			String baseName = getParameter(IAPIProxyProbeConstants.NAME);
			for (Object chunkedResult : chunkedResults) {
				chunkCounter++;

				/** Convert chunk to json **/
				String jsonChunk = "";
				try {
					jsonChunk = new ObjectMapper().writeValueAsString(chunkedResult);
				} catch (Exception ioe) {
					fLogger.warn("Could not json'ize chunked result. Error Details - %s", ioe);
					throw new IllegalStateException("Could not json'ize chunked result", ioe);
				}

				// Each page sets its output and paging parameters and is published by its own
				// queue() call; cancelResponse() follows once the last page is queued.
				createOutputResult(StringUtil.base64Encode(jsonChunk.getBytes(StandardCharsets.UTF_8)));
				setParameter(IAPIProxyProbeConstants.CHUNK_NUMBER, String.valueOf(chunkCounter));
				setParameter(IAPIProxyProbeConstants.TOTAL_CHUNKS, totalChunks);
				setParameter("payload_page", String.valueOf(chunkCounter));
				setParameter("payload_pages", totalChunks);
				setParameter("payload_paged", "true");
				setParameter(IAPIProxyProbeConstants.NAME, String.format("%s - MultiPage %d of %s", baseName, chunkCounter, totalChunks));
				// repeat_interval is set to the page number, counting from 1.
				setParameter("repeat_interval", String.valueOf(chunkCounter));

				queue();
			}
			cancelResponse();
		} else {
			sendResult("[]", "", "");
		}
	}
}
