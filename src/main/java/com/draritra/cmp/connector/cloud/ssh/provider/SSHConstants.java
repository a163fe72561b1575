/*
 * Shared names and defaults for the SSH connector: the header keys the producer reads, the
 * operation values it matches without regard to case, and the numeric copy directions. A missing
 * or non-numeric direction falls back to OUTBOUND.
 */
package com.draritra.cmp.connector.cloud.ssh.provider;

public interface SSHConstants {

    String DELIMITER = ":";
    String SSH = "ssh";
    /**
     * Header holding the operation; the producer rejects an exchange when it is absent.
     */
    String OPERATION = "SSHOperation";
    int CONNECTION_TIMEOUT = 300;
    int OUTBOUND = 1; // default direction is file to the remote machine.
    int INBOUND = 2; // file on the remote machine to download to customer instance.
    String SCP = "CopyUsingSCP";
    String SFTP = "CopyUsingSFTP";
    String SFTP_TYPE = "sftp";
    String EXEC = "exec";
    String EXECUTE_SCRIPT = "ExecuteScript";
    String SYS_ENCODING = "UTF-8";
    String SRC_FILE = "SourceFile";
    String DEST_FILE = "DestinationFile";
    String FILE_PERMS = "FilePermissions";
    String PARAMETERS = "Parameters";
    String HOST = "Host";
    String PORT = "Port";
    String USER_NAME = "UserName";
    String PASSWORD = "Password";
    String PRIVATE_KEY = "PrivateKey";
    String SCRIPT = "Script";
    String DEFAULT_FILE_PERMS = "0644";
    String TRIGGER_REAPER = "TriggerReaper";
    String USE_SUDO = "UseSudo";
    String DIRECTION = "Direction";
    String INTERPRETER = "Interpreter";
}
