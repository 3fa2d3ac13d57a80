package com.brivono.util;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import android.util.Log;

/**
 * Fetches an XML document and reads the text of named elements. The bytes are parsed as they come,
 * so the XML declaration's encoding applies.
 */
public class XmlParser {

	private static final String TAG = "XmlParser";
	private final URL url;

	public XmlParser(URL url) {
		this.url = url;
	}

	/**
	 * node name -> text of the first element of that name anywhere in the document. Names not
	 * found are left out; the map is empty when the fetch or the parse fails.
	 */
	public Map<String, String> getValue(String[] nodes) {
		Map<String, String> map = new HashMap<String, String>();
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			is = conn.getInputStream();
			SAXReader sr = new SAXReader();
			// 不加载外部实体
			sr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = sr.read(is);
			for (String node : nodes) {
				Element e = (Element) DocumentHelper.createXPath("//" + node).selectSingleNode(doc);
				if (e != null) {
					map.put(node, e.getTextTrim());
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "no data from " + url, e);
			map.clear();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return map;
	}
}
