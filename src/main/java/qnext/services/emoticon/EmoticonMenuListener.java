package qnext.services.emoticon;

/**
 * Receives the emoticon chosen from an EmoticonMenu instead of having it inserted into the text pane.
 */
public interface EmoticonMenuListener
{
  public void emoticonSelected(Emoticon emoticon);
}
