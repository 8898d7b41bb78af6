/*
 * Reduces an audio byte stream to waveform data made of one minimum and one maximum byte for each
 * fixed-size group of input bytes. The source and result are first normalised to buffered streams.
 * The group size comes from the 'ar' and 'r' parameters. A leading RIFF header is skipped before
 * the scan. Both streams are closed when the method ends, including streams passed in by the
 * caller.
 */
package eu.velvevo.transform.ffmpeg;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.BufferedOutputStream;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TfmWaveformData extends TfmBase {

  public static final String PARAM_AUDIO_RATE = "ar";
  public static final String PARAM_RATE = "r";

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    // Every accepted source ends up as one InputStream: a BufferedInputStream is used as is, while
    // a File or another InputStream is wrapped in one.
    InputStream vInStream;
    if (pSrc instanceof ISrcNode) {
      vInStream = ((ISrcNode)pSrc).newInputStream(true);
    } else if (pSrc instanceof File) {
      vInStream = new BufferedInputStream(new FileInputStream((File) pSrc));
    } else if (pSrc instanceof BufferedInputStream) {
      vInStream = (InputStream) pSrc;
    } else if (pSrc instanceof InputStream) {
      vInStream = new BufferedInputStream((InputStream) pSrc);
    } else {
      throw new ScException("Src type not allowed : " + pSrc.getClass());
    }

    OutputStream vOutStream;
    // Output is handled the same way; the finally block below closes it even when the caller
    // supplied it.
    if (pRes instanceof File) {
      vOutStream = new BufferedOutputStream(new FileOutputStream((File) pRes));
    } else if (pRes instanceof BufferedOutputStream) {
      vOutStream = (OutputStream) pRes;
    } else if (pRes instanceof OutputStream) {
      vOutStream = new BufferedOutputStream((OutputStream) pRes);
    } else {
      throw new ScException("Src type not allowed : " + pRes.getClass());
    }

    try {
      String vAudioRateStr = pParams.getParamValue(PARAM_AUDIO_RATE);
      if (vAudioRateStr == null) {
        throw new ScException("Parameter 'ar' not specified.");
      }
      int vAudioRate;
      // A trailing "k" multiplies by 1000, so "44k" gives 44000; any other non-numeric text makes
      // parseInt throw.
      if (vAudioRateStr.endsWith("k")) {
        vAudioRate = Integer.parseInt(vAudioRateStr.substring(0, vAudioRateStr.length() - 1)) * 1000;
      } else {
        vAudioRate = Integer.parseInt(vAudioRateStr);
      }

      // Le paramètre r (rate), indique combien de points générer par seconde.
      int vRate = pParams.hasParamValue(PARAM_RATE) ? Integer.parseInt(pParams.getParamValue(PARAM_RATE)) : 100;

      // Nombre d'octets lus pour chaque point généré.
      int vRatio = vAudioRate / vRate;

      // Si fichier wav, on passe l'entête.
      vInStream.mark(4);
      // The first 4 bytes are read to detect a RIFF header; fewer than 4 bytes aborts the
      // transform.
      byte[] vWavHead = new byte[4];
      if (vInStream.read(vWavHead, 0, 4) != 4) {
        throw LogMgr.newException("Input stream empty or too small.");
      }
      // Brutal, mais ça convient.
      if (new String(vWavHead).equals("RIFF")) {
        // Together with the 4 bytes already read, 44 bytes are passed over before sampling.
        vInStream.skip(40);
      } else {
        // Returns to the mark so the 4 bytes read are sampled like the rest.
        vInStream.reset();
      }

      // Pour chaque groupe de vRatio octets, on écrit le minimum et le maximum.
      int min = 255;
      int max = 0;
      int b;
      // i counts the bytes left in the current group; with ar=44k and r=100 the group is 44000/100
      // = 440 bytes, giving 100 point pairs per second of input.
      int i = vRatio;
      while ((b = vInStream.read()) != -1) {
        if (b < min) {
          min = b;
        }
        if (b > max) {
          max = b;
        }

        // When a group is complete its min then max are written, and both are reset to the
        // opposite extremes so the next byte replaces them.
        if (--i == 0) {
          vOutStream.write(min);
          vOutStream.write(max);
          min = 255;
          max = 0;
          i = vRatio;
        }
      }
      // A trailing partial group is written only when more than half of it was read: with 440-byte
      // groups, a 300-byte tail leaves i=140 < 220 and is written, while a 100-byte tail leaves
      // i=340 and is dropped, as is an empty input (i=440).
      if (i < vRatio / 2) {
        vOutStream.write(min);
        vOutStream.write(max);
      }

    } finally {
      // Output is flushed before it is closed, so buffered pairs are pushed to the target.
      vInStream.close();
      vOutStream.flush();
      vOutStream.close();
    }
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    return "application/octet-stream";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".wfm";
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    // The accepted classes match the source branches in transform.
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);

  }

}
