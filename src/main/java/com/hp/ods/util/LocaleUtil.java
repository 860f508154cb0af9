/*
 * Parses underscore-separated locale strings and checks language and country against the JDK's ISO
 * code lists. It also compares locales by language, and by language and country, ignoring case,
 * and picks a default country for a locale that has none.
 */
package com.hp.ods.util;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Localization utility.
 */
public class LocaleUtil {

  public static Locale parseLocale(String s) throws IllegalArgumentException{
    if(s==null){
      return null;
    }
    // StringTokenizer skips empty tokens, so "en__x" gives two tokens and then fails country
    // validation on "x". An empty string gives zero tokens and is rejected. The third token, the
    // variant, is passed on without any check.
    StringTokenizer st = new StringTokenizer(s,"_");
    switch (st.countTokens()){
    case 1:
      return new Locale(validateLang(st.nextToken()));
    case 2:
      return new Locale(validateLang(st.nextToken()), validateCountry(st.nextToken()));  
    case 3:
      return new Locale(validateLang(st.nextToken()), validateCountry(st.nextToken()), st.nextToken());  

    default:
      throw new IllegalArgumentException("Invalid locale string: " + s);
    }
  }
  
  /**
   * Returns the code in the JDK's own case, so "us" becomes "US", and throws when nothing matches.
   * It scans the full country list on every call.
   */
  private static String validateCountry(String s){
    String[] countries = Locale.getISOCountries();
    for(int i=0;i<countries.length;i++){
      if(countries[i].equalsIgnoreCase(s)){
        return countries[i];
      }
    }
  throw new IllegalArgumentException("Not an ISO country: " + s);
  }
  
  /**
   * Returns the JDK's lowercase ISO code, so "EN" becomes "en", and throws for an unknown
   * language.
   */
  private static String validateLang(String s){
    String[] languages = Locale.getISOLanguages();
    for(int i=0;i<languages.length;i++){
      if(languages[i].equalsIgnoreCase(s)){
        return languages[i];
      }
    }
    throw new IllegalArgumentException("Not an ISO language: " + s);
  }

  /**
   * @param l1
   * @param l2
   * @return
   */
  public static boolean sameLanguageAndCountry(Locale l1, Locale l2){
    if(!sameLanguage(l1, l2)){
      return false;
    }
    // Locale.getCountry gives an empty string, not null, when no country is set, so two locales
    // without a country compare equal through equalsIgnoreCase.
    return l1.getCountry()==null?l2.getCountry()==null:l1.getCountry().equalsIgnoreCase(l2.getCountry());
  }

  /**
   * @param l1
   * @param l2
   * @return
   */
  public static boolean sameLanguage(Locale l1, Locale l2){
    return l1.getLanguage().equalsIgnoreCase(l2.getLanguage());
  }


  /**
   * Returns the country that can be used by the app for the locale, derived from its
   * language when the locale has no country, US otherwise.
   * @param locale
   * @return country that can be used for the locale
   */
  public static String getSupportedCountry(Locale locale) {
    if (locale == null) {
      return Locale.US.getCountry();
    }
    // An explicit country always wins. Otherwise the language picks the country, so new
    // Locale("pt") gives "BR", and any language not listed falls back to "US".
    if (locale.getCountry() != null && !locale.getCountry().equals("")) {
      return locale.getCountry();
    }
    else if (locale.getLanguage().equals("ja")) {
      return Locale.JAPAN.getCountry();
    }
    else if (locale.getLanguage().equals("ko")) {
      return Locale.KOREA.getCountry();
    }
    else if (locale.getLanguage().equals("fr")) {
      return Locale.FRANCE.getCountry();
    }
    else if (locale.getLanguage().equals("it")) {
      return Locale.ITALY.getCountry();
    }
    else if (locale.getLanguage().equals("de")) {
      return Locale.GERMANY.getCountry();
    }
    else if (locale.getLanguage().equals("es")) {
      return "ES";
    }
    else if (locale.getLanguage().equals("pt")) {
      return "BR";
    }
    else if (locale.getLanguage().equals("en")) {
      return Locale.US.getCountry();
    }
    else {
      return Locale.US.getCountry();
    }
  }
}
