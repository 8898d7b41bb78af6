/*
 * Reads the first bytes of a Flash file and reports its header properties as a small UTF-8 XML
 * document. The source is adapted through ImgSrcBase. Up to 4096 bytes are buffered and handed
 * with the stream to FlashHeader.buildHeader. The header subtype it returns selects either a
 * swfHeader or an flvHeader element with attributes, or a formatUnknown element. The result may be
 * a File, an OutputStream or a Writer. The image source and XML writer are closed whatever the
 * outcome.
 */
package eu.velvevo.transform.flash;

import com.velvevo.s.fw.utils.HCharSeqUtil;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.flash.parser.FlashHeader;
import eu.velvevo.transform.flash.parser.FlvHeader;
import eu.velvevo.transform.flash.parser.SwfHeader;
import eu.velvevo.transform.img.IImgSrc;
import eu.velvevo.transform.img.ImgSrcBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

public class TfmFlashProps extends TfmBase {
  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    IXmlWriter vXmlWriter = null;

    // The adapted source owns the input stream and is closed in the finally block.
    IImgSrc vImgSrc = ImgSrcBase.createImgSrc(pSrc);
    try {
      byte[] vData = new byte[4096];
      InputStream vStream = vImgSrc.getInputStream();

      // A single read may return fewer bytes than asked, so the loop keeps reading until the
      // 4096-byte buffer is full or the stream ends. The byte count is not passed on: buildHeader
      // gets the whole array plus the stream for any further reading.
      int vRead = vStream.read(vData);

      while (vRead != -1 && vRead < vData.length) {
        int vRead2 = vStream.read(vData, vRead, vData.length - (vRead));

        if (vRead2 == -1) {
          break;
        } else {
          vRead += vRead2;
        }
      }

      FlashHeader vHeader = FlashHeader.buildHeader(vData, vStream);

      Writer vResult = null;
      // Streams and files are wrapped in a UTF-8 writer so the bytes match the encoding declared
      // in the XML header; a Writer is used directly with the caller's own encoding.
      if (pRes instanceof OutputStream) {
        vResult = new Utf8BufferedWriter((OutputStream) pRes);
      } else if (pRes instanceof File) {
        vResult = new Utf8BufferedWriter(new FileOutputStream((File) pRes));
      } else if (pRes instanceof Writer) {
        vResult = (Writer) pRes;
      }
      vXmlWriter = new XmlWriterAppendable(vResult);

      vXmlWriter.writeHeaderXml("utf-8");

      // Each known header type produces one empty element whose attributes carry its values;
      // integers go through HCharSeqUtil and other values through String.valueOf.
      if (vHeader instanceof SwfHeader) {
        SwfHeader vSwfHeader = (SwfHeader) vHeader;

        vXmlWriter.writeStartTag("swfHeader");

        vXmlWriter.writeAttribute("signature", vSwfHeader.getSignature());
        vXmlWriter.writeAttribute("version", HCharSeqUtil.hGetIntToString(vSwfHeader.getVersion()));
        vXmlWriter.writeAttribute("frameRate", String.valueOf(vSwfHeader.getFrameRate()));
        vXmlWriter.writeAttribute("numberOfFrames", String.valueOf(vSwfHeader.getNumberOfFrames()));
        // x1/y1 and x2/y2 are the minimum and maximum coordinates of the SWF frame bounds.
        vXmlWriter.writeAttribute("x1", HCharSeqUtil.hGetIntToString(vSwfHeader.getMinX()));
        vXmlWriter.writeAttribute("y1", HCharSeqUtil.hGetIntToString(vSwfHeader.getMinY()));
        vXmlWriter.writeAttribute("x2", HCharSeqUtil.hGetIntToString(vSwfHeader.getMaxX()));
        vXmlWriter.writeAttribute("y2", HCharSeqUtil.hGetIntToString(vSwfHeader.getMaxY()));

        vXmlWriter.writeEndEmptyTag();
      } else if (vHeader instanceof FlvHeader) {
        FlvHeader vFlvHeader = (FlvHeader) vHeader;

        vXmlWriter.writeStartTag("flvHeader");

        vXmlWriter.writeAttribute("version", HCharSeqUtil.hGetIntToString(vFlvHeader.getVersion()));
        vXmlWriter.writeAttribute("hasAudio", String.valueOf(vFlvHeader.getHasAudio()));
        vXmlWriter.writeAttribute("hasVideo", String.valueOf(vFlvHeader.getHasVideo()));
        vXmlWriter.writeAttribute("duration", String.valueOf(vFlvHeader.getDuration()));
        vXmlWriter.writeAttribute("audioCodec", vFlvHeader.getAudioCodec());
        vXmlWriter.writeAttribute("audioSampleRate", String.valueOf(vFlvHeader.getAudioSampleRate()));
        vXmlWriter.writeAttribute("audioSampleSize", String.valueOf(vFlvHeader.getAudioSampleSize()));
        vXmlWriter.writeAttribute("audioType", vFlvHeader.getAudioType());
        vXmlWriter.writeAttribute("videoCodec", vFlvHeader.getVideoCodec());
        vXmlWriter.writeAttribute("frameType", vFlvHeader.getFrameType());
        vXmlWriter.writeAttribute("width", HCharSeqUtil.hGetIntToString(vFlvHeader.getWidth()));
        vXmlWriter.writeAttribute("height", HCharSeqUtil.hGetIntToString(vFlvHeader.getHeight()));

        vXmlWriter.writeEndEmptyTag();
      } else {
        // Reached for any other header type, and also when buildHeader returns null, since
        // instanceof is false for null.
        vXmlWriter.writeEmptyTag("formatUnknown");
      }
    } catch (Exception e) {
      // Any failure is rethrown with a message saying property extraction failed.
      throw (Exception) LogMgr.addMessage(e, "Echec à l'extraction des propriétés d'une image.");
    } finally {
      try {
        // A failure when closing the XML writer is published instead of thrown, so the image
        // source below is still closed.
        if (vXmlWriter != null) {
          vXmlWriter.close();
        }
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      vImgSrc.close();
    }

  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    // The accepted result classes match the three branches that create the writer in transform.
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    return "text/xml";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".xml";
  }

  /**
   * Manual run: converts a local SWF file and prints the XML written into a StringWriter.
   */
  public static void main(String[] args) {
    try {
      TfmFlashProps vTr = new TfmFlashProps();
      StringWriter vRes = new StringWriter();
      vTr.transform(new File("C:\\test2.swf"), vRes, TfmParams.newTfmParamsOfType("swf2props"));
      System.out.println(vRes.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
