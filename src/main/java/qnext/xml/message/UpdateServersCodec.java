/*
 * Converts a UrlListResponse to and from XML holding two lists: URL entries, each handled by a
 * UrlInfoElement, and update server names, each carried as element text. writeTo emits the main
 * tag, then the URLS block, then the update-server block through XmlHelper. Parsing is
 * event-driven: startElement, handleText and endElement share the lists, the per-entry child codec
 * and the done and started flags, and they must be fed in document order. The parsed lists reach
 * the response only from endElement, and the closing main tag at depth 1 marks the message filled.
 */
package qnext.xml.message;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import qnext.a.a.b.e.UrlTo;
import qnext.protocol.response.UrlListResponse;

final class UpdateServersCodec extends AbstractTableMessage {
    private static final int    DATA_INDEX = 0;
    private static final int    UPDATE_SEVERS_INDEX = 1;
    private static final int    UPDATE_SEVER_INDEX = 2;
    private static final int    URLS_INDEX = 3;
    private static final String[][] ATTRIBUTE_NAMES = {
       { "DATA", "DATA" },
       { "UPDATE_SEVERS", "USRVS" },
       { "UPDATE_SEVER", "USRV" },
       { "URLS", "URLS" }
    };
    /**
     * Parsed URL entries; each one is the target of a finished UrlInfoElement.
     */
    private Collection userValues = null;
    /**
     * Server names collected from text events by handleText.
     */
    private Collection updateServers = null;
    private boolean  logEnabled = true;
    /**
     * The done flags guard against a second closing list tag; serverStarted marks that the next
     * depth-3 text is a server name.
     */
    private boolean  serversDone = false;
    private boolean  userValuesDone = false;
    private boolean  serverStarted = false;
    /**
     * Child parser for the current URL entry; it is created on the first nested start event and
     * dropped once filled.
     */
    private UrlInfoElement userValuesCodec = null;
  
    
    
    public UpdateServersCodec(final int VERSION) {
        this(new UrlListResponse(), VERSION);
    }
    
    public UpdateServersCodec(final UrlListResponse response, final int VERSION) {        
         super(ATTRIBUTE_NAMES, VERSION, DATA_INDEX, response);
    }
      
    private UrlInfoElement createChild() {
        return new UrlInfoElement(getVersion());
    }
    
    /**
     * Wraps an existing UrlTo so writeTo can serialize it.
     */
    private UrlInfoElement createChild(UrlTo user) {
        return new UrlInfoElement(user,  getVersion());
    }
    
    public void writeTo(final XmlWriter writer) throws XmlFormatException, SAXException {
        writer.writeStartTag(getTagName());
        // A null URL list skips the URLS wrapper entirely, while null entries inside a list are
        // skipped one at a time.
        Collection list = ((UrlListResponse) getTarget()).getUrlList();
        if (null != list) {     
             final  String uName =  getTag(URLS_INDEX);
             writer.writeStartTag(uName);
             for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                 UrlTo userTo = (UrlTo) iterator.next();
                 if (null != userTo) {
                     createChild(userTo).writeTo(writer);
                 }
             }
             writer.writeEndTag(uName);
        }
        // Update servers are written after the URLS block, inside the same main start and end
        // tags.
        XmlHelper.writeCollectionItems(writer, getTag(UPDATE_SEVERS_INDEX), 
                    getTag(UPDATE_SEVER_INDEX), ((UrlListResponse) getTarget()).getUpdateServers());

        writer.writeEndTag(getTagName());
    }
   
    /**
     * Adds current state and extracts data from response
     * @param event
     *          Event
     * @param attributes
     *          Event attributes
     * @throws XmlParseException
     *              In case of parsing errors
     * @throws SAXException
     *              When can't parse contet
     */
    public void startElement(ParseEvent event, Attributes attributes) throws XmlParseException, SAXException {
        // getName() is checked against the main tag, and getTagName() against the list and item
        // tags.
        final String name = event.getName();
        if (isFilled()) {
           traceWarning(" is already filled", event);
           return;
        }
        if (matchesMainTag(name)) {
            // Nothing is done for the depth-1 main start; only nested events are processed.
            if (event.getDepth() != 1) {
                final String name1 = event.getTagName();
                if (matchesTag(name1, UPDATE_SEVERS_INDEX)) {
                    if (event.getDepth() == 1) {
                        if  (serversDone) {
                           traceWarning("Collection is already filled: ", event); 
                           return;
                        }
                        if (updateServers == null) {
                            updateServers = new LinkedList();
                        }
                    } else if (event.getDepth()  >= 2) {
                        // A server item without an existing list stops parsing with
                        // XmlParseException.
                        if ( null == updateServers) {
                            throw new XmlParseException("Collection element without collection tag: " + event);
                        }
                        final String name2 = event.getTagName();
                        if (matchesTag(name2,  UPDATE_SEVER_INDEX)) {
                            // Arms handleText to take the next depth-3 text as this server's name.
                            serverStarted  = true;
                        }
                    }
                } else if (matchesTag(name1, URLS_INDEX)) {
                     if (event.getDepth() == 1) {
                        if (userValuesDone) {
                            traceWarning("User values is already filled: ", event);            
                            return;
                        }
                        if (userValues == null) {
                             userValues = new LinkedList();
                        }
                     } else if (event.getDepth()  >= 2) {
                        // A URL entry without an existing URL list stops parsing with
                        // XmlParseException.
                        if (null  == userValues) {
                            throw new XmlParseException("Collection element without collection tag: " + event);
                        }
                        // Every nested URL event reaches the same child until that child reports
                        // filled.
                        if  (null == userValuesCodec) {
                            this.userValuesCodec =  createChild();
                        } 
                        final String name2 = event.getTagName();
                        userValuesCodec.startElement(event, attributes);
                       
                     }
                } else {
                     // Unknown tags inside the main tag are logged, not treated as fatal.
                     traceWarning("Unknown start tag", event);   
                }
            }
        } else {
            // A start tag outside the main tag is fatal.
            throw new SAXException("Unknown main tag: " + name);
        }
    }
    
    /**
     * Collects update server names from text content
     * 
     * @param text
     *            Event text
     */
    public void handleText(ParseEvent event, String text) throws XmlParseException, SAXException {
       // Text is accepted only right after a server item start and only at depth 3; text at depth
       // 2 between items, for example, is logged and dropped.
       if (serverStarted && event.getDepth() == 3) {
          final String parentName = event.getTagName();
          final String name = event.getTagName(); 
          if (!(matchesTag(parentName, UPDATE_SEVERS_INDEX) && 
                matchesTag(name, UPDATE_SEVER_INDEX))) {
               traceWarning("Illegal stac state: ", event);    
          } else {      
              // Clearing the flag means a second text call for the same item is warned about and
              // dropped.
              updateServers.add(text); 
              serverStarted = false;
          }   
       } else {
           traceWarning("Illegal stac state: ", event);    
       }
    }
    
    public void endElement(ParseEvent event) throws XmlParseException, SAXException {
        final String name = event.getName();
        if (isFilled()) {
           traceWarning("Message already filled: ", event);
           return;
        }
        if (matchesMainTag(name)) {
            if (event.getDepth() == 1) {
               // Closing the main tag ends parsing; later events are only warned about.
               markFilled(true);
            } else {
               final String name2 = event.getTagName();
               if (matchesTag(name2,  UPDATE_SEVERS_INDEX)) {
                  if  (serversDone) {
                      traceWarning("Collection is already filled: ", event); 
                      return;
                  }
                  if (event.getDepth() == 1) {
                        // Hands the collected server names to the response, and serversDone blocks
                        // a second delivery.
                        serversDone = true;
                        ((UrlListResponse) getTarget()).setUpdateServers(updateServers);
                   } else if (event.getDepth()  >= 2) {
                        if (null  == updateServers) {
                             throw new XmlParseException("Collection element without collection tag: " + event);
                         }
                         final String name1 = event.getTagName();
                   }  else {
                        traceWarning("Unknown tag ", event);    
                   }
               } else if (matchesTag(name2,  URLS_INDEX)) {
                   if (event.getDepth() == 1) {
                       if (userValuesDone ) {
                         traceWarning("User values is already filled: ", event);            
                         return;
                       }
                      // If no URL list was opened, nothing is stored and a warning is logged.
                      if (userValues != null) {
                           ((UrlListResponse) getTarget()).setUrlList(userValues);
                      } else {
                           traceWarning("user values is not  created ", event);    
                      }
                   } else if (event.getDepth()  >= 2) {
                      if (null  == userValues) {
                          throw new XmlParseException("Collection element without collection tag: " + event);
                      }
                      final String name1 = event.getTagName();
                      // The child sees the end event first. Its target is added only once it
                      // reports filled, and the reference is then cleared so the next entry gets a
                      // new child.
                      userValuesCodec.endElement(event);
                      if (userValuesCodec.isFilled()) {
                          userValues.add(userValuesCodec.getTarget());
                          userValuesCodec = null;
                      } else {
                         // An end event that does not complete the current entry is logged as an
                         // unknown tag.
                         traceWarning("Unknown tag ", event);    
                      }
                   }
               } else {
                 traceWarning("Unknown tag ", event);           
               }
            } 
        } else {
            // An end tag outside the main tag is fatal.
            throw new SAXException("Unknown root tag: " + name);
        }
    }

    
    /**
     * Every warning in this class passes through here and depends on logEnabled, which nothing
     * here sets to false.
     */
    private void traceWarning(String message, ParseEvent event) {
       if (logEnabled) {
         XmlHelper.traceWarningSax(message, event);
       }
    }
}
