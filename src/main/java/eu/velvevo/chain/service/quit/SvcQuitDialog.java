/*
 * Handles requests to the quit service: the action code selects keepAlive or quitApp on the owning
 * SvcQuit, with Quit as the default. Every call answers with the same shared HTTP 200 status
 * object.
 */
package eu.velvevo.chain.service.quit;

import javax.servlet.http.HttpServletResponse;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

public class SvcQuitDialog extends SvcDialogBase {

  public static final String CDACTION_QUIT = "Quit";
  
  public static final String CDACTION_KEEPALIVE = "KeepAlive";
  
  public static Object sPageResultat = new HttpRespSimpleStatus(HttpServletResponse.SC_OK);

  public SvcQuitDialog(SvcQuit pService) {
    super(pService);
  }
  
  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return sPageResultat;
  }
  
  @Override
  protected final String getDefaultCdAction() {
    return CDACTION_QUIT;
  } 
  
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // An unrecognized action code does nothing but still yields the 200 result.
    if(CDACTION_KEEPALIVE.equals(getCdAction())) {
      ((SvcQuit)fService).keepAlive();
    } else if(CDACTION_QUIT.equals(getCdAction())) {
      ((SvcQuit)fService).quitApp();
    }
    return this;
  }

}
