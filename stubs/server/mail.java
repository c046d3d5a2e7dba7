// Stands in for the outside mail server the bug reports go to: a minimal SMTP receiver on loopback.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Keeps every message it accepts as {from, to, data} (data with its headers, dots unstuffed). */
public class mail implements Runnable
{
	private final ServerSocket m_ss;
	public final List<String[]> m_messages = new ArrayList<>();
	
	public mail(int port) throws IOException
	{
		m_ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "mail");
		t.setDaemon(true);
		t.start();
	}
	
	public int port()
	{
		return m_ss.getLocalPort();
	}
	
	@Override public void run()
	{
		while(!m_ss.isClosed())
		{
			try(Socket c = m_ss.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = c.getOutputStream();
				String from = null, to = null;
				say(out, "220 mail ready");
				for(String l = in.readLine(); null != l; l = in.readLine())
				{
					String cmd = l.toUpperCase();
					if(cmd.startsWith("MAIL FROM:"))
					{
						from = l.substring(10).replaceAll("[<>\\s]", "");
					}
					else if(cmd.startsWith("RCPT TO:"))
					{
						// Each RCPT TO replaces the one kept recipient; SMTP adds every recipient
						// to the transaction.
						to = l.substring(8).replaceAll("[<>\\s]", "");
					}
					else if(cmd.equals("DATA") && null != from && null != to)
					{
						say(out, "354 end with .");
						StringBuilder sb = new StringBuilder();
						for(String d = in.readLine(); null != d && !d.equals("."); d = in.readLine())
						{
							sb.append(d.startsWith(".") ? d.substring(1) : d).append('\n');
						}
						synchronized(m_messages)
						{
							m_messages.add(new String[]{from, to, sb.toString()});
						}
					}
					else if(cmd.equals("QUIT"))
					{
						say(out, "221 bye");
						break;
					}
					// Unknown commands also get 250 here; SMTP answers them with 500.
					say(out, cmd.startsWith("DATA") && null == to ? "503 no recipient" : "250 ok");
				}
			}
			catch(IOException e) {}
		}
	}
	
	private static void say(OutputStream out, String line) throws IOException
	{
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
