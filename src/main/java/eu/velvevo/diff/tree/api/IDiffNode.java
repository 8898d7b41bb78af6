package eu.velvevo.diff.tree.api;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffScoreCalculator;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.utils.SaxAttributes;

import org.w3c.dom.Node;

/**
 * A node of a diff tree built from DOM.
 */
public interface IDiffNode {
  /**
   * Type codes reuse the DOM node type values so they compare directly with Node.getNodeType(),
   * e.g. element 1, attribute 2, text 3, comment 8, document 9. Document fragments have no type
   * here, and the factory throws on them.
   */
  static final short TYPE_DOCUMENT = Node.DOCUMENT_NODE; // #document <==> Document
  static final short TYPE_ELEMENT = Node.ELEMENT_NODE; // div <==> Element
  static final short TYPE_TEXT = Node.TEXT_NODE; // "Hello" <==> Text
  static final short TYPE_COMMENT = Node.COMMENT_NODE; // "Tralala" <==> Comment
  static final short TYPE_PI = Node.PROCESSING_INSTRUCTION_NODE; // PI <==> ProcessingInstruction
  static final short TYPE_ATTRIBUTE = Node.ATTRIBUTE_NODE; // class="major" <==> Attr

  boolean isBaseNode();

  short getType();

  /**
   * Null for a root. The factory builds roots without a parent.
   */
  IDiffNode getParent();

  /**
   * For a node built by DiffTreeFactory, this is its index among the siblings the filter kept, and
   * -1 for a root.
   */
  int getOffsetInParent();

  /**
   * @return Liste des enfants accessibles pour un noeud de type element. Ce tableau ne peut pas être partagé avec d'autres noeuds.
   *         <ul>
   *         <li>Si pas d'enfant lors de la création d'un noeud il faut affecter <code>vNode.setChildren(DiffNode.EMPTYARRAY_BNODES);</code> ou
   *         <code>vNode.setChildren(DiffNode.EMPTYARRAY_CNODES);</code>.</li>
   *         <li>Si une action mute le tableau, il faut venir le modifier l'occurrence propriété de ce noeud, soit par allocation, soit par copie
   *         profonde</li>
   *         </ul>
   *         Pour des type autres que élément, la valeur est à null
   */
  IDiffNode[] getChildren();

  /**
   * Cumul du Namespace et du NameLocal : {ns}?lname
   * 
   * @return le nom complet, ou null si l'info n'est pas pertinente (Text, PI, Document etc)
   */
  String getQName();

  /**
   * @return un nom court destiné à "immédiatement comprendre ce que le noeud pointe dans une visualisation". Il est près pour l'impression du
   *         xml.
   */
  String getLName();

  /**
   * @return le NS, ou null si l'info n'est pas pertinente (Text, PI, Document, Element sans NS etc)
   */
  String getNs();

  /**
   * @return Liste des attributs accessibles pour un noeud de type element. Ce tableau ne peut pas être partagé avec d'autres noeuds.
   *         <ul>
   *         <li>Si pas d'enfant lors de la création d'un noeud il faut affecter <code>vNode.setAttributes(DiffNode.EMPTYARRAY_BNODES);</code> ou
   *         <code>vNode.setAttributes(DiffNode.EMPTYARRAY_CNODES);</code>.</li>
   *         <li>Si une action mute le tableau, il faut venir le modifier l'occurrence propriété de ce noeud, soit par allocation, soit par copie
   *         profonde</li>
   *         </ul>
   *         Pour des type autres que élément, la valeur est à null.
   */
  IDiffNode[] getAttributes();

  /**
   * @param pNS l'espace de nommage (peut être la chaîne vide si l'attribut n'est pas dans un NS)
   * @param pLName le nom de l'attribut
   * @return le noeud d'attribut portant ce nom attribut, ou null si non trouvé ou si aucun attribut, ou si ce noeud est autre qu'un noeud
   *         élément.
   */
  IDiffNode getAttribute(String pNS, String pLName);

  /**
   * @param pNS l'espace de nommage (peut être la chaîne vide si l'attribut n'est pas dans un NS)
   * @param pLName le nom de l'attribut
   * @return la valeur de l'attribut portant ce nom attribut, ou null si non trouvé ou si aucun attribut, ou si ce noeud est autre qu'un noeud
   *         élément.
   */
  String getAttrValue(String pNS, String pLName);

  /**
   * @return la valeur si le noeud est un text, un PI, un commentaire, et un attribut sinon null.
   */
  String getValue();

  /**
   * @return l'éventuel noeud frère précédent ou null
   */
  IDiffNode getPrevSibling();

  /**
   * @return l'éventuel noeud frère suivant ou null
   */
  IDiffNode getNextSibling();

  /**
   * Ecriture xml.
   */
  void toXml(ISerializerHandler pSerializer, SaxAttributes pReusedAtts) throws Exception;

  IDiffAnalyzer getAnalyzer(IDiffContext.IDiffContextInternal pContext);

  void setAnalyzer(IDiffAnalyzer pAnalyzer);

  IDiffScoreCalculator getTotalScoreCalculator(IDiffContext.IDiffContextInternal pContext);

  int getTotalScore(IDiffContext.IDiffContextInternal pContext);

  long getFingerPrint();

  <D> D getData(String pKey);

  <D> void setData(String pKey, D pData);

  boolean equalsName(IDiffNode pOther);

  boolean equalsDeep(IDiffNode pOther);
}
