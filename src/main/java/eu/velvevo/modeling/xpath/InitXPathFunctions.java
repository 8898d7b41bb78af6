package eu.velvevo.modeling.xpath;

import eu.velvevo.xml.xpath.compiler.FunctionTable;

/**
* Wrapper around FunctionTable.installFunction method call
* To ensure it is run only once, even if there is multuple 
* call to this method
*/
public class InitXPathFunctions  {

	static {
		// The static block makes these registrations run once, when the class is first
		// initialised, however often it is referenced.
		FunctionTable.installFunction("switchAxis",XPathSwitchAxis.class);
		FunctionTable.installFunction("gotoSubModel",XPathGotoSubModel.class);
		FunctionTable.installFunction("gotoMeta",XPathGotoMeta.class);
		FunctionTable.installFunction("currentModel",XPathCurrentModel.class);
		FunctionTable.installFunction("rootModel",XPathRootModel.class);
		FunctionTable.installFunction("getContent",XPathGetContent.class);
		FunctionTable.installFunction("getProps",XPathGetProps.class);
		FunctionTable.installFunction("getView",XPathGetView.class);
		FunctionTable.installFunction("getUrl",XPathGetUrl.class);
        // The names registered here are the names used in XPath expressions; renaming one breaks
        // expressions that call it.
        FunctionTable.installFunction("getFullTitleText", XPathGetFullTitleText.class);
        FunctionTable.installFunction("getShortTitleText", XPathGetShortTitleText.class);
	}

}
