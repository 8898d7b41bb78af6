package eu.velvevo.commons.util.coder;

import java.util.regex.Pattern;

/**
 * Converts the values read from params and configs.
 */
public class ObjectConverter {

  /**
   * @return the number, or 0 when the value is missing or not a number.
   */
  public static long getLong(String pValue) {
    // Spaces around are accepted: " 42 " gives 42. A blank string trims to "" and fails parsing,
    // giving 0.
    if (pValue == null || pValue.isEmpty()) return 0L;
    try {
      return Long.parseLong(pValue.trim());
    } catch (NumberFormatException e) {
      return 0L;
    }
  }

  /**
   * @return the number, or pDefault when the value is missing or not a number.
   */
  public static int getInt(String pValue, int pDefault) {
    // Same rules with pDefault; a value out of int range such as "3000000000" also gives pDefault.
    if (pValue == null || pValue.isEmpty()) return pDefault;
    try {
      return Integer.parseInt(pValue.trim());
    } catch (NumberFormatException e) {
      return pDefault;
    }
  }

  /**
   * @return the constant of pClass named by the value (or the value itself), or pDefault.
   */
  public static Object getEnum(Object pValue, Class<? extends Enum> pClass, Enum<?> pDefault) {
    // A constant of pClass is returned as it is. Otherwise names match exactly, case included:
    // "User" does not match user.
    if (pClass.isInstance(pValue)) return pValue;
    if (pValue == null) return pDefault;
    for (Enum<?> vConst : pClass.getEnumConstants()) {
      if (vConst.name().equals(pValue.toString())) return vConst;
    }
    return pDefault;
  }

  public static Pattern getPattern(String pValue) {
    // Pattern.compile throws PatternSyntaxException on an invalid regexp.
    return pValue != null ? Pattern.compile(pValue) : null;
  }
}
