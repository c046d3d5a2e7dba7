package com.ixralor.goods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * Sends a report as a plain-text e-mail to the contact address with a minimal SMTP dialogue. The
 * mail host is the address's domain, or the host of AppGoods.s_local when that is set; the port is
 * the system property goods.smtp (25 by default). Blocks, so callers run it on their own thread.
 */
public class mailSender
{
	static final String MAIL_TO = "info@vendor.example";

	public void sendMail(String subject, String body, String from) throws IOException
	{
		String host = AppGoods.s_local != null ? AppGoods.s_local.split(":")[0] : MAIL_TO.substring(MAIL_TO.indexOf('@') + 1);
		Socket socket = new Socket(host, Integer.parseInt(System.getProperty("goods.smtp", "25")));
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			reply(in, 220);
			cmd(in, out, "HELO goods", 250);
			cmd(in, out, "MAIL FROM:<" + from + ">", 250);
			cmd(in, out, "RCPT TO:<" + MAIL_TO + ">", 250);
			cmd(in, out, "DATA", 354);
			// Lines starting with a dot get a second one; the lone dot ends the message.
			cmd(in, out, "From: " + from + "\r\nTo: " + MAIL_TO + "\r\nSubject: " + subject
					+ "\r\nContent-Type: text/plain; charset=UTF-8\r\n" + ("\n" + body).replace("\n.", "\n..").replace("\n", "\r\n") + "\r\n.", 250);
			cmd(in, out, "QUIT", 221);
		}
		finally
		{
			socket.close();
		}
	}

	private void cmd(BufferedReader in, Writer out, String line, int code) throws IOException
	{
		out.write(line + "\r\n");
		out.flush();
		reply(in, code);
	}

	// Multi-line replies ("250-...") end with the line whose fourth character is not '-'.
	private void reply(BufferedReader in, int code) throws IOException
	{
		String line;
		do
			line = in.readLine();
		while (line != null && line.length() > 3 && line.charAt(3) == '-');
		if (line == null || !line.startsWith(String.valueOf(code)))
			throw new IOException("SMTP: " + line);
	}
}
