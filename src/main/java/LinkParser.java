import java.io.UnsupportedEncodingException;

public final class LinkParser
{
	private static String rest = null;
	private static String url = null;
	private static String parts[] = new String[10];
	private static int partCount = 0;
	/**
	 * The value 12 is seen only before the first parse, since every path through parse sets
	 * another kind.
	 */
	private static int kind = 12;

	private static final String separators[] = { " ", "\n" };
	private static final String prefixes[] = { "" };
	private static final String smsPrefixes[] = { "sms:", "smsto:" };
	private static char paramSeparators[] = {  };

	public static final void parseBytes(byte[] bytes)
	{
		String data = null;
		try {
			data = new String(bytes, "UTF-8");
			parse(data);
		} catch (final UnsupportedEncodingException e) {
			data = new String(bytes);
			parse(data);
		}
	}

	public static final void parse(String data)
	{
		kind = 12;
		url = null;
		rest = null;
		partCount = 0;

		for (int i = 0; i < parts.length; i++)
		{
			parts[i] = null;
		}

		boolean isLink = false;

		// Positions refer to the trimmed text, which is why every substring below is taken from
		// data.trim().
		int firstDelimiter = indexOfDelimiter(data.trim(), false);
		int lastDelimiter = indexOfDelimiter(data.trim(), true);

		// A delimiter at position 0 is not a split point; url is tried first as the text before
		// the first delimiter, then as the text after the last one.
		if (firstDelimiter > 0 && lastDelimiter >= firstDelimiter)
		{
			url = data.trim().substring(0, firstDelimiter).trim();
			if (url.startsWith("http://"))
			{
				isLink = true;
				rest = data.trim().substring(firstDelimiter).trim();
			}
			else
			{
				url = data.trim().substring(lastDelimiter).trim();
				if (url.startsWith("http://"))
				{
					isLink = true;
					rest = data.trim().substring(0, lastDelimiter).trim();
				}
			}
		}
		else
		{
			url = data.trim();
			if (url.startsWith("http://"))
			{
				isLink = true;
			}
		}

		if (rest != null && rest.startsWith("" ) )
		{
			rest = rest.substring( "".length() );
		}
		
		if (rest != null && rest.endsWith( ";;" ))
		{
			rest = rest.substring( 0, rest.length() - ";;".length() );
		}

		if (!isLink)
		{
			boolean validChar = true;
			boolean hasDot = false;
			String text = data;
			for (int i = 0; i < text.length(); i++)
			{
				final char c = text.charAt(i);
				validChar = "-./".indexOf(String.valueOf(c)) >= 0
						|| (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
				if (c == '.')
				{
					hasDot = validChar = i > 0 && i < text.length() - 1;
				}

				if (!validChar)
				{
					break;
				}
			}
			final boolean domainLike = validChar && hasDot  ;
			isLink = domainLike;

			if (domainLike)
			{
				url = text;
			}

			if (isLink)
			{
				kind = 13;
			}
			else
			{
				boolean isSms = false;
				int i = matchPrefix(data, smsPrefixes);
				if (i >= 0)
				{
					isSms = true;

					int l = 0;
					int neededLength = 0;
					for (int j = 0; j < smsPrefixes.length; j++)
					{
						if (smsPrefixes[j].length() > neededLength)
						{
							neededLength = smsPrefixes[j].length();
						}
					}

					// The colon is searched from index 6, the longest prefix length, so sms:123:hi
					// splits into 123 and hi, while sms:1:x stays 1:x because its colon at 5 is
					// skipped.
					l = data.indexOf(":", neededLength);

					if (l > i)
					{
						parts[0] = data.substring(i, l);
						parts[1] = data.substring(l + 1, data.length());
						partCount = 2;
					}
					else
					{
						parts[0] = data.substring(i, data.length());
						partCount = 1;
					}

					kind = 4;
				}

				int foundKind = 0;
				// kind is 4 here only when the sms branch above set it; with a single part, rest
				// becomes null.
				if ((foundKind = kind) == 4)
				{
					isSms = true;
					if (partCount < 2)
					{
						rest = null;
					}
					else
					{
						rest = partAt(1);
					}
					url = partAt(0);
					ResultInfo.linkKind = (byte) foundKind;
				}

				if (isSms)
				{
					kind = 4;
				}
				else
				{
					boolean prefixed = false;
					int prefixLength = matchPrefix(data, prefixes);

					if (prefixLength >= 0)
					{
						prefixed = true;

						// First separator found in the text
						int separatorPos = -1;
						final String lower = data.toLowerCase();
						// Separators are tried in array order and the first one found anywhere
						// wins, so in a\nb c the space at 3 is used, not the newline at 1.
						for (int j = 0; j < separators.length && (separatorPos = lower.indexOf(separators[j])) < 0; j++)
						{
						}

						int l = separatorPos;

						// A separator at or before the prefix end gives one part; otherwise the
						// spaces after it are skipped, so ab  cd with an empty prefix gives ab and
						// cd.
						if (separatorPos > prefixLength)
						{
							parts[0] = data.substring(prefixLength, l);
							do
							{
								l++;
							}
							while (l < data.length() && data.charAt(l) == ' ');
							parts[1] = data.substring(l, data.length());
							partCount = 2;
						}
						else
						{
							parts[0] = data.substring(prefixLength, data.length());
							partCount = 1;
						}
						kind = 3;
					}

					if ((foundKind = kind) == 3)
					{
						prefixed = true;
						rest = partAt(1);
						url = partAt(0);
						ResultInfo.linkKind = (byte) foundKind;
					}

					if (prefixed)
					{
						kind = 3;
					}
					else
					{
						final String bookmarkIdentifier = String
								.valueOf((char) 0);

						int bookmarkRangeSeparatorPosition = data
								.indexOf(bookmarkIdentifier);
						// Text before the first NUL becomes url and any text after it becomes
						// rest; a NUL at index 0, or no NUL, keeps the whole text as url.
						if (bookmarkRangeSeparatorPosition > 0)
						{
							url = data.substring(0,
									bookmarkRangeSeparatorPosition);

							if (bookmarkRangeSeparatorPosition < data
									.length() - 1)
							{
								rest = data
										.substring(bookmarkRangeSeparatorPosition + 1);
							}
						}
						else
						{
							url = data;
						}

						kind = 0;
					}
				}
			}
		}
		else
		{
			kind = 2;
		}

		if (kind == 13)
		{
			url = "http://" + url;
		}
	}

	/**
	 * Returns the first position of any paramSeparators character, or the last one when lastIndex
	 * is set, and -1 when none occurs.
	 */
	private static final int indexOfDelimiter(String string, boolean lastIndex)
	{
		int firstDelimiterPosition = -1;

		final int length = string.length();
		for (int i = 0; i < length; i++)
		{
			final char s = string.charAt(i);
			boolean isDelimiter = false;
			for (int j = 0; j < paramSeparators.length; j++)
			{
				if (s == paramSeparators[j])
				{
					isDelimiter = true;
					break;
				}
			}
			if (isDelimiter)
			{
				firstDelimiterPosition = i;
				if (!lastIndex)
				{
					return firstDelimiterPosition;
				}
			}
		}

		return firstDelimiterPosition;
	}

	/**
	 * Lowercases the input and returns the length of the first matching prefix in array order, so
	 * the caller can skip past it; returns -1 when none matches.
	 */
	private static final int matchPrefix(final String s,
			final String prefixes[])
	{
		final String d = s.toLowerCase();

		for (int i = 0; i < prefixes.length; i++)
		{
			if (d.startsWith(prefixes[i]))
			{
				return prefixes[i].length();
			}
		}
		return -1;
	}

	private static String partAt(int index)
	{
		if (index >= 0 && index < parts.length)
		{
			return parts[index];
		}
		else
		{
			return null;
		}
	}

	public static final String getUrl()
	{
		return url;
	}

	public static final String getRest()
	{
		return rest;
	}

	public static final int getKind()
	{
		return kind;
	}

	/**
	 * Keeps only digits and '+', so +1 (23) 4-5 becomes +12345.
	 */
	public static final String digitsOnly(String string)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			if (Character.isDigit(c) || c == '+')
			{
				result.append(c);
			}
		}
		return result.toString();
	}
}
