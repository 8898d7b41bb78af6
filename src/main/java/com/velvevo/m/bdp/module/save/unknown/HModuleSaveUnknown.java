package com.velvevo.m.bdp.module.save.unknown;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.StreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Module de récupération des flux "inconnu" : traité ici comme des flux simples non traités.
 * <li>Gestion de la préparation des GenItem et leur execution sur le flux.
 * <li> Gestion de l'appel au module d'écoute des liens
 *
 */
public class HModuleSaveUnknown extends HModuleSave {
	
  /**
   * The order of fUriResToScan matters: the first entry that matches a node is the one that
   * receives the item.
   */
  protected GenItem fRootGenItem;
  protected List<String> fUriResToScan = new ArrayList<String>(3);
  
  public HModuleSaveUnknown(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }
  
  @Override
  public boolean isUnknownStream(IItemDef pItem, String pSrcUri) {
    return true;
  }
  
  @Override
  public void saveLinks(IItem pItem, boolean pForceReset) throws Exception {
    // A forced reset walks from the root to its first child, then goes by nextSibling until null.
    // Every fields updater met on the way is rewritten.
    if(pForceReset){
      //On update tous les fieldsUpdator : l'item n'est placé que sur le premier flux à scanner, 
      //les autres sont remis à null.
      SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<ISrcNode>(pItem.getSrcNode().getSubSrcNode());
      boolean vSet = false;
      do{
        IFieldsUpdaterAspect vFieldsUpdater = (IFieldsUpdaterAspect)vIt.getCurrentNode().getAspect(IFieldsUpdaterAspect.TYPE);
        if(vFieldsUpdater != null){
          // Only the first matching node in walk order gets the item. Every other node with an
          // updater is cleared, so at most one node holds it.
          if(!vSet && xIsMatchUriResToScan(vIt.getRoot(), vIt.getCurrentNode())){
            vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
            vSet = true;
          }else{
            vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, null);
          }
        }
      }while (((vIt.getCurrentNode() == vIt.getRoot()) ? vIt.firstChild() : vIt.nextSibling()) != null);
    }else{
      // Without a reset, the first entry in insertion order whose node has content status 1 and an
      // updater gets the item. Other nodes are left untouched.
      ISrcNode vSubNode = pItem.getSrcNode().getSubSrcNode();
      for(String vUriRes : fUriResToScan){
        // On hook le premier flux trouvé que l'on peut indéxer 
        ISrcNode vNode = WspSrcUtil.findSrcNodeFromItemUriRes(vSubNode, vUriRes);
        if(vNode.getContentStatus() == 1){
          IFieldsUpdaterAspect vFieldsUpdater = (IFieldsUpdaterAspect)vNode.getAspect(IFieldsUpdaterAspect.TYPE);
          if(vFieldsUpdater != null){
            vFieldsUpdater.updateField(IItemDataKeys.DATAKEY_ITEMOBJECT, pItem);
            return;
          }
        }
      }
    }
  }
  
  /**
   * The root node matches only the entry "/". Any other node is matched by its uri minus the root
   * uri, e.g. root "a/b" and node "a/b/x.xml" give "/x.xml".
   */
  protected boolean xIsMatchUriResToScan(ISrcNode pRoot, ISrcNode pCurrentNode){
    if(pCurrentNode.getSrcUri().equals(pRoot.getSrcUri())){
      return  fUriResToScan.indexOf("/") >= 0; //$NON-NLS-1$
    }else{
      String vSubPath = pCurrentNode.getSrcUri().substring(pRoot.getSrcUri().length());
      return fUriResToScan.indexOf(vSubPath)  >= 0;
    }
  }
  
  /**
   * Remplit l'item en fonction de l'<code>InputStream</code> de lecture de la source d'origine.
   */
  @Override
  protected void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUri, boolean pIsRemoveRes, StreamHandler pInputStreamHandler) throws Exception{
    // Exécution du gen item root
    if(fRootGenItem != null && fRootGenItem.fModule != null){
      // The root gen item runs once on the incoming stream, with a null uri, before the
      // per-resource gen items.
      xCallGenItemModule(pItem, fRootGenItem.fModule, null, pInputStreamHandler);
    }
    if(this.fGenItemList != null){
      ISrcNode vSubNode = pPreviousItemDef.getSrcNode().getSubSrcNode();
      for(String vUriRes : fUriResToScan){
        StreamHandler vStream = null;
        try{
          // Si on a deja ouvert le flux on lance le gen item un utilisant
          if(Objects.equals(pUri, vUriRes) || (WspSrcUtil.isUriResRoot(pUri) && WspSrcUtil.isUriResRoot(vUriRes))){
            vStream = pInputStreamHandler; 
          }else{
            // sinon on ouvre le flux s'il est disponible
            ISrcNode vNode = WspSrcUtil.findSrcNodeFromItemUriRes(vSubNode, vUriRes);
            if(vNode.getContentStatus() == 1){
              vStream = new StreamHandler(vNode.newInputStream(true));
            }
          }
          if(vStream != null){
            // on execute les gen items de ce flux
	          for(GenItem vGenItem : fGenItemList){
	            if(vGenItem.fModule != null){
                // Modules with parameter type 2 run only when the stream yields a DOM for the
                // item's uri.
                if(vGenItem.fModule.hGetParametersType() != 2 || vStream.getDom(pItem.getSrcUri()) != null){
	                xCallGenItemModule(pItem, vGenItem.fModule, pUri, vStream);
	              }
	            }
	          }
          }
        }finally{
          // Only streams opened in this loop are closed here. The caller's handler stays open.
          if(vStream != null && vStream != pInputStreamHandler){
            vStream.closeAndPurgeCache();
          }
        }
      }
    }
  }
  
  public void addUriResToScan(String pUriRes){
    // Every entry must start with "/". The entry "/" alone stands for the root stream.
    if(!pUriRes.startsWith("/")){ //$NON-NLS-1$
      throw new ScException("UriRes must start by '/' : "+pUriRes); //$NON-NLS-1$
    }
    fUriResToScan.add(pUriRes);
  }
  
  /**
   * This replaces any previous root gen item. Its fModule is not set here.
   */
  public void setRootGenItem(String pCodeModule, boolean pOptional){
    fRootGenItem = new GenItem();
    fRootGenItem.fCdModule = pCodeModule;
    fRootGenItem.fOptional = pOptional;
  }
}
