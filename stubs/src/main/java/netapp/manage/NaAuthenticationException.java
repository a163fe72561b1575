/* Stand-in for the NetApp ONTAPI client library (netapp.manage, not served by any registry): called members only. */
package netapp.manage;

public class NaAuthenticationException extends Exception {

    public NaAuthenticationException(String message) {
        super(message);
    }
}
