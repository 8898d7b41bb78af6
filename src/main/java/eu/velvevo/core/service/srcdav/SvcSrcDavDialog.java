package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespOptions;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Base of the dialogs that serve source nodes by WebDAV: the action is the method (OPTIONS, GET,
 * HEAD, PROPFIND, PUT, MKCOL, DELETE, MOVE) on the node of the path fParamPathRes. Subclasses find
 * the nodes (xLoadSource, xGetRoot, xGetPathFromRoot, xGetDst) and refuse what they do not allow
 * (hasPermFor*: 403). The result is an HTTP response: a status, a content, the options, or the
 * multistatus of a PROPFIND (SvcSrcDavSender).
 */
public abstract class SvcSrcDavDialog extends SvcDialogBase {

  /** The options of this base; shared, so it is duplicated before a change. */
  protected static final HttpRespOptions OPTIONS = new HttpRespOptions().setMOVE(true);

  /**
   * Content status as these methods read it: -1 no node, 1 file, 2 folder.
   */
  protected ISrcNode fSource;

  protected String fParamPathRes;

  protected String fParamPathDest;

  /**
   * 0 describes only the source; a negative depth describes the whole tree.
   */
  protected int fParamDepth;

  /**
   * Defaults to true, so a PUT without Overwrite replaces an existing file.
   */
  protected boolean fParamOverwrite = true;

  protected InputStream fParamContent;

  /**
   * Set by every action; null before the dialog runs.
   */
  protected Object fDialogResult;

  /** PROPFIND: the path of the root from the service's, and the nodes described, the source first. */
  protected String fPathRoot;

  protected List<ISrcNode> fPropNodes;

  public SvcSrcDavDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return "GET";
  }

  public void setParamPathRes(String pPathRes) {
    fParamPathRes = pPathRes;
  }

  public void setParamPathDest(String pPathDest) {
    fParamPathDest = pPathDest;
  }

  public void setParamDepth(int pDepth) {
    fParamDepth = pDepth;
  }

  public void setParamOverwrite(boolean pOverwrite) {
    fParamOverwrite = pOverwrite;
  }

  public void setParamContent(InputStream pContent) {
    fParamContent = pContent;
  }

  public String getPathRoot() {
    return fPathRoot;
  }

  public List<ISrcNode> getPropNodes() {
    return fPropNodes;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return fDialogResult;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Methods are matched in upper case; any other action goes to the base dialog.
    switch (getCdAction()) {
      case "OPTIONS":
        return xDoOptions();
      case "GET":
      // HEAD builds the same response as GET.
      case "HEAD":
        return xDoGet();
      case "PROPFIND":
        return xDoPropfind();
      case "PUT":
        return xDoPut();
      case "MKCOL":
        return xDoMkCol();
      case "DELETE":
        return xDoDelete();
      case "MOVE":
        return xDoMove();
      default:
        return super.xExecuteDialog();
    }
  }

  protected IDialog xDoOptions() throws Exception {
    // The shared instance is returned as is and must not be modified.
    fDialogResult = OPTIONS;
    return this;
  }

  /**
   * A file: its content, MIME type (from its name) and last modification. A folder: 405, as no page
   * is rendered for it here (isRenderHtmlPageOnFolder).
   */
  protected IDialog xDoGet() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1) return xStatus(HttpServletResponse.SC_NOT_FOUND);
    // Checked after 404 and before 405, so a folder that may not be read gives 403.
    if (!hasPermForRead(fSource, vStatus)) return xStatus(HttpServletResponse.SC_FORBIDDEN);
    if (vStatus == 2) return xStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    HttpRespGet vResp = new HttpRespGet();
    // The MIME type comes from the URI of the node, not from its content.
    vResp.setContentType(MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(fSource.getSrcUri()));
    vResp.setLastModifDate(fSource.getLastModif());
    vResp.setLength(fSource.getContentLength());
    vResp.setStream(SrcFeatureStreams.wrapSrcAsBlob(fSource));
    fDialogResult = vResp;
    return this;
  }

  /**
   * The source and, to fParamDepth, the children that may be read.
   */
  protected IDialog xDoPropfind() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1) return xStatus(HttpServletResponse.SC_NOT_FOUND);
    if (!hasPermForRead(fSource, vStatus)) return xStatus(HttpServletResponse.SC_FORBIDDEN);
    // Normalized to a leading slash and no trailing one: "a/b/" gives "/a/b".
    String vPath = fParamPathRes.startsWith("/") ? fParamPathRes : "/" + fParamPathRes;
    if (vPath.endsWith("/")) vPath = vPath.substring(0, vPath.length() - 1);
    // Strips the path from the root: "/docs/a/b" with "/a/b" from the root gives "/docs"; on the
    // root itself the whole path is kept.
    fPathRoot = vPath.substring(0, vPath.length() - xGetPathFromRoot().length());
    fPropNodes = new ArrayList<ISrcNode>();
    xAddPropNodes(fSource, fParamDepth);
    fDialogResult = SvcSrcDavSender.SINGLETON;
    return this;
  }

  /**
   * @param pDepth DEPTH_INFINITY (negative) never reaches 0.
   */
  protected void xAddPropNodes(ISrcNode pNode, int pDepth) {
    fPropNodes.add(pNode);
    // Only folders are descended into; at depth 0 the node is added without its children. With
    // depth 1 you get the source and its readable children.
    if (pDepth == 0 || pNode.getContentStatus() != 2) return;
    List<ISrcNode> vChildren = new ArrayList<ISrcNode>();
    pNode.listChildrenNodes(vChildren);
    for (ISrcNode vChild : vChildren) {
      // A child that may not be read is left out along with its whole subtree.
      if (hasPermForRead(vChild, vChild.getContentStatus())) xAddPropNodes(vChild, pDepth - 1);
    }
  }

  /**
   * Writes a file: 201 when created, 204 when replaced; 412 on an existing file with Overwrite F,
   * 409 without a parent folder, 405 on a folder.
   */
  protected IDialog xDoPut() throws Exception {
    int vStatus = xLoadSource();
    // Order of refusals: 405 on a folder, 412, 409, then 403.
    if (vStatus == 2) return xStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    if (vStatus == 1 && !fParamOverwrite) return xStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
    if (xGetParentStatus() != 2) return xStatus(HttpServletResponse.SC_CONFLICT);
    if (!hasPermForPut(fSource, vStatus)) return xStatus(HttpServletResponse.SC_FORBIDDEN);
    // The stream is closed even when the copy fails; without content, the file is written empty.
    try (OutputStream vOut = fSource.newOutputStream(false)) {
      if (fParamContent != null) fParamContent.transferTo(vOut);
    }
    // vStatus was read before the write, so -1 means the file was created.
    return xStatus(vStatus == -1 ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
  }

  /**
   * Makes a folder: 201; 405 when the node exists, 409 without a parent folder.
   */
  protected IDialog xDoMkCol() throws Exception {
    // Any existing node, file or folder, gives 405.
    if (xLoadSource() != -1) return xStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    if (xGetParentStatus() != 2) return xStatus(HttpServletResponse.SC_CONFLICT);
    if (!hasPermForMkCol(fSource)) return xStatus(HttpServletResponse.SC_FORBIDDEN);
    fSource.createFolder();
    return xStatus(HttpServletResponse.SC_CREATED);
  }

  /**
   * Deletes a file or a folder: 204; the root is not deleted (403).
   */
  protected IDialog xDoDelete() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1) return xStatus(HttpServletResponse.SC_NOT_FOUND);
    // An empty path from the root is the root itself, which is never deleted.
    if (xGetPathFromRoot().isEmpty() || !hasPermForRemove(fSource, vStatus)) return xStatus(HttpServletResponse.SC_FORBIDDEN);
    fSource.deleteNode();
    return xStatus(HttpServletResponse.SC_NO_CONTENT);
  }

  /**
   * Checks a move (400 without destination, 409 into the source itself, 403 when refused); this
   * base moves nothing (501).
   */
  protected IDialog xDoMove() throws Exception {
    int vStatus = xLoadSource();
    if (vStatus == -1) return xStatus(HttpServletResponse.SC_NOT_FOUND);
    if (fParamPathDest == null) return xStatus(HttpServletResponse.SC_BAD_REQUEST);
    ISrcNode vDst = xGetDst(fParamPathDest);
    // "/a" into "/a/b" conflicts, but "/ab" is not inside "/a", thanks to the added "/".
    if (xIsDstInSrc(vDst, fSource)) return xStatus(HttpServletResponse.SC_CONFLICT);
    if (!hasPermForMove(fSource, vStatus, vDst, vDst.getContentStatus())) return xStatus(HttpServletResponse.SC_FORBIDDEN);
    // Subclasses override this to perform the move once the checks pass.
    return xStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
  }

  protected IDialog xStatus(int pStatus) {
    fDialogResult = new HttpRespSimpleStatus(pStatus);
    return this;
  }

  /**
   * @return the content status of the parent of the source.
   */
  protected int xGetParentStatus() throws Exception {
    String vPath = xGetPathFromRoot();
    // The root has no parent: -1, as for an absent parent.
    if (vPath.isEmpty()) return -1;
    // The path from the root must start with "/": "/a/b" gives "/a", and "/a" gives "", the root.
    return xGetRoot().findNodeByUri(vPath.substring(0, vPath.lastIndexOf('/'))).getContentStatus();
  }

  /**
   * Finds the source from fParamPathRes, in fSource.
   * @return its content status.
   */
  protected abstract int xLoadSource() throws Exception;

  protected abstract ISrcNode xGetRoot() throws Exception;

  /**
   * @return the URI of the source from the root, "" for the root.
   */
  protected abstract String xGetPathFromRoot() throws Exception;

  protected abstract ISrcNode xGetDst(String pDstPath) throws Exception;

  protected boolean xIsDstInSrc(ISrcNode pDst, ISrcNode pSource) {
    return pDst.getSrcUri().equals(pSource.getSrcUri()) || pDst.getSrcUri().startsWith(pSource.getSrcUri() + "/");
  }

  protected boolean hasPermForRead(ISrcNode pNode, int pNodeType) {
    // Every hasPermFor* of this base allows; a subclass refuses by returning false, which gives
    // 403.
    return true;
  }

  protected boolean hasPermForPut(ISrcNode pNode, int pNodeType) {
    return true;
  }

  protected boolean hasPermForMkCol(ISrcNode pNode) {
    return true;
  }

  protected boolean hasPermForRemove(ISrcNode pNode, int pNodeType) {
    return true;
  }

  protected boolean hasPermForMove(ISrcNode pFromNode, int pFromType, ISrcNode pToNode, int pToType) {
    return true;
  }

  protected boolean isRenderHtmlPageOnFolder() {
    return false;
  }
}
