// Stands in for the shop server's data and the AppShop/AppShopHandler.ashx actions that the app calls (state in memory, seeded from shop-data.json).
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({ "unchecked", "rawtypes" })
final class Shop {
	/** 业务错误：ErrorCode 100 商品不存在，104 第三方账号未绑定，107 登录已过期，101 其他 */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
	private final String base;
	private final Random random = new Random();
	private final Map<String, String> sessions = new HashMap<String, String>(); // 令牌 → UID
	private final Map<String, String> codes = new HashMap<String, String>(); // 手机/邮箱 → 验证码
	private Map<String, Object> data;
	private long loadedAt;

	Shop(String base) {
		this.base = base;
		reset();
	}

	synchronized void reset() {
		try (InputStream in = Shop.class.getResourceAsStream("/shop-data.json")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				b.write(buf, 0, n);
			data = (Map) Json.parse(b.toString("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException("shop-data.json 无法读取", e);
		}
		sessions.clear();
		codes.clear();
		outbox.clear();
		loadedAt = System.currentTimeMillis();
	}

	synchronized void put(String key, String json) {
		data.put(key, Json.parse(json));
	}

	/** 返回应答 JSON；未知的 action 返回 null */
	synchronized String answer(String action, Map<String, String> p) {
		try {
			Object r = act(action, p);
			return r == null ? null : Json.write(r);
		} catch (Fail f) {
			return Json.write(o("Result", o("Status", "false"), "ErrorCode", f.code, "Msg", f.getMessage()));
		}
	}

	private Object act(String action, Map<String, String> p) {
		switch (action) {
		// ---------------- 商品 ----------------
		case "getdefaultdata": {
			Map h = m(data.get("Home"));
			List items = new ArrayList();
			for (Object id : l(h, "ProductIds"))
				items.add(productVo(product((String) id)));
			return ok(o("Ads", links(l(h, "Ads")), "Navigates", links(l(h, "Navigates")), "Topics", links(l(h, "Topics")),
					"Products", items, "IsSupportMQService", h.get("IsSupportMQService")));
		}
		case "getallcategories":
			return ok(categories(l(data, "Categories")));
		case "getproducts": {
			Set<String> cids = null;
			if (!q(p, "cid").isEmpty())
				collect(l(data, "Categories"), q(p, "cid"), false, cids = new HashSet<String>());
			Map coupon = find(l(data, "Coupons"), "Id", q(p, "couponid"));
			List<Map> list = new ArrayList<Map>();
			for (Object o : l(data, "Products")) {
				Map pr = m(o);
				if ((cids == null || cids.contains(s(pr, "Cid"))) && (q(p, "couponid").isEmpty() || coupon != null && applies(coupon, s(pr, "Id")))
						&& s(pr, "Name").toLowerCase().contains(q(p, "keyword").toLowerCase()))
					list.add(pr);
			}
			Comparator<Map> c = null;
			switch (q(p, "sortby").toLowerCase()) {
			case "saleprice": c = (a, b) -> Double.compare(price(a), price(b)); break;
			case "addeddate": c = (a, b) -> s(a, "AddedDate").compareTo(s(b, "AddedDate")); break;
			case "visticounts": c = (a, b) -> n(a, "VisitCount") - n(b, "VisitCount"); break;
			case "showsalecounts": c = (a, b) -> n(a, "SaleCount") - n(b, "SaleCount"); break;
			}
			if (c != null)
				list.sort("asc".equalsIgnoreCase(q(p, "sortorder")) ? c : c.reversed());
			List vos = new ArrayList();
			for (Map pr : list)
				vos.add(productVo(pr));
			return ok(page(vos, p, "pageindex"));
		}
		case "getproductdetail": {
			Map pr = product(q(p, "productid"));
			if (pr == null)
				throw new Fail(100, "该商品已下架或被删除");
			Map mem = q(p, "sessionid").isEmpty() ? null : member(p);
			String id = s(pr, "Id");
			pr.put("VisitCount", n(pr, "VisitCount") + 1);
			Map r = new LinkedHashMap(pr);
			r.remove("Consultations");
			r.put("Price", money(price(pr)));
			r.put("Stock", "" + stock(pr));
			r.put("SaleCount", s(pr, "SaleCount"));
			r.put("Images", urls(l(pr, "Images")));
			r.put("DefaultSKUId", s(l(pr, "SKUs").get(0), "Id"));
			r.put("HasPromotion", !s(pr, "PromotionTitle").isEmpty());
			r.put("ConsultationCount", "" + l(pr, "Consultations").size());
			r.put("IsFavorite", mem != null && l(mem, "Favorites").contains(id));
			Map act = null;
			for (Object a : l(data, "GroupActivities"))
				if (s(a, "ProductId").equals(id) && "1".equals(actStatus(m(a))))
					act = m(a);
			r.put("FightGroupActivityId", act == null ? 0 : n(act, "ActivityId"));
			List coupons = new ArrayList();
			for (Object c2 : l(data, "Coupons"))
				if (applies(m(c2), id))
					coupons.add(c2);
			r.put("CouponContent", coupons);
			List standards = new ArrayList();
			for (Object st : l(pr, "Standards")) {
				List values = new ArrayList();
				for (Object v : l(st, "Values"))
					values.add(o("Id", s(v, "Id"), "Name", s(v, "Name"), "ImageUrl", url(s(v, "ImageUrl")),
							"hasImage", !s(v, "ImageUrl").isEmpty(), "hasStock", hasStock(pr, s(v, "Id"))));
				standards.add(o("Id", s(st, "Id"), "Name", s(st, "Name"), "Values", values));
			}
			r.put("Standards", standards);
			List rec = new ArrayList();
			for (Object o : l(data, "Products"))
				if (o != pr && rec.size() < 4)
					rec.add(productVo(m(o)));
			r.put("RecommendedProducts", rec);
			return ok(r);
		}
		// ---------------- 购物车 ----------------
		case "getshoppingcart":
			return ok(cart(member(p)));
		case "addtocart": {
			Map mem = member(p);
			int qty = num(q(p, "quantity"), 1);
			List cart = l(mem, "Cart");
			if (!q(p, "giftid").isEmpty()) {
				Map g = find(l(data, "Gifts"), "Id", q(p, "giftid"));
				if (g == null)
					throw new Fail(101, "礼品不存在");
				Map line = find(cart, "GiftId", q(p, "giftid"));
				int nq = (line == null ? 0 : n(line, "Quantity")) + qty;
				if (nq > n(g, "Stock"))
					throw new Fail(101, "礼品库存不足");
				if (nq * n(g, "Point") > n(mem, "Points"))
					throw new Fail(101, "积分不足");
				put(cart, line, "GiftId", q(p, "giftid"), nq);
			} else {
				Map[] ps = sku(q(p, "skuid"));
				if (ps == null)
					throw new Fail(100, "该商品已下架或被删除");
				if (ps[0].get("IsUnSale") == Boolean.TRUE)
					throw new Fail(101, "该商品已下架");
				Map line = find(cart, "SkuId", q(p, "skuid"));
				int nq = (line == null ? 0 : n(line, "Quantity")) + qty;
				if (nq > n(ps[1], "Stock"))
					throw new Fail(101, "库存不足");
				put(cart, line, "SkuId", q(p, "skuid"), nq);
			}
			return ok(cart(mem));
		}
		case "delcartitem": {
			Map mem = member(p);
			final List<String> skus = split(q(p, "skuid") + "," + q(p, "skuids")), gifts = split(q(p, "giftids"));
			l(mem, "Cart").removeIf(x -> skus.contains(s(x, "SkuId")) || gifts.contains(s(x, "GiftId")));
			return ok(cart(mem));
		}
		// ---------------- 会员 ----------------
		case "login": {
			String name = q(p, "username"), oauth = q(p, "oauthtype") + ":" + q(p, "oauthopenid");
			Map mem;
			if (!name.isEmpty()) {
				mem = account(name);
				if (mem == null || !s(mem, "Password").equals(q(p, "password")))
					throw new Fail(101, "用户名或密码错误");
				if (!q(p, "oauthopenid").isEmpty() && !l(mem, "Oauth").contains(oauth))
					l(mem, "Oauth").add(oauth);
			} else if (!q(p, "oauthopenid").isEmpty()) {
				mem = oauthMember(oauth);
				if (mem == null)
					throw new Fail(104, "该账号尚未绑定，请绑定已有账号或直接注册");
			} else
				throw new Fail(101, "用户名或密码错误");
			return ok(session(mem));
		}
		case "regiester": {
			String name = q(p, "username"), oauth = q(p, "oauthtype") + ":" + q(p, "oauthopenid");
			Map mem;
			if (name.isEmpty() && !q(p, "oauthopenid").isEmpty()) {
				if (oauthMember(oauth) != null)
					throw new Fail(101, "该账号已注册，请直接登录");
				mem = newMember(oauth.replace(':', '_').toLowerCase(), "", q(p, "oauthnickname"), q(p, "oauthavatar"));
				l(mem, "Oauth").add(oauth);
			} else {
				if (name.isEmpty() || q(p, "password").isEmpty())
					throw new Fail(101, "用户名和密码不能为空");
				if (account(name) != null)
					throw new Fail(101, "该用户名已被注册");
				boolean mail = name.contains("@");
				if (!mail)
					checkCode(name, q(p, "verifycode"));
				mem = newMember(name, q(p, "password"), name, "");
				mem.put(mail ? "Email" : "Cellphone", name);
			}
			l(data, "Members").add(mem);
			return ok(session(mem));
		}
		case "sendverifycode": {
			String phone = q(p, "phone");
			if (!phone.matches("1\\d{10}"))
				return o("status", "false", "msg", "手机号码格式不正确");
			if (account(phone) != null)
				return o("status", "false", "msg", "该手机号已注册");
			send(phone);
			return o("status", "true", "msg", "验证码已发送");
		}
		case "verficationphoneoremail":
			if (account(q(p, "value")) == null)
				throw new Fail(101, "该手机号或邮箱未注册");
			send(q(p, "value"));
			return done("验证码已发送到 " + q(p, "value"));
		case "verficationphoneoremailnovalid":
			send(q(p, "value"));
			return done("验证码已发送到 " + q(p, "value"));
		case "validverfication":
			checkCode(q(p, "value"), q(p, "verifycode"));
			return done("验证成功");
		case "changepassword": {
			Map mem = account(q(p, "username"));
			if (mem == null)
				throw new Fail(101, "该账号不存在");
			if (q(p, "password").isEmpty() || !q(p, "password").equals(q(p, "againpassword")))
				throw new Fail(101, "两次输入的密码不一致");
			checkCode(q(p, "username"), q(p, "verifycode"));
			mem.put("Password", q(p, "password"));
			return done("密码已重置");
		}
		case "bindphoneoremail": {
			Map mem = member(p);
			String v = q(p, "value");
			Map other = account(v);
			if (other != null && other != mem)
				throw new Fail(101, "该手机号或邮箱已被其他账号使用");
			checkCode(v, q(p, "verifycode"));
			mem.put(v.contains("@") ? "Email" : "Cellphone", v);
			return done("绑定成功");
		}
		case "getcellphoneandemail": {
			Map mem = member(p);
			return o("Result", o("Status", "true", "email", s(mem, "Email"), "cellphone", s(mem, "Cellphone")), "Msg", "");
		}
		case "getmember": {
			Map mem = member(p);
			int waitPay = 0, waitFinish = 0, groups = 0;
			for (Object od : l(mem, "Orders")) {
				waitPay += n(od, "Status") == 1 ? 1 : 0;
				waitFinish += n(od, "Status") == 3 ? 1 : 0;
			}
			for (Object g : l(data, "Groups"))
				if (joined(m(g), mem) != null && "0".equals(groupStatus(m(g))))
					groups++;
			return ok(o("RealName", s(mem, "realName"), "Cellphone", s(mem, "Cellphone"), "Email", s(mem, "Email"),
					"GradeId", s(mem, "GradeId"), "GradeName", s(mem, "GradeName"), "UID", s(mem, "UID"), "Points", s(mem, "Points"),
					"picture", url(s(mem, "picture")), "CellPhoneVerification", !s(mem, "Cellphone").isEmpty(),
					"EmailVerification", !s(mem, "Email").isEmpty(), "Balance", money(d(mem, "Balance")),
					"RequestBalance", money(d(mem, "RequestBalance")), "IsOpenBalance", mem.get("IsOpenBalance") == Boolean.TRUE,
					"ReferralStatus", 0, "EnableAppShake", mem.get("EnableAppShake") == Boolean.TRUE, "WaitPayCount", "" + waitPay,
					"WaitFinishCount", "" + waitFinish, "couponsCount", "" + l(mem, "Coupons").size(), "FightGroupActiveNumber", groups));
		}
		// ---------------- 会员操作（需登录）----------------
		case "signin": {
			Map mem = member(p);
			String today = now().substring(0, 10);
			if (today.equals(s(mem, "LastSignIn")))
				return ok(o("Status", 2, "Points", 0, "Integral", n(mem, "Points")));
			mem.put("LastSignIn", today);
			addPoints(mem, 5, "每日签到");
			return ok(o("Status", 1, "Points", 5, "Integral", n(mem, "Points")));
		}
		case "favorites": {
			List vos = new ArrayList();
			for (Object id : l(member(p), "Favorites")) {
				Map pr = product((String) id);
				if (pr != null)
					vos.add(o("FavoriteId", id, "ProductId", id, "ProductName", s(pr, "Name"), "ProductImage", url(s(pr, "Picture")),
							"RankPrice", price(pr), "MarketPrice", d(pr, "MarketPrice")));
			}
			return ok(page(vos, p, "pageindex"));
		}
		case "addproducttofavorite": {
			List favorites = l(member(p), "Favorites");
			if (product(q(p, "productid")) == null)
				throw new Fail(100, "该商品已下架或被删除");
			if (!favorites.contains(q(p, "productid")))
				favorites.add(0, q(p, "productid"));
			return ok(o("Status", "true", "IsFavorite", true));
		}
		case "deletefavorite":
			l(member(p), "Favorites").remove(q(p, "productid"));
			return ok(o("Status", "true", "IsFavorite", false));
		case "deletefavorites":
			l(member(p), "Favorites").removeAll(split(q(p, "productids")));
			return done("删除成功");
		case "getpointlist": {
			Map mem = member(p);
			Map r = page(l(mem, "PointLog"), p, "pagenumber");
			r.put("Points", s(mem, "Points"));
			return ok(r);
		}
		case "advanceopen": {
			Map mem = member(p);
			if (mem.get("IsOpenBalance") == Boolean.TRUE)
				throw new Fail(101, "预付款账户已开通");
			if (q(p, "password").length() < 6)
				throw new Fail(101, "请设置不少于6位的交易密码");
			mem.put("IsOpenBalance", true);
			mem.put("TradePassword", q(p, "password"));
			return done("预付款账户开通成功");
		}
		case "advanceinfo": {
			Map mem = member(p);
			return ok(o("Balance", money(d(mem, "Balance")), "RequestBalance", money(d(mem, "RequestBalance")), "UID", s(mem, "UID"),
					"IsOpenBalance", mem.get("IsOpenBalance") == Boolean.TRUE));
		}
		case "advancedetails":
			return ok(page(l(member(p), "AdvanceLog"), p, "pageindex"));
		case "orders": {
			int status = num(q(p, "status"), 0);
			List vos = new ArrayList();
			for (Object od : l(member(p), "Orders"))
				if (status == 0 || n(od, "Status") == status)
					vos.add(orderVo(m(od)));
			return ok(page(vos, p, "pageindex"));
		}
		case "closeorder":
		case "finishorder": {
			Map od = find(l(member(p), "Orders"), "OrderId", q(p, "orderid"));
			if (od == null)
				throw new Fail(101, "订单不存在");
			boolean close = action.equals("closeorder");
			if (n(od, "Status") != (close ? 1 : 3))
				throw new Fail(101, close ? "只有待付款的订单可以取消" : "只有已发货的订单可以确认收货");
			od.put("Status", close ? 4 : 5);
			return done(close ? "订单已取消" : "已确认收货");
		}
		case "getcoupon": {
			Map mem = member(p);
			Map c = find(l(data, "Coupons"), "Id", q(p, "couponid"));
			if (c == null)
				throw new Fail(101, "优惠券不存在");
			for (Object x : l(mem, "Coupons"))
				if (String.valueOf(x).equals(s(c, "Id")))
					throw new Fail(101, "您已领取过该优惠券");
			l(mem, "Coupons").add(c.get("Id"));
			return done("领取成功");
		}
		case "productconsultations": {
			Map mem = q(p, "sessionid").isEmpty() ? null : member(p);
			Map pr = product(q(p, "productid"));
			if (pr == null)
				throw new Fail(100, "该商品已下架或被删除");
			if (q(p, "consultationtext").trim().isEmpty())
				throw new Fail(101, "请输入您要咨询的内容");
			l(pr, "Consultations").add(o("UserName", mem != null ? s(mem, "realName") : q(p, "username"),
					"Text", q(p, "consultationtext"), "Time", now()));
			return done("咨询成功");
		}
		case "lotterydraw": {
			Map mem = member(p);
			int times = n(mem, "LotteryChances");
			if (times <= 0)
				throw new Fail(101, "您的抽奖机会已用完");
			mem.put("LotteryChances", --times);
			int total = 0;
			for (Object x : l(data, "Prizes"))
				total += n(x, "Weight");
			int r = random.nextInt(total);
			Map prize = null;
			for (Object x : l(data, "Prizes"))
				if (prize == null && (r -= n(x, "Weight")) < 0)
					prize = m(x);
			if (n(prize, "Points") > 0)
				addPoints(mem, n(prize, "Points"), "摇一摇抽奖");
			return ok(o("Type", n(prize, "Type"), "Name", s(prize, "Name"), "Content", s(prize, "Content"),
					"Integral", s(mem, "Points"), "Times", "" + times));
		}
		// ---------------- 拼团 ----------------
		case "fightgroupactivitylist": {
			List vos = new ArrayList();
			for (Object a : l(data, "GroupActivities"))
				vos.add(activityVo(m(a)));
			return ok(page(vos, p, "pageindex"));
		}
		case "fightgroupactivitydetail": {
			Map a = find(l(data, "GroupActivities"), "ActivityId", q(p, "fightgroupactivityid"));
			if (a == null)
				throw new Fail(101, "拼团活动不存在");
			Map r = activityVo(a), pr = product(s(a, "ProductId"));
			List items = new ArrayList();
			for (Object x : l(data, "Groups")) {
				Map g = m(x);
				if (s(g, "ActivityId").equals(s(a, "ActivityId")) && "0".equals(groupStatus(g))) {
					Object head = l(g, "Members").get(0);
					items.add(o("FightGroupId", s(g, "FightGroupId"), "HeadImage", url(s(head, "HeadImage")), "NickName", s(head, "NickName"),
							"NeedJoinNumber", "" + (n(a, "MaxJoinCount") - l(g, "Members").size()), "JoinNumber", "" + l(g, "Members").size(),
							"RemainTime", remain(g), "Status", "0", "StatusText", "拼团中", "CreateTime", createTime(g)));
				}
			}
			r.put("groupItems", items);
			List skuItems = new ArrayList(), skus = new ArrayList();
			for (Object st : l(pr, "Standards")) {
				List values = new ArrayList();
				for (Object v : l(st, "Values"))
					values.add(o("ValueId", s(v, "Id"), "Value", s(v, "Name"), "ImageUrl", url(s(v, "ImageUrl")),
							"UseAttributeImage", s(v, "ImageUrl").isEmpty() ? "False" : "True", "hasStock", hasStock(pr, s(v, "Id"))));
				skuItems.add(o("AttributeId", s(st, "Id"), "AttributeName", s(st, "Name"), "attributeValue", values));
			}
			for (Object k : l(pr, "SKUs"))
				skus.add(o("SkuId", s(k, "Id"), "SalePrice", s(k, "SalePrice"), "ActivityPrice", s(a, "FightPrice"), "Stock", s(k, "Stock"),
						"ActivityStock", "" + Math.min(n(k, "Stock"), n(a, "ActivityStock"))));
			r.put("productInfo", o("ProductId", s(pr, "Id"), "productpics", urls(l(pr, "Images")), "SalePrice", money(price(pr)),
					"skuItems", skuItems, "skus", skus, "Stock", "" + stock(pr), "ActivityStock", "" + Math.min(stock(pr), n(a, "ActivityStock")),
					"defaultSku", o("SkuId", s(l(pr, "SKUs").get(0), "Id")), "ReviewCount", s(pr, "ReviewCount"),
					"ConsultationCount", "" + l(pr, "Consultations").size(), "IsSupportPodrequest", pr.get("IsSupportPodrequest"),
					"IsSupportTakeOnStore", pr.get("HasStore")));
			return ok(r);
		}
		case "fightgroupdetail":
			return ok(groupVo(group(p), sessionMember(p)));
		case "fightgroupshare": {
			Map g = group(p), a = find(l(data, "GroupActivities"), "ActivityId", s(g, "ActivityId"));
			return ok(o("Id", s(g, "FightGroupId"), "Name", "【拼团】" + s(product(s(a, "ProductId")), "Name"),
					"Desc", "火拼价¥" + s(a, "FightPrice") + "，" + s(a, "MaxJoinCount") + "人成团，快来一起拼！", "Image", url(s(a, "ActivityImage")),
					"ShareUrl", base + "/AppShop/FightGroupDetails.aspx?fightGroupId=" + s(g, "FightGroupId")));
		}
		case "myfightgrouplist": {
			Map mem = member(p);
			List vos = new ArrayList();
			for (Object g : l(data, "Groups"))
				if (joined(m(g), mem) != null)
					vos.add(groupVo(m(g), mem));
			Map r = page(vos, p, "pageindex");
			return ok(o("RecordTotal", "" + r.get("TotalCount"), "detailList", r.get("Data")));
		}
		default:
			return null;
		}
	}

	// ---------------- 会员与验证码 ----------------

	private Map member(Map<String, String> p) {
		Map mem = sessionMember(p);
		if (mem == null)
			throw new Fail(107, "登录已过期，请重新登录");
		return mem;
	}

	private Map sessionMember(Map<String, String> p) {
		return find(l(data, "Members"), "UID", sessions.get(q(p, "sessionid")));
	}

	private Map session(Map mem) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, s(mem, "UID"));
		return o("SessionToken", token, "realName", s(mem, "realName"), "Cellphone", s(mem, "Cellphone"), "Email", s(mem, "Email"),
				"GradeId", s(mem, "GradeId"), "UID", s(mem, "UID"));
	}

	/** 按用户名、手机或邮箱找会员 */
	private Map account(String name) {
		for (Object x : l(data, "Members"))
			if (!name.isEmpty() && (name.equalsIgnoreCase(s(x, "UserName")) || name.equals(s(x, "Cellphone")) || name.equalsIgnoreCase(s(x, "Email"))))
				return m(x);
		return null;
	}

	private Map oauthMember(String oauth) {
		for (Object x : l(data, "Members"))
			if (l(x, "Oauth").contains(oauth))
				return m(x);
		return null;
	}

	private Map newMember(String userName, String password, String realName, String picture) {
		int uid = 0;
		for (Object x : l(data, "Members"))
			uid = Math.max(uid, n(x, "UID"));
		return o("UID", "" + (uid + 1), "UserName", userName, "Password", password, "realName", realName, "Cellphone", "", "Email", "",
				"GradeId", "1", "GradeName", "普通会员", "Points", 0, "picture", picture, "EnableAppShake", true, "LotteryChances", 3,
				"IsOpenBalance", false, "Balance", 0.0, "RequestBalance", 0.0);
	}

	private void send(String to) {
		String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		codes.put(to.toLowerCase(), code);
		outbox.add(to + " 验证码 " + code);
		System.out.println("[shop-server] 发送到 " + to + "：验证码 " + code);
	}

	private void checkCode(String to, String code) {
		if (code.isEmpty() || !code.equals(codes.get(to.toLowerCase())))
			throw new Fail(101, "验证码错误或已失效");
		codes.remove(to.toLowerCase());
	}

	private void addPoints(Map mem, int points, String name) {
		mem.put("Points", n(mem, "Points") + points);
		l(mem, "PointLog").add(0, o("Name", name, "HappendAt", now(), "Point", points, "Mark", ""));
	}

	// ---------------- 商品、购物车、订单 ----------------

	private Map product(String id) {
		return find(l(data, "Products"), "Id", id);
	}

	private Map[] sku(String skuId) {
		for (Object pr : l(data, "Products"))
			for (Object k : l(pr, "SKUs"))
				if (s(k, "Id").equals(skuId))
					return new Map[] { m(pr), m(k) };
		return null;
	}

	private double price(Map pr) {
		double min = Double.MAX_VALUE;
		for (Object k : l(pr, "SKUs"))
			min = Math.min(min, d(k, "SalePrice"));
		return min;
	}

	private int stock(Map pr) {
		int total = 0;
		for (Object k : l(pr, "SKUs"))
			total += n(k, "Stock");
		return total;
	}

	private boolean hasStock(Map pr, String valueId) {
		for (Object k : l(pr, "SKUs"))
			if (Arrays.asList(s(k, "Id").split("_")).contains(valueId) && n(k, "Stock") > 0)
				return true;
		return false;
	}

	private Map productVo(Map pr) {
		return o("Id", s(pr, "Id"), "Name", s(pr, "Name"), "Desc", s(pr, "Desc"), "Price", money(price(pr)), "SaleCount", s(pr, "SaleCount"),
				"Picture", url(s(pr, "Picture")), "Url", base + "/AppShop/ProductDetails.aspx?productId=" + s(pr, "Id"));
	}

	private boolean applies(Map coupon, String productId) {
		return l(coupon, "ProductIds").isEmpty() || l(coupon, "ProductIds").contains(productId);
	}

	private List categories(List cats) {
		List r = new ArrayList();
		for (Object c : cats)
			r.add(o("Cid", s(c, "Cid"), "Name", s(c, "Name"), "Desc", s(c, "Desc"), "Picture", url(s(c, "Picture")),
					"HasChildren", !l(c, "Children").isEmpty(), "subCategories", categories(l(c, "Children"))));
		return r;
	}

	/** 分类 cid 及其全部下级的编号 */
	private void collect(List cats, String cid, boolean inside, Set<String> out) {
		for (Object c : cats) {
			boolean in = inside || s(c, "Cid").equals(cid);
			if (in)
				out.add(s(c, "Cid"));
			collect(l(c, "Children"), cid, in, out);
		}
	}

	private List cart(Map mem) {
		List r = new ArrayList();
		for (Object x : l(mem, "Cart")) {
			int qty = n(x, "Quantity");
			if (!s(x, "GiftId").isEmpty()) {
				Map g = find(l(data, "Gifts"), "Id", s(x, "GiftId"));
				r.add(o("Type", 1, "ProductId", s(g, "Id"), "SkuId", "", "Name", s(g, "Name"), "Quantity", qty, "Stock", n(g, "Stock"),
						"Point", s(g, "Point"), "Price", "0.00", "SkuContent", "", "Image", url(s(g, "Image")), "HasStore", false,
						"IsMobileExclusive", false, "HasEnoughStock", qty <= n(g, "Stock"), "IsValid", true));
				continue;
			}
			Map[] ps = sku(s(x, "SkuId"));
			if (ps == null)
				continue;
			List<String> ids = Arrays.asList(s(ps[1], "Id").split("_"));
			String text = "";
			for (Object st : l(ps[0], "Standards"))
				for (Object v : l(st, "Values"))
					if (ids.contains(s(v, "Id")))
						text += s(st, "Name") + "：" + s(v, "Name") + " ";
			r.add(o("Type", 0, "ProductId", s(ps[0], "Id"), "SkuId", s(ps[1], "Id"), "Name", s(ps[0], "Name"), "Quantity", qty,
					"Stock", n(ps[1], "Stock"), "Point", "0", "Price", money(d(ps[1], "SalePrice")), "SkuContent", text.trim(),
					"Image", url(s(ps[0], "Picture")), "HasStore", ps[0].get("HasStore"), "IsMobileExclusive", d(ps[0], "MobileExclusive") > 0,
					"HasEnoughStock", qty <= n(ps[1], "Stock"), "IsValid", ps[0].get("IsUnSale") != Boolean.TRUE));
		}
		return r;
	}

	private void put(List cart, Map line, String key, String id, int qty) {
		if (qty <= 0)
			cart.remove(line);
		else if (line == null)
			cart.add(o(key, id, "Quantity", qty));
		else
			line.put("Quantity", qty);
	}

	private Map orderVo(Map od) {
		int st = n(od, "Status"), qty = 0;
		double amount = d(od, "Freight");
		List items = new ArrayList();
		for (Object it : l(od, "Items")) {
			qty += n(it, "ProductAmount");
			amount += d(it, "ProductPrice") * n(it, "ProductAmount");
			Map c = new LinkedHashMap(m(it));
			c.put("ProductImage", url(s(it, "ProductImage")));
			items.add(c);
		}
		boolean reviewed = od.get("Reviewed") == Boolean.TRUE;
		return o("OrderId", s(od, "OrderId"), "Status", st, "StatusText", new String[] { "", "等待买家付款", "等待发货", "已发货", "已关闭", "订单已完成" }[st],
				"Amount", amount, "Quantity", qty, "Items", items, "CanCloseOrder", st == 1, "CanRefundOrder", st == 2, "CanFinishOrder", st == 3,
				"CanShowLogistics", st == 3 || st == 5, "CanReturnOrder", st == 5, "CanShowOrderTakeCode", false,
				"IsShowCreview", st == 5 && !reviewed, "CanPreviewOrder", st == 5 && reviewed);
	}

	// ---------------- 拼团 ----------------

	/** 活动状态："1" 进行中，"2" 未开始，"3" 已结束 */
	private String actStatus(Map a) {
		String now = now();
		return now.compareTo(s(a, "StartTime")) < 0 ? "2" : now.compareTo(s(a, "EndTime")) > 0 ? "3" : "1";
	}

	private Map activityVo(Map a) {
		Map pr = product(s(a, "ProductId"));
		String st = actStatus(a);
		return o("ActivityId", s(a, "ActivityId"), "ProductId", s(pr, "Id"), "ProductName", s(pr, "Name"), "StartTime", s(a, "StartTime"),
				"EndTime", s(a, "EndTime"), "ActivityImage", url(s(a, "ActivityImage")), "FightPrice", s(a, "FightPrice"),
				"SalePrice", money(price(pr)), "LimitedHour", s(a, "LimitedHour"), "MaxJoinCount", s(a, "MaxJoinCount"),
				"MaxCount", s(a, "MaxCount"), "Status", st, "StatusText", st.equals("1") ? "进行中" : st.equals("2") ? "未开始" : "已结束");
	}

	private Map group(Map<String, String> p) {
		Map g = find(l(data, "Groups"), "FightGroupId", q(p, "fightgroupid"));
		if (g == null)
			throw new Fail(101, "拼团不存在");
		return g;
	}

	private Map joined(Map g, Map mem) {
		return mem == null ? null : find(l(g, "Members"), "UserId", s(mem, "UID"));
	}

	/** 剩余秒数：种子数据中的 RemainTime 从服务器装载数据时算起 */
	private int remain(Map g) {
		return (int) Math.max(0, (loadedAt + n(g, "RemainTime") * 1000L - System.currentTimeMillis()) / 1000);
	}

	private String createTime(Map g) {
		Map a = find(l(data, "GroupActivities"), "ActivityId", s(g, "ActivityId"));
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(loadedAt + (n(g, "RemainTime") - n(a, "LimitedHour") * 3600L) * 1000));
	}

	/** 拼团状态："0" 拼团中，"1" 成功，"2" 失败 */
	private String groupStatus(Map g) {
		Map a = find(l(data, "GroupActivities"), "ActivityId", s(g, "ActivityId"));
		return l(g, "Members").size() >= n(a, "MaxJoinCount") ? "1" : remain(g) > 0 ? "0" : "2";
	}

	private Map groupVo(Map g, Map mem) {
		Map a = find(l(data, "GroupActivities"), "ActivityId", s(g, "ActivityId")), r = activityVo(a), pr = product(s(a, "ProductId"));
		Map me = joined(g, mem);
		List members = new ArrayList(), joiners = new ArrayList();
		for (Object x : l(g, "Members")) {
			members.add(o("UserId", s(x, "UserId"), "NickName", s(x, "NickName"), "HeadImage", url(s(x, "HeadImage")), "JoinTime", s(x, "JoinTime")));
			joiners.add(o("UserId", s(x, "UserId"), "NickName", s(x, "NickName"), "HeadImage", url(s(x, "HeadImage")), "IsMaster", "" + joiners.isEmpty()));
		}
		String gs = groupStatus(g);
		r.putAll(o("GroupId", s(g, "FightGroupId"), "ProductImage", url(s(a, "ActivityImage")), "productPics", urls(l(pr, "Images")),
				"RemainTime", remain(g), "CreateTime", createTime(g), "GroupStatus", gs,
				"GroupStatusText", gs.equals("0") ? "拼团中" : gs.equals("1") ? "拼团成功" : "拼团失败", "GroupMembers", members, "members", joiners,
				"UserIsJoinGroup", me != null, "IsGroupMaster", me != null && me == l(g, "Members").get(0), "OrderId", me == null ? "" : s(me, "OrderId"),
				"ReviewCount", s(pr, "ReviewCount"), "ConsultationCount", "" + l(pr, "Consultations").size()));
		return r;
	}

	// ---------------- 工具 ----------------

	private Map ok(Object result) {
		return o("Result", result);
	}

	private Map done(String msg) {
		return o("Result", o("Status", "true"), "Msg", msg);
	}

	private Map page(List all, Map<String, String> p, String indexKey) {
		int size = num(q(p, "pagesize"), 10), from = Math.max(0, num(q(p, indexKey), 1) - 1) * size;
		return o("TotalCount", all.size(), "Data", new ArrayList(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))));
	}

	private String url(String path) {
		return path.startsWith("/") ? base + path : path;
	}

	private List urls(List paths) {
		List r = new ArrayList();
		for (Object x : paths)
			r.add(url((String) x));
		return r;
	}

	private List links(List items) {
		List r = new ArrayList();
		for (Object x : items) {
			Map c = new LinkedHashMap(m(x));
			c.put("Picture", url(s(x, "Picture")));
			c.put("Url", url(s(x, "Url")));
			r.add(c);
		}
		return r;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static List<String> split(String ids) {
		List<String> r = new ArrayList<String>();
		for (String id : ids.split(","))
			if (!id.trim().isEmpty())
				r.add(id.trim());
		return r;
	}

	private static int num(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String q(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static Map o(Object... kv) {
		Map r = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2)
			r.put(kv[i], kv[i + 1]);
		return r;
	}

	private static Map m(Object o) {
		return (Map) o;
	}

	private static Map find(List list, String key, String value) {
		for (Object x : list)
			if (value != null && s(x, key).equals(value))
				return m(x);
		return null;
	}

	private static String s(Object map, String key) {
		Object v = map == null ? null : m(map).get(key);
		return v == null ? "" : String.valueOf(v);
	}

	private static int n(Object map, String key) {
		Object v = m(map).get(key);
		return v instanceof Number ? ((Number) v).intValue() : num(s(map, key), 0);
	}

	private static double d(Object map, String key) {
		Object v = m(map).get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : s(map, key).isEmpty() ? 0 : Double.parseDouble(s(map, key));
	}

	/** 取列表，没有时建一个空列表放进去 */
	private static List l(Object map, String key) {
		List v = (List) m(map).get(key);
		if (v == null)
			m(map).put(key, v = new ArrayList());
		return v;
	}
}
