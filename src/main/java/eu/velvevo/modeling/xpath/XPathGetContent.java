/*
 * XPath function getContent that resolves a model reference to an agent, takes that agent's
 * "xhtmlContent" child and returns the text the child computes. setArg stores up to three argument
 * expressions by index, and xExecute evaluates them only as they are needed. It returns the empty
 * string when the reference is empty, when no agent or child is found, when the child cannot
 * compute, or when the computation yields nothing. serialize writes the call back out with
 * whichever optional arguments were set.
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

/** La fonction getContent(String codemodel, String axis, Object argument):
 *  Récupère le contenu xhtml d'un modèle récupéré via déréférencement par codeModel, 
 *  ex: getContent(currentModel())
 *  ex: getContent('media1')
 */
public class XPathGetContent extends ZXPath {

    protected Expression fCodeModel = null;
	protected Expression fAxis = null;
    Expression fArgument = null;
    
	/**
	 * @see eu.velvevo.xml.xpath.functions.Function.checkNumberArgs()
	 */
	public void checkNumberArgs(int pArgNum)
		throws WrongNumberArgsException {
		if (pArgNum > 3) {
			throw new WrongNumberArgsException("1, 2 or 3");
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
		} else if (2 == pArgNum) {
			fArgument = pArg;
		} else {
			throw new WrongNumberArgsException("1, 2 or 3");
		}
	}

	/**
	 * @see eu.velvevo.xml.xpath.Expression.xExecute()
	 */
	public XObject xExecute(XPathContext pCtx) throws Exception {
		String vCdModel = fCodeModel != null ? fCodeModel.execute(pCtx).str() : null;
		if (vCdModel != null && vCdModel.length() > 0) {
			// A non-empty axis is appended after "_A", so getContent('media1','x') looks up
			// "media1_Ax". An empty axis leaves the code unchanged.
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
				vAgent = vAgent.getAgtChild("xhtmlContent");
			}
			if (vAgent != null && vAgent instanceof IAgentComputor) {
				Object vParams = null;
				// The third argument is evaluated only once a computing child exists. It is passed
				// on as a plain object, or as null when absent.
				if(fArgument != null) {
				    vParams = fArgument.execute(pCtx).object();
				}
				String vRes = ((IAgentComputor) vAgent).computeAsString(vDialog,vParams);
				if (vRes != null && vRes.length() > 0) {
					return new XString(vRes);
				}
			}
		}
		return XString.EMPTYSTRING;
	}

	public void serialize(StringBuilder pOut) {
		pOut.append("getContent(");
		fCodeModel.serialize(pOut);
		if (fAxis != null) {
			pOut.append(",");
			fAxis.serialize(pOut);
		}
		if (fArgument != null) {
		    pOut.append(",");
		    fArgument.serialize(pOut);
		}
		pOut.append(")");
	}

}
