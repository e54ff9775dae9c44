/*
 * Pairs an emoticon group's name with the padding, in pixels, added on each side of icons in its
 * grid.
 */
package qnext.services.emoticon;

/**
 * Emoticon group and desired size.
 */
public final class EmoticonGroup
{
  private String name;
  private int size;


  public EmoticonGroup(String name, int size)
  {
    this.name = name;
    this.size = size;
  }

  protected String getName()
  { return name; }

  protected int getSize()
  { return size; }

}
