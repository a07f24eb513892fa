package com.jalvenor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the garden's service (ServerLetManager.serverUrl) and the voice pack download
 * (TempFileManager.voicePackUrl). Own code, a small working replacement answering from its own
 * data in stubs/service/data/ (spots.txt, accounts.txt, voices/*.wav). Listens on 127.0.0.1 only.
 * The data folder is ${stub.dir}/data, stub.dir defaulting to "stubs/service" (working dir).
 *
 * Start by hand, from the project folder (plain JDK, no other class needed):
 *   java stubs/service/java/com/jalvenor/stub/GardenServiceStub.java 8083
 * or, after a test-compile with -DbuildDir=B:  java -cp B/test-classes com.jalvenor.stub.GardenServiceStub 8083
 * (port 0 = a free port; the URLs are printed). Tests use start(0), apiUrl(), voicePackUrl(), stop().
 *
 * API:
 *   POST /axis2/servlet/WirelessInterface, body func=...&... (form, URL-encoded as UTF-8);
 *   replies are JSON in GB2312.
 *   - func=getWeatherOfBeautySportWithSpotName&spotName=S:
 *     {"retCode":"1","spotName":S,"current":{"temp":"3℃","humidity":"35%","advice":"..."},
 *      "days":[{"day":"12月15日","week":"星期二","weather":"晴","temp":"-5℃~6℃","wind":"北风3级"},
 *              ... 4 entries: today and the next 3 days, dates and weekdays counted from today]}
 *     weather words: 晴, 多云, 阴, 小雨, 雪. Unknown spot: {"retCode":"-1","retExplain":"..."}.
 *   - func=login&userid=U&vPass=P: {"retCode":"1","session":"<fresh id>"} on a match of
 *     accounts.txt, else {"retCode":"-1","retExplain":"..."}.
 *   - any other func: {"retCode":"-1","retExplain":"..."}.
 *   GET /voice/voice_pack.zip: a zip of voices/*.wav at its root, with Content-Length.
 */
public class GardenServiceStub {
	private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
	private final HttpServer server;
	private final File dataDir = new File(System.getProperty("stub.dir", "stubs/service"), "data");

	private GardenServiceStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/axis2/servlet/WirelessInterface", this::api);
		server.createContext("/voice/voice_pack.zip", this::voicePack);
		server.start();
	}

	public static GardenServiceStub start(int port) {
		try {
			return new GardenServiceStub(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String apiUrl() {
		return "http://127.0.0.1:" + getPort() + "/axis2/servlet/WirelessInterface";
	}

	public String voicePackUrl() {
		return "http://127.0.0.1:" + getPort() + "/voice/voice_pack.zip";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		GardenServiceStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("garden service stand-in: " + s.apiUrl() + "\nvoice pack: " + s.voicePackUrl());
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		String func = p.getOrDefault("func", "");
		String reply;
		if (func.equals("getWeatherOfBeautySportWithSpotName"))
			reply = weather(p.get("spotName"));
		else if (func.equals("login"))
			reply = login(p.get("userid"), p.get("vPass"));
		else
			reply = error("未知的请求: " + func);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=GB2312");
		send(ex, reply.getBytes("GB2312"));
	}

	private String weather(String spot) throws IOException {
		for (String line : lines("spots.txt")) {
			String[] f = line.split("\t");
			if (!f[0].equals(spot))
				continue;
			StringBuilder sb = new StringBuilder("{\"retCode\":\"1\",\"spotName\":").append(q(spot))
					.append(",\"current\":{\"temp\":").append(q(f[1])).append(",\"humidity\":").append(q(f[2]))
					.append(",\"advice\":").append(q(f[3])).append("},\"days\":[");
			LocalDate d = LocalDate.now();
			for (int i = 0; i < 4; i++, d = d.plusDays(1)) {
				String[] w = f[4 + i].split(",");
				sb.append(i > 0 ? "," : "").append("{\"day\":").append(q(d.getMonthValue() + "月" + d.getDayOfMonth() + "日"))
						.append(",\"week\":").append(q(WEEK[d.getDayOfWeek().getValue() - 1]))
						.append(",\"weather\":").append(q(w[0])).append(",\"temp\":").append(q(w[1]))
						.append(",\"wind\":").append(q(w[2])).append("}");
			}
			return sb.append("]}").toString();
		}
		return error("没有该景区的天气信息");
	}

	private String login(String user, String pass) throws IOException {
		for (String line : lines("accounts.txt")) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && f[0].equals(user) && f[1].equals(pass))
				return "{\"retCode\":\"1\",\"session\":" + q(UUID.randomUUID().toString().replace("-", "")) + "}";
		}
		return error("用户名或密码错误");
	}

	private void voicePack(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = new File(dataDir, "voices").listFiles();
			Arrays.sort(files);
			for (File f : files) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		send(ex, bytes.toByteArray());
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private List<String> lines(String name) throws IOException {
		List<String> l = Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
		l.removeIf(s -> s.isBlank() || s.startsWith("#"));
		return l;
	}

	private static String error(String why) {
		return "{\"retCode\":\"-1\",\"retExplain\":" + q(why) + "}";
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
