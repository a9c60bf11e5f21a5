/*
 * Turns server reply text into entity objects for the screens. Each public getter picks one slice
 * of a reply: most go through result, which first runs root to reject replies marked as failed and
 * then demands an object under Result, and page adds the TotalCount/Data paging wrapper on top.
 * obj, into, list and fill copy JSON values into the public fields of entity classes by
 * reflection, recursing into nested entities and lists. Failures surface as HiDataException with a
 * code and message; getProductCoupons turns any failure into an empty list, and
 * getOperationResultVo reports a failed Status as Success=false instead of throwing.
 */
package com.evtavio.mobile.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evtavio.mobile.entities.AdVo;
import com.evtavio.mobile.entities.BalanceVo;
import com.evtavio.mobile.entities.CategoryVo;
import com.evtavio.mobile.entities.CertVo;
import com.evtavio.mobile.entities.CouponVo;
import com.evtavio.mobile.entities.FavoriteVo;
import com.evtavio.mobile.entities.GroupDetailVo;
import com.evtavio.mobile.entities.GroupMemberVo;
import com.evtavio.mobile.entities.GroupProductList;
import com.evtavio.mobile.entities.GroupShareVo;
import com.evtavio.mobile.entities.HomeTopicVo;
import com.evtavio.mobile.entities.ImprestVo;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.entities.LotteryVo;
import com.evtavio.mobile.entities.MyGroupListVo;
import com.evtavio.mobile.entities.NavigateVo;
import com.evtavio.mobile.entities.OperationResultVo;
import com.evtavio.mobile.entities.OrderVo;
import com.evtavio.mobile.entities.PointVo;
import com.evtavio.mobile.entities.ProductDetailVo;
import com.evtavio.mobile.entities.ProductVo;
import com.evtavio.mobile.entities.SignInVo;
import com.evtavio.mobile.entities.UserInfoExtraVo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.exceptions.HiDataException;

/**
 * 服务器应答解析。
 * 约定：成功 {"Result":...}；失败 {"Result":{"Status":"false"},"ErrorCode":107,"Msg":"登录已过期"}
 * （100 商品已删除，104 第三方账号未绑定，107 登录已过期）；操作结果 {"Result":{"Status":"true"},"Msg":"..."}；
 * 分页列表 {"Result":{"TotalCount":总数,"Data":[...]}}，CurrentCount 为本页条数。
 * 下面注释中的 XxxVo 表示一个对象，其键名与该实体类的公有字段同名（String 字段缺省为 ""，Boolean 缺省为 false）。
 */
public class DataParser {

	// getDefaultData: {"Result":{"Ads":[AdVo],"Navigates":[NavigateVo],"Topics":[HomeTopicVo],"Products":[ProductVo],"IsSupportMQService":true}}
	public static List<AdVo> getHomeAds(String json) throws HiDataException {
		// Each home getter parses the whole reply again, so reading ads, navigation, topics,
		// products and the MQ flag from one reply parses it five times; a missing array gives an
		// empty list, not an error.
		return list(result(json).optJSONArray("Ads"), AdVo.class);
	}

	// getDefaultData: {"Result":{"IsSupportMQService":true|false,...}}
	public static boolean isSupportMQService(String json) throws HiDataException {
		return result(json).optBoolean("IsSupportMQService");
	}

	// getDefaultData: {"Result":{"Navigates":[NavigateVo],...}}
	public static List<NavigateVo> getHomeNavigate(String json) throws HiDataException {
		return list(result(json).optJSONArray("Navigates"), NavigateVo.class);
	}

	// getDefaultData: {"Result":{"Topics":[HomeTopicVo],...}}
	public static List<HomeTopicVo> getHomeTopic(String json) throws HiDataException {
		return list(result(json).optJSONArray("Topics"), HomeTopicVo.class);
	}

	// getDefaultData: {"Result":{"Products":[ProductVo（Picture 为 thumbs180/180_ 缩略图）],...}}
	public static List<ProductVo> getHomeItems(String json) throws HiDataException {
		return list(result(json).optJSONArray("Products"), ProductVo.class);
	}

	// signIn: {"Result":{"Status":1 签到成功|0 失败|2 已签到,"Points":本次积分,"Integral":当前积分}}
	public static SignInVo getHomeSignIn(String json) throws HiDataException {
		// Status here is a number, so a failed sign-in (0) does not read as the text false and
		// root does not throw; the caller must check Status itself.
		return obj(result(json), SignInVo.class);
	}

	// getAllCategories: {"Result":[{"Cid","Name","Desc","Picture","HasChildren","subCategories":[同样的子分类]}]}
	public static List<CategoryVo> getCategories(String json) throws HiDataException {
		// Result is an array here, so this goes through root instead of result: optJSONObject
		// returns null for an array and result would throw the format error. If Result holds no
		// array, the list is empty.
		return list(root(json).optJSONArray("Result"), CategoryVo.class);
	}

	// CategoryVo.subCategories 的原文：[{"Cid","Name","HasChildren","subCategories":[...]}]，可为空
	public static List<CategoryVo> getSubCategories(String json) throws HiDataException {
		// Takes the raw text that fill keeps for subCategories; null or blank text, as for a
		// category without children, gives an empty list instead of the format error array would
		// raise.
		if (json == null || json.trim().isEmpty())
			return new ArrayList<CategoryVo>();
		return list(array(json), CategoryVo.class);
	}

	// getShoppingCart/addToCart/delCartItem: {"Result":[CertVo（Type 1 为积分礼品，ProductId 为礼品 Id）]}
	public static List<CertVo> getCertProducts(String json) throws HiDataException {
		// Cart replies also carry an array under Result, hence root rather than result.
		return list(root(json).optJSONArray("Result"), CertVo.class);
	}

	// getProducts: {"Result":{"TotalCount":n,"Data":[ProductVo]}}
	public static ListResultVo<ProductVo> getProducts(String json) throws HiDataException {
		return page(json, ProductVo.class);
	}

	// getProductDetail: {"Result":ProductDetailVo（"Images":[url],"Standards":[{"Id","Name","Values":[ProductStandardValueVo]}],"SKUs":[ProductSkuVo],"CouponContent":[CouponVo]）+"RecommendedProducts":[ProductVo]}
	public static ProductDetailVo getProductDetail(String json) throws HiDataException {
		// Nested lists and entities of the detail are filled by the recursion in fill;
		// CouponContent comes back as raw text and is parsed later by getProductCoupons.
		return obj(result(json), ProductDetailVo.class);
	}

	// getProductDetail: {"Result":{"RecommendedProducts":[ProductVo],...}}
	public static List<ProductVo> getProductRecommendeds(String json) throws HiDataException {
		return list(result(json).optJSONArray("RecommendedProducts"), ProductVo.class);
	}

	// AddProductToFavorite/DeleteFavorite: {"Result":{"Status":"true","IsFavorite":true|false}}
	public static boolean getProductFavorite(String json) throws HiDataException {
		// Gives the favourite state after the change; an absent IsFavorite reads as false.
		return result(json).optBoolean("IsFavorite");
	}

	// Orders: {"Result":{"TotalCount":n,"Data":[OrderVo 订单字段+"Items":[{"ProductId","ProductName","ProductSkuText","ProductPrice","ProductAmount","ProductImage","productStatueText"}]]}}
	// 每个商品行一条 OrderVo，订单首行 HasHeader，末行 HasFooter；CurrentCount 为本页订单数
	public static ListResultVo<OrderVo> getOrderList(String json) throws HiDataException {
		// Unlike page, this flattens each order into one OrderVo per product line, so Data.size()
		// counts lines while CurrentCount counts orders.
		JSONObject r = result(json);
		ListResultVo<OrderVo> ret = new ListResultVo<OrderVo>();
		ret.TotalCount = r.optInt("TotalCount");
		JSONArray orders = r.optJSONArray("Data");
		for (int i = 0; orders != null && i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			JSONArray items = order.optJSONArray("Items");
			// An order with no Items still yields one line carrying only order fields. Example: 3
			// items give n=3; an empty or absent Items array gives n=1.
			int n = items == null || items.length() == 0 ? 1 : items.length();
			for (int j = 0; j < n; j++) {
				// Each line starts as a fresh copy of the order fields; into then overlays the
				// item onto the same object, so an item key overwrites an order value of the same
				// name, while keys the item lacks leave the order value in place, since fill only
				// defaults String and Boolean fields that are still null.
				OrderVo line = obj(order, OrderVo.class);
				if (items != null && j < items.length())
					into(items.optJSONObject(j), line);
				// For n=3 the header falls on j=0 and the footer on j=2; with n=1 the single line
				// is both.
				line.HasHeader = j == 0;
				line.HasFooter = j == n - 1;
				ret.Data.add(line);
			}
			// Counted once per order, after all its lines are added.
			ret.CurrentCount++;
		}
		return ret;
	}

	// CloseOrder: {"Result":{"Status":"true"},"Msg":"..."}
	public static boolean getCancelOrderResult(String json) throws HiDataException {
		return done(json);
	}

	// FinishOrder/ProductConsultations: {"Result":{"Status":"true"},"Msg":"..."}
	public static boolean getOperationResult(String json) throws HiDataException {
		return done(json);
	}

	// 验证码、绑定、改密码: {"Result":{"Status":"true"|"false"},"Msg":"..."}；失败不抛出，Success=false
	public static OperationResultVo getOperationResultVo(String json) throws HiDataException {
		// Uses parse instead of root, so Status false comes back as Success=false with the
		// server's Msg rather than an exception; text that is not JSON still throws the format
		// error.
		JSONObject o = parse(json);
		JSONObject r = o.optJSONObject("Result");
		OperationResultVo ret = new OperationResultVo();
		// Only an explicit Status of false, in any case, fails; a Result without Status counts as
		// success, and no Result object as failure.
		ret.Success = r != null && !"false".equalsIgnoreCase(r.optString("Status"));
		ret.Message = o.optString("Msg");
		return ret;
	}

	// login/regiester: {"Result":UserInfoVo}；第三方账号未绑定时 ErrorCode 104
	public static UserInfoVo getUserInfo(String json) throws HiDataException {
		return obj(result(json), UserInfoVo.class);
	}

	// getMember: {"Result":UserInfoExtraVo}
	public static UserInfoExtraVo getUserInfoExtra(String json) throws HiDataException {
		return obj(result(json), UserInfoExtraVo.class);
	}

	// Favorites: {"Result":{"TotalCount":n,"Data":[FavoriteVo]}}
	public static ListResultVo<FavoriteVo> getFavoriteList(String json) throws HiDataException {
		return page(json, FavoriteVo.class);
	}

	// DeleteFavorites: {"Result":{"Status":"true"},"Msg":"..."}
	public static boolean getDeleteFavoriteResult(String json) throws HiDataException {
		return done(json);
	}

	// AdvanceDetails: {"Result":{"TotalCount":n,"Data":[ImprestVo]}}
	public static ListResultVo<ImprestVo> getImprestList(String json) throws HiDataException {
		return page(json, ImprestVo.class);
	}

	// AdvanceInfo: {"Result":BalanceVo（"Balance","RequestBalance" 为数字文本）}
	public static BalanceVo getUserBalance(String json) throws HiDataException {
		return obj(result(json), BalanceVo.class);
	}

	// AdvanceOpen: {"Result":{"Status":"true"},"Msg":"..."}
	public static boolean getAdvanceOpenResult(String json) throws HiDataException {
		return done(json);
	}

	// ProductDetailVo.CouponContent 的原文：[CouponVo]；无法解析时为空列表
	public static List<CouponVo> getProductCoupons(String json) {
		// Every failure, including non-array text and elements that are not objects, is swallowed
		// and yields an empty list.
		try {
			return list(array(json), CouponVo.class);
		} catch (Exception e) {
			return new ArrayList<CouponVo>();
		}
	}

	// GetCoupon: {"Result":{"Status":"true"},"Msg":"..."}
	public static boolean getTakeCouponResult(String json) throws HiDataException {
		return done(json);
	}

	// GetPointList: {"Result":{"Points":"当前积分","TotalCount":n,"Data":[PointVo]}}
	public static String getPoint(String json) throws HiDataException {
		// Only the Points text; the paged records of the same reply come from getPoints.
		return result(json).optString("Points");
	}

	// GetPointList: {"Result":{"Points":"...","TotalCount":n,"Data":[PointVo]}}
	public static ListResultVo<PointVo> getPoints(String json) throws HiDataException {
		return page(json, PointVo.class);
	}

	// lotteryDraw: {"Result":{"Type":2 中奖|1 未中,"Name","Content","Integral":"当前积分","Times":"剩余次数"}}
	public static LotteryVo getLotteryResult(String json) throws HiDataException {
		return obj(result(json), LotteryVo.class);
	}

	// FightGroupActivityList: {"Result":{"TotalCount":n,"Data":[GroupProductList（Status "1" 进行中|"2" 未开始|"3" 已结束）]}}
	public static ListResultVo<GroupProductList> getGroupProductList(String json) throws HiDataException {
		return page(json, GroupProductList.class);
	}

	// FightGroupActivityDetail: {"Result":GroupDetailVo（"groupItems":[GroupItemVo],"productInfo":GroupProductInfoVo（"productpics":[url],"skuItems":[{"AttributeName","attributeValue":[GroupAttributeValueVo]}],"skus":[GroupSkus],"defaultSku":GroupSkuVo））}
	public static GroupDetailVo getGroupProductDetail(String json) throws HiDataException {
		return obj(result(json), GroupDetailVo.class);
	}

	// FightGroupDetail: {"Result":GroupMemberVo（"GroupMembers":[MemberListVo]，GroupStatus "0" 进行中|"1" 成功|"2" 失败）}
	public static GroupMemberVo getGroupMember(String json) throws HiDataException {
		return obj(result(json), GroupMemberVo.class);
	}

	// FightGroupShare: {"Result":GroupShareVo}
	public static GroupShareVo getGroupShareDetial(String json) throws HiDataException {
		return obj(result(json), GroupShareVo.class);
	}

	// MyFightGroupList: {"Result":{"RecordTotal":"n","detailList":[MyGroupDetailVo（"members":[MyGroupMemberListVo]）]}}
	public static MyGroupListVo getMyGroupList(String json) throws HiDataException {
		return obj(result(json), MyGroupListVo.class);
	}

	/**
	 * optBoolean accepts true or the text true, and an absent Status gives false. A Status of
	 * false never gets here because root has already thrown with the server's ErrorCode and Msg.
	 */
	private static boolean done(String json) throws HiDataException {
		return result(json).optBoolean("Status");
	}

	/**
	 * TotalCount defaults to 0, an absent Data array gives an empty list, and CurrentCount is this
	 * page's size. Example: {"Result":{"TotalCount":25,"Data":[three objects]}} gives TotalCount
	 * 25, CurrentCount 3.
	 */
	private static <T> ListResultVo<T> page(String json, Class<T> c) throws HiDataException {
		JSONObject r = result(json);
		ListResultVo<T> ret = new ListResultVo<T>();
		ret.TotalCount = r.optInt("TotalCount");
		ret.Data = list(r.optJSONArray("Data"), c);
		ret.CurrentCount = ret.Data.size();
		return ret;
	}

	/**
	 * Requires Result to be an object; an array or plain value under Result, which root lets
	 * through, fails here with the format error.
	 */
	private static JSONObject result(String json) throws HiDataException {
		JSONObject r = root(json).optJSONObject("Result");
		if (r == null)
			throw error(HiDataException.ERROR_RESULT_UNKNOW, "数据格式错误");
		return r;
	}

	// 外层：Result.Status 为 "false" 时按 ErrorCode/Msg 抛出
	private static JSONObject root(String json) throws HiDataException {
		JSONObject o = parse(json);
		JSONObject r = o.optJSONObject("Result");
		// Fails when the Result key is absent, or when Result is an object whose Status reads
		// false in any case; ErrorCode and Msg come from the top level, falling back to the
		// generic code and text. Example:
		// {"Result":{"Status":"false"},"ErrorCode":107,"Msg":"..."} throws with ErrorCode 107. A
		// Result array, or an object without Status, passes.
		if (!o.has("Result") || r != null && "false".equalsIgnoreCase(r.optString("Status")))
			throw error(o.optInt("ErrorCode", HiDataException.ERROR_RESULT_UNKNOW), o.optString("Msg", "数据格式错误"));
		return o;
	}

	/**
	 * Any parse failure becomes the generic format error, so callers never see a JSONException;
	 * array below does the same for array text.
	 */
	private static JSONObject parse(String json) throws HiDataException {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			throw error(HiDataException.ERROR_RESULT_UNKNOW, "数据格式错误");
		}
	}

	private static JSONArray array(String json) throws HiDataException {
		try {
			return new JSONArray(json);
		} catch (Exception e) {
			throw error(HiDataException.ERROR_RESULT_UNKNOW, "数据格式错误");
		}
	}

	/**
	 * Builds rather than throws, so call sites write throw error(...) and the compiler sees the
	 * method end there.
	 */
	private static HiDataException error(int code, String msg) {
		HiDataException e = new HiDataException();
		e.ErrorCode = code;
		e.Message = msg;
		return e;
	}

	private static <T> T obj(JSONObject o, Class<T> c) throws HiDataException {
		try {
			// The class needs an accessible no-argument constructor; reflective failures map to
			// the format error, while bad JSON values are handled inside into.
			return into(o, c.newInstance());
		} catch (ReflectiveOperationException e) {
			throw error(HiDataException.ERROR_RESULT_UNKNOW, "数据格式错误");
		}
	}

	private static <T> T into(JSONObject o, T vo) throws HiDataException {
		try {
			return fill(o, vo);
		} catch (HiDataException e) {
			// An exception already raised deeper, e.g. by a nested obj, passes through unchanged
			// so its code survives; any other one, such as getInt on non-numeric text, becomes the
			// format error.
			throw e;
		} catch (Exception e) {
			throw error(HiDataException.ERROR_RESULT_UNKNOW, "数据格式错误");
		}
	}

	private static <T> List<T> list(JSONArray a, Class<T> c) throws HiDataException {
		List<T> ret = new ArrayList<T>();
		// A null array (key absent) gives an empty list. String elements are read with optString;
		// any other element must be an object, since a non-object element reaches fill as null and
		// ends as the format error.
		for (int i = 0; a != null && i < a.length(); i++) {
			if (c == String.class)
				ret.add(c.cast(a.optString(i)));
			else
				ret.add(obj(a.optJSONObject(i), c));
		}
		return ret;
	}

	// 按公有字段名从 JSON 取值：数字、布尔、文本（对象或数组取其原文）、List<...> 与嵌套实体
	private static <T> T fill(JSONObject o, T vo) throws Exception {
		// getFields returns only public fields, inherited ones included; other fields are never
		// written.
		for (Field f : vo.getClass().getFields()) {
			// Static and final fields are left alone; setting a final field would fail.
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			String k = f.getName();
			Class<?> t = f.getType();
			// An absent key or JSON null leaves the field as is, except that a still-null String
			// becomes empty text and a still-null Boolean becomes false; int, double and primitive
			// boolean keep their values. Otherwise the field type picks the reader: String takes
			// optString, which for an object or array yields its JSON text, and the number and
			// boolean getters also accept matching text, e.g. "3" fills an int with 3 while "abc"
			// throws and ends as the format error.
			if (o.isNull(k)) {
				if (t == String.class && f.get(vo) == null)
					f.set(vo, "");
				else if (t == Boolean.class && f.get(vo) == null)
					f.set(vo, false);
			} else if (t == String.class)
				f.set(vo, o.optString(k));
			else if (t == int.class || t == Integer.class)
				f.set(vo, o.getInt(k));
			else if (t == double.class || t == Double.class)
				f.set(vo, o.getDouble(k));
			else if (t == boolean.class || t == Boolean.class)
				f.set(vo, o.getBoolean(k));
			else if (List.class.isAssignableFrom(t)) {
				// The element class comes from the field's generic declaration, e.g.
				// List<CouponVo> gives CouponVo; a raw List, a wildcard or a nested generic
				// argument cannot be cast to Class and ends as the format error, as does a value
				// that is not an array.
				Type e = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
				// Any other field type is taken as a nested entity, built with its no-argument
				// constructor and filled recursively; a value that is not an object makes
				// getJSONObject throw.
				f.set(vo, list(o.getJSONArray(k), (Class<?>) e));
			} else
				f.set(vo, fill(o.getJSONObject(k), t.newInstance()));
		}
		// Returns the instance it was given, so getOrderList can fill an existing object a second
		// time.
		return vo;
	}
}
