/*
 * Runs one pack-administration action against the service's repository: listing, describing,
 * installing, uninstalling or downloading a pack. xExecuteDialog resolves the repository, checks
 * the action's permission when enhanced security is on, and stores the pack, a download response
 * or a caught failure in fields. The reader fills the upload stream before execution, and the
 * sender reads these fields afterwards to build the reply. A download skips the sender, because
 * getDialogResult then returns the prepared response instead.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.repos.IRepository;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class SvcAdminPackDialog extends SvcDialogBase {

  public static final String CDACTION_ListPacks = "ListPacks";
  public static final String CDACTION_InfoPack = "InfoPack";
  public static final String CDACTION_InstallPack = "InstallPack";
  public static final String CDACTION_UninstallPack = "UninstallPack";
  public static final String CDACTION_DownloadPack = "DownloadPack";

  /**
   * Request body of an upload, set by the reader only for InstallPack.
   */
  protected InputStream fParamStream;

  protected IRepository fRepository;

  protected IPack fPack;
  /**
   * Set when an action fails; the sender then replies with an error status instead of a result.
   */
  protected ILogMsg fMessageException;

  /**
   * Non-null only after DownloadPack: either the file response or a 404.
   */
  protected Object fResult;
  
  public SvcAdminPackDialog(SvcAdminPack pService) {
    super(pService);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame takes precedence over the default reader.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminPackReader.SINGLETON;
  }
  
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A prepared download response replaces the JSON sender entirely.
    if(fResult != null) return fResult;
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminPackSender.SINGLETON;
  }
  
  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ListPacks;
  }

  public InputStream getParamStream() {
    return fParamStream;
  }

  public void setParamStream(InputStream pParamStream) {
    fParamStream = pParamStream;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    // Resolved outside the try, so a lookup failure propagates instead of being stored in
    // fMessageException.
    fRepository = ((SvcAdminPack)fService).getRepository(this);
    try {
      if (fRepository.getPackMgr() == null) throw new ScException("Aucun packMgr déclaré pour ce repository.");
      if (CDACTION_ListPacks.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminPack_Perms.ListPacks);
        }
      } else if (CDACTION_InfoPack.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminPack_Perms.InfoPack);
        }
        // Unlike Uninstall and Download, no error is raised here if getPack returns null.
        fPack = fRepository.getPackMgr().getPack(getParam());
      } else if (CDACTION_InstallPack.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminPack_Perms.InstallPack);
        }
        fPack = fRepository.getPackMgr().installPack(getParamStream(), true);
        // Logged only after the install succeeds; the log entry reads the pack through getPack.
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
      } else if (CDACTION_UninstallPack.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminPack_Perms.UninstallPack);
        }
        fPack = fRepository.getPackMgr().getPack(getParam());
        if (fPack == null) throw LogMgr.newException("Pack à désinstaller non trouvé (id du pack: %s).", getParam());
        fRepository.getPackMgr().uninstallPack(fPack);
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
      } else if(vCdAction.equals(CDACTION_DownloadPack)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminPack_Perms.DownloadPack);
        }
        fPack = fRepository.getPackMgr().getPack(getParam());
        if (fPack == null) throw LogMgr.newException("Pack not found (id: %s).", getParam());
        Path vPath = fPack.getSourceFile();
        // A pack without a source file yields a 404 response rather than an error message.
        if(vPath == null) {
          fResult = new HttpRespError(404);
        } else {
          HttpRespGet vResp = new HttpRespGet();
          vResp.setContentType("application/scenari.wsppack");
          vResp.setLastModifDate(fPack.getInstallDate());
          vResp.setLength(Files.size(vPath));
          // The opened stream is handed to the response, which is left to read it.
          vResp.setInputStream(Files.newInputStream(vPath));
          
          String vCode = fPack.getCodePack();
          // Example: code "abc" gives "abc.wsppack"; a null code gives "pack.wsppack".
          vResp.setDownloadNameFile(vCode != null ? vCode+".wsppack" : "pack.wsppack");
          fResult = vResp;
        }
      } else {
        // Unknown actions fall through to the base dialog, whose returned dialog becomes this
        // method's result.
        vResult = super.xExecuteDialog();
      }
    } catch(Exception e) {
      // Any exception from an action is turned into a message and published. Execution then
      // returns normally, and the sender picks the error status.
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  public IRepository getRepository() {
    return fRepository;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }
  
  /**
   * Exposes the pack under the name "pack" in the activity-log entries written above.
   */
  @ActLogField(value = "pack")
  public IPack getPack() {
    return fPack;
  }

}
