package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.extpoints.SubExtPoints;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Le Handler d'un repository qui gère une instance d'un WspDefinition.<br />
 * 
 */
public class HWspMaster extends HWorkspaceFs {

  /**
   * La liste des SSOverlay pour ce workspace. Permet de faire des overlay de sources pour un SS.
   */
  protected List<WspTypeFull.SsOverlay>  fListSsOverlays = null;

  /** Les multisources pour le dossier des root.ss.xml. */
  protected SrcServerMultiSources        fSrcServerMultiSources = null;

  /** Sous race d'extension point "local" à ce WSP. */
  protected SubExtPoints                 fExtPoints;

  /** Sous race du permissionMgr de l'univers pour ce WSP. */
  protected eu.velvevo.commons.security.PermissionMgr  fPermMgr;

  public HWspMaster(HRepositoryFs2 pRepository, IWspDefinition pWspDef, IWspHandler pWspHandler) {
    super(pRepository, pWspDef, pWspHandler);
    fExtPoints = new SubExtPoints(pRepository.getUniverse().getExtPoints());
    fPermMgr = new PermissionMgr(pRepository.getUniverse().getPermissionMgr());
  }

  /**
   * Récupères l'extpoint local du WSP.
   */
  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  @Override
  public eu.velvevo.commons.security.PermissionMgr getPermissionMgr() {
    return fPermMgr;
  }

  /**
   * Lance l'indexation du workspace : charge les system spaces puis tous les items.
   * 
   * @param pListSsOfSs
   *          le dossier des root.ss.xml de tous les system space.
   */
  protected final void wInitMaster(ISrcNode pListSsOfSs, final List pSystemSpacesDef, final List<WspTypeFull.SsOverlay> pListSsOverlays) throws Exception {
    // Everything up to the release runs under the repository lock, so item types, sources and
    // overlays are all replaced together before another thread sees this workspace.
    acquireLock();
    try {
      // Fresh maps and sources on each call: a second init starts from an empty index rather than
      // merging with the previous one.
      fItemTypesByUri = new HashMap<String, IItemType.IItemTypeInternal>();
      fListSsOverlays = pListSsOverlays;
      fSrcServerMultiSources = new SrcServerMultiSources();
      // All workspace sources go through the multi-source server, and this front end wraps it with
      // the rights level 3.
      fSubSrcNode = new SrcNodeFrontEndRestrictRights(fSrcServerMultiSources, "", 3);
      fWspSrcNode = new WspSrcNodeRoot(this, fSubSrcNode);
      //On indexe les systemSpaces (dont ~system/root.ss.xml).
      xInitSystemSpaces(pListSsOfSs, pSystemSpacesDef, false);
      // The refresh has to run after the system spaces are registered so that it sees every
      // overlay and overwrite just added.
      SrcFeatureRefresh.refresh(fSubSrcNode);
      //Il faut bloquer les overlay pour ne pas en ajouter de nouveaux
      fSrcServerMultiSources.setOverlaysLocked(true);
      //Ici on va indexer tous les items...
      enableModeAllItemsLoaded();
      //puis on imprime les messages de compilation de tous les ss
      for(Iterator vIt = hGetItemTypes(); vIt.hasNext();){
        IItemType vItemType = (IItemType) vIt.next();
        // Any status other than 1 prints every compilation problem as a warning; the details line
        // is appended only when it is not null.
        if(vItemType.getCompilStatus() != 1){
          for(Iterator vItErr = vItemType.getCompilProblems(); vItErr.hasNext();){
            IItemProblem vPb = (IItemProblem)vItErr.next();
            String vMess = vItemType.getItemHolder().getSrcUri()+" compilation "+vPb.getProblemType()+" :\n"+vPb.getProblemMessage()+(vPb.getProblemDetails() != null ? "\n"+vPb.getProblemDetails() : "");
            LogMgr.publishTrace(vMess,  ILogMsg.LogType.Warning);
          }
        }
      }
    } finally {
      releaseLock();
    }
  }
  
  /**
   * Registers the fixed /~system root space, then every declared system space that
   * xIsSystemSpaceInWsp accepts. When pCheckReadOnly is true, read-only spaces are wrapped with
   * restricted rights.
   */
  protected void xInitSystemSpaces(ISrcNode pFolderSsOfSs, final List pSystemSpacesDef, boolean pCheckReadOnly) throws Exception {
    //On crée le root.ss.xml /~system à part
    Item vSS = new Item(this, "/~system/root.ss.xml", null);
    // The root item type is built by hand, because no multi-source exists yet to resolve it
    // through the normal lookup.
    IItemType.IItemTypeInternal vItemType = new ItemType (this, vSS,  xGetContentOverlay("/~system/root.ss.xml") );
    vSS.setItemType(vItemType);
    vSS.setStatus(1);
    fItemTypesByUri.put("/~system/root.ss.xml", vItemType);
    //Le dossier des multi-sources
    fSrcServerMultiSources.addOverlay( "/~system", pFolderSsOfSs);
    //La source pour le root.ss.xml de system (les autres ss.xml sont trouvées par le multi-source)
    XItemCache vItemCache = xGetOrCreateItemCache("/~system/root.ss.xml", false);
    vSS.setSrcNode(vItemCache.getSource());
    //On fait la sauvegarde en cache
    vItemCache.hSaveInCache(vSS, false, -1L);
    vItemCache.hCommit(vSS, false, -1L);
    //On indexe les autres ss.xml déclarés dans le fichier de définition du wsp
    for (int j = 0; j < pSystemSpacesDef.size(); j++) {
      HSystemSpaceDef vSystemSpaceDef = (HSystemSpaceDef) pSystemSpacesDef.get(j);
      if(xIsSystemSpaceInWsp(vSystemSpaceDef)){
        // An empty space name maps to the root URI "", otherwise a leading slash is added;
        // "~param/x" gives "/~param/x".
        String vUri = vSystemSpaceDef.getSpace().length() > 0 ? "/"+vSystemSpaceDef.getSpace() : ""; 
        ISrcServer vServer;
        if(pCheckReadOnly && vSystemSpaceDef.isReadOnly()){
          vServer = new SrcNodeFrontEndRestrictRights(vSystemSpaceDef.getSource(), "", 3);
        }else{
          vServer = vSystemSpaceDef.getSource();
        }
        // Overwrite mode registers the server with addOverwrite; every other space is added as an
        // overlay.
        if(vSystemSpaceDef.isOverwriteMode()){
          fSrcServerMultiSources.addOverwrite(vUri, vServer);
        }else{
          fSrcServerMultiSources.addOverlay(vUri, vServer);
        }
      }
    }    
  }
 
  /**
   * Only spaces under ~param/, ~system/ or ~data/ are mounted in the workspace. The trailing slash
   * is required, so a bare "~param" is rejected.
   */
  protected boolean xIsSystemSpaceInWsp(HSystemSpaceDef pSystemSpaceDef) {
    return pSystemSpaceDef.getSpace().startsWith("~param/") || pSystemSpaceDef.getSpace().startsWith("~system/") || pSystemSpaceDef.getSpace().startsWith("~data/");
  }

  /**
   * Any space name starting with "~" is not searchable, and the empty name is searchable.
   */
  protected boolean xIsSystemSpaceSearchable(HSystemSpaceDef pSystemSpaceDef) {
    return !pSystemSpaceDef.getSpace().startsWith("~");
  }
  
  /**
   * Returns the content overlays declared for pSsUri, in list order. It returns null, never an
   * empty array, when there is no match or no overlay list.
   */
  @Override
  protected String[] xGetContentOverlay(String pSsUri) {
    List<String> vOverlays = null;
    if(fListSsOverlays != null){
      for(WspTypeFull.SsOverlay vOverlay: fListSsOverlays){
        if(vOverlay.fSsUri.equals(pSsUri)){
          if(vOverlays == null){
            vOverlays = new ArrayList<>();
          }
          vOverlays.add(vOverlay.fContentOverlay);
        }
      }
    }
    if(vOverlays == null){
      return null;
    }
    String[] vResult = new String[vOverlays.size()];
    vOverlays.toArray(vResult);
    return vResult;
  }

}
