package eu.velvevo.wsp.provider;

/**
 * A change of a workspace definition; its type is one of the TYPE_ constants, compared by
 * identity.
 */
public class WspDefEvent {

  /**
   * An equal string built elsewhere would not match, so always pass these constants.
   */
  public static final String TYPE_PROPERTIES_UPDATED = "propertiesUpdated";
  public static final String TYPE_DELETED = "deleted";

  protected final String fEventType;

  protected final IWspDefinition fWspDefinition;

  public WspDefEvent(String pEventType, IWspDefinition pWspDefinition) {
    fEventType = pEventType;
    fWspDefinition = pWspDefinition;
  }

  public String getEventType() {
    return fEventType;
  }

  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }
}
