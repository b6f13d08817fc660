package com.fendanex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-ins' strings: dialog labels and messages (getUIEX) and menu items (getMenu), read from
 * Resource.properties beside this class. A key that is not there comes back as itself.
 */
public final class Resource
{
	private static final Logger log = LoggerFactory.getLogger(Resource.class);
	private static final Properties strings = new Properties();

	static
	{
		try (InputStream is = Resource.class.getResourceAsStream("Resource.properties"))
		{
			if (is == null)
				log.error("Resource.properties not found");
			else
			{
				Reader r = new InputStreamReader(is, StandardCharsets.UTF_8);
				strings.load(r);
			}
		}
		catch (IOException e)
		{
			log.error("Resource.properties could not be read", e);
		}
	}

	private Resource()
	{
	}

	public static String getUIEX(String key)
	{
		return strings.getProperty(key, key);
	}

	public static String getMenu(String key)
	{
		return strings.getProperty(key, key);
	}

	/**
	 * Fills {0}, {1}, ... of fmt with args.
	 */
	public static String getMsgFormat(String fmt, String[] args)
	{
		return MessageFormat.format(fmt, (Object[])args);
	}

	/**
	 * A label as it is quoted in a message: without mnemonic markers and the trailing colon.
	 */
	public static String fixLabel(String label)
	{
		String s = label.replace("&", "").trim();
		if (s.endsWith(":"))
			s = s.substring(0, s.length() - 1).trim();
		return s;
	}
}
