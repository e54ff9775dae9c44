package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.JarItem;
import qnext.protocol.response.VersionListResponse;

/**
 *  Jars element handler
 */
final class JarsHandler extends TransferableHandler
{
  /**
   * Tag table
   */
  private static final String[][] TAG_TABLE =
  {
    { "DATA", "DATA" },
    { "JARS", "JARS" }    
  };

  /**
   *  Data element index
   */
  private static final int DATA_INDEX =0;

  /**
   *  Jar list index
   */
  private static final int JARS_INDEX =1;
    
  /**
   * Creates new from version list message
   */
  public JarsHandler(int version)
  {
    // Wraps a new empty response that parsing then fills.
    this(new VersionListResponse(), version);
  }
  
  /**
   * Creates new from version list message
   */
  public JarsHandler(VersionListResponse vlr, int version)
  {
    // DATA is the main tag and JARS the collection tag; items are parsed by JarListHandler.
    super(TAG_TABLE, version, DATA_INDEX, JARS_INDEX, vlr);
  }    

  /**
   * Creates Jar item handler
   * @return Jar handler
   */
  protected TransferableBase createItemHandler()
  {
    return new JarListHandler(getVersion());
  }

  protected TransferableBase createJarHandler(JarItem jarItem)
  {
    return new JarListHandler(jarItem, getVersion());
  }

  /**
   * The parsed list is stored unchanged on the response.
   */
  @Override
  protected void storeItems(Collection items)
  {
    ((VersionListResponse)get()).setJars(items);
  }

  @Override
  protected Collection getItems()
  {
    return ((VersionListResponse)get()).getJars();
  }  

  /**
   * The element must be a JarItem; any other type throws ClassCastException.
   */
  @Override
  protected TransferableBase createItemHandler(ProtocolElement element)
  {
    return createJarHandler((JarItem)element);
  }
}
