/*
 * STAND-IN for the Magic server, which can't be had here. A small working replacement, written from what
 * MagicClientImp sends: it serves the paths the client calls, with its data in memory, and sends no SMS
 * (getVerification issues the development code 1234 and prints it). Not the real server.
 */
package com.zenletro.magic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MagicServer implements HttpHandler {
	private static final String CODE = "1234";
	private static final int FAILURE = 1;
	private static final int NOT_LOGGED_IN = 2;
	private static final String[] MEMBER_FIELDS = {"name", "birthday", "email", "gender", "tel", "bp_high", "bp_low",
			"high", "weight", "diabetes"};
	private static final String[] MEASURE_FIELDS = {"bp_high", "bp_low", "bp_mean", "abi", "pwv", "bp_plus", "spo2",
			"measure_time"};

	private final HttpServer server;
	private final List<JSONObject> members = new ArrayList<>(); // id - 1 is the index
	private final Map<Integer, String> passwords = new HashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>(); // number -> code sent to it
	private final List<JSONObject> measures = new ArrayList<>();
	private final Map<Integer, byte[]> waves = new HashMap<>();
	private final Map<Integer, byte[]> avatars = new HashMap<>();

	/** An uploaded file of a multipart/form-data request. */
	private record Upload(String fileName, byte[] bytes) {
	}

	/** A failed call: answered with a non-zero result. */
	private static class Failure extends RuntimeException {
		final int result;

		Failure(int result, String msg) {
			super(msg);
			this.result = result;
		}
	}

	public MagicServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	public static void main(String[] args) throws IOException {
		MagicServer magicServer = new MagicServer(Integer.parseInt(args[0]));
		magicServer.start();
		System.out.println("Magic stand-in server on port " + magicServer.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Object answer;
		try {
			answer = answer(ex.getRequestURI().getPath(), form(ex), ex);
		} catch (Failure f) {
			answer = new JSONObject().put("result", f.result).put("msg", f.getMessage());
		} catch (RuntimeException e) {
			answer = new JSONObject().put("result", FAILURE).put("msg", e.toString());
		}
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		boolean file = answer instanceof byte[];
		byte[] body = file ? (byte[]) answer : answer.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", file ? "application/octet-stream" : "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Object answer(String path, Map<String, Object> form, HttpExchange ex) {
		switch (path) {
			case "/member/register": {
				String account = text(form, "account");
				if (account.isEmpty() || text(form, "password").isEmpty())
					throw new Failure(FAILURE, "account and password are required");
				if (find(account, false) != null)
					throw new Failure(FAILURE, "account is taken");
				checkCode(form, account, false);
				JSONObject member = new JSONObject().put("id", members.size() + 1).put("account", account)
						.put("type", 1).put("registed_time", now());
				members.add(member);
				passwords.put(member.getInt("id"), text(form, "password"));
				return ok("register success").put("member", member);
			}
			case "/member/login": {
				String account = text(form, "account");
				JSONObject member = find(account, true);
				if (member == null || !passwords.get(member.getInt("id")).equals(text(form, "password")))
					throw new Failure(FAILURE, "wrong account or password");
				checkCode(form, account, false);
				String sessionID = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sessionID, member.getInt("id"));
				member.put("last_login_time", now());
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionID + "; Path=/");
				return ok("login success").put("member", member);
			}
			case "/member/logout":
				me(ex);
				sessions.remove(sessionID(ex));
				return ok("logout success");
			case "/member/getMemberInfo":
				return ok("").put("member", me(ex));
			case "/member/updateMember": {
				JSONObject member = me(ex);
				JSONObject sent = new JSONObject(text(form, "member"));
				for (String key : MEMBER_FIELDS)
					member.put(key, sent.opt(key));
				member.put("update_time", now());
				return ok("update success").put("member", member);
			}
			case "/member/updatePassword": {
				int id = me(ex).getInt("id");
				if (!passwords.get(id).equals(text(form, "oldPassword")))
					throw new Failure(FAILURE, "wrong old password");
				passwords.put(id, text(form, "newPassword"));
				return ok("password updated");
			}
			case "/member/getVerification": {
				String tel = text(form, "tel");
				if (tel.isEmpty())
					throw new Failure(FAILURE, "tel is required");
				codes.put(tel, CODE);
				System.out.println("verification code for " + tel + ": " + CODE);
				return ok("verification code sent");
			}
			case "/member/updatePasswordByVerificationCode": {
				String tel = text(form, "tel");
				checkCode(form, tel, true);
				JSONObject member = find(tel, true);
				if (member == null)
					throw new Failure(FAILURE, "unknown tel");
				passwords.put(member.getInt("id"), text(form, "newPassword"));
				codes.remove(tel);
				return ok("password updated").put("member", member);
			}
			case "/member/updateTel": {
				JSONObject member = me(ex);
				String tel = text(form, "tel");
				checkCode(form, tel, true);
				member.put("tel", tel);
				codes.remove(tel);
				return ok("tel updated").put("member", member);
			}
			case "/member/isTelNumAvailable": {
				String tel = text(form, "tel");
				if (find(tel, true) != null)
					throw new Failure(FAILURE, "tel is taken");
				return ok("tel is available");
			}
			case "/measure/saveMeasure": {
				int uid = me(ex).getInt("id");
				JSONObject sent = new JSONObject(text(form, "measure"));
				JSONObject measure = new JSONObject().put("id", measures.size() + 1).put("uid", uid)
						.put("save_time", now());
				for (String key : MEASURE_FIELDS)
					measure.put(key, sent.opt(key));
				if (form.get("wave") instanceof Upload wave) {
					measure.put("wave_file", "wave-" + measure.getInt("id") + ".data");
					waves.put(measure.getInt("id"), wave.bytes());
				}
				measures.add(measure);
				return ok("save success").put("measure", measure);
			}
			case "/measure/listMeasure": {
				int uid = me(ex).getInt("id");
				int begin = number(form, "begin"), end = number(form, "end");
				int page = number(form, "page"), pageSize = number(form, "pagesize");
				if (page < 1 || pageSize < 1)
					throw new Failure(FAILURE, "page and pagesize must be positive");
				List<JSONObject> mine = new ArrayList<>();
				for (int i = measures.size() - 1; i >= 0; i--) {
					JSONObject m = measures.get(i);
					int id = m.getInt("id");
					if (m.getInt("uid") == uid && (begin <= 0 || id < begin) && (end <= 0 || id > end))
						mine.add(m);
				}
				int from = Math.min((page - 1) * pageSize, mine.size());
				return ok("").put("page", page).put("pagesize", pageSize)
						.put("pagecount", (mine.size() + pageSize - 1) / pageSize).put("recordcount", mine.size())
						.put("list", new JSONArray(mine.subList(from, Math.min(from + pageSize, mine.size()))));
			}
			case "/measure/downloadWaveFile": {
				int uid = me(ex).getInt("id");
				int id = number(form, "id");
				if (id < 1 || id > measures.size() || measures.get(id - 1).getInt("uid") != uid || !waves.containsKey(id))
					throw new Failure(FAILURE, "no such wave file");
				return waves.get(id);
			}
			case "/member/uploadAvatar": {
				JSONObject member = me(ex);
				if (!(form.get("avatar") instanceof Upload avatar))
					throw new Failure(FAILURE, "avatar is required");
				int dot = avatar.fileName().lastIndexOf('.');
				String avatarPath = "/avatar/" + member.getInt("id") + (dot < 0 ? "" : avatar.fileName().substring(dot));
				avatars.put(member.getInt("id"), avatar.bytes());
				member.put("avatar", avatarPath);
				return ok("upload success").put("path", avatarPath);
			}
			case "/member/downloadAvatarFile": {
				byte[] avatar = avatars.get(me(ex).getInt("id"));
				if (avatar == null)
					throw new Failure(FAILURE, "no avatar");
				return avatar;
			}
			default:
				return null;
		}
	}

	private static JSONObject ok(String msg) {
		return new JSONObject().put("result", 0).put("msg", msg);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The member with this account, or (byTel) with this tel. */
	private JSONObject find(String account, boolean byTel) {
		for (JSONObject m : members)
			if (account.equals(m.optString("account")))
				return m;
		for (JSONObject m : members)
			if (byTel && account.equals(m.optString("tel")))
				return m;
		return null;
	}

	/** Checks the verification code sent for this number: always when required, else only when one is sent. */
	private void checkCode(Map<String, Object> form, String number, boolean required) {
		String code = text(form, "verification");
		if ((required || !code.isEmpty()) && !code.equals(codes.get(number)))
			throw new Failure(FAILURE, "wrong verification code");
	}

	private static String sessionID(HttpExchange ex) {
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		for (String c : cookie.split(";"))
			if (c.trim().startsWith("JSESSIONID="))
				return c.trim().substring("JSESSIONID=".length());
		return null;
	}

	/** The logged-in member. */
	private JSONObject me(HttpExchange ex) {
		Integer id = sessions.get(sessionID(ex));
		if (id == null)
			throw new Failure(NOT_LOGGED_IN, "not logged in");
		return members.get(id - 1);
	}

	private static String text(Map<String, Object> form, String key) {
		Object value = form.get(key);
		return value instanceof String ? (String) value : "";
	}

	private static int number(Map<String, Object> form, String key) {
		return Integer.parseInt(text(form, key));
	}

	/** The query and the body's fields: text, or an Upload for a file. */
	private static Map<String, Object> form(HttpExchange ex) throws IOException {
		Map<String, Object> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
			for (String part : body.split(Pattern.quote(boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String head = part.substring(0, headEnd);
				byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
				String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
				if (head.contains("filename=\""))
					form.put(name, new Upload(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), value));
				else
					form.put(name, new String(value, UTF_8));
			}
			body = "";
		}
		for (String fields : new String[]{ex.getRequestURI().getRawQuery(), body}) {
			if (fields == null || fields.isEmpty())
				continue;
			for (String field : fields.split("&")) {
				int eq = field.indexOf('=');
				form.put(URLDecoder.decode(field.substring(0, eq), UTF_8), URLDecoder.decode(field.substring(eq + 1), UTF_8));
			}
		}
		return form;
	}
}
