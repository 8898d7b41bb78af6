package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

import java.util.Collections;

/**
 * Retourne une Url à partir d'un Model avec des paramètres optionnels.
 * <p>
 * La fonction peut être utilisée avec un ou deux arguments (sinon exception).
 * <ul>
 * <li><strong>codeModel</strong> : un string</li>
 * 
 * <li><strong>axis</strong> : un string : </li>
 * </ul>
 * <p>
 * Construit le code de l'agent racine à partir des arguments et retourne l'url de cet agent.
 *    </p>
 */
public class XPathGetUrl extends ZXPath {
   
   protected Expression fCodeModel = null;
   protected Expression fAxis = null;
   
   /**
    * Only counts above two are rejected here. With no argument, fCodeModel stays null and xExecute
    * returns the empty string.
    */
   public void checkNumberArgs (int pArgNum) throws WrongNumberArgsException {
      if (pArgNum > 2) throw new WrongNumberArgsException ("1 or 2");
   }
   
   public void setArg (Expression pArg, int pArgNum) throws WrongNumberArgsException {
      if (0 == pArgNum) 
         fCodeModel = pArg;
      else if (1 == pArgNum) 
         fAxis = pArg;
      else throw new WrongNumberArgsException ("1 or 2");
   }
   
   @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
	   String vCdModel = fCodeModel != null ? fCodeModel.execute (pCtx).str() : null; 
      if (vCdModel != null && vCdModel.length() > 0) {
         String vAxis = fAxis != null ? fAxis.execute (pCtx).str() : null; 
         if (vAxis != null && vAxis.length() > 0) {
            // The capacity is the exact length of the result. For example, "m" + "_A" + "x" is 4
            // characters, giving "m_Ax".
            StringBuilder vBuf = new StringBuilder (vCdModel.length() + vAxis.length() + "_A".length());
            vBuf.append (vCdModel);
            vBuf.append ("_A");
            vBuf.append (vAxis);
            vCdModel = vBuf.toString();
         }
         IAgtDialog vDialog = (IAgtDialog)wGetDialogFromCtx (pCtx);
         IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef (vCdModel, vDialog.getContext());
         // Only an agent that can compute is used. An unknown agent, or one of any other kind,
         // gives the empty string.
         if (vAgent != null && vAgent instanceof IAgentComputor) {
            // The agent gets its own dialog, derived from the context dialog. Its hierarchy is
            // reset to empty before "act:" is computed.
            vDialog = vAgent.newDialog (vDialog);
            vDialog.setHierarchy (Collections.EMPTY_LIST);
            String vRes = ((IAgentComputor)vAgent).computeAsString (vDialog, "act:");
            if (vRes != null && vRes.length() > 0)
               return new XString (vRes);
         }
      }
      // An empty model code, a missing agent or an empty result all give the empty string, never
      // null.
      return XString.EMPTYSTRING;
	}

   @Override
	public void serialize(final StringBuilder pOut) {
		pOut.append ("getUrl("); //$NON-NLS-1$
		fCodeModel.serialize(pOut);
		if (fAxis != null) {
			pOut.append (","); //$NON-NLS-1$
			fAxis.serialize(pOut);
		}
		pOut.append (")"); //$NON-NLS-1$
	}
}
