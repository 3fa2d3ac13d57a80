/*
 * Plain holder for status, describe, price, sale, rate and notiUrl strings.
 * NetSearchHardWarePriceApp fills the last four only when status is "1", using "" for any missing
 * tag, so after that parse a null price means the status was not "1".
 */
package com.brivono.process;

public class ResponseSearchHardWarePriceApp {

	private String status;
	private String describe;
	private String price;
	private String sale;
	private String rate;
	private String notiUrl;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSale() {
		return sale;
	}

	public void setSale(String sale) {
		this.sale = sale;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getNotiUrl() {
		return notiUrl;
	}

	public void setNotiUrl(String notiUrl) {
		this.notiUrl = notiUrl;
	}
}
