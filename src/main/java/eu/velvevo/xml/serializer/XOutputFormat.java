package eu.velvevo.xml.serializer;

/**
 * Cette classe abstraite définit les options applicables à une sérialisation.
 */
public abstract class XOutputFormat {
	/**
	 * Mutable static; setIndenting(true) reads its value at call time.
	 */
	public static int DEFAULT_INDENT = 2;

	protected String fMethod;
	/**
	 * Zero means no indentation; through the setters it never goes below zero.
	 */
	protected int fIndent = 0;
	protected boolean fOmitXmlDeclaration = false;

	public String getMethod() {
		return fMethod;
	}

	public void setMethod(String method) {
		fMethod = method;
	}

	/**
	 * Retourne la taille de l'indentation, ou 0 si aucune.
	 */
	public int getIndent() {
		return fIndent;
	}

	/**
	 * Définit la taille de l'indentation, ou 0 si aucune (une valeur négative vaut 0).
	 */
	public void setIndent(int indent) {
		if (indent < 0) {
			fIndent = 0;
		}
		else {
			fIndent = indent;
		}
	}

	/**
	 * Détermine s'il y a une indentation ou pas.
	 */
	public void setIndenting(boolean on) {
		if (on) {
			// Copies the current DEFAULT_INDENT; later changes to it leave this format unchanged.
			fIndent = DEFAULT_INDENT;
		}
		else {
			fIndent = 0;
		}
	}

	/**
	 * retourne true si la déclaration de document XML doit être omise<br/>
	 */
	public boolean getOmitXMLDeclaration() {
		return fOmitXmlDeclaration;
	}

	/**
	 * Définit si la déclaration de document XML doit être omise.
	 */
	public void setOmitXMLDeclaration(boolean omit) {
		fOmitXmlDeclaration = omit;
	}
}
