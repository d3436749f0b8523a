// Stand-in for every server the app talks to, which can't be had here: the app's own server and the
// traffic-police sites. One SOCKS5 server on 127.0.0.1 that answers HTTP on the same stream itself,
// telling the sites apart by the Host header and path. It does the work from its data file
// (vehicles.txt): it finds the plate, checks the vehicle data each site asks for, issues and checks
// captcha codes per client session (cookie SID), and answers in the page shape the city's class
// reads. Its own host "standin" tells what the last captcha picture stands for (/captcha), what it
// recorded (/log) and, for tries of the error paths, fails a host, breaks its pictures or answers
// an error page for a host or a host and path (/mode?host=…&mode=fail|broken|down|normal).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandIn {
	static class Vehicle {
		String plate, vin, engine, idno;
		List<String[]> violations = new ArrayList<>();
	}

	static class Req {
		String method, host, path, sid;
		Map<String, String> p = new HashMap<>();
		String charset = "UTF-8";
	}

	static class Pending {
		Vehicle vehicle;
		int[] dialogs;
		int step;
	}

	private final Map<String, Vehicle> vehicles = new HashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>(); // host|sid -> captcha code
	private volatile String lastCode = ""; // what the last picture issued stands for
	private final Map<String, String> modes = new ConcurrentHashMap<>();
	private final Map<String, Pending> pending = new ConcurrentHashMap<>();
	private final List<String> log = new ArrayList<>();
	private final Random random = new Random();

	/** Starts the stand-in on 127.0.0.1:port unless one already listens there. */
	public static synchronized void ensure(int port) throws IOException {
		try {
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			return;
		} catch (IOException notYet) {
		}
		final StandIn standIn = new StandIn(new File("stubs/server/vehicles.txt"));
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> standIn.serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		ensure(Integer.parseInt(args[0]));
		Thread.currentThread().join();
	}

	StandIn(File data) throws IOException {
		Vehicle v = null;
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isBlank()) {
				continue;
			}
			String[] f = line.split("\\|");
			if (f.length == 3) {
				v.violations.add(f);
			} else {
				f = line.split(" ");
				v = new Vehicle();
				v.plate = f[0];
				v.vin = f[1];
				v.engine = f[2];
				v.idno = f[3];
				vehicles.put(v.plate, v);
			}
		}
	}

	// ---- SOCKS5 and HTTP ----

	private void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			// Unlike a SOCKS5 server, it reads and drops the greeting's version and offered
			// methods and always picks no authentication.
			in.readByte();
			in.skipBytes(in.readUnsignedByte());
			out.write(new byte[] {5, 0});
			in.skipBytes(3);
			int atyp = in.readUnsignedByte();
			in.skipBytes(atyp == 1 ? 4 : atyp == 4 ? 16 : in.readUnsignedByte());
			in.skipBytes(2);
			out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0});

			Req r = new Req();
			String[] requestLine = readLine(in).split(" ");
			r.method = requestLine[0];
			String target = requestLine[1];
			if (target.startsWith("http://")) {
				target = target.substring(target.indexOf('/', 7));
			}
			// Only Content-Length sizes the request body, and each connection carries one request
			// and is closed with Connection: close, where an HTTP/1.1 server would also take
			// chunked bodies and could keep the connection open.
			int length = 0;
			for (String h; !(h = readLine(in)).isEmpty();) {
				String name = h.substring(0, h.indexOf(':')).trim().toLowerCase();
				String value = h.substring(h.indexOf(':') + 1).trim();
				if (name.equals("host")) {
					r.host = value.split(":")[0];
				} else if (name.equals("content-length")) {
					length = Integer.parseInt(value);
				} else if (name.equals("cookie")) {
					for (String c : value.split(";")) {
						if (c.trim().startsWith("SID=")) {
							r.sid = c.trim().substring(4);
						}
					}
				}
			}
			byte[] body = new byte[length];
			in.readFully(body);
			if ("fail".equals(modes.get(r.host))) {
				return; // the connection closes with no answer
			}
			// the forms come in the page's charset, but 冀A's plate in the phone's
			r.charset = r.host.equals("221.192.141.114") ? "UTF-8" : charsetOf(r.host);
			r.path = target.split("\\?")[0];
			if (target.contains("?")) {
				parse(r, target.substring(target.indexOf('?') + 1));
			}
			parse(r, new String(body, StandardCharsets.ISO_8859_1));
			r.charset = charsetOf(r.host);
			String setCookie = null;
			if (r.sid == null) {
				r.sid = Long.toHexString(random.nextLong());
				setCookie = "SID=" + r.sid + "; Path=/";
			}
			Object answer;
			synchronized (this) {
				answer = answer(r);
			}
			if ("down".equals(modes.get(r.host)) || "down".equals(modes.get(r.host + r.path))) {
				answer = "<html><p>系统维护中，请稍后再试</p></html>"; // an error page in place of the site's
			}
			byte[] bytes = answer instanceof byte[] ? (byte[]) answer : ((String) answer).getBytes(r.charset);
			String head = "HTTP/1.1 200 OK\r\nContent-Type: "
					+ (answer instanceof byte[] ? "image/png" : "text/html; charset=" + r.charset)
					+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n"
					+ (setCookie != null ? "Set-Cookie: " + setCookie + "\r\n" : "") + "\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new IOException("closed");
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	private static void parse(Req r, String form) throws IOException {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				r.p.put(URLDecoder.decode(pair.substring(0, eq), r.charset),
						URLDecoder.decode(pair.substring(eq + 1), r.charset));
			}
		}
	}

	private static String charsetOf(String host) {
		switch (host) {
		case "www.km122.cn": case "www.njjg.gov.cn": case "www.nn122.com": case "jj.gdga.gov.cn":
		case "www.gzjjzd.gov.cn": case "www.hfjjzd.gov.cn": case "www.lygjg.net": case "wf.nbjj.gov.cn":
		case "218.25.58.44": case "www.nxjj.gov.cn": case "202.105.183.61": case "wzcx.example":
		case "standin":
			return "UTF-8";
		default:
			return "GBK";
		}
	}

	// ---- shared pieces of the sites ----

	private Vehicle find(String plate) {
		return plate == null ? null : vehicles.get(plate.toUpperCase());
	}

	/** True when the vehicle is known and the value equals the end of the field, length as given. */
	private static boolean tail(Vehicle v, String field, String given) {
		if (v == null || given == null || given.isEmpty()) {
			return false;
		}
		String value = field.equals("vin") ? v.vin : field.equals("engine") ? v.engine : v.idno;
		return value.endsWith(given.toUpperCase()) && given.length() >= Math.min(4, value.length());
	}

	/** The vehicle's violations, each formatted with time, place, offence, number (1…) and plate. */
	private static String rows(Vehicle v, String format) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; v != null && i < v.violations.size(); i++) {
			String[] x = v.violations.get(i);
			b.append(String.format(format, x[0], x[1], x[2], i + 1, v.plate));
		}
		return b.toString();
	}

	private static int count(Vehicle v) {
		return v == null ? 0 : v.violations.size();
	}

	/** A new captcha code for the key, drawn as one solid shape on a plain PNG. */
	private byte[] picture(String host, String key) throws IOException {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(key, code);
		lastCode = code;
		if ("broken".equals(modes.get(host))) {
			return "not a picture".getBytes(StandardCharsets.US_ASCII);
		}
		BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 20);
		g.setColor(new Color(Integer.parseInt(code) * 1677 % 0xc0c0c0));
		g.fillOval(20, 2, 20, 16);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private byte[] picture(Req r) throws IOException {
		return picture(r.host, r.host + "|" + r.sid);
	}

	private boolean codeOk(Req r, String given) {
		return codeOk(r.host + "|" + r.sid, given);
	}

	private boolean codeOk(String key, String given) {
		return given != null && given.equals(codes.remove(key));
	}

	private static String viewState() {
		return "<html><form><input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"dDwtMTU4O3Q+\" />"
				+ "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"L2V2ZW50\" /></form></html>";
	}

	// ---- the servers ----

	private Object answer(Req r) throws IOException {
		String p = r.path;
		switch (r.host) {
		case "standin":
			return control(r);
		case "wzcx.example":
			return appServer(r);

		case "www.gzjd.gov.cn": { // 粤A
			Vehicle v = find("粤" + r.p.get("hphm"));
			String head = "<html><table><tr><th>号牌号码</th><th>号牌种类</th><th>违法时间</th><th>违法地点</th><th>罚款</th><th>违法行为</th><th>是否确认</th></tr>";
			if (!tail(v, "engine", r.p.get("fdjh"))) {
				return head + "<tr><td>粤" + r.p.get("hphm") + "  02：发动机号不正确，请核对后重新输入</td></tr></table></html>";
			}
			return head + rows(v, "<tr><td>%5$s</td><td>02</td><td>%1$s</td><td>%2$s</td><td>200</td><td>%3$s</td><td>否</td></tr>") + "</table></html>";
		}
		case "www.hrbjtwf.com": { // 黑A
			Vehicle v = find("黑" + r.p.get("keyword"));
			return "<html><table><tr><td>违法时间</td><td>违法地点</td><td>违法行为</td><td>发布时间</td></tr>"
					+ rows(v, "<tr><td><font>%1$s</font></td><td><font>%2$s</font></td><td><font>%3$s</font></td><td><font>&nbsp;</font></td></tr>")
					+ "</table></html>";
		}
		case "www.km122.cn": { // 云A
			Vehicle v = find("云" + r.p.get("carnum"));
			if (!tail(v, "engine", r.p.get("fadongji"))) {
				return "<html><div class=\"box04\">车辆信息不正确，请核对号牌号码和发动机号<br></div></html>";
			}
			return "<html><table><tr><td>号牌号码：</td><td>" + v.plate + "</td></tr><tr><td>未处理违法次数：</td><td>"
					+ count(v) + "</td></tr></table></html>";
		}
		case "gsgajt.gov.cn": { // 甘A: wrong data gives the same page as no violations
			Vehicle v = find(r.p.get("hphm"));
			String found = v != null && v.vin.equals(r.p.get("clsbdh")) ? rows(v,
					"<tr><td>%4$d</td><td>%5$s</td><td>02</td><td>6201</td><td>%1$s</td><td>%2$s</td><td>%3$s</td></tr>") : "";
			return "<html><TABLE><tr><td><span>违法时间</span></td><td><span>处理机关</span></td></tr>" + found
					+ "<tr><td colspan=\"7\">查询结束</td></tr></TABLE></html>";
		}
		case "www.njjg.gov.cn": { // 苏A
			Vehicle v = find(r.p.get("keywords") + r.p.get("keywords2"));
			if (!tail(v, "engine", r.p.get("fdjh"))) {
				return "<html><table><tr><td class='end_tr red'>号牌号码与发动机号不符</td></tr></table></html>";
			}
			return "<html><table><tr><th class=\"end_th\">序号</th><th class=\"end_th\">处理状态</th></tr>"
					+ rows(v, "<tr><td>%4$d</td><td>%5$s</td><td>%1$s</td><td>%2$s</td><td>%3$s</td><td>未处理</td></tr>")
					+ "<tr><td colspan=\"6\">&nbsp;</td></tr></table></html>";
		}
		case "www.nn122.com": { // 桂A
			Vehicle v = find(r.p.get("chep"));
			if (!tail(v, "idno", r.p.get("zjh"))) {
				return "<html><CENTER><STRONG>号牌号码与身份证明号码不符<br></STRONG></CENTER></html>";
			}
			return "<html><p>身份证明号码：" + v.idno + "</p>" + rows(v,
					"<TABLE border=1><TR><TD>序号</TD><TD>%4$d</TD><TD>%1$s</TD><TD>&nbsp;</TD></TR><TR><TD>地点</TD><TD>&nbsp;</TD><TD>%2$s</TD><TD>&nbsp;</TD></TR><TR><TD>行为</TD><TD>&nbsp;</TD><TD>%3$s</TD><TD>&nbsp;</TD></TR></TABLE>")
					+ "<p>如果您对以上结果有异议，请到交警队咨询</p></html>";
		}
		case "221.192.141.114": { // 冀A
			Vehicle v = find(r.p.get("hphm"));
			StringBuilder b = new StringBuilder("<html><p>共有违法纪录 " + count(v) + " 条</p><table><tr><td>查询结果</td></tr></table><table><tr><td>&nbsp;</td></tr></table>");
			for (int i = 0; i < count(v); i++) {
				String[] x = v.violations.get(i);
				b.append("<table><tr>");
				for (int c = 1; c <= 24; c++) {
					b.append("<td>").append(c == 10 ? x[0] : c == 22 ? x[1] : c == 24 ? x[2] : "-").append("</td>");
				}
				b.append("</tr></table>");
			}
			return b + "</html>";
		}
		case "www.tyjj.gov.cn": { // 晋A: the home page gives the form state, port 82 answers the form
			if (p.equals("/")) {
				return viewState();
			}
			Vehicle v = find("晋" + r.p.get("TextBox1"));
			if (!"dDwtMTU4O3Q+".equals(r.p.get("__VIEWSTATE")) || !tail(v, "vin", r.p.get("TextBox5"))) {
				return "<html><script>alert('号牌号码与车架号不符，请重新输入')</script></html>";
			}
			return "<html><p>查到您最近有 " + count(v) + " 项未处理的违法</p><table id=\"GridView1\"><tr><th>号牌</th><th>违法时间</th></tr>"
					+ rows(v, "<tr><td><span>%5$s</span></td><td><span>02</span></td><td><span>%4$d</span></td><td><span>%1$s</span></td><td><span>%2$s</span></td><td><span>%3$s</span></td></tr>")
					+ "</table></html>";
		}
		case "60.2.100.76": { // 冀B
			Vehicle v = find("冀" + r.p.get("hphm"));
			return "<html><table><tr><td>号牌号码</td><td>违法地点</td><td>违法行为</td></tr>"
					+ rows(v, "<tr><td>%5$s</td><td>02</td><td>%2$s</td><td>-</td><td>-</td><td>-</td><td>%3$s</td></tr>") + "</table></html>";
		}
		case "www.wlmqwb.com": { // 新A
			Vehicle v = find(r.p.get("stu_go"));
			return "<html><table><tr><td>号牌号码</td><td>违法时间</td><td>最后处理时间</td></tr>"
					+ rows(v, "<tr><td>%5$s</td><td>02</td><td>%1$s</td><td>&nbsp;</td></tr>")
					+ "<tr><td><a href=\"/\">返回查询系统</a></td></tr></table></html>";
		}
		case "117.36.53.122": { // 陕A
			Vehicle v = find("陕" + r.p.get("hphm"));
			if (v == null || !v.vin.equals(r.p.get("tj_val"))) {
				return "<html><script>alert(\"号牌号码与车架号不符！\");</script></html>";
			}
			return "<html><table><TR><td class=\"h\">号牌</td><td class=\"h\"><b>信息来源</b></td></TR>"
					+ rows(v, "<TR><td class=\"c\">%5$s</td><td class=\"c\">02</td><td class=\"c\">%1$s</td><td class=\"c\">%2$s</td><td class=\"c\">%3$s</td><td class=\"c\">电子监控</td></TR>")
					+ "</table></html>";
		}
		case "220.167.137.10": { // 青A
			Vehicle v = find(r.p.get("ems_qry_input"));
			return "<html><p>共查询到【 " + count(v) + " 】条违章信息</p><table><tr><td>号牌</td><td>违章行为</td><td>违章时间</td><td>违章地点</td></tr>"
					+ rows(v, "<tr><td><span>%5$s</span></td><td><span>%3$s</span></td><td><span>%1$s</span></td><td><span>%2$s</span></td></tr>")
					+ "</table></html>";
		}
		case "www.xmjj.gov.cn": { // 闽D: no message of its own, a page without the table
			Vehicle v = find(r.p.get("pagePo.hphm"));
			if (!tail(v, "vin", r.p.get("pagePo.clsbdh"))) {
				return "<html><p>没有找到该车辆</p></html>";
			}
			return "<html><table><tr><td>号牌</td><td>时间</td><td>地点</td><td>行为</td><td>处理方式</td></tr>"
					+ rows(v, "<tr><td>%5$s</td><td>%1$s</td><td>%2$s</td><td><a href=\"#\">%3$s</a></td><td>未处理</td></tr>")
					+ "<tr><td colspan=\"5\">&nbsp;</td></tr><table></table></html>";
		}
		case "cx.ytjj.gov.cn": { // 鲁F
			Vehicle v = find(r.p.get("hphm"));
			String head = "<html><table><tr><td>违法时间</td><td>违法地点</td><td>违法行为</td><td>是否已交款</td></tr>";
			if (!tail(v, "vin", r.p.get("vin"))) {
				return head + "<tr><td style=\"font-weight:700;\" colspan=\"3\">号牌号码与车架号不符</td></tr></table></html>";
			}
			return head + rows(v, "<tr><td>%1$s</td><td>%2$s</td><td>%3$s</td><td>否</td></tr>") + "</table></html>";
		}
		case "www.zzcgs.com.cn": { // 豫A
			Vehicle v = find("豫A" + r.p.get("hphm"));
			if (v == null || !v.vin.equals(r.p.get("vin"))) {
				return "1";
			}
			return "<div>" + rows(v, "<table><tr><td>%4$d</td><td>%1$s</td><td>%2$s</td><td>%3$s</td></tr></table>") + "</div>";
		}

		case "jj.gdga.gov.cn": { // 粤S
			if (p.endsWith("ImageServlet")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return "<html><form action=\"wzss.do\"></form></html>";
			}
			Vehicle v = find("粤" + r.p.get("hphm"));
			String error = !codeOk(r, r.p.get("randcode2")) ? "验证码错误，请重新输入" : !tail(v, "vin", r.p.get("lxdh")) ? "号牌号码与车架号不符" : null;
			return "<html><p>查询结果如下</p>" + (error != null ? "<font color=\"#FF0000\">" + error + "</font>" : "")
					+ (error != null ? "" : rows(v, "<table><tr><td>1</td><td>2</td><td>3</td><td>4</td><td>5</td><td>违法时间：%1$s&nbsp;<input type=\"hidden\"></td><td>违法地点：%2$s<input type=\"hidden\"></td><td>8</td><td>9</td><td>违法行为名称：%3$s<input type=\"hidden\"></td></tr></table>"))
					+ "<table><tr><td><img src=\"btn_back.gif\"></td></tr></table></html>";
		}
		case "www.gzjjzd.gov.cn": { // 贵A
			if (p.endsWith("CreateImage.aspx")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return viewState();
			}
			Vehicle v = find("贵A" + r.p.get("TextBox1"));
			if (!codeOk(r, r.p.get("TextBox3"))) {
				return "<script>alert('验证码错误！');</script>\n<html >\n</html>";
			}
			if (!tail(v, "engine", r.p.get("TextBox2"))) {
				return "<html ><table><tr><th scope=\"col\">提示</th></tr><tr><td>号牌号码与发动机号不符</td></tr></table></html>";
			}
			return "<html ><table><tr><th>号牌</th><th>处罚机关</th></tr>"
					+ rows(v, "<tr><td>%5$s</td><td>02</td><td>%1$s</td><td>%3$s</td><td>%2$s</td><td>贵阳市交警支队</td></tr>") + "</table></html>";
		}
		case "www.hfjjzd.gov.cn": { // 皖A
			if (p.endsWith("VerifyCode.aspx")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return viewState();
			}
			String f = "ctl00$ContentPlaceHolder1$";
			Vehicle v = find(r.p.get(f + "txthphm"));
			if (!codeOk(r, r.p.get(f + "txtcode"))) {
				return "<script>alert('验证码错误！');</script>\n<html >\n</html>";
			}
			if (!tail(v, "vin", r.p.get(f + "txtclsbdh"))) {
				return "<script>alert('号牌号码与车辆识别代号不符！');</script>\n<html >\n</html>";
			}
			return "<html ><div id=\"ctl00_ContentPlaceHolder1_GridView1\">" + rows(v,
					"<table><tr><td>1</td><td>2</td><td>3</td><td>4</td><td>5</td><td>&nbsp;%1$s</td><td>7</td><td>8</td><td>9</td><td>%2$s</td><td>11</td><td>%3$s</td></tr></table>")
					+ "</div></html>";
		}
		case "cgs.hhhtgajt.com": { // 蒙A
			if (p.endsWith("Yzm.aspx")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return "<html></html>";
			}
			Vehicle v = find("蒙A" + r.p.get("hphm"));
			if (!codeOk(r, r.p.get("yzm"))) {
				return "<script>alert('验证码错误！');</script>\n<html >\n</html>";
			}
			if (!tail(v, "vin", r.p.get("clsbdh6"))) {
				return "<script>alert('号牌号码与车辆识别代号不符！');</script>\n<html >\n</html>";
			}
			return "<html ><table><tr><td>违法时间</td><td>处理时间</td></tr>"
					+ rows(v, "<tr><td>%1$s</td><td>%5$s</td><td>%2$s</td><td>%3$s</td><td>未处理</td></tr>") + "</table></html>";
		}
		case "www.lygjg.net": { // 苏G
			if (p.endsWith("codeImg.aspx")) {
				return picture(r);
			}
			Vehicle v = find(r.p.get("Num"));
			if (!codeOk(r, r.p.get("checkCode"))) {
				return "<html><script>alert('验证码错误！');</script></html>";
			}
			if (!tail(v, "engine", r.p.get("owner"))) {
				return "<html><script>alert('号牌号码与发动机号不符！');</script></html>";
			}
			return "<html><table><tr><th>号牌</th><th>违章内容</th></tr>"
					+ rows(v, "<tr><td class=\"c\">%5$s</td><td class=\"c\">02</td><td class=\"c\">%1$s</td><td class=\"c\">%2$s</td><td class=\"c\">%3$s</td></tr>")
					+ "</table></html>";
		}
		case "wf.nbjj.gov.cn": { // 浙B
			if (r.method.equals("GET")) {
				return "<html></html>";
			}
			Vehicle v = find(r.p.get("cheHaoMa").replace("·", ""));
			if (!tail(v, "vin", r.p.get("clsbdm"))) {
				return "<html><font color=\"red\" size=\"+1\">号牌号码与车辆识别代码不符</font></html>";
			}
			return "<html><table><tr><th>号牌</th><th>发现机关</th></tr>"
					+ rows(v, "<tr><td>%5$s</td><td>02</td><td>%1$s</td><td>%2$s</td><td>%3$s</td><td>宁波交警</td></tr>") + "</table></html>";
		}
		case "218.58.65.23": { // 鲁B
			if (p.endsWith("checkcode.asp")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return "<html></html>";
			}
			Vehicle v = find(r.p.get("stateid") + r.p.get("hphm"));
			if (!codeOk(r, r.p.get("yam"))) {
				return "<html><script>alert('验证码错误！');</script></html>";
			}
			if (!tail(v, "vin", r.p.get("jzh"))) {
				return "<html><p>您输入的车辆识别号有误或不存在！</p></html>";
			}
			return "<html><table><tr><td><div>所有人</div></td></tr></table>"
					+ rows(v, "<table><tr><td><div>%5$s</div></td><td><div>02</div></td><td><div>%1$s</div></td><td><div>%2$s</div></td><td><div>%3$s</div></td></tr></table>")
					+ "<CENTER>以上查询结果为青岛交警提供</CENTER></html>";
		}
		case "www.shjtaq.com": { // 沪: a wrong engine number gives the same page as no violations
			if (p.endsWith("validatecode.asp")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return "<html></html>";
			}
			Vehicle v = find(r.p.get("cardqz") + r.p.get("carnumber"));
			if (!codeOk(r, r.p.get("verify"))) {
				return "<script>\talert(\"验证码错误！\");history.back();</script>";
			}
			return "<html><p>电子监控查询结果</p><table>" + (v != null && v.engine.equals(r.p.get("fdjh")) ? rows(v,
					"<tr><td rowspan=\"7\">%4$d</td><td><div>违法时间</div></td><td><div>%1$s</div></td><td><div>号牌</div></td><td><div>%5$s</div></td><td><div>违法地点</div></td><td><div>%2$s</div></td><td><div>编号</div></td><td><div>-</div></td><td><div>违法内容</div></td><td><div>%3$s</div></td></tr>")
					: "") + "</table></html>";
		}
		case "218.25.58.44": { // 辽A
			if (p.endsWith("img.jsp")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return "<html></html>";
			}
			if (!codeOk(r, r.p.get("rand"))) {
				return "<html><p>验证码输入有误，请重新输入！</p></html>";
			}
			return "<html><table><tr><td>号牌</td><td>违法时间</td><td>违法地点</td><td>违法行为</td></tr>"
					+ rows(find(r.p.get("wzcx.autono")), "<tr><td>%5$s</td><td>%1$s</td><td>%2$s</td><td>%3$s</td></tr>") + "</table></html>";
		}
		case "www.stc.gov.cn": { // 粤B
			if (p.endsWith("image_code.asp")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return "<html></html>";
			}
			Vehicle v = find(r.p.get("cph"));
			if (!codeOk(r, r.p.get("image_code"))) {
				return "<html><script>alert('验证码错误！');history.back();</script></html>";
			}
			if (!tail(v, "vin", r.p.get("fdjh"))) {
				return "<font color=\"red\">号牌号码与车架号不符</font>";
			}
			return "<html><table><tr><td>违法时间</td><td>违法地点</td><td>违法行为</td><td>受理方式</td></tr>"
					+ rows(v, "<tr><td>%1$s</td><td>%2$s</td><td>%3$s</td><td>未受理</td></tr>") + "</table></html>";
		}
		case "www.wzsjj.cn":
			return "<html></html>";
		case "search.wzsjj.cn": { // 浙C
			if (p.endsWith("validatecode.jsp")) {
				return picture(r);
			}
			if (p.endsWith("index.jsp")) {
				return "<html></html>";
			}
			Vehicle v = find(r.p.get("carNO"));
			if (!codeOk(r, r.p.get("yzm"))) {
				return "<html><script>alert('验证码错误！');</script></html>";
			}
			if (!tail(v, "vin", r.p.get("CLSBDH"))) {
				return "<html><script>alert('号牌号码与车辆识别代码不符！');</script></html>";
			}
			return "<html><table><tr><th>号牌</th><th>处理状态</th></tr>"
					+ rows(v, "<tr><td>%5$s</td><td>02</td><td>%2$s</td><td>%3$s</td><td>200</td><td>3</td><td>%1$s</td></tr>")
					+ "<tr><td colspan=\"7\">&nbsp;</td></tr></table></html>";
		}
		case "wh122.cjn.cn": { // 鄂A
			if (p.endsWith("gcode.act")) {
				return picture(r);
			}
			if (r.method.equals("GET")) {
				return "<html></html>";
			}
			if (!codeOk(r, r.p.get("imageCode"))) {
				return "<html><p>对不起，附加码输入有误！</p></html>";
			}
			return "<html>" + rows(find(r.p.get("shjc") + r.p.get("carNo")),
					"<table><tr><td>违章时间</td><td>%1$s</td></tr><tr><td>违章地点</td><td>%2$s</td></tr><tr><td>违章事由</td><td>%3$s</td></tr></table>")
					+ "</html>";
		}
		case "www.nxjj.gov.cn": { // 宁A
			Vehicle v = find(r.p.get("hphm"));
			boolean ok = v != null && v.vin.equals(r.p.get("clsbdh")) && v.engine.equals(r.p.get("fdjh"));
			if (p.endsWith("init.act")) {
				return "{\"d\":\"{\\\"msg\\\":\\\"" + (ok ? "" : "车辆识别代号或发动机号不正确") + "\\\",\\\"ok\\\":\\\"" + (ok ? "YES" : "NO") + "\\\"}\"}";
			}
			StringBuilder b = new StringBuilder("<html><table><thead><tr><th><b>违法行为</b></th><th><b>缴款状态</b></th></tr></thead><tbody>");
			for (int i = 0; ok && i < count(v); i++) { // the cells come URL-encoded
				String[] x = v.violations.get(i);
				b.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>未缴款</td></tr>", URLEncoder.encode(x[2], "UTF-8"),
						URLEncoder.encode(x[1], "UTF-8"), URLEncoder.encode(x[0], "UTF-8")));
			}
			return b + "</tbody></table></html>";
		}
		case "202.105.183.61": { // 粤C: the answer to the login is read on wfxx.aspx, in the same session
			if (p.endsWith("CheckImg.aspx")) {
				return picture(r);
			}
			if (p.endsWith("login.aspx")) {
				if (!codeOk(r, r.p.get("yzm"))) {
					return "<script>alert('对不起！您输入的验证码错误！！！');</script>\n<html></html>";
				}
				Vehicle v = find("粤" + r.p.get("chepai"));
				codes.put(r.host + "|" + r.sid + "|plate", tail(v, "engine", r.p.get("txtclsbdh")) ? v.plate : "");
				return "<html></html>";
			}
			if (p.endsWith("wfxx.aspx")) {
				Vehicle v = find(codes.get(r.host + "|" + r.sid + "|plate"));
				return v == null ? "<html><p>请先登录</p></html>" : "<html><table><tr><th>号牌</th><th>罚款金额</th></tr>"
						+ rows(v, "<tr><td>%4$d</td><td>%5$s</td><td>02</td><td>%2$s</td><td>%3$s</td><td>200</td><td>3</td><td>%1$s</td></tr>")
						+ "<tr><td colspan=\"8\">第1页</td></tr></table></html>";
			}
			return viewState();
		}
		default:
			return "<html><p>404</p></html>";
		}
	}

	/** The app's own server: reports, the licence check, the unlock, and the server-side cities. */
	private String appServer(Req r) throws IOException {
		String mode = r.p.getOrDefault("mode", "");
		log.add(r.p.toString());
		switch (mode) {
		case "1":
			return "no";
		case "2": {
			Vehicle v = find(r.p.get("chepai"));
			if (v == null) {
				return "ret:没有找到该车辆的信息";
			}
			Pending q = new Pending();
			q.vehicle = v;
			String plate = v.plate;
			q.dialogs = plate.startsWith("京") ? new int[] {1} : plate.startsWith("湘A") ? new int[] {2, 4}
					: plate.startsWith("川A") ? new int[] {3} : new int[] {5};
			String rid = Long.toHexString(random.nextLong());
			pending.put(rid, q);
			return more(rid, q);
		}
		case "3": {
			String rid = r.p.get("rid");
			Pending q = pending.get(rid);
			if (q == null) {
				return "ret:查询已过期，请重新查询";
			}
			Vehicle v = q.vehicle;
			String p1 = r.p.get("p1");
			int dialog = q.dialogs[q.step];
			boolean ok = dialog == 1 ? tail(v, "vin", p1) && p1.length() == 6 : dialog == 2 ? v.engine.equalsIgnoreCase(p1)
					: dialog == 3 ? v.vin.equalsIgnoreCase(p1) : dialog == 4 ? codeOk(r.host + "|" + rid, p1)
					: tail(v, "vin", p1) && p1.length() == 4 && codeOk(r.host + "|" + rid, r.p.get("p2"));
			if (!ok) {
				pending.remove(rid);
				return "ret:您输入的信息不正确，请重新查询";
			}
			if (++q.step < q.dialogs.length) {
				return more(rid, q);
			}
			pending.remove(rid);
			return rows(v, "shijian:%1$s\ndidian:%2$s\ncode:%3$s\n\n");
		}
		default:
			return "";
		}
	}

	private String more(String rid, Pending q) throws IOException {
		int dialog = q.dialogs[q.step];
		String ret = "ret:more\n\nrid:" + rid + "\ndialogid:" + dialog;
		if (dialog >= 4) {
			Req key = new Req();
			key.host = "wzcx.example";
			key.sid = rid;
			ret += "\ncode:" + Base64.getEncoder().encodeToString(picture(key));
		}
		return ret;
	}

	private String control(Req r) {
		String host = r.p.get("host");
		switch (r.path) {
		case "/captcha":
			return lastCode;
		case "/mode":
			modes.put(host, r.p.get("mode"));
			return "ok";
		default:
			return String.join("\n", log);
		}
	}
}
