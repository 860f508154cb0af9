/*
 * Static helpers: wrapping a string in a one-element array, hex MD5 digests, choosing the locale
 * property of an MD that best fits a requested locale, and bounds-checked array reads.
 */
package com.hp.ods.util;

import com.hp.ods.data.MD;
import com.hp.ods.data.MDProp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Locale;

public class MonkeyWrench
{
  public static String[] toArray(String s)
  {
    return new String[] { s };
  }

  public static String md5(byte[] bytes) {
    StringBuilder hexString = new StringBuilder();

    try {
      MessageDigest algorithm = MessageDigest.getInstance("MD5");
      algorithm.reset();
      algorithm.update(bytes);
      byte[] messageDigest = algorithm.digest();

      for (int i = 0; i < messageDigest.length; i++) {
        // OR with 0x100 forces three hex digits and substring drops the leading 1, padding each
        // byte to two lower-case digits: 0x0A gives 10a and then 0a.
        hexString.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1));
      }

    }
    catch (NoSuchAlgorithmException nsae)
    {
    }

    // Empty when MD5 is unavailable, since the exception is swallowed.
    return hexString.toString();
  }

  /**
   * Makes three passes over the locale props: same language and country, then same language, then
   * English. The first hit in collection order wins, and null means there are no locale props or
   * no match.
   */
  public static MDProp getBestMatchLocaleProp(MD md, Locale locale)
  {
    Collection<MDProp> props = md.props("locale");
    if ((props != null) && (!props.isEmpty())) {
      for (MDProp prop : props) {
        Locale l = LocaleUtil.parseLocale(prop.getText());
        if (LocaleUtil.sameLanguageAndCountry(locale, l))
        {
          return prop;
        }
      }

      for (MDProp prop : props) {
        Locale l = LocaleUtil.parseLocale(prop.getText());
        if (LocaleUtil.sameLanguage(locale, l))
        {
          return prop;
        }
      }

      for (MDProp prop : props) {
        Locale l = LocaleUtil.parseLocale(prop.getText());
        if (LocaleUtil.sameLanguage(Locale.ENGLISH, l))
        {
          return prop;
        }
      }

      return null;
    }
    return null;
  }

  public static String getValue(String[] sa, int i)
  {
    // A negative i passes this check and throws ArrayIndexOutOfBoundsException.
    if ((sa != null) && (sa.length > i)) {
      return sa[i];
    }
    return "";
  }
}
