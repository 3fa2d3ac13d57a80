// Stand-in for the Alipay SDK's Rsa: SHA1withRSA over the content with a PKCS#8 key in base64; "" when the key is unusable.
package com.alipay.android.app;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class Rsa {
	public static String sign(String content, String privateKey) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey))));
			s.update(content.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(s.sign());
		} catch (Exception e) {
			return "";
		}
	}
}
