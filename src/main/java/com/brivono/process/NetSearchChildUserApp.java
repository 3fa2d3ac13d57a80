/*
 * Parses a child-user search XML reply into a ResponseSearchChildUserApp. When status is "1", each
 * /package/result/object element fills a ChildUser from res.getChildUser(), which is then passed
 * to setChildUserList. With no objects, only status and describe are set.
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

public class NetSearchChildUserApp extends VolleyRequest<ResponseSearchChildUserApp>{
	
	public NetSearchChildUserApp(String url, Map<String, String> params,
			Response.Listener<ResponseSearchChildUserApp> listener, Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}
	
	@Override
	protected ResponseSearchChildUserApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {
		SAXReader sr=new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		InputStream is=new ByteArrayInputStream(responseString.getBytes("UTF-8"));
		ResponseSearchChildUserApp res = new ResponseSearchChildUserApp();
		Document doc=sr.read(is);
		
		XPath xpath=DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());	
		res.setDescribe(root.element("describe").getText());
		
		if("1".equalsIgnoreCase(res.getStatus())){
			xpath = DocumentHelper.createXPath("/package/result/object");
			List<?> resultList = xpath.selectNodes(doc);
			if(resultList != null){
				if(resultList.size() > 0){
					for(int i = 0; i < resultList.size(); i++){
						
						ResponseSearchChildUserApp.ChildUser childUser = res.getChildUser();
						Element elem = (Element) resultList.get(i);
						
						// userid and nikename are required in each object and are read without
						// null checks.
						childUser.setUserid(elem.element("userid").getText());
						childUser.setNikename(elem.element("nikename").getText());
						// The defaults here are not all empty: a missing head gives "0" and a
						// missing type gives "1", while telephone and mail fall back to "".
						childUser.setHeadImg((elem.element("head")==null) ? "0" : elem.element("head").getText());
						// For example, an object holding only userid 7 and nikename k yields head
						// "0", type "1", telephone "" and mail "".
						childUser.setUserType((elem.element("type")==null)? "1" :  elem.element("type").getText());
						childUser.setTelephone((elem.element("telephone")==null) ? "" : elem.element("telephone").getText());
						childUser.setMail((elem.element("mail")==null) ? "" : elem.element("mail").getText());

						// Entries are handed over in document order, one call per object.
						res.setChildUserList(childUser);
					}
					return res;
				}
			}
		}
		return res;
	}

}
