/*
 * Passes the tag table, version, data index and request unchanged to XmlMessageElementHandler,
 * adding no behaviour.
 */
package qnext.xml.message;

import qnext.xml.redirect.core.Request;

abstract class SimpleHandlerBase extends XmlMessageElementHandler
{      
    protected SimpleHandlerBase(
        String[][] tags, 
        int version,
        int dataIndex,
        Request request)
    {
        super(tags, version, dataIndex, request);
    }
}
