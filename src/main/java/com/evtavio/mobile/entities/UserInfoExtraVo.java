/*
 * Holds a logged-in user's extended profile: contact and grade fields, verification flags, balance
 * figures, referral and shake settings, and order, coupon and group counts. UsableBalance derives
 * the spendable amount from Balance and RequestBalance. It is Serializable with a fixed
 * serialVersionUID of 1.
 */
package com.evtavio.mobile.entities;

import java.io.Serializable;
import java.text.DecimalFormat;

public class UserInfoExtraVo implements Serializable {

	private static final long serialVersionUID = 1L;

	//=================全部属性====================//

	public String RealName;

	public String Cellphone;

	public String Email;

	public String GradeId;

	public String UID;

	public String GradeName;

	public String Points;

	public String picture;

	public boolean CellPhoneVerification;

	public boolean EmailVerification;

	//预存款
	public String Balance;

	public String RequestBalance;

	public boolean IsOpenBalance;

	//邀请好友状态
	public int ReferralStatus;

	//是否启用摇一摇
	public boolean EnableAppShake;
	/**
	 * 可使用预存款
	 */
	public String UsableBalance() {
		// Parses both strings as doubles and subtracts. A null throws NullPointerException and
		// non-numeric text throws NumberFormatException; "50" and "12.5" give "37.50".
		Double ret = Double.parseDouble(Balance)
				- Double.parseDouble(RequestBalance);
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(ret);
	}

	//等待支付
	public String WaitPayCount;

	//等待收货
	public String WaitFinishCount;

	//优惠券
	public String couponsCount;

	//进行中的团数
	public int FightGroupActiveNumber;
}
