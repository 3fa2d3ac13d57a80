/*
 * Parses a registration XML reply into a ResponseRegisterUserApp. When status is "1", telephone,
 * mail, userid and password are read from the first /package/info element. Each
 * /package/info/result/object element then becomes a subUser carrying userid and nikename, which
 * is passed to setSubUserlist. Every field after status and describe defaults to an empty string
 * when its element is absent.
 */
package com.brivono.process;

import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NetRegisterUserApp extends VolleyRequest<ResponseRegisterUserApp> {

	public NetRegisterUserApp(String url, Map<String, String> params,
			Response.Listener<ResponseRegisterUserApp> listener,	Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseRegisterUserApp parseXML(String responseString)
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
		ResponseRegisterUserApp res = new ResponseRegisterUserApp();
		Document doc = sr.read(is);

		XPath xpath = DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());

		if ("1".equalsIgnoreCase(res.getStatus())) {
			
			xpath = DocumentHelper.createXPath("/package/info");
			// The first info match is used without a size check, so an info element must exist
			// whenever status is "1".
			List<?> resultList = xpath.selectNodes(doc);
			 Element root1 = (Element) resultList.get(0);
			 // One local element is reused for each child lookup. It must be re-read before each
			 // null test, as done here, or the previous child's value would be stored.
			 Element element = root1.element("telephone");
			 res.setTelephone(element == null ? "" : element.getText());
			 element = root1.element("mail");
			 res.setMail(element == null ? "" : element.getText());
			 element = root1.element("userid");
			 res.setUserid(element == null ? "" : element.getText());
			 element = root1.element("password");
			 res.setPassword(element == null ? "" : element.getText());
			 // Sub-users are nested under info rather than directly under package, so this path
			 // differs from the object paths of the other parsers.
			 xpath = DocumentHelper.createXPath("/package/info/result/object");
			if (xpath != null) {
				 resultList = xpath.selectNodes(doc);
				if (resultList != null && resultList.size() > 0) {
					for (int i = 0; i < resultList.size(); i++) {
						ResponseRegisterUserApp.subUser sub = res.getSubUser();
						Element elem = (Element) resultList.get(i);

						sub.setUserid((elem.element("userid")==null) ? "" : elem.element("userid").getText());
						sub.setNikename((elem.element("nikename")==null) ? "" : elem.element("nikename").getText());

						res.setSubUserlist(sub);
					}
					return res;
				}
			}

		}

		return res;
	}

}
