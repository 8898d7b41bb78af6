package eu.velvevo.commons.security;

/**
 * Security settings. With enhanced security ("velvevo.enhancedSecurity" system property set to
 * true), dialogs check the permission of each action.
 */
public class ScSecurity {

  public static boolean isEnhancedSecurity() {
    // Read on each call, so setting the property at run time takes effect. Only "true", in any
    // case, enables it.
    return Boolean.getBoolean("velvevo.enhancedSecurity");
  }
}
