/*
 * Sends HTTP requests to external systems and hands back their responses as strings or nested
 * maps. The package-private static helpers use HttpURLConnection. They read the body from the
 * input stream or the error stream, and they throw RuntimeException when the status is not
 * accepted. The public instance methods use Apache HttpClient for GET, PUT and POST. They take
 * extra headers as a JSON object string and a query string as "k=v&k=v", then pass the response to
 * getResponse, which builds a status/body/headers map. postMultipart uses the older
 * commons-httpclient API and returns only the status code.
 */
package com.draritra.cmp.connector.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtil {

  private static final transient Logger  log           = LoggerFactory.getLogger(RestUtil.class);
  /**
   * Used as a set: every value is true and only containsKey is read. It holds 200, 201, 202 and
   * 204, so a status such as 206 or 302 counts as a failure in makeRequest and in getResponse.
   */
  private static Map<Integer, Boolean> successCodes = new HashMap<>();
  static {
    successCodes.put(HttpURLConnection.HTTP_OK, true);
    successCodes.put(HttpURLConnection.HTTP_CREATED, true);
    successCodes.put(HttpURLConnection.HTTP_ACCEPTED, true);
    successCodes.put(HttpURLConnection.HTTP_NO_CONTENT, true);
  }
  /**
   * Uses only the success set. Passing no allowed codes is the same as passing an empty array.
   */
  static String makePostRequest(String stringUrl, String body, Map<String, String> headers, String requestContentType) {
    return makeRequest(stringUrl, body, headers, requestContentType, "POST");
  }

  /**
   * allowedResponseCodes holds status codes as strings. For example, {"409"} makes a 409 response
   * count as success, and its body is then read as a success body.
   */
  static String makePostRequest(String stringUrl, String body, Map<String, String> headers, String requestContentType, String[] allowedResponseCodes) {
    return makeRequest(stringUrl, body, headers, requestContentType, "POST", allowedResponseCodes);
  }

  static String makePutRequest(String stringUrl, String body, Map<String, String> headers, String requestContentType) {
    return makeRequest(stringUrl, body, headers, requestContentType, "PUT");
  }

  /**
   * Returns the status code as text, for example "204", without reading any body and without
   * checking it against successCodes. A null headers map fails while iterating. Every failure
   * other than a malformed URL is logged and wrapped.
   */
  static String makeDeleteRequest(String stringUrl, Map<String, String> headers, String requestContentType) {
      try {
          URL url = new URL(stringUrl);
          HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
          httpCon.setDoOutput(true);
          // Content-Type is set before the caller's headers, so a "Content-Type" entry in headers
          // replaces it. makeRequest sets it after and so does the opposite.
          httpCon.setRequestProperty("Content-Type", requestContentType);
          httpCon.setRequestMethod("DELETE");
          for (String header : headers.keySet()) {
              httpCon.setRequestProperty(header, headers.get(header));
          }
          // getResponseCode sends the request and waits for the reply; nothing goes over the wire
          // before this call.
          int responseCode = httpCon.getResponseCode();
          httpCon.disconnect();
          return String.valueOf(responseCode);

      } catch (MalformedURLException e) {
          throw new RuntimeException("Malformed URL : " + stringUrl, e);
      } catch (Exception e) {
          log.error("Unexpected exception when trying to get  :" + stringUrl, e);
          throw new RuntimeException("Unexpected exception when trying to get  :" + stringUrl, e);
      }
  }

  /**
   * Opens the connection, applies the method and headers, and writes the body if there is one. It
   * then classifies the status: success if the status is in successCodes or matches one of
   * allowedResponseCodes. A success returns the body text. A failure reads the error stream into
   * the exception message.
   */
  private static String makeRequest(String stringUrl, String body, Map<String, String> headers, String requestContentType, String method, String[] allowedResponseCodes) {

    try {
        if (log.isDebugEnabled())
          log.debug("URL : {}", stringUrl);

        URL url = new URL(stringUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);

        conn.setRequestMethod(method);

        for (String header : headers.keySet()) {
          conn.setRequestProperty(header, headers.get(header));
        }
        // Set after the loop, so it always wins over a Content-Type supplied in headers.
        conn.setRequestProperty("Content-Type", requestContentType);

        // A null, empty or whitespace-only body is not written, so a POST or PUT can go out with
        // no payload.
        if (StringUtils.isNotBlank(body)) {

          OutputStream os = conn.getOutputStream();
          // The body is encoded as UTF-8 whatever charset requestContentType names.
          os.write(body.getBytes("utf-8"));
          os.flush();
        }

        int fetchedResponseCode = conn.getResponseCode();
        boolean isSuccessResponse = successCodes.containsKey(fetchedResponseCode);
        // The comparison is textual. A status of 404 matches only the entry "404", so an entry
        // such as " 404" does not match.
        if (allowedResponseCodes != null && allowedResponseCodes.length != 0) {
          boolean contains = ArrayUtils.contains(allowedResponseCodes, String.valueOf(fetchedResponseCode));
          isSuccessResponse = isSuccessResponse || contains;
        }

        if (isSuccessResponse == false) {
          log.error("The http request with url :" + stringUrl + " errored out with error code :" + fetchedResponseCode);
          StringBuffer outputBuffer = extractFailureResponse(conn);
          log.error("The error response from the external system is :" + outputBuffer);
          try {
            conn.disconnect();
          } catch (Exception disconnectException) {
          }
          // This exception is caught by the generic catch below and wrapped once more. The caller
          // therefore sees "Unexpected exception when trying to execute : ..." with this message
          // inside its Error Details.
          throw new RuntimeException("Failed : HTTP error code : '" + fetchedResponseCode + "'. Error Details - " + outputBuffer);
        }
        StringBuffer outputBuffer = extractSuccessResponse(conn);
        conn.disconnect();
        return outputBuffer.toString();

    } catch (MalformedURLException e) {
        // Only the message of the cause is kept. The original exception is not attached as a cause
        // here or in the catch below.
        throw new RuntimeException("Malformed URL : " + stringUrl + ". Error Details -" + e.getMessage());
    } catch (Exception e) {
        log.error("Unexpected exception when trying to execute : '{}'. Error Details - {}", stringUrl, e.getMessage());
        throw new RuntimeException("Unexpected exception when trying to execute : '" + stringUrl + "'. Error Details - " + e.getMessage());
    }

  }

  /**
   * Passes an empty array, so only successCodes decides success.
   */
  private static String makeRequest(String stringUrl, String body, Map<String, String> headers, String requestContentType, String method) {
      return makeRequest(stringUrl, body, headers, requestContentType, method, new String[0]);
  }

  /**
   * 
   * When the response is successful by default from the huge rest api implementations,
   * the response will be gets returned in the inputstream. We have to explicitly call
   * the function getInputStream for the connection to give us the appropriate information. 
   * This implementation is added to make the code more clearer rather than a single function evaluating
   * the stream for both success and failure.
   */
  private static StringBuffer extractSuccessResponse(HttpURLConnection conn) throws IOException {
    return basicExtractResponse(conn, false);
  }

  /**
   * 
   * When we have error code as response of the rest api, apart from having the error code 
   * something like a response body also gets returned. We have to explicitly call the function 
   * getErrorStream for the connection to give us back the error response. This function is
   * made for the same purpose.
   */
  private static StringBuffer extractFailureResponse(HttpURLConnection conn) throws IOException {
    return basicExtractResponse(conn, true);
  }
  /**
   * For errors it reads getErrorStream, or the fixed text "Error stream is empty." when there is
   * none. For success it reads the input stream. A 204 gives an empty string, because that status
   * carries no body.
   */
  private static StringBuffer basicExtractResponse(HttpURLConnection conn, boolean errorCase) throws IOException {
    BufferedReader br;
    if (errorCase) {
      if (conn.getErrorStream() != null) {
        br = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
      }
      else {
        br = new BufferedReader(new StringReader("Error stream is empty."));
      }
    }
    else {
      int fetchedResponseCode = conn.getResponseCode();
      if(HttpURLConnection.HTTP_NO_CONTENT == fetchedResponseCode ) {
        br = new BufferedReader(new StringReader(""));
      } else {
        br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
      }
    }

    StringBuffer outputBuffer = new StringBuffer(256);
    // The lines are rejoined with "\n", whatever terminators they had. The reader uses the
    // platform default charset.
    outputBuffer.append(String.join("\n", IOUtils.readLines(br)));
    return outputBuffer;
  }


  /**
   * Unlike makeRequest, only 200 counts as success here. For example, a 204 or 201 reply is
   * treated as a failure and its error stream is read.
   */
  static String makeGetRequest(String stringUrl, Map<String, String> headers, String requestContentType) {
    try {
      if (log.isDebugEnabled())
        log.debug("GET URL : {}", stringUrl);

      URL url = new URL(stringUrl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      conn.setRequestMethod("GET");

      for (String header : headers.keySet()) {
        conn.setRequestProperty(header, headers.get(header));
      }
      // requestContentType is sent as the Accept header, not as Content-Type. It is set after the
      // caller's headers, so it replaces any Accept entry there.
      conn.setRequestProperty("Accept", requestContentType);

      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        log.error("The http request with url :" + stringUrl + " errored out.");
        StringBuffer outputBuffer = extractFailureResponse(conn);
        log.error("The error response from the external system is :" + outputBuffer);
        // The code is read again for the exception message. HttpURLConnection keeps the first
        // response, so this makes no new request.
        int responseCode = conn.getResponseCode();
        try {
          conn.disconnect();
        } catch (Exception disconnectException) {
          //just a safety mechanism to avoid an exception while disconnecting from the server                                             
        }
        // Only IOException is caught below, so this RuntimeException reaches the caller unwrapped.
        throw new RuntimeException("Failed : HTTP error code : '" + responseCode + "'. Error Details - " + outputBuffer);
      }

      StringBuffer outputBuffer = extractSuccessResponse(conn);
      conn.disconnect();
      return outputBuffer.toString();

    } catch (MalformedURLException e) {
      log.error("Malformed URL : :" + stringUrl, e);
      throw new RuntimeException("Malformed URL : " + stringUrl, e);

    } catch (IOException e) {
      log.error("Unexpected exception when trying to get  :" + stringUrl, e);
      throw new RuntimeException("Unexpected exception when trying to get  :" + stringUrl, e);
    }
  }
  

  
  /**
   * Builds a GET with optional preemptive basic authentication, query parameters and JSON-supplied
   * headers, then executes it. The result is getResponse's map with one more top-level entry,
   * "headers", that holds the response headers serialized as a JSON string.
   */
  public  Map<String, Object> get (String url, String identity, String credentials, boolean isAuthenticationRequired, String header, String queryString) throws Exception {
	    DefaultHttpClient client = new DefaultHttpClient();
	    List<NameValuePair> nameValuePairs = new ArrayList<>();
	    ObjectMapper mapper = new ObjectMapper();
	    HttpGet get = new HttpGet(url);
	    BasicHttpContext context = new BasicHttpContext();
	    
        // Credentials apply to any host and realm. The BasicScheme stored under "preemptive-auth"
        // in the context, and the interceptor placed first in the chain, both only take effect
        // because this same context is passed to execute.
        if(isAuthenticationRequired){
	    
	        client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(identity, credentials));
	    
	        BasicScheme basicAuth = new BasicScheme();
	        context.setAttribute("preemptive-auth", basicAuth);
	    
	        client.addRequestInterceptor(new PreemptiveAuth(), 0);
	       
        }
        
    if (org.apache.commons.lang.StringUtils.isNotBlank(queryString)) {

      // Example: "b=2&a=x y" becomes pairs a and b, which are encoded as "a=x+y&b=2" or
      // "b=2&a=x+y". The pairs come from a HashMap, so their order is not fixed. A value that
      // already contains an encoded "%20" is encoded again.
      String[] params = queryString.split("&");
      Map<String, String> map = getMap(params);

      for (String s : map.keySet()) {
        nameValuePairs.add(new BasicNameValuePair(s, map.get(s)));

      }
      String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

      // The request object is replaced here, so headers must be added after this block; headers on
      // the earlier object would be lost.
      get = new HttpGet(url + "?" + paramString);
    }

    
    if (org.apache.commons.lang.StringUtils.isNotBlank(header)) {

      // header must be a JSON object. A value that is not a string fails when it is used as a
      // String below.
      Map<String, String> map = mapper.readValue(header, Map.class);

      for (String key : map.keySet()) {
        // A "Set-Cookie" key, in any case, is sent as a Cookie request header. Every other key is
        // sent under its own name.
        if ("Set-Cookie".equalsIgnoreCase(key)) get.addHeader("Cookie", map.get(key));
        else get.addHeader(key, map.get(key));

      }
    }
      HttpResponse response;
      Map<String, Object> responseMap;
      try {
        // getResponse reads the whole entity before the client is closed in finally, so the
        // response headers can still be read afterward.
        response = client.execute(get, context);
        responseMap = getResponse(response);
      } finally {
        client.close();
      }
      
      Header[] allHeaders = response.getAllHeaders();
      
      // If a header name repeats, only its last value is kept.
      Map<String, String> responseHeaders = new HashMap<String, String>();
      
      for(Header header1: allHeaders) {
    	  responseHeaders.put(header1.getName(),  header1.getValue());

      }
      
      ObjectMapper objectMapper = new ObjectMapper();
      StringWriter stringWriter = new StringWriter();
      objectMapper.writeValue(stringWriter, responseHeaders);
      
      responseMap.put("headers", stringWriter.toString());
      return responseMap;
  }
  
  /**
   * Does the same work as get but without authentication: identity, credentials and
   * isAuthenticationRequired are not read. It chooses a TLS client or a default client from the
   * URL scheme, and it strips double quotes from header values.
   */
  public  Map<String, Object> getCall (String url, String identity, String credentials, boolean isAuthenticationRequired, String header, String queryString) throws Exception {
	    List<NameValuePair> nameValuePairs = new ArrayList<>();
	    ObjectMapper mapper = new ObjectMapper();
	    HttpGet get = new HttpGet(url);
	    HttpResponse response = null;
	    
	    BasicHttpContext context = new BasicHttpContext();
	    URL aURL = new URL(url);
	    CloseableHttpClient httpClient;
	    HttpHost targetHost;
	    if (StringUtils.equalsIgnoreCase(aURL.getProtocol(), "https")) {
	    	httpClient = initializeSecureConnection();
	    	// getPort returns -1 when the URL names no port, and that -1 is passed on to HttpHost
	    	// as it is.
	    	targetHost = new HttpHost(aURL.getHost(), aURL.getPort(), "https");
	    } else {
	    	httpClient = HttpClients.createDefault();
	    	targetHost = new HttpHost(aURL.getHost(), aURL.getPort(), "http");
	    }
	    	
    if (StringUtils.isNotBlank(queryString)) {

      // The query string's "&" segments are split here under the name headers; they become query
      // parameters, not request headers.
      String[] headers = queryString.split("&");
      Map<String, String> map = getMap(headers);

      for (String s : map.keySet()) {
        String value = map.get(s);

        nameValuePairs.add(new BasicNameValuePair(s, value));

      }
      String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

      get = new HttpGet(url + "?" + paramString);
    }

    
    if (StringUtils.isNotBlank(header)) {


        Map<String, String> map = mapper.readValue(header, Map.class);

        for (String key : map.keySet()) {
          if ("Set-Cookie".equalsIgnoreCase(key)) get.addHeader("Cookie", map.get(key));
          else{
        	  String value =  map.get(key);
              // Example: a value of "\"abc\"" becomes " abc " and then "abc". Quotes in the middle
              // of a value become spaces that trim does not remove.
              String finalValue = StringUtils.trim(value.replaceAll("\"", " "));
        	  get.addHeader(key,finalValue);
          }

        }

    }
    
     
    
    Map<String, String> responseHeaders = new HashMap<String, String>();
    Map<String, Object> responseMap = new HashMap<>();
    try {
    try {
        response = httpClient.execute(targetHost, get, context);
        
      } catch (Exception e) {
        log.error("Unexpected exception when trying to get  :" + url, e);
        throw new RuntimeException("Unexpected exception when trying to get  :" + url, e);
      }
      

      responseMap = getResponse(response);
      
      Header[] allHeaders = response.getAllHeaders();
      
      for(Header header1: allHeaders) {
    	  responseHeaders.put(header1.getName(),  header1.getValue());

      }
    } finally {
      httpClient.close();
    }
      ObjectMapper objectMapper = new ObjectMapper();
      StringWriter stringWriter = new StringWriter();
      objectMapper.writeValue(stringWriter, responseHeaders);
      
      // This top-level "headers" entry is a JSON string, while restResponse.headers inside the map
      // holds the same headers as a map.
      responseMap.put("headers", stringWriter.toString());
      return responseMap;
  }

  
	/**
	 * Always throws on a status outside successCodes.
	 */
	private Map<String, Object> getResponse(HttpResponse response) throws IOException {
		return getResponse(response, true);
	}

  
  /**
   * The whole body is read before the status is checked, so an error body can be logged. The
   * result has the shape {"restResponse": {"Status": "200", "Body": text, "headers": map}}. With
   * throwError true, any status that is not a key of successCodes raises a RuntimeException after
   * the entity is consumed.
   */
  private Map<String, Object> getResponse(HttpResponse response, boolean throwError) throws IOException {
	  
	  Map<String, Object> responseMap = new HashMap<>();
	  Map<String, Object> restResponse = new HashMap<>();
	  StringBuffer outputBuffer = new StringBuffer();
	  HttpEntity entity = response.getEntity();
	  if (entity != null) {
		  InputStream instream = entity.getContent();
		  try {
			  BufferedReader br = new BufferedReader(
					  new InputStreamReader((instream)));
			  outputBuffer.append(String.join("\n", IOUtils.readLines(br)));
			  
		  } finally {
			  instream.close();
		  }
		  

	  }

      if (!successCodes.containsKey(response.getStatusLine().getStatusCode()) && throwError) {
          log.error("The http request errored out." + response.getStatusLine().getReasonPhrase());
          log.error("The error response from the external system is :" + outputBuffer);
          
          throw new RuntimeException("Failed : HTTP error code :" + response.getStatusLine().getStatusCode() + " message " + response.getStatusLine().getReasonPhrase());
      }
	  responseMap.put("Status", String.valueOf(response.getStatusLine().getStatusCode()));
	  responseMap.put("Body", outputBuffer.toString());
	  
	  Header[] allHeaders = response.getAllHeaders();
	  Map<String, String> headersMap = new HashMap<>();
	  
	  for(Header header: allHeaders) {
		  headersMap.put(header.getName(),  header.getValue());
	  }
	  responseMap.put("headers", headersMap);
	  
	  restResponse.put("restResponse", responseMap);
	  
	return restResponse;
	  
  }    


  /**
   * Sends a PUT with HTTP/1.1 and 15-second socket and connect timeouts, set through the legacy
   * parameter names. JSON and XML bodies are sent as UTF-8 with a matching Content-Type. A
   * text/plain body uses StringEntity's defaults. Any other content type, or a blank body, sends
   * no entity.
   */
  public Map<String,Object> put(String url, String identity, String credentials, String messageHeaders, String messageBody, boolean isAuthenticationRequired, String contentType) throws Exception {
	    
	    DefaultHttpClient client = new DefaultHttpClient();
	    BasicHttpContext context = new BasicHttpContext();
	    
	    HttpParams params = client.getParams();
	    params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	    params.setParameter("http.socket.timeout", 15000);
	    params.setParameter("http.connection.timeout", 15000);
	    HttpResponse response;
	    URI httpurl = URI.create(url);
	    HttpPut put = new HttpPut(httpurl);
	    List<NameValuePair> nameValuePairs = new ArrayList<>();
	    
	    if (org.apache.commons.lang.StringUtils.isNotBlank(messageBody)) {
	    	if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(contentType)) {
				
	    		put.setEntity(new StringEntity(messageBody, "UTF-8"));
	    		put.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
	    	} else if (ContentType.DEFAULT_TEXT.getMimeType().equalsIgnoreCase(contentType)) {
	    		put.setEntity(new StringEntity(messageBody));
	    	} else if (ContentType.APPLICATION_XML.getMimeType().equalsIgnoreCase(contentType)) {
				
	    		put.setEntity(new StringEntity(messageBody, "UTF-8"));
	    		put.addHeader("Content-Type", ContentType.APPLICATION_XML.getMimeType());
	    	}
	    }
	    
	    // Only a Set-Cookie entry is used, sent as Cookie; every other header in messageHeaders is
	    // ignored. setHeader replaces any Cookie set before.
	    if (org.apache.commons.lang.StringUtils.isNotBlank(messageHeaders)) {
			ObjectMapper  mapper = new ObjectMapper();
			Map<String, String> headersMap = mapper.readValue(messageHeaders, Map.class);
			for (String key: headersMap.keySet()) {
				if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("Set-Cookie", key)) {
					put.setHeader("Cookie", headersMap.get(key));
				}
			}
		}
	    
	    try {
	    // The context with the stored BasicScheme goes only with the authenticated call; the other
	    // branch executes without it.
	    if (isAuthenticationRequired) {
					 
	    	client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(identity, credentials));
	    	context.setAttribute("preemptive-auth", new BasicScheme());
	    	client.addRequestInterceptor(new PreemptiveAuth(), 0);
	    	response = (HttpResponse) client.execute(put, context);
			
		} else {
						
			response = (HttpResponse) client.execute(put);
		}
	    
		return getResponse(response);
	    } finally {
	    	client.close();
	    }
  }
  
  
  /**
   * Like put, but a JSON body is parsed into a map and written out again, so it must be a JSON
   * object. For example, a body of "[1]" fails in readValue. Form-encoded and text bodies are sent
   * as given, with the caller's content type.
   */
  public Map<String,Object> post(String url, String identity, String credentials, String messageHeaders, String messageBody, boolean isAuthenticationRequired, String contentType) throws Exception {
    
    DefaultHttpClient client = new DefaultHttpClient();
    ObjectMapper mapper = new ObjectMapper();
    BasicHttpContext context = new BasicHttpContext();
    
	if(isAuthenticationRequired){
    
	    client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(identity, credentials));
    
	    BasicScheme basicAuth = new BasicScheme();
	    context.setAttribute("preemptive-auth", basicAuth);
    
	    client.addRequestInterceptor(new PreemptiveAuth(), 0);
       
    }
    
    HttpPost post = new HttpPost(url);
    List<NameValuePair> nameValuePairs = new ArrayList<>();
    
    if(org.apache.commons.lang.StringUtils.isNotBlank(messageBody)){
     
      if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(contentType)) {


          // Parsing and writing the body again removes its original whitespace, and the key order
          // can follow the parser's map rather than the input.
          Map<String, String> bodyMap = mapper.readValue(messageBody, Map.class);

          ObjectMapper objectMapper = new ObjectMapper();
          StringWriter stringWriter = new StringWriter();
         
          objectMapper.writeValue(stringWriter, bodyMap);
		 
          post.setEntity(new StringEntity(stringWriter.toString(), "UTF-8"));
          post.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
      } 
      else if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)){
         
          post.setEntity(new StringEntity(messageBody)); 
          post.addHeader("Content-Type", "application/x-www-form-urlencoded");  
       }
       else if ("text-plain".equalsIgnoreCase(contentType) || ContentType.DEFAULT_TEXT.getMimeType().equalsIgnoreCase(contentType)){
         
          post.setEntity(new StringEntity(messageBody)); 
          post.addHeader("Content-Type", contentType);  
       }         
      else if (ContentType.APPLICATION_XML.getMimeType().equalsIgnoreCase(contentType)) {
		 
          post.setEntity(new StringEntity(messageBody, "UTF-8"));
          post.addHeader("Content-Type", ContentType.APPLICATION_XML.getMimeType()); 
      }
    }      
	
    
    // As in put, only a Set-Cookie entry is sent, as Cookie, and the other entries are dropped.
    if (org.apache.commons.lang.StringUtils.isNotBlank(messageHeaders)) {
		
		Map<String, String> headersMap = mapper.readValue(messageHeaders, Map.class);
		for (String key: headersMap.keySet()) {
			if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("Set-Cookie", key)) {
				post.setHeader("Cookie", headersMap.get(key));
			}
		}
	}
    
	HttpResponse response;
	try {
	if (isAuthenticationRequired) {
		
		response = (HttpResponse) client.execute(post, context);
		
	} else {
					
		response = (HttpResponse) client.execute(post);
	}
    
	return getResponse(response);
	} finally {
		client.close();
	}
  }

  /**
   * Adds a query string to the POST, trimming each of its values. When contentType is blank it
   * falls back to JSON. Every messageHeaders entry is sent, with a Set-Cookie key turned into
   * Cookie and double quotes stripped from other values.
   */
  public Map<String,Object> post(String url, String identity, String credentials, String messageHeaders, String messageBody, boolean isAuthenticationRequired, String contentType, String queryString) throws Exception {
    
    DefaultHttpClient client = new DefaultHttpClient();
    ObjectMapper mapper = new ObjectMapper();
    BasicHttpContext context = new BasicHttpContext();
    
	if(isAuthenticationRequired){
    
	    client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(identity, credentials));
    
	    BasicScheme basicAuth = new BasicScheme();
	    context.setAttribute("preemptive-auth", basicAuth);
    
	    client.addRequestInterceptor(new PreemptiveAuth(), 0);
       
    }

    List<NameValuePair> nameValuePairsForQuery = new ArrayList<>();

    HttpPost post = new HttpPost(url);
    if (StringUtils.isNotBlank(queryString)) {

      String[] headers = queryString.split("&");
      Map<String, String> map = getMap(headers);

      for (String s : map.keySet()) {
        String value = map.get(s);

        nameValuePairsForQuery.add(new BasicNameValuePair(s, value.trim()));

      }
      String paramString = URLEncodedUtils.format(nameValuePairsForQuery, "utf-8");

      // The request is rebuilt with the query string before the body and headers are added, so
      // none of them are lost.
      post =  new HttpPost(url + "?" + paramString);
    }

    List<NameValuePair> nameValuePairs = new ArrayList<>();
    // Because of this fallback, a blank contentType with a body that is not a JSON object fails in
    // readValue.
    if (StringUtils.isBlank(contentType)) {
      contentType = ContentType.APPLICATION_JSON.getMimeType();
    }
    if(org.apache.commons.lang.StringUtils.isNotBlank(messageBody)){
     
      if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(contentType)) {


          Map<String, String> bodyMap = mapper.readValue(messageBody, Map.class);

          ObjectMapper objectMapper = new ObjectMapper();
          StringWriter stringWriter = new StringWriter();
         
          objectMapper.writeValue(stringWriter, bodyMap);
		 
          post.setEntity(new StringEntity(stringWriter.toString(), "UTF-8"));
          post.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
      }
      else if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)){
         
          post.setEntity(new StringEntity(messageBody)); 
          post.addHeader("Content-Type", "application/x-www-form-urlencoded");  
       }
       else if ("text-plain".equalsIgnoreCase(contentType) || ContentType.DEFAULT_TEXT.getMimeType().equalsIgnoreCase(contentType)){
         
          post.setEntity(new StringEntity(messageBody)); 
          post.addHeader("Content-Type", contentType);  
       }         
      else if (ContentType.APPLICATION_XML.getMimeType().equalsIgnoreCase(contentType)) {
		 
          post.setEntity(new StringEntity(messageBody, "UTF-8"));
          post.addHeader("Content-Type", ContentType.APPLICATION_XML.getMimeType());
      }
    }      
	
    
    if (org.apache.commons.lang.StringUtils.isNotBlank(messageHeaders)) {

      Map<String, String> headersMap = mapper.readValue(messageHeaders, Map.class);
      for (String s : headersMap.keySet()) {
        if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("Set-Cookie", s)) {
          post.setHeader("Cookie", headersMap.get(s));
        }else{
            // Example: "\"Bearer x\"" is sent as "Bearer x". addHeader keeps earlier values, so a
            // Content-Type entry here is sent next to the one set for the body.
            String value =  headersMap.get(s);
            String finalValue = StringUtils.trim(value.replaceAll("\"", " "));
        	post.addHeader(s,finalValue);
        }
      }
    }
    
	HttpResponse response;
		
	try {
	if (isAuthenticationRequired) {
					
		response = (HttpResponse) client.execute(post, context);
		
	} else {
					
		response = (HttpResponse) client.execute(post);
	}
        
	return getResponse(response);
	} finally {
		client.close();
	}
  }


  /**
   * Each map entry becomes one file part, and the key serves as both the part name and the file
   * name. The value is turned into bytes with the platform default charset. The response body is
   * not read, and the connection is released even when execute throws.
   */
  public int postMultipart(String url, String messageHeaders, Map<String, String> multipartBodies) throws Exception {

    HttpClient client = new HttpClient();
    ObjectMapper mapper = new ObjectMapper();
    BasicHttpContext context = new BasicHttpContext();

    PostMethod postMethod = new PostMethod(url);

    if (org.apache.commons.lang.StringUtils.isNotBlank(messageHeaders)) {
      Map<String, String> headersMap = mapper.readValue(messageHeaders, Map.class);
      for (String s : headersMap.keySet()) {
        if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("Set-Cookie", s)) {
          postMethod.setRequestHeader("Cookie", headersMap.get(s));
        }
      }
    }

    // The array is sized from the map before iterating, so each entry fills exactly one slot.
    Part[] parts = new Part[multipartBodies.size()];
    int idx = 0;
    for (Map.Entry<String, String> entry : multipartBodies.entrySet()) {
      FilePart part = new FilePart(entry.getKey(), new ByteArrayPartSource(entry.getKey(), entry.getValue().getBytes()), "application/octet-stream", "UTF-8");
      parts[idx++] = part;
    }

    postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

    try {
      client.executeMethod(postMethod);
      return postMethod.getStatusCode();
    } finally {
      postMethod.releaseConnection();
    }
  }


	/**
	 * TLS is requested on an SSLContextBuilder that has no key or trust material added, and the
	 * resulting context is set on a new client builder.
	 */
	private CloseableHttpClient initializeSecureConnection() throws Exception {
		
		SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
		sslContextBuilder.useTLS();
		
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		httpClientBuilder.setSslcontext(sslContextBuilder.build());
		
		return httpClientBuilder.build();
	}
  
  
  /**
   * Splits each "key=value" segment on its first '='. Example: {"a=1","b=2"} gives {a=1, b=2}. A
   * segment without '=' gets an empty value. A repeated key keeps its last value, and "a=1=2"
   * keeps "1=2".
   */
  private Map<String, String> getMap(String[] split) {
    Map<String, String> paramMap = new HashMap<>();
    for (String s : split) {

      String[] keyValue = s.split("=", 2);

      paramMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
    }
    return paramMap;
  }
}
