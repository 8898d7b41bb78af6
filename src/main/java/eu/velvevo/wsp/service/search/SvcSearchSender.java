/*
 * Writes the results of a search dialog into the HTTP response, in the format the request asks
 * for. xSendDialogResult checks the dialog's action and error, then sets an optional attachment
 * header. It picks the format from the "format" parameter or from the request's result type, and
 * hands the row iterator to one builder method. The JSON and CSV builders read each row's values
 * by index, in the order of the request's column names. The scwsp builder writes a zip holding a
 * ".wspmeta" entry and the rows' source nodes; xZip and xEnsureFolderDeclared share one set of
 * written URIs, so each folder or file gets one entry and parents come first.
 */
package eu.velvevo.wsp.service.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.csv.CsvSerializer;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.facet.export.ExportRenamingPlan;
import eu.velvevo.facet.export.IFacetExporter;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.service.export.SvcExport;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSearchSender extends SenderHttpResponseBase{
  public static final SvcSearchSender SINGLETON = new SvcSearchSender();

  public static final String  PARAM_FORMAT = "format";
  public static final String  PARAM_DOWNLOADFILENAME = "downloadFileName";
  public static final String  FORMAT_JSONARRAYURIS = "jsonArrayUris";
  public static final String  FORMAT_JSONARRAYCOLUMNS = "jsonArrayColumns";
  public static final String  FORMAT_JSON = "json";
  public static final String  FORMAT_CSV = "csv";
  public static final String  FORMAT_SCWSP = "scwsp";
  public static final String  FORMAT_COUNT = "count";
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSearchDialog vDialog = (SvcSearchDialog) pDialog;
    String vCdAction = pDialog.getCdAction();
    // Actions other than these two write nothing here.
    if("Search".equals(vCdAction) || "SearchRepos".equals(vCdAction)) {
      if (vDialog.getError() != null){
        // On a dialog error a 500 is sent and no results are read.
        sendError500(vDialog.getError(),pResp); 
      }else{
        String vDownloadFileName = pReq.getParameter(PARAM_DOWNLOADFILENAME);
        if (vDownloadFileName != null){
          // Whitespace is stripped from the given name, so "my results.csv" becomes
          // "myresults.csv". Without the parameter no Content-Disposition header is set.
          pResp.setHeader("Content-Disposition","attachment;filename="+vDownloadFileName.replaceAll("\\s",""));
        }
        Iterator<ISearchResultRow> vResults =  vDialog.getResults();      
        String vFormat = pReq.getParameter(PARAM_FORMAT);
        // A missing or empty format falls back on the request's result type: a count request gets
        // plain text, and any other gets the columns-and-rows JSON.
        if(vFormat == null || vFormat.length() ==0){
          vFormat =  vDialog.getRequest().getResultType() == ISearchRequest.ResultType.count ? FORMAT_COUNT :  FORMAT_JSONARRAYCOLUMNS; 
        }
        // Format names are compared case-sensitively with equals, so "JSON" is not recognised and
        // reaches the exception below.
        if(vFormat.equals(FORMAT_JSONARRAYCOLUMNS)){
          pResp.setContentType("application/json; charset=UTF-8");
          buildJsonArrayColumns(pResp,vResults,vDialog);
        } else if(vFormat.equals(FORMAT_JSON)){
          pResp.setContentType("application/json; charset=UTF-8");
          buildJson(pResp,vResults,vDialog);
        }else if(vFormat.equals(FORMAT_JSONARRAYURIS)){
          pResp.setContentType("application/json; charset=UTF-8");
          buildJsonArrayUri(pResp,vResults);
        }else if(vFormat.equals(FORMAT_CSV)){
          pResp.setContentType("text/csv; charset=UTF-8");
          buildCsv(pReq,pResp,vResults,vDialog);
        }else if(vFormat.equals(FORMAT_COUNT)){
          pResp.setContentType("text/plain; charset=UTF-8");
          buildCount(pResp,vResults);
        }else if(vFormat.equals(FORMAT_SCWSP) && "Search".equals(vCdAction)){
          buildScwsp(pResp,vResults,vDialog.getWorkspace());
        }else{
          throw new ScException("Format unknown : " + vFormat);
        }
      }
    }
  }
  
  /**
   * Emits {"results":[uri,...]} with one row URI per result; no column values are read.
   */
  protected void buildJsonArrayUri(HttpServletResponse pResp, Iterator<ISearchResultRow> pResults) throws Exception{
    IJsonSerializer vJson = new JsonSerializer(getWriterUTF8(pResp));
    vJson.startObject();
    vJson.key("results");
    vJson.startArray();
    while(pResults.hasNext()){
      ISearchResultRow vRow = pResults.next();
      vJson.valString(vRow.getRowUri());
    }
    vJson.endArray();
    vJson.endObject();
  }
  
  /**
   * Emits {"columns":[names],"results":[[v0,v1,...],...]}, each inner array holding a row's values
   * in column order. Closing the writer at the end of the try also closes the response output
   * stream.
   */
  protected void buildJsonArrayColumns(HttpServletResponse pResp, Iterator<ISearchResultRow> pResults, SvcSearchDialog pDialog) throws Exception{
    List<String> vColumns = pDialog.getRequest().getColumnNames();
    int vCountCol = vColumns.size();
    try(Utf8BufferedWriter vWriter= new Utf8BufferedWriter(pResp.getOutputStream())){
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();
      vJson.key("columns");
      vJson.startArray();
      for (String vString : vColumns) {
        vJson.valString(vString);
      }
      vJson.endArray();
      vJson.key("results");
      vJson.startArray();
      while(pResults.hasNext()){
        ISearchResultRow vRow = pResults.next();
        vJson.startArray();
        // An exception from a column value is not caught here and propagates out of the method;
        // only the CSV builder substitutes failing values.
        for(int i=0; i<vCountCol;++i){
          vJson.val(vRow.getColumnValue(i));     
        }
        vJson.endArray();
      }  
      vJson.endArray();
      vJson.endObject();
    }  
  }

  /**
   * Emits one object per row, keyed by column name. For example, columns [title, uri] give
   * [{"title":...,"uri":...},...], and zero rows give [].
   */
  protected void buildJson(HttpServletResponse pResp, Iterator<ISearchResultRow> pResults, SvcSearchDialog pDialog) throws Exception{
    List<String> vColumns = pDialog.getRequest().getColumnNames();
    int vCountCol = vColumns.size();
    try(Utf8BufferedWriter vWriter= new Utf8BufferedWriter(pResp.getOutputStream())){
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startArray();
      while(pResults.hasNext()){
        ISearchResultRow vRow = pResults.next();
        vJson.startObject();
        for(int i=0; i<vCountCol;++i){
          vJson.key(vColumns.get(i)).val(vRow.getColumnValue(i));
        }
        vJson.endObject();
      }   
      vJson.endArray();
    }
  }

  /**
   * Request parameters tune the output. "escapeOnlyIfNeeded" and "addColumnNames" go through
   * Boolean.parseBoolean, so anything but a case-insensitive "true", including absence, means
   * false.
   */
  protected void buildCsv(HttpServletRequest pReq, HttpServletResponse pResp, Iterator<ISearchResultRow> pResults, SvcSearchDialog pDialog) throws Exception{
    try(Utf8BufferedWriter vWriter= new Utf8BufferedWriter(pResp.getOutputStream())){
      CsvSerializer vSerializer = new CsvSerializer(vWriter)
        .setEscapeOnlyIfNeeded(Boolean.parseBoolean(pReq.getParameter("escapeOnlyIfNeeded")));
      String vFieldSep = pReq.getParameter("fieldSeparator");
      if(vFieldSep != null && vFieldSep.length()>0){
        // Only the first character is used, so both ";;" and ";x" set ';'.
        vSerializer.setFieldSeparator(vFieldSep.charAt(0));
      }
      String vLineSep = pReq.getParameter("lineSeparator");
      if(vLineSep != null && vLineSep.length()>0){
        vSerializer.setLineSeparator(vLineSep);
      }
      List<String> vColumns = pDialog.getRequest().getColumnNames();
      int vCountCol = vColumns.size();
      // The flag makes newLine come before every row except the first line, so no line separator
      // is written after the last row. Once a header has been written, the first row is also
      // preceded by one.
      boolean vFirstLine = true;
      if(Boolean.parseBoolean(pReq.getParameter("addColumnNames"))){
        for (String vName : vColumns) {
          vSerializer.valString(vName);
        }
        vFirstLine = false;
      }
      while(pResults.hasNext()){
        if(vFirstLine){
          vFirstLine=false;
        }else{
          vSerializer.newLine();
        }
        ISearchResultRow vRow = pResults.next();
        for(int i=0; i<vCountCol;++i){
          Object vVal;
          try {
            vVal = vRow.getColumnValue(i);
          }catch (Exception e) {
            LogMgr.publishException(e);
            // A failing value is logged and replaced by a marker, so the remaining cells and rows
            // are still written.
            vVal = "!ERROR!";
          }
          vSerializer.val(vVal);
        }
      }  
    }
  }

  /**
   * Expects the iterator to hold at least one row. The value of that row's "#count" column is
   * written as text, and any further rows are ignored.
   */
  protected void buildCount(HttpServletResponse pResp, Iterator<ISearchResultRow> pResults) throws Exception{
    ISearchResultRow vRow = pResults.next();
    Object vResult = vRow.getColumnValue("#count");
    pResp.getOutputStream().write(vResult.toString().getBytes());
  }
  
  /**
   * Used as the CRC of zero-length directory entries. A STORED entry needs its size and CRC set
   * before putNextEntry, or ZipOutputStream rejects it.
   */
  protected static final long EMPTY_CRC = 0L;

  protected void buildScwsp(HttpServletResponse pResp, Iterator<ISearchResultRow> pResults, IHWorkspace pWsp) throws Exception{
    pResp.setContentType("application/jar");
    // The zip is written straight into the response. Closing it in the finally block finishes the
    // zip's central directory and closes the response stream.
    ZipOutputStream vZipOutput = new ZipOutputStream(new BufferedOutputStream(pResp.getOutputStream()));
    try{
      // Holds the source URIs of the folders and files already written, so that each entry is
      // written once, even when a result lies inside a folder also found.
      HashSet<String> vFolders = new HashSet<>();

      ZipEntry vEntry = new ZipEntry(".wspmeta");
      vZipOutput.putNextEntry(vEntry);
      Utf8BufferedWriter vMetaWriter = new Utf8BufferedWriter(vZipOutput);
      pWsp.getWspDefinition().buildWspMeta().writeXml(new XmlWriterAppendable(vMetaWriter));
      // Flushed, not closed: the zip stream goes on with the next entries.
      vMetaWriter.flush();

      while(pResults.hasNext()){
        // Each row contributes its source node, and a folder row brings its whole subtree.
        xZip(pResults.next().getSrcNode(), vZipOutput, vFolders);
      }
    }finally{
      vZipOutput.close();
    }
  }
  
  /**
   * Declares the node's ancestor folders first, then writes either a file entry or a folder entry
   * followed by its children. Content statuses other than 1 and 2 add nothing beyond the
   * ancestors.
   */
  protected void xZip(ISrcNode pSource, ZipOutputStream pStream, HashSet<String> pFolders) throws Exception {
    int vStatus = pSource.getContentStatus();
    xEnsureFolderDeclared(SrcFeatureUris.extractParentFromUri(pSource.getSrcUri()), pStream, pFolders);
    // 1: file content, 2: folder. A file already written is skipped.
    if (vStatus == 1 && pFolders.add(pSource.getSrcUri())) {
      // Entry names drop the URI's first character, so "/a/b.xml" becomes "a/b.xml".
      ZipEntry vEntry = new ZipEntry(pSource.getSrcUri().substring(1));
      vEntry.setTime(pSource.getLastModif());
      pStream.putNextEntry(vEntry);
      ISrcNode vSrc = pSource;
      
      IItemType vItemType = (IItemType)pSource.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
      if(vItemType != null) {
        // If the item type has an export module that implements IFacetExporter and the export
        // returns a node, that node's stream replaces the item's own content. The entry keeps the
        // source name and time.
        ExportRenamingPlan vRenamingPlan = new ExportRenamingPlan(pSource, true);
        IHModule vModule = vItemType.getModule(SvcExport.sCodeModuleExport);
        if (vModule != null && vModule instanceof IFacetExporter) {
          ISrcNode vExport = ((IFacetExporter)vModule).exportItem(vRenamingPlan, (IWspSrc)pSource.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE), null);
          if (vExport != null)
            vSrc = vExport;
        }
      }
      SrcFeatureStreams.writeTo(vSrc, pStream, false);
    } else if (vStatus == 2) {
      // A folder already declared or written gets no second entry, but its children are still
      // walked: those not written yet are added.
      if (pFolders.add(pSource.getSrcUri())) {
        // The trailing slash marks the entry as a directory in the zip.
        ZipEntry vEntry = new ZipEntry(pSource.getSrcUri().substring(1).concat("/"));
        vEntry.setTime(pSource.getLastModif());
        vEntry.setSize(0L);
        vEntry.setMethod(ZipEntry.STORED);
        vEntry.setCrc(EMPTY_CRC);
        pStream.putNextEntry(vEntry);
      }
      List<ISrcNode> vList = new ArrayList<>();
      pSource.listChildrenNodes(vList);
      // Children are walked depth-first, in the order listChildrenNodes gives them.
      for (int i = 0; i < vList.size(); i++)
        xZip(vList.get(i), pStream, pFolders);
    }
  }
    
  /**
   * Recurses up to the root before writing, so "/a/b" yields "a/" and then "a/b/". An empty URI
   * ends the recursion, and folders already in the set are skipped. These entries carry no
   * modification time, unlike folders written by xZip.
   */
  protected void xEnsureFolderDeclared(String pSrcUri, ZipOutputStream pStream, HashSet<String> pFolders) throws Exception {
    if (pSrcUri.length() != 0 && !pFolders.contains(pSrcUri)) {
      xEnsureFolderDeclared(SrcFeatureUris.extractParentFromUri(pSrcUri), pStream, pFolders);
      ZipEntry vEntry = new ZipEntry(pSrcUri.substring(1).concat("/"));
      vEntry.setSize(0L);
      vEntry.setMethod(ZipEntry.STORED);
      vEntry.setCrc(EMPTY_CRC);
      pStream.putNextEntry(vEntry);
      // Recorded after its entry is written, so xZip later gives this folder no second entry.
      pFolders.add(pSrcUri);
    }
  }


}
