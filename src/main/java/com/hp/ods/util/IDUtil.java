package com.hp.ods.util;

import java.util.StringTokenizer;

public class IDUtil {

  /**
   * Creates an instance ID from the provided system name, unique ID &
   * version. Mask function is only applied to I.
   * 
   * @param S The name of the system (must not be empty or null)
   * @param I The unique ID (must not be empty or null), masking will be
   *          applied to this string.
   * @param V The version (must be greater than 0).
   */
  public static String buildID(String S, String I, int V) 
		throws IllegalArgumentException {
    StringBuffer buf = new StringBuffer(buildID(S, I));
    if(V<1){
      throw new IllegalArgumentException("V is less than 1.");
    }
    buf.append("-").append(V);
    return buf.toString();
  }
  
  /**
   * Creates an instance ID from the provided system name and unique ID
   * strings. Mask function is applied to I.
   * 
   * @param S The name of the system (must not be empty or null)
   * @param I The unique ID (must not be empty or null)
   */
  public static String buildID(String S, String I) 
  		throws IllegalArgumentException {
    if(S==null||S.length()<1){
      throw new IllegalArgumentException("S is null or empty.");
    }
    if(I==null||I.length()<1){
      throw new IllegalArgumentException("I is null or empty.");
    }
    StringBuffer buf = new StringBuffer(S);
    buf.append("-").append(mask(I));
    return buf.toString();
  }
  
  /**
   * Masks the input value such that all '-' and '/' characters are replaced
   * by '_'.
   * 
   * @param value
   * @return
   */
  public static String mask(String value){
    if(value==null){
      return null;
    }
    // Replaces in place and keeps the length, e.g. "a-b/c" becomes "a_b_c".
    StringBuffer buf = new StringBuffer(value);
    for(int i=0;i<buf.length();i++){
      if((buf.charAt(i)=='-')||(buf.charAt(i)=='/')){
        buf.deleteCharAt(i);
        buf.insert(i, '_');
      }
    }
    return buf.toString();
  }

  /**
   * get the system-instance portion of the ID
   * 
   *         454545-SlkjroIJlI-2 - > 454545-SlkjroIJlI
   */
  public static String getSI(String id) throws IllegalArgumentException{
    // Tokens are split on '-' after dropping any "/component" suffix. Fewer than two tokens throws
    // IllegalArgumentException.
    StringTokenizer pieces = getTokenizer(id);
    StringBuilder b = new StringBuilder();
    b.append(pieces.nextToken()).append("-").append(pieces.nextToken());
    return b.toString();
  }

  /**
   * return the system portion of the ID.
   * 
	 * 1) 454545-SLkJsdousOIdjL - > 454545 2) 454545-SLkJsdousOIdjL/comp -> 454545
   */
  public static String getS(String id) throws IllegalArgumentException{
    StringTokenizer pieces = getTokenizer(id);
    return pieces.nextToken();
  }
  
  /**
   * return the instance portion of the ID.
   * examples:
   *   1) 454545-WhoHop - > WhoHop
   *   2) 454545-WhoHop-12.1 -> WhoHop
   */
  public static String getI(String id) throws IllegalArgumentException{
    StringTokenizer pieces = getTokenizer(id);
    pieces.nextToken();
    return pieces.nextToken();
  }

  /**
   * return the version portion of the ID.
   * examples:
   *   1) 454545-WhoHop - > null
   *   2) 454545-WhoHop-12.1 -> 12.1
   */
  public static String getV(String id) throws IllegalArgumentException{
    StringTokenizer pieces = getTokenizer(id);
    // Only the third token is returned; any further '-' parts are ignored.
    if(pieces.countTokens() < 3){
      return null;
    }
    pieces.nextToken();
    pieces.nextToken();
    return pieces.nextToken();
}
  
  /**
   * Returns the part of the ID which can be used as a reliable key. This 
   * is the whole key unless it is a component id in which case it the
   * first part i.e. 98-12345-2/component returns 98-12345-2
   *    
   */
  public static String getMainPart(String id) {
  	if (isComponentID(id)) {
  		// Only the first '/'-separated segment is kept.
  		StringTokenizer st = new StringTokenizer(id,"/");
  		return st.nextToken();
  	}
  	return id;
  }
  
  /**
   * Returns the part of the ID which cannot be used as a reliable key. 
   * This is the whole key unless it is a component ID in 
   * which case it the second part (the component name) 
   * i.e. 98-12345-2/component returns component
   */
  public static String getComponentPart(String id) {
  	if (isComponentID(id)) {
  		// Returns only the second segment, so "a/b/c" gives "b".
  		StringTokenizer st = new StringTokenizer(id,"/");
  		st.nextToken();
  		return st.nextToken();
  	}
  	return id;
  }


  /**
   * Returns true if this ID has a component
   */
  public static boolean isComponentID(String id) {
    // A '/' at index 0 does not count as a component separator.
    return id.lastIndexOf("/")>0;
  }


  /**
   * Returns true if this ID doesn't have a version part
   */
  public static boolean isPartialID(String id) {
    // Counts the '-' tokens of the main part, so "98-12345/comp" is partial and "98-12345-2/comp"
    // is not.
    StringTokenizer st = new StringTokenizer(getMainPart(id),"-");
    return st.countTokens() < 3;
  }
  
  /**
   * removes the file extension from the provided key.  A '.' at the
   * start of the key is not treated as an extension.
   * @param key
   * @return
   */
  public static String removeExtension(String key){
    int i = key.lastIndexOf('.');
    // i>0 keeps a leading '.', so ".cfg" stays ".cfg" while "a.b.c" gives "a.b".
    if(i>0){
      return key.substring(0,i);
    }
    return key;
  }

  private static StringTokenizer getTokenizer(String id) throws IllegalArgumentException{
    StringTokenizer pieces = new StringTokenizer(getMainPart(id), "-");
    if(pieces.countTokens() < 2){
      throw new IllegalArgumentException("Not a valid key.");
    }
    return pieces;
  }

}
