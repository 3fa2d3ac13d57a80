/*
 * Parses an alert-history XML reply into a ResponseHistoryWarnUserApp. After it reads status and
 * describe, a status of "1" makes it walk every /package/result/object element in document order.
 * Each element fills a HistoryWarn obtained from res.getHistoryWarn(), which is then handed back
 * through setHistoryWarnList. Required children are read directly, while gps, setgps, setradius,
 * settime and setalertstatus fall back to empty strings.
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

public class NetHistoryWarnUserApp extends
		VolleyRequest<ResponseHistoryWarnUserApp> {
	
	public NetHistoryWarnUserApp(String url, Map<String, String> params,
			Response.Listener<ResponseHistoryWarnUserApp> listener,
			Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseHistoryWarnUserApp parseXML(String responseString)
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
		ResponseHistoryWarnUserApp res = new ResponseHistoryWarnUserApp();
		
		Document doc=sr.read(is);
		
		XPath xpath=DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());	
		res.setDescribe(root.element("describe").getText());
		
		// Any status other than the exact text "1" returns the response with only status and
		// describe set.
		if("1".equalsIgnoreCase(res.getStatus())){
			xpath=DocumentHelper.createXPath("/package/result/object");
			if (xpath != null) {
				List<?> resultList = xpath.selectNodes(doc);
				if (resultList != null) {
					// An empty match list skips the loop, so setHistoryWarnList is not called for
					// a reply with no object elements.
					if (resultList.size() > 0) {
						for (int i = 0; i < resultList.size(); i++) {
							ResponseHistoryWarnUserApp.HistoryWarn historyWarn = res.getHistoryWarn();
							Element elem = (Element) resultList.get(i);
							
							// alertstatus is copied both into type here and into alertstatus
							// below. alertstatus, userid, time, nikename, fencenikename, address,
							// alertcentent and alertlifting have no null check and must be present
							// in each object.
							historyWarn.setType(elem.element("alertstatus").getText());
							historyWarn.setUserid(elem.element("userid").getText());
							historyWarn.setTime(elem.element("time").getText());
							historyWarn.setNikename(elem.element("nikename").getText());
							historyWarn.setFenceNikename(elem.element("fencenikename").getText());
							//发出告警时，监控设备位置
							if(elem.element("gps")!=null){
							
								// Inside gps, both lng and lat are read without checks, so a gps
								// element must contain both; without gps, both coordinates become
								// empty strings.
								historyWarn.setCurrentgpslng(elem.element("gps").element("lng").getText());
								historyWarn.setCurrentgpslat(elem.element("gps").element("lat").getText());
							}else{
								historyWarn.setCurrentgpslng("");
								historyWarn.setCurrentgpslat("");
							}
							//发出告警时，监控设备地址
							historyWarn.setAddress(elem.element("address").getText());
							//告警内容
							historyWarn.setAlertcentent(elem.element("alertcentent").getText());
							//告警类型
							historyWarn.setAlertstatus(elem.element("alertstatus").getText());
							//电子围栏内告警方式
							historyWarn.setAlertlifting(elem.element("alertlifting").getText());
							//设置范围告警时，地理围栏的中心点位置
							if(elem.element("setgps")!=null){
								// setgps follows the same rule as gps: lng and lat are required
								// inside it, and its absence yields empty coordinates.
								historyWarn.setSetgpslng(elem.element("setgps").element("lng").getText());
								historyWarn.setSetgpslat(elem.element("setgps").element("lat").getText());
							}else{
								historyWarn.setSetgpslng("");
								historyWarn.setSetgpslat("");
							}
							//设置范围时围栏半径
							historyWarn.setSetradius((elem.element("setradius")==null) ? "" : elem.element("setradius").getText());
							//设置定位时，多长时间定位一次
							historyWarn.setSettime((elem.element("settime")==null) ? "" : elem.element("settime").getText());
							//告警方式
							historyWarn.setSetalertstatus((elem.element("setalertstatus")==null) ? "" : elem.element("setalertstatus").getText());							
							
							// Each pass hands its HistoryWarn over here. For example, an object
							// that lacks setradius and settime but has setalertstatus 2 stores "",
							// "" and "2" for those fields.
							res.setHistoryWarnList(historyWarn);
						}
					}
			}
		}
		}
		return res;
	}

}
