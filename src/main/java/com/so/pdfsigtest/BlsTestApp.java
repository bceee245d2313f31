/*
 * A Swing viewer that loads a PDF through SoPdfDocument, shows one page at a time as a rendered
 * image in an ImagePanel, and runs a text search whose hits are drawn as boxes on their page. All
 * state is static and shared: doc, isLoad, currentPage (zero-based), currentDpi and SeaRes are
 * read and written by every action, and the actions use widgets that only startapp creates, so
 * startapp must run first. Loading clears the old search and sets the page fields. Each page move
 * rebuilds the boxes for the new page before rendering it. The zoom actions and the DPI combo
 * render the current page again at a new resolution.
 */
package com.so.pdfsigtest;

import com.so.pdfboxext.SoPdfDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class BlsTestApp {

	/**
	 * Zoom percentages; aclist turns index i into dpi = percentage * 72 / 100, e.g. index 6
	 * ("125") gives 90.0 and index 9 ("300") gives 216.0.
	 */
	static String[] labels = { "50", "60", "70", "80", "90", "100", "125", "150", "200","300" };
	static SoPdfDocument doc = null;
	static Image myPicture = null;
	static String imagefile = "e:\\workspace\\SoPdfBoxExtLib\\test\\501.jpg";
	static String pdfFile = null;
	static File chosenFile=null;
	/**
	 * Every hit of the last search across its page range; cleared by clearSearchResult, and
	 * filtered per page by AnpassungSReseult against currentPage + 1.
	 */
	static List<SearchRectangle> SeaRes = new ArrayList<SearchRectangle>();

	static BufferedImage image;
	/**
	 * Starts at 72, which matches combo index 5 ("100"); pdftoimage also overwrites it with
	 * whatever dpi it is asked for.
	 */
	static int currentDpi = 72;
	/**
	 * Zero-based index into the document; every label and hit filter uses currentPage + 1.
	 */
	static int currentPage = 0;
	static int docmaxpages = 0;
	static int selindex = 5;
	/**
	 * Result of the last loadPDFfromFile; rendering, searching and DPI changes do nothing while it
	 * is false.
	 */
	static boolean isLoad = false;

	// app stuff
	static JFrame mtFrame;
	static JMenuBar menu;
	static JToolBar toolb;
	static JToolBar anztb;
	static Container contentpane;
	static JMenu mbfile;
	static JMenu mbview;

	static JButton openbt;
	static JButton closebt;
	static JButton firstbt;
	static JButton priorbt;
	static JButton nextbt;
	static JButton lastbt;

	static JTextField sucheein;
	static JTextField fromPage;
	static JTextField toPage;
	static JTextField beforefield;
	static JTextField afterfield;
	static JTextField pageAnz;

	static JTextField sranzx1;
	static JTextField sranzy1;
	static JTextField sranzx2;
	static JTextField sranzy2;
	static JTextField sranzpage;
	
	static JTextField sfontsuche;

	static JComboBox dpibox;
	static ImagePanel ipanel;
	static JScrollPane iscroll;
	static JTabbedPane tabb;

	/**
	 * Steps the resolution by 4 dpi before the bound check, so 72 becomes 76 and the page is
	 * rendered again only while the new value is below 310; with no document loaded pdftoimage
	 * returns null and that null is handed to the panel.
	 */
	static Action viewPlus = new AbstractAction("Größer") {
		public void actionPerformed(ActionEvent e) {
			currentDpi = currentDpi + 4;
			if (currentDpi < 310) {
				try {
					ipanel.setVisible(false);
					ipanel.setsolldpi(currentDpi);
					ipanel.setImage(pdftoimage(currentPage, currentDpi));
					ipanel.setVisible(true);
				} catch (IOException excep) {
				}
			}
		}
	};

	/**
	 * Mirrors viewPlus: steps down by 4 and renders only while the new value stays above 20.
	 */
	static Action viewMinus = new AbstractAction("Kleiner") {
		public void actionPerformed(ActionEvent e) {
			currentDpi = currentDpi - 4;
			if (currentDpi > 20) {
				try {
					ipanel.setVisible(false);
					ipanel.setsolldpi(currentDpi);
					ipanel.setImage(pdftoimage(currentPage, currentDpi));
					ipanel.setVisible(true);
				} catch (IOException excep) {
				}
			}
		}
	};

	/**
	 * A failure while closing the document is ignored so the program still exits.
	 */
	static Action exitAction = new AbstractAction("Beenden") {
		public void actionPerformed(ActionEvent e) {
			if (doc != null) {
				try {
					doc.close();
				} catch (IOException io) {
				}
			}
			System.exit(0);
		}
	};

	static Action fileOpen = new AbstractAction("File open ") {
		public void actionPerformed(ActionEvent e) {

			JFileChooser chooser = new JFileChooser();
			int state = chooser.showOpenDialog(null);
			if (state == JFileChooser.APPROVE_OPTION) {
				chosenFile = chooser.getSelectedFile();
				pdfFile = chosenFile.getPath();
				// The page is reset before loading so the first page is shown. If the load fails,
				// the panel is emptied and a message says so.
				currentPage = 0;

				try {
					if (loadPDFfromFile(pdfFile)) {
						ipanel.setVisible(false);
						ipanel.setImage(pdftoimage(currentPage, currentDpi));
						ipanel.setVisible(true);
					} else {
						// A false load result is turned into an IOException so a refused file and
						// a read error end in the same catch below.
						throw new IOException("not loaded");
					}
				} catch (IOException io) {
					ipanel.setImage(null);
					JOptionPane.showMessageDialog(mtFrame, "Fehler beim Laden: " + pdfFile);
				}
			}
		}
	};
	
	/**
	 * The four number fields are parsed as integers; negative before/after counts are raised to 0,
	 * and a search runs only with non-empty text and both page numbers above 0.
	 */
	static Action search = new AbstractAction("Start Suche") {
		public void actionPerformed(ActionEvent e) {
			String stext = sucheein.getText().trim();
			String sfont=sfontsuche.getText().trim();
			int bf = Integer.valueOf(beforefield.getText().trim());
			int af = Integer.valueOf(afterfield.getText().trim());
			int fp = Integer.valueOf(fromPage.getText().trim());
			int tp = Integer.valueOf(toPage.getText().trim());
			if (bf < 0)
				bf = 0;
			if (af < 0)
				af = 0;
			if ((!stext.isEmpty()) && (fp > 0) && (tp > 0)) {
				try {
					if ((doc != null) && (isLoad)) {
						// Hits and result fields of an earlier search are dropped first.
						clearSearchResult();
						// Arguments are the text, an optional font filter, the page range and the
						// before/after counts; on a false return no hits are stored, and the old
						// ones are already gone.
						if (doc.searchTextDocPos(stext, sfont,  fp, tp, bf, af)) {
							int foundcount = doc.foundTextDocPosCount();
							SearchRectangle rc = null;
							int i = 0;
							for (i = 0; i < foundcount; i++) {
								rc = new SearchRectangle();
								rc.page = doc.foundTextPageByID(i);
								// Position indices 0 and 1 give the box's top-left corner and 4
								// and 5 the opposite corner, so a hit with x 100 and index 4 at
								// 180.6 gets width 80 after the int casts truncate.
								rc.rec.x = (int) doc.foundTextPosByID(i, 0);
								rc.rec.y = (int) doc.foundTextPosByID(i, 1);
								rc.rec.width = (int) doc.foundTextPosByID(i, 4) - rc.rec.x;
								rc.rec.height = (int) doc.foundTextPosByID(i, 5) - rc.rec.y;
								SeaRes.add(rc);
							}

							// Only the first hit is shown in the result fields, and the fields
							// named x2 and y2 receive width and height, matching their W and H
							// labels.
							if (SeaRes.size() > 0) {
								rc = SeaRes.get(0);
								sranzx1.setText(String.valueOf(rc.rec.x));
								sranzy1.setText(String.valueOf(rc.rec.y));
								sranzx2.setText(String.valueOf(rc.rec.width));
								sranzy2.setText(String.valueOf(rc.rec.height));
								sranzpage.setText(String.valueOf(rc.page));
							}
						}
						// Runs even when nothing was found, so the panel is redrawn with only the
						// boxes of the page now shown.
						AnpassungSReseult(currentPage + 1);
					}
				} catch (IOException io) {
				}
			}

		}

	};

	/**
	 * Drops the hits and their boxes and puts the result fields back to their start values.
	 */
	static void clearSearchResult() {
		SeaRes.clear();
		ipanel.cleanRectangles();
		sranzx1.setText(" 0.0 ");
		sranzy1.setText(" 0.0 ");
		sranzx2.setText(" 0.0 ");
		sranzy2.setText(" 0.0 ");
		sranzpage.setText(" 0 ");
	}

	/**
	 * Takes a one-based page number, removes every box from the panel and adds back only the hits
	 * on that page; with an empty SeaRes the page is left without boxes.
	 */
	static void AnpassungSReseult(int page) {
		ipanel.cleanRectangles();
		SearchRectangle rc = null;
		for (int i = 0; i < SeaRes.size(); i++) {
			rc = SeaRes.get(i);
			if (rc.page == page) {
				ipanel.addRectangle(rc);
			}
		}
		ipanel.repaint();
	}

	/**
	 * Does nothing when already on the first page; the boxes are rebuilt before the image is
	 * swapped, and the label shows the one-based number.
	 */
	static Action firstpage = new AbstractAction("First Page") {
		public void actionPerformed(ActionEvent e) {
			try {
				if (currentPage > 0) {
					currentPage = 0;
					AnpassungSReseult(currentPage + 1);
					ipanel.setVisible(false);
					ipanel.setsolldpi(currentDpi);
					ipanel.setImage(pdftoimage(currentPage, currentDpi));
					ipanel.setVisible(true);
					pageAnz.setText((currentPage + 1) + " of " + docmaxpages);
				}
			} catch (IOException io) {
			}
		}
	};

	static Action priorpage = new AbstractAction("Prior Page") {
		public void actionPerformed(ActionEvent e) {
			try {
				// Moves back only while the new index stays at 0 or above.
				if ((currentPage - 1) > -1) {
					currentPage = currentPage - 1;
					AnpassungSReseult(currentPage + 1);
					ipanel.setVisible(false);
					ipanel.setsolldpi(currentDpi);
					ipanel.setImage(pdftoimage(currentPage, currentDpi));
					ipanel.setVisible(true);
					pageAnz.setText((currentPage + 1) + " of " + docmaxpages);
				}
			} catch (IOException io) {
			}
		}
	};

	static Action nextpage = new AbstractAction("Next Page") {
		public void actionPerformed(ActionEvent e) {
			try {
				// Moves on only while the next index is below the page count, e.g. with 3 pages it
				// stops at index 2.
				if ((currentPage + 1) < docmaxpages) {
					currentPage = currentPage + 1;
					AnpassungSReseult(currentPage + 1);
					ipanel.setVisible(false);
					ipanel.setImage(pdftoimage(currentPage, currentDpi));
					ipanel.setVisible(true);
					pageAnz.setText((currentPage + 1) + " of " + docmaxpages);
				}
			} catch (IOException io) {
			}
		}
	};

	static Action lastpage = new AbstractAction("Last Page") {
		public void actionPerformed(ActionEvent e) {
			try {
				// Jumps to the last index without a bound check; the label uses the page count
				// directly as the current page.
				currentPage = docmaxpages - 1;
				AnpassungSReseult(currentPage + 1);
				ipanel.setVisible(false);
				ipanel.setImage(pdftoimage(currentPage, currentDpi));
				ipanel.setVisible(true);
				pageAnz.setText(docmaxpages + " of " + docmaxpages);
			} catch (IOException io) {
			}
		}
	};

	static ActionListener aclist = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JComboBox combo = (JComboBox) e.getSource();
			String selectedLabel = (String) combo.getSelectedItem();

			// Index outside 0 to 9 falls to the default of 72; intValue truncates the fractional
			// cases, e.g. 43.2 becomes 43 and 64.8 becomes 64.
			selindex = dpibox.getSelectedIndex();
			Double d = 0.0;
			switch (selindex) {
			case 0:
				d = 36.0;
				break;
			case 1:
				d = 43.2;
				break;
			case 2:
				d = 50.4;
				break;
			case 3:
				d = 57.6;
				break;
			case 4:
				d = 64.8;
				break;
			case 5:
				d = 72.0;
				break;
			case 6:
				d = 90.0;
				break;
			case 7:
				d = 108.0;
				break;
			case 8:
				d = 144.0;
				break;
			case 9:
				d = 216.0;
				break;
			default:
				d = 72.0;
				break;
			}
			currentDpi = d.intValue();
			try {
				// With no document loaded the new dpi is only stored and used at the next render.
				if ((doc != null) && (isLoad)) {
					ipanel.setVisible(false);
					ipanel.setsolldpi(currentDpi);
					ipanel.setImage(pdftoimage(currentPage, currentDpi));
					ipanel.setVisible(true);
				}
			} catch (IOException io) {
			}
		}
	};

	/**
	 * Builds the menus, three stacked toolbars and the image tab, and wires the actions to them;
	 * it must run before any action can fire.
	 */
	static void startapp() {

		mtFrame = new JFrame("Test PDF Dokumente !");

		mtFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mtFrame.setPreferredSize(new Dimension(900, 1200));
		menu = new JMenuBar();
		menu.setVisible(true);
		mbfile = new JMenu("File");
		mbfile.add(fileOpen);
		mbfile.add(exitAction);

		mbview = new JMenu("View");
		menu.add(mbfile);
		menu.add(mbview);
		mbview.add(viewMinus);
		mbview.add(viewPlus);

		// Toolbars
		toolb = new JToolBar();
		toolb.setVisible(true);
		toolb.setRollover(true);
		toolb.setFloatable(false);
		toolb.setAlignmentX(Component.LEFT_ALIGNMENT);

		// PDF file oeffnen ->
		openbt = new JButton("Open");
		// setAction takes the button text from the action, so the button shows the action's name
		// rather than "Open".
		openbt.setAction(fileOpen);
		toolb.add(openbt);

		toolb.addSeparator();
		toolb.add(viewMinus);
		toolb.add(viewPlus);

		toolb.addSeparator();
		dpibox = new JComboBox(labels);
		// Index 5 ("100") matches the start value of currentDpi; it is set before the listener is
		// added, so no render is triggered.
		dpibox.setSelectedIndex(5);
		dpibox.setMaximumSize(new Dimension(60, 20));
		dpibox.addActionListener(aclist);
		toolb.add(dpibox);

		toolb.addSeparator();
		firstbt = new JButton();
		firstbt.setToolTipText("Zurück erste Seite ");
		firstbt.setAction(firstpage);
		toolb.add(firstbt);

		priorbt = new JButton();
		priorbt.setToolTipText("eine Seite zurück ");
		priorbt.setAction(priorpage);
		toolb.add(priorbt);

		// Placeholder until a load writes the real one-based page count.
		pageAnz = new JTextField("    0 of 0    ");
		pageAnz.setMinimumSize(new Dimension(50, 20));
		pageAnz.setMaximumSize(new Dimension(70, 20));
		pageAnz.setEditable(false);
		pageAnz.setBackground(new Color(200, 200, 200));
		toolb.add(pageAnz);

		nextbt = new JButton();
		nextbt.setToolTipText("Eine Seite vor ");
		nextbt.setAction(nextpage);
		toolb.add(nextbt);

		lastbt = new JButton(" >> ");
		lastbt.setToolTipText("auf letzte Seite gehen ");
		lastbt.setAction(lastpage);
		toolb.add(lastbt);

		toolb.addSeparator();

		toolb.addSeparator();
		toolb.add(exitAction);

		anztb = new JToolBar();
		anztb.setVisible(true);
		anztb.setFloatable(false);
		anztb.setAlignmentX(Component.LEFT_ALIGNMENT);

		beforefield = new JTextField("0");
		beforefield.setMaximumSize(new Dimension(40, 20));

		afterfield = new JTextField("0");
		afterfield.setMaximumSize(new Dimension(40, 20));

		sucheein = new JTextField("Mustermann");
		sucheein.setMaximumSize(new Dimension(200, 20));
		
		sfontsuche = new JTextField("");
		sfontsuche.setMaximumSize(new Dimension(100, 20));
		
		// Both page fields start at 0, so the search refuses to run until a load sets them to 1
		// and the page count.
		fromPage = new JTextField("0");
		fromPage.setMaximumSize(new Dimension(40, 20));

		toPage = new JTextField("0");
		toPage.setMaximumSize(new Dimension(40, 20));

		sranzx1 = new JTextField(" 0.0 ");
		sranzx1.setMaximumSize(new Dimension(60, 20));
		sranzy1 = new JTextField(" 0.0 ");
		sranzy1.setMaximumSize(new Dimension(60, 20));
		sranzx2 = new JTextField(" 0.0 ");
		sranzx2.setMaximumSize(new Dimension(60, 20));
		sranzy2 = new JTextField(" 0.0 ");
		sranzy2.setMaximumSize(new Dimension(60, 20));
		sranzpage = new JTextField(" 0 ");
		sranzpage.setMaximumSize(new Dimension(60, 20));

		anztb.add(new JLabel("Textsuche : "));
		anztb.add(sucheein);
		anztb.add(new JLabel(" from Page : "));
		anztb.add(fromPage);
		anztb.add(new JLabel(" to Page : "));
		anztb.add(toPage);
		anztb.add(new JLabel(" before : "));
		anztb.add(beforefield);
		anztb.add(new JLabel(" after :  "));
		anztb.add(afterfield);
		anztb.addSeparator();
		anztb.add(new JLabel(" Schrift :  "));
		anztb.add(sfontsuche);
		anztb.addSeparator();
		
		JButton searchbt = new JButton();
		searchbt.setAction(search);
		anztb.add(searchbt);
		
		JToolBar resanz = new JToolBar("Ergebniss");
		resanz.setVisible(true);
		resanz.setFloatable(false);
		resanz.setAlignmentX(Component.LEFT_ALIGNMENT);
		resanz.add(new JLabel("Ergebswerte Textsuche   X1 : "));
		resanz.add(sranzx1);
		resanz.add(new JLabel(" Y1  : "));
		resanz.add(sranzy1);
		resanz.add(new JLabel(" W : "));
		resanz.add(sranzx2);
		resanz.add(new JLabel(" H : "));
		resanz.add(sranzy2);
		resanz.add(new JLabel(" Page : "));
		resanz.add(sranzpage);
		resanz.addSeparator();

		JPanel ap = new JPanel();
		ap.setLayout(new BoxLayout(ap, BoxLayout.PAGE_AXIS));
		ap.add(toolb);
		ap.add(anztb);
		ap.add(resanz);

		mtFrame.setJMenuBar(menu);
		contentpane = mtFrame.getContentPane();
		contentpane.add(ap, BorderLayout.NORTH);

		tabb = new JTabbedPane();

		// Picture
		BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(200, 200, 200));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		ipanel = new ImagePanel(img);
		ipanel.setBackground(new Color(100, 100, 100));
		ipanel.setVisible(true);

		iscroll = new JScrollPane(ipanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		tabb.addTab("Anzeige", iscroll);
		tabb.addTab("PDF Fields ", new JPanel());
		// Container.add with an int is the index overload, so the tab pane goes in at position 0
		// with no constraint, which BorderLayout places in the centre.
		contentpane.add(tabb, 0);

		mtFrame.pack();
		mtFrame.setVisible(true);
	}

	public static void main(String[] args) {
		startapp();

	}

	/**
	 * Loads with an empty password. An IOException from closing the old document reaches the
	 * caller; after a refused load isLoad is false, so rendering and searching stay off until a
	 * later load succeeds.
	 */
	public static boolean loadPDFfromFile(String pdfFile) throws IOException {
		// Arguments
		String password = "";
		// The hits of the previous document go with it.
		clearSearchResult();
		// The previous document and its temporary copy are released before they are replaced.
		if (doc != null)
			doc.close();
		doc = new SoPdfDocument();
		if (doc != null) {
			// File Document ladden
			isLoad = doc.loadPdfFromFile(pdfFile, password);
			if (isLoad) {
				// Einstellungen in der Gui setzen
				docmaxpages = doc.getPageCount();
				// Labels are one-based, e.g. a 12-page file shows " 1 of 12", and the search range
				// is set to cover the whole document.
				pageAnz.setText(" 1 of " + docmaxpages);
				pageAnz.invalidate();
				fromPage.setText("1");
				toPage.setText("" + docmaxpages);
			}
		}
		return isLoad;
	}

	/**
	 * pagenum is zero-based; the dpi is also stored as currentDpi, and null is returned while no
	 * document is loaded.
	 */
	public static Image pdftoimage(int pagenum, int dpi) throws IOException {
		Image image = null;
		currentDpi = dpi;
		if ((doc != null) && (isLoad)) {
			image = doc.getPageAsImage(pagenum, currentDpi);
		}
		return image;
	}
}
