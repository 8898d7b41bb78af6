/*
 * XPath function getProps that returns the text computed by the "props" child of the agent a model
 * reference names. setArg keeps the model code at index 0 and an optional axis at index 1, and
 * checkNumberArgs rejects more than two arguments. In xExecute a non-empty axis is joined to the
 * code with "_A", and the result is resolved through the dialog's context agent provider. Any
 * missing step, or an empty computation, yields the empty string.
 */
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

/** La fonction getProps(String codemodel, String axis):
 *  Récupère les propriétés d'un modèle récupéré via déréférencement par codeModel, 
 *  ex: getProps(currentModel())
 *  ex: getProps('media1')
 */
public class XPathGetProps extends ZXPath {

    protected Expression fCodeModel = null;
	protected Expression fAxis = null;
    
	/**
	 * @see eu.velvevo.xml.xpath.functions.Function.checkNumberArgs()
	 */
	public void checkNumberArgs(int pArgNum)
		throws WrongNumberArgsException {
		if (pArgNum > 2) {
			throw new WrongNumberArgsException("1 or 2");
		}
	}

	/**
	 * @see eu.velvevo.xml.xpath.functions.Function.setArg()
	 */
	public void setArg(Expression pArg, int pArgNum)
		throws WrongNumberArgsException {
		if (0 == pArgNum) {
		    fCodeModel = pArg;
		} else if (1 == pArgNum) {
			fAxis = pArg;
		} else {
			throw new WrongNumberArgsException("1 or 2");
		}
	}

	/**
	 * @see eu.velvevo.xml.xpath.Expression.xExecute()
	 */
	public XObject xExecute(XPathContext pCtx) throws Exception {
		String vCdModel = fCodeModel != null ? fCodeModel.execute(pCtx).str() : null;
		if (vCdModel != null && vCdModel.length() > 0) {
			// getProps('media1','v2') resolves "media1_Av2", while getProps('media1') resolves
			// "media1".
			String vAxis = fAxis != null ? fAxis.execute(pCtx).str() : null;
			if (vAxis != null && vAxis.length() > 0) {
				StringBuilder vBuf = new StringBuilder(vCdModel.length() + vAxis.length() + "_A".length());
				vBuf.append(vCdModel);
				vBuf.append("_A");
				vBuf.append(vAxis);
				vCdModel = vBuf.toString();
			}
			IAgtDialog vDialog = (IAgtDialog) wGetDialogFromCtx(pCtx);
			IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef(vCdModel, vDialog.getContext());
			
			if (vAgent != null){
				vAgent = vAgent.getAgtChild("props");
			}
			if (vAgent != null && vAgent instanceof IAgentComputor) {
				// The child computes with a null parameter. Only a non-empty result is wrapped;
				// both null and "" fall through to EMPTYSTRING.
				String vRes = ((IAgentComputor) vAgent).computeAsString(vDialog,null);
				if (vRes != null && vRes.length() > 0) {
					return new XString(vRes);
				}
			}
		}
		return XString.EMPTYSTRING;
	}

	public void serialize(StringBuilder pOut) {
		pOut.append("getProps(");
		fCodeModel.serialize(pOut);
		if (fAxis != null) {
			pOut.append(",");
			fAxis.serialize(pOut);
		}
		pOut.append(")");
	}

}
