/*
 * Tests DOMCanonizer: its string and attribute whitespace helpers, and whole-document
 * serialization in the modes nsOnly, normal and indented. parse writes the XML to a temporary file
 * and reads it with a Xerces DOMParser set to build a DocumentImpl. serialize and canonize run the
 * canonizer on such a document and return its UTF-8 output. The expected outputs show namespace
 * prefixes being reassigned, attributes sorted in normal and indented modes, line breaks added in
 * indented mode, and predefined prefixes taking precedence.
 */
package eu.velvevo.xml.serializer.xerces.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer.ECanonizerMode;
import eu.velvevo.xml.xalan.stree.DocumentImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;

class DOMCanonizerTest {

  static final String DOC = """
      <?xml version="1.0"?>
      <r xmlns="urn:a" z="1" b="2">
        <a:c xmlns:a="urn:a" xmlns:b="urn:b" x="&quot;&#10;" b:y="3">a&amp;b</a:c><b:d xmlns:b="urn:c"/>
        <e xmlns="urn:d" xml:space="preserve"> <f/> </e>
      </r>
      """;

  @TempDir
  Path fDir;

  Document parse(String pXml) throws Exception {
    Path vFile = fDir.resolve("doc.xml");
    Files.writeString(vFile, pXml);
    DOMParser vParser = new DOMParser();
    // The document class is set by name, so the DOM is built as a DocumentImpl rather than the
    // parser's default class.
    vParser.setProperty("http://apache.org/xml/properties/dom/document-class-name", DocumentImpl.class.getName());
    vParser.parse(vFile.toUri().toString());
    return vParser.getDocument();
  }

  String serialize(ECanonizerMode pMode, Map<String, String> pPrefixes) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // DOC is parsed anew on each call, so changes one mode makes to the tree never reach the next.
    new DOMCanonizer(pMode).setPredefinedPrefixes(pPrefixes).serializeDoc(parse(DOC), true, vOut);
    return vOut.toString(StandardCharsets.UTF_8);
  }

  @Test
  void canonizeStringCollapsesAndTrimsSpaces() throws Exception {
    // Each run of whitespace becomes one space. The second flag drops a leading space and the
    // third a trailing one, yet " \n " with only the second flag still gives one space.
    assertEquals("a b c", DOMCanonizer.canonizeString(" \ta  b\nc ", true, true));
    assertEquals(" a b ", DOMCanonizer.canonizeString("  a\tb  ", false, false));
    assertEquals("a b", DOMCanonizer.canonizeString("a b ", false, true));
    assertEquals(" ", DOMCanonizer.canonizeString(" \n ", true, false));
    String vVal = " a b ";
    // A string already in the wanted form comes back as the same instance.
    assertSame(vVal, DOMCanonizer.canonizeString(vVal, false, false));
    Attr vAtt = parse("<r a=' x  y '/>").getDocumentElement().getAttributeNode("a");
    // canonizeValue rewrites the attribute in place: with these flags the leading space goes and
    // the trailing one stays.
    DOMCanonizer.canonizeValue(vAtt, true, false);
    assertEquals("x y ", vAtt.getValue());
  }

  @Test
  void canonizeDocAndSerializeInThreeModes() throws Exception {
    // One prefix a namespace: "a" gives way to the default one, "b" and "" taken give b1 and x1.
    assertEquals("""
        <?xml version="1.0" encoding="UTF-8"?>
        <r xmlns="urn:a" z="1" b="2" xmlns:b="urn:b" xmlns:b1="urn:c" xmlns:x1="urn:d">
          <c x="&#34;&#10;" b:y="3">a&amp;b</c><b1:d/>
          <x1:e xml:space="preserve"> <x1:f/> </x1:e>
        </r>
        """, serialize(ECanonizerMode.nsOnly, Map.of()));
    // Normal mode keeps the nsOnly prefixes but sorts attributes and declarations by qualified
    // name: b, xmlns, xmlns:b, xmlns:b1, xmlns:x1, z.
    assertEquals("""
        <?xml version="1.0" encoding="UTF-8"?>
        <r b="2" xmlns="urn:a" xmlns:b="urn:b" xmlns:b1="urn:c" xmlns:x1="urn:d" z="1">
          <c b:y="3" x="&#34;&#10;">a&amp;b</c><b1:d/>
          <x1:e xml:space="preserve"> <x1:f/> </x1:e>
        </r>
        """, serialize(ECanonizerMode.normal, Map.of()));
    // Indented mode adds a line break between c and b1:d. The content of e, under xml:space
    // preserve, is left as it was.
    assertEquals("""
        <?xml version="1.0" encoding="UTF-8"?>
        <r b="2" xmlns="urn:a" xmlns:b="urn:b" xmlns:b1="urn:c" xmlns:x1="urn:d" z="1">
          <c b:y="3" x="&#34;&#10;">a&amp;b</c>
          <b1:d/>
          <x1:e xml:space="preserve"> <x1:f/> </x1:e>
        </r>
        """, serialize(ECanonizerMode.indented, Map.of()));
  }

  @Test
  void predefinedPrefixWinsAndIsDeclaredOnlyWhenUsed() throws Exception {
    // q is predefined for urn:b, so it takes b's place there and frees b for urn:c. u's namespace
    // never occurs, so u is not declared.
    assertEquals("""
        <?xml version="1.0" encoding="UTF-8"?>
        <r b="2" xmlns="urn:a" xmlns:b="urn:c" xmlns:q="urn:b" xmlns:x1="urn:d" z="1">
          <c q:y="3" x="&#34;&#10;">a&amp;b</c><b:d/>
          <x1:e xml:space="preserve"> <x1:f/> </x1:e>
        </r>
        """, serialize(ECanonizerMode.normal, Map.of("q", "urn:b", "u", "urn:unused")));
  }

  String canonize(String pXml) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // nsOnly mode with no predefined prefixes, for the prefix cases below.
    new DOMCanonizer(ECanonizerMode.nsOnly).serializeDoc(parse(pXml), true, vOut);
    return vOut.toString(StandardCharsets.UTF_8);
  }

  @Test
  void namespacesKeptWhenPrefixesMove() throws Exception {
    // An attribute in the default namespace keeps a prefix of it.
    assertEquals("""
        <?xml version="1.0" encoding="UTF-8"?>
        <r xmlns="urn:a" xmlns:a="urn:a" a:y="1"/>
        """, canonize("<r xmlns='urn:a' xmlns:a='urn:a' a:y='1'/>"));
    // A root in no namespace keeps the empty prefix.
    assertEquals("""
        <?xml version="1.0" encoding="UTF-8"?>
        <r xmlns:x1="urn:b"><x1:c/></r>
        """, canonize("<r><c xmlns='urn:b'/></r>"));
    // A root's unused declaration of a prefix given to another namespace gives way.
    assertEquals("""
        <?xml version="1.0" encoding="UTF-8"?>
        <a:r xmlns:a="urn:a" xmlns="urn:c" xmlns:q="urn:d"><c/><q:d/></a:r>
        """, canonize("<a:r xmlns:a='urn:a' xmlns='urn:b' xmlns:q='urn:b'><c xmlns='urn:c'/><q:d xmlns:q='urn:d'/></a:r>"));
  }
}
