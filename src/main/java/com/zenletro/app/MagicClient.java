/*
 * Declares the client API for a remote server: account registration and login, member profile and
 * password changes, verification codes tied to a phone number, saving and paging measurements, and
 * uploading or downloading wave and avatar files. Request methods report through a MagicCallback
 * typed to their result, while the two File-returning download overloads block the caller instead.
 * Host, log and EvnCallback are set through separate setters.
 */
package com.zenletro.app;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Magic服务器的客户端: 每个调用在工作线程上完成后回调callback
 */
public interface MagicClient {
	void setEvnCallback(EvnCallback evnCallback);

	void setLog(Log log);

	void setHost(String host);

	/**
	 * Both account entry points take a verification code and deliver the resulting Member.
	 */
	void register(String account, String password, String verification, MagicCallback<Member> callback);

	void login(String account, String password, String verification, MagicCallback<Member> callback);

	void logout(MagicCallback<JSONObject> callback);

	void getMemberInfo(MagicCallback<Member> callback);

	void updateMember(Member member, MagicCallback<Member> callback);

	void updatePassword(String oldPassword, String newPassword, MagicCallback<JSONObject> callback);

	void getVerification(String tel, MagicCallback<JSONObject> callback);

	/**
	 * Resets the password without the old one, proving ownership of the phone number by code.
	 */
	void updatePasswordByVerificationCode(String tel, String newPassword, String verificationCode,
			MagicCallback<Member> callback);

	void updateTel(String verificationCode, String newTel, MagicCallback<Member> callback);

	void isTelNumAvailable(String tel, MagicCallback<JSONObject> callback);

	void saveMeasure(Measure measure, MagicCallback<Measure> callback);

	/**
	 * 每一页回调一次
	 */
	void listMeasure(int begin, int end, int pageSize, MagicCallback<List<Measure>> callback);

	/**
	 * Asynchronous form of the blocking overload below, reporting the File through the callback.
	 */
	void downloadWaveFile(int id, String destFilePath, MagicCallback<File> callback);

	/**
	 * 在调用者的线程上下载, 失败时为null
	 */
	File downloadWaveFile(int id, String destFilePath);

	void uploadAvatar(File avatar, MagicCallback<String> callback);

	void downloadAvatarFile(String destFilePath, MagicCallback<File> callback);

	/**
	 * Blocking avatar download, paired with the callback form above.
	 */
	File downloadAvatarFile(String destFilePath);
}
