/*
 * Renames user accounts through one call to the user manager's renaming adapter. Each rename
 * element adds an old-to-new account pair to a plan map while the fragment is parsed. run picks
 * the user manager from the service named by userMgrSvcCd, or from the universe, and hands it the
 * whole plan. Any exception marks the task Failed with an error message.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Permet de renommer des utilisateurs.
 */
public class RenameUsersTask extends TaskBase {
	public static final String CONFIG_USERMGR_SVCCD = "userMgrSvcCd";	
	public static final String TAG_RENAMEUSERS = "renameUsers"; //$NON-NLS-1$
	public static final String TAG_RENAME = "rename"; //$NON-NLS-1$
	public static final String ATT_OLDACCOUNT = "oldAccount"; //$NON-NLS-1$
	public static final String ATT_NEWACCOUNT = "newAccount"; //$NON-NLS-1$

	/**
	 * Filled during parsing and read in run; a repeated oldAccount keeps the last newAccount.
	 */
	protected RenamingPlan fRenamingPlan = new RenamingPlan();

	/**
	 * The plan is the map itself; getNewAccount returns null for an account that is not in it.
	 */
	public static class RenamingPlan extends HashMap<String,String> implements IUsersRenamable.IUsersRenamingPlan{
		@Override
		public String getNewAccount(String pOldAccount) {
			return get(pOldAccount);
		}
	}

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;

		return this;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == TAG_RENAME) {
			// A missing attribute puts a null key or value into the plan.
			fRenamingPlan.put(pAttributes.getValue(ATT_OLDACCOUNT), pAttributes.getValue(ATT_NEWACCOUNT));
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

		try {
			this.checkRestrictions();
			IUserMgr vUserMgr;

			// Récupération du service de gestion des utilisateurs, via le service désigné par userMgrSvcCd si défini, sinon à partir de l'univers
			String vUserMgrSvcCd = fTaskDef.getStaticProps(CONFIG_USERMGR_SVCCD);
			if (vUserMgrSvcCd != null) {
				// A named service must be an IUserMgrHandler for this cast to succeed.
				IUserMgrHandler vUserMgrHandlerSvc = (IUserMgrHandler) fBatchContext.getService().getUniverse().getService(vUserMgrSvcCd);
				vUserMgr  = vUserMgrHandlerSvc.getUserMgr();
			} else {
				vUserMgr =  fBatchContext.getService().getUniverse().getUserMgr();
			}

			// Récupération de l'adapter employé pour le renommage des utilisateurs
			IUsersRenamable vUsersRenamable =  vUserMgr.getAdapted(IUsersRenamable.class);
			// Account names are passed as written in the fragment, without variable replacement.
			vUsersRenamable.renameUsers(fRenamingPlan);
		} catch (Exception e) {
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if (sTraceBatchErrors.isEnabled()) {
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			xSetStatus(vEndStatus);
		}

	}
}
