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

/**
 * Retourne le résultat d'une vue d'un Model avec des paramètres optionnels.
 * <p>
 * La fonction peut être utilisée avec deux, trois ou quatre arguments (sinon exception).
 * <ul>
 * <li><strong>codeView</strong> : un string</li>
 * 
 * <li><strong>codeModel</strong> : un string</li>
 * 
 * <li><strong>axis</strong> : un string : </li>
 * 
 * <li><strong>argument</strong> : programme un argument a fournir automatiquement lors du calcul : </li>
 * 
 * </ul>
  * <p>
 * Construit le code de l'agent racine à partir des arguments et retourne le calcul de la vue de cet agent.
 *    </p>
 */
public class XPathGetView extends ZXPath {
   
   protected Expression fView = null;
   protected Expression fCodeModel = null;
   protected Expression fAxis = null;
   Expression fArgument = null;
   
   /**
    * Only the upper bound is checked. With no model code, xExecute returns the empty string.
    */
   public void checkNumberArgs (int pArgNum) throws WrongNumberArgsException {
      if (pArgNum > 4) throw new WrongNumberArgsException ("2, 3 or 4");
   }
   
   /**
    * Arguments are positional: 0 is the view code, 1 the model code, 2 the axis, and 3 the value
    * passed to the computation.
    */
   public void setArg (Expression pArg, int pArgNum) throws WrongNumberArgsException {
      if (0 == pArgNum) 
         fView = pArg;
      else if (1 == pArgNum) 
         fCodeModel = pArg;
      else if (2 == pArgNum) 
         fAxis = pArg;
      else if (3 == pArgNum) 
         fArgument = pArg;
      else throw new WrongNumberArgsException ("2, 3 or 4");
   }
   
   @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
	   final String vCdModel = fCodeModel != null ? fCodeModel.execute (pCtx).str() : null; 
      if (vCdModel != null && vCdModel.length() > 0) {
         String vAxis = fAxis != null ? fAxis.execute (pCtx).str() : null; 
         final String vView = fView != null ? fView.execute (pCtx).str() : null; 
         if (vAxis != null && vAxis.length() > 0) {
            final StringBuilder vBuf = new StringBuilder (vCdModel.length() + vAxis.length() + "_A".length());
            vBuf.append (vCdModel);
            vBuf.append ("_A");
            vBuf.append (vAxis);
            // From here on, vAxis holds the agent reference to look up. With an axis, "m" and "x"
            // give "m_Ax". Without one, it is the bare model code.
            vAxis = vBuf.toString();
         }
         else
            vAxis = vCdModel;
         IAgtDialog vDialog = (IAgtDialog)wGetDialogFromCtx (pCtx);
         IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef (vAxis, vDialog.getContext());
         if (vAgent != null) 
            vAgent = vAgent.getAgtChild (vView);
         if (vAgent != null && vAgent instanceof IAgentComputor) {
            // ajout d'un parametre pour invoquer l'agent
            Object vParams = null;
            // The fourth argument is evaluated only when present. It is passed as its raw object,
            // not as a string.
            if (fArgument != null)  vParams = fArgument.execute (pCtx).object();
            // The context dialog is used directly here. No new dialog is made and the hierarchy is
            // not reset.
            String vRes = ((IAgentComputor)vAgent).computeAsString (vDialog, vParams);
            if (vRes != null && vRes.length() > 0)
               return new XString (vRes);
         }
      }
      return XString.EMPTYSTRING;
	}

   @Override
	public void serialize(final StringBuilder pOut) {
		pOut.append ("getView("); //$NON-NLS-1$
		fView.serialize(pOut);
		pOut.append (","); //$NON-NLS-1$
		fCodeModel.serialize(pOut);
		if (fAxis != null) {
			pOut.append (","); //$NON-NLS-1$
			fAxis.serialize(pOut);
		}
		if (fArgument != null) {
			pOut.append (","); //$NON-NLS-1$
			fArgument.serialize(pOut);
		}
		pOut.append (")"); //$NON-NLS-1$
	}
}
