/*
 * One instance is bound to a single service, region, endpoint and credential set. Each public list
 * or describe method builds a GET request with its Action, Version and parameters through
 * newRequest, then hands it to send. send signs the request, rebuilds the query URL from the
 * signed parameters, copies the signed headers onto an Apache HttpGet and runs it on a fresh
 * client from buildClient, which applies any proxy set through setProxyInfo. A non-200 answer
 * becomes an exception carrying the parsed AWS error code and message, while a 200 answer is
 * converted from XML by toJson.
 */
package com.draritra.cmp.connector.util;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.util.SdkHttpUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the AWS Query API of one service directly: each request is signed with Signature Version
 * 4 and sent to the Endpoint when one is given, else to the service's regional AWS endpoint. The
 * XML answer is handed back as JSON in the response's own shape, with every list as a JSON array
 * (for example DescribeLoadBalancersResponse.DescribeLoadBalancersResult.LoadBalancerDescriptions).
 * An error answer, such as an unknown load balancer name, throws AWSRestAPIException.
 */
public class AWSRestUtil {

  private static final Logger fLogger = LoggerFactory.getLogger(AWSRestUtil.class);

  /**
   * Query API versions sent as the Version parameter: classic load balancer calls use the first,
   * application (v2) calls use the second.
   */
  private static final String CLASSIC_ELB_VERSION = "2012-06-01";
  private static final String APPLICATION_ELB_VERSION = "2015-12-01";

  private final String fService;
  private final String fRegion;
  private final String fEndpoint;
  private final AWSCredentials fCredentials;
  /**
   * Not final and null by default, meaning a direct connection; it is read afresh by each
   * buildClient call.
   */
  private Map<String, String> fProxyInfo;

  public AWSRestUtil(String service, String identity, String credentials, String location, String endpoint,
                     String sessionToken) {
    fService = service;
    // A blank location falls back to us-east-1, and the signer uses this same value, so the
    // default endpoint and the signature agree.
    fRegion = StringUtils.isNotBlank(location) ? location : "us-east-1";
    fEndpoint = StringUtils.isNotBlank(endpoint) ? endpoint : "https://" + service + "." + fRegion + ".amazonaws.com";
    // A non-blank session token selects session credentials, which the signer sends as an extra
    // security-token header; otherwise only the key id and secret are used.
    fCredentials = StringUtils.isNotBlank(sessionToken) ? new BasicSessionCredentials(identity, credentials, sessionToken)
        : new BasicAWSCredentials(identity, credentials);
  }

  /**
   * Keys capi.proxyHost, capi.proxyPort, capi.proxyProtocol, capi.proxyUserName,
   * capi.proxyPassword and capi.proxyDomainName, as the probe hands them on.
   */
  public void setProxyInfo(Map<String, String> proxyInfo) {
    // Stored by reference and read on every request, so changes to the map affect the next call;
    // set it before the call that should go through the proxy.
    fProxyInfo = proxyInfo;
  }

  /**
   * Classic DescribeLoadBalancers, of one load balancer when a name is given, else of all.
   */
  public String listClassicLoadBalancers(String loadBalancerName) {
    DefaultRequest<Void> request = newRequest("DescribeLoadBalancers", CLASSIC_ELB_VERSION);
    if (StringUtils.isNotBlank(loadBalancerName)) {
      // The classic API names load balancers as LoadBalancerNames.member.N; only index 1 is sent,
      // so at most one name is filtered on.
      request.addParameter("LoadBalancerNames.member.1", loadBalancerName);
    }
    return send(request);
  }

  /**
   * Application (v2) DescribeLoadBalancers, of one load balancer when a name is given, else of all.
   */
  public String listApplicationLoadBalancers(String loadBalancerName) {
    DefaultRequest<Void> request = newRequest("DescribeLoadBalancers", APPLICATION_ELB_VERSION);
    if (StringUtils.isNotBlank(loadBalancerName)) {
      // The v2 API uses Names.member.N instead; a blank name sends no filter and the answer lists
      // all load balancers.
      request.addParameter("Names.member.1", loadBalancerName);
    }
    return send(request);
  }

  /**
   * Listeners of one application load balancer, selected by its ARN rather than its name, under
   * the v2 API version.
   */
  public String listAppLBListeners(String loadBalancerArn) {
    DefaultRequest<Void> request = newRequest("DescribeListeners", APPLICATION_ELB_VERSION);
    request.addParameter("LoadBalancerArn", loadBalancerArn);
    return send(request);
  }

  /**
   * Attributes of one classic load balancer, selected by name, under the classic API version.
   */
  public String describeLoadBalancerAttributes(String loadBalancerName) {
    DefaultRequest<Void> request = newRequest("DescribeLoadBalancerAttributes", CLASSIC_ELB_VERSION);
    request.addParameter("LoadBalancerName", loadBalancerName);
    return send(request);
  }

  private DefaultRequest<Void> newRequest(String action, String version) {
    DefaultRequest<Void> request = new DefaultRequest<>(fService);
    // GET with every parameter in the query string; send relies on this when it rebuilds the URL
    // from the parameter map.
    request.setHttpMethod(HttpMethodName.GET);
    request.setEndpoint(URI.create(fEndpoint));
    // The Query API answers at the root path; the signer signs this path and send appends "/?" to
    // the endpoint, so the two must stay the same.
    request.setResourcePath("/");
    request.addParameter("Action", action);
    request.addParameter("Version", version);
    return request;
  }

  private String send(DefaultRequest<Void> request) {
    AWS4Signer signer = new AWS4Signer();
    signer.setServiceName(fService);
    signer.setRegionName(fRegion);
    // Signing adds the date and Authorization headers to the request, so it has to run before the
    // URL and headers are copied below.
    signer.sign(request, fCredentials);

    String url = StringUtils.removeEnd(fEndpoint, "/") + "/?" + SdkHttpUtils.encodeParameters(request);
    HttpGet get = new HttpGet(url);
    // Copies every header the signer set; without them the service rejects the request as
    // unsigned.
    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
      get.setHeader(header.getKey(), header.getValue());
    }
    // Action is read back only to label the log line and exception messages.
    String action = request.getParameters().get("Action").get(0);
    // A new client per call, closed by try-with-resources, so no connection pool is kept and proxy
    // changes take effect on the next call; an exception from buildClient is caught below as well.
    try (CloseableHttpClient client = buildClient()) {
      HttpResponse response = client.execute(get);
      // The body is read before the status check so the error path can log and parse it.
      String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      // Any status other than 200, including other 2xx codes, counts as failure.
      if (response.getStatusLine().getStatusCode() != 200) {
        fLogger.error("AWS " + action + " failed with HTTP " + response.getStatusLine().getStatusCode() + ": " + body);
        throw new AWSRestAPIException("AWS " + action + " failed: " + errorMessage(body));
      }
      return toJson(XML.toJSONObject(body)).toString();
    } catch (AWSRestAPIException e) {
      // Rethrown unchanged so the general catch below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      // Network, read and XML-to-JSON failures are wrapped with the action and endpoint for
      // context, keeping the cause.
      throw new AWSRestAPIException("AWS " + action + " request to '" + fEndpoint + "' failed: " + e.getMessage(), e);
    }
  }

  private CloseableHttpClient buildClient() {
    HttpClientBuilder builder = HttpClientBuilder.create();
    // A proxy is used only when a map is set and capi.proxyHost is non-blank; otherwise the client
    // connects directly.
    if (fProxyInfo != null && StringUtils.isNotBlank(fProxyInfo.get("capi.proxyHost"))) {
      // A blank port becomes -1, which HttpHost reads as the scheme's default port; non-numeric
      // text throws NumberFormatException, which send wraps.
      int port = Integer.parseInt(StringUtils.defaultIfBlank(fProxyInfo.get("capi.proxyPort"), "-1"));
      String protocol = StringUtils.defaultIfBlank(fProxyInfo.get("capi.proxyProtocol"), "http");
      builder.setProxy(new HttpHost(fProxyInfo.get("capi.proxyHost"), port, protocol));
      String userName = fProxyInfo.get("capi.proxyUserName");
      // Proxy authentication is set up only for a non-blank user name; a blank domain picks plain
      // user/password credentials, a non-blank one NTLM credentials with that domain.
      if (StringUtils.isNotBlank(userName)) {
        String password = fProxyInfo.get("capi.proxyPassword");
        String domain = fProxyInfo.get("capi.proxyDomainName");
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The scope restricts the credentials to the proxy host, and to its port unless that is
        // -1, which AuthScope treats as any port.
        credentialsProvider.setCredentials(new AuthScope(fProxyInfo.get("capi.proxyHost"), port),
            StringUtils.isNotBlank(domain) ? new NTCredentials(userName, password, null, domain)
                : new UsernamePasswordCredentials(userName, password));
        builder.setDefaultCredentialsProvider(credentialsProvider);
      }
    }
    return builder.build();
  }

  /**
   * Pulls Code and Message out of ErrorResponse/Error, so Code LoadBalancerNotFound with message M
   * gives "LoadBalancerNotFound - M"; a missing part is left empty, and a body not shaped that way
   * is returned raw.
   */
  private static String errorMessage(String body) {
    try {
      JSONObject error = XML.toJSONObject(body).getJSONObject("ErrorResponse").getJSONObject("Error");
      return error.optString("Code") + " - " + error.optString("Message");
    } catch (Exception e) {
      return body;
    }
  }

  /**
   * The Query API writes a list as an element of member elements, and an empty list as an empty
   * element; both become JSON arrays.
   */
  private static Object toJson(Object value) {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      // A one-key object keyed member is a list wrapper: two member elements parse to
      // {member:[A,B]} and a single one to {member:A}, which is put into a one-item array so both
      // shapes become arrays.
      if (object.length() == 1 && object.has("member")) {
        Object members = object.get("member");
        // Recursing on the array converts any wrappers nested inside each member as well.
        return toJson(members instanceof JSONArray ? members : new JSONArray().put(members));
      }
      JSONObject result = new JSONObject();
      for (String key : object.keySet()) {
        // Other objects are copied key by key with each value converted, so wrappers are found at
        // any depth.
        result.put(key, toJson(object.get(key)));
      }
      return result;
    }
    if (value instanceof JSONArray) {
      JSONArray result = new JSONArray();
      for (Object element : (JSONArray) value) {
        result.put(toJson(element));
      }
      return result;
    }
    // XML.toJSONObject turns an empty element such as <Listeners/> into "", read here as an empty
    // list; any empty text element, list or not, comes out as [].
    if ("".equals(value)) {
      return new JSONArray();
    }
    // Numbers, booleans and non-empty strings pass through unchanged; XML.toJSONObject by default
    // turns numeric-looking text into numbers, so such values reach here as numbers.
    return value;
  }
}
