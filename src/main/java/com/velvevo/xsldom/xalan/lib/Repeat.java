/*
 * Repeats the element's child templates like a numeric loop: the from, to and step attributes
 * (defaults 0, 0, 1) set the range, and an optional counterName binds the running value as a
 * variable the children can read.
 */
package com.velvevo.xsldom.xalan.lib;

import eu.velvevo.xml.utils.QName;
import eu.velvevo.xml.xalan.extensions.XSLProcessorContext;
import eu.velvevo.xml.xalan.templates.ElemExtensionCall;
import eu.velvevo.xml.xalan.transformer.TransformerImpl;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.objects.XNumber;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;

@Deprecated
public class Repeat
{
  public void count(XSLProcessorContext pContext, ElemExtensionCall pElem) throws MalformedURLException, FileNotFoundException, IOException, TransformerException 
  {
    double vFrom = 0;
    String vFromStr = pElem.getAttribute("from",pContext.getContextNode(),pContext.getTransformer());
    if (vFromStr!=null && vFromStr.length()>0)
    {
      try
      {
        // Text that does not parse as a double is ignored, which leaves the default of 0.
        vFrom = Double.parseDouble(vFromStr);
      }
      catch (Exception e){}
    }
    
    double vTo = 0;
    String vToStr = pElem.getAttribute("to",pContext.getContextNode(),pContext.getTransformer());
    if (vToStr!=null && vToStr.length()>0)
    {
      try
      {
        vTo = Double.parseDouble(vToStr);
      }
      catch (Exception e){}
    }

    double vStep = 1;
    String vStepStr = pElem.getAttribute("step",pContext.getContextNode(),pContext.getTransformer());
    if (vStepStr!=null && vStepStr.length()>0)
    {
      try
      {
        vStep = Double.parseDouble(vStepStr);
        // A zero step ends the call before any child runs, since the loop condition would never
        // change.
        if (vStep==0)
          return;
      }
      catch (Exception e){}
    }
    
    XNumber vI = new XNumber(vFrom);
    String vCounterName = pElem.getAttribute("counterName",pContext.getContextNode(),pContext.getTransformer());
    if (vCounterName !=null && vCounterName.length()>0)
    {
      XPathContext vXPathContext = pContext.getTransformer().getXPathContext();
      // The pushed XNumber is the same object updated at the end of each pass, so the children
      // read the current value.
      vXPathContext.getVarStack().pushVariable(new QName(vCounterName),vI);
    }
    
    // The sign of step picks the direction, and to is exclusive: from 0, to 3, step 1 runs the
    // children with 0, 1, 2.
    while(vStep>0 ? vI.num()<vTo : vI.num()>vTo)
    {
      TransformerImpl vTransf = pContext.getTransformer();
      vTransf.executeChildTemplates(pElem, pContext.getContextNode(), pContext.getMode(), true);
      vI.set(vI.num()+vStep);
    }
  }
}
