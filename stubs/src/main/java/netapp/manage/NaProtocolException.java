/* Stand-in for the NetApp ONTAPI client library (netapp.manage, not served by any registry): called members only. */
package netapp.manage;

public class NaProtocolException extends Exception {

    public NaProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
