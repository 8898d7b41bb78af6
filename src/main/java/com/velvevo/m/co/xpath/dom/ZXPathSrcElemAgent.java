/*
 * Returns a node set holding an agent's source element, taking the agent from the optional
 * argument through wGetRefAgent or from the context through wGetAgentFromCtx. XOBJECT_NULL is
 * returned when no agent is found.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XNodeSet;
import eu.velvevo.xml.xpath.objects.XObject;

public class ZXPathSrcElemAgent extends ZXPath {
  protected Expression    fArgAgent    = null;
  
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Zero or one argument is accepted.
    if(pArgNum > 1) throw new WrongNumberArgsException("0 or 1");
  }
  
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if(0 == pArgNum) fArgAgent = pArg;
    else throw new WrongNumberArgsException("0 or 1");
  }
  
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception  {
    IAgent vAgent = null;
    // fArgAgent stays null when the function is called with no argument, which selects the
    // context's agent.
    if(fArgAgent != null)
      vAgent = wGetRefAgent(pCtx, fArgAgent.execute(pCtx)); 
    else 
      vAgent = wGetAgentFromCtx(pCtx);
    if(vAgent != null){
      return new XNodeSet(vAgent.getSrcElement());
    }
    return XOBJECT_NULL;
  }
  
  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append("srcElemAgent(");
    // With no argument the output is just the name followed by empty parentheses.
    if(fArgAgent != null)
      fArgAgent.serialize(pOut);
    pOut.append(")");
  }
}
