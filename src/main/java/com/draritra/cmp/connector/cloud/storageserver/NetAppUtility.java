package com.draritra.cmp.connector.cloud.storageserver;

import java.math.BigDecimal;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;

class NetAppUtility {

	/**
	 * Asks the system-get-version API whether the target is clustered. Only the exact child value
	 * "true" yields true; a missing or other value yields false. Any failure is rethrown as a
	 * plain Exception carrying only the message, without the cause.
	 */
	public static boolean isClusterMode(String managementIPAddress, String userId, String userPassword) throws Exception {
		boolean isClusterMode = false;
		try {
			// create a connection with the cluster or VServer
			NaServer naServer = new NaServer(managementIPAddress, StorageServerConstants.API_MAJOR_VERSION, 0);
			naServer.setAdminUser(userId, userPassword);
			NaElement naGetVersion = new NaElement("system-get-version");
			NaElement naGetVersionResult = naServer.invokeElem(naGetVersion);
			String isClustered = naGetVersionResult.getChildContent("is-clustered");
			if (isClustered != null && isClustered.equals("true")) {
				isClusterMode = true;
			} else {
				isClusterMode = false;
			}
		} catch (Exception ex) {
			throw new Exception("Unable to get the cluster mode : " + ex.getMessage());
		}
		return isClusterMode;
	}
	
	/**
	 * Pass size in bytes to be converted to GB
	 * @param sizeInBytes
	 * @return
	 */
	static String convertBytestoGB(String sizeInBytes){
		BigDecimal gbmultiplier = new BigDecimal("1073741824.00");
		if(StringUtils.isNotEmpty(sizeInBytes)){
		 // convert it to GB
			BigDecimal sizeinbytes = new BigDecimal(sizeInBytes);
			// Rounding mode 0 is ROUND_UP and the result keeps the input's scale, so any remainder
			// rounds up: "1073741825" gives "2" and "2147483648" gives "2". A non-numeric string
			// throws NumberFormatException.
			return sizeinbytes.divide(gbmultiplier, 0).toString();
		}
		return "";		
	}
	
	/**
	 * Pass size in GB to be converted to Bytes
	 * @param sizeInGB
	 * @return
	 */
	public static String convertGBtoBytes(String sizeInGB){
		BigDecimal gbmultiplier = new BigDecimal("1073741824.00");
		if(StringUtils.isNotEmpty(sizeInGB)){
			 // convert it to Bytes
			BigDecimal sizeinbytes = new BigDecimal(sizeInGB);
			 // The result keeps the multiplier's two decimal places, so "2" gives "2147483648.00".
			 sizeinbytes = sizeinbytes.multiply(gbmultiplier);
			 return sizeinbytes.toString();
		}
		return "";		
	}	
	/**
	 * Pass the GB to be converted to bytes
	 * @param sizeInGB
	 * @return
	 */
	static long convertGBtoBytesLong(String sizeInGB){
		BigDecimal gbmultiplier = new BigDecimal("1073741824.00");
		if(StringUtils.isNotEmpty(sizeInGB)){
			 // convert it to Bytes
			BigDecimal sizeinbytes = new BigDecimal(sizeInGB);
			 sizeinbytes = sizeinbytes.multiply(gbmultiplier);
			 // longValue drops any fraction ("1.5" gives 1610612736). Values beyond the long range
			 // wrap silently.
			 return sizeinbytes.longValue();
		}
		return 0l;		
	}
	/**
	 * @param managementIP
	 * @param user
	 * @param password
	 * @return NaServer
	 * @throws Exception 
	 */
	static NaServer getServer(String managementIP, String user, String password) throws Exception {
		// This uses the configured minor API version, while isClusterMode connects with minor
		// version 0.
		NaServer naServer = new NaServer(managementIP, StorageServerConstants.API_MAJOR_VERSION, StorageServerConstants.API_MINOR_VERSION);
		naServer.setAdminUser(user, password);
		naServer.setSnoop(0);
		return naServer;
	}	

}
