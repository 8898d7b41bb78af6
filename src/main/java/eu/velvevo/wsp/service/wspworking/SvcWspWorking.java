package eu.velvevo.wsp.service.wspworking;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.websocket.IExecFrameWebSocket;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.execframe.websocket.IWsSessionListener;
import eu.velvevo.core.execframe.websocket.ScEndPoint;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.liaise.SvcLiaise;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.WspUri;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.CloseReason;

/**
 * Service signalant le travail en cours dans un WSP pour un groupe d'utilisateurs.
 * <p>
 * Il s'agit simplement de partagez l'état de travail ou lecture des fichiers entre différentes sessions (cad un onglet) d'un même utilisateur ou entre
 * différents utilisateurs.
 * </p>
 * <p>
 * Une session peut se déclarer en lecture ou en écriture sur plusieurs fichiers et ensuite être notifier des actions d'autres sessions lorsqu'elles
 * viennent lire ou écrire sur ces mêmes fichiers.
 * </p>
 * <p>
 * Par fichier, plusieurs sessions peuvent se déclarer en lecture. Par contre, si une session se déclare en écriture sur un fichier, plus
 * aucune autre session ne peut se déclarer en écriture sur ce même fichier. Par fichier, il y a donc une seule session qui peut se déclarer
 * en écriture.
 * </p>
 */
public class SvcWspWorking extends SvcWspBase implements IWsSessionListener, IWsJsonMsgHandler, IWspDefListener {

  public static final String MSG_type            = "type";
  public static final String MSG_account         = "account";
  public static final String MSG_uris            = "uris";
  public static final String MSG_uri             = "uri";
  public static final String MSG_state           = "state";
  public static final String MSG_states          = "states";

  public static final String TYPE_init           = "init";
  public static final String TYPE_state          = "state";
  public static final String TYPE_states         = "states";

  protected String                fWsExecFrameCd;

  protected List<String>          fAddWspCommunityToLiaiseSvc;

  protected enum EState {
    /**
     * State pour un lecteur
     */
    l(1),
    /**
     * State pour un lecteur
     */
    r(2),
    /**
     * State pour un écrivain
     */
    w(3);

    public final byte st;

    private EState(int pState) {
      st = (byte)pState;
    }

    /**
     * Maps the stored byte back to its letter. Any other value, including 0 for no state, gives an
     * empty string.
     */
    public static String asString(byte pSt) {
      switch (pSt) {
        case 1:
          return "l";
        case 2:
          return "r";
        case 3:
          return "w";
      }
      return "";
    }

    /**
     * Null or empty input means no state and returns null; any other unknown letter throws.
     */
    static public EState get(String pSt) {
      if (pSt == null || pSt.length() == 0) {
        return null;
      } else if (pSt.equals(EState.r.toString())) {
        return EState.r;
      } else if (pSt.equals(EState.w.toString())) {
        return EState.w;
      } else if (pSt.equals(EState.l.toString())) {
        return EState.l;
      }
      throw new ScException("State unknown: " + pSt);
    }
  }

  /**
   * Map des différentes sessions ailleurs concernant une URI d'un WSP d'une sessions .
   * <p>
   * <code>&lt;cdWsp, &lt;srcUri, states*&gt;&gt;</code>
   * </p>
   * Lorsqu'aucune stats, l'entrée est supprimée de la Map.
   */
  protected Map<String, Map<String, UriStates>> fUriStates = new HashMap<>();

  /**
   * Etat pour une URI, un WSP donné, sur une session donnée.
   */
  protected static class UriStates {
    /**
     * UriStates nodes form a singly linked chain per (workspace, URI); the map holds the head and
     * next links the rest.
     */
    public ScEndPoint         endPoint;
    private byte              fState;
    private boolean           fUriById;
    public UriStates          next;

    protected UriStates(EState pState, boolean pUriById) {
      this.fState = pState.st;
      this.fUriById = pUriById;
    }

    public byte getState() {
      return fState;
    }

    /**
     * Indique si le endPoint utilisé pour signaler l'état se fait via l'ID (vrai) ou via le chemin (faux).
     */
    public boolean isUriById() {
      return fUriById;
    }

  }

  /**
   * Pour une session donnée, les wsp.uri pour lequelle elle a défini un état.
   */
  protected static class UriUsed {
    public String             wspCd;
    public String             srcUri;
    public UriUsed            next;

    public UriUsed(String pWspCd, String pSrcUri) {
      this.wspCd = pWspCd;
      this.srcUri = pSrcUri;
    }
  }

  protected static class InitUriDatas implements IJsonisable {
    public String      wspRef;
    public boolean     isWspId;
    public IHWorkspace wsp;
    public ISrcNode    srcNode;
    public EState      state;
    public boolean     allowed;
    public boolean     inConflict;
    public long        srcDt;
    public String      srcStamp;
    public UriStates   otherStates;
    public ScEndPoint  exclude;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.startObject();
      pJson.key(SrcFeatureFields.DATAKEY_LASTMODIF).valNumber(this.srcDt);
      if (this.srcStamp != null) {
        pJson.key(SrcFeatureFields.DATAKEY_CONTENTSTAMP).valString(this.srcStamp);
      }
      if (!this.allowed) {
        pJson.key("reject").valString("perm");
      } else if (this.inConflict) {
        pJson.key("reject").valString("conflict");
      }
      if (this.otherStates != null) {
        pJson.key("states").startArray();
        for (UriStates vSt = this.otherStates; vSt != null; vSt = vSt.next) {
          if (this.exclude != vSt.endPoint) {
            pJson.startObject();
            pJson.key(IUser.PROP_account).valString(vSt.endPoint.getAccount());
            pJson.key("clId").valString(vSt.endPoint.getClId());
            String vLabel = vSt.endPoint.getClLabel();
            if (vLabel != null) {
              pJson.key("clLabel").valString(vLabel);
            }
            pJson.key("state").valString(EState.asString(vSt.getState()));
            pJson.endObject();
          }

        }
        pJson.endArray();
      }
      pJson.endObject();
    }

  }

  public List<ScEndPoint> getWspClients(String pWspCd, String pSrcUri) {
    // fUriStates becomes null after stopSvc; every entry point checks for this before locking on
    // it.
    if (this.fUriStates == null) {
      return Collections.emptyList();
    }
    List<ScEndPoint> vResult = new ArrayList<>();
    synchronized (this.fUriStates) {
      Map<String, UriStates> vUriStates = this.fUriStates.get(pWspCd);
      if (vUriStates != null) {
        for (UriStates vUriState = vUriStates.get(pSrcUri); vUriState != null; vUriState = vUriState.next) {
          vResult.add(vUriState.endPoint);
        }
      }
    }
    return vResult;
  }

  public ScEndPoint getWspClient(String pWspCd, String pSrcUri, String pClId) {
    if (this.fUriStates == null) {
      return null;
    }
    synchronized (this.fUriStates) {
      Map<String, UriStates> vUriStates = this.fUriStates.get(pWspCd);
      if (vUriStates == null) {
        return null;
      }
      for (UriStates vUriState = vUriStates.get(pSrcUri); vUriState != null; vUriState = vUriState.next) {
        if (vUriState.endPoint.getClId().equals(pClId)) {
          return vUriState.endPoint;
        }
      }
    }
    return null;
  }

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    IExecFrameWebSocket vWsExecFrame = (IExecFrameWebSocket)getUniverse().getExecFrame(this.fWsExecFrameCd);
    vWsExecFrame.addSessionListener(this);
    vWsExecFrame.setJsonMsgHandler(getSvcCode(), this);

    if (this.fAddWspCommunityToLiaiseSvc != null) {
      WspCommunity vWspComm = new WspCommunity(this);
      for (String vSvcLiaise : this.fAddWspCommunityToLiaiseSvc) {
        SvcLiaise vSvc = (SvcLiaise)getUniverse().getService(vSvcLiaise);
        vSvc.addCommunity("wsp", vWspComm);
      }
    }
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // The listener is registered with order 99 so it receives workspace deletion events.
    getRepository(null).getWspProvider().addWspDefListener(this, 99);
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.stopSvc(pNextSteps);
    // Nulling the map turns later messages, session closes and workspace events into no-ops.
    this.fUriStates = null;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  @Override
  public void onJsonMsg(Map<String, Object> pMsg, ScEndPoint pEndPoint, IUser pUser) {
    if (this.fUriStates == null) {
      return;
    }
    String vType = (String)pMsg.get(MSG_type);
    // A message without a type fails here with a NullPointerException; unknown types are ignored.
    if (vType.equals(TYPE_init)) {
      onInitMsg(pMsg, pEndPoint);

    } else if (vType.equals(TYPE_state)) {
      onStateMsg(pMsg, pEndPoint);

    } else if (vType.equals(TYPE_states)) {
      onStatesMsg(pMsg, pEndPoint);
    }
  }

  /**
   * Pour que cette session indique que l'on va consulter un ensemble de fichier.
   * <p>
   * Les fichiers demandés en écriture alors qu'une autre session y est déjà en écriture ne sont pas retenus pour cette session.
   * </p>
   * @param pMsg
   * @param pEndPoint
   */
  protected void onInitMsg(Map<String, Object> pMsg, ScEndPoint pEndPoint) {
    IRepository vRepos = getRepository(null);
    Map<String, Object> vMsgResp = newMsg(TYPE_init);
    @SuppressWarnings("unchecked")
    Map<String, String> vUris = (Map<String, String>)pMsg.get(MSG_uris);
    if (vUris != null) {
      Map<String, InitUriDatas> vUriResp = new HashMap<>();
      vMsgResp.put(MSG_uris, vUriResp);

      List<InitUriDatas> vDatas = new ArrayList<>(vUris.size());
      for (Map.Entry<String, String> vEntry : vUris.entrySet()) {
        InitUriDatas vData = new InitUriDatas();
        vDatas.add(vData);
        vData.wspRef = vEntry.getKey();
        vData.wsp = vRepos.getWsp(WspUri.extractWspCdFromWspRefUri(vEntry.getKey()), true);
        if (vData.wsp != null) {
          String vSrcRef = WspUri.extractRefUriFromWspRefUri(vEntry.getKey());
          vData.isWspId = SrcFeatureIds.isSrcId(vSrcRef);
          vData.srcNode = SrcFeatureIds.findNodeByRefUri(vData.wsp.findNodeByUri(""), vSrcRef);
          vData.state = EState.get(vEntry.getValue());
          vData.allowed = hasPerm(vData.wsp, vData.srcNode, vData.state);
          vData.srcDt = vData.srcNode.getLastModif();
          vData.srcStamp = (String)SrcFeatureFields.getField(vData.srcNode, SrcFeatureFields.DATAKEY_CONTENTSTAMP);
        } else {
          // -1 marks a workspace that could not be found, so the client receives a
          // last-modification value that no real node gives.
          vData.srcDt = -1;
        }
      }

      UriUsed vFirst = null;
      Map<String, Object> vMsgForOthers = null;
      synchronized (this.fUriStates) {
        // Retire les ressource traité par le endPoint
        clearEndPoint(pEndPoint);

        for (InitUriDatas vData : vDatas) {
          // Entries whose workspace could not be resolved keep wsp null and state may be null, so
          // they fall into the reject branch below and are answered without being registered.
          Map<String, UriStates> vWspStates = vData.wsp != null ? this.fUriStates.get(vData.wsp.hGetCodeWorkspace()) : null;
          UriStates vFirstState = vWspStates != null ? vWspStates.get(vData.srcNode.getSrcUri()) : null;
          vData.otherStates = vFirstState;
          // Conflict is checked only for an allowed w request: several readers may share a URI,
          // but only one writer is permitted.
          if (vFirstState != null && (vData.state == EState.w && vData.allowed)) {
            for (UriStates vOtherState = vFirstState; vOtherState != null; vOtherState = vOtherState.next) {
              if (vOtherState.getState() == EState.w.st) {
                vData.inConflict = true;
                break;
              }
            }
          }
          // Rejected entries (no state requested, write conflict or missing permission) are still
          // returned with the other sessions' states, but only when getStates is allowed;
          // otherwise the entry is left out of the reply entirely.
          if (vData.state == null || vData.inConflict || !vData.allowed) {
            // else on ne retient pas cette ressource pour le client
            if (vData.wsp != null && !vData.wsp.hasPermission(SvcWspWorking_Perms.getStates, vData.srcNode)) {
              continue;
            }
            vUriResp.put(vData.wspRef, vData);
            continue;
          }

          // Propage la réservation de la ressource
          vData.exclude = pEndPoint;
          vUriResp.put(vData.wspRef, vData);
          // Only r and w reservations are pushed to other endpoints; an l state is recorded
          // silently.
          if (vData.state != EState.l) {
            if (vMsgForOthers == null) {
              vMsgForOthers = newMsg(TYPE_state);
              vMsgForOthers.put(MSG_account, pEndPoint.getAccount());
              vMsgForOthers.put("clId", pEndPoint.getClId());
              String vLabel = pEndPoint.getClLabel();
              if (vLabel != null) {
                vMsgForOthers.put("clLabel", vLabel);
              }
            }
            // Traitement des messages aux autres ends
            String vMsgStr = null;
            String vMsgStrById = null;
            for (UriStates vOther = vFirstState; vOther != null; vOther = vOther.next) {
              try {
                if (vOther.isUriById()) {
                  if (vMsgStrById == null) {
                    vMsgForOthers.put(MSG_uri, vData.isWspId ? vData.wspRef : WspUri.buildWspRefUri(vData.wsp.hGetCodeWorkspace(), SrcFeatureIds.getSrcId(vData.srcNode)));
                    vMsgForOthers.put(MSG_state, vData.state.toString());
                    vMsgStrById = JsonSerializer.stringify(vMsgForOthers);
                  }
                  vOther.endPoint.getWsSession().getAsyncRemote().sendText(vMsgStrById);
                } else {
                  if (vMsgStr == null) {
                    vMsgForOthers.put(MSG_uri, vData.isWspId ? WspUri.buildWspRefUri(vData.wsp.hGetCodeWorkspace(), vData.srcNode.getSrcUri()) : vData.wspRef);
                    vMsgForOthers.put(MSG_state, vData.state.toString());
                    vMsgStr = JsonSerializer.stringify(vMsgForOthers);
                  }
                  vOther.endPoint.getWsSession().getAsyncRemote().sendText(vMsgStr);
                }
              } catch (Exception e) {
                // exception tracée, la websocket est morte, un onWsSessionClosed arrive
                LogMgr.publishException(e);
              }
            }
          }

          // nouvel état
          UriStates vNewState = new UriStates(vData.state, vData.isWspId);
          vNewState.endPoint = pEndPoint;
          if (vFirstState == null) {
            if (vWspStates == null) {
              vWspStates = new HashMap<>();
              this.fUriStates.put(vData.wsp.hGetCodeWorkspace(), vWspStates);
            }
            vWspStates.put(vData.srcNode.getSrcUri(), vNewState);
          } else {
            // The new entry is inserted right after the head, so the map value (the head) stays
            // unchanged and no map write is needed.
            vNewState.next = vFirstState.next;
            vFirstState.next = vNewState;
          }
          UriUsed vNext = vFirst;
          vFirst = new UriUsed(vData.wsp.hGetCodeWorkspace(), vData.srcNode.getSrcUri());
          vFirst.next = vNext;
        }
        // Met à jour la liste des ressources utilisés par la session.
        pEndPoint.putOrRemoveProperty(this.fCode, vFirst);
        // Envoie au client le message
        pEndPoint.getWsSession().getAsyncRemote().sendText(JsonSerializer.stringify(vMsgResp));
        // Clearing vMsgResp marks the reply as already sent inside the lock, so the fallback send
        // below only runs when the message carried no uris.
        vMsgResp = null;

      }
    }

    if (vMsgResp != null) {
      pEndPoint.getWsSession().getAsyncRemote().sendText(JsonSerializer.stringify(vMsgResp));
    }
  }

  /**
   * Indique que l'état d'une ressource par la session a changé.
   * <p>
   * On met à jour les 'state', et on signale aux autres sessions que l'état a changé.<br/>
   * Une demande en écriture est ignorée si une session est déjà en écriture sur cette ressource.
   * </p>
   * @param pMsg
   * @param pEndPoint
   */
  protected void onStateMsg(Map<String, Object> pMsg, ScEndPoint pEndPoint) {
    IRepository vRepos = getRepository(null);
    String vWspRef = (String)pMsg.get(MSG_uri);
    IHWorkspace vWsp = vRepos.getWsp(WspUri.extractWspCdFromWspRefUri(vWspRef), true);
    if (vWsp != null) {
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), WspUri.extractRefUriFromWspRefUri(vWspRef));
      EState vSt = EState.get((String)pMsg.get(MSG_state));
      boolean vAllowed = hasPerm(vWsp, vNode, vSt);
      synchronized (this.fUriStates) {
        setState(vWsp, vWspRef, vNode, vSt, vAllowed, pEndPoint);
      }
    }
  }

  protected void setState(IHWorkspace pWsp, String pWspRef, ISrcNode pNode, EState pSt, boolean pAllowed, ScEndPoint pEndPoint) {
    // Callers must hold the fUriStates monitor, because this method both reads and relinks the
    // shared chains.
    assert Thread.holdsLock(this.fUriStates);
    String vSrcUri = pNode.getSrcUri();
    boolean vUriById =  SrcFeatureIds.isSrcId(WspUri.extractRefUriFromWspRefUri(pWspRef));
    Map<String, UriStates> vWspStates = this.fUriStates.get(pWsp.hGetCodeWorkspace());
    UriStates vFirstState = vWspStates != null ? vWspStates.get(vSrcUri) : null;
    // A request for w is silently dropped while any entry on this URI is already w, including one
    // held by this same endpoint. No reply is sent, so the client only learns of it through a
    // later states request.
    if (vFirstState != null && pSt == EState.w) {
      // S'il y a déjà un état en w sur cette ressource, on ne prend pas en compte
      for (UriStates vOtherState = vFirstState; vOtherState != null; vOtherState = vOtherState.next) {
        if (vOtherState.fState == EState.w.st) {
          // Il y a un conflict potentiel
          return;
        }
      }
    }
    UriStates vCurrentState = null;
    // si le endPoint observé a un state sur cette ressources
    if (vFirstState != null) {
      // When the endpoint already holds a state, a refused permission turns the request into a
      // removal (pSt null), so a session that loses its right drops its existing state instead of
      // keeping it. Without a state, a refused one is not registered (below).
      for (UriStates vState = vFirstState; vState != null; vState = vState.next) {
        if (vState.endPoint == pEndPoint) {
          vCurrentState = vState;
          if (!pAllowed) {
            LogMgr.publishTrace(this.fCode+": Attempt to change a prohibited state '"+pSt+"' for '"+pWspRef+"'.", ILogMsg.LogType.Warning);
            pSt = null;
          }
          if (pSt != null) {
            if (vCurrentState.fState == pSt.st) {
              // L'état est déjà le bon
              return;
            }
          }
          break;
        }
      }
    }

    // Met à jour les states et la liste des stats utilisés par la session concernée
    byte vOldState = 0;
    if (vCurrentState == null) {
      // Le endPoint observé n'a pas d'état sur cette problématique
      if (pSt == null || !pAllowed) {
        // Rien à faire, retour immédiat
        return;
      }
      // Nouvel état
      vCurrentState = new UriStates(pSt, vUriById);
      vCurrentState.endPoint = pEndPoint;
      if (vFirstState == null) {
        if (vWspStates == null) {
          vWspStates = new HashMap<>();
          this.fUriStates.put(pWsp.hGetCodeWorkspace(), vWspStates);
        }
        vWspStates.put(pNode.getSrcUri(), vCurrentState);
      } else {
        vCurrentState.next = vFirstState.next;
        vFirstState.next = vCurrentState;
      }
      // Met à jour des uri utilisées par la session
      UriUsed vUriUsed = (UriUsed)pEndPoint.getProperty(this.fCode);
      if (vUriUsed == null) {
        pEndPoint.putProperty(this.fCode, new UriUsed(pWsp.hGetCodeWorkspace(), pNode.getSrcUri()));
      } else {
        UriUsed vNew = new UriUsed(pWsp.hGetCodeWorkspace(), pNode.getSrcUri());
        vNew.next = vUriUsed.next;
        vUriUsed.next = vNew;
      }

    } else {
      if (pSt == null) {
        // Suppression de l'état
        vOldState = vCurrentState.getState();
        // Retire l'état de la problématique
        if (vCurrentState != vFirstState) {
          UriStates vPrev = vFirstState;
          for (UriStates vOther = vPrev.next; vOther != null; vOther = vOther.next) {
            if (vOther == vCurrentState) {
              vPrev.next = vCurrentState.next;
              break;
            }
            vPrev = vOther;
          }
        } else if (vCurrentState.next == null) {
          vWspStates.remove(vSrcUri);
          if (vWspStates.isEmpty()) {
            this.fUriStates.remove(pWsp.hGetCodeWorkspace());
          }
        } else {
          vWspStates.put(vSrcUri, vCurrentState.next);
        }
        // Retrait de la problématique des ressource utilisées par le endPoint
        UriUsed vUriUsed = (UriUsed)pEndPoint.getProperty(this.fCode);
        UriUsed vPrevious = null;
        // Every matching UriUsed node is unlinked, not only the first, so duplicates for the same
        // pair are removed as well.
        while (vUriUsed != null) {
          if (vUriUsed.wspCd.equals(pWsp.hGetCodeWorkspace()) && vUriUsed.srcUri.equals(pNode.getSrcUri())) {
            vUriUsed = vUriUsed.next;
            if (vPrevious == null) {
              pEndPoint.putOrRemoveProperty(this.fCode, vUriUsed);
            } else {
              vPrevious.next = vUriUsed;
            }
          } else {
            vPrevious = vUriUsed;
            vUriUsed = vUriUsed.next;
          }
        }

      } else {
        // Mise à jour de l'état existant
        vOldState = vCurrentState.getState();
        vCurrentState.fState = pSt.st;
      }
    }

    // S'il y a changement, prévient les autres endPoint qu'il y a un nouvel état
    if (vOldState == EState.l.st) {
      // Si on passe de null à l, il n'y a pas de changement.
      vOldState = 0;
    }
    // Example: r (2) to w (3) notifies; l (1) to removal gives 0 against 0 and stays silent; w (3)
    // to removal notifies with an empty state.
    if (vOldState != (pSt != null && pSt != EState.l ? pSt.st : 0)) {
      String vMsg = null;
      String vMsgById = null;
      // The walk starts from vFirstState as read before the update. When the head entry was just
      // removed, that old head still links to the rest of the chain, so the remaining endpoints
      // are still reached; the sender itself is skipped.
      for (UriStates vState = vFirstState; vState != null; vState = vState.next) {
        if (vState.endPoint != pEndPoint) {
          try {
            // Each receiver is sent the URI in the form it used to register: by ID or by path.
            // Each form is serialised at most once per change.
            if (vState.isUriById()) {
              if (vMsgById == null) {
                vMsgById = createMsgState(vUriById ? pWspRef : WspUri.buildWspRefUri(pWsp.hGetCodeWorkspace(), SrcFeatureIds.getSrcId(pNode)), pSt, pEndPoint);
              }
              vState.endPoint.getWsSession().getAsyncRemote().sendText(vMsgById);
            } else {
              // Construction du message si cela n'est déjà fait
              if (vMsg == null) {
                vMsg = createMsgState(vUriById ? WspUri.buildWspRefUri(pWsp.hGetCodeWorkspace(), pNode.getSrcUri()) : pWspRef, pSt, pEndPoint);
              }
              vState.endPoint.getWsSession().getAsyncRemote().sendText(vMsg);
            }
          } catch (Exception e) {
            // exception tracée, la websocket est morte, un onWsSessionClosed arrive
            LogMgr.publishException(e);
          }
        }
      }
    }
  }

  protected String createMsgState(String pWspRef, EState pSt, ScEndPoint pEndPoint) {
    JsonSerializer vJson = new JsonSerializer(new StringBuilder(96));
    vJson.startObject();
    vJson.key("svc").valString(this.fCode);
    vJson.key("type").valString("state");
    vJson.key("uri").valString(pWspRef);
    // A null or l state goes out as an empty string, which receivers treat as no reservation.
    vJson.key("state").valString(pSt != null && pSt != EState.l ? pSt.toString() : "");
    vJson.key("account").valString(pEndPoint.getAccount());
    vJson.key("clId").valString(pEndPoint.getClId());
    String vLabel = pEndPoint.getClLabel();
    if (vLabel != null) {
      vJson.key("clLabel").valString(vLabel);
    }

    vJson.endObject();
    return vJson.getAppendable().toString();
  }

  /**
   * Envoie de la liste des states sur un fichier
   * @param pMsg
   * @param pEndPoint
   */
  protected void onStatesMsg(Map<String, Object> pMsg, ScEndPoint pEndPoint) {
    IRepository vRepos = getRepository(null);
    String vWspRef = (String)pMsg.get(MSG_uri);
    String vSrcRef = WspUri.extractRefUriFromWspRefUri(vWspRef);
    IHWorkspace vWsp = vRepos.getWsp(WspUri.extractWspCdFromWspRefUri(vWspRef), true);
    JsonSerializer vResp = new JsonSerializer();
    vResp.startObject();
    vResp.key("svc").valString(this.fCode);
    vResp.key(MSG_type).valString(TYPE_states);
    vResp.key("reqId").val(pMsg.get("reqId"));
    vResp.key(MSG_uri).valString(vWspRef);
    if (vWsp != null) {
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vSrcRef);
      if (vNode != null && vWsp.hasPermission(SvcWspWorking_Perms.getStates, vNode)) {
        vResp.key(SrcFeatureFields.DATAKEY_LASTMODIF).valNumber(vNode.getLastModif());
        String vSrcStamp = (String)SrcFeatureFields.getField(vNode, SrcFeatureFields.DATAKEY_CONTENTSTAMP);
        if (vSrcStamp != null) {
          vResp.key(SrcFeatureFields.DATAKEY_CONTENTSTAMP).valString(vSrcStamp);
        }
        EState vSetSt = EState.get((String)pMsg.get(MSG_state));
        // The optional state in a states request is applied before the list is built, so the reply
        // already reflects this endpoint's new state. It is left out of the list because its own
        // entry is skipped.
        boolean vSetAllowed = vSetSt != null ? hasPerm(vWsp, vNode, vSetSt) : false;
        vResp.key(MSG_states).startArray();
        synchronized (this.fUriStates) {
          if (vSetSt != null) {
            setState(vWsp, vWspRef, vNode, vSetSt, vSetAllowed, pEndPoint);
          }
          Map<String, UriStates> vWspStates = this.fUriStates.get(vWsp.hGetCodeWorkspace());
          for (UriStates vState = vWspStates != null ? vWspStates.get(vNode.getSrcUri()) : null; vState != null; vState = vState.next) {
            if (vState.endPoint != pEndPoint) {
              vResp.startObject();
              vResp.key(MSG_state).valString(EState.asString(vState.getState()));
              vResp.key(IUser.PROP_account).valString(vState.endPoint.getAccount());
              vResp.key("clId").valString(vState.endPoint.getClId());
              String vLabel = vState.endPoint.getClLabel();
              if (vLabel != null) {
                vResp.key("clLabel").valString(vLabel);
              }
              vResp.endObject();
            }
          }
          vResp.endArray();
          vResp.endObject();
          pEndPoint.getWsSession().getAsyncRemote().sendText(vResp.getAppendable().toString());
          // Nulling vResp stops the fallback below from sending a second reply. That fallback only
          // closes the object for an unknown workspace, an unknown node or a missing getStates
          // permission.
          vResp = null;
        }
      }
    }
    if (vResp != null) {
      vResp.endObject();
      pEndPoint.getWsSession().getAsyncRemote().sendText(vResp.getAppendable().toString());
    }
  }

  /**
   * Réalise un contrôle overridable de permission d'un state.
   * <ul>
   * <li><code>l</code> et <code>r</code> sont testés avec {@link SvcWspWorking_Perms#setState_reading}</li>
   * <li><code>w</code>est testé avec {@link SvcWspWorking_Perms#setState_writing}</li>
   * <li>sans état, c'est toujours autorisé.</li>
   * </ul>
   * @param pWsp
   * @param pNode
   * @param pSt
   * @return
   */
  protected boolean hasPerm(IHWorkspace pWsp, ISrcNode pNode, EState pSt) {
    // A null state is always allowed, so requests to clear a state never need a permission.
    boolean vAllowed = true;
    if (pSt == EState.r || pSt == EState.l) {
      vAllowed = pWsp.hasPermission(SvcWspWorking_Perms.setState_reading, pNode);
    } else if (pSt == EState.w) {
      vAllowed = pWsp.hasPermission(SvcWspWorking_Perms.setState_writing, pNode);
    }
    return vAllowed;
  }

  @Override
  public void onWsSessionOpened(ScEndPoint pEndPoint) {
    // On ne fait rien
  }

  @Override
  public void onWsSessionClosed(ScEndPoint pEndPoint, CloseReason pCloseReason) {
    if (this.fUriStates == null) {
      return;
    }
    synchronized (this.fUriStates) {
      clearEndPoint(pEndPoint);
    }
  }

  protected void clearEndPoint(ScEndPoint pEndPoint) {
    // Caller must hold the fUriStates monitor. Only the first entry of this endpoint on each used
    // URI is removed.
    assert Thread.holdsLock(this.fUriStates);

    // parcourus les UriUsed pour effacer les states du endPoint
    for (UriUsed vUriUsed = (UriUsed)pEndPoint.getProperty(this.fCode); vUriUsed != null; vUriUsed = vUriUsed.next) {
      Map<String, UriStates> vWspStates = this.fUriStates.get(vUriUsed.wspCd);
      if (vWspStates != null) {
        UriStates vUriState = vWspStates.get(vUriUsed.srcUri);
        UriStates vPrevious = null;
        byte vOldState = 0;
        while (vUriState != null) {
          if (vUriState.endPoint == pEndPoint) {
            vOldState = vUriState.getState();
            if (vPrevious == null) {
              if (vUriState.next == null) {
                vWspStates.remove(vUriUsed.srcUri);
                if (vWspStates.isEmpty()) {
                  this.fUriStates.remove(vUriUsed.wspCd);
                }
              } else {
                vWspStates.put(vUriUsed.srcUri, vUriState.next);
              }
            } else {
              vPrevious.next = vUriState.next;
            }
            break;
          }
          vPrevious = vUriState;
          vUriState = vUriState.next;
        }
        // As in setState, losing an l state is not announced; losing an r or w state is.
        if (vOldState != 0 && vOldState != EState.l.st) {
          // Signale la disparition de l'état aux autres ends.
          vUriState = vWspStates.get(vUriUsed.srcUri);
          String vMsgForOthers = null;
          String vMsgForOthersById = null;
          while (vUriState != null) {
            assert vUriState.endPoint != pEndPoint;
            try {
              if (vUriState.isUriById()) {
                if (vMsgForOthersById == null) {
                  // An empty srcUri is the workspace root. It is sent as the bare workspace code
                  // rather than being resolved back to a node ID.
                  if (vUriUsed.srcUri.equals("")) {
                    vMsgForOthersById = createMsgState(vUriUsed.wspCd, null, pEndPoint);
                  } else {
                    IHWorkspace vWsp = getRepository(null).getWsp(vUriUsed.wspCd, true);
                    ISrcNode vNode = vWsp.findNodeByUri(vUriUsed.srcUri);
                    vMsgForOthersById = createMsgState(WspUri.buildWspRefUri(vUriUsed.wspCd, SrcFeatureIds.getRefUri(vNode)), null, pEndPoint);
                  }
                }
                vUriState.endPoint.getWsSession().getAsyncRemote().sendText(vMsgForOthersById);
              } else {
                if (vMsgForOthers == null) {
                  vMsgForOthers = createMsgState(WspUri.buildWspRefUri(vUriUsed.wspCd, vUriUsed.srcUri), null, pEndPoint);
                }
                vUriState.endPoint.getWsSession().getAsyncRemote().sendText(vMsgForOthers);
              }
            } catch (Exception e) {
              // exception tracée, la websocket est morte, un onWsSessionClosed arrive
              LogMgr.publishException(e);
            }
            vUriState = vUriState.next;
          }
        }
      }
    }
  }

  @Override
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
    if (this.fUriStates == null) {
      return;
    }
    // Deleting a workspace drops all its state chains and purges its pairs from every affected
    // endpoint's UriUsed list. The other endpoints are not notified.
    if (pEvent.getEventType() == WspDefEvent.TYPE_DELETED) {
      synchronized (this.fUriStates) {
        String vWspCd = pEvent.getWspDefinition().getWspCode();
        Map<String, UriStates> vWspStates = this.fUriStates.remove(vWspCd);
        if (vWspStates != null) {
          for (Map.Entry<String, UriStates> vEntry : vWspStates.entrySet()) {
            for (UriStates vUriSt = vEntry.getValue(); vUriSt != null; vUriSt = vUriSt.next) {
              // retire les stat uris du endpoint
              UriUsed vPrevious = null;
              UriUsed vUriUsed = (UriUsed)vUriSt.endPoint.getProperty(this.fCode);
              while (vUriUsed != null) {
                if (vUriUsed.wspCd.equals(vWspCd)) {
                  vUriUsed = vUriUsed.next;
                  if (vPrevious == null) {
                    vUriSt.endPoint.putOrRemoveProperty(this.fCode, vUriUsed);
                  } else {
                    vPrevious.next = vUriUsed;
                  }
                } else {
                  vPrevious = vUriUsed;
                  vUriUsed = vUriUsed.next;
                }
              }
            }
          }
        }
      }
    }
  }

  protected Map<String, Object> newMsg(String pType) {
    Map<String, Object> vM = new HashMap<>();
    vM.put("svc", this.fCode);
    vM.put(MSG_type, pType);
    return vM;
  }

  public void setWsExecFrameCd(String pWsExecFrameCd) {
    this.fWsExecFrameCd = pWsExecFrameCd;
  }

  public void addSvcCommunity(String pSvcLiaise) {
    if (this.fAddWspCommunityToLiaiseSvc == null) {
      this.fAddWspCommunityToLiaiseSvc = new ArrayList<>();
    }
    this.fAddWspCommunityToLiaiseSvc.add(pSvcLiaise);
  }
}
