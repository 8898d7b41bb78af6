package com.velvevo.src.feature.relocate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * Sub trees of a source seen as sources of their own.
 */
public class SrcFeatureRelocate {

  /**
   * A node of a sub tree, over the node of the wrapped source: its URI is taken from the root of
   * the sub tree (fSubSrcRootUri in the wrapped source), "" for that root. Subclasses add aspects
   * (getAspectForThis) and wrap the nodes they give in their own class (xCreateSrcNode).
   */
  public static class RelocateRootWrapper implements ISrcNode {

    protected final ISrcNode fSubSrcNode;

    protected final String fSubSrcRootUri;

    protected final String fUri;

    /**
     * The root of the sub tree of pSubSource.
     */
    public RelocateRootWrapper(ISrcNode pSubSource) {
      // The wrapped node's URI becomes the sub-tree root: this wrapper reports "" and maps "/x" to
      // that URI plus "/x".
      this(pSubSource, pSubSource.getSrcUri(), "");
    }

    public RelocateRootWrapper(ISrcNode pSubSource, String pSubSrcRootUri, String pUri) {
      fSubSrcNode = pSubSource;
      fSubSrcRootUri = pSubSrcRootUri;
      fUri = pUri;
    }

    public ISrcNode getSubSrcNode() {
      return fSubSrcNode;
    }

    @Override
    public String getSrcUri() {
      return fUri;
    }

    @Override
    public int getContentStatus() {
      return fSubSrcNode.getContentStatus();
    }

    @Override
    public long getLastModif() {
      return fSubSrcNode.getLastModif();
    }

    @Override
    public long getContentLength() {
      return fSubSrcNode.getContentLength();
    }

    @Override
    public void createFolder() throws Exception {
      fSubSrcNode.createFolder();
    }

    @Override
    public void deleteNode() throws Exception {
      fSubSrcNode.deleteNode();
    }

    @Override
    public InputStream newInputStream(boolean pBuffered) throws Exception {
      return fSubSrcNode.newInputStream(pBuffered);
    }

    @Override
    public OutputStream newOutputStream(boolean pBuffered) throws Exception {
      return fSubSrcNode.newOutputStream(pBuffered);
    }

    @Override
    public final Object getAspect(ISrcAspectDef pDefinition) {
      return getAspectForThis(pDefinition);
    }

    /**
     * The aspects of the wrapped node, by default.
     */
    protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      return fSubSrcNode.getAspect(pDefinition);
    }

    @Override
    public ISrcNode findNodeByUri(String pUri) {
      // The URI is appended as is: root "/a" and "/b" ask the wrapped source for "/a/b"; the given
      // URI is kept, not derived again.
      return xCreateSrcNode(fSubSrcNode.findNodeByUri(fSubSrcRootUri + pUri), pUri);
    }

    @Override
    public void listChildrenNodes(List<ISrcNode> pList) {
      // Children go to a separate list first, so pList only ever gets wrapped nodes.
      List<ISrcNode> vChildren = new ArrayList<ISrcNode>();
      fSubSrcNode.listChildrenNodes(vChildren);
      for (ISrcNode vChild : vChildren) pList.add(xCreateSrcNode(vChild));
    }

    /**
     * @return the URI in the sub tree of a URI of the wrapped source, null when it is out of it.
     */
    protected String xSubUri2Uri(String pSubUri) {
      // The "/" check keeps a sibling such as "/ab" from matching root "/a"; "/a/b" gives "/b".
      if (pSubUri.equals(fSubSrcRootUri)) return "";
      return pSubUri.startsWith(fSubSrcRootUri + "/") ? pSubUri.substring(fSubSrcRootUri.length()) : null;
    }

    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      // A child outside the sub tree gets a null URI here.
      return xCreateSrcNode(pSubSource, xSubUri2Uri(pSubSource.getSrcUri()));
    }

    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource, String pUri) {
      // Subclasses override this to wrap in their own class; the root URI is passed on, so every
      // node maps URIs the same way.
      return new RelocateRootWrapper(pSubSource, fSubSrcRootUri, pUri);
    }

    @Override
    public String toString() {
      return fSubSrcNode.toString();
    }
  }
}
