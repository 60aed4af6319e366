/*
 * Holds a user profile (identity, contact details, health figures, account type, weiXin link and
 * timestamps) and converts it to and from a JSONObject. toJSON leaves out the password, salt,
 * weiXin openid and head-image path. parseJSON reads weiXinOpenid but not the head-image path,
 * password or salt. The diabetes flag travels as 1 or 0. The birthday uses a different DateUtil
 * pattern from the other three times.
 */
package com.zenletro.app;

import com.zenletro.app.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Member {
	private int id;
	private String name;
	private String account;
	/**
	 * Meant to hold a GENDER_ code, but parseJSON stores whatever int arrives, cast to short.
	 */
	private short gender;
	private Date birthday;
	private String email;
	private String tel;
	/**
	 * Health figures are shorts, and parseJSON casts the JSON int, so values out of range wrap;
	 * for example, 70000 becomes 4464.
	 */
	private short bpHigh;
	private short bpLow;
	private short high;
	private short weight;
	private boolean diabetes;
	/**
	 * Neither toJSON nor parseJSON touches the password or salt; they are reached only through the
	 * accessors.
	 */
	private String password;
	private String salt;
	private int type; //1无绑定，2绑定微信
	private Date registedTime;
	private Date lastLoginTime;
	private Date updateTime;
	private String avatar;
	private String weiXinOpenid;
	private String weinxinHeadImgPath;

	/**
	 * Gender codes. 0 is also what parseJSON produces when the key is absent.
	 */
	public static final short GENDER_MALE = 1;
	public static final short GENDER_FEMALE = 2;
	public static final short GENDER_UNKNOW = 0;
	public static final short TYPE_MAGIC = 1;
	public static final short TYPE_WEIXIN = 2;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public short getGender() {
		return gender;
	}

	public void setGender(short gender) {
		this.gender = gender;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPassword() {
		return password;
	}

	public short getBpHigh() {
		return bpHigh;
	}

	public void setBpHigh(short bpHigh) {
		this.bpHigh = bpHigh;
	}

	public short getBpLow() {
		return bpLow;
	}

	public void setBpLow(short bpLow) {
		this.bpLow = bpLow;
	}

	public short getHigh() {
		return high;
	}

	public void setHigh(short high) {
		this.high = high;
	}

	public short getWeight() {
		return weight;
	}

	public void setWeight(short weight) {
		this.weight = weight;
	}

	public boolean isDiabetes() {
		return diabetes;
	}

	public void setDiabetes(boolean diabetes) {
		this.diabetes = diabetes;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getRegistedTime() {
		return registedTime;
	}

	public void setRegistedTime(Date registedTime) {
		this.registedTime = registedTime;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getWeiXinOpenid() {
		return weiXinOpenid;
	}

	public void setWeiXinOpenid(String weiXinOpenid) {
		this.weiXinOpenid = weiXinOpenid;
	}

	public String getWeinxinHeadImgPath() {
		return weinxinHeadImgPath;
	}

	public void setWeinxinHeadImgPath(String weinxinHeadImgPath) {
		this.weinxinHeadImgPath = weinxinHeadImgPath;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * A JSONException is printed, and the partly built object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			json.put("account", account);
			json.put("gender", gender);
			json.put("birthday", DateUtil.formatDate(birthday, DateUtil.SDF_yyyy_MM_dd));
			json.put("email", email);
			json.put("tel", tel);
			json.put("bp_high", bpHigh);
			json.put("bp_low", bpLow);
			json.put("high", high);
			json.put("weight", weight);
			// Sent as 1 or 0. parseJSON reads any nonzero value back as true.
			json.put("diabetes", diabetes?1:0);
			json.put("type", type);
			json.put("registed_time", DateUtil.formatDate(registedTime, DateUtil.SDF_yyyy_MM_dd_HH_mm_ss));
			json.put("last_login_time", DateUtil.formatDate(lastLoginTime, DateUtil.SDF_yyyy_MM_dd_HH_mm_ss));
			json.put("update_time", DateUtil.formatDate(updateTime, DateUtil.SDF_yyyy_MM_dd_HH_mm_ss));
			json.put("avatar", avatar);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Null input gives null. Absent keys give 0, false or the empty string through the opt
	 * getters.
	 */
	public static Member parseJSON(JSONObject json) {
		if (json == null)
			return null;
		Member m = new Member();
		m.setAccount(json.optString("account"));
		try {
			// Each date parse has its own try block, so one bad date leaves that field null
			// without stopping the rest.
			m.setBirthday(DateUtil.parseDate(json.optString("birthday")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		m.setEmail(json.optString("email"));
		m.setGender((short) json.optInt("gender"));
		m.setId(json.optInt("id"));
		m.setName(json.optString("name"));
		try {
			m.setRegistedTime(DateUtil.parseDate(json.optString("registed_time")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		m.setTel(json.optString("tel"));
		m.setBpHigh((short) json.optInt("bp_high"));
		m.setBpLow((short) json.optInt("bp_low"));
		m.setHigh((short) json.optInt("high"));
		m.setWeight((short) json.optInt("weight"));
		// The int is cast to short before the zero test, so 65536 becomes 0 and reads as false.
		m.setDiabetes(((short)json.optInt("diabetes")) != 0);
		m.setType(json.optInt("type"));
		// Reads the camelCase key "weiXinOpenid", unlike the snake_case keys elsewhere; toJSON
		// writes no such key.
		m.setWeiXinOpenid(json.optString("weiXinOpenid"));
		m.setAvatar(json.optString("avatar"));
		try {
			m.setLastLoginTime(DateUtil.parseDate(json.optString("last_login_time")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			m.setUpdateTime(DateUtil.parseDate(json.optString("update_time")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return m;
	}
}
