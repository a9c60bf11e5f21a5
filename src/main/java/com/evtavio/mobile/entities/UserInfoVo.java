/*
 * Carries the session token plus name, phone, email, grade id and UID. It is Serializable with a
 * fixed serialVersionUID of 1.
 */
package com.evtavio.mobile.entities;

import java.io.Serializable;

/**
 * 用户登录之后，需要保存的用户信息
 */
public class UserInfoVo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String SessionToken;

	public String realName;

	public String Cellphone;

	public String Email;

	public String GradeId;

	public String UID;
}
