/*
 * Outcome of a job try: a success kind plus an optional system result, which BatchJob fills with
 * its status XML. writeJson emits the kind under "success" and emits "system" only when the system
 * result is non-null. initFromJson reads the same two keys back into an existing instance and
 * returns it for chaining.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.coder.ObjectConverter;

import java.util.Map;

public class JobResult implements IJsonisable {
  public static final String JSONKEY_success = "success";
  public static final String JSONKEY_system  = "system";

  public enum EJobSucess {
    // Fini avec succes
    finished,
    // Echec définitif
    finalFailure,
    // Echec provisoire
    attemptFailed
  }

  protected EJobSucess fJobSucess;
  protected Object     fSystemResult;

  /**
   * A bare result defaults to finished, so it means success.
   */
  public JobResult() {
    fJobSucess = EJobSucess.finished;
  }

  public JobResult(EJobSucess pSuccess) {
    super();
    this.fJobSucess = pSuccess;
  }

  public JobResult(Object pSystemResult) {
    super();
    this.fJobSucess = EJobSucess.finished;
    this.fSystemResult = pSystemResult;
  }

  public JobResult(EJobSucess pSuccess, Object pSystemResult) {
    super();
    this.fJobSucess = pSuccess;
    this.fSystemResult = pSystemResult;
  }

  public EJobSucess getJobSuccess() {
    return fJobSucess;
  }

  public void setJobSucess(EJobSucess pJobSucess) {
    fJobSucess = pJobSucess;
  }

  public Object getSystemResult() {
    return fSystemResult;
  }

  public void setSystemResult(Object pSystemResult) {
    fSystemResult = pSystemResult;
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key(JSONKEY_success).val(fJobSucess);
    if(fSystemResult != null) pJson.key(JSONKEY_system).val(fSystemResult);
    pJson.endObject();
  }

  /**
   * A null map leaves the object unchanged; otherwise the system result is replaced even when the
   * key is absent, and the success value is converted with finished as the fallback.
   */
  public JobResult initFromJson(Map<String, Object> pObj) {
    if(pObj != null) {
      this.fSystemResult = pObj.get(JSONKEY_system);
      fJobSucess =  (EJobSucess) ObjectConverter.getEnum(pObj.get(JSONKEY_success), EJobSucess.class, EJobSucess.finished);
    }
    return this;
  }
}
