/*
 * Crawls a site from a start page inside a browser applet and lists the pages whose text matches
 * the typed query. The search button or Enter calls toggleSearch, which resets the shared state
 * and starts a worker thread whose run method calls searchPage recursively. Each page is read, its
 * href and src links are filtered through shouldVisit, its text is decoded and stripped of tags,
 * and a match adds a title and URL through addResult. visitedUrls, resultUrls, redirects and
 * hitCount are shared by the worker and the event handlers, and init must run loadParameters
 * before it builds the entity table and the components that use those settings. Double clicking a
 * result opens its URL in the named target frame.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;


public class Search extends Applet implements Runnable
{

  /**
   * These values are printed to the console by init.
   */
  private final String licenseName      = "DEMO";
  private final String licenseType      = "Site License";
  private final String licenseNumber    = "990101-DEMO";
  private final String trialSuffix      = " - [10 DAY TRIAL]";
  /**
   * Appended to the labeltext and appletbg parameter names, so those two settings are read only
   * under the suffixed names.
   */
  private final String paramSalt        = "RwhjvuizKJN87jG8";

  private final String defaultPage           = "index.html";
  private final String defaultTarget        = "_top";
  /**
   * Numeric defaults are kept as strings so they pass through readIntParam like page parameters;
   * this one and the sizes and positions are parsed in base 10.
   */
  private final String defaultMaxHits       = "30";
  /**
   * Colour defaults are parsed in base 16 as RGB values, so "000080" becomes 128, which new
   * Color(int) reads as blue 128 with no red or green.
   */
  private final String defaultLabelFg       = "FFFFFF";
  private final String defaultLabelBg       = "000080";
  private final String defaultAppletBg       = "008080";
  private final String defaultTextFieldBg    = "00A880";
  private final String defaultCheckboxFg     = "000000";
  private final String defaultCheckboxBg     = "008080";
  private final String defaultTextFieldFg    = "000000";
  private final String defaultButtonBg       = "CCCCCC";
  private final String defaultButtonFg       = "0000FF";
  private final String defaultListBg         = "CCCCCC";
  private final String defaultListFg         = "0000FF";
  /**
   * Boolean defaults are compared to "true" ignoring case in loadParameters, so any other value
   * turns an option off.
   */
  private final String defaultNoFollow       = "false";
  private final String defaultLinksOnly       = "false";
  private final String defaultForwardOnly    = "false";
  private final String defaultParseHtml    = "true";
  private final String defaultSearchMeta    = "true";
  private final String defaultExcludeFirst  = "false";
  private final String defaultTranslateEntities = "true";
  private final String defaultPdf            = "false";
  private final String defaultTruncate    = "50";
  private final String defaultLabelFont     = "Dialog";
  private final String defaultAppletFont     = "Dialog";
  private final String defaultLabelFontSize = "11";
  private final String defaultAppletFontSize = "10";
  private final String defaultMode          = "or";
  /**
   * Defaults for the texts that the checkboxtext, buttontext and status parameters can replace.
   */
  private final String criteriaText         = "Criteria ";
  private final String orText               = "Or";
  private final String andText              = "And";
  private final String phrasesText              = "Phrases";
  private final String searchButtonText           = "Search";
  private final String stopButtonText          = "Stop";
  private final String completedText           = "Search completed, double click on a link";
  private final String notFoundText            = "No hits found";
  private final String parsingText             = "Parsing links: ";
  private final String readingText             = "Reading file: ";
  private final String searchingText           = "Searching in: ";
  private final String appletTitle = " Site Search Applet";
  /**
   * Positions and sizes in pixels for the absolute layout set in init. With these defaults the
   * text field ends at 6+251=257, the button spans 265 to 313 and the list spans 6 to 6+307=313,
   * so the button and the list share a right edge.
   */
  private final String defaultLabelX        = "0";
  private final String defaultLabelY        = "0";
  private final String defaultLabelWidth    = "360";
  private final String defaultLabelHeight    = "24";
  private final String defaultChbox1X  = "6";
  private final String defaultChbox1Y  = "30";
  private final String defaultChbox1Width = "40";
  private final String defaultChbox1Height = "11";
  private final String defaultChbox2X = "55";
  private final String defaultChbox2Y = "30";
  private final String defaultChbox2Width   = "54";
  private final String defaultChbox2Height   = "11";
  private final String defaultChbox3X = "110";
  private final String defaultChbox3Y = "30";
  private final String defaultChbox3Width   = "56";
  private final String defaultChbox3Height   = "11";
  private final String defaultChbox4X = "168";
  private final String defaultChbox4Y = "30";
  private final String defaultChbox4Width   = "65";
  private final String defaultChbox4Height   = "11";
  private final String defaultTextFieldX  = "6";
  private final String defaultTextFieldY  = "50";
  private final String defaultTextFieldWidth   = "251";
  private final String defaultTextFieldHeight   = "28";
  private final String defaultButtonX = "265";
  private final String defaultButtonY = "52";
  private final String defaultButtonWidth      = "48";
  private final String defaultButtonHeight      = "25";
  private final String defaultListX         = "6";
  private final String defaultListY         = "84";
  private final String defaultListWidth  = "307";
  private final String defaultListHeight  = "77";

  // Triples of: replacement character, named entity, numeric entity
  private final String[] entityTriples =
  {
    " ",      "nbsp;",    "",
    "Â",      "Acirc;",   "#194;",
    "Ã",      "Atilde;",  "#195;",
    "Ä",      "Auml;",    "#196;",
    "Å",      "Aring;",   "#197;",
    "È",      "Egrave;",  "#200;",
    "É",      "Eacute;",  "#201;",
    "Ê",      "Ecirc;",   "#202;",
    "Ë",      "Euml;",    "#203;",
    "Ì",      "Igrave;",  "#204;",
    "Í",      "Iacute;",  "#205;",
    "Î",      "Icirc;",   "#206;",
    "Ï",      "Iuml;",    "#207;",
    "Ò",      "Ograve;",  "#210;",
    "Ó",      "Oacute;",  "#211;",
    "Ô",      "Ocirc;",   "#212;",
    "Ö",      "Ouml;",    "#214;",
    "Ø",      "Oslash;",  "#216;",
    "Ù",      "Ugrave;",  "#217;",
    "Ú",      "Uacute;",  "#218;",
    "Û",      "Ucirc;",   "#219;",
    "Ü",      "Uuml;",    "#220;",
    "Ý",      "Yacute;",  "#221;",
    "à",      "agrave;",  "#224;",
    "á",      "aacute;",  "#225;",
    "â",      "acirc;",   "#226;",
    "ã",      "atilde;",  "#227;",
    "ä",      "auml;",    "#228;",
    "å",      "aring;",   "#229;",
    "è",      "egrave;",  "#232;",
    "é",      "eacute;",  "#233;",
    "ê",      "ecirc;",   "#234;",
    "ë",      "euml;",    "#235;",
    "ì",      "igrave;",  "#236;",
    "í",      "iacute;",  "#237;",
    "î",      "icirc;",   "#238;",
    "ï",      "iuml;",    "#239;",
    "ò",      "ograve;",  "#242;",
    "ó",      "oacute;",  "#243;",
    "ô",      "ocirc;",   "#244;",
    "õ",      "otilde;",  "#245;",
    "ö",      "ouml;",    "#246;",
    "ø",      "oslash;",  "#248;",
    "ù",      "ugrave;",  "#249;",
    "ú",      "uacute;",  "#250;",
    "û",      "ucirc;",   "#251;",
    "ü",      "uuml;",    "#252;",
    "ý",      "yacute;",  "#253;",
    "ÿ",      "yuml;",    "#255;",
    "&",      "amp;",     ""
  };


  /**
   * Hits added in the current search; resetSearch sets it to zero and addResult compares it with
   * maxHits.
   */
  int hitCount;
  int maxHits;
  int labelFg;
  int labelBg;
  int appletBg;
  int labelFontSize;
  int textFieldBg;
  int checkboxBg;
  int appletFontSize;
  int checkboxFg;
  int buttonBg;
  int buttonFg;
  int listBg;
  int listFg;
  int textFieldFg;
  /**
   * Largest number of title characters extractTitle keeps before it adds "...".
   */
  int truncate;
  int labelX;
  int labelY;
  int labelWidth;
  int labelHeight;
  int chbox1X;
  int chbox1Y;
  int chbox1Width;
  int chbox1Height;
  int chbox2X;
  int chbox2Y;
  int chbox2Width;
  int chbox2Height;
  int chbox3X;
  int chbox3Y;
  int chbox3Width;
  int chbox3Height;
  int chbox4X;
  int chbox4Y;
  int chbox4Width;
  int chbox4Height;
  int textFieldX;
  int textFieldY;
  int textFieldWidth;
  int textFieldHeight;
  int buttonX;
  int buttonY;
  int buttonWidth;
  int buttonHeight;
  int listX;
  int listY;
  int listWidth;
  int listHeight;

  String firstPage;
  String targetName;
  String appletLabelText;

  String criteriaLabel;
  String orLabel;
  String andLabel;
  String phrasesLabel;
  String searchButtonLabel;
  String stopButtonLabel;
  String completedLabel;
  String notFoundLabel;
  String parsingLabel;
  String searchingLabel;
  String readingLabel;
  String labelFont;
  String appletFont;
  /**
   * Starts as "or" to match the Or checkbox that init checks. run passes the value held when the
   * search starts, so changing the checkbox during a crawl does not affect it.
   */
  String mode = defaultMode;
  /**
   * Directory of the start page with its trailing slash, used as the required prefix when
   * forwardOnly is set.
   */
  String baseUrlPrefix;

  boolean noFollow = false;
  boolean linksOnly = false;
  boolean forwardOnly = false;
  boolean parseHtml = true;
  boolean searchMeta = true;
  boolean translateEntities = true;
  boolean pdf = false;
  boolean excludeFirst = false;

  /**
   * Start page resolved against the applet's document base; it stays null if that URL cannot be
   * built.
   */
  URL startUrl;
  Thread worker;
  /**
   * Holds each URL as seen plus its form without fragment or query, so isVisited can look up the
   * stripped form.
   */
  Vector visitedUrls;
  /**
   * Parallel to the entries of resultList: the URL at index n is the one opened when the list item
   * at index n is chosen.
   */
  Vector resultUrls;
  /**
   * Maps a URL found through src to the page that embedded it, so a hit inside an embedded
   * document is reported under that page.
   */
  Hashtable redirects;
  /**
   * Maps named and numeric entity text, including its ';', to its character. It stays null when
   * translateEntities is off, and decodeEntities is only called when it is on.
   */
  Hashtable entityTable;
  Label statusLabel;
  Label infoLabel;
  Checkbox orCheckbox;
  Checkbox andCheckbox;
  Checkbox phrasesCheckbox;
  TextField queryField;
  Button searchButton;
  List resultList;
  Panel resultPanel;

  /**
   * Applet lifecycle hook that kills any running crawl and puts back the search label, so the
   * button starts a new search on its next press.
   */
  public void stop()
  {
    if(worker != null)
    {
      try
      {
        worker.stop();
      }
      catch(Exception ignored) {}
      worker = null;
      // As after finishSearch, the next toggle starts a new search.
      searchButton.setLabel(searchButtonLabel);
    }
  }

  public void destroy()
  {
    worker = null;
  }

  /**
   * The default update clears the area before painting; this override does neither, so repaints go
   * only through paint.
   */
  public void update(Graphics g)
  {
  }

  public void init()
  {
    loadParameters();

    try
    {
      startUrl = new URL(getDocumentBase(), firstPage);
      baseUrlPrefix = getBaseDirectory(startUrl.toString());
    }
    catch(Exception ignored) {}

    visitedUrls = new Vector();
    resultUrls = new Vector();
    redirects = new Hashtable();

    // The table is built only when entities will be decoded.
    if(translateEntities)
    {
      entityTable = new Hashtable(entityTriples.length*2);
      buildEntityTable(entityTriples, entityTable);
    }


    statusLabel = new Label();
    infoLabel = new Label();
    orCheckbox = new Checkbox();
    andCheckbox = new Checkbox();
    phrasesCheckbox = new Checkbox();
    queryField = new TextField();
    searchButton = new Button();
    resultList = new List();
    resultPanel = new Panel();

    resultPanel.setLayout(new BorderLayout());
    // With no layout manager each component keeps the bounds set by reshape below; only the result
    // panel lays out its list.
    setLayout(null);

    setBackground(new Color(appletBg));
    queryField.setBackground(new Color(textFieldBg));
    queryField.setForeground(new Color(textFieldFg));
    statusLabel.setForeground(new Color(labelFg));
    statusLabel.setBackground(new Color(labelBg));
    statusLabel.setFont(new Font(labelFont, Font.BOLD, labelFontSize));
    // The status label shows the configured label text with one leading space and the trial
    // suffix.
    statusLabel.setText(new StringBuffer(" ").append(appletLabelText.trim()).append(trialSuffix).toString());
    infoLabel.setBackground(new Color(checkboxBg));
    infoLabel.setForeground(new Color(checkboxFg));
    infoLabel.setFont(new Font(appletFont, Font.PLAIN, appletFontSize));
    infoLabel.setText(criteriaLabel);
    orCheckbox.setBackground(new Color(checkboxBg));
    orCheckbox.setForeground(new Color(checkboxFg));
    orCheckbox.setFont(new Font(appletFont, Font.PLAIN, appletFontSize));
    orCheckbox.setLabel(orLabel);
    // The Or box starts checked to agree with the default mode.
    orCheckbox.setState(true);
    andCheckbox.setBackground(new Color(checkboxBg));
    andCheckbox.setForeground(new Color(checkboxFg));
    andCheckbox.setFont(new Font(appletFont, Font.PLAIN, appletFontSize));
    andCheckbox.setLabel(andLabel);
    phrasesCheckbox.setBackground(new Color(checkboxBg));
    phrasesCheckbox.setForeground(new Color(checkboxFg));
    phrasesCheckbox.setFont(new Font(appletFont, Font.PLAIN, appletFontSize));
    phrasesCheckbox.setLabel(phrasesLabel);
    searchButton.setBackground(new Color(buttonBg));
    searchButton.setForeground(new Color(buttonFg));
    searchButton.setLabel(searchButtonLabel);
    resultList.setForeground(new Color(listFg));
    resultList.setBackground(new Color(listBg));

    statusLabel.reshape(labelX, labelY, labelWidth, labelHeight);
    infoLabel.reshape(chbox1X, chbox1Y, chbox1Width, chbox1Height);
    orCheckbox.reshape(chbox2X, chbox2Y, chbox2Width, chbox2Height);
    andCheckbox.reshape(chbox3X, chbox3Y, chbox3Width, chbox3Height);
    phrasesCheckbox.reshape(chbox4X, chbox4Y, chbox4Width, chbox4Height);
    queryField.reshape(textFieldX, textFieldY, textFieldWidth, textFieldHeight);
    searchButton.reshape(buttonX, buttonY, buttonWidth, buttonHeight);
    resultPanel.reshape(listX, listY, listWidth, listHeight);
    resultList.resize(listWidth, listHeight);

    resultPanel.add("Center", resultList);
    add(statusLabel);
    add(queryField);
    add(infoLabel);
    add(orCheckbox);
    add(andCheckbox);
    add(phrasesCheckbox);
    add(searchButton);
    add(resultPanel);

    try
    {
      System.out.println
      (
        new StringBuffer("\n\nExample").append(appletTitle).append(" v 1.2.5,\n").
        append("Copyright (c) 1998 - 1999 Jane Example,\n").
        append("author@mail.example\n").toString()
      );

      System.out.println
      (
        new StringBuffer("This Applet is Licensed to: ").append(licenseName).
        append("\nLicenstype: ").append(licenseType).
        append("\nLicensnumber: ").append(licenseNumber).append("\n").toString()
      );
    }
    catch(Exception ignored) {}
  }

  void loadParameters()
  {
    // All reads share one try, so an exception leaves every later field at its Java default or its
    // initial value.
    try
    {
      firstPage = readStringParam("firstpage", defaultPage);
      targetName = readStringParam("targetname", defaultTarget);

      appletLabelText    = readStringParam(new StringBuffer("labeltext").append(paramSalt).toString(), appletTitle);

      criteriaLabel = readStringParam("checkboxtext1", criteriaText);
      orLabel = readStringParam("checkboxtext2",  orText);
      andLabel = readStringParam("checkboxtext3", andText);
      phrasesLabel = readStringParam("checkboxtext4", phrasesText);
      searchButtonLabel = readStringParam("buttontext1", searchButtonText);
      stopButtonLabel = readStringParam("buttontext2", stopButtonText);
      completedLabel = readStringParam("completedtext", completedText);
      notFoundLabel = readStringParam("notfoundtext", notFoundText);
      parsingLabel = readStringParam("parsingtext", parsingText);
      searchingLabel = readStringParam("searchingtext", searchingText);
      readingLabel = readStringParam("readingtext", readingText);


      labelFont = readStringParam("labelfont", defaultLabelFont);
      appletFont = readStringParam("appletfont", defaultAppletFont);
      maxHits = readIntParam("maxhits", defaultMaxHits, 10);
      truncate = readIntParam("truncate", defaultTruncate, 10);


      labelFontSize = readIntParam("labelfontsize", defaultLabelFontSize, 10);
      appletFontSize = readIntParam("appletfontsize", defaultAppletFontSize, 10);
      labelFg = readIntParam("labelfg", defaultLabelFg, 16);
      labelBg = readIntParam("labelbg", defaultLabelBg, 16);
      appletBg    = readIntParam(new StringBuffer("appletbg").append(paramSalt).toString(), defaultAppletBg, 16);
      textFieldBg = readIntParam("textfieldbg", defaultTextFieldBg, 16);
      checkboxBg = readIntParam("checkboxbg", defaultCheckboxBg, 16);
      checkboxFg = readIntParam("checkboxfg", defaultCheckboxFg, 16);
      buttonBg = readIntParam("buttonbg", defaultButtonBg, 16);
      buttonFg = readIntParam("buttonfg", defaultButtonFg, 16);
      listBg = readIntParam("listbg", defaultListBg, 16);
      listFg = readIntParam("listfg", defaultListFg, 16);
      textFieldFg = readIntParam("textfieldfg", defaultTextFieldFg, 16);


      labelX = readIntParam("labelx", defaultLabelX, 10);
      labelY = readIntParam("labely", defaultLabelY, 10);
      labelWidth = readIntParam("labelwidth", defaultLabelWidth, 10);
      labelHeight = readIntParam("labelheight", defaultLabelHeight, 10);

      chbox1X = readIntParam("chbox1x", defaultChbox1X, 10);
      chbox1Y = readIntParam("chbox1y", defaultChbox1Y, 10);
      chbox1Width = readIntParam("chbox1width", defaultChbox1Width, 10);
      chbox1Height = readIntParam("chbox1height", defaultChbox1Height, 10);

      chbox2X = readIntParam("chbox2x", defaultChbox2X, 10);
      chbox2Y = readIntParam("chbox2y", defaultChbox2Y, 10);
      chbox2Width = readIntParam("chbox2width", defaultChbox2Width, 10);
      chbox2Height = readIntParam("chbox2height", defaultChbox2Height, 10);

      chbox3X = readIntParam("chbox3x", defaultChbox3X, 10);
      chbox3Y = readIntParam("chbox3y", defaultChbox3Y, 10);
      chbox3Width = readIntParam("chbox3width", defaultChbox3Width, 10);
      chbox3Height = readIntParam("chbox3height", defaultChbox3Height, 10);

      chbox4X = readIntParam("chbox4x", defaultChbox4X, 10);
      chbox4Y = readIntParam("chbox4y", defaultChbox4Y, 10);
      chbox4Width = readIntParam("chbox4width", defaultChbox4Width, 10);
      chbox4Height = readIntParam("chbox4height", defaultChbox4Height, 10);

      textFieldX = readIntParam("txtfieldx", defaultTextFieldX,10);
      textFieldY = readIntParam("txtfieldy", defaultTextFieldY,10);
      textFieldWidth = readIntParam("txtfieldwidth", defaultTextFieldWidth,10);
      textFieldHeight = readIntParam("txtfieldheight", defaultTextFieldHeight,10);
      buttonX = readIntParam("buttonx", defaultButtonX,10);
      buttonY = readIntParam("buttony", defaultButtonY,10);
      buttonWidth = readIntParam("buttonwidth", defaultButtonWidth,10);
      buttonHeight = readIntParam("buttonheight", defaultButtonHeight,10);
      listX = readIntParam("listx", defaultListX,10);
      listY = readIntParam("listy", defaultListY, 10);
      listWidth = readIntParam("listwidth", defaultListWidth, 10);
      listHeight = readIntParam("listheight", defaultListHeight, 10);


      // Any value other than "true", ignoring case, turns the option off.
      noFollow = readStringParam("nofollow", defaultNoFollow).equalsIgnoreCase("true");
      linksOnly = readStringParam("linksonly", defaultLinksOnly).equalsIgnoreCase("true");
      forwardOnly = readStringParam("forwardonly", defaultForwardOnly).equalsIgnoreCase("true");
      parseHtml = readStringParam("parsehtml", defaultParseHtml).equalsIgnoreCase("true");
      searchMeta = readStringParam("searchmeta", defaultSearchMeta).equalsIgnoreCase("true");
      translateEntities = readStringParam("translateentitys", defaultTranslateEntities).equalsIgnoreCase("true");
      pdf = readStringParam("pdf", defaultPdf).equalsIgnoreCase("true");
      excludeFirst = readStringParam("excludefirst", defaultExcludeFirst).equalsIgnoreCase("true");

      // The button label toggles between the two, so they must differ
      if(searchButtonLabel.equalsIgnoreCase(stopButtonLabel))
      {
        searchButtonLabel = searchButtonText;
        stopButtonLabel = stopButtonText;
      }
    }
    catch(Exception ignored) {}
  }

  /**
   * Returns the page parameter, or defaultValue when the applet tag does not set it; an empty
   * value is returned as given.
   */
  public String readStringParam(String pname, String defaultValue)
  {
    if(getParameter(pname) == null)
      return defaultValue;
    else
      return getParameter(pname);
  }

  /**
   * Parses the parameter in the given base and falls back to parsing defaultValue when the
   * parameter is absent or not a number. For example maxhits="abc" gives 30, and labelbg="FF0000"
   * in base 16 gives 16711680.
   */
  public int readIntParam(String pname, String defaultValue, int base)
  {
    int retval;

    try
    {
      String pval = getParameter(pname);

      if(pval != null)
        retval = Integer.parseInt(pval, base);
      else
        retval = Integer.parseInt(defaultValue, base);
    }
    catch(Exception e)
    {
      retval = Integer.parseInt(defaultValue, base);
    }

    return retval;
  }


  String getBaseDirectory(String url)
  {
    int i = url.lastIndexOf("/");

    if(i != -1)
      return url.substring(0, i+1);
    else
      return url;
  }

  /**
   * Walks the array three entries at a time. In each put the key ep[++i] is evaluated before the
   * value, so with i=0 the first put maps ep[1] to ep[0] and the second maps ep[2] to ep[0]. The
   * loop's own ++i then moves i to 3, the next triple.
   */
  void buildEntityTable(String[] ep, Hashtable et)
  {
    try
    {
      for(int i = 0; i < ep.length; ++i)
      {
        et.put(ep[++i], ep[i-1]);
        et.put(ep[++i], ep[i-2]);
      }
    }
    catch(ArrayIndexOutOfBoundsException expected) {}
  }

  /**
   * Stops any earlier worker before starting a new thread on run, so an old crawl does not keep
   * writing to the shared vectors.
   */
  void startSearch()
  {
    if(worker != null)
    {
      worker.stop();
      worker = null;
    }
    worker = new Thread(this);
    worker.start();
  }

  /**
   * Ends a search: it restores the search label, reports completed or not found from hitCount, and
   * stops the worker. It is reached from the event thread when Stop is pressed, and from the
   * worker at the end of run or when addResult reaches maxHits. In the worker's case, stopping the
   * worker ends the recursive searchPage calls.
   */
  void finishSearch()
  {
    searchButton.setLabel(searchButtonLabel);

    if(hitCount > 0)
      setStatus(new StringBuffer(completedLabel).append(trialSuffix).toString());
    else
      setStatus(new StringBuffer(notFoundLabel).append(trialSuffix).toString());

    if(worker != null)
    {
      try
      {
        worker.stop();
      }
      catch(Exception ignored) {}
      worker = null;
    }
  }

  public void run()
  {
    // The start page is marked before the crawl begins, so shouldVisit rejects links back to it.
    markVisited(startUrl.toString());

    // toByteChars brings the query to one byte per character, the same form readPage produces.
    searchPage(toByteChars(queryField.getText()), mode, startUrl);

    finishSearch();
  }

  /**
   * Handles one page and then, depth first, each link collected from it. A page that cannot be
   * read is skipped together with its links.
   */
  void searchPage(String query, String mode, URL url)
  {
    String page = "";
    String title = null;
    String key = "";
    Enumeration links = null;

    try
    {
      page = readPage(url);
    }
    catch(Exception e)
    {
      return;
    }

    setStatus(new StringBuffer(searchingLabel).append(url.toString()).toString());

    // Links are found in the raw page because the decoding and tag stripping below would remove
    // the href and src attributes. With noFollow only the start page's links are followed, so the
    // crawl is one level deep.
    if(!noFollow)
    {
      links = findLinks(page, url);
    }
    else if(noFollow)
    {
      if(url.toString().equalsIgnoreCase(startUrl.toString()))
        links = findLinks(page, url);
    }


    // Entities are decoded before the title is taken, so the title shows real characters.
    if(translateEntities)
      page = decodeEntities(page);

    // The title is taken before stripTags removes the tags it looks for. With linksOnly it stays
    // null, and addResult lists the URL instead.
    if(!linksOnly)
      title = extractTitle(page);

    if(parseHtml)
      page = stripTags(page);

    key = url.toString();

    // A document reached through src is reported under the page that embedded it.
    if(redirects.containsKey(key))
      key = (String)redirects.get(key);


    // Any other mode value adds no result.
    if(mode.equalsIgnoreCase("or"))
    {
      if(matchAnyWord(query, page))
        addResult(key, title);
    }
    else if(mode.equalsIgnoreCase("and"))
    {
      if(matchAllWords(query, page))
        addResult(key, title);
    }
    else if(mode.equalsIgnoreCase("phrases"))
    {
      if(matchPhrases(query, page))
        addResult(key, title);
    }

    // shouldVisit already marked each of these links visited, so a URL reached from two pages is
    // searched once.
    if(links != null)
    {
      while(links.hasMoreElements())
      {
        URL nextUrl = (URL)links.nextElement();
        searchPage(query, mode, nextUrl);
      }
    }
  }

  /**
   * Splits the query on commas and spaces and returns true on the first word found anywhere in the
   * page, ignoring case. Matching is by substring, so "cat" matches "concatenate".
   */
  boolean matchAnyWord(String query, String page)
  {
    String queryLower = query.toLowerCase();
    String pageLower =  page.toLowerCase();
    StringTokenizer st = new StringTokenizer(queryLower, ", ", false);

    while(st.hasMoreTokens())
    {
      if(pageLower.indexOf(st.nextToken()) != -1)
        return true;
    }

    return false;
  }

  /**
   * Counts down once for each query word found in the page, so "red, car" with both present goes
   * from 2 to 0 and returns true. A word repeated in the query is counted each time it appears.
   */
  boolean matchAllWords(String query, String page)
  {
    String queryLower = query.toLowerCase();
    String pageLower = page.toLowerCase();
    StringTokenizer st = new StringTokenizer(queryLower, ", ", false);
    int i = st.countTokens();

    while(st.hasMoreTokens())
    {
      if(pageLower.indexOf(st.nextToken()) != -1)
        --i;
    }

    if(i == 0)
      return true;
    else
      return false;
  }

  /**
   * Splits only on commas and trims each part, so "red car, blue" looks for "red car" and "blue"
   * and returns true if either occurs.
   */
  boolean matchPhrases(String query, String page)
  {
    String queryLower = query.toLowerCase().trim();
    String pageLower = page.toLowerCase();
    StringTokenizer st = new StringTokenizer(queryLower, ",", false);

    while(st.hasMoreTokens())
    {
      if(pageLower.indexOf(st.nextToken().trim()) != -1)
        return true;
    }

    return false;
  }

  /**
   * Takes the text between the first '>' at or after the first "title" and the first '<' after it.
   * For example, "<title>Home</title>" gives nameIndex=1, tagEnd=6, textEnd=11 and so "Home". The
   * text is cut to truncate characters plus "...", and null is returned when empty so addResult
   * falls back to the URL.
   */
  String extractTitle(String page)
  {
    String title = "title";
    String content = page.toLowerCase();

    int nameIndex = content.indexOf(title);
    int textEnd = content.indexOf("<",nameIndex+title.length());

    String result = "";
    int tagEnd = content.indexOf(">", nameIndex);

    if (tagEnd >= 0 && textEnd > 0 && tagEnd < textEnd)
    {
      String str = page.substring(tagEnd+1, textEnd);

      // The cut happens before newlines are replaced and the text is trimmed, so leading
      // whitespace counts towards truncate.
      if (str.length() > truncate)
        str = new StringBuffer(str.substring(0, truncate)).append("...").toString();

      result = str.replace('\n', ' ').trim();
    }

    if(!result.equals(""))
      return result;
    else
      return null;
  }

  /**
   * Lists the title, or the URL when there is no title, and records the URL at the same index for
   * openSelectedResult.
   */
  void addResult(String key, String title)
  {
    // key may come from redirects, so with excludeFirst set, a hit in a document embedded by the
    // start page is skipped too.
    if(excludeFirst)
      if(key.equalsIgnoreCase(startUrl.toString()))
        return;

    if(title != null)
      resultList.addItem(title);
    else
      resultList.addItem(key);


    resultUrls.addElement(key);
    ++hitCount;

    // With the default of 30, the 30th hit ends the search.
    if(hitCount >=  maxHits)
      finishSearch();
  }

  /**
   * Collects href links first and then src links into one vector, which sets the crawl order; only
   * src links are recorded in redirects.
   */
  Enumeration findLinks(String content, URL base)
  {
    Vector v = new Vector();
    collectLinks(content, "href", base, v, null);
    collectLinks(content, "src", base, v, redirects);

    return v.elements();
  }

  /**
   * Scans the lowercased text for every occurrence of tag, which may sit anywhere, not only in an
   * attribute. For <a href = "b.html"> the index moves past "href", skips " = \"", and the link
   * runs to the next quote, '>' or newline, giving "b.html", which is then resolved against base.
   */
  void collectLinks(String content, String tag, URL base, Vector v, Hashtable r)
  {
    String linkSource = content.toLowerCase();
    String link = "";
    URL target = null;
    int lastIndex = 0;

    try
    {
      int index = 0;

      while( (index = linkSource.indexOf(tag, lastIndex) ) != -1)
      {
        index += tag.length();

        // Running past the end of the text while skipping throws StringIndexOutOfBoundsException,
        // caught below, which ends the scan for this tag.
        while(linkSource.charAt(index) == ' ' || linkSource.charAt(index) == '=' || linkSource.charAt(index) == '"')
        {
          if(index >= linkSource.length())
            break;
          else
            index++;
        }

        int i = -1;
        // Offsets are taken in content rather than the lowercased copy, so the link keeps its
        // case.
        int j = content.indexOf("\"", index);
        int k = content.indexOf(">", index);
        int l = content.indexOf("\n", index);

        if(i < 0)
          i = content.length();

        if(j < 0)
          j = content.length();

        if(k < 0)
          k = content.length();

        if(l < 0)
          l = content.length();


        link = content.substring(index,  minOfFive(content.length(), i, j, k, l) ).trim();

        try
        {
          target = new URL(base, link);

          // shouldVisit also marks the link visited, so a later occurrence is not added again.
          if(shouldVisit(target))
          {
            setStatus(new StringBuffer(parsingLabel).append(target.toString()).toString());
            v.addElement(target);

            if(r != null)
              r.put(target.toString(), base.toString());
          }
        }
        catch(MalformedURLException ignored) {}

        // The next search for tag starts at the link, past the tag just found.
        lastIndex = index;
      }
    }
    catch(StringIndexOutOfBoundsException ignored) {}
  }

  /**
   * Smallest of the four offsets, capped at len; for example len 100 with 100, 12, 20 and 40 gives
   * 12.
   */
  int minOfFive(int len, int n1, int n2, int n3, int n4)
  {
    return Math.min(Math.min(Math.min(n1, len), Math.min(n2, len) ), Math.min(Math.min(n3, len), Math.min(n4, len) ) );
  }


  void setStatus(String text)
  {
    statusLabel.setText(text);
  }

  boolean shouldVisit(URL url)
  {
    String link = url.toString();

    if(isVisited(link))
      return false;

    if(forwardOnly && !link.startsWith(baseUrlPrefix))
      return false;

    if(!url.getHost().equalsIgnoreCase(startUrl.getHost()))
      return false;

    if(!isSearchableType(link))
      return false;

    markVisited(link);
    return true;
  }

  /**
   * For example, "a.html#top" stores "a.html" as well as "a.html#top", so a later "a.html#end"
   * counts as visited. A URL with '?' also stores the form that isVisited looks up, so
   * "find.cgi?q=1" stores "find.cgi" and a link back to it is not followed again, and
   * "v.cgi?p=a.html#top" stores "v.cgi?p=a.html" and "v.cgi" too.
   */
  void markVisited(String url)
  {
    if(url.indexOf("#") != -1 || url.indexOf("?") != -1)
      markVisited(stripFragmentOrQuery(url));

    visitedUrls.addElement(url);
  }

  /**
   * Looks up the form without fragment or query, so "a.html#end" is found once "a.html" has been
   * stored.
   */
  boolean isVisited(String url)
  {
    return visitedUrls.contains(stripFragmentOrQuery(url));
  }

  boolean isSearchableType(String url)
  {
    String bareUrl = "";

    if(url.indexOf("#") == -1 && url.indexOf("?") == -1)
      bareUrl = url;
    else
      bareUrl = stripFragmentOrQuery(url);

    String lowerUrl = bareUrl.toLowerCase();

    if(lowerUrl.startsWith("file:"))
    {
      if
      (
        !lowerUrl.endsWith(".html")  &&
        !lowerUrl.endsWith(".htm")   &&
        !lowerUrl.endsWith(".txt")   &&
        !lowerUrl.endsWith(".java") &&
        !(pdf && lowerUrl.endsWith(".pdf"))
      )
        return false;
    }
    else
    {
      if
      (
        !lowerUrl.endsWith(".html")  &&
        !lowerUrl.endsWith(".htm")   &&
        !lowerUrl.endsWith(".txt")   &&
        !lowerUrl.endsWith(".java") &&
        !lowerUrl.endsWith(".asp")   &&
        !lowerUrl.endsWith(".pl")    &&
        !lowerUrl.endsWith(".cgi")   &&
        !lowerUrl.endsWith(".shtml") &&
        !(pdf && lowerUrl.endsWith(".pdf"))
      )
      return false;
    }

    return true;
  }


  /**
   * Cuts at the first '#' if there is one, otherwise at the first '?', so "v.cgi?p=a.html#top"
   * gives "v.cgi?p=a.html".
   */
  String stripFragmentOrQuery(String url)
  {
    if(url.indexOf("#") != -1)
      return url.substring(0, url.indexOf("#"));
    else if(url.indexOf("?") != -1)
      return url.substring(0, url.indexOf("?"));
    else
      return url;
  }

  /**
   * Splits on '<' and keeps from each piece the text after its first '>'. For example "<b>bold</b>
   * x" gives the pieces "b>bold" and "/b> x" and so "bold x". A piece with no '>', such as text
   * before the first tag, is kept whole.
   */
  String stripTags(String content)
  {
    String token = "";
    String meta = "meta";
    int end = 0;
    StringTokenizer st = null;
    StringBuffer result = null;
    boolean isMetaTag = false;

    result = new StringBuffer(content.length());

    st = new StringTokenizer(content, "<");

    while(st.hasMoreTokens())
    {
      token = st.nextToken();
      end = token.indexOf(">");

      // Meta tags are kept whole so their content is searched too
      if(searchMeta && token.toLowerCase().trim().indexOf(meta) == 0)
        isMetaTag = true;

      if(end != -1 && !isMetaTag)
        result.append(token.substring(end + 1, token.length()));
      else
        result.append(token);

      // Reset for each piece, so only a piece that itself starts with meta is kept whole.
      isMetaTag = false;
    }

    return result.toString();
  }

  /**
   * Splits on '&' and replaces a token's leading entity when its ';' falls within the first 8
   * characters. For example, "&eacute; bar" becomes "é bar". An unknown entity is kept with its
   * '&'.
   */
  String decodeEntities(String content)
  {
    StringTokenizer st = null;
    StringBuffer result = null;
    String token = "";
    String entity = "";
    int maxEntityLength = 8;

    st = new StringTokenizer(content, "&", false);
    result  = new StringBuffer(content.length());

    // Text before the first '&' is not an entity and gets no '&'.
    if(!content.startsWith("&") && st.hasMoreTokens())
      result.append(st.nextToken());

    while(st.hasMoreTokens())
    {
      token = st.nextToken();
      // For example "amp;x" has ';' at index 3, so the entity is "amp;", which maps to '&', and
      // "x" follows it.
      int index = token.indexOf(";");

      if(index != -1)
      {
        if(index < maxEntityLength)
          entity = token.substring(0, index + 1);
      }

      if(index != -1 && index < maxEntityLength && entityTable.containsKey(entity))
      {
        result.append((String)entityTable.get(entity)).append(token.substring(index + 1, token.length()));
      }
      else
        result.append('&').append(token);
    }

    return result.toString();
  }

  /**
   * Reads the whole resource line by line and joins the lines with "\n", so every line, including
   * the last, ends with one newline. readLine turns each byte into one character without a
   * charset, which is why the query goes through toByteChars. If the stream cannot be opened, the
   * exception comes before the status changes, and searchPage then skips the page.
   */
  String readPage(URL url) throws Exception
  {
    StringBuffer content = null;
    DataInputStream in = null;
    String line = "";

    content = new StringBuffer(1024);
    in = new DataInputStream(new BufferedInputStream(url.openStream()) );

    setStatus(new StringBuffer(readingLabel).append(url.toString()).toString());

    try
    {
      while((line = in.readLine()) != null)
        content.append(line).append("\n");
    }
    finally
    {
      // Closes the stream even when reading fails.
      in.close();
    }

    return  content.toString();
  }

  // Keeps only the low byte of each character
  String toByteChars(String str)
  {
    // For example a character with code 0x0141 becomes 0x41.
    char[] internalRep = str.toCharArray();

    for(int i = 0; i < internalRep.length; ++i)
      internalRep[i] = (char)(str.charAt(i) & 0xff);

    return new String(internalRep);
  }

  /**
   * The three checkboxes act as one choice: checking one clears the other two and sets mode. The
   * button toggles the search, and an action on the result list, a double click, opens the chosen
   * result.
   */
  public boolean action(Event evt, Object arg)
  {
    if(evt.target == orCheckbox)
    {
      andCheckbox.setState(false);
      phrasesCheckbox.setState(false);
      mode = "or";

      return true;
    }
    else if(evt.target == andCheckbox)
    {
      orCheckbox.setState(false);
      phrasesCheckbox.setState(false);
      mode = "and";

      return true;
    }
    else if(evt.target == phrasesCheckbox)
    {
      orCheckbox.setState(false);
      andCheckbox.setState(false);
      mode = "phrases";

      return true;
    }
    else if(evt.target == searchButton)
    {
      toggleSearch();

      return true;
    }
    else if(evt.target == resultList)
    {
      openSelectedResult();

      return true;
    }

    return super.action(evt, arg);
  }


  /**
   * Enter toggles the search just as the button does; other keys return false and are passed on.
   */
  public boolean keyDown(Event evt, int key)
  {
    if(key == '\n')
    {
      toggleSearch();
      return true;
    }
    else
      return false;
  }

  /**
   * Clears the results and crawl state of the last search and shows the stop label, which
   * toggleSearch reads as a search in progress.
   */
  void resetSearch()
  {
    hitCount =0;
    resultList.clear();
    visitedUrls.removeAllElements();
    resultUrls.removeAllElements();
    redirects.clear();
    searchButton.setLabel(stopButtonLabel);
  }

  /**
   * The button label holds the search state. The search label starts a new search unless the query
   * is blank; any other label stops the running search.
   */
  void toggleSearch()
  {
    if(searchButton.getLabel().equalsIgnoreCase(searchButtonLabel))
    {
      if(queryField.getText().trim().equals(""))
        return;
      resetSearch();
      startSearch();
    }
    else
    {
      finishSearch();
    }
  }

  /**
   * Opens the URL stored at the selected index in the target frame. With nothing selected,
   * getSelectedIndex returns -1, elementAt throws, and the exception is ignored.
   */
  void openSelectedResult()
  {
    try
    {
      getAppletContext().showDocument(new URL((String)resultUrls.elementAt(resultList.getSelectedIndex() ) ), targetName);
    }
    catch(Exception ignored) {}
  }
}
