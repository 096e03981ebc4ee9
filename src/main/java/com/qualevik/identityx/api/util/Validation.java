package com.qualevik.identityx.api.util;

/**
 * Checks on the values a transaction is given before they are stored. Null is never valid.
 *
 * @hide
 */
public class Validation
{

	/**
	 * Digits only, at least one.
	 */
	public static boolean isValidPIN(String pin)
	{
		if ((pin == null) || (pin.length() == 0))
		{
			return false;
		}
		for (int i = 0; i < pin.length(); i++)
		{
			char c = pin.charAt(i);
			if ((c < '0') || (c > '9'))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Any non-empty code; the server judges it when the transaction is committed.
	 */
	public static boolean isValidSponsorCode(String code)
	{
		return (code != null) && (code.length() > 0);
	}

	/**
	 * Non-empty, made of ASCII letters, digits and '@', '.', '_', '-'.
	 */
	public static boolean isValidUserID(String userId)
	{
		if ((userId == null) || (userId.length() == 0))
		{
			return false;
		}
		for (int i = 0; i < userId.length(); i++)
		{
			char c = userId.charAt(i);
			boolean ok = ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
					|| ((c >= '0') && (c <= '9')) || (c == '@') || (c == '.') || (c == '_') || (c == '-');
			if (!ok)
			{
				return false;
			}
		}
		return true;
	}
}
