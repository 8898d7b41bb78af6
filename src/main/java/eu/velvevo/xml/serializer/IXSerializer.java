package eu.velvevo.xml.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes to either a byte stream or a character stream, fed by SAX events or a DOM node.
 */
public interface IXSerializer {
	
  /* Different serialization methods */
  public static final String XSLMETHOD_xml         = "xml";
  public static final String XSLMETHOD_html        = "html";
  public static final String XSLMETHOD_xhtml       = "xhtml";
  public static final String XSLMETHOD_xhtmlpoly   = "xhtmlpoly";
  public static final String XSLMETHOD_text        = "text";
  public static final String XSLMETHOD_js          = "js";
  public static final String XSLMETHOD_json        = "json";
	
	public XOutputFormat getOutputFormat();
	public void setOutputFormat(XOutputFormat outputFormat);
	public void setOutputByteStream(OutputStream bs);
	public OutputStream getOutputByteStream();
	public void setOutputCharStream(Writer writer);
  public Writer getOutputCharStream();
	/**
	 * Both adapters write to the configured output and may throw IOException.
	 */
	public ISerializerHandler asContentHandler() throws IOException;
	public IDOMSerializer asDOMSerializer() throws IOException;
  
	/**
	 * Réinitialise tout ce qui a été projeté sur ce sérialiseur et en conservant le même fichier / outputFormat.<br/>
	 * Si les streams ont été projetés, ils ne sont toutefois pas fermés et doivent être refermés par la méthode close<br/>
	 * @return true s'il n'a pas encore été utilisé.
	 */
  public boolean reset();	
}
