package net.valrario.swing;

import java.awt.BorderLayout;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.html.HTMLDocument;

import net.valrario.util.ResourceSource;

/** A panel that shows a page of HTML text. */
public class HtmlPanel extends JPanel {

  private JEditorPane pane;
  private URL base;

  /** The text to show is passed in already resolved, so the resource source is not read. */
  public HtmlPanel(ResourceSource res) {
    super(new BorderLayout());
    pane=new JEditorPane("text/html","");
    pane.setEditable(false);
    // Not opaque, so the panel's background shows through.
    pane.setOpaque(false);
    add(pane,BorderLayout.CENTER);
  }

  /** Set the directory against which relative links and images are resolved. */
  public void setBaseDirectory(String dir) {
    // A directory URL needs its trailing slash, which toURI adds only for an existing directory.
    String u=new File(dir).toURI().toString();
    try {
      base=new URL(u.endsWith("/") ? u : u+"/");
    } catch (MalformedURLException ex) {
      throw new RuntimeException(ex);
    }
  }

  /** Show the given HTML text. */
  public void showHtml(String html) {
    // setText reuses the document, so the base set here applies to the new text.
    ((HTMLDocument)pane.getDocument()).setBase(base);
    pane.setText(html);
  }

}
