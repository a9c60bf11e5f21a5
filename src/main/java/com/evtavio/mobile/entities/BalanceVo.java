/*
 * Carries a user's balance figures and derives the usable amount, Balance minus RequestBalance, as
 * a two-decimal string.
 */
package com.evtavio.mobile.entities;

import java.io.Serializable;
import java.text.DecimalFormat;

public class BalanceVo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String Balance;

	public String RequestBalance;

	public String UID;

	public boolean IsOpenBalance;

	/**
	 * @name 可使用预存款
	 */
	public String UsableBalance() {
		// Both strings must parse as doubles; "100.5" minus "20" gives "80.50".
		Double ret = Double.parseDouble(Balance)
				- Double.parseDouble(RequestBalance);
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(ret);
	}
}
