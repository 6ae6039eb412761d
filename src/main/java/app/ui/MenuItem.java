/*
 * Mutable record for one menu entry: a kind, level, label, hint, url, icon, paging values, child
 * items and a callback handler, all public fields read and set directly by other code.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuItem
{
  public int kind;
  public int level;
  public Callback handler;
  public boolean ready;
  public String label;
  public String hint;
  public String url;
  public int pageSize;
  public int offset;
  public Image icon;
  public Vector  items;

  int left;
  int top;


  /**
   * Leaves every field at its default, including ready as false.
   */
  public MenuItem()
  {
  }

  public MenuItem( int MNU_KIND, int level, Callback py,
                   String lb, Image ic,
                   String hint, String url )
  {
    this.kind = MNU_KIND;
    this.level = level;
    handler = py;
    label = lb;
    icon = ic;
    this.hint = hint;
    this.url = url;
    // Only this constructor marks the entry ready.
    this.ready = true;
  }

}
