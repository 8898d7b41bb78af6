/*
 * Executes one request to the brick provider service for the chosen action. GetBrick looks up a
 * single resource by key, language and version, GetIndex lists the resources under a key, and any
 * other action goes to the base dialog. The reader fills in the key, version and language before
 * execution, and the sender afterwards reads fRes, fListRes and fError to build the response.
 * Failures inside a lookup are logged and kept in fError instead of being thrown.
 */
package eu.velvevo.wsp.service.brick;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.res.IRes;

import java.util.List;

public class SvcBrickProviderDialog extends SvcDialogBase {

  public static final String CDACTION_GetBrick = "GetBrick";
  public static final String CDACTION_GetIndex = "GetIndex";

  /**
   * Set by the reader from the request path; the language stays null when the path has no
   * underscore part.
   */
  protected String fParamLang;
  protected String fParamVersion;

  protected IRes fRes;
  
  protected List<IRes> fListRes;

  /**
   * Non-null after a failed lookup; the sender then answers with status 500 whatever the action.
   */
  protected ILogMsg fError;

  public SvcBrickProviderDialog(IService pService) {
    super(pService);
    fParamLang = null;
    fParamVersion = null;
    fRes = null;
    fListRes = null;
    fError = null;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetBrick;
  }

  public void setParamLang(String pLang) {
    fParamLang = pLang;
  }

  public void setParamVersion(String pVersion) {
    fParamVersion = pVersion;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame takes precedence over the shared reader singleton.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBrickProviderReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBrickProviderSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    if (CDACTION_GetBrick.equals(getCdAction())) {
      // Security
      if (ScSecurity.isEnhancedSecurity()) {
        // The permission check sits outside the try block, so a refusal propagates to the caller
        // instead of being stored in fError.
        getUniverse().checkPermission(SvcBrickProvider_Perms.GetBrick);
      }
      try {
        IRepository vRepos = ((SvcBrickProvider) fService).getRepository(this);
        String vKey = getParam();
        // The one parsed version is passed as both version arguments of searchLocalRes.
        ScVersion vVersion = new ScVersion(fParamVersion);
        fRes = vRepos.getResMgr().searchLocalRes(vKey, fParamLang, vVersion, vVersion);
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get brick : " + getParam());
        // The result field stays null, so the sender sees only the error.
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_GetIndex.equals(getCdAction())) {
      // Security
      if (ScSecurity.isEnhancedSecurity()) {
        // As for GetBrick, a refused permission is thrown rather than recorded.
        getUniverse().checkPermission(SvcBrickProvider_Perms.GetIndex);
      }
      try {
        IRepository vRepos = ((SvcBrickProvider) fService).getRepository(this);
        String vKey = getParam();
        fListRes = vRepos.getResMgr().searchLocalRes(vKey);
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get brick : " + getParam());
        fError = LogMgr.getMessage(e);
      }
    } else {
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  public ILogMsg getError() {
    return fError;
  }

  public List<IRes> getListRes() {
    return fListRes;
  }

  public IRes getRes() {
    return fRes;
  }

}
