/*
 * Activates a workspace that shares its workspace type with a master handler fetched from the
 * repository. During activation the master is looked up with a callback that looks for newer local
 * minor versions of the type and its options. The handler then blocks until the master finishes
 * loading and builds the slave workspace from the master's workspace and its own cache and
 * private-data folders. It then clones services from the master and the type, and saves the type
 * if the check changed it. A migration found during the check keeps the original type and sets
 * fNeedMigration.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.res.IRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WspHandlerSlave extends WspHandler {

  protected WspHandlerMaster fWspMaster;

  public WspHandlerSlave(HRepositoryFs2 pRepos, IWspDefinition pWspDef) {
    super(pRepos,pWspDef);
  }
  
  @Override
public WspTypeFull getWspType() {
    // Reading the field once means the null check and the call use the same value even if unload
    // clears it in between.
    WspHandlerMaster vMaster = fWspMaster;
    return vMaster != null ? vMaster.getWspType() : null;
  }
  
  @Override
protected void xCreateWsp() {
    fWsp = new HWspSlave(fRepos,fWspDefinition,this);
  }

  @Override
  protected void xActivateWsp() {
    // Callers must hold this handler's lock and have set the status to loading.
    assert Thread.holdsLock(this) ;
    assert fStatusWsp == IWspHandler.EWspHandlerStatus.loading ;
		try {
			// The callback can set fNeedMigration and fNeedSaveWspType, and fNeedSaveWspType is
			// read further down.
			fWspMaster = fRepos.xGetWspMaster (()->xCheckLocalAutoUpdate (fWspDefinition.getWspType ()));
			// The first status check runs without the lock. The second check, under the master's
			// monitor, makes sure a change made just before wait() is not missed. A failed status
			// there jumps back so the first switch throws, and an interrupted wait just loops
			// again.
			wait_WspMaster_load: do {
				switch (fWspMaster.getStatus()) {
					case failed: {
						throw new ScException ("Loading workspace failed.", fWspMaster.getExceptionOnLoad ());
					}
					case ok: break wait_WspMaster_load;
				}
				synchronized (fWspMaster) {
					switch (fWspMaster.getStatus()) {
						case ok : break wait_WspMaster_load;
						case failed : continue wait_WspMaster_load;
					}
					try {
						fWspMaster.wait();
					} catch (InterruptedException e1) { }
				}
			} while(true);
			// The system spaces come from the master's type, because getWspType delegates to it.
			List<WspSpaceDef> vListSpaceDefs = new ArrayList<WspSpaceDef>();
			xLoadSystemSpaces(getWspType(),vListSpaceDefs);
			// The same sub-path places this workspace under both the transform cache and the
			// private-data root.
			String vSubPath = getWspSubPath();
			((HWspSlave)fWsp).wInitSlave(
					(HWspMaster)fWspMaster.getWsp(), getContentRoot(), getFolderGeneration()
					, new File(fRepos.fTransfCache,vSubPath)
					, new File(fRepos.fPrivateData,vSubPath)
					, vListSpaceDefs);
			((HWspSlave)fWsp).cloneServicesFromMaster(fRepos.fAnchorServices);
			fWsp.cloneServicesFromWspType(fRepos.fAnchorServices, getWspType());

			// Création et initialisation des services du workspace
			fWsp.initServices();

			if(fNeedSaveWspType) {
				xSaveWspType (getWspType()); // sauvegarder la définition du workspace
			}
			xSetWspLoaded();
		} catch (Exception e) {
			// The error is recorded, the status set to failed and the error logged, but not
			// rethrown.
			fExceptionOnLoad = e;
			xSetWspUnloaded(IWspHandler.EWspHandlerStatus.failed);
			LogMgr.publishException (e, "Loading workspace '"+getCode()+"' failed.");
		}
  }

	
	/**
	 * Décharger wsp master et wsp slave
	 */
	@Override
	public synchronized int unload() {
		// Once this is cleared, getWspType returns null.
		fWspMaster = null;
		return super.unload();
	}

	/**
	 * A null type yields an empty WspTypeInst. The lookup's lower bound is the next minor version,
	 * so for a current minor of 3 the search starts at 4.
	 */
	protected IWspTypeInst xCheckLocalAutoUpdate (IWspTypeInst pWspType) {
		if (pWspType == null) return new WspTypeInst();
		try {
			// Cherche si cet Wsp est mis à jour
			IWspTypeInst vNewWspType = pWspType;
			ScVersion vCurrentVersion = pWspType.getVersion();
			ScVersion vMinVersion = new ScVersion (vCurrentVersion);
			vMinVersion.setMinorVersion (vMinVersion.getMinorVersion()+1);
			ScVersion vMaxVersion = new ScVersion (vCurrentVersion);
			vMaxVersion.setMinorVersion (-1);
			IWspTypeDef vNewWspTypeDef = fRepos.getPackMgr().findWspTypeDef(pWspType.getKey (), pWspType.getLang (), vMaxVersion, vMinVersion, false);
			if (vNewWspTypeDef != null) {
				vNewWspType = new WspTypeInst (pWspType,vNewWspTypeDef.getVersion ());
				IRes vNewRes = fRepos.getResMgr().searchLocalRes(vNewWspTypeDef.getWspTypeKeyRes(), pWspType.getLang(), vNewWspTypeDef.getVersion(), vNewWspTypeDef.getVersion());
				ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(vNewRes.getLocalFile().getCanonicalFile(), true);
				// If moving to the newer version needs a migration, the original type is returned
				// untouched.
				if (WspMigrator.isMigrationNeededFromTo (pWspType, vNewWspType, vNewWspTypeFolder)) {
					fNeedMigration = true;
					return pWspType;
				}
			}
			// The options list is edited in place. When no newer type was found, this is the list
			// of pWspType itself.
			List<IWspTypeRef> vOpts = (List<IWspTypeRef>)vNewWspType.getOptions ();
			if (vOpts != null) {
				for (int i=0; i<vOpts.size(); i++) {
					IWspTypeRef vOpt = vOpts.get (i);
					IWspTypeRef vNewOpt = xCheckLocalAutoUpdateOption(vOpt);
					// The first option that needs a migration cancels every update and returns the
					// original type.
					if (fNeedMigration) return pWspType; // on ne met aucune mise à jour
					if (vNewOpt != vOpt) vOpts.set(i, vNewOpt);
				}
			}
			// Only a non-option type whose instance was replaced is flagged for saving.
			if (!pWspType.isOption () && vNewWspType != pWspType) fNeedSaveWspType  = true; // si pas option et différent de la définition du repo : le sauver
			return vNewWspType;
		} catch (Exception e) {
			// Checked exceptions are wrapped so this method can run inside the callback passed to
			// the repository.
			throw TunneledException.wrap(e);
		}
	}

	/**
	 * Uses the same version window as the type check. It returns the option unchanged when no
	 * newer definition exists or a migration is needed, and otherwise returns the newer definition
	 * itself.
	 */
	protected IWspTypeRef xCheckLocalAutoUpdateOption (IWspTypeRef pWspOption) {
		try {
			ScVersion vCurrentVersion = pWspOption.getVersion();
			ScVersion vMinVersion = new ScVersion (vCurrentVersion);
			vMinVersion.setMinorVersion (vMinVersion.getMinorVersion()+1);
			ScVersion vMaxVersion = new ScVersion (vCurrentVersion);
			vMaxVersion.setMinorVersion (-1);
			IWspTypeDef vNewOptionDef = fRepos.getPackMgr().findWspTypeDef(pWspOption.getKey (), pWspOption.getLang (), vMaxVersion, vMinVersion, false);
			if (vNewOptionDef == null) return pWspOption;
			
			IRes vNewRes = fRepos.getResMgr().searchLocalRes(vNewOptionDef.getWspTypeKeyRes(), pWspOption.getLang(), vNewOptionDef.getVersion(), vNewOptionDef.getVersion());
			ISrcNode vNewWspTypeFolder = FsMiniFactory.newNodeFromCanonicalFile(vNewRes.getLocalFile().getCanonicalFile(), true);
			if (!WspMigrator.isMigrationNeededFromTo (pWspOption, vNewOptionDef, vNewWspTypeFolder)) {
				return vNewOptionDef;
			} else {
				fNeedMigration = true;
				return pWspOption;
			}
		} catch (Exception e) {
			throw TunneledException.wrap(e);
		}
	}
}
