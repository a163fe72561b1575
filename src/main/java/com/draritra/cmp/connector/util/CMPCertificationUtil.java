/*
 * Computes a MAC of data, UTF-8 encoded, using a base64-encoded key, and returns the result
 * base64-encoded. It returns null if any argument is nil, or if the computation throws, in which
 * case the error is logged.
 */
package com.draritra.cmp.connector.util;

import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CMPCertificationUtil {
    public static String generateMac(String key, String algorithm, String data) {
        if (StringUtil.nil(key) || StringUtil.nil(algorithm) || StringUtil.nil(data)) return null;

        String encryptedDataB64 = null;
        try {
            Mac mac = Mac.getInstance(algorithm);
            // The same algorithm name, such as HmacSHA256, selects both the Mac and the key spec.
            Key secretKey = new SecretKeySpec(StringUtil.base64DecodeAsBytes(key), algorithm);
            mac.init(secretKey);
            byte[] encryptedData = mac.doFinal(data.getBytes("UTF-8"));
            encryptedDataB64 = StringUtil.base64Encode(encryptedData);
        }
        catch (Exception e){
            Log.error(e);
        }
        return encryptedDataB64;
    }
}
