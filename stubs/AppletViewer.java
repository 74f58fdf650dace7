/*
 * Stand-in for the web browser whose Java plug-in hosts the applet: no registry serves an applet host
 * that runs on JDK 17. It gives the applet its document base, its <param> values and its context,
 * shows it in a window, and prints each showDocument request, since no browser opens pages here.
 *
 *   java -cp target/classes stubs/AppletViewer.java <URL of the page> [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

@SuppressWarnings({"removal", "deprecation", "unchecked"})
public class AppletViewer extends Frame implements AppletStub, AppletContext
{
  // The applet last started, where tests in the same package reach it
  static Search applet;

  URL documentBase;
  Hashtable parameters = new Hashtable();

  /**
   * args[0] is the URL of the page holding the applet, every further argument one name=value
   * <param> of its tag.
   */
  public static void main(String[] args) throws Exception
  {
    AppletViewer viewer = new AppletViewer();
    viewer.documentBase = new URL(args[0]);

    for(int i = 1; i < args.length; ++i)
    {
      int eq = args[i].indexOf("=");
      viewer.parameters.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
    }

    applet = new Search();
    applet.setStub(viewer);
    // Sized for the default layout: the label is 360 wide and the list ends at 161.
    applet.setPreferredSize(new Dimension(360, 168));
    viewer.setTitle(args[0]);
    viewer.add("Center", applet);
    // A listener, not handleEvent: the text field's input method adds one, which ends the old
    // event model for the window.
    viewer.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        Applet hosted = (Applet)e.getWindow().getComponent(0);
        hosted.stop();
        hosted.destroy();
        e.getWindow().dispose();
        System.exit(0);
      }
    });
    applet.init();
    viewer.pack();
    viewer.show();
    applet.start();
  }

  // Browsers look parameter names up without regard to case.
  public String getParameter(String name)
  {
    return (String)parameters.get(name.toLowerCase());
  }

  public URL getDocumentBase()
  {
    return documentBase;
  }

  public URL getCodeBase()
  {
    try
    {
      return new URL(documentBase, ".");
    }
    catch(Exception e)
    {
      return documentBase;
    }
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public boolean isActive()
  {
    // Always true in this stub, while a browser's stub answers true only from just before start
    // until just before stop.
    return true;
  }

  public void showDocument(URL url, String target)
  {
    System.out.println(new StringBuffer("showDocument ").append(url).append(" target ").append(target).toString());
  }

  public void showDocument(URL url)
  {
    showDocument(url, "_self");
  }

  // The applet calls none of the members below, so they do nothing.
  public void showStatus(String status)
  {
  }

  public void appletResize(int width, int height)
  {
  }

  public AudioClip getAudioClip(URL url)
  {
    return null;
  }

  public Image getImage(URL url)
  {
    return null;
  }

  public Applet getApplet(String name)
  {
    return null;
  }

  public Enumeration getApplets()
  {
    // Always empty in this stub, while a browser lists the page's applets, this one included.
    return new Vector().elements();
  }

  public void setStream(String key, InputStream stream)
  {
  }

  public InputStream getStream(String key)
  {
    return null;
  }

  public Iterator getStreamKeys()
  {
    return null;
  }
}
