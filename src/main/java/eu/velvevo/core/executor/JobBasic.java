/*
 * Job whose properties map is both its state and its JSON form: initFromJson keeps the given map
 * itself, and writeJson writes it back as a single value.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.util.HashMap;
import java.util.Map;

public abstract class JobBasic extends JobAbstract {
  protected Map<String, Object> fProps;

  public JobBasic() {
  }

  public JobBasic(Map<String, Object> pProps) {
    initFromJson(pProps);
  }

  @Override
  public IJob initFromJson(Map<String, Object> pJson) {
    fProps = pJson;
    return this;
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.val(fProps);
  }

  @Override
  public Map<String, Object> getProps() {
    return fProps;
  }

  /**
   * Creates an empty HashMap on first use, so callers can add properties to a job built with the
   * no-arg constructor.
   */
  public Map<String, Object> getOrCreateProps() {
    if(fProps == null) fProps = new HashMap<>();
    return fProps;
  }

  public void setProps(Map<String, Object> pProps) {
    fProps = pProps;
  }


}
