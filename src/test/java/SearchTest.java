/*
 * Runs the Search applet through AppletViewer.main, which leaves the new applet in
 * AppletViewer.applet, then drives its components by dispatching AWT events straight to them. A
 * search is done when the button label reads Search again, so the helpers poll that label. After
 * every test, closeWindow stops the applet, disposes its window and clears the static field so the
 * next start begins clean. site() writes a small tree of linked files into the temporary folder,
 * and the crawl-rule tests read each parameter's effect from the hits listed on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the applet, started through the browser stand-in and driven by AWT events, then the
 * crawl rules its parameters set.
 */
public class SearchTest
{
  /**
   * TemporaryFolder gives each test a new folder and deletes it afterwards, so files written by
   * site() never reach another test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Serves as the document base of the example tests and as the item the bananas search expects.
   */
  String example = new File("example/index.html").toURI().toString();

  @After
  public void closeWindow()
  {
    // listed already calls closeWindow and clears the field, so when @After runs again it finds
    // null and does nothing.
    if(AppletViewer.applet != null)
    {
      // Stopping first ends any running search; the parent is the Frame that AppletViewer.main
      // added the applet to.
      AppletViewer.applet.stop();
      ((Frame)AppletViewer.applet.getParent()).dispose();
      AppletViewer.applet = null;
    }
  }

  Search start(String page, String... params) throws Exception
  {
    // The page comes first because AppletViewer.main reads args[0] as the document URL and every
    // later argument as name=value, e.g. start(p, "maxhits=2") gives {p, "maxhits=2"}.
    String[] args = new String[params.length + 1];
    args[0] = page;
    System.arraycopy(params, 0, args, 1, params.length);
    AppletViewer.main(args);
    return AppletViewer.applet;
  }

  void pressButton(Search a)
  {
    // dispatchEvent delivers the event on the calling thread, and the command carries the label
    // just as a real press would.
    a.searchButton.dispatchEvent(new ActionEvent(a.searchButton, ActionEvent.ACTION_PERFORMED, a.searchButton.getLabel()));
  }

  void pressEnter(Search a)
  {
    a.queryField.dispatchEvent(new KeyEvent(a.queryField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
  }

  void click(Checkbox c)
  {
    // setState alone fires no ItemEvent, so the event is dispatched to make the applet's listener
    // react; choosesTheCriterion then checks that the other box was cleared.
    c.setState(true);
    c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(), ItemEvent.SELECTED));
  }

  void waitForSearchLabel(Search a) throws Exception
  {
    // While a crawl runs the label reads otherwise (Stop in stopsASearch); 400 polls of 50 ms
    // allow 20 seconds before the assert fails.
    for(int i = 0; i < 400 && !a.searchButton.getLabel().equals("Search"); ++i)
      Thread.sleep(50);

    assertEquals("Search", a.searchButton.getLabel());
  }

  String items(Search a)
  {
    // Gives the list items in order as one string such as "[Start, B]", so the expectations
    // compare as text.
    return Arrays.asList(a.resultList.getItems()).toString();
  }

  String search(Search a, String query) throws Exception
  {
    a.queryField.setText(query);
    pressEnter(a);
    waitForSearchLabel(a);
    return items(a);
  }

  // Starts a new applet on the page with the parameters, searches once and closes it.
  String listed(String page, String query, String... params) throws Exception
  {
    String items = search(start(page, params), query);
    // Closing here lets the next listed call in the same test start a fresh applet with its own
    // parameters.
    closeWindow();
    return items;
  }

  String write(String name, String text) throws Exception
  {
    File f = new File(folder.getRoot(), name);
    // Creates folders such as site/sub for nested names; the returned file: URI is what relative
    // links resolve against.
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f.toURI().toString();
  }

  // site/index.html links down to sub/, up out of its folder, to a pdf, and to a page with '?'.
  String site() throws Exception
  {
    write("out.html", "<title>Out</title> fruit");
    write("site/sub/a.html", "<title>A page with a long title</title> fruit <a href=\"b.html\">b</a>");
    write("site/sub/b.html", "<title>B</title> fruit");
    write("site/emb.txt", "kiwi");
    write("site/doc.pdf", "fruit");
    write("site/find.html", "<title>Finder</title> cherries <a href=\"find.html?p=a.html\">again</a>");
    // From index.html, sub/a.html stays below the page, ../out.html leaves its folder, doc.pdf is
    // a pdf, find.html carries a query and a fragment, and emb.txt is reached only through the
    // iframe; "hidden" sits only in the meta tag and café only as an entity.
    return write
    (
      "site/index.html",
      "<title>Start</title><meta name=\"keywords\" content=\"hidden\"> fruit caf&eacute;\n" +
      "<a href=\"sub/a.html\">a</a> <a href=\"../out.html\">out</a> <a href=\"doc.pdf\">pdf</a>\n" +
      "<a href=\"find.html?p=a.html#top\">find</a> <iframe src=\"emb.txt\"></iframe>"
    );
  }

  @Test
  public void startsInItsPage() throws Exception
  {
    // System.out is swapped to capture what the applet prints as it starts, and the finally block
    // restores it even if start throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    Search a;

    try
    {
      // maxhits=abc is no number, yet maxHits is expected to stay 30.
      a = start(example, "labeltext=Mine", "maxhits=abc", "buttontext1=Go", "buttontext2=go", "listx=20", "labelbg=FF0000");
    }
    finally
    {
      System.setOut(out);
    }

    assertEquals(" Site Search Applet - [10 DAY TRIAL]", a.statusLabel.getText());
    assertEquals(new Color(0xFF0000), a.statusLabel.getBackground());
    assertEquals(20, a.resultPanel.getX());
    assertEquals(30, a.maxHits);
    assertEquals("Search", a.searchButton.getLabel());
    assertTrue(a.isShowing());
    assertTrue(printed.toString().contains("v 1.2.5"));
    assertTrue(printed.toString().contains("Licensnumber: 990101-DEMO"));
  }

  @Test
  public void searchesTheSite() throws Exception
  {
    Search a = start(example);
    String guide = new File("example/docs/guide.html").toURI().toString();

    // guide.html is listed by its URI, not by a title.
    assertEquals("[About the Example Site, " + guide + "]", search(a, "apples"));
    assertEquals("Search completed, double click on a link - [10 DAY TRIAL]", a.statusLabel.getText());

    // The second query goes by the button, to cover both ways of starting a search.
    a.queryField.setText("bananas");
    pressButton(a);
    waitForSearchLabel(a);
    assertEquals("[" + example + "]", items(a));

    assertEquals("[]", search(a, "pears"));
    assertEquals("No hits found - [10 DAY TRIAL]", a.statusLabel.getText());

    // A blank query starts nothing and leaves the status as it was.
    a.queryField.setText("  ");
    pressEnter(a);
    assertEquals("Search", a.searchButton.getLabel());
    assertEquals("No hits found - [10 DAY TRIAL]", a.statusLabel.getText());
  }

  @Test
  public void choosesTheCriterion() throws Exception
  {
    Search a = start(example);
    String guide = new File("example/docs/guide.html").toURI().toString();

    // By default a page holding either word is listed; after AND, only the page holding both.
    assertEquals("[About the Example Site, " + guide + "]", search(a, "market ripe"));

    click(a.andCheckbox);
    assertFalse(a.orCheckbox.getState());
    assertEquals("[About the Example Site]", search(a, "apples market"));

    click(a.phrasesCheckbox);
    assertFalse(a.andCheckbox.getState());
    assertEquals("[" + guide + "]", search(a, "apples market, are ripe"));
  }

  @Test
  public void stopsASearch() throws Exception
  {
    // The crawl waits at wait.html, a named pipe, until the test writes to it. Stopped there, the
    // worker holds no AWT lock.
    String first = write("index.html", "<title>First</title> chain <a href=\"wait.html\">next</a>");
    File pipe = new File(folder.getRoot(), "wait.html");
    // mkfifo needs a Unix-like system; opening a named pipe for reading blocks until a writer
    // opens it, and that is what holds the crawl.
    new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
    Search a = start(first);
    a.queryField.setText("chain");

    // First by the button, then by the host leaving the page.
    for(int round = 0; round < 2; ++round)
    {
      pressButton(a);
      assertEquals("Stop", a.searchButton.getLabel());
      // Kept in a local so this thread can still be joined after the stop.
      Thread crawl = a.worker;

      // Waits, with no time limit, until First is listed and the worker is blocked opening the
      // pipe.
      while(a.resultList.getItemCount() == 0 || !Arrays.toString(crawl.getStackTrace()).contains("FileInputStream.open"))
        Thread.sleep(5);

      // Round 0 stops by the button, round 1 by Applet.stop, as a browser calls it when leaving
      // the page.
      if(round == 0)
        pressButton(a);
      else
        a.stop();

      // The label turns back at once, while the worker is still blocked.
      assertEquals("Search", a.searchButton.getLabel());
      FileWriter w = new FileWriter(pipe);
      w.write("<title>Wait</title> chain");
      w.close();
      crawl.join(5000);
      assertFalse(crawl.isAlive());
      assertEquals("[First]", items(a));
    }
  }

  @Test
  public void opensAHit() throws Exception
  {
    Search a = start(example);
    search(a, "apples");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));

    try
    {
      // Selecting and then sending ACTION_PERFORMED is what a double click on a List item
      // produces.
      a.resultList.select(0);
      a.resultList.dispatchEvent(new ActionEvent(a.resultList, ActionEvent.ACTION_PERFORMED, a.resultList.getItem(0)));
    }
    finally
    {
      System.setOut(out);
    }

    String about = new File("example/about.html").toURI().toString();
    assertEquals("showDocument " + about + " target _top", printed.toString().trim());
  }

  @Test
  public void shapesTheCrawl() throws Exception
  {
    String start = site();

    // The text file is listed under the page that embeds it, the page with '?' once.
    assertEquals("[" + start + "]", listed(start, "kiwi"));
    assertEquals("[Finder]", listed(start, "cherries"));
    // doc.pdf is absent here because pdf is not set.
    assertEquals("[Start, A page with a long title, B, Out]", listed(start, "fruit"));
  }

  @Test
  public void followsLinksAsTheParametersSay() throws Exception
  {
    String start = site();
    String pdf = start.replace("index.html", "doc.pdf");

    // nofollow drops B, which is reached only through a.html; forwardonly drops Out, which lies
    // above the start folder; pdf adds doc.pdf under its URI; maxhits=2 ends after two hits.
    assertEquals("[Start, A page with a long title, Out]", listed(start, "fruit", "nofollow=true"));
    assertEquals("[Start, A page with a long title, B]", listed(start, "fruit", "forwardonly=true"));
    assertEquals("[Start, A page with a long title, B, Out, " + pdf + "]", listed(start, "fruit", "pdf=true"));
    assertEquals("[Start, A page with a long title]", listed(start, "fruit", "maxhits=2"));
  }

  @Test
  public void listsAsTheParametersSay() throws Exception
  {
    String start = site();
    String a = start.replace("index.html", "sub/a.html");

    // truncate=6 keeps the first 6 characters of "A page with a long title" and adds "...", while
    // "Start" has only 5 and stays whole; linksonly lists URIs instead of titles.
    assertEquals("[A page with a long title, B, Out]", listed(start, "fruit", "excludefirst=true"));
    assertEquals("[Start, A page..., B, Out]", listed(start, "fruit", "truncate=6"));
    assertEquals("[" + start + ", " + a + "]", listed(start, "fruit", "linksonly=true", "nofollow=true", "forwardonly=true"));
  }

  @Test
  public void matchesTextAsTheParametersSay() throws Exception
  {
    String start = site();

    assertEquals("[Start]", listed(start, "caf\u00e9"));
    assertEquals("[]", listed(start, "caf\u00e9", "translateentitys=false"));
    assertEquals("[Start]", listed(start, "hidden"));
    assertEquals("[]", listed(start, "hidden", "searchmeta=false"));
    // "iframe" appears only inside a tag, so it matches only when parsehtml=false searches the
    // markup as text.
    assertEquals("[]", listed(start, "iframe"));
    assertEquals("[Start]", listed(start, "iframe", "parsehtml=false"));
  }
}
