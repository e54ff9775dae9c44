package qnext.client.server;

import java.util.ArrayList;

import qnext.client.internal.ParserExtension;
import qnext.client.internal.PeerDataParser;
import qnext.services.api.BroadcastNode;

/**
 * Base of the data parsers. It holds the connection the parser works for and hands the data that
 * the registered parser extensions accept to them.
 */
public abstract class BaseDataParser implements PeerDataParser {
	/**
	 * The connection this parser reads and answers on; set by setParent.
	 */
	protected PeerThread peerThread = null;

	/**
	 * The same connection as plug-ins see it.
	 */
	protected BroadcastNode pluginNode = null;

	/**
	 * Extensions registered for this parser, asked in the order they were added.
	 */
	private ArrayList extensions = new ArrayList();

	public void setParent(PeerThread p) {
		peerThread = p;
		pluginNode = new BroadcastNode(p);
	}

	/**
	 * Nothing to set up by default.
	 */
	public void initialize() {
	}

	/**
	 * Nothing to release by default.
	 */
	public void close() {
	}

	public void registerExtension(ParserExtension pe) {
		extensions.add(pe);
	}

	/**
	 * Returns true if a registered extension takes the data.
	 */
	public boolean isParseable(Object data) {
		return findExtension(data) != null;
	}

	/**
	 * Gives the data to the first extension that takes it; false if none does.
	 */
	public boolean parseData(Object data) {
		ParserExtension extension = findExtension(data);

		return extension != null && extension.parseData(peerThread, data);
	}

	private ParserExtension findExtension(Object data) {
		for (int index = 0; index < extensions.size(); index++) {
			ParserExtension extension = (ParserExtension) extensions.get(index);

			if (extension.isParseable(data)) {
				return extension;
			}
		}

		return null;
	}

	public boolean allowPrefixedData() {
		return true;
	}

	/**
	 * Describes the parser by its connection, as the log lines do.
	 */
	@Override
	public String toString() {
		return String.valueOf(peerThread);
	}
}
