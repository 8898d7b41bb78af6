/*
 * Dialog of SvcToken. Its GetToken action asks the service for a new token bound to the calling
 * user's account. The token is then returned as a UTF-8 plain-text body, unless the exec frame
 * declared a result of its own.
 */
package eu.velvevo.core.service.token;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;

/**
 * GetToken (the default action): answers, as plain text, a new token for the account of the calling
 * user.
 */
public class SvcTokenDialog extends SvcDialogBase {

  public static final String CDACTION_GetToken = "GetToken";

  protected String fToken;

  public SvcTokenDialog(SvcToken<String> pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetToken;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_GetToken.equals(getCdAction())) {
      // newToken also purges the expired tokens, and this one expires after the service's timeout.
      fToken = getService().newToken(getContextUser().getAccount());
    } else return super.xExecuteDialog();
    return this;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A result declared in the exec frame wins, and the token is not sent.
    if (pDeclaredInExecFrame != null) return pDeclaredInExecFrame;
    HttpRespGet vResp = new HttpRespGet();
    vResp.setContentType("text/plain; charset=UTF-8");
    // Needs xExecuteDialog to have run GetToken first, because with fToken null getBytes throws
    // NullPointerException.
    vResp.setInputStream(new ByteArrayInputStream(fToken.getBytes(StandardCharsets.UTF_8)));
    return vResp;
  }

  @Override
  public SvcToken<String> getService() {
    // The constructor only accepts an SvcToken<String>, so this cast matches the service it handed
    // to super.
    return (SvcToken<String>) super.getService();
  }
}
