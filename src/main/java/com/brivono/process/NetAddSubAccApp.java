/*
 * Parses the XML reply of a request into a ResponseAddSubAccApp. The text is parsed with dom4j,
 * and status and describe are copied from the package root. When status is "1", the detail text of
 * the first result element is also added. The constructor hands its arguments unchanged to
 * VolleyRequest, and parseXML is its override.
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

public class NetAddSubAccApp extends VolleyRequest<ResponseAddSubAccApp> {

	public NetAddSubAccApp(String url, Map<String, String> params,
			Response.Listener<ResponseAddSubAccApp> listener, Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseAddSubAccApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {
		
		// Each call builds its own reader. The resolver below answers every external entity with
		// an empty reader, so nothing outside the response string is read.
		SAXReader sr=new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		InputStream is=new ByteArrayInputStream(responseString.getBytes("UTF-8"));
		ResponseAddSubAccApp res = new ResponseAddSubAccApp();
		Document doc=sr.read(is);
		
		XPath xpath=DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());	
		res.setDescribe(root.element("describe").getText());
		
		// Only the exact status text "1" reaches this branch; for any other status, detail is left
		// unset.
		if("1".equalsIgnoreCase(res.getStatus())){
			
			//主租户调用成功后，子租户详细信息
			List<?> resultList = DocumentHelper.createXPath("/package/result").selectNodes(doc);
			   if(resultList != null){

		            Element elem = (Element) resultList.get(0);
		            // A result without a detail child gives an empty string rather than null.
		            res.setDetail(elem.element("detail") == null ? "" : elem.element("detail").getText());
		        }
			
		}
		
		return res;
	}

}
