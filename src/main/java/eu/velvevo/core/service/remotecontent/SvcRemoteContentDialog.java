/*
 * Runs one remote-content action per call, chosen by the cdAction code, against the
 * SvcRemoteContent service passed in. Callers set parameters through the setters (urls, urlsToTest
 * or request). xExecuteDialog then checks the service's permission, if one is set, and fills the
 * result field of the chosen action, which the caller reads back through the matching getter.
 * GetContent differs: its result is stored in fPageResult, which getDialogResult returns in place
 * of the default sender.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.collections.CouplesObjectObject;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcRemoteContentDialog extends SvcDialogBase {

  /**
   * @dg.cdaction List[String] urls: la liste des urls à migrer. Retour: Liste[String] des urls migrées.
   */
  public static final String CDACTION_MigrateUrls = "MigrateUrls";

  /**
   * Takes the same urls list as MigrateUrls and yields one aliased URL per input, in input order.
   */
  public static final String CDACTION_AliasUrls = "AliasUrls";

  /**
   * @dg.cdaction List[String] urls: la liste des urls à controler. Retour: Liste[Boolean] si requestable.
   */
  public static final String CDACTION_CheckReachableUrls = "CheckReachableUrls";

  /**
   * @dg.cdaction List[{url, method}] urlsToTest: la liste des url à tester. Retour: Map url -> {status, headers}.
   */
  public static final String CDACTION_TestUrls = "TestUrls";

  /**
   * @dg.cdaction Map<String, Object> request: la requete à effectuer. Retour: le résultat de la requete.
   */
  public static final String CDACTION_GetContent = "GetContent";

  protected Map<String, Object> fParamRequest;
  protected List<String> fParamUrls;
  protected List<Map<String, String>> fParamUrlsToTest;

  protected List<String> fMigratedUrls;
  protected Boolean[] fReachableUrls;
  protected Map<String, Object> fTestedUrls;
  protected List<String> fAliasedUrls;
  protected Object fPageResult; // Permet d'assigner le résultat unique a notre méthode

  public SvcRemoteContentDialog(final SvcRemoteContent pService) {
    super(pService);
  }

  /**
   * @dg.callerparam liste des {@link java.net.URL url} à convertir
   */
  public List<String> getParamUrls() {
    return fParamUrls;
  }

  public void setParamUrls(final List<String> pUrls) {
    fParamUrls = pUrls;
  }

  /**
   * @dg.callerparam la requete de la page:
   *                 <ul>
   *                 <li><code>method</code>: methodHttp</li>
   *                 <li><code>url</code>: string: url cible</li>
   *                 </ul>
   */
  public Map<String, Object> getParamRequest() {
    return fParamRequest;
  }

  public void setParamRequest(final Map<String, Object> pParamRequest) {
    fParamRequest = pParamRequest;
  }

  @Override
  public SvcRemoteContent getService() {
    return (SvcRemoteContent) fService;
  }

  @Override
  public Object getParamsInitializer(final IExecFrame pExecFrame, final Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame wins; otherwise the shared reader singleton is
    // used.
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcRemoteContentReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(final IExecFrame pExecFrame, final Object pDeclaredInExecFrame) {
    // fPageResult, set only by GetContent, takes precedence over a declared result, which in turn
    // takes precedence over the default sender singleton.
    return (fPageResult != null) ? fPageResult : ((pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcRemoteContentSender.SINGLETON);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_MigrateUrls;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    final String vCdAction = getCdAction();
    final SvcRemoteContent vSvc = (SvcRemoteContent) fService;
    // The permission check runs before every action, including those passed to the superclass. A
    // configured code with no registered permission fails with ScException rather than being
    // ignored.
    if (vSvc.getPerm() != null) {
      final IPermission vPerm = getUniverse().getPermissionMgr().getIfExist(vSvc.getPerm());
      if (vPerm == null) {
        throw new ScException("Unknown permission : " + vSvc.getPerm());
      }
      getUniverse().checkPermission(vPerm);
    }
    if (CDACTION_MigrateUrls.equals(vCdAction)) {
      // Result lists keep input order, one entry per URL; fParamUrls must be set for this action,
      // AliasUrls and CheckReachableUrls.
      fMigratedUrls = new ArrayList<>(fParamUrls.size());
      for (int i = 0; i < fParamUrls.size(); i++) {
        fMigratedUrls.add(getService().migrateUrl(fParamUrls.get(i)));
      }
    } else if (CDACTION_AliasUrls.equals(vCdAction)) {
      fAliasedUrls = new ArrayList<>(fParamUrls.size());
      for (int i = 0; i < fParamUrls.size(); i++) {
        fAliasedUrls.add(getService().aliasUrl(fParamUrls.get(i)));
      }
    } else if (CDACTION_TestUrls.equals(vCdAction)) {
      fTestedUrls = new HashMap<>(fParamUrlsToTest.size());
      // Teste les url
      for (final Map<String, String> vTest : fParamUrlsToTest) {
        // Each test builds a fresh two-entry request and its own SendRequest with all headers
        // proxied; the response is cast to HttpRespGet.
        final Map<String, Object> vParamRequest = new HashMap<>(2);
        vParamRequest.put("method", vTest.get("method"));
        vParamRequest.put("url", vTest.get("url"));
        final SendRequest vRequest = new SendRequest(getService());
        final HttpRespGet vHttpResp = (HttpRespGet) vRequest.proxyAllHeaders(true).sendRequest(vParamRequest, this);

        final Map<String, Object> vMapResp = new HashMap<>(2);
        vMapResp.put("status", vHttpResp.getStatus());
        final Map<String, Object> vHeadersMap = new HashMap<>();
        final CouplesObjectObject<String, String> vHeaders = vHttpResp.getHeaders();
        for (int i = 0; i < vHeaders.size(); i++) {
          final String vKey = vHeaders.getKeyByIndex(i);
          if (vKey != null) {
            // getValuesByKey returns every value for a key, so a repeated header is handled at its
            // first index only. One value is stored as a string and several as a list; for
            // example, two Set-Cookie entries become one key mapped to a two-element list.
            if (!vHeadersMap.containsKey(vKey)) {
              String[] vValues = vHeaders.getValuesByKey(vKey);
              if (vValues.length == 1) {
                vHeadersMap.put(vKey, vValues[0]);
              } else {
                final List<String> vValuesList = new ArrayList<>(vValues.length);
                for (final String vValue : vValues) {
                  vValuesList.add(vValue);
                }
                vHeadersMap.put(vKey, vValuesList);
              }
            }
          }
        }

        vMapResp.put("headers", vHeadersMap);
        // Results are keyed by URL, so a URL tested twice keeps only its last response.
        fTestedUrls.put(vTest.get("url"), vMapResp);
      }
    } else if (CDACTION_CheckReachableUrls.equals(vCdAction)) {
      // Index i of the array answers for fParamUrls.get(i).
      fReachableUrls = new Boolean[fParamUrls.size()];
      for (int i = 0; i < fParamUrls.size(); i++) {
        fReachableUrls[i] = getService().isRequestable(fParamUrls.get(i));
      }
    } else if (CDACTION_GetContent.equals(vCdAction)) {
      // Effectue une autre requete
      final SendRequest vReq = new SendRequest(getService());
      // The response object becomes the dialog result through getDialogResult instead of the
      // default sender.
      fPageResult = vReq.sendRequest(fParamRequest, this);
    } else {
      // Any other action code is handled by the base dialog.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  public List<String> getMigratedUrls() {
    return fMigratedUrls;
  }

  public Boolean[] getReachableUrls() {
    return fReachableUrls;
  }

  public Map<String, Object> getTestedUrls() {
    return fTestedUrls;
  }

  public List<String> getAliasedUrls() {
    return fAliasedUrls;
  }

  /**
   * @dg.callerparam la liste d'objets {url, method} à tester
   */
  public void setParamUrlsToTest(final List<Map<String, String>> pParamUrls) {
    fParamUrlsToTest = pParamUrls;
  }

}
