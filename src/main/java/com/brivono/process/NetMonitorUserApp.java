/*
 * Parses an XML reply into a ResponseMonitorUserApp with one MonitorUser entry per
 * /package/result/object element, read only when status is "1". For each object it copies the id,
 * name, head image, address, last GPS time, coordinates, city id, contact data and accuracy. It
 * then logs the name and GPS time and passes the entry to setMonitorUserList. userid, nikename and
 * head are required; every other field falls back to an empty string when absent.
 */
package com.brivono.process;

import android.util.Log;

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

public class NetMonitorUserApp extends VolleyRequest<ResponseMonitorUserApp> {

	public NetMonitorUserApp(String url, Map<String, String> params,
			Response.Listener<ResponseMonitorUserApp> listener,
			Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseMonitorUserApp parseXML(String responseString)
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
		ResponseMonitorUserApp res = new ResponseMonitorUserApp();
		Document doc = sr.read(is);

		XPath xpath = DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());

		if ("1".equalsIgnoreCase(res.getStatus())) {
			xpath = DocumentHelper.createXPath("/package/result/object");
			if (xpath != null) {
				List<?> resultList = xpath.selectNodes(doc);
				// An empty match list skips the loop, so only status and describe are set.
				if (resultList != null && resultList.size() > 0) {
					for (int i = 0; i < resultList.size(); i++) {
						// The MonitorUser to fill is fetched from res on each pass, and each pass
						// ends by handing it to setMonitorUserList.
						ResponseMonitorUserApp.MonitorUser monitor = res.getMonitorUser();
						Element elem = (Element) resultList.get(i);

						monitor.setUserid(elem.element("userid").getText());
						monitor.setNikename(elem.element("nikename").getText());
						monitor.setHeadImg(elem.element("head").getText());
						monitor.setAddress((elem.element("address") == null) ? "" : elem.element("address").getText());
						monitor.setEndgpstime((elem.element("endgpstime") == null) ? "" : elem.element("endgpstime").getText());
						// A missing gps gives empty coordinates. A gps element with only lng gives
						// the longitude and an empty latitude, since each coordinate is checked on
						// its own.
						if (elem.element("gps") != null) {
							monitor.setGpslng((elem.element("gps").element("lng") == null) ? "" : elem.element("gps").element("lng").getText());
							monitor.setGpslat((elem.element("gps").element("lat") == null) ? "" : elem.element("gps").element("lat").getText());
						} else {
							monitor.setGpslng("");
							monitor.setGpslat("");
						}
						monitor.setCityId((elem.element("cityid") == null) ? "" : elem.element("cityid").getText());
						monitor.setTelephone((elem.element("telephone") == null) ? "" : elem.element("telephone").getText());
						monitor.setMail((elem.element("mail") == null) ? "" : elem.element("mail").getText());
						monitor.setAccuracy((elem.element("accuracy") == null) ? "" : elem.element("accuracy").getText());
						// Logs the nickname and endgpstime under the tag NetMonitorUserApp, joined
						// with no separator between them.
						Log.i("NetMonitorUserApp", monitor.getNikename()
								+ monitor.getEndgpstime());

						res.setMonitorUserList(monitor);
					}
					return res;
				}
			}
		}

		return res;
	}

}
