/*
 * XPath function currentModel() that returns the code of the principal agent behind the evaluation
 * context, with any trailing axis part cut off. It takes no arguments: setArg throws for every
 * index.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

public class XPathCurrentModel extends ZXPath {
	
	/**
	 * @see eu.velvevo.xml.xpath.functions.Function.canTraverseOutsideSubtree()
	 */
	public boolean canTraverseOutsideSubtree() {
		return false;
	}

	/**
	 * @see eu.velvevo.xml.xpath.functions.Function.checkNumberArgs()
	 */
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Pas d'arguments à checker
	}

	/**
	 * @see eu.velvevo.xml.xpath.functions.Function.setArg()
	 */
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		throw new WrongNumberArgsException("0");
		//Pas d'arguments attendus
	}

	/**
	 * @see eu.velvevo.xml.xpath.Expression.xExecute()
	 */
	public XObject xExecute(XPathContext pCtx) throws Exception {
		// The code is cut at its last "_A" only when that sits after position 0 and after the last
		// ';'. "Seq1_Ax" becomes "Seq1". "m_A;n" stays unchanged, because the ';' at index 3 comes
		// after the "_A" at index 1.
		IAgent vAgent = wGetAgentFromCtx(pCtx).getAgtPrinc();
		String vCodeAgt = vAgent.getAgtCodeAsString();
		int vIdx = vCodeAgt.lastIndexOf("_A"); 
		if( vIdx > 0 && vIdx > vCodeAgt.lastIndexOf(';')){
			vCodeAgt = vCodeAgt.substring(0,vIdx);
		}
		return new XString(vCodeAgt);
	}
	
	/**
	 * @see eu.velvevo.xml.xpath.Expression.serialize()
	 */
	public void serialize(StringBuilder pOut) {
		pOut.append("currentModel()");
	}
}
