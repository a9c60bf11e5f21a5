/*
 * Builds the server URLs the app calls: the constructor reads the base address from the app_url
 * string resource into RestfulServer, and each getter appends a fixed path to it. The handler
 * getters return bare endpoints, while the page getters also append the current access token from
 * Preferences as the SessionId query parameter. The token is read at each call, so a URL built
 * before login or before a token change keeps the old value and has to be built again.
 */
package com.evtavio.mobile.entities;

import android.content.Context;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.ysc.i5cc.R;

public class AppConfig {

	/**
	 * Base address that every getter starts with. Only the constructor sets it, so it holds
	 * whatever app_url contains; a trailing slash there would give a doubled slash in every URL.
	 */
	public String RestfulServer;

	public String AppName;

	public String AppVersion;

	public String ReleaseDate;

	public String RestfuAppKey;

	/**
	 * Uses the Context only to read the resource. AppName, AppVersion, ReleaseDate and
	 * RestfuAppKey are not set here and stay null until assigned.
	 */
	public AppConfig(Context context) {
		RestfulServer = context.getResources().getString(R.string.app_url);
	}

	public String getAppInformationUrl() {
		// Handler endpoints like this one carry no session token, unlike the page getters below.
		return RestfulServer + "/API/SiteHandler.ashx";
	}

	public String getHomeDataUrl() {
		return RestfulServer + "/API/DefaultJson.ashx";
	}

	public String getUserInfoUrl() {
		return RestfulServer + "/API/userHandler.ashx";
	}

	public String getCategoriesUrl() {
		return RestfulServer + "/API/CategoryHandler.ashx";
	}

	public String getProducts() {
		return RestfulServer + "/API/ProductsJson.ashx";
	}

	public String getUserHandler() {
		return RestfulServer + "/API/UserHandler.ashx";
	}

	/**
	 * @name 个人资料网页(h5)
	 */
	public String getUserProfile() {
		// String concatenation turns a null token into the text null, so a call with no token
		// still returns a URL, ending in SessionId=null.
		return RestfulServer + "/AppShop/UserInfo.aspx?edit=true&SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的购物车网页(h5)
	 */
	public String getUserCert() {
		return RestfulServer + "/AppShop/ShoppingCart.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的收藏网页(h5)
	 */
	public String getUserFavorites() {
		return RestfulServer + "/AppShop/MyFavorites.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 地址管理网页(h5)
	 */
	public String getUserAddress() {
		return RestfulServer
				+ "/AppShop/EditShippingAddress.aspx?SessionId="
				+ Preferences.getAccessToken();
	}
	
	/**
	 * @name 我的分销网页(h5)
	 */
	public String getMyReferral() {
		return RestfulServer
				+ "/AppShop/Referral.aspx?SessionId="
				+ Preferences.getAccessToken();
	}
	
	/**
	 * @name 分销协议网页(h5)
	 */
	public String getSupplyReferral() {
		return RestfulServer
				+ "/AppShop/ReferralAgreement.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 预存款网页(h5)
	 */
	public String getMyImprestAccount() {
		return RestfulServer + "/AppShop/MyAccountSummary.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 历史记录网页(h5)
	 */
	public String getLotteryHistory() {
		return RestfulServer + "/AppShop/DrawingBox.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的订单待付款网页(h5)
	 */
	public String getUserOrder1() {
		// Status 1, 2 and 3 pick the filtered order lists. With base S and token T, this returns
		// S/AppShop/MemberOrders.aspx?status=1&SessionId=T.
		return RestfulServer + "/AppShop/MemberOrders.aspx?status=1&SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的订单待收货网页(h5)
	 */
	public String getUserOrder2() {
		return RestfulServer + "/AppShop/MemberOrders.aspx?status=2&SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的订单待评价网页(h5)
	 */
	public String getUserOrder3() {
		return RestfulServer + "/AppShop/MemberOrders.aspx?status=3&SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的订单全部网页(h5)
	 */
	public String getUserOrder() {
		// Leaves status out to get the unfiltered order list.
		return RestfulServer + "/AppShop/MemberOrders.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的现金券网页(h5)
	 */
	public String getMyCashTicket() {
		// The usedType=1 parameter is fixed and comes before the token.
		return RestfulServer
				+ "/AppShop/MemberWeiXinRedEnvelopeCoupons.aspx?usedType=1&SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 获取商品订单详情Url
	 * @param orderId
	 *            订单Id
	 */
	public String getProductOrderDetail(String orderId) {
		// Fills in the base, the order id and the token in that order. orderId goes in as given,
		// with no URL encoding, so order 42 gives
		// S/AppShop/MemberOrderDetails.aspx?orderId=42&SessionId=T; a null orderId becomes the
		// text null.
		return String
				.format("%s/AppShop/MemberOrderDetails.aspx?orderId=%s&SessionId=%s",
						RestfulServer, orderId, Preferences.getAccessToken());
	}

	/**
	 * @name 我的积分商城网页(h5)
	 */
	public String getMyPointMall() {
		return RestfulServer + "/AppShop/PointMall.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 修改密码网页(h5)
	 */
	public String getModifyPwd() {
		return RestfulServer + "/AppShop/SetPassword.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的退货申请网页(h5)
	 */
	public String getMyReturnApply() {
		return RestfulServer + "/AppShop/UserReturns.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的退款申请网页(h5)
	 */
	public String getMyRefundApply() {
		return RestfulServer + "/AppShop/AfterSaleOrders.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的优惠券网页(h5)
	 */
	public String getUserCoupons() {
		return RestfulServer + "/AppShop/MemberCoupons.aspx?SessionId="
				+ Preferences.getAccessToken();
	}

	/**
	 * @name 我的咨询网页(h5)
	 */
	public String getUserConsultations() {
		return RestfulServer + "/AppShop/MyConsultations.aspx?SessionId="
				+ Preferences.getAccessToken();
	}
}
