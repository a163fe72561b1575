/* Stand-in for the NetApp ONTAPI client library (netapp.manage, not served by any registry): called members only. */
package netapp.manage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends each call to the filer as an ONTAPI XML request over HTTP and parses its results. The host
 * may carry a port ("host:port").
 */
public class NaServer {

    private final String host;
    private final int majorVersion;
    private final int minorVersion;
    private String user;
    private String password;
    private String vserver;

    public NaServer(String host, int majorVersion, int minorVersion) {
        this.host = host;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public void setAdminUser(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Tracing is not kept. */
    public void setSnoop(int level) {
    }

    public void setVserver(String vserver) {
        this.vserver = vserver;
    }

    public String getVserver() {
        return vserver;
    }

    public NaElement invokeElem(NaElement request)
            throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><netapp version=\"" + majorVersion + "." + minorVersion
                + "\" xmlns=\"http://www.netapp.com/filer/admin\"" + (vserver == null ? "" : " vfiler=\"" + vserver + "\"")
                + ">" + request + "</netapp>";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host
                + "/servlets/netapp.servlets.admin.XMLrequest_filer").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new NaAuthenticationException("Authorization failed for user " + user);
        }
        Element results;
        try (InputStream in = connection.getInputStream()) {
            results = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement()
                    .getElementsByTagName("results").item(0);
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException | NullPointerException e) {
            throw new NaProtocolException("Not an ONTAPI answer from " + host, e);
        }
        if ("failed".equals(results.getAttribute("status"))) {
            String errno = results.getAttribute("errno");
            throw new NaAPIFailedException(errno.isEmpty() ? 0 : Integer.parseInt(errno), results.getAttribute("reason"));
        }
        return toElement(results);
    }

    private static NaElement toElement(Element element) {
        NaElement result = new NaElement(element.getTagName());
        StringBuilder text = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.addChildElem(toElement((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        if (result.getChildren().isEmpty()) {
            result.setContent(text.toString());
        }
        return result;
    }
}
