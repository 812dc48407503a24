package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.lists.ListDescriptor;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.Lock;
import mellevex.util.Syslog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/** Prints request results table.
*/
public class Table {
	public static final int SAFETY_LIMIT	= 50;
	public static final int WATCH_LIMIT	= 30;

	TableDescriptor		m_descriptor;	//table descriptor
	Column[]		m_column;	//table itself
	Column[]		m_extColumns;
	
	int m_iwidth = 0;
	protected boolean m_bIsExportable = false;
	
	/** Check if output is to be exported*/
	public static boolean isExporting(IMSession session ) {
		return null != session.imRequest.getVal("cExport");
	}
	
	/** If downloading table just print the header and table
	 * @param session
	 * @return true when output has been generated
	 * @throws IOException
	 */
	public boolean handleExport(IMSession session ) throws IOException {
		// This marks the table exportable even when the request does not export, so
		// printPageNavigation later shows the Export link. It must therefore run before
		// printPageNavigation.
		m_bIsExportable = true;
		if ( !isExporting( session ) )
			return false;
		
		// The export body is tab-separated text sent with the Excel content type. The header and
		// data rows both follow the table params' field order.
		session.response.setContentType("application/vnd.ms-excel"); 
		printTabSepHeaderRow( session.out );
		printTabSepPageContent( session.out, false );
		return true;		
	}
	
	private void tableInit() {
		String		fields[] = m_descriptor.getTableParams().getFields();
		Hashtable	extColumn = m_descriptor.getExtraColumns();
		Vector		col = new Vector();

		//compose the table body (first from the table params' fields)
		for (int i = 0; i < fields.length; i++) {
			DataHeader	header = new DataHeader(m_descriptor, fields[i]);
			DataCell	cell = new DataCell(m_descriptor, fields[i]);
			col.add(new Column(header, cell, fields[i]));
			m_iwidth += cell.getColspan();
		}

		boolean bHasFIRST = false;
		//add 'extra' columns (the "_FIRST" one goes to the front)
		if (extColumn != null) {
			Enumeration	en = extColumn.keys();
			while (en.hasMoreElements()){
				String	sKey = (String)en.nextElement();
				Column	column = (Column)extColumn.get(sKey);
				// Width counts every extra column's colspan, including the "_FIRST" one.
				m_iwidth += column.m_cell.getColspan();
				// An extra column keyed "_FIRST" is put in front of all the others. The other
				// extra columns keep the Hashtable's enumeration order, which is not fixed.
				if (sKey.equals("_FIRST")) {
					bHasFIRST = true;
					col.add(0, column);
				} else {
					col.add(column);
				}
			}
		}

		//move table
		m_column = (Column[])col.toArray(new Column[0]);


		//the external table may use a different first column
		if (bHasFIRST) {
			Column	column = m_descriptor.getExtFirstCol();
			if (column != null){
				// This replaces slot 0 only when a "_FIRST" extra column was inserted there.
				// Otherwise slot 0 is a regular field column and stays as it is.
				col.set(0, column);
			}
		}

		//move external table
		m_extColumns = (Column[])col.toArray(new Column[0]);
		
	}
	
	/** Creates a new instance of Table */
	public Table( TableDescriptor descriptor ) {
		m_descriptor = descriptor;
		m_column = null;
		tableInit();
	}

	/** Prints html table header row cells - taking table's descriptor object and table properties object into account.
	 * @param session session whose output receives header row html code
	 * @param tableProp associated TableProperties object
	 * @throws IOException while accesing writer
	 */
	protected void printHeader( IMSession session, TableProperties tableProp ) throws IOException {
		printHeader( session, tableProp, true );
	}
	
	/** Prints html table header row cells - taking table's descriptor object and table properties object into account.
	 * @param session session whose output receives header row html code
	 * @param tableProp associated TableProperties object
	 * @param bIncludeSort to determine if sort feature should be included
	 * @throws IOException while accesing writer
	 */
	protected void printHeader( IMSession session, TableProperties tableProp, boolean bIncludeSort ) 
		throws IOException {
		session.out.println( "<TR class=HeaderRow><!--first header row-->" );
		for (int i = 0; i < m_column.length; i++) {
			m_column[i].getHeader().printFirstRow(session, bIncludeSort);
		}
		session.out.println( "</TR>" );

		session.out.println( "<TR class=HeaderRow><!--second header row-->" );
		for (int i = 0; i < m_column.length; i++) {
			m_column[i].getHeader().printSecondRow(session, bIncludeSort);
		}
		session.out.println( "</TR>" );
	}

	/** Prints html table footer if there is some footer in columns - taking table's descriptor object and table properties object into account.
	 * @param out output stream which is to receive footer row html code
	 * @param tableProp associated TableProperties object
	 * @throws IOException while accesing writer
	 */
	protected void printFooter(JspWriter out,  TableProperties tableProp ) throws IOException {
		// lets check if there is footer in some of DataCell
		boolean	bFooter = false;
		for (int i = 0; i < m_column.length; i++) {
			bFooter = bFooter || m_column[i].getFooter() != null;
		}
		if (bFooter) {
			out.println("<TR class=BgShadow>");
			Footer	ft = new NormalFooter(m_descriptor);
			for (int i = 0; i < m_column.length; i++) {
				Footer	f = m_column[i].getFooter();
				if (null == f) {
					// A single shared NormalFooter fills the columns without a footer. Its colspan
					// is reset for each such column before it prints.
					f = ft;
					f.setColspan(m_column[i].getCell().getColspan());
				}
				f.print(out);
			}
			out.println("</TR>");
		}
	}

	/** Prints one html table data row comprised of cells constructed from result at pResult current position.
	 * @param session session whose output receives data row html code
	 * @param pResult result object, position of which must be set to some valid row
	 * @param pParentResult parent result of an expanded row, or null
	 * @param rowType row style
	 * @param rowNum row number
	 * @param expandable whether the table has expandable rows
	 */
	protected void printDataRow(IMSession session, Result pResult, Result pParentResult,
		int rowType, int rowNum, boolean expandable) throws IOException {
		session.out.println("<SCRIPT language=\"JavaScript\">");
		if ( m_descriptor.isUpdatable() )
			session.out.println( JSHelper.getPureJSVarDef( "rowId_" + rowNum, pResult.getRowID() ) );
		// expArray is declared by printTableWithoutPageNavigation only when rows are expanded, so
		// expandable must be true only in that case.
		if(expandable) session.out.println("expArray["+rowNum+"]="+ (pParentResult!=null));
		session.out.println("</SCRIPT>\n");
		session.out.println("<TR class=DataRow>");

		int	colspan = 0;
		// The running colspan gives each cell its starting column offset. Example: colspans 1, 2,
		// 1 yield offsets 0, 1, 3.
		for (int i = 0; i < m_extColumns.length; i++) {
			Cell	cell = m_extColumns[i].getCell();
			cell.print(session, pResult, pParentResult, rowType, colspan, rowNum);
			colspan += cell.getColspan();
		}

		session.out.println("</TR>");
	}

	protected void printAJAXRows(IMSession session, Result pResult, Result pParentResult, int rowNum) throws IOException {
		int	colspan = 0;
		for (int i = 0; i < m_extColumns.length; i++) {
			Cell	cell = m_extColumns[i].getCell();
			cell.printAJAX(session, pResult, pParentResult, colspan, rowNum);
			colspan += cell.getColspan();
		}
	}

	public void printOneRowTable(IMSession session  ) throws IOException {
		if (m_column == null) return;
		
		JspWriter	out = session.out;
		TableProperties 	tableProp = m_descriptor.getTableProperties();
		Result		result = m_descriptor.getResult();

		out.print("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");

		printHeader(session, tableProp, false);
		StringBuffer tmpUpdate = null;
		try {
			// getRowID is called only as a probe. A result without row ids throws a
			// RuntimeException, and then no update query is collected.
			result.getRowID();
			tmpUpdate = new StringBuffer( 1024 );
		} catch ( RuntimeException rt ) {
		}
		if ( tmpUpdate != null )
				tmpUpdate.append( "&" + Helper.URLEncode( "id_" + result.getRowID() ) + "=" + 0 );
		printDataRow(session, result, null, 0, 0, false);
		if ( tmpUpdate != null && tmpUpdate.length() > 0 ) {
			if ( session.request.getParameter( "cQV" ) != null ) {
				tmpUpdate.append( "&" + "cQV" + "=" + result.getRowID() );
			}
			out.println( JSHelper.getJSVarDef( "updateDataQuery", tmpUpdate.toString() ) );
		}
		out.print("</TABLE>");
	}

	/** Prints html table with all rows currently present in result - taking table's descriptor object and table properties object into account.
	 * @param session session whose output receives the table html code
	 */
	public void printTableWithoutPageNavigation(IMSession session  ) throws IOException {
		printTableWithoutPageNavigation(session, null, true);
	}

	public void printTableWithoutPageNavigation(IMSession session, String myForm, boolean bIncludeSort  ) throws IOException {
		StringBuffer tmpUpdate = null;
		if (m_column == null) return;

		JspWriter		out = session.out;
		TableProperties 	tableProp = m_descriptor.getTableProperties();
		Result			result = m_descriptor.getResult();

		//need form if batch column defined
		boolean bBatchCol = false;
		for ( int i = 0; i < m_column.length; ++i ) {
			if ( m_column[i].getHeader() instanceof BatchHeader ) {
				bBatchCol = true;
				break;
			}
		}

		if ( bBatchCol ) {
			// The batch column's check boxes need an enclosing form named Batch. The generated
			// Select_ script walks document.Batch.
			session.out.println( "<form STYLE=\"margin: 0px; padding: 0px;\" id=batchForm name=Batch" + m_descriptor.formParams + ">" );
			if ( session.imRequest != null &&
			     session.imRequest.m_context != null &&
			     session.imRequest.m_context.length() > 0 ) {
				session.out.println( "<input type=hidden name=\"cContext\" value=\"" + Helper.htmlEncode( session.imRequest.m_context ) + "\">" );
			}
		}

		if ( myForm != null ) {
			session.out.println( "<form STYLE=\"margin: 0px; padding: 0px;\" name=" + myForm + ">" );
		}

		out.print("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");

		if ( bBatchCol ) {
			//set ratio (first only)
			session.out.println("<colgroup><col width=0*></colgroup>");
			// The first column is the batch column and gets a zero-width ratio. The remaining
			// columns are spanned by a second colgroup.
			session.out.println("<colgroup span=" + ( m_column.length - 1 ) + "></colgroup>" );
		}

		printHeader(session, tableProp, bIncludeSort);

		boolean		reported = false;
		boolean rVal = ( result instanceof ExpandableResult && ((ExpandableResult)result).isExpanded() );
		if(rVal) {
			session.out.println("<SCRIPT language=\"JavaScript\">");
			session.out.println("var expArray = new Array();");
			session.out.println("</SCRIPT>\n");
		}
		int		rowID = 0;
		while (result.next()) {
			if (rowID == 0) {
				try {
					//collect row ids only when the result provides them
					result.getRowID();
					tmpUpdate = new StringBuffer( 1024 );
				} catch ( RuntimeException rt ) {
				}
			}

			//safety - report really big results sets
			if (!reported && getCurrentPageSize() > WATCH_LIMIT) {
				reported = true;
				String	msg = "The user \"" + session.regID + "\" from the IP address " + session.regIP + 
					" requested a table with " + getCurrentPageSize() + " rows at page " + session.getDescribingURLString();
				Syslog	log = new Syslog("Table.java", 0, IMEnv.getEnv("LOG_FACILITY"));
				log.syslog(6, msg);
			}

			SingleRowResult[]	pRes = null;

			if (rVal) pRes = ((ExpandableResult)result).expandRow(session, false);

			//spit the first row out
			if ( tmpUpdate != null )
				tmpUpdate.append( "&" + Helper.URLEncode( "id_" + result.getRowID() ) + "=" + rowID );

			// The parent row's style depends on whether it has expanded children. The last child
			// row gets its own style flag.
			printDataRow(session, result, null, Cell.getStyle(rVal, false,
				false, pRes == null || pRes.length == 0), rowID++, rVal);

			if (rVal) {
				for (int i = 0; i < pRes.length; i++) {
					if ( tmpUpdate != null )
						tmpUpdate.append( "&" + Helper.URLEncode( "id_" + pRes[i].getRowID() ) + "=" + rowID + ("LOCAL".equals(pRes[i].getRecordSource()) ? "" : "_R" ) );

					printDataRow(session, pRes[i], result, Cell.getStyle(true, true,
						false, i==pRes.length-1), rowID++, rVal);
				}
			}
		}

		printFooter(out, tableProp);
		
		if ( tmpUpdate != null && tmpUpdate.length() > 0 ) {
			out.println( JSHelper.getJSVarDef( "updateDataQuery", tmpUpdate.toString() ) );
		}
		
		out.print("</TABLE>");

		// This closes the forms opened above, myForm first, then the batch form.
		if ( myForm != null )
			session.out.print("</FORM>");
		if ( bBatchCol ) {
			session.out.print("</FORM>");
		}
	
	}

	/** Prints AJAX data for the rows requested through "id_" parameters; requested rows not found in the result are printed empty.
	 * @param session session whose output receives the data
	 */
	public void printTableAJAXData(IMSession session  ) throws IOException {
		if (m_column == null) return;

		Result		result = m_descriptor.getResult();
		Set setOutputRows=new HashSet();
		boolean rVal = ( result instanceof ExpandableResult && ((ExpandableResult)result).isExpanded() );
		while (result.next()) {
			Integer[] workingRows=getRowsForID(session, result.getRowID());
			setOutputRows.addAll(Arrays.asList(workingRows));
			SingleRowResult[]	pRes = null;
			if (rVal) pRes = ((ExpandableResult)result).expandRow( session, true );
			for( int r=0;r<workingRows.length;r++)
			{
				int row=workingRows[r].intValue();
				printAJAXRows(session, result, null, row);
			}
			if (rVal) {
				for (int i = 0; i < pRes.length; i++) {
					Integer[] workingRowsRel=getRowsForID(session, pRes[i].getRowID());
					setOutputRows.addAll(Arrays.asList(workingRowsRel));
					for( int r=0;r<workingRowsRel.length;r++)
					{
						int row=workingRowsRel[r].intValue();
						printAJAXRows(session, pRes[i], result, row);
					}
				}
			}
		}
		//now search for rows which we did not get/delete

		Enumeration e = session.request.getParameterNames();
		while( e.hasMoreElements() ) {
			String elementName = (String)e.nextElement();
			if( !elementName.startsWith("id_") ) continue;
			String[] valuesArray=session.request.getParameterValues(elementName);
			for( int i=0;i<valuesArray.length;i++ ) {
				// Values marked with 'R' after the first character belong to rows from an
				// expanded, non-local source ("_R" suffix). They are never padded with empty
				// output here.
				if( valuesArray[i].indexOf('R')>0 ) continue;
				int underPos=valuesArray[i].indexOf('_');

				Integer myInteger=null;
				// Values look like "<row>" or "<row>_R". Only the numeric row part is compared
				// with the rows already printed. Integer.decode throws on a value that is not
				// numeric.
				if (underPos!=-1) myInteger= Integer.decode(valuesArray[i].substring(0,underPos));
				else myInteger=Integer.decode(valuesArray[i]);
				// Requested rows that the current result no longer contains are printed with a
				// null result, so the client can blank them.
				if (!setOutputRows.contains(myInteger))
					printAJAXRows(session, null, null, myInteger.intValue());
			}
		}

	}
	
	private Integer[] getRowsForID(IMSession session, String sRowID)
	{
		// getParameterValues returns null when the request has no "id_<rowID>" parameter, so
		// valuesArray.length then throws. Every row in the result is expected to have been
		// requested.
		String valuesArray[]=session.request.getParameterValues("id_"+sRowID);
		Integer[] workingRows=new Integer[valuesArray.length];
		for (int i=0;i<valuesArray.length;i++) {
			int underPos=valuesArray[i].indexOf('_');
			// This strips a "_R" style suffix so that only the row number is decoded.
			if (underPos!=-1) valuesArray[i]=valuesArray[i].substring(0,underPos);
			workingRows[i]=Integer.decode(valuesArray[i]);
		}
		return workingRows;
	}
	
	private int getCurrentPageSize() {
		int 		total = m_descriptor.getResult().countAll();
		if (!m_descriptor.hasPageing()) return total;
		int		pageSize = m_descriptor.getPageSize();
		if (pageSize < 1) return total;
		// Rows on the current page. Example: total 53, page size 20, page 3 gives min(53 - 40, 20)
		// = 13. A page past the end gives a negative value.
		return (Math.min(total - pageSize * (m_descriptor.getPage() - 1), pageSize));
	}


	/** Prints page navigation row with page links, page size, result limit, refresh and export controls.
 	 * @param session session whose output receives navigation row
	 */
	public void printPageNavigation(IMSession session  ) throws IOException {

		JspWriter			out = session.out;
		TableProperties 	tableProp = m_descriptor.getTableProperties();
		Result		result = m_descriptor.getResult();
		boolean partial = false;
		if (result instanceof Limited)
			partial =!((Limited)result).isComplete();
		TableParams	params = m_descriptor.getTableParams();
		if (!m_descriptor.hasPageing()) {
			return;
		}

		int total = result.countAll();
		int pageSize = m_descriptor.getPageSize();
		int pageNo = m_descriptor.getPage();
		//a bit of calculation
		int lastPage = (total - 1)/pageSize + 1;	//last page number (and can be 1)
		// Shows a window of up to 11 page links that runs about five pages past the current one,
		// clamped to 1..lastPage. Example: page 12 of 30 gives first 7 and last 17. Page 2 of 30
		// gives first 1 and last 11.
		int first = Math.max(1, Math.min(lastPage, pageNo + 5) - 10);
		int last = Math.min(lastPage, first + 10);
		String	sBlack = tableProp.getColor("BlackText");
		String	sWarn = tableProp.getColor("WarnText");
		//compose the page navigation area


		out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>");
		boolean postLimit =  ((result instanceof Limited) && ((Limited)result).isPostLimit() 
				&& ((Limited)result).getLimit() != -1);

		// The partial-results warning appears only on the last page, where the missing rows would
		// have been.
		if (partial && pageNo == lastPage) {
			out.println("<TR class=BgShadow>");
			out.println("<TD valign=\"bottom\" align=\"center\" width=\"100%\"><BR>");
			out.println("<FONT size=\"+1\" color=\""+sWarn+"\"><B>"+
					"Only partial results are displayed: use stricter filters" + 
					(postLimit ? " or modify the limit" : "") + "</b></font>");
			out.println("</BR></TD></TR>");
		}

		out.println("<TR class=BgShadow>");
		out.println("<TD valign=\"bottom\">");
		out.println("<TABLE cellspacing=12 width=\"100%\">");
		out.println("<TR>");
			out.print("<TD width=\"1%\" align=\"left\">");
			out.println("<FONT size=4 color=\"" + sBlack + "\"><B>Page</b></font></td>");
			out.print("<TD width=\"1%\" align=\"left\">");
			if (first != 1) {
				out.print("<NOBR><FONT size=4 color=\"" + sBlack + "\">");
				out.print("<B><A href=\"" + params.getPageLink(m_descriptor, 1) + "\">First</a></b></font></nobr>");
			}
			out.println("</td>");

		for (int i = first; i <= last; i++) {
			out.print("<TD width=\"8%\" align=\"center\"><B>");
			//is the last Page partial?
			boolean lastPartial = (i == lastPage && partial);
			if (pageNo == i) {
				out.print("<FONT size=4 color=\"" +
						(lastPartial ? sWarn : sBlack) + "\">" + i + "</font>");
			} else{
				if (lastPartial) {
					out.print("<FONT size=2 color=\"" + sBlack + "\">");
					out.print("<A href=\"" + params.getPageLink(m_descriptor, i) + "\">");
					out.print("<FONT color=\"" + sWarn + "\">" + i + "</font></a></font>");
				} else {
					out.print("<FONT size=2 color=\"" + sBlack + "\">");
					out.print("<A href=\"" + params.getPageLink(m_descriptor, i) + "\">");
					out.print(i + "</a></font>");
				}
			}
			out.println("</b></td>");
		}
			out.print("<TD width=\"1%\" align=\"center\">");
			if (last != lastPage) {
				if (partial) {
					out.print("<NOBR><FONT size=4 color=\"" + sBlack + "\"><B>");
					out.print("<A href=\"" + params.getPageLink(m_descriptor, lastPage) + "\"><FONT color=\"" + sWarn + 
						"\">Last</font></a></b></font></nobr>");
				} else {
					out.print("<NOBR><FONT size=4 color=\"" + sBlack + "\"><B>");
					out.print("<A href=\"" + params.getPageLink(m_descriptor, lastPage) + "\">Last</a></b></font></nobr>");
				}
			}
		out.println("</td>");

		out.println( "</tr>" );
		out.println( "<TR>" );
		out.println( "<FORM action=\"" + m_descriptor.getIndexPage() + "\">" );

		// There are 11 columns in total. The refresh selector takes 3 and the result-limit field
		// takes 2 away from the page-size cell.
		int		colspan = 11;
		if (m_descriptor.hasRefresh()) {
			colspan -= 3;
		}

		if (postLimit) {
			colspan -= 2;
		}

		out.println("<TD colspan=" + colspan + " align=\"right\" nowrap>");
		out.println("<FONT size=3 color=\"" + sBlack + "\"><B>Page size:");
		out.println("<INPUT type=\"input\" name=\"cPageSize\" value=\"" + pageSize + "\" size=4 maxlength=4>");
		out.println("</b></font></td>");

		if (postLimit) {
			out.println("<TD colspan=2 align=\"right\" nowrap>");
			out.println("<FONT size=3 color=\"" + sBlack + "\"><B>Result limit:");
			out.println("<INPUT type=\"input\" name=\"cResultLimit\" value=\"" + ((Limited)result).getLimit() + "\" size=5 maxlength=5>");
			out.println("</b></font></td>");
		}

		if (m_descriptor.hasRefresh()) {
			int refresh = m_descriptor.getRefresh();
			out.println("<TD colspan=3 align=\"center\" nowrap>");
			out.println("<FONT size=3 color=\"" + sBlack + "\"><B>Refresh time:");
			out.println("<SELECT name=\"cRefr\">");

			String[]	refreshSettings = m_descriptor.getRefreshSettings();
			if (refreshSettings != null)
				for (int i = 0; i < refreshSettings.length; i++) {
					try {
						int	split = refreshSettings[i].indexOf("=");
						String 	sleep = refreshSettings[i].substring(0, split);
						String	title = refreshSettings[i].substring(split+1);
						// An entry has the form "seconds=title". An entry without '=' or with a
						// non-numeric number is silently skipped by the catch.
						printOption(out, Integer.parseInt(sleep.trim()), title.trim(), refresh);
					} catch (Throwable thr) {
					}
				}
			out.println("</select></b></font>");
			out.println("</td>");
		}

			out.print("<TD>");
			out.print("<FONT size=3 color=\"" + sBlack + "\"><B>");
			out.print("<script lang=\"JavaScript\">getInputButton(\"Change\",\"\",\"Changed\")</script>");
			out.println("</b></font></td>");

		if ( m_bIsExportable ) {
			String sQuery = m_descriptor.getTableParams().getQueryString();
			if ( sQuery == null || "".equals( sQuery ) ) {
				sQuery = "cExport=true";
			} else {
				//prep for link
				sQuery += "&cExport=true";
			}

			out.print("<TD><FONT size=3 color=\"" + sBlack + "\"><B>");
			out.print("<A HREF='" + m_descriptor.getIndexPage() + "?" + sQuery + 
				"' onMouseOver=\"window.status='" + 
				"Export" + "'; return true\">");
			out.print( Button.getJsButton( session,"Export","") + "</a>" );
			
			out.println("</b></font></td>");
		}

		params.printPageFormParams(session);
		// Changing the page size or refresh always goes back to page 1.
		out.println("<INPUT type=\"hidden\" name=\"cPage\" value=\"1\">");
		out.println("</form>");

		out.println("</tr></TABLE>");
		out.println("</TD></TR></TABLE>");
	}

	/** Prints the given html wrapped in a single-cell table row.
 	 * @param session session whose output receives the part
	 * @param sInner html to print inside the cell
	 */
	public void printExtraPart( IMSession session, String sInner ) throws IOException {
		JspWriter out = session.out;
		out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>");
		out.println("<TR class=BgShadow>");
		out.println("<TD>");
		out.println( sInner );
		out.println( "</TD></TR></TABLE>" );
	}

	/** Prints navigation table: combines printTableWithoutPageNavigation and printPageNavigation
	 * @param session session whose output receives table
	 */
	public void print(IMSession session  ) throws IOException {
		// If "cTestFriendly" appears anywhere in the query string, the whole result is dumped as
		// tab-separated text instead of HTML. This also changes the result's page settings.
		if (-1 != m_descriptor.getTableParams().getQueryString().indexOf("cTestFriendly")) {
			printTabSepTableContent( session.out );
		} else {
			printTableWithoutPageNavigation(session);
			printPageNavigation(session);
		}
	}


	/* private helper methods */
	private void printOption(JspWriter myOut, int sleep, String title, int selected) throws IOException {
		String		stroke = "";
		if (sleep == selected) {
			stroke = " selected";
		}
		myOut.println("<OPTION value=\"" + sleep + "\"" + stroke + ">" + title);
	}

	/** Prints title row with generic table controls (currently results filtering and sorting buttons)
	 * @param session session whose output receives top of the table
	 */
	public void printTableTop(IMSession session  ) throws IOException, IMException {

		JspWriter out = session.out;
		TableParams tableParams=m_descriptor.getTableParams();
		out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");
		if( tableParams instanceof WorklistTableParams ) {
			List compoundLists=((WorklistTableParams)tableParams).getCompoundLists();

			//compound list
			if( compoundLists!=null && compoundLists.size()>0 ) {
				out.println( "<TR class=BgShadow>" );
				out.println( "<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\" ><TR>" );
				out.println( "<TD>&nbsp;&nbsp;<font size=4>Current list is "+(compoundLists.size()>1?" a compound of ":"")+": ");
				for (int i=0;i<compoundLists.size();i++) {
					String listName = ((ListDescriptor)compoundLists.get(i)).getListOwner()+"/"+((ListDescriptor)compoundLists.get(i)).getListName();
					String listLink="<a href='/cases/index.jsp?cList_0="+Helper.URLEncode(listName)+"'>";
					listLink=listLink+(Helper.htmlEncode(listName))+"</a>";
					if (i<compoundLists.size()-1)listLink=listLink+" + ";
					out.println(listLink);
				}
				out.println("</font></td></tr></table></td></tr>");
			}
		}



		TopCell[] 	tc = m_descriptor.getTopCells();

		// Without top cells the outer table opened above is closed and a space is printed.
		if (tc == null) {
			out.print("</TABLE>&nbsp;");
			return;
		}

		out.println( "<TR class=BgShadow>" );
		out.println( "<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\" ><TR>" );
		for (int i = 0; i < tc.length; i++) {
			tc[i].print(session);
		}
		out.println( "</tr></table><br></td></tr></table>" );
	}
	public static void printCommonScript(IMSession session) throws IOException {

		TabBean.writeStyleOnly(session);

		PrintWriter myOut = new PrintWriter(session.out);

		myOut.println("<script language=\"JavaScript\" src=\"/cases/TableScripts.js\"></script>");

		myOut.println("<link rel=\"shortcut icon\" href=\"/main/favicon.ico\" type=\"image/x-icon\">" );
	}
	
	public static void printUpdateScript( IMSession session ) throws IOException {
		if ( !session.isNetscape() ) {
			session.out.println("<script language=\"JavaScript\" src=\"/cases/xmlhttp.js\"></script>");
		}
	}
	/** Generates the table's java script.
	 * <p> Generates following:
	 * <ul>
	 * <li> [if auto refresh] setTimeout("", refresh) </li>
	 * <li> variables lockid, backParam, relevParam, eQVParam, ePParam, PBSParam, filterParams, sortParams, expandParams </li>
	 * <li> [if filterable] function popUpFilterWin( url ) </li>
	 * <li> [if sortable] function popUpSortWin( url, rows ) </li>
	 * <li> [if batch column] function Select_( pTF ) </li>
	 * </ul>
	 *
	 * @param pParms table params
	 * @param session session
	 */
	//cGr is the default batch key
	public void printScript(TableParams pParms, IMSession session) throws IOException {
		printScript(pParms, session, new String[]{"cGr"});
	}

	public void printScript(TableParams pParms, IMSession session,
		String arrBatchKeys[]) throws IOException {

		boolean		bSortingInherent = false;
		boolean		bBatchInherent = false;
		boolean		bFiltering = m_descriptor.isFilterable();

		
		TopCell[]	pTop = m_descriptor.getTopCells();
		
		if (m_descriptor.isSortable() && null != pTop) {
			for (int i = 0; i < pTop.length && !bSortingInherent; i++) {
				bSortingInherent = pTop[i] instanceof SortsTopCell;
			}
		}

		//is batch column
		for ( int i = 0; i < m_column.length && !bBatchInherent; i++ ){
			bBatchInherent = m_column[i].getHeader() instanceof BatchHeader;
		}
		
		session.out.println("<SCRIPT language=\"JavaScript\">\n");

		if( m_descriptor.getRefresh() > 0 )
		{
			int nSeconds  = m_descriptor.getRefresh();
			String sIndexPage = m_descriptor.getIndexPage();
			String sQuery = m_descriptor.getTableParams().getQueryString();

			// This normalises the query to a leading '&', so substring(1) below yields a plain
			// query. The r_no_refresh flag is added only once.
			if ( sQuery.startsWith( "?" ) ) {
				sQuery = "&" + sQuery.substring( 1 );
			}
			if ( !sQuery.startsWith( "&" ) ) {
				sQuery = "&" + sQuery;
			}
			
			if ( sQuery.indexOf( "&r_no_refresh=true" ) == -1 ){
				sQuery += "&r_no_refresh=true";
			}
			
			if ( !"".equals( sQuery ) ) {
				sIndexPage = sIndexPage + "?" + sQuery.substring( 1 );
			}

			// The setTimeout delay is in milliseconds. Example: a refresh of 30 seconds gives
			// 30000.
			session.out.println( "setTimeout(\"location.href='"+ sIndexPage +"'\", " + (1000*nSeconds) +");" );

		}

		session.out.println("\tvar lockid = \"" + Lock.generateID() + "\";");
		session.out.println("\tvar backParam='" + TableParams.getBackParams(session) + "'");
		session.out.println("\tvar relevParam='" + pParms.getRelevParams() + "'");
		session.out.println("\tvar eQVParam='&cContext='+pageContext;");
		session.out.println("\tvar ePParam='" + pParms.getPassParamsExcept( new String[]{"PAGE"}) + "'");
		String sData = pParms.getPassParams();
		if ( sData == null ) {
			sData = "";
		}
		session.out.println("\tvar PBSParam='" + TableParams.getLoginBackParams(session) + "&cPrevNext=true" + sData + "'");
		session.out.println("\tvar filterParams='&cIndexPage=" +
				Helper.URLEncode( m_descriptor.getIndexPage() ) + "&cContext='+pageContext;");
		session.out.println("\tvar sortParams='" + m_descriptor.getIndexPage() + "?cPage=1&cContext='+pageContext;");
		session.out.println("\tvar expandParams='" + m_descriptor.getIndexPage() + "?cContext='+pageContext;");

		session.out.println("</script>");

		printCommonScript( session );

		session.out.println("<SCRIPT language=\"JavaScript\">\n");
		// The timestamp names this window, so the filter and sort popups can target their parent
		// through 'parentwindow'.
		String	timestamp = "" + System.currentTimeMillis();

		//filtering-----------------------------------------------
		if (bFiltering) {
			session.out.println("function popUpFilterWin( url ) {");
			session.out.println("    selfName = '" + timestamp + "';");
			session.out.println("    self.name = selfName;");
			session.out.println("    url = '" + m_descriptor.getTableProperties().getPage("Filter") + "?' + " +
				"url + filterParams" +
				(session.isDedicatedWs() ? "" : " + '&parentwindow=' + selfName") +
				";");
			if ( session.isDedicatedWs() ) {
				session.out.println( "    top.location= url;" );
			} else {
				session.out.println("    width = (1000*ratio);");
				session.out.println("    height = (250*ratio);");
				session.out.println("    w = open( url, selfName+'_popUpFilter'," +
					"'resizable=yes,scrollbars=yes,width='+width+',height='+height);");
			}
			session.out.println("}");
			session.out.println();
		}

		//sorting------------------------------------------------------------
		if (bSortingInherent) {
			session.out.println("function popUpSortWin(url,rows) {");
			session.out.println("\tselfName = '" + timestamp + "';");
			session.out.println("\tself.name = selfName;");
			session.out.println("\turl = url" + (session.isDedicatedWs() ? "" : " + '&parentwindow=' + selfName") + ";");
			if ( session.isDedicatedWs() ) {
				session.out.println( "    top.location= url;" );
			} else {
				session.out.println("\th = 220;");
				// The popup grows by 40 px for each row beyond 3, starting from 220. Example: 5
				// rows gives 300 before scaling by ratio.
				session.out.println("\tif (rows > 3) {");
				session.out.println("\t\th = h + ((rows - 3) * 40);");
				session.out.println("\t}");
				session.out.println("\twidth = (600*ratio);");
				session.out.println("\theight = (h*ratio);");
				session.out.print("\tw = open( url, selfName+'_popUpSort',");
				session.out.println("      'resizable=yes,scrollbars=no,width='+width+',height=' + height );");
			}
			session.out.println("}");
			session.out.println();
		}

		//batch func. checks all elements of the Batch form named by one of the keys
		if ( bBatchInherent ) {
			if ( arrBatchKeys != null && arrBatchKeys.length > 0 ) {
				session.out.println("function Select_( pTF )");
				session.out.println("{");
				session.out.println("  var i;");
				session.out.println("  for ( i = 0; i < self.document.Batch.length; i++ )");
				// The generated test matches any of the batch keys. The first key opens the
				// condition and each further key adds an '||'.
				session.out.print("    if ( self.document.Batch.elements[i].name == '" + arrBatchKeys[0] + "' ");
				for( int i = 1; i < arrBatchKeys.length; i++ ) {
					session.out.print( "\n        || self.document.Batch.elements[i].name == '" + arrBatchKeys[i] + "' " );
				}
				session.out.println(")");
				session.out.println("      self.document.Batch.elements[i].checked = pTF;" );
				session.out.println("}");
				session.out.println();
			}
		}	

		session.out.println("</SCRIPT>");
	}

	/** Reports row of field's names in tab separated format.
	* @param myOut reporting medium
	*/
	public void printTabSepHeaderRow( JspWriter myOut ) throws IOException
	{
		String[] arrFields = m_descriptor.getTableParams().getFields();
		FieldManager myFM = m_descriptor.getFieldManager();
		StringBuffer myBuf = new StringBuffer();
		for( int i = 0; i < arrFields.length; ++i ) {
			myBuf.append( '\t' ).append( myFM.getHeaderName( arrFields[i] ) );
		}
		if( 0 < myBuf.length() ) {
			// This drops the leading tab added before the first field. With no fields, the buffer
			// is empty and an empty line is printed.
			myBuf.deleteCharAt( 0 );
		}
		myOut.println( myBuf.toString() );
	}


	/** Reports row of desired fields' names, separated by '\t'.
	* @param myOut reporting medium
	*/
	public void printTabSepFieldsRow( JspWriter myOut ) throws IOException
	{
		myOut.println( getTabSepFieldsRow() );
	}

	/** Reports row of desired fields' names, separated by '\t'.
	* @return tab-sep. fields' names row
	*/
	public String getTabSepFieldsRow()
	{
		String[] arrFields = m_descriptor.getTableParams().getFields();
		StringBuffer myBuf = new StringBuffer();
		for( int i = 0; i < arrFields.length; ++i ) {
			myBuf.append( '\t' ).append( arrFields[i] );
		}
		if( 0 < myBuf.length() ) {
			myBuf.deleteCharAt( 0 );
		}
		return myBuf.toString();
	}

	/** Reports all records on the current page in tab separated format.
	* @param myOut reporting medium
	* @param testFriendly true = prints processable field values instead of display text
	*/
	public void printTabSepPageContent( JspWriter myOut, boolean testFriendly )
		throws IOException
	{
		//test friendly or forced test friendly
		boolean _testFriendly = testFriendly | -1 != m_descriptor.getTableParams().
			getQueryString().indexOf("cTestFriendly");

		String[] arrFields = m_descriptor.getTableParams().getFields();
		Properties myProp = new Properties();

		FieldManager myFM = m_descriptor.getFieldManager();
		Result result = m_descriptor.getResult();
		while( result.next() ) {
			StringBuffer buf = new StringBuffer();
			for( int i = 0; i < arrFields.length; ++i ) {
				// Missing values are read as an empty string before formatting.
				String val = result.getValue( arrFields[i], "" );
				String txt = _testFriendly? 	myFM.displayProcessable( val, arrFields[i] ):
								myFM.displayText( val, arrFields[i], result, myProp );
				buf.append('\t').append(txt);
			}
			if( 0 < buf.length() ) { buf.deleteCharAt(0); }
			myOut.println( buf.toString() );
		}
	}

	/** Reports the whole table in tab separated format, with markers "### Begin/End_Table's_Content ###"
	* @param myOut reporting medium
	*/
	public void printTabSepTableContent( JspWriter myOut )	throws IOException
	{
		Result result = m_descriptor.getResult();
		// Rewinds to page 1 and widens the page size to the full row count, so the regenerated
		// result covers every row in one page. With zero rows the size becomes Integer.MAX_VALUE
		// instead of 0, so the page size never ends up zero.
		result.m_tableParams.m_page = 1;
		//quick report all
		int nAll = result.countAll();
		if( 0 == nAll ) { nAll = Integer.MAX_VALUE; }
		result.m_tableParams.m_pageSize = nAll;
		result.generateResult();

		myOut.println( "### Begin_Table's_Content ###" );
		printTabSepPageContent( myOut, true );
		myOut.println( "### End_Table's_Content ###" );
	}
}
