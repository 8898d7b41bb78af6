/*
 * Static helpers that turn user references into one string of email addresses or full names
 * separated by ", ". They work for a named user, for the holders of named responsibilities on a
 * source node, or for a single account. Users are resolved through the user manager of the
 * dialog's universe. The dialog's context user can be left out either by account or by email.
 * Results are gathered in a HashSet, so duplicates collapse and the order in the joined text is
 * not fixed; an empty string comes back whenever nothing is left.
 */
package eu.velvevo.modeling.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.core.dialog.IDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Mails {

    public static String getMailsForUser(String pUser, boolean pExcludeCurrentUserMail, IDialog pDialog) {
        return getMailsForUser(pUser, pExcludeCurrentUserMail, false, pDialog);
    }
    
    public static String getMailsForUser(String pUser, boolean pExcludeCurrentUserMail, boolean pExcludeCurrentUser, IDialog pDialog) {
        IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
        IUser vUser = UserUtils.getUserByNickOrAccount(pUser, vUserMgr);
        if (vUser != null) {
            Set<String> vExcludesAccounts = null;
            // Passing the current account to getMails keeps that user out of the lookup.
            // pExcludeCurrentUserMail instead strips the current user's email from the gathered
            // set afterwards. The two flags act independently.
            if(pExcludeCurrentUser && pDialog.getContextUser() != null) {
                vExcludesAccounts = new HashSet<>();
                vExcludesAccounts.add(pDialog.getContextUser().getAccount());
            }
            // With a null first argument, getMails hands back the set it builds, which the lines
            // below remove from and join.
            Set<String> vResult = UserUtils.getMails(null, vUser, vExcludesAccounts, vUserMgr);
            if (pExcludeCurrentUserMail && pDialog.getContextUser() != null) {
                vResult.remove(pDialog.getContextUser().getEmail());
            }
            if (!vResult.isEmpty()) {
                // The StringBuilder is popped from PoolBuffers and released by
                // getStringAndFreeStringBuilder, which also yields its text, so the borrow and the
                // release stay in one expression. For mails {a@x, b@x} the result is "a@x, b@x" in
                // set order.
                return PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) CollectionUtil.join(vResult, PoolBuffers.popStringBuilder(), ", ", ""));
            }
        }
        return "";
    }
    
    public static String getMailsForSrcResponsible(ISrcNode pSrc, String pResps, boolean pExcludeCurrentUserMail, IDialog pDialog) {
        return getMailsForSrcResponsible(pSrc, pResps, pExcludeCurrentUserMail, false, pDialog);
    }

    public static String getMailsForSrcResponsible(ISrcNode pSrc, String pResps, boolean pExcludeCurrentUserMail, boolean pExcludeCurrentUser,
            IDialog pDialog) {
        // Récuperer tous les mails associés au vResp.
        IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
        // pResps carries several responsibility names in one string, which ObjectConverter splits.
        // The users of every responsibility are merged into one set, so a person holding two
        // responsibilities is looked up once.
        String[] vResps = ObjectConverter.getStringList(pResps);
        
        Set<String> vUsers = new HashSet<>();
        for (int i = 0; i < vResps.length; i++) {
            String vResp = vResps[i];
            List<String> vRespUsers = SrcFeatureResponsibility.getUsersForResp(pSrc, vResp);
            vUsers.addAll(vRespUsers);
        }
        
        if (!vUsers.isEmpty()) {
            Set<String> vExcludesAccounts = null;
            if(pExcludeCurrentUser && pDialog.getContextUser() != null) {
                vExcludesAccounts = new HashSet<>();
                vExcludesAccounts.add(pDialog.getContextUser().getAccount());
            }
            
            Set<String> vResult = new HashSet<>();
            for (String vUsr : vUsers) {
                IUser vUser = UserUtils.getUserByNickOrAccount(vUsr, vUserMgr);
                // Names that resolve to no user, and users that are permanently disabled or
                // deleted, add nothing; getMails adds the mails of everyone else into vResult.
                if(vUser != null && !UserUtils.isPermanentDisabled(vUser) && !vUser.isDeleted())
                    UserUtils.getMails(vResult, vUser, vExcludesAccounts, vUserMgr);
            }
            if (pExcludeCurrentUserMail && pDialog.getContextUser() != null) {
                vResult.remove(pDialog.getContextUser().getEmail());
            }
            if (!vResult.isEmpty()) {
                return PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) CollectionUtil.join(vResult, PoolBuffers.popStringBuilder(), ", ", ""));
            }
        }
        return "";
    }
    
    public static String getUserFullNamesForSrcResponsible(ISrcNode pSrc, String pResps, boolean pExcludeCurrentUser, IDialog pDialog) {
        // Récuperer tous les Noms Completes associés au vResp.
        IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
        String[] vResps = ObjectConverter.getStringList(pResps);
        
        Set<String> vUsers = new HashSet<>();
        for (int i = 0; i < vResps.length; i++) {
            String vResp = vResps[i];
            List<String> vRespUsers = SrcFeatureResponsibility.getUsersForResp(pSrc, vResp);
            vUsers.addAll(vRespUsers);
        }
        
        // The current user is removed by exact account string from the raw name set before lookup,
        // so a holder listed under any other string stays in.
        if(pExcludeCurrentUser && pDialog.getContextUser() != null) {
            vUsers.remove(pDialog.getContextUser().getAccount());
        }
        
        if (!vUsers.isEmpty()) {
            Set<String> vResult = new HashSet<>();
            for (String vUsr : vUsers) {
                IUser vUser = UserUtils.getUserByNickOrAccount(vUsr, vUserMgr);
                if(vUser != null && !UserUtils.isPermanentDisabled(vUser) && !vUser.isDeleted())
                    UserUtils.getUserFullNames(vResult, vUser, vUserMgr);
            }
            if (!vResult.isEmpty()) {
                return PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) CollectionUtil.join(vResult, PoolBuffers.popStringBuilder(), ", ", ""));
            }
        }
        return "";
    }

    @Deprecated
    public static String getPreviewUrl(ISrcNode pSrc, String pCodeGenerator, String pGenProps, IDialog pDialog) throws Exception {
        // Forwards to DynGen.getDynGenUrl with its last flag set to true and lets any exception
        // propagate.
        return DynGen.getDynGenUrl(pSrc, pCodeGenerator, pGenProps, pDialog, true);
    }
   
    public static String getUserFullName(String pAccount, IDialog pDialog) {
        if (pAccount != null && pAccount.length() != 0) {
            IUser vUser;
            // The literal "#current" selects the thread's user instead of a lookup, so pDialog is
            // not used then. A null or empty account, or an unresolved user, gives an empty
            // string.
            if (pAccount.equals("#current")) {
                vUser= ThreadUser.getUser();
            } else {
                IUserMgr vUserMgr = pDialog.getUniverse().getUserMgr();
                vUser= UserUtils.getUserByNickOrAccount(pAccount, vUserMgr);
            }
            return vUser != null ? UserUtils.getUserFullName(vUser) : "";
        }
        return "";
    }
}
