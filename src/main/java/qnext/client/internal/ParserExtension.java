package qnext.client.internal;

import qnext.client.server.PeerThread;

/**
 * Extends a data parser with more data it accepts. Instances are made by the no-argument
 * constructor, one per parser, for the parser class named by forClass.
 */
public interface ParserExtension {
    public Class forClass();

    public boolean isParseable(Object oData);
    public boolean parseData(PeerThread thread, Object oData);
}
