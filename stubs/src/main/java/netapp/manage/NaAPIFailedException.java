/* Stand-in for the NetApp ONTAPI client library (netapp.manage, not served by any registry): called members only. */
package netapp.manage;

/** The filer answered the call with status "failed". */
public class NaAPIFailedException extends Exception {

    private final int errno;

    public NaAPIFailedException(int errno, String reason) {
        super(reason);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
