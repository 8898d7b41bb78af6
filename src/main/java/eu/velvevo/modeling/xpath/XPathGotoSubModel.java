package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.co.xpath.dom.ZXPathIdNode;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Retourne une Url à partir d'un noeud XML quelconque appartenant à un agent du modeler.
 * <p>
 * La fonction n'accepte qu'un seul argument optionnel : 
 * <ul>
 * <li><strong>Noeud</strong> : un node-set</li>
 * <li><strong>return</strong> : un string - URL
 * <ul>
 *   <li>Si le noeud d'argument est un element portant un attribut refUri, cette reference est resolue ; sinon on remonte la pyramide d'identifiants de cet element</li>
 *   <li>Si on a pas de premier argument, c'est le noeud de contexte qui sera utilise pour appliquer le meme algorithme</li>
 * </ul>
 */
public class XPathGotoSubModel extends ZXPath {
   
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
	   XObject vNodePoint = fArg != null ? fArg.execute (pCtx) : null; 
      if (vNodePoint == null || vNodePoint.getType() == XObject.CLASS_NODESET) {
         Node vNode = vNodePoint != null ? vNodePoint.nodeset().nextNode() : pCtx.getCurrentNode();
         if (vNode != null && vNode.getNodeType() == Node.ELEMENT_NODE) {
            IAgent vAgent = wGetAgentFromCtx (pCtx);
            // DOM returns an empty string for an absent attribute, so the length test below covers
            // both the absent and the empty case.
            String vRef = ((Element)vNode).getAttributeNS ("http://www.ns.example/core/v3", "refUri");
            if (vRef != null && vRef.length() > 0) {
               final IDialog vDialog = wGetDialogFromCtx (pCtx);
               ICtxAdapterAgtProvider vCtxAdapterAgtProvider = vDialog.getContext().getAdapted (ICtxAdapterAgtProvider.class);
               // A refUri value is resolved as a source path relative to the context agent.
               IAgtPrincRef vAgtPrincRef = vCtxAdapterAgtProvider.resolveAgtPrincRefFromSrcPath (vRef, vAgent, null, null);
               vRef = vAgtPrincRef.getAsString();
            }
            else {
               // Without refUri, the id is built from the element's position under the context
               // agent with no kind, unlike gotoMeta which uses "meta".
               IAgtPrincRef vAgtPrincRef = ZXPathIdNode.xGetId (vNode, vAgent, null);
               vRef = vAgtPrincRef.getAsString();
            }
            return new XString (vRef);
         }
      }
      // An empty node-set, or a first node that is not an element, gives XOBJECT_NULL.
      return XOBJECT_NULL;
	}

   @Override
	public void serialize(final StringBuilder pOut) {
		pOut.append ("gotoSubModel("); //$NON-NLS-1$
		if (fArg != null) {
			fArg.serialize(pOut);
		}
		pOut.append (")"); //$NON-NLS-1$
	}
}
