/*
 * Implements the XPath function rootModel(), which takes no arguments: it asks the dialog's
 * context agent provider for the agent at the root reference and returns that agent's code as a
 * string.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

/**
 * Recherche le code du modele racine qui contient le sous domaine metier courant.
 * <p>
 * La fonction n'a pas d'argument et retourne un string.
 */
public class XPathRootModel extends ZXPath {
   

   public boolean canTraverseOutsideSubtree() {
      return false;
   }
   
   
   /**
    * Accepts any count here; the zero-argument rule is enforced by setArg, which throws as soon as
    * a first argument is supplied.
    */
   public void checkNumberArgs (int pArgNum) throws WrongNumberArgsException {
   }
   
   public void setArg (Expression pArg, int pArgNum) throws WrongNumberArgsException {
      throw new WrongNumberArgsException ("0");
   }
   
   @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
      // The cast expects the context dialog to be an agent dialog, because only it supplies the
      // agent provider and context used for the lookup below.
      IAgtDialog vDialog = (IAgtDialog)wGetDialogFromCtx (pCtx);
      IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef (ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, vDialog.getContext());
      return new XString (vAgent.getAgtCodeAsString());
	}

   @Override
	public void serialize(final StringBuilder pOut) {
		// Always written as an empty call, since setArg never lets an argument be stored.
		pOut.append ("rootModel()"); //$NON-NLS-1$
	}
}
