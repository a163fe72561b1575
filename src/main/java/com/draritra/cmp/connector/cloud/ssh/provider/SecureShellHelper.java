package com.draritra.cmp.connector.cloud.ssh.provider;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.draritra.cmp.connector.util.model.ExecutionResponse;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class SecureShellHelper {

	private static final Logger fLogger = LoggerFactory.getLogger(SecureShellHelper.class);

	/**
	 * Opens a Channel via SSH and transfers files to or from the VM.
	 *
	 * @param host          (The SSH server address to connect to)
	 * @param port          (The SSH server port)
	 * @param userName      (SSH User name)
	 * @param password      (SSH User password)
	 * @param privateKey    (SSH Key instead of password)
	 * @param srcFile       (File to copy)
	 * @param destFile      (Destination absolute path)
	 * @param filePerms
	 * @param copyDirection (1 copies to the remote machine, anything else copies from it)
	 * @param proxyInfo
	 */
	public void executeScp(String host, int port, String userName, String password, String privateKey, String srcFile, String destFile, String filePerms, int copyDirection, Map<String, String> proxyInfo) throws Exception {
		if (fLogger.isDebugEnabled()) fLogger.debug("SCPing " + srcFile);

		Session session = null;
		ChannelExec channel = null;
		InputStream fileInputStream = null;
		OutputStream fileOutputStream = null;

		/**
		 * File permissions are equally important to copy them via SCP. 0644 is the linux default and hence if that
		 * bit of information isn't available, we will default to rw owner and r for everyone else.
		 */
		if (StringUtils.isBlank(filePerms)) {
			filePerms = "0644";
		}

		try {
			/**
			 * Initialize connection
			 */
			session = initializeSession(host, port, userName, password, privateKey, proxyInfo);

			/**
			 * We create one of the following SCP commands
			 * <p>
			 * scp -t <dest_file_name>
			 * scp -f <src_file_name>
			 */
			channel = (ChannelExec) session.openChannel("exec");

			if (copyDirection == 1) {
				if (fLogger.isDebugEnabled()) fLogger.debug("Starting scp " + srcFile + " to " + host);

				channel.setCommand(("scp -t " + destFile).getBytes(Charsets.UTF_8));

				OutputStream outputStream = channel.getOutputStream();
				InputStream inputStream = channel.getInputStream();

				File sourceFile = new File(srcFile);

				channel.connect(300000);

				/**
				 * The file header is transferred first, followed by the file content.
				 */
				if (channel.isConnected()) {

					/**
					 * Send "C0644 filesize filename", where 'filename' is the name of the file without any path
					 * C0644 -- 644 is the file permission
					 * filesize -- is the length of file
					 * filename -- is just the file name without any directory path.
					 */
					StringBuilder commandBuffer = new StringBuilder();
					commandBuffer.append("C").append(filePerms).append(" ").append(sourceFile.length()).append(" ");
					if (StringUtils.lastIndexOf(destFile, '/') > 0) {
						commandBuffer.append(StringUtils.substring(destFile, destFile.lastIndexOf('/') + 1));
					} else {
						commandBuffer.append(destFile);
					}
					commandBuffer.append("\n");
					outputStream.write(commandBuffer.toString().getBytes(Charsets.UTF_8));
					outputStream.flush();
					if (inputStream.read() > 0) {
						throw new Exception("Cannot create file [ " + destFile + " ]");
					}

					byte[] buffer = new byte[1024];
					fileInputStream = new FileInputStream(sourceFile);

					// Send the content of srcFile to the remote host
					while (true) {
						int length = fileInputStream.read(buffer, 0, buffer.length);
						if (length < 0) {
							break;
						}
						outputStream.write(buffer, 0, length);
					}

					/**
					 * close the file input stream and send '\0' at the end of file as per the protocol. If any errors during
					 * file transfer, remote agent will send '0x01' or '0x02'
					 */
					Closeables.close(fileInputStream, true);
					flushOut(outputStream);

					if (inputStream.read() > 0) {
						throw new Exception("Failed to scp " + destFile + " to " + host);
					}

					if (fLogger.isInfoEnabled()) fLogger.info("Completed scp " + destFile + " to " + host);
				}
			} else {
				/**
				 * Execute SCP Command on the channel to Read from remote
				 */
				if (fLogger.isDebugEnabled()) fLogger.debug("Starting scp from " + host);

				channel.setCommand(("scp -f " + srcFile).getBytes(Charsets.UTF_8));

				OutputStream outputStream = channel.getOutputStream();
				InputStream inputStream = channel.getInputStream();

				File destinationFile = new File(destFile);
				fileOutputStream = new FileOutputStream(destinationFile);

				/**
				 * Once connected, the expected sequence of messages is now transferred. Handshake first followed by the looping read to copy the data over.
				 */
				channel.connect(300000);
				if (channel.isConnected()) {
					//send '\0' to initiate the handshake
					flushOut(outputStream);

					long fileSize = findRemoteFileSize(inputStream);

					byte[] buf = new byte[1024];

					int i = 0;
					// read the file name up to '\n'
					while (true) {
						int readResult = inputStream.read(buf, i, 1);
						if (fLogger.isDebugEnabled()) fLogger.debug(String.valueOf(readResult));
						if (buf[i] == 10) {
							break;
						}
						i++;
					}

					// send '\0'
					flushOut(outputStream);

					buf = new byte[1024];
					// read the content of the file
					while (true) {
						int length;
						if (buf.length < fileSize) {
							length = buf.length;
						} else {
							length = (int) fileSize;
						}
						length = inputStream.read(buf, 0, length);
						if (length < 0) {
							throw new Exception("Could not scp " + srcFile + " from " + host);
						}
						fileOutputStream.write(buf, 0, length);
						fileSize -= length;
						if (fileSize == 0) break;
					}
					fileOutputStream.close();
					fileOutputStream = null;
				}
				flushOut(outputStream);
			}
		} finally {
			Closeables.close(fileInputStream, true);
			Closeables.close(fileOutputStream, true);
			closeSession(session, channel);
		}
	}

	/**
	 * Open a Channel via SSH and transfers data to the VM.
	 *
	 * @param host
	 * @param port
	 * @param userName
	 * @param password
	 * @param privateKey
	 * @param srcBytes
	 * @param destDir
	 * @param destFile
	 * @param filePerms
	 * @param proxyInfo
	 */
	public void executeScpOutbound(String host, int port, String userName, String password, String privateKey, byte[] srcBytes, String destDir, String destFile, String filePerms, Map<String, String> proxyInfo) throws Exception {
		Session session = null;
		ChannelExec channel = null;

		/**
		 * File permissions are equally important to copy them via SCP. 0644 is the linux default and hence if that
		 * bit of information isn't available, we will default to rw owner and r for everyone else.
		 */
		if (StringUtils.isBlank(filePerms)) {
			filePerms = "0644";
		}

		try {
			/**
			 * Initialize connection
			 */
			session = initializeSession(host, port, userName, password, privateKey, proxyInfo);
			channel = (ChannelExec) session.openChannel("exec");

			if (fLogger.isDebugEnabled()) fLogger.debug("Starting scp '" + destFile + "'  to " + host);
			OutputStream outputStream = channel.getOutputStream();
			InputStream inputStream = channel.getInputStream();

			/**
			 * Create the remote directory
			 */
			ChannelExec mkdirChannel = (ChannelExec) session.openChannel("exec");
			try {
				mkdirChannel.setCommand("mkdir -p " + destDir);
				mkdirChannel.setErrStream(new ByteArrayOutputStream());
				InputStream mkdirOutput = mkdirChannel.getInputStream();
				mkdirChannel.connect(300000);
				convertToString(mkdirOutput);
			} finally {
				closeSession(null, mkdirChannel);
			}

			/**
			 * We create the following SCP command
			 *
			 * scp -t <dest_file_name>
			 */
			channel.setCommand(("scp -t " + destFile).getBytes(Charsets.UTF_8));
			channel.connect(300000);

			/**
			 * The file header is transferred first, followed by the content.
			 */
			if (channel.isConnected()) {
				/**
				 * Send "C0644 filesize filename", where 'filename' is the name of the file without any path
				 * C0644 -- 644 is the file permission
				 * filesize -- is the length of file
				 * filename -- is just the file name without any directory path.
				 */
				StringBuilder commandBuffer = new StringBuilder();
				commandBuffer.append("C").append(filePerms).append(" ").append(srcBytes.length).append(" ");
				if (StringUtils.lastIndexOf(destFile, '/') > 0) {
					commandBuffer.append(StringUtils.substring(destFile, destFile.lastIndexOf('/') + 1));
				} else {
					commandBuffer.append(destFile);
				}
				commandBuffer.append("\n");
				outputStream.write(commandBuffer.toString().getBytes(Charsets.UTF_8));
				outputStream.flush();

				/**
				 * check for an acknowledgment. If there is an error, this will be set to > 0 by the remote SSH server.
				 */
				if (inputStream.read() > 0) {
					throw new Exception("Cannot create file [ " + destFile + " ]");
				}

				/**
				 * Write bytes from srcBytes to the remote agent. The remote agent will keep reading
				 * until srcbytes.length has not be read and hence we would just be transferring that
				 * many number of bytes.
				 */
				outputStream.write(srcBytes);

				/**
				 * send a '\0' to indicate end of transfer. If any errors during file transfer, remote agent
				 * will acknowledge with '0x01' or '0x02'
				 */
				outputStream.write(0);
				outputStream.flush();

				if (inputStream.read() > 0) {
					throw new Exception("Failed to scp " + destFile + " to " + host);
				}

				if (fLogger.isInfoEnabled()) fLogger.info("Completed scp " + destFile + " to " + host);
			}
		} finally {
			closeSession(session, channel);
		}
	}


	/**
	 * Open a Channel via SSH and transfers files to or from the VM.
	 *  @param host                 The SSH server address to connect to
	 * @param port                 The SSH server port
	 * @param userName             SSH User name
	 * @param password             SSH User password
	 * @param privateKey           SSH Key instead of password
	 * @param srcFile
	 * @param destFile
	 * @param filePerms
	 * @param copyDirection        1 uploads srcFile to the SSH server, 2 downloads srcFile from it
	 * @param proxyInfo
	 */
	public void executeSftp(String host, int port, String userName, String password, String privateKey, String srcFile, String destFile, String filePerms, int copyDirection, Map<String, String> proxyInfo) throws Exception {

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("SFTPing " + (copyDirection == 2 ? "from " : "to ") + srcFile);
		}

		Session session = null;
		ChannelSftp channel = null;

		/**
		 * File permissions are equally important to copy them via SCP. 0644 is the linux default and hence if that
		 * bit of information isn't available, we will default to rw owner and r for everyone else.
		 */
		if (StringUtils.isBlank(filePerms)) {
			filePerms = "0644";
		}

		try {
			/**
			 * Initialize connection
			 */
			session = initializeSession(host, port, userName, password, privateKey, proxyInfo);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(300000);

			/**
			 * Once connected, copy the file in the requested direction
			 */
			if (channel.isConnected()) {
				fLogger.debug("sftp " + destFile + " to ", host);

				if (copyDirection == 1) {
					channel.put(srcFile, destFile, ChannelSftp.OVERWRITE);
					channel.chmod(Integer.parseInt(filePerms, 8), destFile);
				} else {
					channel.get(srcFile, destFile);
				}
			}
		} finally {
			closeSession(session, channel);
		}
	}

	/**
	 * Open a Channel via SSH and transfers dataBytes to the VM.
	 *
	 * @param host          The SSH server address to connect to
	 * @param port          The SSH server port
	 * @param userName      SSH User name
	 * @param password      SSH User password
	 * @param privateKey    SSH Key instead of password
	 * @param srcBytes      Content to be sent to the remote machine
	 * @param destDir
	 * @param destFile      Where the content has to be written (full path with filename)
	 * @param filePerms
	 * @param proxyInfo
	 */
	public boolean executeSftpOutbound(String host, int port, String userName, String password, String privateKey, byte[] srcBytes, String destDir, String destFile, String filePerms, Map<String, String> proxyInfo) throws Exception {

		if (fLogger.isDebugEnabled()) fLogger.debug("SFTPing " + destFile + " to " + host);

		Session session = null;
		ChannelSftp channel = null;
		boolean freshCopy = false;

		/**
		 * File permissions are equally important to copy them via SCP. 0644 is the linux default and hence if that
		 * bit of information isn't available, we will default to rw owner and r for everyone else.
		 */
		if (StringUtils.isBlank(filePerms)) {
			filePerms = "0644";
		}

		try {
			/**
			 * Initialize connection
			 */
			session = initializeSession(host, port, userName, password, privateKey, proxyInfo);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(300000);

			/**
			 * Once connected, serialize the buffer onto memory and write to the remote server
			 */
			if (channel.isConnected()) {
				/**
				 * Create the remote directory
				 */
				createDirectoryIfNeeded(channel, destDir);

				/**
				 * Make sure that the local buffers match up with what we are transferring. Otherwise, this
				 * won't be a fresh copy
				 */
				try {
					SftpATTRS remoteFileAttrs = channel.stat(destFile);
					if (remoteFileAttrs == null || remoteFileAttrs.getSize() != srcBytes.length) {
						freshCopy = true;
					} else {
						InputStream remoteContent = channel.get(destFile);
						try {
							freshCopy = !Arrays.equals(IOUtils.toByteArray(remoteContent), srcBytes);
						} finally {
							Closeables.close(remoteContent, true);
						}
					}
				} catch (SftpException sftpException) {
					/**
					 * Absence of the destination file will throw an exception. this will signal that this is a new file and a new copy should be done.
					 */
					freshCopy = true;
				}

				if (freshCopy) {
					if (fLogger.isDebugEnabled()) fLogger.debug("sftp " + destFile + " to " + host);
					ByteArrayInputStream bais = new ByteArrayInputStream(srcBytes);

					try {
						channel.put(bais, destFile, ChannelSftp.OVERWRITE);
						channel.chmod(Integer.parseInt(filePerms, 8), destFile);
					} finally {
						Closeables.close(bais, true);
					}
				}
			}
		} finally {
			closeSession(session, channel);
		}

		return freshCopy;
	}


	/**
	 * Executes a shell script on the remote VM via the SSH Protocol.
	 *
	 * @param host                  (SSH Server address)
	 * @param port                  (SSH Server port - 22)
	 * @param userName              (SSH User name)
	 * @param password              (SSH User password)
	 * @param privateKey            (SSH Key instead of password)
	 * @param script                (The actual script to execute)
	 * @param interpreter           (Additional information as to which shell to use. This is a complete command with paths. For example, "/usr/local/cygwin/bin/sh")
	 * @param triggerReaper         (Should a reaper task be employed to delete the shell script once done with execution?)
	 * @param useSudo
	 * @param runAsRoot             (turbo sudo option)
	 * @param proxyInfo             (property values for proxy handling)
	 * @return
	 */
	public ExecutionResponse executeCommand(String host, int port, String userName, String password, String privateKey, String script, String interpreter, boolean triggerReaper, boolean useSudo, boolean runAsRoot, Map<String, String> proxyInfo) throws Exception {
		ExecutionResponse response = null;
		Session session = null;
		ChannelExec channelExec = null;

		Random randomize = new SecureRandom();
		boolean isEmbeddedSystem = false;
		int randomNumber = randomize.nextInt(Integer.MAX_VALUE) + 1;
		String scriptDirectory = "/tmp/snc-" + randomNumber;
		String scriptName = "snc-script-" + randomNumber + ".sh";
		if (fLogger.isDebugEnabled()) {
			fLogger.debug(String.format("Preparing execution of %s/%s on %s:%s",
					scriptDirectory,
					scriptName,
					host,
					port));
		}

		try {
			try {
				/**
				 * Send the script via SCP/SFTP
				 */
				try {
					executeSftpOutbound(host, port, userName, password, privateKey, script.getBytes(Charsets.UTF_8), scriptDirectory, scriptDirectory + "/" + scriptName, "0700", proxyInfo);
				} catch (Exception e) {
					if (fLogger.isDebugEnabled()) fLogger.debug("Could not SFTP script to " + host + ". Will attempt SCP now.");
					executeScpOutbound(host, port, userName, password, privateKey, script.getBytes(Charsets.UTF_8), scriptDirectory, scriptDirectory + "/" + scriptName, "0700", proxyInfo);
				}

			} catch (Exception e) {
				/**
				 * Assume that this could be an embedded System and hence we will forward the script to the agent with the urgency that it demands.
				 */
				isEmbeddedSystem = true;
			}

			session = initializeSession(host, port, userName, password, privateKey, proxyInfo);
			channelExec = (ChannelExec) session.openChannel("exec");
			channelExec.setPty(useSudo);

			/**
			 * Start executing the command
			 */
			if (!isEmbeddedSystem) {
				/**
				 * Prepend the interpreter to the scriptName
				 */
				String interpreterPrefix = "";
				if (StringUtils.isNotBlank(interpreter)) {
					interpreterPrefix = interpreter + " ";
				}

				String scriptExecCommand = interpreterPrefix + scriptDirectory + "/" + scriptName + "; exit 0";

				if (useSudo) {
					scriptExecCommand = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/ssh/scriptRunner.template", Charsets.UTF_8, SecureShellHelper.class.getClassLoader());
					scriptExecCommand = StringUtils.replace(scriptExecCommand, "#RANDOM_NUMBER#", String.valueOf(randomNumber));
					scriptExecCommand = StringUtils.replace(scriptExecCommand, "#RUN_AS_ROOT#", runAsRoot ? "sudo" : "");
					scriptExecCommand = StringUtils.replace(scriptExecCommand, "#INTERPRETER#", (StringUtils.isNotBlank(interpreterPrefix) ? interpreterPrefix : ""));
				}
				if (fLogger.isInfoEnabled()) {
					fLogger.info("About to execute script - " + StringUtils.replace(scriptExecCommand, "#PASSWORD#", "******") + " on " + host);
				}

				if (useSudo) {
					scriptExecCommand = StringUtils.replace(scriptExecCommand, "#PASSWORD#", (password != null ? password : "null"));
				}

				channelExec.setCommand(scriptExecCommand);
			} else {
				channelExec.setCommand(script);
			}

			ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
			channelExec.setErrStream(errorOutput);
			InputStream inputStream = channelExec.getInputStream();
			channelExec.connect(300000);

			String execResponse = convertToString(inputStream);
			// stdout ends before the exit status and the last of stderr arrive; wait for the channel to close
			while (!channelExec.isClosed()) {
				Thread.sleep(10);
			}
			String runErrors = new String(errorOutput.toByteArray(), Charsets.UTF_8);

			int exitCode = channelExec.getExitStatus();
			response = new ExecutionResponse(host, execResponse, runErrors, String.valueOf(exitCode));
			if (StringUtils.isNotBlank(runErrors) || (exitCode > 0)) {
				if (fLogger.isWarnEnabled()) fLogger.warn("Script '" + scriptName + "' execution failed with errors : " + runErrors);
			}

			/**
			 * Close the execution channel before any cleanup runs on the session.
			 */
			closeSession(null, channelExec);
		} finally {
			/**
			 * Trigger the reaper to remove the temp directory from which this script was triggered.
			 */
			if (triggerReaper && !isEmbeddedSystem) {
				deleteRemoteScriptSilently(session, scriptDirectory);
			}

			closeSession(session, channelExec);
		}

		return response;
	}

	/**
	 * Generate a JSch session using key based or password based authentication and establish a connection.
	 *
	 * @param host
	 * @param port
	 * @param userName   User name of the VM
	 * @param password   Password of the VM
	 * @param privateKey PrivateKey for the VM (if this exists, this function will assume that the VM has key based authentication).
	 * @param proxyInfo
	 * @return Session
	 */
	private Session initializeSession(String host, int port, String userName, String password, String privateKey, Map<String, String> proxyInfo) throws Exception {
		/**
		 * Step 1 : Instantiate the SSH JSCH library
		 */
		JSch secureChannel = new JSch();
		Session session = secureChannel.getSession(userName, host, port);

		/**
		 * Handle Proxy data. If any of these properties are defined, they will be available in the proxyInfo hash.
		 */
		if (proxyInfo != null && !proxyInfo.isEmpty()) {
			String skipProxyForSSH = proxyInfo.get("capi.skipProxyForSSH");
			if (StringUtils.isBlank(skipProxyForSSH) || StringUtils.equalsIgnoreCase(skipProxyForSSH, "false")) {
				// Proxy Host
				String proxyHost = proxyInfo.get("capi.proxyHost");
				// Proxy Port
				String proxyPort = proxyInfo.get("capi.proxyPort");
				// Proxy User name
				String proxyUserName = proxyInfo.get("capi.proxyUserName");
				// Proxy password
				String proxyPassword = proxyInfo.get("capi.proxyPassword");
				// Proxy domain name
				String proxyDomain = proxyInfo.get("capi.proxyDomainName");


				if (fLogger.isInfoEnabled()) {
					String proxyInfoLog = "proxyHost=" + proxyHost + ", proxyPort=" + proxyPort;
					if (StringUtils.isNotBlank(proxyUserName)) {
						proxyInfoLog += ", proxyUser=" + proxyUserName;
					}

					if (StringUtils.isNotBlank(proxyDomain)) {
						proxyInfoLog += ", proxyDomain=" + proxyDomain;
					}

					fLogger.info("Enabling proxy configuration for SSH calls - " + proxyInfoLog);
				}

				/**
				 * Initialize a ProxyHTTP instance to handle proxy based traffic
				 */
				ProxyHTTP proxyHTTP = new ProxyHTTP(proxyHost, Integer.parseInt(proxyPort));
				proxyHTTP.setUserPasswd(proxyUserName, proxyPassword);

				session.setProxy(proxyHTTP);
			}
		}

		if (StringUtils.isNotBlank(privateKey)) {
			secureChannel.addIdentity(userName, privateKey.getBytes(Charsets.UTF_8), null, null);
		} else {
			session.setPassword(password);
		}

		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no"); // Avoid asking for key confirmation
		session.setConfig(config);

		session.connect(300000);

		return session;
	}

	/**
	 * Disconnects the channel and the session if they are still connected.
	 *
	 * @param session
	 * @param channel
	 */
	private void closeSession(Session session, Channel channel) {
		try {
			if (channel != null && channel.isConnected()) {
				channel.disconnect();
			}
		} catch (Exception e) {
			fLogger.error("Could not close the channel : " + e.getMessage());
		}

		if (session != null && session.isConnected()) {
			session.disconnect();
		}
	}

	/**
	 * Removes the generated temp directory that was used to host the currently executed shell silently by opening another exec channel on the session. The wrapper ensures that any exceptions during the cleanup are ignored
	 * and the execution errors are thrown out.
	 *
	 * @param session
	 * @param scriptPath
	 */
	private void deleteRemoteScriptSilently(Session session, String scriptPath) {
		try {
			/**
			 * Open an exec channel onto the server
			 */
			ChannelExec channel = (ChannelExec) session.openChannel("exec");

			/**
			 * We create the following remove command
			 */
			channel.setCommand("rm -rf " + scriptPath);
			channel.getOutputStream();
			channel.setErrStream(new ByteArrayOutputStream());
			InputStream inputStream = channel.getInputStream();
			InputStream errorStream = channel.getErrStream();

			channel.connect(300000);

			String output = convertToString(inputStream);
			String error = convertToString(errorStream);

			fLogger.debug("Removed directory - ", Arrays.asList(scriptPath, output, error).toString());

		} catch (Exception e) {
			fLogger.warn("Failed to remove script - " + scriptPath);
		}
	}

	/**
	 * Converts the JSCH channel's I/O to a string. This will be handy to collect results for the script's execution.
	 *
	 * @param inputStream
	 * @return
	 */
	private String convertToString(InputStream inputStream) throws Exception {
		try {
			return CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
		} finally {
			Closeables.close(inputStream, true);
		}
	}

	/**
	 * Create the destination directory if needed. Different SSH servers behave differently when re creating an existing directory path.
	 *
	 * @param channel
	 * @param destDir
	 * @throws Exception
	 */
	private void createDirectoryIfNeeded(ChannelSftp channel, String destDir) throws Exception {
		if (StringUtils.isNotBlank(destDir)) {
			try {
				channel.mkdir(destDir);
			} catch (Exception e) {
				fLogger.info("Target directory '" + destDir + "' was found on the server. Not creating it again.");
			}
		}
	}

	/**
	 * Computes the size of the file on the remote server. This is essential when the data has to be transferred over from the remote server to the VM running the SSH client.
	 *
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	private long findRemoteFileSize(InputStream inputStream) throws Exception {
		long fileSize = 0L;
		byte[] buffer = new byte[1024];
		if (inputStream.read() == 'C') {
			fLogger.debug("'" + inputStream.read(buffer, 0, 5) + "'"); // read '0644 '

			while (true) {
				if (inputStream.read(buffer, 0, 1) < 0) {
					// error
					throw new Exception("SCP download failed. File size is reported as less than 0");
				}
				if (buffer[0] == ' ') {
					break;
				}
				fileSize = fileSize * 10L + (buffer[0] - '0');
			}
		} else {
			throw new Exception("SCP download failed. Remote server did not send the file header");
		}
		return fileSize;
	}

	/**
	 * Send '\0' to initiate the handshake. ssh protocol sends and NUL to denote that all is well during the
	 * transfer of data.
	 *
	 * @param outputStream
	 * @throws Exception
	 */
	private void flushOut(OutputStream outputStream) throws Exception {
		byte[] buffer = new byte[1];
		buffer[0] = 0;
		outputStream.write(buffer, 0, 1);
		outputStream.flush();
	}
}
