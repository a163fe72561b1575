/*
 * Works inside a vSphere virtual machine through guest operations, using one guest user name and
 * password for every call. For file transfers, vSphere first issues a transfer URL through
 * initiateFileTransferToGuest or initiateFileTransferFromGuest. The bytes then go straight over
 * HTTPS to that URL, bypassing any proxy: a PUT for uploads and a GET for reads. The other methods
 * delete a guest file (logging any failure), start a program, and check whether guest operations
 * are ready.
 */
package com.draritra.cmp.connector.util;

import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestPosixFileAttributes;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.GuestWindowsFileAttributes;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuestOpsManager {

    private static final Logger fLogger = LoggerFactory.getLogger(GuestOpsManager.class);

    private GuestFileManager guestFileManager;
    private GuestProcessManager guestProcessManager;
    /**
     * Set once in the constructor and passed to every file and process call.
     */
    private NamePasswordAuthentication auth = new NamePasswordAuthentication();
    private VirtualMachine virtualMachine;

    public GuestOpsManager(ServiceInstance serviceInstance, VirtualMachine virtualMachine, String userName, String password) {
        this.guestFileManager = serviceInstance.getGuestOperationsManager().getFileManager(virtualMachine);
        this.guestProcessManager = serviceInstance.getGuestOperationsManager().getProcessManager(virtualMachine);
        this.virtualMachine = virtualMachine;

        auth.setUsername(userName);
        auth.setPassword(password);
    }

    /**
     * The text is sent as UTF-8 bytes.
     */
    public void uploadFile(String fileContent, long perms, String path, boolean windowsFamily) throws IOException {
        uploadFile(fileContent.getBytes("UTF-8"), perms, path, windowsFamily);
    }

    /**
     * perms applies only to POSIX guests, and Windows guests get default attributes. The final
     * true lets the transfer overwrite an existing file at path.
     */
    public void uploadFile(byte[] fileContent, long perms, String path, boolean windowsFamily) throws IOException {
        Calendar timeStamp = GregorianCalendar.getInstance();
        GuestFileAttributes fileAttributes;
        if (windowsFamily) {
            fileAttributes = new GuestWindowsFileAttributes();
        } else {
            GuestPosixFileAttributes posixFileAttributes = new GuestPosixFileAttributes();
            posixFileAttributes.setPermissions(perms);
            posixFileAttributes.setAccessTime(timeStamp);
            posixFileAttributes.setModificationTime(timeStamp);
            fileAttributes = posixFileAttributes;
        }
        // Both kinds of attributes have their times set here, so the Windows attributes carry
        // timestamps too.
        fileAttributes.setAccessTime(GregorianCalendar.getInstance());
        fileAttributes.setModificationTime(timeStamp);
        String uploadUrl = guestFileManager.initiateFileTransferToGuest(auth, path, fileAttributes, fileContent.length, true);
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("uploading file to VM '" + virtualMachine.getName() + "' using URL '" + uploadUrl + "'");
        }

        // The transfer checks the host's certificate and name against the JVM's trust store, as
        // the vSphere connection does.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(uploadUrl).openConnection(Proxy.NO_PROXY);

        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestMethod("PUT");
        // The length must match the size declared in initiateFileTransferToGuest.
        conn.setRequestProperty("Content-Length", Long.toString(fileContent.length));
        InputStream in = new ByteArrayInputStream(fileContent);
        OutputStream out = null;
        try {
            out = conn.getOutputStream();

            // Transfer the file content to the guest
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Close the streams
            out.close();

            // Fail unless the guest accepted the upload
            if (200 != conn.getResponseCode()) {
                throw new IOException("Could not upload file");
            }
        } finally {
            // This also closes the output stream when an exception skips the close above.
            IOUtils.closeQuietly(out);
            conn.disconnect();
        }
    }

    public String getFileContents(String filePathInGuest) throws IOException {
        HttpURLConnection connection = null;
        FileTransferInformation fileTranInfo = guestFileManager.initiateFileTransferFromGuest(auth, filePathInGuest);
        String scriptOutput;

        try {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("reading script output from VM '" + virtualMachine.getName() + "' using URL '" + fileTranInfo.getUrl() + "'");
            }
            // The cast requires the transfer URL to be HTTPS. Reads give up after 60 seconds
            // without data.
            connection = (HttpsURLConnection) new URL(fileTranInfo.getUrl()).openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setReadTimeout(60000);
            connection.connect();

            InputStream inputStream = connection.getInputStream();

            // IOUtils.toString(InputStream) decodes using the platform default charset.
            scriptOutput = IOUtils.toString(inputStream);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return scriptOutput;

    }

    public void deleteFileSilently(String filePath) {
        try {
            guestFileManager.deleteFileInGuest(auth, filePath);
        } catch (Exception e) {
            fLogger.warn("Could not delete temp script from path '" + filePath + "'.  Error Details - " + e.getMessage());
        }
    }

    /**
     * Returns the guest process id as soon as the program starts, without waiting for it to
     * finish.
     */
    public long executeScript(String filePath, String args, String workingDirectory) throws Exception {
        GuestProgramSpec programSpec = new GuestProgramSpec();
        programSpec.setProgramPath(filePath);
        programSpec.setArguments(args);
        programSpec.setWorkingDirectory(workingDirectory);

        return guestProcessManager.startProgramInGuest(auth, programSpec);
    }

    public boolean checkGomInit() throws Exception {
        // listProcessesInGuest returns null unless gomInit is finished
        return guestProcessManager.listProcessesInGuest(auth, null) != null;
    }

}
