// A stand-in for the shop's cloud service, written for this project: the Axis2 SOAP services
// wsVipCenter and testfw that CloudFunction calls, plus the plain HTTP image and APK files of the
// same host. Every reply is computed from the state (starting data: cloud-data.json beside this
// file, on the class path as /cloudstub/cloud-data.json) and the request; shared/CLOUD.md lists
// the methods and reply shapes. Images are solid-colour placeholders made on request.
// Run: java -cp <classes and android-all> cloudstub.CloudServer [port, default 8080]
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudServer {
	static final List<String> SERVICES = List.of("/axis2/services/wsVipCenter", "/axis2/services/testfw");
	static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Keys a member may change through RegVip / EditVip (the rest is the server's). */
	static final List<String> VIP_EDITABLE = List.of("IMECode", "name", "pinyin", "pcCardNo", "Password", "Tel",
			"sex", "Birthday", "Address", "Comment", "JobType", "InviteMan");
	static final String VIP_NEW = "{VipID:0,IMECode:'',name:'',code:'',pinyin:'',pcCardID:0,pcCardNo:'',Password:'',"
			+ "Tel:'',sex:'',Birthday:'',Address:'',ShopID:0,Intergral:'0',RemainderMoney:'0',TotalIntergral:'0',"
			+ "BuyCount:0,ModifyDate:'',BulidDate:'',Comment:'',State:0,PicPath:'',JobType:0,InviteMan:0}";
	/** A bill row's keys (TBillInfo.toJson) with the defaults for keys a stored row lacks. */
	static final String BILL_KEYS = "{detail_id:0,BillState:1,SendState:0,SendType:0,BillDate:'1900-01-01',"
			+ "AuditDate:'1900-01-01',SendDate:'1900-01-01',VipID:0,p_id:0,quantity:0,price:0,total:0,discount:0,"
			+ "discountprice:0,discounttotal:0,comment:'',TicketNo:'',strex1:'',strex2:'',strex3:'',strex4:'',"
			+ "strex5:'',numex1:0,numex2:0,numex3:0,numex4:0,numex5:0}";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, byte[]> uploads = new HashMap<>(); // member pictures sent with RegVip / EditVip
	private JSONObject data;

	private CloudServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static CloudServer start(int port) throws IOException {
		return new CloudServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Back to the starting data; a date given as a number of days from today becomes a date. */
	public synchronized void reset() {
		try (InputStream in = CloudServer.class.getResourceAsStream("/cloudstub/cloud-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (String list : List.of("tickets", "bills"))
				for (JSONObject o : all(list, x -> true))
					for (String k : List.of("ValidBegin", "ValidEnd", "RecTime", "UseTime", "BillDate", "AuditDate", "SendDate"))
						if (o.opt(k) instanceof Number)
							o.put(k, LocalDate.now().plusDays(o.getInt(k)) + (k.equals("ValidBegin") ? " 00:00:00"
									: k.equals("ValidEnd") ? " 23:59:59" : " 10:00:00"));
		} catch (IOException | JSONException | NullPointerException e) {
			throw new IllegalStateException("cannot load /cloudstub/cloud-data.json", e);
		}
		uploads.clear();
	}

	/** The live state (tests may change it directly). */
	public synchronized JSONObject data() {
		return data;
	}

	public static void main(String[] args) throws Exception {
		CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in cloud server at " + server.getAddress());
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] file = ex.getRequestMethod().equals("GET") ? file(path) : null;
			if (ex.getRequestMethod().equals("POST") && SERVICES.contains(path)) soap(ex);
			else if (file != null)
				send(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive"
						: path.endsWith(".png") ? "image/png" : "image/jpeg", file);
			else send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Bytes of a path named in the data (or an uploaded picture); null for an unknown path. */
	private synchronized byte[] file(String path) throws IOException {
		if (uploads.containsKey(path)) return uploads.get(path);
		String json = data.toString().replace("\\/", "/");
		if (path.length() < 2 || !json.contains("\"" + path + "\"")) return null;
		if (path.endsWith(".apk")) return ("stand-in APK, not signed: " + path).getBytes(StandardCharsets.UTF_8);
		return path.matches(".*\\.(jpg|jpeg|png)") ? image(path) : null;
	}

	/** A real JPEG or PNG of one colour derived from the path; big images are 800x600. */
	static byte[] image(String path) throws IOException {
		boolean big = path.contains("/big/");
		BufferedImage img = new BufferedImage(big ? 800 : 320, big ? 600 : 240, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), path.hashCode() & 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", out);
		return out.toByteArray();
	}

	// ---- SOAP ----

	private void soap(HttpExchange ex) throws IOException {
		Element call;
		Map<String, String> p = new HashMap<>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			Element header = (Element) doc.getElementsByTagNameNS(ENV, "Header").item(0);
			if (header == null || blank(header, "UserName") || blank(header, "Password")) {
				fault(ex, "Sender", "authentication failed: the auth header needs UserName and Password");
				return;
			}
			call = firstChild(doc.getElementsByTagNameNS(ENV, "Body").item(0));
			for (Element c = firstChild(call); c != null; c = next(c))
				p.put(c.getLocalName(), "true".equals(c.getAttributeNS(XSI, "nil")) ? null : c.getTextContent());
		} catch (Exception e) {
			fault(ex, "Sender", "bad request: " + e);
			return;
		}
		String result;
		try {
			result = answer(call.getLocalName(), p);
		} catch (Exception e) {
			fault(ex, "Receiver", e.toString());
			return;
		}
		if (result == null) {
			fault(ex, "Sender", "unknown method " + call.getLocalName());
			return;
		}
		String m = call.getLocalName(), ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
		envelope(ex, 200, "<ns:" + m + "Response xmlns:ns=\"" + esc(ns) + "\"><ns:return>" + esc(result)
				+ "</ns:return></ns:" + m + "Response>");
	}

	private static boolean blank(Element header, String name) {
		Node n = header.getElementsByTagNameNS("*", name).item(0);
		return n == null || n.getTextContent().isBlank();
	}

	private static Element firstChild(Node n) {
		Node c = n == null ? null : n.getFirstChild();
		while (c != null && !(c instanceof Element)) c = c.getNextSibling();
		return (Element) c;
	}

	private static Element next(Node n) {
		Node c = n.getNextSibling();
		while (c != null && !(c instanceof Element)) c = c.getNextSibling();
		return (Element) c;
	}

	private static void fault(HttpExchange ex, String code, String reason) throws IOException {
		envelope(ex, 500, "<soapenv:Fault><soapenv:Code><soapenv:Value>soapenv:" + code + "</soapenv:Value></soapenv:Code>"
				+ "<soapenv:Reason><soapenv:Text xml:lang=\"en\">" + esc(reason) + "</soapenv:Text></soapenv:Reason></soapenv:Fault>");
	}

	private static void envelope(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "application/soap+xml; charset=utf-8", ("<?xml version='1.0' encoding='utf-8'?><soapenv:Envelope xmlns:soapenv=\""
				+ ENV + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- the methods ----

	/** The result text of a method, or null for an unknown method. */
	synchronized String answer(String method, Map<String, String> p) throws JSONException {
		int shop = num(p.get("ShopID"));
		switch (method) {
		case "GetAdvertisingID_ByShopID": {
			JSONObject slots = data.getJSONObject("adverts").optJSONObject(String.valueOf(shop));
			return String.valueOf(slots == null ? 0 : slots.optInt(String.valueOf(num(p.get("iPosition")))));
		}
		case "GetAdvertisingPic": {
			int id = num(p.get("id"));
			JSONObject ads = data.getJSONObject("adverts");
			for (Iterator<String> s = ads.keys(); s.hasNext(); ) {
				JSONObject slots = ads.getJSONObject(s.next());
				for (Iterator<String> k = slots.keys(); k.hasNext(); )
					if (id != 0 && slots.getInt(k.next()) == id) return Base64.getEncoder().encodeToString(image(id));
			}
			return "";
		}
		case "GetSysValue": {
			JSONObject sys = data.getJSONObject("sys").optJSONObject(String.valueOf(shop));
			String v = sys == null ? null : sys.optString(p.get("SysName"), null);
			return v == null ? err(1) : ok(List.of(new JSONObject().put("SysValue", v)));
		}
		case "SetSysValue": {
			if (shop(shop) == null || p.get("SysName") == null) return "-1";
			JSONObject sys = data.getJSONObject("sys");
			if (!sys.has(String.valueOf(shop))) sys.put(String.valueOf(shop), new JSONObject());
			sys.getJSONObject(String.valueOf(shop)).put(p.get("SysName"), p.get("SysValue") == null ? "" : p.get("SysValue"));
			return "0";
		}
		case "GetCloudBuyVerInfo": {
			JSONObject v = data.getJSONObject("version");
			return v.getInt("Type") != num(p.get("Type")) ? err(1) : ok(List.of(copy(v, "Type")));
		}
		case "GetShopInfo":
			return shop(shop) == null ? err(1) : ok(List.of(shopRow(shop(shop), null)));
		case "GetShopList":
			return ok(map(all("shops", s -> s.optInt("LsShopID") == num(p.get("LsShopID"))), s -> shopRow(s, null)));
		case "GetShopList_IMECode": {
			List<JSONObject> rows = new ArrayList<>();
			JSONArray ids = deviceShops(p.get("IMECode"));
			for (int i = 0; i < ids.length(); i++)
				if (shop(ids.getInt(i)) != null) rows.add(shopRow(shop(ids.getInt(i)), p.get("IMECode")));
			return ok(rows);
		}
		case "AddShop_IMECode": {
			if (shop(shop) == null || p.get("IMECode") == null || p.get("IMECode").isEmpty()) return err(1);
			JSONArray ids = deviceShops(p.get("IMECode"));
			boolean known = false;
			for (int i = 0; i < ids.length(); i++) known |= ids.getInt(i) == shop;
			if (!known) ids.put(shop);
			data.getJSONObject("devices").put(p.get("IMECode"), ids);
			return ok(List.of(shopRow(shop(shop), p.get("IMECode"))));
		}
		case "DelShop_IMECode": {
			JSONArray ids = deviceShops(p.get("IMECode"));
			for (int i = 0; i < ids.length(); i++)
				if (ids.getInt(i) == shop) {
					ids.remove(i);
					return "0";
				}
			return "1";
		}
		case "GetPClass":
			return ok(map(all("classes", c -> c.getInt("ShopID") == shop), c -> copy(c, "ShopID")));
		case "GetPList": {
			boolean isNew = flag(p.get("IsNewP")), isDis = flag(p.get("isDisP")), isStar = flag(p.get("isStarP"));
			int cls = num(p.get("ClassID")), from = Math.max(num(p.get("iIndex")), 1) - 1, step = num(p.get("iStep"));
			List<JSONObject> list = all("products", x -> x.getInt("ShopID") == shop && x.getInt("State") == 0
					&& (!isNew || x.getInt("isNewP") == 1) && (!isDis || x.getInt("isDisP") == 1)
					&& (!isStar || x.getInt("isStarP") == 1) && (cls == 0 || x.getInt("ClassID") == cls));
			list.sort(Comparator.comparingInt((JSONObject x) -> x.optInt("DisplayOrder")).thenComparingInt(x -> x.optInt("p_id")));
			list = list.subList(Math.min(from, list.size()), Math.min(from + Math.max(step, 0), list.size()));
			return ok(map(list, x -> copy(x, "ShopID", "big")));
		}
		case "GetPInfo": {
			JSONObject x = one("products", shop, "p_id", p.get("p_id"));
			return x == null ? err(1) : copy(x, "ShopID", "big").put("Err", 0).put("Data", x.getJSONArray("big")).toString();
		}
		case "GetModPList": {
			List<JSONObject> changed = new ArrayList<>();
			JSONArray sent = new JSONObject(p.get("pList")).getJSONArray("Data");
			for (int i = 0; i < sent.length(); i++) {
				JSONObject x = one("products", shop, "p_id", sent.getJSONObject(i).opt("p_id"));
				if (x != null && !x.getString("ModifyDate").equals(sent.getJSONObject(i).optString("ModifyDate")))
					changed.add(new JSONObject().put("p_id", x.getInt("p_id")));
			}
			return ok(changed);
		}
		case "GetActList":
			return ok(map(all("actions", a -> a.getInt("ShopID") == shop), a -> copy(a, "ShopID")));
		case "GetMsgList":
			return ok(messages(shop, num(p.get("iNowID"))));
		case "GetAllMsgList": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject q : list(p.get("Data")))
				rows.add(new JSONObject().put("ShopID", q.getInt("ShopID")).put("MsgList",
						new JSONArray(messages(q.getInt("ShopID"), q.optInt("MaxMsgID")))));
			return ok(rows);
		}
		case "GetAllTicketList": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject q : list(p.get("Data"))) {
				JSONObject vip = one("members", q.getInt("ShopID"), "IMECode", q.optString("IMECode"));
				if (vip != null && !q.optString("IMECode").isEmpty())
					rows.add(new JSONObject().put("ShopID", q.getInt("ShopID")).put("VipID", vip.getInt("VipID")).put("TicketList",
							new JSONArray(tickets(q.getInt("ShopID"), vip.getInt("VipID"), q.optInt("MaxTicketID"), q.optInt("WarnDay")))));
			}
			return ok(rows);
		}
		case "GetTicket":
			return ok(tickets(shop, num(p.get("VipID")), num(p.get("NowTicketID")), num(p.get("TicketWarnDay"))));
		case "GetVipByIME":
		case "GetVipByTel": {
			String key = method.equals("GetVipByIME") ? "IMECode" : "Tel", v = p.get(key);
			return ok(all("members", m -> m.getInt("ShopID") == shop && v != null && !v.isEmpty() && v.equals(m.optString(key))));
		}
		case "GetAllVipList": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject q : list(p.get("Data")))
				rows.addAll(all("members", m -> m.getInt("ShopID") == q.optInt("ShopID")
						&& (!q.has("IMECode") || q.optString("IMECode").equals(m.optString("IMECode")))));
			return ok(rows);
		}
		case "RegVip":
		case "EditVip":
			return String.valueOf(saveVip(method.equals("RegVip"), shop, num(p.get("VipID")), p.get("VipInfo"), p.get("pic")));
		case "UpBuyDetail":
			return String.valueOf(upBuyDetail(shop, p.get("szDetail")));
		case "GetBuyDetail":
			return ok(buyDetail(shop, num(p.get("VipID")), p.get("BillState"), p.get("SendState"), num(p.get("DateType")),
					p.get("BeginDate"), p.get("EndDate"), num(p.get("NowID"))));
		case "GetTicketRec": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject t : all("tickets", t -> t.getInt("ShopID") == shop && t.getInt("VipID") == num(p.get("VipID")))) {
				String time = t.getInt("State") == 0 ? t.getString("RecTime") : t.optString("UseTime", t.getString("RecTime"));
				if (inDays(time, p.get("sBegin"), p.get("sEnd")))
					rows.add(new JSONObject().put("Comment", t.optString("Comment")).put("Money", String.valueOf(t.getInt("Money")))
							.put("RecTime", time).put("State", t.getInt("State")).put("TicketNo", t.getString("TicketNo"))
							.put("ValidBegin", t.getString("ValidBegin")).put("ValidEnd", t.getString("ValidEnd")).put("VipID", t.getInt("VipID")));
			}
			return ok(rows);
		}
		case "GetAboutShopInfo": {
			JSONObject a = data.getJSONObject("about").optJSONObject(String.valueOf(shop));
			return a == null ? err(1) : ok(List.of(a));
		}
		default:
			return null;
		}
	}

	/** RegVip: new VipID, -1 device or -2 phone already registered at the shop, -3 bad data. EditVip: VipID or -4. */
	private int saveVip(boolean register, int shop, int vipID, String info, String pic) {
		try {
			JSONObject v = new JSONObject(info), m;
			String now = LocalDateTime.now().format(TIME);
			if (register) {
				if (shop(shop) == null) return -3;
				for (String key : List.of("IMECode", "Tel"))
					if (!v.optString(key).isEmpty() && one("members", shop, key, v.optString(key)) != null)
						return key.equals("IMECode") ? -1 : -2;
				int id = 1;
				for (JSONObject x : all("members", x -> true)) id = Math.max(id, x.getInt("VipID") + 1);
				m = new JSONObject(VIP_NEW).put("VipID", id).put("ShopID", shop).put("code", String.valueOf(id))
						.put("BulidDate", now).put("State", v.optInt("State"));
				data.getJSONArray("members").put(m);
			} else if ((m = one("members", shop, "VipID", vipID)) == null) return -4;
			for (String key : VIP_EDITABLE)
				if (v.has(key)) m.put(key, v.get(key));
			if (!v.optString("code").isEmpty()) m.put("code", v.getString("code"));
			m.put("ModifyDate", now);
			if (pic != null && !pic.isEmpty()) {
				String path = "/img/vip/" + m.getInt("VipID") + "_" + System.nanoTime() + ".jpg";
				uploads.put(path, Base64.getMimeDecoder().decode(pic));
				m.put("PicPath", path);
			}
			return m.getInt("VipID");
		} catch (JSONException | IllegalArgumentException e) {
			return register ? -3 : -4;
		}
	}

	/** Rows + 1 when stored; -1 for bad data; else the zero-based row that cannot be stored. */
	private int upBuyDetail(int shop, String detail) throws JSONException {
		JSONArray rows;
		try {
			rows = new JSONObject(detail).getJSONArray("Data");
		} catch (JSONException | NullPointerException e) {
			return -1;
		}
		if (rows.length() == 0) return -1;
		Set<String> used = new HashSet<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.optJSONObject(i);
			if (r == null || one("products", shop, "p_id", r.opt("p_id")) == null
					|| one("members", shop, "VipID", r.opt("VipID")) == null || r.optDouble("quantity", 0) <= 0) return i;
			String no = r.optString("TicketNo");
			if (!no.isEmpty()) {
				JSONObject t = one("tickets", shop, "TicketNo", no);
				if (t == null || t.getInt("VipID") != r.getInt("VipID") || t.getInt("State") != 0
						|| stateEx(t, 0) == 2 || !used.add(no)) return i;
			}
		}
		String now = LocalDateTime.now().format(TIME);
		int id = 1;
		for (JSONObject b : all("bills", b -> true)) id = Math.max(id, b.getInt("detail_id") + 1);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject b = new JSONObject(rows.getJSONObject(i).toString()).put("ShopID", shop).put("detail_id", id++);
			if (b.optString("BillDate").isEmpty() || b.optString("BillDate").startsWith("1900")) b.put("BillDate", now);
			data.getJSONArray("bills").put(b);
			if (!b.optString("TicketNo").isEmpty())
				one("tickets", shop, "TicketNo", b.getString("TicketNo")).put("State", 1).put("UseTime", now);
		}
		return rows.length() + 1;
	}

	/** TBuyHistoryInfo rows: b_ bill keys, p_ product keys, pc_ClassName, v_ member keys. */
	private List<JSONObject> buyDetail(int shop, int vipID, String billStates, String sendStates, int dateType,
			String begin, String end, int nowID) throws JSONException {
		JSONObject keys = new JSONObject(BILL_KEYS), vip = one("members", shop, "VipID", vipID);
		String dateKey = dateType == 1 ? "AuditDate" : dateType == 2 ? "SendDate" : "BillDate";
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject b : all("bills", b -> b.getInt("ShopID") == shop && b.getInt("VipID") == vipID)) {
			JSONObject x = one("products", shop, "p_id", b.opt("p_id"));
			if (vip == null || x == null || b.getInt("detail_id") <= nowID || !inDays(b.optString(dateKey), begin, end)
					|| !listed(billStates, b.optInt("BillState", 1)) || !listed(sendStates, b.optInt("SendState"))) continue;
			JSONObject row = new JSONObject();
			for (Iterator<String> k = keys.keys(); k.hasNext(); ) {
				String key = k.next();
				row.put("b_" + key, b.has(key) ? b.get(key) : keys.get(key));
			}
			for (Iterator<String> k = copy(x, "ShopID", "big").keys(); k.hasNext(); ) {
				String key = k.next();
				row.put("p_" + key, x.get(key));
			}
			JSONObject cls = one("classes", shop, "ClassID", x.get("ClassID"));
			row.put("pc_ClassName", cls == null ? "" : cls.getString("name"));
			for (Iterator<String> k = vip.keys(); k.hasNext(); ) {
				String key = k.next();
				row.put("v_" + key, vip.get(key));
			}
			rows.add(row);
		}
		return rows;
	}

	private List<JSONObject> tickets(int shop, int vipID, int afterID, int warnDays) throws JSONException {
		return map(all("tickets", t -> t.getInt("ShopID") == shop && t.getInt("VipID") == vipID && t.getInt("id") > afterID),
				t -> copy(t, "RecTime", "UseTime", "Comment").put("State_Ex", stateEx(t, warnDays)));
	}

	/** 0 valid, 1 ends within warnDays days, 2 outside its dates. */
	static int stateEx(JSONObject t, int warnDays) throws JSONException {
		LocalDateTime now = LocalDateTime.now(), begin = time(t.getString("ValidBegin")), end = time(t.getString("ValidEnd"));
		return now.isBefore(begin) || now.isAfter(end) ? 2 : now.plusDays(warnDays).isBefore(end) ? 0 : 1;
	}

	private List<JSONObject> messages(int shop, int afterID) throws JSONException {
		return map(all("messages", m -> m.getInt("ShopID") == shop && m.getInt("MsgID") > afterID), m -> copy(m, "ShopID"));
	}

	private JSONObject shop(int id) {
		return one("shops", id, "ShopID", id);
	}

	/** A shop as the replies carry it: its data, the device's member there, the app version. */
	private JSONObject shopRow(JSONObject s, String device) throws JSONException {
		JSONObject vip = device == null ? null : one("members", s.getInt("ShopID"), "IMECode", device), v = data.getJSONObject("version");
		return copy(s).put("VipID", vip == null ? 0 : vip.getInt("VipID")).put("Ver", v.getString("Ver"))
				.put("ForceVer", v.getInt("ForceVer")).put("ApkPath", v.getString("ApkPath"));
	}

	private JSONArray deviceShops(String device) throws JSONException {
		JSONArray ids = device == null ? null : data.getJSONObject("devices").optJSONArray(device);
		return ids == null ? new JSONArray() : ids;
	}

	// ---- helpers ----

	interface JsonFn<T, R> {
		R apply(T t) throws JSONException;
	}

	interface JsonTest {
		boolean test(JSONObject o) throws JSONException;
	}

	private List<JSONObject> all(String name, JsonTest test) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = data.optJSONArray(name);
		try {
			for (int i = 0; a != null && i < a.length(); i++)
				if (test.test(a.getJSONObject(i))) out.add(a.getJSONObject(i));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/** The first record of the list at the shop whose key has the value (compared as text). */
	private JSONObject one(String name, int shop, String key, Object value) {
		List<JSONObject> l = all(name, o -> o.optInt("ShopID") == shop && String.valueOf(value).equals(o.optString(key, null)));
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<JSONObject> list(String wrapped) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = new JSONObject(wrapped).getJSONArray("Data");
		for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	private static <T, R> List<R> map(List<T> in, JsonFn<T, R> f) throws JSONException {
		List<R> out = new ArrayList<>();
		for (T t : in) out.add(f.apply(t));
		return out;
	}

	private static JSONObject copy(JSONObject o, String... drop) throws JSONException {
		JSONObject c = new JSONObject(o.toString());
		for (String d : drop) c.remove(d);
		return c;
	}

	private static String ok(List<JSONObject> rows) throws JSONException {
		return new JSONObject().put("Err", 0).put("Data", new JSONArray(rows)).toString();
	}

	private static String err(int code) throws JSONException {
		return new JSONObject().put("Err", code).put("Data", new JSONArray()).toString();
	}

	private static int num(String s) {
		return s == null || s.isBlank() ? 0 : (int) Double.parseDouble(s.trim());
	}

	private static boolean flag(String s) {
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	/** A state is listed in "0,1" (an empty list takes all). */
	private static boolean listed(String states, int state) {
		return states == null || states.isBlank() || Arrays.asList(states.replace(" ", "").split(",")).contains(String.valueOf(state));
	}

	/** The date's day lies in [begin, end] (days of "yyyy-MM-dd..." texts). */
	private static boolean inDays(String date, String begin, String end) {
		String day = date.length() >= 10 ? date.substring(0, 10) : date;
		return begin != null && end != null && begin.length() >= 10 && end.length() >= 10
				&& day.compareTo(begin.substring(0, 10)) >= 0 && day.compareTo(end.substring(0, 10)) <= 0;
	}

	private static LocalDateTime time(String s) {
		return LocalDateTime.parse(s.length() == 10 ? s + " 00:00:00" : s.substring(0, 19), TIME);
	}

	private static byte[] image(int advertID) {
		try {
			return image("/advert/" + advertID + ".jpg");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
