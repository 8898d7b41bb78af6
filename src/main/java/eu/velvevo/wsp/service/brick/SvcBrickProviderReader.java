package eu.velvevo.wsp.service.brick;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Parsing of the request url in order to extract parameters of the search
 * 2 cases :
 * - When the request ends with {@value SvcBrickProviderReader#INDEX}, search the index of the folder in the repos
 * - Else search the res with the name, the version and the language in the part of the request url after the default repos
 * 
 */

public class SvcBrickProviderReader extends ReaderParamsBase {

  /** Singleton for a {@link SvcBrickProviderDialog} */
  public static final SvcBrickProviderReader SINGLETON = new SvcBrickProviderReader();
  public static final String INDEX = "/index.txt";
  public static final String PARAM_COMMENT = "comment";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcBrickProviderDialog vDialog = (SvcBrickProviderDialog) pDialog;
    // Decoding comes first, so encoded '/', '_' or '.' also count as separators below.
    pResidualPath = HUrl.decodeURI(pResidualPath, pRequest.getCharacterEncoding());
    // index of the bricks in the folder
    if(pResidualPath.endsWith(INDEX)) {
      pDialog.setCdAction(SvcBrickProviderDialog.CDACTION_GetIndex);
      // Example: "/themes/index.txt" is 17 chars, minus 10 gives end 7, so the key is "themes".
      String vKey = pResidualPath.substring(1, pResidualPath.length()-INDEX.length());
      vDialog.setParam(vKey);
    
    } else { // search the brick
      pDialog.setCdAction(SvcBrickProviderDialog.CDACTION_GetBrick);
  
      // extract the version and the lang
      int vSlashOffset = pResidualPath.indexOf('/', 1);
      String vKey = pResidualPath.substring(1, vSlashOffset);
      int vUnderscoreOffset = pResidualPath.indexOf('_',vSlashOffset);
      String vVersion = (vUnderscoreOffset < 0) ? pResidualPath.substring(vSlashOffset+1) : pResidualPath.substring(vSlashOffset+1,vUnderscoreOffset);
      // The language runs up to the extension's dot, or to the end without one.
      int vDotOffset = pResidualPath.indexOf('.',vUnderscoreOffset);
      String vLang  = (vUnderscoreOffset < 0) ? null : pResidualPath.substring(vUnderscoreOffset+1, vDotOffset < 0 ? pResidualPath.length() : vDotOffset);
  
      vDialog.setParam(vKey);
      vDialog.setParamVersion(vVersion);
      vDialog.setParamLang(vLang);
    }
  }

  @Override
  public boolean isInitFromServletFullyHandled() {
    return true;
  }

}
