/*
 * Resolves a request path whose first segment is a workspace code into a source node inside that
 * workspace, and applies workspace rules to the inherited WebDAV operations. The node is parsed
 * from fParamPathRes by whichever of xLoadSource, xGetRoot or xGetPathFromRoot runs first, then
 * cached in fSource for the others. Each permission check calls the parent check first, then
 * denies when there is no context user, allows super admins, and otherwise checks the node's
 * extension-point permissions against its roles, unless fParamCheckSecurity is off. Moves are
 * always refused and are dropped from the OPTIONS answer.
 */
package eu.velvevo.wsp.service.wspdav;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.srcdav.SvcSrcDavDialog;
import eu.velvevo.core.webdav.HttpRespOptions;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IRepository;

/**
 * Gestion d'une sous arborescence d'src rattachée à service.
 * 
 * Le pathRes est de la forme : /monwsp/unsoussrc/autresoussrc/
 * où le premier segment est le code de l'atelier et la suite le chemin du noeud dans l'atelier.
 * Le tout pouvant être associé à des paramètres GET (ex: ?cdaction=GET&param=X).
 */
public class SvcWspDavDialog extends SvcSrcDavDialog {

  /**
   * Read by every hasPermFor* method except hasPermForMove; when false, any context user passes
   * once the parent check succeeds.
   */
  protected boolean fParamCheckSecurity = true;

  public SvcWspDavDialog(IService pService) {
    super(pService);
  }

  /**
   * Retourne le paramsInitializer déclaré ou, à défaut, {@link SvcWspDavReader#SINGLETON}.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspDavReader.SINGLETON);
  }

  public void setParamCheckSecurity(boolean pParamCheckSecurity) {
    // In enhanced security mode the call does nothing, so the role check cannot be switched off
    // and keeps its current value.
    if (ScSecurity.isEnhancedSecurity()) return;
    fParamCheckSecurity = pParamCheckSecurity;
  }

  public ISrcNode getSource() {
    return fSource;
  }

  protected IDialog xDoOptions() throws Exception {
    super.xDoOptions();
    // The cast relies on the parent having left an HttpRespOptions in fDialogResult.
    HttpRespOptions vOptions = (HttpRespOptions) fDialogResult;
    if (vOptions.isMOVE()) {
      // MOVE is cleared on the result of duplicate() rather than on vOptions, so the advertised
      // methods agree with hasPermForMove, which always returns false.
      fDialogResult = vOptions.duplicate().setMOVE(false);
    }
    return this;
  }

  protected int xLoadSource() throws Exception {
    // The same lazy step in xGetRoot and xGetPathFromRoot means the URL is parsed at most once per
    // dialog while fSource stays set.
    if (fSource == null) fSource = xParseUrl(fParamPathRes);
    return fSource.getContentStatus();
  }

  protected ISrcNode xGetRoot() throws Exception {
    if (fSource == null) fSource = xParseUrl(fParamPathRes);
    return fSource.findNodeByUri("");
  }

  protected String xGetPathFromRoot() throws Exception {
    if (fSource == null) fSource = xParseUrl(fParamPathRes);
    return fSource.getSrcUri();
  }

  /**
   * Retourne la source pointée vers le noeud de l'url.
   * @param pUrl  Une url de la forme /monwsp/src1/src2/...
   * @return  Le src du noeud indiqué dans l'url
   */
  protected ISrcNode xParseUrl(String pUrl) throws Exception {
    // Example: "/monwsp/a/b/" loses its trailing slash to become "/monwsp/a/b"; the next slash is
    // at 7, so the code is "monwsp" and "/a/b" is looked up in that workspace.
    String vUrl = pUrl, vCodeWsp;
    IRepository vRepos = ((SvcWspDav) fService).getRepository(this);
    // Null, empty or a lone "/" carry no workspace code and are rejected.
    if (vUrl == null || vUrl.length() == 0 || (vUrl.length() == 1 && vUrl.charAt(0) == '/')) {
      throw LogMgr.newException("No workspace defined in url.");
    } else {
      int vOffs, vOffStart;

      // Only one trailing slash is removed.
      if (vUrl.charAt(vUrl.length() - 1) == '/') {
        vUrl = vUrl.substring(0, vUrl.length() - 1);
      }
      vOffStart = vUrl.charAt(0) == '/' ? 1 : 0;
      vOffs = vUrl.indexOf('/', vOffStart);
      vCodeWsp = null;
      if (vOffs > 0) {
        vCodeWsp = vUrl.substring(vOffStart, vOffs);
        vOffStart = vOffs;
      } else {
        // No slash after the code, as in "/monwsp": the rest of the string is the code and
        // vOffStart is moved to the end, so the workspace root is returned.
        vCodeWsp = vOffStart > 0 ? vUrl.substring(vOffStart) : vUrl;
        vOffStart = vUrl.length();
      }

      IHWorkspace vWorkspace = vRepos.getWsp(vCodeWsp, true);
      if (vWorkspace == null) {
        // The message includes the current cdaction to show which operation named the unknown
        // workspace.
        throw LogMgr.newException("Workspace '" + vCodeWsp + "' unknown in url: '" + pUrl + "' with cdaction=" + getCdAction());
      } else if (vOffStart >= vUrl.length()) {
        return vWorkspace.findNodeByUri("");
      } else {
        // The remainder keeps its leading slash.
        return vWorkspace.findNodeByUri(vUrl.substring(vOffStart));
      }
    }
  }

  /**
   * Destinations use the same workspace-first format, so they may name a different workspace from
   * the source.
   */
  protected ISrcNode xGetDst(String pDstPath) throws Exception {
    return xParseUrl(pDstPath);
  }

  protected boolean xIsDstInSrc(ISrcNode pDst, ISrcNode pSource) {
    // Nodes in different workspace objects are never nested; only nodes in the same workspace
    // reach the parent's path test.
    if (((IWspSrc) pDst).getWorkspace() != ((IWspSrc) pSource).getWorkspace()) return false;
    return super.xIsDstInSrc(pDst, pSource);
  }

  protected boolean hasPermForRead(ISrcNode pNode, int pNodeType) {
    if (!super.hasPermForRead(pNode, pNodeType)) return false;
    IUser vUser = getContextUser();
    if (vUser == null) return false;
    else if (vUser.isSuperAdmin()) return true;
    else if (fParamCheckSecurity) return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.GET, SrcFeatureRoles.getRoles(pNode));
    else return true;
  }

  protected boolean hasPermForPut(ISrcNode pNode, int pNodeType) {
    if (!super.hasPermForPut(pNode, pNodeType)) return false;
    IUser vUser = getContextUser();
    if (vUser == null) return false;
    else if (vUser.isSuperAdmin()) return true;
    else if (fParamCheckSecurity) return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.PUT, SrcFeatureRoles.getRoles(pNode));
    else return true;
  }

  protected boolean hasPermForMkCol(ISrcNode pNode) {
    if (!super.hasPermForMkCol(pNode)) return false;
    IUser vUser = getContextUser();
    if (vUser == null) return false;
    else if (vUser.isSuperAdmin()) return true;
    else if (fParamCheckSecurity) {
      // The node type is derived from the URI: a space needs MKCOL_space; any other type needs
      // MKCOL_item.
      if (WspSrcUtil.getWspNodeType(pNode.getSrcUri()) == IWspSrc.WspNodeType.space) return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.MKCOL_space, SrcFeatureRoles.getRoles(pNode));
      else return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.MKCOL_item, SrcFeatureRoles.getRoles(pNode));
    } else return true;
  }

  protected boolean hasPermForRemove(ISrcNode pNode, int pNodeType) {
    if (!super.hasPermForRemove(pNode, pNodeType)) return false;
    IUser vUser = getContextUser();
    if (vUser == null) return false;
    else if (vUser.isSuperAdmin()) return true;
    else if (fParamCheckSecurity) return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.REMOVE, SrcFeatureRoles.getRoles(pNode));
    else return true;
  }

  protected boolean hasPermForMove(ISrcNode pFromNode, int pFromType, ISrcNode pToNode, int pToType) {
    // Refused for every user, super admins included, with no parent check.
    return false;
  }

  protected boolean isRenderHtmlPageOnFolder() {
    return false;
  }

}
