// Stands in for the app's server (socket protocol and HTTP endpoint) and, by path, for outside HTTP hosts.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One loopback port. A connection starting with "GET " or "POST" is HTTP, served by path (first
 * segment = original host); anything else is the app's framing: one JSON request per line, one
 * JSON reply line each. State lives in memory.
 */
public class GoodsServer implements Runnable
{
	static final String APP_HOST = "api.example";
	static final String WEB_HOST = "app.example";
	
	private final ServerSocket m_ss;
	private final String m_desk;
	final Map<String, JSONObject> m_users = new HashMap<>();   // ut -> account
	final Map<String, String> m_emails = new HashMap<>();      // e-mail -> ut
	final Map<String, String> m_socials = new HashMap<>();     // "FB:<network id>" -> ut
	final Map<String, String> m_ktokens = new HashMap<>();     // ktoken -> ut
	public final List<JSONObject> m_errors = new ArrayList<>();
	/** The latest app release offered (version code, -1 = none) with its note, and how far this server's clock is off. */
	public volatile int m_ver = -1;
	public volatile String m_vermsg = null;
	public volatile long m_clockShift = 0;
	/** The actions of each part of the app, one class each; see area. */
	final area[] m_areas = {new social(), new card(), new photos(), new reviews(), new lists(), new shops(), new people(), new feeds(), new profile(), new admin()};
	
	GoodsServer(int port) throws IOException
	{
		m_ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		StringBuilder sb = new StringBuilder();
		SecureRandom r = new SecureRandom();
		while(sb.length() < 64)
		{
			sb.append(Character.forDigit(r.nextInt(36), 36));
		}
		m_desk = sb.toString();
	}
	
	public static GoodsServer start(int port) throws IOException
	{
		GoodsServer s = new GoodsServer(port);
		Thread t = new Thread(s, "GoodsServer");
		t.setDaemon(true);
		t.start();
		return s;
	}
	
	public int port()
	{
		return m_ss.getLocalPort();
	}
	
	public void stop() throws IOException
	{
		m_ss.close();
	}
	
	public static void main(String[] args) throws IOException
	{
		GoodsServer s = new GoodsServer(args.length > 0 ? Integer.parseInt(args[0]) : 47000);
		System.out.println("GoodsServer listening on 127.0.0.1:" + s.m_ss.getLocalPort());
		s.run();
	}
	
	@Override public void run()
	{
		while(!m_ss.isClosed())
		{
			try
			{
				final Socket c = m_ss.accept();
				new Thread(() -> serve(c)).start();
			}
			catch(IOException e) {}
		}
	}
	
	private void serve(Socket c)
	{
		try(Socket s = c)
		{
			InputStream in = new java.io.BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			in.mark(4);
			byte[] head = new byte[4];
			int n = in.read(head);
			in.reset();
			String first = n > 0 ? new String(head, 0, n, StandardCharsets.US_ASCII) : "";
			
			if(first.startsWith("GET ") || first.startsWith("POST"))
			{
				http(in, out);
				return;
			}
			
			for(String line = line(in); null != line; line = line(in))
			{
				if(!line.trim().isEmpty())
				{
					out.write((handle(line) + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		}
		catch(IOException e) {}
	}
	
	private static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while(-1 != (ch = in.read()) && '\n' != ch)
		{
			b.write(ch);
		}
		return -1 == ch && 0 == b.size() ? null : b.toString("UTF-8").replaceAll("\r$", "");
	}
	
	private void http(InputStream in, OutputStream out) throws IOException
	{
		String[] req = line(in).split(" ");
		int len = 0;
		for(String h = line(in); null != h && !h.isEmpty(); h = line(in))
		{
			if(h.toLowerCase().startsWith("content-length:"))
			{
				len = Integer.parseInt(h.substring(15).trim());
			}
		}
		byte[] body = new byte[len];
		for(int r = 0, k; r < len && -1 != (k = in.read(body, r, len - r)); r += k) {}
		
		String path = req.length > 1 ? req[1] : "/";
		int slash = path.indexOf('/', 1);
		String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
		String reply = serveHttp(req[0], host, slash < 0 ? "/" : path.substring(slash), new String(body, StandardCharsets.UTF_8));
		
		// a reply starting with "HTTP/" brings its own status line and headers, up to a blank line
		String head = null == reply ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK";
		if(null != reply && reply.startsWith("HTTP/"))
		{
			head = reply.substring(0, reply.indexOf("\r\n\r\n"));
			reply = reply.substring(head.length() + 4);
		}
		byte[] data = (null == reply ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
		out.write((head + "\r\nContent-Type: " + (data.length > 0 && '<' == data[0] ? "text/html" : "application/json") + "; charset=utf-8\r\nContent-Length: "
				+ data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.flush();
	}
	
	/**
	 * One case per outside host; null = 404.
	 */
	String serveHttp(String method, String host, String path, String body)
	{
		switch(host)
		{
		case APP_HOST:
			return "POST".equals(method) ? handle(body) : null;
		case WEB_HOST:
			return path.startsWith("/privacy/") ? "<html><body><h1>Privacy policy (" + path.substring(9) + ")</h1><p>The app stores your e-mail, nickname and what you publish; nothing is passed on.</p></body></html>" : null;
		default:
			for(area a : m_areas)
			{
				String r = a.http(this, method, host, path, body);
				if(null != r)
				{
					return r;
				}
			}
			return null;
		}
	}
	
	synchronized String handle(String text)
	{
		JSONObject q;
		try
		{
			q = new JSONObject(text);
		}
		catch(Exception e)
		{
			return reply("error").toString();
		}
		return handle(q).toString();
	}
	
	/**
	 * One handler per action; every action but the ones open before sign-in needs a known ktoken.
	 */
	synchronized JSONObject handle(JSONObject q)
	{
		String action = q.optString("action");
		JSONObject r;
		
		switch(action)
		{
		case "init_status":
			r = initStatus(q);
			break;
		case "auth":
			r = auth(q);
			break;
		case "register":
			r = register(q);
			break;
		case "retrieve_password":
			r = retrievePassword(q);
			break;
		case "errorlog":
			r = errorlog(q);
			break;
		default:
			JSONObject u = user(q);
			r = null;
			for(int i = 0; null != u && null == r && i < m_areas.length; i++)
			{
				r = m_areas[i].handle(this, action, q, u);
			}
			if(null != r && "ok".equals(r.optString("errorcode")))
			{
				area(feeds.class).log(this, action, q, u, r);
			}
			r = null == u ? reply("badktoken") : null == r ? reply("icon_get".equals(action) ? "removed" : "error") : r;
			break;
		}
		
		area(admin.class).note(this, q, r);
		return put(r, "action", action);
	}
	
	/** The signed-in account of a request, or null for an unknown ktoken. */
	JSONObject user(JSONObject q)
	{
		String ut = m_ktokens.get(q.optString("ktoken"));
		return null == ut ? null : m_users.get(ut);
	}
	
	/** The part of the server that handles another part's actions, to share its state. */
	<T extends area> T area(Class<T> c)
	{
		for(area a : m_areas)
		{
			if(c.isInstance(a))
			{
				return c.cast(a);
			}
		}
		return null;
	}
	
	static JSONObject reply(String code)
	{
		return put(new JSONObject(), "errorcode", code);
	}
	
	static JSONObject put(JSONObject o, String k, Object v)
	{
		try
		{
			o.put(k, v);
		}
		catch(Exception e) {}
		return o;
	}
	
	JSONObject initStatus(JSONObject q)
	{
		JSONObject r = put(put(put(reply("ok"), "ver", m_ver), "vermsg", m_vermsg), "time", System.currentTimeMillis() + m_clockShift);
		put(r, "fq_key", "local-fq-key");
		put(r, "fq_secret", "local-fq-secret");
		put(r, "fb_id", "local-fb-id");
		put(r, "vk_id", "local-vk-id");
		put(r, "twit_id", "local-twit-id");
		put(r, "twit_secret", "local-twit-secret");
		return put(r, "desk", m_desk);
	}
	
	private static String noAccount(String type)
	{
		switch(type)
		{
		case "FB": return "nofacebook";
		case "GOOGLE": return "nogplus";
		case "TWITTER": return "notwitter";
		case "VK": return "novk";
		case "FQ": return "nofq";
		default: return "noemail";
		}
	}
	
	JSONObject auth(JSONObject q)
	{
		String type = q.optString("type");
		String email = q.isNull("email") ? "" : q.optString("email").trim().toLowerCase();
		
		if("EMAIL".equals(type))
		{
			String ut = m_emails.get(email);
			if(null == ut)
			{
				return reply("noemail");
			}
			return m_users.get(ut).optString("pass").equals(q.optString("pass")) ? signIn(ut, q) : reply("noemailpassword");
		}
		
		if(q.optString("id").isEmpty())
		{
			return reply("bademail");
		}
		String ut = m_socials.get(type + ":" + q.optString("id"));
		if(null != ut)
		{
			return signIn(ut, q);
		}
		return reply(m_emails.containsKey(email) ? "dupemail" : noAccount(type));
	}
	
	JSONObject register(JSONObject q)
	{
		String type = q.optString("type");
		String email = q.isNull("email") ? "" : q.optString("email").trim().toLowerCase();
		String social = type + ":" + q.optString("id");
		
		if(!"EMAIL".equals(type) && m_socials.containsKey(social))
		{
			return signIn(m_socials.get(social), q);
		}
		if(m_emails.containsKey(email))
		{
			return reply("dupemail");
		}
		if("EMAIL".equals(type) ? email.isEmpty() || q.optString("pass").isEmpty() : q.optString("id").isEmpty())
		{
			return reply("bademail");
		}
		
		String ut = UUID.randomUUID().toString();
		String nn = (q.isNull("fname") ? email.replaceAll("@.*", "") : q.optString("fname")).trim();
		JSONObject u = put(put(put(put(put(new JSONObject(), "ut", ut), "nn", nn.isEmpty() ? "user" : nn), "cur", "RUB"), "price_exp", 2), "lang", q.optString("lang", "ru"));
		put(put(u, "email", email), "pass", q.optString("pass"));
		m_users.put(ut, u);
		if(!email.isEmpty())
		{
			m_emails.put(email, ut);
		}
		if(!"EMAIL".equals(type))
		{
			m_socials.put(social, ut);
		}
		return signIn(ut, q);
	}
	
	/** A new ktoken per sign-in; "token" echoes the network's access token. */
	private JSONObject signIn(String ut, JSONObject q)
	{
		JSONObject u = m_users.get(ut);
		String ktoken = UUID.randomUUID().toString();
		m_ktokens.put(ktoken, ut);
		JSONObject r = put(reply("ok"), "ktoken", ktoken);
		for(String k : new String[]{"ut", "nn", "cur", "lang", "price_exp"})
		{
			put(r, k, u.opt(k));
		}
		return put(r, "token", q.opt("token"));
	}
	
	JSONObject retrievePassword(JSONObject q)
	{
		return reply(m_emails.containsKey(q.optString("email").trim().toLowerCase()) ? "ok" : "bademail");
	}
	
	JSONObject errorlog(JSONObject q)
	{
		m_errors.add(q);
		return reply("ok");
	}
}
