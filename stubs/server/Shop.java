// Stand-in for the app's backend: the shop (/alipay/appBuyTermInfo.action), prices from shop.properties, orders kept unpaid.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Shop {

	static void register() {
		Backend.page("/alipay/appBuyTermInfo.action", Shop::serve);
		// The payment service's notice would mark an order paid; without its key its signature cannot be checked.
		Backend.page("/alipay/notify.action", (b, x) -> Backend.send(x, 200, "text/plain; charset=UTF-8", "fail"));
	}

	// Outside /location, so the login check is made here.
	static void serve(Backend b, HttpExchange x) throws IOException {
		Map<String, String> p = Backend.query(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		Xml reply;
		synchronized (b.store) {
			reply = b.store.guard(p.get("userid"), p.get("imei"));
			if (reply == null) {
				reply = run(b, p);
			}
		}
		Backend.send(x, 200, "text/xml; charset=UTF-8", reply.toString());
	}

	// B00TBD001/002: the watch's price and order; B00VIP001/002: those of the plan of "plan" months.
	static Xml run(Backend b, Map<String, String> p) {
		String code = String.valueOf(p.get("code"));
		String item = code.startsWith("B00VIP") ? "vip." + p.get("plan") : "watch";
		String[] price = Backend.properties("shop.properties").getProperty(item, "").split(" ");
		if (price.length < 3) {
			return Xml.fail("0", "无此商品");
		}
		if (code.equals("B00TBD001") || code.equals("B00VIP001")) {
			return Xml.ok("").open("result").el("price", price[0]).el("sale", price[1]).el("rate", price[2]).close();
		}
		if (!code.equals("B00TBD002") && !code.equals("B00VIP002")) {
			return Xml.fail("0", "未知的操作码");
		}
		String ordercode = p.get("ordercode");
		if (ordercode == null || ordercode.isEmpty() || b.store.orders.containsKey(ordercode)) {
			return Xml.fail("0", "订单号无效");
		}
		Store.Order o = new Store.Order();
		o.userid = p.get("userid");
		o.item = item;
		o.quantity = 1;
		if (item.equals("watch")) {
			String q = p.getOrDefault("addrqua", "");
			o.quantity = q.matches("\\d{1,2}") ? Integer.parseInt(q) : 0;
			o.colour = p.getOrDefault("addrcode", "");
			o.name = p.getOrDefault("addrname", "").trim();
			o.phone = p.getOrDefault("addrphone", "").trim();
			o.addr = p.getOrDefault("addr", "").trim();
			if (!o.colour.matches("[123]")) {
				return Xml.fail("0", "请选择手表颜色");
			}
			if (o.quantity < 1) {
				return Xml.fail("0", "购买数量应为1到99");
			}
			if (o.name.isEmpty() || o.phone.isEmpty() || o.addr.isEmpty()) {
				return Xml.fail("0", "请填写收货人姓名、电话和地址");
			}
		}
		o.amount = Double.parseDouble(price[1]) * o.quantity;
		b.store.orders.put(ordercode, o);
		return Xml.ok("订单已生成，请付款").open("result")
				.el("notiurl", "http://127.0.0.1:" + b.port() + "/alipay/notify.action").close();
	}
}
