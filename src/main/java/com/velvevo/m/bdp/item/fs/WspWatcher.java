package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.s.fw.utils.HIntArrayList;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspWatcher;

public class WspWatcher implements IWspWatcher {

  protected IRepository       fRepos;
  protected String            fCdWsp;

  protected WspHistory.StackMarker fStackMarker = null;

  public WspWatcher(IRepository pRepos, String pCdWsp){
    fRepos = pRepos;
    fCdWsp = pCdWsp;
    try{
      // The marker taken here makes only updates made after construction count. If this fails, it
      // is created on first use.
      HWorkspaceFs vWsp = (HWorkspaceFs)fRepos.getWsp(fCdWsp, false);
      if(vWsp != null){
        fStackMarker = vWsp.fWspHistory.createStackMarker();
      }
    }catch(Exception e){
      LogMgr.publishException(e);
    }
  }

  @Override
  public String getWspCd(){
    return fCdWsp;
  }

  // Retourne VRAI si le client courant doit faire un rafraichissement, FAUX sinon
  @Override
  public boolean hasNewUpdts(long pIdClientToExclude) throws OutOfWatchException{
    WspHistory vHisto = xGetWspHisto();
    if(vHisto == null) return false;
    WspHistory.StackMarker vMarker = xGetStackMarker(vHisto);
    if(vMarker != null){
      try{
        WspHistory.StackEntries vStack = vHisto.getStackEntries(vMarker);
        int vPublicIdxStack = vMarker.fPublicStackIdx;
        int vStartIndex = vMarker.fEntryIdx;
        while(vStack != null){
          int vLen = vHisto.countEntriesInStack(vStack);
          for(int i = vStartIndex; i < vLen; ++i){
            if(vStack.fClientId[i] != pIdClientToExclude) return true;
          }
          ++vPublicIdxStack;
          vStack = vHisto.getStackEntries(vPublicIdxStack);
          // Only the first stack starts at the marker's entry index.
          vStartIndex = 0;
        }
      }catch(OutOfWatchException e){
        // The marker is reset to the current end of history, so the next call does not throw again
        // and the lost entries are dropped.
        fStackMarker = vHisto.createStackMarker(); // En initialisant le marker, l'exception ne se repete qu'une fois!
        throw e;
      }
    }
    return false;
  }

  // Compte le nombre de nouveaux (depuis que l'observeur a consommé les entrees) d'historique que l'observeur doit avoir traité
  // Retourne pMaxCount si au moins pMaxCount elements sont à lire
  @Override
  public int countNewUpdts(int pMaxCount, long pIdClientToExclude) throws OutOfWatchException{
    // A non-positive limit is returned unchanged, without reading the history or the marker.
    if(pMaxCount <= 0) return pMaxCount;
    WspHistory vHisto = xGetWspHisto();
    if(vHisto == null) return 0;
    WspHistory.StackMarker vMarker = xGetStackMarker(vHisto);
    int vCount = 0;
    if(vMarker != null){
      try{
        WspHistory.StackEntries vStack = vHisto.getStackEntries(vMarker);
        int vPublicIdxStack = vMarker.fPublicStackIdx;
        int vStartIndex = vMarker.fEntryIdx;
        while(vStack != null){
          int vLen = vHisto.countEntriesInStack(vStack);
          for(int i = vStartIndex; i < vLen; ++i){
            if(vStack.fClientId[i] != pIdClientToExclude){
              if(++vCount >= pMaxCount) return pMaxCount;
            }
          }
          ++vPublicIdxStack;
          vStack = vHisto.getStackEntries(vPublicIdxStack);
          vStartIndex = 0;
        }
      }catch(OutOfWatchException e){
        fStackMarker = vHisto.createStackMarker(); // En initialisant le marker, l'exception ne se repete qu'une fois!
        throw e;
      }
    }
    return vCount;
  }

  @Override
  public IDistinctUpdtIterator getNewDistinctUpdtSet(long pIdClientToExclude, int pMaxEntries) throws OutOfWatchException{
    DistinctUpdtIt vIt = new DistinctUpdtIt();
    vIt.xInit(pIdClientToExclude, pMaxEntries);
    return vIt;
  }

  public class DistinctUpdtIt implements IDistinctUpdtIterator{
    protected WspHistory     fWspHisto;
    protected WspHistory.StackEntries fCurrentStack = null;
    protected long           fIdClientToExclude;
    protected int            fCurrentEntryIdx = 0;
    protected int            fEntriesToTreat = 0;

    protected UriEventType   fLastUpdtType;
    protected String         fLastUri;

    protected HIntArrayList  fEntriesToExclude = null;
    protected int            fNextEntryToExclude = -1;

    @Override
    public UriEventType getEventType(){
      return fLastUpdtType;
    }

    @Override
    public String getUri(){
      return fLastUri;
    }

    @Override
    public boolean nextUpdt(){
      boolean vShiftExclusions = false;
      nextEntry:
      for(;;){
        // Dans certaines boucles il y a le shiftExclusions en premier, car sinon certains branchements dans la boucle (continue)
        // nécéssitent d'appeler avant du code.
        if(vShiftExclusions){
          vShiftExclusions = false;
          xShiftExclusions();
        }
        // Skipped and excluded entries also count against pMaxEntries.
        if(fEntriesToTreat == 0) return false;
        if(!fWspHisto.isEntryFilled(fCurrentStack, fCurrentEntryIdx)) return false;
        // These copies let the duplicate scan look ahead without moving the iterator.
        int vEntriesToTreatTemp = fEntriesToTreat;
        WspHistory.StackEntries vStackTemp = fCurrentStack;
        int vEntryIdxTemp = fCurrentEntryIdx;
        String vUriTemp = fCurrentStack.fUri[vEntryIdxTemp];
        int vClientIdTemp = fCurrentStack.fClientId[vEntryIdxTemp];

        fLastUpdtType = fCurrentStack.fUpdtType[vEntryIdxTemp];
        fLastUri = fCurrentStack.fUri[vEntryIdxTemp];

        ++fCurrentEntryIdx;
        if(fCurrentEntryIdx == WspHistory.sStackSize){
          fCurrentStack = fCurrentStack.fNextStack;
          // The watcher's own marker advances with every consumed entry, so later calls to
          // hasNewUpdts or countNewUpdts start after what this iterator has read.
          ++WspWatcher.this.fStackMarker.fPublicStackIdx;
          fCurrentEntryIdx = 0;
          // The shift waits because the exclusion test below still compares against the index in
          // the old stack.
          vShiftExclusions = true; // Shift des exclusions apres l'avoir utilisé dans la boucle
        }
        WspWatcher.this.fStackMarker.fEntryIdx = fCurrentEntryIdx;
        --fEntriesToTreat;

        // Pas besoin de traiter les entrees exclues => elles sont toujours plus vieilles que ce qu'ils ecrasent et suppriment
        if(fNextEntryToExclude == vEntryIdxTemp){
          if(fEntriesToExclude != null && fEntriesToExclude.size() > 0){
            fNextEntryToExclude = fEntriesToExclude.removeInt(0);
          }else{
            fNextEntryToExclude = -1;
          }
          continue;
        }

        // l'entree appartient au client qui a lu => pas de suppression des entrées suivantes
        if(vClientIdTemp == fIdClientToExclude && fIdClientToExclude != -1){
          continue;
        }

        // Recherche des éventuels doublons et destructions ultérieures de l'entrée traitée
        int vOffsetStackEntryIdx = 0;
        // The look-ahead stays within the remaining pMaxEntries window.
        while(vEntriesToTreatTemp > 0){
          ++vEntryIdxTemp;
          if(!fWspHisto.isEntryFilled(vStackTemp, vEntryIdxTemp)) break; // A t-on atteint la fin de l'histo ?
          if(vEntryIdxTemp == WspHistory.sStackSize){
            vStackTemp = vStackTemp.fNextStack;
            vEntryIdxTemp = 0;
            // le offsetEntry est utilisé pour rendre le fEntryToExcludeInd absolut, calculé depuis StackEntries courant
            // (et non pas un StackEntries spécifique, c'est avait necessaire car il peut y avoir un shift entre les 2)
            vOffsetStackEntryIdx += WspHistory.sStackSize;
          }
          --vEntriesToTreatTemp;
          if(vUriTemp.equals(vStackTemp.fUri[vEntryIdxTemp])){
            // On a trouvé une entrée identique à celle traitée =>
            UriEventType vNextEvtType = vStackTemp.fUpdtType[vEntryIdxTemp];
            if(vStackTemp.fClientId[vEntryIdxTemp] == fIdClientToExclude && fIdClientToExclude != -1){
              // si le client courant a crée celle-ci, soit il l'écrase et on ne peut donc pas traiter celle-ci (comme avant)
              // soit il la supprime et on peut dans ce cas traiter l'entrée précédente (donc celle-ci)
              switch(vNextEvtType.getOverrideRuleWithOlder(fLastUpdtType)){
                case override:
                  // on abandonne l'entrée traitée et on passe à l'entrée suivante
                  continue nextEntry;
                case isOverriden:
                case isIndependent:
                  // si l'entrée mise à jour n'a pas d'incidence sur l'entrée courante, on recommence la recherche
                  continue;
              }
            }else{
              // si un autre client a modifié l'item, et que cette modification n'est pas compatible avec la précédente,
              // soit il ecrase et on ne peut donc pas traiter celle-ci (comme avant)
              // soit il supprime et on peut dans ce cas traiter l'entrée précédente (donc celle-ci)
              switch(vNextEvtType.getOverrideRuleWithOlder(fLastUpdtType)){
                // If another client's later entry overrides this one, its type is reported now and
                // the entry is excluded. Any other rule that is not isIndependent, such as
                // isOverriden, also reaches the exclusion.
                case override:
                  fLastUpdtType = vNextEvtType;
                  // l'entrée trouvée sera exclue en suivant
                  break;
                case isIndependent: // un autre client a modifié l'item mais l'évènement n'a pas d'incidence sur les autres
                  continue;
              }
            }
            // On memorise qu'il faudra exclure cette entree
            if(fNextEntryToExclude == -1){
              fNextEntryToExclude = vOffsetStackEntryIdx + vEntryIdxTemp;
            }else{
              if(fEntriesToExclude == null){
                fEntriesToExclude = new HIntArrayList();
              }
              fEntriesToExclude.insertDistinctInOrder(vOffsetStackEntryIdx + vEntryIdxTemp);
            }
          }
        }
        // Exclusion indices found by the scan are relative to the stack the current entry was read
        // from, so the deferred shift runs only after the scan. For example, if sStackSize were
        // 100, a duplicate at index 3 of the next stack is stored as 103 and becomes 3 once the
        // iterator has moved into that stack.
        if(vShiftExclusions){ // Remonte vShiftExclusions car il peut avoir été mis à true depuis le dernier traitement
          xShiftExclusions();
        }
        return true;
      }
    }

    protected void xShiftExclusions(){
      if(fNextEntryToExclude != -1){
        fNextEntryToExclude -= WspHistory.sStackSize;
        if(fEntriesToExclude != null){
          for(int i = 0; i < fEntriesToExclude.size(); ++i){
            fEntriesToExclude.setInt(i, fEntriesToExclude.getInt(i) - WspHistory.sStackSize);
          }
        }
      }
    }

    protected void xInit(long pIdClientToExclude, int pMaxEntries) throws OutOfWatchException{
      fWspHisto = xGetWspHisto();
      // A lost workspace, already reported, has no history: the iterator stays empty, as no entry
      // is left to treat.
      if(fWspHisto == null) return;
      WspHistory.StackMarker vMarker = xGetStackMarker(fWspHisto);
      fCurrentStack = fWspHisto.getStackEntries(vMarker);
      fCurrentEntryIdx = vMarker.fEntryIdx;
      fEntriesToTreat = pMaxEntries;
      fIdClientToExclude = pIdClientToExclude;
    }
  }

  protected WspHistory xGetWspHisto() throws OutOfWatchException{
    HWorkspaceFs vWsp = null;
    try{
      vWsp = (HWorkspaceFs)fRepos.getWsp(fCdWsp, false);
    }catch(Exception e){
      LogMgr.publishException(e);
    }
    if(vWsp != null) return vWsp.fWspHistory;
    // The loss of the workspace is reported once, by dropping the marker. After that, calls return
    // null and find no updates.
    if(fStackMarker != null){
      fStackMarker = null;
      throw OUTOFWATCH_WSPLOST;
    }
    return null;
  }

  protected WspHistory.StackMarker xGetStackMarker(WspHistory pHisto) throws OutOfWatchException{
    // The marker is created lazily, starting at the history position of the first call.
    if(fStackMarker == null && pHisto != null){
      fStackMarker = pHisto.createStackMarker();
    }
    assert(pHisto != null || fStackMarker == null);
    return fStackMarker;
  }

}
