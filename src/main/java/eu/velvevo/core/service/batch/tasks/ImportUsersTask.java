/*
 * Creates or updates, deletes and disables users in a user manager, driven by three optional child
 * elements of the fragment. Parsing fills the fields: createOrUpdate content goes to a XON
 * sub-handler that yields a list of property maps, delete text is collected as
 * whitespace-separated accounts, and disableAll records a user type and an optional category
 * exclusion pattern. run picks the user manager from a named service or from the universe, then
 * applies the three steps in that order. Any exception stops the remaining steps and marks the
 * task Failed with an error message.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Permet de créer/modifier/supprimer/désactiver des utilisateurs.
 */
public class ImportUsersTask extends TaskBase {
	/**
	 * Static property naming a service whose user manager is used instead of the universe's.
	 */
	public static final String CONFIG_USERMGR_SVCCD = "userMgrSvcCd";	
	public static final String TAG_IMPORTUSERS = "importUsers"; //$NON-NLS-1$
	public static final String TAG_DISABLE_ALL = "disableAll"; //$NON-NLS-1$
	public static final String TAG_DELETE = "delete"; //$NON-NLS-1$
	public static final String TAG_CREATE_OR_UPDATE = "createOrUpdate"; //$NON-NLS-1$

	/**
	 * Receives the children of createOrUpdate; its loaded object is read when that element ends.
	 */
	protected XonParser.XonSaxHandler fSubHandler = new XonParser.XonSaxHandler();
	protected List<Object> fCreateOrUpdates;
	protected String fDeletes;
	/**
	 * User type name, or "all", from disableAll; null means the disable step is skipped.
	 */
	protected String fDisableAll;
	/**
	 * By default only users whose category is exactly "system" are excluded, since matches() tests
	 * the whole string; an excludeUserCategPattern attribute replaces it.
	 */
	protected Pattern fDisableAllExcludeCategs = Pattern.compile("system");
	protected StringBuilder fSb;

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		return this;
	}


	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == TAG_CREATE_OR_UPDATE) {
			// The sub-handler takes over the parser's events for this element's children.
			fSubHandler.initSaxHandlerForChildren(getXMLReader());
		} else 	if (pLocalName == TAG_DELETE) {
			// A fresh buffer starts collecting the accounts to delete.
			fSb =  new StringBuilder();
		} else 	if (pLocalName == TAG_DISABLE_ALL) {
			fDisableAll = pAttributes.getValue(IUser.PROP_userType);
			if (pAttributes.getValue("excludeUserCategPattern")!= null)
				fDisableAllExcludeCategs =  ObjectConverter.getPattern(pAttributes.getValue("excludeUserCategPattern"));
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		if (pLocalName == TAG_CREATE_OR_UPDATE) {
			// run expects each list element to be a map of user properties.
			fCreateOrUpdates = (List<Object>) fSubHandler.getLoadedObject();
		} else	if (pLocalName == TAG_DELETE) {
			fDeletes = fSb.toString();
			fSb = null;
		} 
	}
	
	  @Override
	  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
	    // Only text inside a delete element is kept.
	    if (fSb != null) {
	      fSb.append(pCh, pStart, pLength);
	    }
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
			// A named service must be an IUserMgrHandler for this cast to succeed.
			if (vUserMgrSvcCd != null) {
				IUserMgrHandler vUserMgrHandlerSvc = (IUserMgrHandler) fBatchContext.getService().getUniverse().getService(vUserMgrSvcCd);
				vUserMgr  = vUserMgrHandlerSvc.getUserMgr();
			} else {
				vUserMgr =  fBatchContext.getService().getUniverse().getUserMgr();
			}

			// Récupération de l'adapter employé pour la mise à jour des utilisateurs
			IUsersUpdater vUserUpdater =  vUserMgr.getAdapted(IUsersUpdater.class);
			
			// Proprietes des utilisateurs à mettre à jour ou créer
			if (fCreateOrUpdates != null) {
				// Variables are replaced throughout the nested structure; each map's account
				// property names the user to create or update.
				List<Map<String, Object>> vUsers = (List) deepReplaceVarsInJson(fCreateOrUpdates, fBatchContext);
				for (Map<String, Object> vProps : vUsers) {
					vUserUpdater.updateUser((String) vProps.get(IUser.PROP_account), vProps);
				}
			}

			
			// Gestion des suppressions
			if (fDeletes != null) {
				String vDeletes = replaceVars(fDeletes, fBatchContext);
				// StringTokenizer splits on spaces, tabs and line breaks: "alice bob\n carol"
				// deletes three accounts.
				StringTokenizer vTok =  new StringTokenizer(vDeletes);
				while (vTok.hasMoreElements()) {
					vUserUpdater.deleteUser(vTok.nextToken());
				}
			}
			
			if (fDisableAll != null) {
				// Récupération de l'adapter employé pour la consultation des utilisateurs
				IUsersBrowser vUserBrowser =  vUserMgr.getAdapted(IUsersBrowser.class);
				
				// "all" means no type filter; any other value must match an EUserType constant
				// exactly, or valueOf throws and the task fails.
				IUser.EUserType vFilterType = fDisableAll.equals("all") ? null : IUser.EUserType.valueOf(fDisableAll);
				Map<String, Object> vProps = new HashMap<String, Object>();
				// The same map is sent for every user, so only isDisabled changes.
				vProps.put(IUser.PROP_isDisabled, "true");
				Iterator<IUser> vIt =  vUserBrowser.listUsers(vFilterType, null, false, true);
				while (vIt.hasNext()) {
					IUser vUser = vIt.next();
					String vCateg = vUser.getCateg();
					// A null category is tested as the empty string, which the default "system"
					// pattern does not match, so such users are disabled.
					if (vCateg == null) vCateg ="";
					// Super administrators are never disabled, nor users whose category fully
					// matches the pattern: "system" is skipped but "systems" is disabled.
					if ((!vUser.isSuperAdmin())
					&&	(fDisableAllExcludeCategs == null || !fDisableAllExcludeCategs.matcher(vCateg).matches())){
						vUserUpdater.updateUser(vUser.getAccount(), vProps);
					}
				}
			}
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
