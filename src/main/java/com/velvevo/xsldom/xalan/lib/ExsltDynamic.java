/*
 * Exposes an evaluate extension function that passes the expression context and an XPath
 * expression string to Extensions.evaluate and returns its result unchanged.
 */
package com.velvevo.xsldom.xalan.lib;

import eu.velvevo.xml.xalan.extensions.ExpressionContext;
import eu.velvevo.xml.xalan.lib.ExsltBase;
import eu.velvevo.xml.xpath.objects.XObject;

/**
 * EXSLT:dyn
 */
@Deprecated
public class ExsltDynamic extends ExsltBase
{
  /** EXSLT:common namespace URI */
  public static final String EXSL_URI="http://exslt.org/common";
  
  public static XObject evaluate(ExpressionContext pContext, String pXpathExpr) throws Exception
  {
    return Extensions.evaluate(pContext, pXpathExpr);
  }
}
