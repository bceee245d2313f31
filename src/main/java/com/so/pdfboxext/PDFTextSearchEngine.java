/*
 * Extends PDFBox's text stripper to find a search string on a range of pages and record the four
 * corner coordinates of each hit. For each page, getText hands runs to writeString, textToBlocks
 * merges runs into blocks by font, matrix and distance, and sortTextList gives every block a
 * column and row number. A first pass searches inside single blocks, optionally filtered by font,
 * and can demand context characters from neighbouring blocks in the same row. If that pass adds
 * nothing, a second pass joins each row's blocks and matches with spaces ignored. Hits' x corners
 * are narrowed with per-glyph widths, and results build up in ResElems, which the public getters
 * read by index after startSearchProcess.
 */
package com.so.pdfboxext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * State lives on the instance and spans pages: TextPosList and textblocks are rebuilt for each
 * page, while ResElems and sumfounds carry over to the next page.
 */
public class  PDFTextSearchEngine extends PDFTextStripper {
	
	/**
	 * One merged text block: its text, its font, the matrix of its first run, its corner points,
	 * one width per recorded glyph, and the grid cell set by sortTextList.
	 */
	private static final class PDFTextFunnelBlock
	{
		String Text;
		String FontName;
		/**
		 * Parsed from the first run's text matrix. MatchMatrix compares each later run against it,
		 * and it is not updated when runs are merged.
		 */
		PDFMatrix Matrix;
		String Color;
		double TextSize = 0;
		/**
		 * Grows as runs are joined, with one extra space width for each space that textToBlocks
		 * inserts. Code that indexes it by character first checks its length against Text.
		 */
		float[] xWidth;
		/**
		 * P1 is the start of the first glyph and P2 the right end of the last glyph. P3 and P4
		 * share x with P2 and P1 and lie one glyph height (the larger of the first and last) from
		 * the first glyph's y.
		 */
		PDFDoublePoint P1 = new PDFDoublePoint();
		PDFDoublePoint P2 = new PDFDoublePoint();
		PDFDoublePoint P3 = new PDFDoublePoint();
		PDFDoublePoint P4 = new PDFDoublePoint();
		/**
		 * ColumnNo and RowNo are filled in by sortTextList and stay 0 until then.
		 */
		int ColumnNo = 0;
		int RowNo = 0;
		
		/**
		 * Shallow: the points and the width array are shared, not copied, so changing P2.DX on one
		 * block changes both.
		 */
		public void copyto(PDFTextFunnelBlock block)
		{
			block.Text = this.Text;
			block.Color = this.Color;
			block.ColumnNo = this.ColumnNo;
			block.FontName = this.FontName;
			block.Matrix = this.Matrix;
			block.P1 = this.P1;
			block.P2 = this.P2;
			block.P3 = this.P3;
			block.P4 = this.P4;
			block.RowNo = this.RowNo;
			block.TextSize = this.TextSize;
			block.xWidth = this.xWidth;
		}
		
		/**
		 * The same shallow copy as copyto, in the other direction. findinTextSecond uses it to
		 * seed a row's joined block, and addBlock then replaces the shared points and widths
		 * instead of changing them, so the source block stays as it was.
		 */
		public void copyfrom(PDFTextFunnelBlock block)
		{
			this.Text = block.Text;
			this.Color = block.Color;
			this.ColumnNo = block.ColumnNo;
			this.FontName = block.FontName;
			this.Matrix = block.Matrix;
			this.P1 = block.P1;
			this.P2 = block.P2;
			this.P3 = block.P3;
			this.P4 = block.P4;
			this.RowNo = block.RowNo;
			this.TextSize = block.TextSize;
			this.xWidth = block.xWidth;
		}
		
		
		/**
		 * Text is joined with no separator. The right corners come from the appended block, and
		 * the left ones stay. Both xWidth arrays must be non-null.
		 */
		public void addBlock(PDFTextFunnelBlock block)
		{
			this.Text = this.Text + block.Text;
			this.P2 = block.P2;
			this.P3 = block.P3;
			this.combineWidths(block.xWidth);
		}
		/**
		 * Own widths first, then ba. Lengths 3 and 2 give 5.
		 */
		private void combineWidths(float[] ba)
		{
			int sum = this.xWidth.length + ba.length;
			float result[] = new float[sum];	
			for (int i=0; i < this.xWidth.length; i++)
				result[i] = this.xWidth[i];
			for (int i=0; i < ba.length; i++)
				result[this.xWidth.length + i] = ba[i];
			this.xWidth = result;
			
		}
	}
	
	/**
	 * A candidate hit: the block text and corners, where the hit lies in that text, and how much
	 * context is demanded. Stored results keep only Page and the corners.
	 */
	private static final class TextSearchResultElement
	{
		int Page = 0;
		String Text = null;
		String FontName = null;
		String Fontcolor = null;
		double FontSize = 0.0;
		double X1 = 0.0;
		double Y1 = 0.0;
		double X2 = 0.0;
		double Y2 = 0.0;
		double X3 = 0.0;
		double Y3 = 0.0;
		double X4 = 0.0;
		double Y4 = 0.0;
		/**
		 * These flags tell SearchTextDocumentPosBeforeAfter that it must find Before characters
		 * ahead of the hit (BF) or After characters behind it (AF).
		 */
		boolean BF = false;
		boolean AF = false;
		int Before = 0;
		int After = 0;
		int Column = 0;
		int Row = 0;
		/**
		 * FoundPos is the hit's start in Text. FoundEnd is an exclusive end, and -1 means FoundPos
		 * plus the search text's length.
		 */
		int FoundPos = -1;
		int FoundEnd = -1;
		/**
		 * Widths indexed like Text's characters. They are used to move X1 and X2 onto the hit
		 * itself.
		 */
		float[] fwidth;
		
		
	}
	
	// ***************************************************************************************************
	
	List<PDFTextFunnelBlock> textblocks = new ArrayList<PDFTextFunnelBlock>();
	/**
	 * Set by startSearchProcess and read by getText in startPageProcess, so it must be set before
	 * any page is processed.
	 */
	PDDocument mypdf = null;
	String findText;
	String findTextFontName;
	int fromPage;
	int toPage;
	/**
	 * The number of context characters that must come before (beforepos) or after (afterpos) a hit
	 * for it to count. A value of 0 switches that check off.
	 */
	int beforepos;
	int afterpos;
	/**
	 * The page being processed, copied into each candidate element.
	 */
	int currentPage;
	/**
	 * ResElems size at the end of the last startSearchProcess call.
	 */
	int resultCount = 0;
	int sysi = 0;
	/**
	 * Matches the ResElems size left by the previous page's search. findInText compares the first
	 * pass's count against it.
	 */
	int sumfounds = 0;
	
	/**
	 * LElements holds one page's candidates and is cleared after each page. ResElems keeps every
	 * result across pages and calls.
	 */
	List<TextSearchResultElement> LElements;
	List<TextSearchResultElement> ResElems;
	/**
	 * Runs captured by writeString during getText. The list is emptied by sortTextinBlocks and
	 * again at each page start.
	 */
	List<PDFTextList> TextPosList = new ArrayList<PDFTextList>(); 
	
	// ***************************************************************************************************
	// Constructor =======================================================================================
	public PDFTextSearchEngine(String stext, String fontname, int before, int after)
	throws IOException
	{
		super();
		// An empty fontname turns off the font filter in findinTextFirst. An empty stext makes
		// each page skip the search.
		this.findText = stext;
		this.findTextFontName = fontname;
		this.beforepos = before;
		this.afterpos = after;
		
		LElements = new ArrayList<TextSearchResultElement>();
		ResElems = new ArrayList<TextSearchResultElement>();
		
	}
	
	// -------------------------------------------------------------------------------	
	private void trimblocks()
	{
		// Trims each block's text and keeps the non-empty blocks in their original order.
		List<PDFTextFunnelBlock> kept = new ArrayList<PDFTextFunnelBlock>(); 
		
		for (int I=0;I<this.textblocks.size();I++)
		{	
			this.textblocks.get(I).Text = this.textblocks.get(I).Text.trim();
			if (!this.textblocks.get(I).Text.isEmpty())
			{
				kept.add(this.textblocks.get(I));
			}
		}	
		this.textblocks.clear();
		for (PDFTextFunnelBlock block : kept)
			this.textblocks.add(block);
	}
	
	// ***********************************************************************
	protected void writeString(String string, List<TextPosition> textPositions) throws IOException
	{
		// PDFTextStripper calls this for each run during getText. The run's string and positions
		// are recorded instead of written out, so textToBlocks can read coordinates later.
		PDFTextList tl = new PDFTextList();
		tl.AText = string;
		tl.textPositions = textPositions;
		this.TextPosList.add(tl);
    }
	
	// ***********************************************************************
	private PDFMatrix getMatrixFromMatrix(String matrix)
	{
		// Expects six comma-separated numbers between a leading and a trailing character, and
		// assigns them in order to eM11, eM12, eM21, eM22, eDx and eDy. A piece that is not a
		// number makes parseFloat throw.
		PDFMatrix mat = new PDFMatrix();
		
		float[] result = new float[6];
		int j = 0;
		String sep = Character.toString(',');
		String submatrix = matrix.substring(1,matrix.length()-1);
		// The first five numbers are read before their commas and the sixth from the remainder.
		// For example, "[1.0,0.0,0.0,1.0,72.0,700.0]" gives eDx 72 and eDy 700.
		for (int i=0; i < 6; i++)
		{
			j = submatrix.indexOf(sep);
			if (j > -1)
			{
				String sub1 = submatrix.substring(0,j);
				result[i] = Float.parseFloat(sub1);
				submatrix = submatrix.substring(j+1);
			}
			else
				if (submatrix.length() > 0)
					result[i] = Float.parseFloat(submatrix);
		}
		mat.eM11 = result[0];
		mat.eM12 = result[1];
		mat.eM21 = result[2];
		mat.eM22 = result[3];
		mat.eDx = result[4];
		mat.eDy = result[5];
		return mat;
	}
	// -------------------------------------------------------------------------------------------------------
	private int getTextSizeX(PDFTextFunnelBlock block)
	{
		// The block's width from P1 to P2 in x, truncated to an int. For a merged block, P2 is the
		// end of the last joined run.
		return (int)(block.P2.DX - block.P1.DX);
	}
	// -------------------------------------------------------------------------------------------------------
	private int getTextSizeY(PDFTextFunnelBlock block)
	{
		// Ignores the block and returns 10 for every caller.
		return 10;
	}
	/**
	 * & binds tighter than ||, so each test reads (edge >= left and edge <= right). First the raw
	 * edges are tried, then the edges shifted right by half the max or min size. With LLeftX=100
	 * and max 20, 110 is tested.
	 */
	private boolean isInRange(double LLeftX, double LRightX, double LCurLeftX, double LCurRightX,
			double LMaxTextSize, double LMinTextSize)
	{
		boolean result = false;
		double LeftOffset = (LLeftX + LMaxTextSize / 2);
		double Rightoffset = (LRightX + LMinTextSize / 2);

		if (
			(LLeftX >= LCurLeftX) & (LLeftX <= LCurRightX)
		|| (LRightX >= LCurLeftX) & (LRightX <= LCurRightX)		
		)
		{
			result = true;
		}
		else
			if (
				(LeftOffset >= LCurLeftX) & (LeftOffset <= LCurRightX)
			|| (Rightoffset >= LCurLeftX) & (Rightoffset <= LCurRightX)
			)
			{
				result = true;
			}
		return result;
	}
	//-----------------------------------------------------------------
	private void startPageProcess(int page)
	throws IOException
	{
		// Read the whole page
		// sort the text
		// search in
		this.currentPage = page;
		// Sorting by position makes getText hand over this page's runs in position order.
		super.setSortByPosition(true);
		// Start and end page are the same, so getText reads only this page.
		super.setStartPage(page);
		super.setEndPage(page);
		// Both lists are cleared first so that nothing from the previous page mixes into this one.
		this.TextPosList.clear();
		this.textblocks.clear();
		// The returned string is discarded. What matters is the writeString calls, which fill
		// TextPosList.
		this.getText(this.mypdf);
		this.sortTextinBlocks();
		// An empty text matches at every offset without moving on, so it finds nothing.
		if (this.textblocks.size() > 0 && !this.findText.isEmpty())
		{
			this.sortTextList();
			this.findInText();
			
		}
		this.LElements.clear();
		this.textblocks.clear();
	}
	// ------------------------------------------------
	private Double Distance(PDFDoublePoint P1, PDFDoublePoint P2)
	{
		// Euclidean distance. textToBlocks uses it from a block's right end to the start of a new
		// run.
		return Math.sqrt((P2.DX - P1.DX)*(P2.DX - P1.DX) + (P2.DY - P1.DY)*(P2.DY - P1.DY));
	}
	
	/**
	 * Exact float equality on scale, rotation and baseline y, and m1's x translation must be
	 * strictly less than m2's. So a run only joins a block that starts to its left on the same
	 * baseline.
	 */
	private boolean MatchMatrix(PDFMatrix m1,PDFMatrix m2)
	{
		boolean result = false;
		if (m1.eM11 == m2.eM11 && m1.eM12 == m2.eM12 && m1.eM21 == m2.eM21 && m1.eM22 == m2.eM22
				&& m1.eDx < m2.eDx && m1.eDy == m2.eDy)
			result = true;
		return result;
	}
	// get individual Width of all chars
	private float[] getCharWidths(List<TextPosition> textPos)
	{
		// One entry per TextPosition: only the first of each position's individual widths is kept.
		float[] result = new float[textPos.size()];
		float[] widths = null;
		TextPosition tp = null;
		for (int i=0; i < textPos.size(); i++)
		{	
			tp =  textPos.get(i);
			widths = tp.getIndividualWidths();
			result[i] = widths[0];
		}	
		return result;
	}
	
	/**
	 * Appends the run's widths after the block's widths. When space > 0, one space width goes
	 * between them, matching the ' ' added to Text. With 3 old widths, 2 new ones and space 2.5,
	 * the result has length 6, index 3 holds 2.5, and the new widths sit at 4 and 5.
	 */
	private void addWidthstoBlocks(PDFTextFunnelBlock block, float[] runWidths, float space)
	{
		// k ends on the last old index, so the old width array must not be empty. Every block is
		// built from a run with at least one position, which keeps this true.
		int newLength = 0;
		if (space > 0)
			newLength = (block.xWidth.length + runWidths.length + 1);
		else
			newLength = (block.xWidth.length + runWidths.length);
		float[] nwidth = new float[newLength];
		
		int k = 0;
		int i = 0;
		for (i=0; i < block.xWidth.length; i++)
		{
			nwidth[i] = block.xWidth[i];
			k = i;
		}	
		if (space > 0)
			nwidth[++k] = space;
		k++;
		for (i=0; i < runWidths.length; i++)
			nwidth[k + i] = runWidths[i];
		block.xWidth = nwidth;
	}
	// ***********************************************************
	private int findinTextFirst()
	{
		List<Integer> PosArray = new ArrayList<Integer>();
		TextSearchResultElement element = null;
		TextSearchResultElement resele = null;
		String AText = null;
		String AFont = null;
		boolean af = false;
		boolean bf = false;
		int Offset = 0;
		int PosX = 0;
		// Each block is scanned on its own for every non-overlapping occurrence. After a hit at
		// PosX, the search resumes at PosX plus the search length, so "aa" is found in "aaaa" at 0
		// and 2 only.
		for (int i=0; i < this.textblocks.size(); i++)
		{
			AText = this.textblocks.get(i).Text;
			AFont = this.textblocks.get(i).FontName;
			Offset = 0;
			PosArray = new ArrayList<Integer>();
			if (!this.findTextFontName.isEmpty())
			{
				// The filter passes when either name contains the other. So a filter "Sans" passes
				// a block font "Sans-Bold", and a filter "Sans-Bold" passes a block font "Sans".
				if (this.findTextFontName.indexOf(AFont) > -1 || AFont.indexOf(this.findTextFontName) > -1)
				{
					while (AText.indexOf(this.findText, Offset) > -1)
					{
						PosX = AText.indexOf(this.findText, Offset);
						if (PosX > -1)
							PosArray.add(PosX);
						Offset = PosX + this.findText.length() ;
					}
				}
			}
			else
			{
				while (AText.indexOf(this.findText, Offset) > -1)
				{
					PosX = AText.indexOf(this.findText, Offset);
					if (PosX > -1)
						PosArray.add(PosX);
					Offset = PosX + this.findText.length() ;
				}
			}
			if (PosArray.size() > 0)
			{
				for (int M=0; M < PosArray.size(); M++)
				{
					int SPos = PosArray.get(M);
					// EPos is the hit's inclusive end index. It is used only in the AF test below.
					int EPos = SPos + this.findText.length() - 1;
					element = new TextSearchResultElement();
					element.Page = this.currentPage;
					// The element takes the whole block text and corners.
					// SearchTextDocumentPosBeforeAfter later extends the text and narrows X1 to X4
					// onto the hit.
					element.Text = AText;
					element.FontName = AFont;
					element.FontSize = this.textblocks.get(i).TextSize;
					element.X1 = this.textblocks.get(i).P1.DX;
					element.Y1 = this.textblocks.get(i).P1.DY;
					element.X2 = this.textblocks.get(i).P2.DX;
					element.Y2 = this.textblocks.get(i).P2.DY;
					element.X3 = this.textblocks.get(i).P3.DX;
					element.Y3 = this.textblocks.get(i).P3.DY;
					element.X4 = this.textblocks.get(i).P4.DX;
					element.Y4 = this.textblocks.get(i).P4.DY;
					// AF is true exactly when afterpos > 0, and BF when beforepos > 0.
					element.AF = EPos < (EPos + this.afterpos);
					element.BF = SPos > (SPos - this.beforepos);
					element.Before = this.beforepos;
					element.After = this.afterpos;
					element.Column = this.textblocks.get(i).ColumnNo;
					element.Row = this.textblocks.get(i).RowNo;
					element.FoundPos = SPos;
					// This shares the block's width array. combineFloatArray always builds a new
					// array, so the block's own widths are not changed.
					element.fwidth = this.textblocks.get(i).xWidth;
					this.LElements.add(element);
				}
			}
		} // TextList
		boolean found = false;
		for (int j=0; j < this.LElements.size(); j++)
		{	
			found = this.SearchTextDocumentPosBeforeAfter(this.LElements.get(j));
		
			// Only the page and the four corners go into the result, and only when the check
			// passed and X1 and X2 are non-zero.
			if (found && this.LElements.get(j).X1 != 0 && this.LElements.get(j).X2 != 0)
			{
				resele = new TextSearchResultElement();
				resele.Page = this.LElements.get(j).Page;
				resele.X1 = this.LElements.get(j).X1;
				resele.Y1 = this.LElements.get(j).Y1;
				resele.X2 = this.LElements.get(j).X2;
				resele.Y2 = this.LElements.get(j).Y2;
				resele.X3 = this.LElements.get(j).X3;
				resele.Y3 = this.LElements.get(j).Y3;
				resele.X4 = this.LElements.get(j).X4;
				resele.Y4 = this.LElements.get(j).Y4;
				this.ResElems.add(resele);
			}
		}
		this.LElements.clear();
		// Counts every stored result, including those from earlier pages.
		return this.ResElems.size();
	}	
	
	// ***********************************************************
	
	private void mySortBeforeAfter(List<PDFIntegerPoint> items)
	{
		// Bubble sort ascending by y, which holds a column number here. Ties keep their order
		// because only strictly greater pairs swap, and full passes repeat until one makes no
		// swap.
		boolean sorted = false;
		int n = items.size();

		do {
			sorted = true;

			for (int i = 0; i < n - 1; i++) {
				if (items.get(i).y > items.get(i + 1).y) {
					PDFIntegerPoint swap = items.get(i);
					items.set(i, items.get(i + 1));
					items.set(i + 1, swap);

					sorted = false;
				}
			}
		} while (!sorted);
	}
	
	// ***************************************************************************
	private float[] combineFloatArray(float[] aa, float[] ba)
	{
		// aa comes first, then ba. Lengths 2 and 3 give a result of length 5, with ba at indices 2
		// to 4.
		int sum = aa.length + ba.length;
		float result[] = new float[sum];
		for (int i=0; i < aa.length; i++)
			result[i] = aa[i];
		for (int i=0; i < ba.length; i++)
			result[aa.length + i] = ba[i];
		return result;
	}
	
	// ***********************************************************
	private boolean SearchTextDocumentPosBeforeAfter(TextSearchResultElement element)
	{
		// Returns true when the demanded context is found. With BF, blocks left of the hit's block
		// in the same row are prepended; with AF, blocks to its right are appended. An element
		// with neither flag passes only when the width check at the end succeeds.
		int Col1 = 0;
		int Row1 = 0;
		int afterLimit = 0;
		List<PDFIntegerPoint> FoundArray = new ArrayList<PDFIntegerPoint>();
		String NText = null;
		
		int Col = element.Column;
		int Row = element.Row;
		int SPos = element.FoundPos;
		
		int L = 0;
		boolean IsEnd = false;
		
		if (element.BF)
		{
			// Records the index and column of each block in the same row with a smaller column.
			while (L < this.textblocks.size())
			{
				Col1 = this.textblocks.get(L).ColumnNo;
				Row1 = this.textblocks.get(L).RowNo;
				if (Col > Col1 && Row == Row1)
				{
					PDFIntegerPoint dp = new PDFIntegerPoint();
					dp.x = L;
					dp.y = Col1;
					FoundArray.add(dp);
				}
				L++;
			}
			this.mySortBeforeAfter(FoundArray);
			// Walks from the largest column down, so the nearest left neighbour is prepended
			// first. SPos tracks the hit inside the grown text: FoundPos 2 plus a prepended "Total
			// " (6 characters) gives 8, which is more than Before 5 and ends the loop.
			for (int I= FoundArray.size()-1; I > -1; I--)
			{
				if (!IsEnd)
				{
					L = FoundArray.get(I).x;
					NText = this.textblocks.get(L).Text;
					element.Text = NText + element.Text;
					element.fwidth = combineFloatArray(element.fwidth, this.textblocks.get(L).xWidth); // own widths stay first for the X shift
					element.Column = FoundArray.get(I).y;
					SPos += NText.length();
					if (SPos > element.Before)
					{	
						IsEnd = true;
					}	
				}	
			}
		}
		// After-context is sought only when the before-context was found or was not demanded.
		// IsEnd is reset so that the result then depends on this part alone.
		if (element.AF && (IsEnd || !element.BF))
		{
			L = 0;
			FoundArray.clear();
			IsEnd = false;
			// End of the hit plus After. For example, 4 + 4 + 5 = 13. Appending stops once Text
			// grows past it.
			afterLimit = SPos + this.findText.length() + element.After;
			while (L < this.textblocks.size())
			{
				Col1 = this.textblocks.get(L).ColumnNo;
				Row1 = this.textblocks.get(L).RowNo;
				// Collects blocks to the right in the same row; they are sorted by column and
				// appended nearest first.
				if (Col < Col1 && Row == Row1)
				{
					PDFIntegerPoint dp = new PDFIntegerPoint();
					dp.x = L;
					dp.y = Col1;
					FoundArray.add(dp);
				}
				L++;
			}
			this.mySortBeforeAfter(FoundArray);
			for (int I=0; I < FoundArray.size(); I++)
			{
				if (!IsEnd)
				{
					L = FoundArray.get(I).x;
					NText = this.textblocks.get(L).Text;
					element.Text = element.Text + NText;
					element.fwidth = combineFloatArray(element.fwidth, this.textblocks.get(L).xWidth);
					if (element.Text.length() > afterLimit)
					{
						IsEnd = true;
					}
				}
			}
		}
		
		// X1 Shifting =========================================
		if (element.fwidth.length >= element.Text.length())
		{
			SPos = element.FoundPos;
			int EPos = element.FoundEnd > -1 ? element.FoundEnd : element.FoundPos + this.findText.length();
			double xdiff1 = 0.0d;
			double xdiff2 = 0.0d;
			if (SPos > 0)
			{
				for (int i=0; i < SPos; i++)
				{
					xdiff1 += element.fwidth[i];
				}
			}	
			element.X1 += xdiff1;
			element.X4 = element.X1;
			
			if (EPos > SPos)
			{
				for (int i=SPos; i < EPos; i++)
				{
					xdiff2 += element.fwidth[i];
				}
			}
			element.X2 = element.X1 + xdiff2;
			element.X3 = element.X2;
			// With neither AF nor BF, passing the width check is what makes the hit count.
			if (!element.AF && !element.BF)
				IsEnd = true;
		}	
		return IsEnd;
	}
	
	/**
	 * Returns [max column, max row]. An empty list gives [0, 0].
	 */
	private int[] getMaxColomnRow()
	{
		int col = 0;
		int row = 0;
		int[] result = new int[2];
		for (int i=0; i < this.textblocks.size(); i++)
		{
			col = this.textblocks.get(i).ColumnNo;
			row = this.textblocks.get(i).RowNo;
			if (col > result[0])
				result[0] = col;
			if (row > result[1])
				result[1] = row;
		}	
		return result;
	}
	
	/**
	 * If several blocks share a cell, the last one wins. Returns null when none does.
	 */
	private PDFTextFunnelBlock getblock(int column, int row)
	{
		PDFTextFunnelBlock result = null;
		for (int I=0; I < this.textblocks.size(); I++)
		{
			if (this.textblocks.get(I).ColumnNo ==  column && this.textblocks.get(I).RowNo == row)
				result = this.textblocks.get(I);
		}	
		return result;
	}
	
	// ***********************************************************
	private int findinTextSecond()
	{
		// Searches across block boundaries. Rows whose cells, joined left to right without spaces,
		// contain the search text (also without spaces) are rebuilt as one block and searched
		// again. Context is judged inside that joined row, and SearchTextDocumentPosBeforeAfter
		// then only moves the corners.
		int[] maxColRow = new int[2];
		int c, r, K;
		K = 0;
		boolean found = false;
		ArrayList<Integer> line = new ArrayList<Integer>();
		List<Integer> PosArray = new ArrayList<Integer>();
		TextSearchResultElement element = null;
		TextSearchResultElement resele = null;
		maxColRow = this.getMaxColomnRow();
		int ColMax = maxColRow[0];
		int RowMax = maxColRow[1];
		String text = null;
		// Sized max + 1 so the largest indices fit. A later block in the same cell overwrites an
		// earlier one.
		String[][] rcarray = new String[RowMax + 1][ColMax + 1];
		c = 0;
		r = 0;
		for (int i=0; i < this.textblocks.size(); i++)
		{
			c = this.textblocks.get(i).ColumnNo;
			r = this.textblocks.get(i).RowNo;
			rcarray[r][c] = this.textblocks.get(i).Text;
		}	
		// search line with text
		String SAText = this.findText.replaceAll(" ", "");
		String SText = "";
		for (int L=0; L <= RowMax; L++)
		{
			SText = "";
			for (int H=0; H <= ColMax; H++)
			{
				if (rcarray[L][H] != null)
					SText = SText + rcarray[L][H];
			}
			SText = SText.replaceAll(" ", "");
			// A search text made only of spaces becomes empty here and matches every row, but the
			// isEmpty test below then records no positions.
			if (SText.indexOf(SAText) > -1)
			{
				line.add(L);
			}	
		}
		SText = "";
		boolean firstblock = true;
		// A single block is reused for every matched row. firstblock is reset for each row, so
		// copyfrom seeds it with that row's leftmost block.
		PDFTextFunnelBlock findblock = new PDFTextFunnelBlock();
		if (line.size() > 0)
		{
			for (int L=0; L < line.size(); L++)
			{
				r = line.get(L);
				firstblock = true;
				// Columns are visited in ascending order, so the joined text reads left to right.
				// Empty cells are skipped.
				for (K=0; K < (ColMax + 1); K++)
				{
					c = 0 + K;
					PDFTextFunnelBlock block = this.getblock(c, r);
					if (block != null)
					{
						if (firstblock)
						{	
							findblock.copyfrom(block);
							firstblock = false;
						}
						else
							findblock.addBlock(block);
					}
				}
				
				// Search in block =============================
				int PosX = 0;
				int Offset = 0;
				PosArray.clear();
				if (findblock.Text != null)
				{
					// Positions found here count only non-space characters.
					SText = findblock.Text.replace(" ", "");
					if (!SAText.isEmpty() && SText.indexOf(SAText) > - 1)
					{	
						while (SText.indexOf(SAText, Offset) > -1)
						{
							PosX = SText.indexOf(SAText, Offset);
							if (PosX > -1)
								PosArray.add(PosX);
							Offset = PosX + SAText.length() ;
						}
					}	
				}	
				// =============================================	
				if (PosArray.size() > 0)
				{
					for (int M=0; M < PosArray.size(); M++)
					{
						int SPos = PosArray.get(M);
						int EPos = SPos + SAText.length() - 1;
						// The joined row holds the whole line, so no block is left to add: more than
						// Before characters must precede the hit in it and more than After follow it.
						if ((this.beforepos > 0 && SPos <= this.beforepos)
								|| (this.afterpos > 0 && SText.length() - 1 - EPos <= this.afterpos))
							continue;
						element = new TextSearchResultElement();
						element.Page = this.currentPage;
						element.Text = findblock.Text;
						element.FontName = findblock.FontName;
						element.FontSize = findblock.TextSize;
						element.X1 = findblock.P1.DX;
						element.Y1 = findblock.P1.DY;
						element.X2 = findblock.P2.DX;
						element.Y2 = findblock.P2.DY;
						element.X3 = findblock.P3.DX;
						element.Y3 = findblock.P3.DY;
						element.X4 = findblock.P4.DX;
						element.Y4 = findblock.P4.DY;
						// Context was already checked above against the joined row, so
						// SearchTextDocumentPosBeforeAfter must not extend this text.
						element.AF = false;
						element.BF = false;
						element.Before = this.beforepos;
						element.After = this.afterpos;
						element.Column = findblock.ColumnNo;
						element.Row = findblock.RowNo;
						// SPos and EPos count no spaces; the widths follow findblock.Text with its spaces.
						element.FoundPos = this.indexOfNonSpace(findblock.Text, SPos);
						element.FoundEnd = this.indexOfNonSpace(findblock.Text, EPos) + 1;
						element.fwidth = findblock.xWidth;
						this.LElements.add(element);
					}
				}	
			}
		}	
		
		found = false;
		for (int j=0; j < this.LElements.size(); j++)
		{	
			found = this.SearchTextDocumentPosBeforeAfter(this.LElements.get(j));
		
			if (found && this.LElements.get(j).X1 != 0 && this.LElements.get(j).X2 != 0)
			{
				resele = new TextSearchResultElement();
				resele.Page = this.LElements.get(j).Page;
				resele.X1 = this.LElements.get(j).X1;
				resele.Y1 = this.LElements.get(j).Y1;
				resele.X2 = this.LElements.get(j).X2;
				resele.Y2 = this.LElements.get(j).Y2;
				resele.X3 = this.LElements.get(j).X3;
				resele.Y3 = this.LElements.get(j).Y3;
				resele.X4 = this.LElements.get(j).X4;
				resele.Y4 = this.LElements.get(j).Y4;
				this.ResElems.add(resele);
			}
		}
		// Returns the total across all pages, which findInText stores in sumfounds.
		return this.ResElems.size();
	}
	
	/**
	 * Index in text of its n-th (0-based) character that is not a space.
	 */
	private int indexOfNonSpace(String text, int n)
	{
		// For "a b" with n = 1, i goes to 0 ('a', n becomes 0), then 1 (a space), then 2 ('b', n
		// becomes -1), and 2 is returned. n must be below the count of non-space characters, or
		// charAt throws.
		int i = -1;
		while (n >= 0)
			if (text.charAt(++i) != ' ')
				n--;
		return i;
	}
	
	// *****************************************************************
	private void sortTextinBlocks()
	{
		// Runs become blocks in the order they were captured. Runs with null text are skipped.
		for (int i=0; i < this.TextPosList.size(); i++)
			if (this.TextPosList.get(i).AText != null)
			{
				this.textToBlocks(this.TextPosList.get(i).AText, this.TextPosList.get(i).textPositions);
			}	
		this.TextPosList.clear();
	}
	
	// ---------------------------------------------------------
	private void textToBlocks(String AText, List<TextPosition> textPos)
	{
		PDFTextFunnelBlock block = null;
		PDFMatrix TestMat = null;
		PDFDoublePoint P1 = new PDFDoublePoint();
		PDFDoublePoint P2 = new PDFDoublePoint();
		PDFDoublePoint Q1 = new PDFDoublePoint();
		PDFDoublePoint Q2 = new PDFDoublePoint();
		Double x1 = 0.0;
		Double y1 = 0.0;
		Double x2 = 0.0;
		Double y2 = 0.0;
		Double x3 = 0.0;
		Double y3 = 0.0;
		Double x4 = 0.0;
		Double y4 = 0.0;
		Double Hbegin = 0.0;
		Double Hend = 0.0;
		int l = 0;
		int blockIndex = 0;
		int joinIndex = -1;
		boolean SameLine = false;
		Double distance;
		Double runFontSize = 0.0;
		boolean sameFont = false;
		boolean sameMatrix = false;
		float[] fwidths = null;
		double fspace = 0.0d;
		String fontName = null;
		Double fontSize = 0.0;
		
		// An empty position list adds no block.
		if (textPos.size() > 0)
		{	
			// Corners come from the first and last glyphs. x2 is the last glyph's x plus its
			// width, and y3 adds the larger of the first and last glyph heights to the first
			// glyph's y.
			x1 = (double) textPos.get(0).getXDirAdj();
			y1 = (double) textPos.get(0).getYDirAdj();
			Hbegin = (double) textPos.get(0).getHeightDir();
			l = textPos.size()-1;
			x2 = (double) (textPos.get(l).getXDirAdj() + textPos.get(l).getWidthDirAdj());
			y2 = (double) textPos.get(l).getYDirAdj();
			x3 = x2;
			x4 = x1;
			Hend = (double) textPos.get(l).getHeightDir();
			if (Hbegin > Hend)
				y3 = textPos.get(0).getYDirAdj() + Hbegin;
			else
				y3 = textPos.get(0).getYDirAdj() + Hend;
			
			y4 = y3;
			
			
			TestMat = this.getMatrixFromMatrix(textPos.get(0).getTextMatrix().toString());
			fontSize = (double) textPos.get(0).getFontSizeInPt();
			fontName = textPos.get(0).getFont().getName().toString();
			// get individual Width of all chars
			fwidths = this.getCharWidths(textPos);
			// The width of a space, taken from the first glyph. It is used when this run is joined
			// to a block with a space.
			fspace = textPos.get(0).getWidthOfSpace();
				
			// =====================================================
			blockIndex = 0;
			joinIndex = -1;
			SameLine = false;
			
			TestMat = this.getMatrixFromMatrix(textPos.get(0).getTextMatrix().toString());
			runFontSize = (double) textPos.get(0).getFontSizeInPt();
			sameFont = false;
			sameMatrix = false;
			// The first earlier block with the same font name and a matching matrix whose right
			// end (P2) lies within 0.75 × font size of this run's start is taken, and the search
			// stops there. Under 0.2 × font size the run is glued on directly; otherwise a space
			// is put in. With size 10, a gap of 5 gives a space and a gap of 1 does not.
			while (joinIndex < 0 & blockIndex < this.textblocks.size())
			{
				// P1 and P2 here are local points: the earlier block's right end and this run's
				// start.
				P1 = this.textblocks.get(blockIndex).P2;
				P2.DX = x1;
				P2.DY = y1;
				distance = this.Distance(P1, P2);
				
				// Font names must be exactly equal here, unlike the containment test used by the
				// search filter.
				sameFont = this.textblocks.get(blockIndex).FontName.equals(textPos.get(0).getFont().getName().toString()); 
				sameMatrix = this.MatchMatrix(this.textblocks.get(blockIndex).Matrix, TestMat);
				if (sameFont && sameMatrix)
				{
					if (distance < (runFontSize * 0.75))
					{
						joinIndex = blockIndex;
						SameLine = true; // Same Line
					}	
					if (distance < (runFontSize * 0.2))
					{
						joinIndex = blockIndex;
						SameLine = false; // next Line
						break; // Gefunden !!
					}	
				}
				blockIndex++;
			}	
			// =======================================================
			if (joinIndex >= 0)
			{
				if (SameLine)
				{
					this.textblocks.get(joinIndex).Text = this.textblocks.get(joinIndex).Text + ' ' + AText;
					if (fwidths.length > 0)
					{	
						this.addWidthstoBlocks(this.textblocks.get(joinIndex), fwidths, (float)fspace);
							
					}	
				}	
				else
				{
					this.textblocks.get(joinIndex).Text = this.textblocks.get(joinIndex).Text + AText;
					if (fwidths.length > 0)
						this.addWidthstoBlocks(this.textblocks.get(joinIndex), fwidths, (float)0.0d);
				}	
				// A merged block keeps P1, P4, TextSize and Matrix from its first run. Only the
				// right-hand corners follow the new run.
				this.textblocks.get(joinIndex).P2.DX = x2;
				this.textblocks.get(joinIndex).P2.DY = y2;
				this.textblocks.get(joinIndex).P3.DX = x3;
				this.textblocks.get(joinIndex).P3.DY = y3;
			}	
			else
			{
				// No block qualified, so the run becomes a new block with its own matrix, size and
				// widths.
				block = new PDFTextFunnelBlock();
				block.Text = AText;
				block.Matrix = TestMat;
				block.FontName = fontName;
				block.P1.DX = x1;
				block.P1.DY = y1;
				block.P2.DX = x2;
				block.P2.DY = y2;
				block.P3.DX = x3;
				block.P3.DY = y3;
				block.P4.DX = x4;
				block.P4.DY = y4;
				block.TextSize = fontSize;
				block.xWidth = fwidths;
				textblocks.add(block);
			}	
		}	
	}
	// *****************************************************************
	private void findInText()
	{
		// findinTextFirst returns the running total. It exceeds sumfounds only when it added
		// results on this page; otherwise the row-joining second pass runs instead.
		int firstCount = this.findinTextFirst();
		if (firstCount > this.sumfounds)
			this.sumfounds = firstCount;
		else
		{	
			this.sumfounds = this.findinTextSecond();
		}
	}	
	
	// --------------------------------------------------------------------------------------------------------
	private void AdjustList2(double yh)
	{
		double LPrevY;
		PDFTextFunnelBlock LTextItem;
		int I;
		int J;
		
		// Insertion sort ascending by P1.DY. The strict > test makes it stable, so blocks with
		// equal y keep their x order.
		for (I = 0; I < this.textblocks.size(); I++)
		{
			J = I;
			LTextItem = textblocks.get(I);
			while ((J > 0) && (textblocks.get(J - 1).P1.DY > LTextItem.P1.DY))
			{
				textblocks.set(J, textblocks.get(J-1));
				J--;
			}
			textblocks.set(J, LTextItem);
		}
		
		LPrevY = -yh;
		for (I = 0; I < this.textblocks.size(); I++)
		{
			LTextItem = textblocks.get(I);
			if (LTextItem.P1.DY >= LPrevY + yh)
				LPrevY = LTextItem.P1.DY;
			else
				if (LPrevY != LTextItem.P1.DY)
					LPrevY = LTextItem.P1.DY;
				else
				{
					LPrevY = LTextItem.P1.DY;
					J = I - 1;
					while ((J >= 0) & (textblocks.get(J).P1.DY >= LPrevY) & (textblocks.get(J).P1.DY > LTextItem.P1.DY))
					{
						textblocks.set(J+1, textblocks.get(J));
						J--;
					}
					textblocks.set(J+1,LTextItem);
				}	
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------
	private double getSumTextHeight()
	{
		double ts = 0.0;
		if (this.textblocks.size() == 0)
			ts = 0.0;
		else
		{	
			// Sums TextSize over every block except the last, divides by the block count, rounds
			// and adds 3. Sizes 10, 10 and 12 give 20 / 3 = 6.67, which rounds to 7, so the result
			// is 10.
			for (int I = 0; I < (this.textblocks.size() - 1); I++)
			{
				ts += this.textblocks.get(I).TextSize;
			}
			ts /= this.textblocks.size();
			
			ts = Math.round( ts ) + 3;
			if (ts > Math.round(ts))
				ts += 2;
		}
		return ts;	
			
	}
	// -----------------------------------------------------------------------------------------------------------
		
	private void sortTextList()
	{
		// Gives each block a ColumnNo and RowNo on a coarse grid that both search passes use.
		// Blocks are sorted by x and grouped into columns, then sorted by y and numbered into
		// rows, and a column is split when two blocks with different y fall into one cell.
		List<List<PDFTextFunnelBlock>> LColumns = new ArrayList<List<PDFTextFunnelBlock>>();
		List<PDFTextFunnelBlock> LPrevItems = new ArrayList<PDFTextFunnelBlock>();
		List<PDFTextFunnelBlock> LItems = new ArrayList<PDFTextFunnelBlock>(); 
		PDFTextFunnelBlock LFmTextItem = null;
		List<PDFTextFunnelBlock> LPrevColItems = null;
		boolean LChange;		
		PDFTextFunnelBlock LPrevTextItem = null;
		double LOffset;
		int LoopI;
		int LColumnNo;
		int LRowNo;
		int LPrevColNo;
		double FXFactor;
		double FYFactor;
		double LLeftX;
		double LRightX;
		double LprevLeftX;
		double LprevRightX;
		double LPrevY;
		double LCenterX;
		double LPrevCenterX;
		boolean LFlag;
		int I;
		int LCount;
		int Width;
		int LTxtSize1;
		int LTxtSize2;
		boolean LNew_Flag;
		double LPrevMidY;
		double LCurY;
		double LMaxTextSize;
		double LMinTextSize;
		int RowSpacing;
		int ColumnSpacing;
		int CurRow;
		
		
		LPrevItems = new ArrayList<PDFTextFunnelBlock>();
		
		LMinTextSize = 10;
		LMaxTextSize = 20;
		
		this.trimblocks();
		
		// A fixed column pitch in x units. FYFactor is the row pitch, derived from the text sizes.
		FXFactor = 84.3f;
		FYFactor = this.getSumTextHeight();
		// A value of -1 selects numbering by round(position / pitch) instead of a fixed spacing.
		RowSpacing = -1;
		ColumnSpacing = -1;
		
		// order text at first ---------------------------------------------------
		int v;
		int J;
		PDFTextFunnelBlock LTextItem;
		// Insertion sort by P1.DX, stable for blocks with equal x.
		for (v=0; v < this.textblocks.size(); v++)
		{
			J = v;
			LTextItem = this.textblocks.get(v);
			while ((J > 0) && (this.textblocks.get(J - 1).P1.DX > LTextItem.P1.DX))
			{
				this.textblocks.set(J , this.textblocks.get(J - 1));
				J--;
			}
			this.textblocks.set(J, LTextItem);
		}	
		// ---------------------------------------------------------------------------
		
		LColumnNo = -1;
		LOffset = 0;
		I = 0;
		LPrevColNo = -1;
		LPrevTextItem = null;
		LCount = 0;
		Width = 0;
		LprevRightX = 0;
		LCenterX = 0;
		LPrevCenterX = 0;

		// First stage. Align the columns
		LColumns.add(new ArrayList<PDFTextFunnelBlock>());
		while (I < this.textblocks.size())
		{
			LFmTextItem = this.textblocks.get(I);
			if ((LOffset == 0) || (LFmTextItem.P1.DX >= LOffset))
			{
				// A block starts a new column when it lies at least 84.3 units right of the
				// current column's start. Its number is round(x / 84.3), for example x=200 gives
				// 2, bumped so numbers keep increasing. Blocks are always added to the last list,
				// which is the list at their number.
				LOffset = LFmTextItem.P1.DX + FXFactor;
				LColumnNo = (int) Math.round(LFmTextItem.P1.DX / FXFactor);
				
				if (LColumnNo <= LPrevColNo)
					LColumnNo++;
				LPrevColNo = LColumnNo;
				LCount = 0;
				J = LColumns.size();
				// Pads LColumns so that a list exists at index LColumnNo. Numbers that were
				// skipped leave empty lists.
				while (J <= LColumnNo)
				{
					LColumns.add(new ArrayList<PDFTextFunnelBlock>());
					J++;
				}	
			}
			else
			{
				// Within a column, a second block whose right edge or centre equals the previous
				// block's exactly (truncated int widths) moves LOffset there. Otherwise the count
				// drops back.
				if (LCount <= 2)
					LCount++;

				if (LCount == 1)
				{
					LPrevTextItem = LFmTextItem;
				}
				else
					if (LCount == 2)
					{
						if (!LFmTextItem.Text.trim().isEmpty())
						{
							LTxtSize1 = this.getTextSizeX(LFmTextItem);
							LTxtSize2 = this.getTextSizeX(LPrevTextItem);
							if	(LFmTextItem.P1.DX + LTxtSize1 == LPrevTextItem.P1.DX + LTxtSize2)
							{
								LOffset = LFmTextItem.P1.DX + LTxtSize1;
							}
							else
								if (LFmTextItem.P1.DX + LTxtSize1 / 2 == LPrevTextItem.P1.DX + LTxtSize2 / 2)
								{
									LOffset = LFmTextItem.P1.DX + LTxtSize1 / 2;
								}
								else
									LCount--;
							LPrevTextItem = LFmTextItem;
						}
						else
							LCount--;
					}
			}
			LFmTextItem.ColumnNo = LColumnNo;
			LColumns.get(LColumns.size() - 1).add(LFmTextItem);
			I++;
		}
		
		// Blocks were sorted by x first. This stable sort by y keeps equal-y blocks in x order.
		// LColumns lists hold the same objects, so their ColumnNo stays.
		this.AdjustList2(FYFactor);
		int LoopJ;
		LPrevY = -FYFactor;
		LRowNo = -1;
		LPrevTextItem = null;
		CurRow = 0;
		
		for (I = 0; I < this.textblocks.size(); I++)
		{
			LFmTextItem = textblocks.get(I);
			// Negative y is clamped to 0 before rows are numbered.
			if (LFmTextItem.P1.DY < 0)
				LFmTextItem.P1.DY = 0.0;

			// A new row starts once y reaches the previous row start plus FYFactor. The row number
			// is round(y / FYFactor), but always at least one more than the last row. With
			// FYFactor 13, y=130 gives row 10.
			if (LFmTextItem.P1.DY >= LPrevY + FYFactor)
			{
				LPrevY = LFmTextItem.P1.DY;
				if (RowSpacing == -1) 
				{
					if (Math.round(LFmTextItem.P1.DY / FYFactor) <= LRowNo)
						LRowNo++;
					else
						LRowNo = (int) Math.round(LFmTextItem.P1.DY / FYFactor);
				}
				else
					LRowNo = LRowNo + RowSpacing + 1;
				LFmTextItem.RowNo = LRowNo;
				LPrevTextItem = LFmTextItem;
				// LPrevItems collects blocks that opened a row. Later blocks are checked against
				// it for a shared cell.
				LPrevItems.add(LPrevTextItem);
			}
			else
			{
				// LPrevTextItem is set by now, because the first item always takes the branch
				// above: y is clamped to at least 0 and LPrevY starts at -FYFactor.
				LPrevMidY = LPrevTextItem.P1.DY + this.getTextSizeY(LPrevTextItem) / 2;
				LCurY = LFmTextItem.P1.DY;
				// getTextSizeY is always 10, so half is 5. With the previous item at y=100, y=105
				// starts a new row and y=103 stays in it.
				if (LPrevMidY <= LCurY)
				{
					if (RowSpacing == -1)
						LRowNo++;
					else
						LRowNo = LRowNo + RowSpacing + 1;
					LFmTextItem.RowNo = LRowNo;	
					LPrevY = LFmTextItem.P1.DY;
				}
				else
				{
					LFmTextItem.RowNo = LRowNo;
					// Walks earlier items newest first. One in the same row and column whose y is
					// at least 5 less than this block's y moves this block to a new row; otherwise
					// the last such item becomes LPrevTextItem.
					for (J = (LPrevItems.size() -1); J>-1;J--)
					{	
						LNew_Flag = false;
						PDFTextFunnelBlock PrevTextItem = LPrevItems.get(J);
						if ((LFmTextItem.RowNo == PrevTextItem.RowNo) & (LFmTextItem.ColumnNo == PrevTextItem.ColumnNo))
						{
							if (LFmTextItem.P1.DY >= PrevTextItem.P1.DY + this.getTextSizeY(PrevTextItem) / 2)
							{
								LRowNo++;
								LFmTextItem.RowNo = LRowNo;
								LNew_Flag = true;
							}
							if (!LNew_Flag)
								LPrevTextItem = PrevTextItem;
						}
					}

				}
				
				// Same row and column but a different y: the column is split so that the two
				// blocks end up in different columns.
				if (
					(LFmTextItem.RowNo == LPrevTextItem.RowNo)
					& (LFmTextItem.ColumnNo == LPrevTextItem.ColumnNo)
					& (LFmTextItem.P1.DY != LPrevTextItem.P1.DY)
					)
				{
					// LOffset is used here as a y threshold: the previous item's y plus its width
					// from getTextSizeX. Blocks of this column at or past it move to the new
					// column.
					LOffset = LPrevTextItem.P1.DY + this.getTextSizeX(LPrevTextItem);
					LColumnNo = LFmTextItem.ColumnNo;
					LFlag = false;
					// This relies on a block's ColumnNo equalling the index of its list in
					// LColumns. When the next column holds blocks, all following columns get
					// ColumnNo + 1 and a list is inserted, which keeps that match.
					if ((LColumnNo + 1) < LColumns.size() && LColumns.get(LColumnNo + 1).size() > 0)
					{
						// shift all following columns one to the right
						for (; (LColumnNo + 1) < LColumns.size() && LColumns.get(LColumnNo + 1).size() >= 0; LColumnNo++)
						{
							LItems = LColumns.get(LColumnNo + 1);
							
							J = 0;
							while (J < LItems.size())
							{
								LItems.get(J).ColumnNo += 1;
								J++;
							}
							LFlag = true;
						}
					}
				
					LColumnNo = LFmTextItem.ColumnNo;
					// A new list is inserted after a shift or appended past the last column. If
					// the next list already exists but is empty, it is reused.
					if ( (LFlag) || (LColumnNo == (LColumns.size() - 1)))
						LColumns.add(LFmTextItem.ColumnNo + 1, new ArrayList<PDFTextFunnelBlock>());

					LItems = LColumns.get(LFmTextItem.ColumnNo + 1);
					
					LoopJ = 0;
					// Removing at LoopJ shifts later items down, so LoopJ advances only when
					// nothing is removed.
					while (LoopJ <= LColumns.get(LColumnNo).size() - 1)
					{
						PDFTextFunnelBlock LColItem = LColumns.get(LColumnNo).get(LoopJ);
						if (LColItem.P1.DY >= LOffset)
						{
							LColumns.get(LColumnNo).remove(LoopJ);
							LColItem.ColumnNo += 1;
							LItems.add(LColItem);
						}
						else
							LoopJ++;
					}
				}
			}
			PDFTextFunnelBlock PrevTextItem = LFmTextItem;
			LPrevItems.add(LPrevTextItem);
		}
		
		// Second stage. Align text
		
		boolean LCheck;
		boolean LRange;
		boolean ApplyAlignment = true;
		if (ApplyAlignment)
		{
			LprevLeftX = 0;
			CurRow = 0;
			I = 0;
			while (I < LColumns.size() - 1)
			{
				LItems = LColumns.get(I);
				LCheck = false;
				LColumnNo = -1;
				LFlag = false;
				LRange = false;
				LoopI = 0;
				while (LoopI < LItems.size() - 1)
				{
					LLeftX = LItems.get(LoopI).P1.DX;
					LRightX = LItems.get(LoopI).P1.DX + this.getTextSizeX(LItems.get(LoopI));
					if (LItems.get(LoopI).RowNo < CurRow)
					{
						LRange = this.isInRange(LprevLeftX, LprevRightX, LLeftX, LRightX, LMaxTextSize, LMinTextSize);
						LRange = true;
						if (LRange != false)
						{
							LColumnNo = LItems.get(LoopI).ColumnNo;
							LFlag = true;
						}
					}
					LoopI++;
				}

				if (I > 0 && CurRow > 0)
				{
					// Find a suitable column
					if (LColumns.get(I - 1).size() > 0)
						LPrevColItems = LColumns.get(I - 1);
					else
						if ((I > 1) && (LColumns.get(I - 2).size()) > 0)
						{
							LPrevColItems = LColumns.get(I - 2);
						}
						else
							if ((I > 2) && (LColumns.get(I - 3).size()) > 0)
							{
								LPrevColItems = LColumns.get(I - 3);
							}
							else
								break;

					LFlag = false;
					if (LRange != false)
					{
						LoopI = 0;
						while (LoopI < LPrevColItems.size() - 1)
						{
							LLeftX = LPrevColItems.get(LoopI).P1.DX;
							LRightX = LPrevColItems.get(LoopI).P1.DX + this.getTextSizeX(LPrevColItems.get(LoopI));
							if (LPrevColItems.get(LoopI).RowNo < CurRow)
							{
								LRange = this.isInRange(LprevLeftX, LprevRightX, LLeftX, LRightX, LMaxTextSize, LMinTextSize);
								LRange = true;
								if (LRange != false)
								{
									LColumnNo = LPrevColItems.get(LoopI).ColumnNo;
									LFlag = true;
								}	
							}
							LoopI++;
						}	
					}
				}
				if (I < (LColumns.size() - 1) && CurRow > 0)
				{	
					LPrevColItems = LColumns.get(I + 1);
					LFlag = false;
					if (LRange != false)
					{
						LoopI = 0;
						while (LoopI < LPrevColItems.size() - 1)
						{
							LLeftX = LPrevColItems.get(LoopI).P1.DX;
							LRightX = LPrevColItems.get(LoopI).P1.DX + this.getTextSizeX(LPrevColItems.get(LoopI));
							if (LPrevColItems.get(LoopI).RowNo < CurRow)
							{
								LRange = this.isInRange(LprevLeftX, LprevRightX, LLeftX, LRightX, LMaxTextSize, LMinTextSize);
								LRange = true;
								if (LRange != false)
								{
									LColumnNo = LPrevColItems.get(LoopI).ColumnNo;
									LFlag = true;
								}	
							}	
							LoopI++;
						}	
					}		
				}
				LChange = false;
				I++;
			}
		}
		
		
		// Last stage. Column numbering 
		LColumnNo = ColumnSpacing;
		I = 0;
		while (I < (LColumns.size() - 1))
		{
			
			LItems = LColumns.get(I);
			if ((ColumnSpacing != -1) & (LItems.size() != 0))
			{
				for (J=0; J < LItems.size() - 1; J++)
				{
					LItems.get(J).ColumnNo = LColumnNo;
				}
				LColumnNo = LColumnNo + ColumnSpacing + 1;
			}
			LItems.clear();
			I++;
		}
		// LColumns and LPrevItems hold only references, so clearing them leaves the blocks in
		// textblocks untouched.
		LColumns.clear();
		LPrevItems.clear();
	}
	// ***********************************************************
	public void endProcess()
	{
		// cleanup
		this.textblocks.clear();	
	}
	// *******************************************************
	public boolean startSearchProcess(int from, int topage, PDDocument pdf)
	throws IOException
	{
		// Processes pages from 'from' to 'topage' inclusive, using PDFTextStripper's 1-based page
		// numbers. If from is greater than topage, no page is processed.
		this.mypdf = pdf;
		for (int k=from; k < (topage + 1); k++)
		{
			this.startPageProcess(k);
		}	
		// This count includes results from every earlier call on this instance, not only this one.
		this.resultCount = this.ResElems.size();
		return this.resultCount > 0;
	}
	// *******************************************************
	public int getResultCount()
	{
		return this.resultCount;
	}
	
	/**
	 * Returns -1 past the end. A negative index throws.
	 */
	public int getPageFromResultElements(int index)
	{
		if (this.ResElems.size() > index)
		{	
			return this.ResElems.get(index).Page;
		}	
		else
			return -1;
	}
	
	/**
	 * Returns x1,y1 … x4,y4. An index past the end gives eight zeros.
	 */
	public float[] getCoordinateFromResultElemsts(int index)
	{
		TextSearchResultElement element = null;
		float[] result = new float[8];
		if (this.ResElems.size() > index)
		{
			element = this.ResElems.get(index);
			result[0] = (float)element.X1;
			result[1] = (float)element.Y1;
			result[2] = (float)element.X2;
			result[3] = (float)element.Y2;
			result[4] = (float)element.X3;
			result[5] = (float)element.Y3;
			result[6] = (float)element.X4;
			result[7] = (float)element.Y4;
		}	
		return result;
	}

}
