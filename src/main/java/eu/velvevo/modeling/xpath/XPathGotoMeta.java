package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.co.xpath.dom.ZXPathIdNode;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

import org.w3c.dom.Node;

/**
 * Retourne une Url à partir d'un noeud XML quelconque appartenant à un agent du modeler.
 * <p>
 * La fonction n'accepte qu'un seul argument optionnel : 
 * <ul>
 * <li><strong>Noeud</strong> : un node-set ou un string</li>
 * <li><strong>return</strong> : un string - URL 
 * <ul> 
 *   <li>Si c'est un noeud element, on recherche la pyramide d'identifiants "meta" de ce noeud</li>
 *   <li>Sinon, si on a pas de premier argument, c'est le noeud de contexte qui sera utilise pour appliquer le meme algorithme</li>
 *   <li>Sinon, l'argument est suppose etre un code modele et on retourne le calcul de son agent fils "codeMeta"</li> 
 * </ul>
 */
public class XPathGotoMeta extends ZXPath {
   
   protected Expression fArg = null;
   
   public void checkNumberArgs (int pArgNum) throws WrongNumberArgsException {
      if (pArgNum > 1) throw new WrongNumberArgsException ("0 or 1");
   }
   
   public void setArg (Expression pArg, int pArgNum) throws WrongNumberArgsException {
      if (0 == pArgNum) 
         fArg = pArg;
      else throw new WrongNumberArgsException ("0 or 1");
   }
   
   @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
	   // The argument is evaluated before the context agent and dialog are read.
	   XObject vNodePoint = fArg != null ? fArg.execute (pCtx) : null; 
      IAgent vAgent = wGetAgentFromCtx (pCtx);
      IAgtDialog vDialog = (IAgtDialog)wGetDialogFromCtx (pCtx);
      if (vNodePoint == null || vNodePoint.getType() == XObject.CLASS_NODESET) {
         // A node-set argument uses its first node. With no argument, the context node is used.
         Node vNode = vNodePoint != null ? vNodePoint.nodeset().nextNode() : pCtx.getCurrentNode();
         if (vNode != null && vNode.getNodeType() == Node.ELEMENT_NODE) {
            // The element's id is resolved against the context agent with the "meta" kind, and
            // returned as a string.
            IAgtPrincRef vRef = ZXPathIdNode.xGetId (vNode, vAgent, "meta");
            return new XString (vRef.getAsString());
         }
      }
      
      // S'il y a bien un 1er argument, il est traite comme un code de modele
      if (vNodePoint != null) {
         // A string argument, or a node-set that is empty or starts with a non-element, is read as
         // a model code through its string value.
         final String vCode = vNodePoint.str();
         vAgent =  vDialog.getContextAgtProvider().getAgtPrincByRef (vCode, vDialog.getContext());         
         // An unknown model code, or a missing codeMeta child that cannot compute, yields
         // XOBJECT_NULL rather than an empty string.
         if (vAgent == null) 
            return XOBJECT_NULL;
         final IAgent vCodeMeta = vAgent.getAgtChild("codeMeta");
         if (vCodeMeta == null || !(vCodeMeta instanceof IAgentComputor)) 
            return XOBJECT_NULL;
         // The codeMeta child is computed with the context dialog and no parameters.
         return new XString (((IAgentComputor)vCodeMeta).computeAsString(wGetDialogFromCtx (pCtx), null));
      
      }
      // Reached only with no argument and a context node that is not an element.
      return XOBJECT_NULL;
	}

   @Override
	public void serialize(final StringBuilder pOut) {
		pOut.append ("gotoMeta("); //$NON-NLS-1$
		if (fArg != null) {
			fArg.serialize(pOut);
		}
		pOut.append (")"); //$NON-NLS-1$
	}
}
