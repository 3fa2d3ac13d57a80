/*
 * Parses a login XML reply into a ResponseLoginUserApp. status and describe come from the package
 * root. When status is "1", remind and remindinfo are also taken from that root, and the account
 * fields are then read from the first /package/info element. Each field after the first two uses
 * the same pattern: an absent child gives an empty string, so none of them is set to null.
 */
package com.brivono.process;

import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NetLoginUserApp extends VolleyRequest<ResponseLoginUserApp> {

	public NetLoginUserApp(String url, Map<String, String> params,
			Response.Listener<ResponseLoginUserApp> listener, Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseLoginUserApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {

		SAXReader sr = new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		InputStream is = new ByteArrayInputStream(
				responseString.getBytes("UTF-8"));
		ResponseLoginUserApp res = new ResponseLoginUserApp();
		Document doc = sr.read(is);

		XPath xpath = DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());

		// A status other than exactly "1" leaves every field below unset.
		if ("1".equalsIgnoreCase(res.getStatus())) {
			// remind and remindinfo sit directly under package, not under info, so they are read
			// before root is moved.
			res.setRemind((root.element("remind") == null) ? "" : root.element("remind").getText());
			res.setRemindinfo((root.element("remindinfo") == null) ? "" : root.element("remindinfo").getText());
			xpath = DocumentHelper.createXPath("/package/info");
			if (xpath != null) {
				
				// root is reassigned to the info element here, so every lookup below is relative
				// to info. At least one info element must exist once status is "1", because the
				// first match is taken without a size check.
				root = (Element) xpath.selectNodes(doc).get(0);
				res.setUserid((root.element("userid")==null) ? "" : root.element("userid").getText());
				res.setRoletype((root.element("roletype") ==null) ? "" : root.element("roletype").getText());
				res.setMonitorright((root.element("monitorright")==null) ? "":root.element("monitorright").getText());
				res.setNikename((root.element("nikename") ==null) ? "":root.element("nikename").getText());
				// The head child is stored through setHeadImg and ischat through setIsChat, so the
				// XML name and the setter name differ for these two.
				res.setHeadImg((root.element("head")==null) ? "" : root.element("head").getText());
				res.setTelephone((root.element("telephone")==null) ? "":root.element("telephone").getText());
				res.setMail((root.element("mail")==null) ? "" :root.element("mail").getText());
				res.setDatatype((root.element("datatype")==null) ? "":root.element("datatype").getText());
				res.setValiddate((root.element("validdate")==null) ? "":root.element("validdate").getText());
				res.setUpmodel((root.element("upmodel")==null) ? "":root.element("upmodel").getText());
				res.setUpmodeltime((root.element("upmodeltime") ==null) ? "" : root.element("upmodeltime").getText());
				res.setPowermodelstatus((root.element("powermodelstatus") ==null) ? "" : root.element("powermodelstatus").getText());
				res.setIsChat((root.element("ischat") ==null) ? "" : root.element("ischat").getText());
				res.setChatDetail((root.element("chatdetail")==null) ? "": root.element("chatdetail").getText());

			}
			

		}

		return res;
	}

}
