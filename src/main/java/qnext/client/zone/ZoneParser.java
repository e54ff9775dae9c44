/*
 * Fills a caller-supplied PeerZone from zone XML by acting as the SAX handler for a Parser that is
 * given the tag name table below. parseZone stores the target zone, then parses, and the parser
 * calls startElement, characters and endElement as it walks the document. Zone-level text sets the
 * zone's fields directly. Each zone/services/service element builds a ServiceNode that is added to
 * the zone when the element closes, and an anchor element builds a Rectangle that is attached to
 * the enclosing service when it closes. All of this state lives in the current-object fields, so
 * one handler fills one zone per parse.
 */
package qnext.client.zone;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.awt.Rectangle;
import java.io.IOException;

import org.xml.sax.SAXException;

import qnext.client.user.PeerZone;
import qnext.client.user.ServiceNode;

public class ZoneParser extends SAXHandler
{
	// variables

	/** the peer zone that we are currently building from the XML we parse

	*/

	private PeerZone currentZone;

	/** the service in the peer zone that we are currently constructing

	*/

	private ServiceNode currentService;

	/** the rectangle that we are currently constructing for a service anchor

	*/

	private Rectangle currentRectangle;

	// constants

	private static final int NAME_TAG = 0;
	private static final int UID_TAG = 1;
	private static final int ZONE_TAG = 2;
	private static final int SERVICES_TAG = 3;
	private static final int SERVICE_TAG = 4;
	private static final int ANCHOR_TAG = 5;
	private static final int DATA_TAG = 6;
	private static final int WIDTH_TAG = 7;
	private static final int HEIGHT_TAG = 8;
	private static final int CLIENT_TAG = 9;
	private static final int VERSION_TAG = 10;
	private static final int X_TAG = 11;
	private static final int Y_TAG = 12;
	private static final int W_TAG = 13;
	private static final int H_TAG = 14;
	private static final int TOP_TAG = 15;
	private static final int LEFT_TAG = 16;
	private static final int DESCRIPTION_TAG = 17;
	private static final int SYNOPSIS_TAG = 18;
	private static final int SERVER_TAG = 19;
	private static final int JAR_TAG = 20;
	private static final int HASH_TAG = 21;
	private static final int WEB_TAG = 22;

	/**
	 * The tag constants above are positions in this array, so "anchor" at index 5 is ANCHOR_TAG;
	 * adding or reordering a name means renumbering the constants to match.
	 */
	private String[] tagNames =
	{
		"name", "uid", "zone", "services", "service", "anchor", "data",
		"width", "height", "client", "version", "x", "y", "w", "h",
		"top", "left", "description", "synopsis", "server", "jar", "hash", "web"
	};

	// interface

	public boolean parseZone(String xmlString, PeerZone zone)
	{
		// currentZone must be set before parsing, because every element callback writes into it.
		try {
			// store the zone we are being asked to populate
			this.currentZone = zone;

			// parse the zone xml we were given
			Parser parser = new Parser(this, this.tagNames);
			// the XML text is passed on as UTF-8 bytes; parse errors are printed and false is
			// returned, since the zone may be only partly filled
			parser.parse(xmlString.getBytes("utf-8"));
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// we parsed the zone data into our object
		return true;
	}

	public void startElement(int tag) throws SAXException
	{
		switch (tag) {
		// A service is only started under the full zone/services/service path; endElement checks
		// the same path, so the two pair up.
		case SERVICE_TAG:
			if (this.tokenPath(new int[]{ZONE_TAG, SERVICES_TAG, SERVICE_TAG})) {
				this.currentService = new ServiceNode(null, this.currentZone);
			}
			break;
		case ANCHOR_TAG:
			// The anchor starts at x 0, y 0, width 100, height 100, and each x, y, w or h element
			// overwrites one field, so an anchor holding only <x>5</x> becomes (5, 0, 100, 100).
			this.currentRectangle = new Rectangle(0, 0, 100, 100);
			break;
		default:
			break;
		}
	}

	public void endElement(int tag) throws SAXException
	{
		switch (tag) {
		case SERVICE_TAG:
			if (this.tokenPath(new int[]{ZONE_TAG, SERVICES_TAG, SERVICE_TAG})) {
				// The finished service joins the zone and the field is cleared, so the next
				// service element starts from a new node.
				this.currentZone.addService(this.currentService);
				this.currentService = null;
			}
			break;
		case ANCHOR_TAG:
			// The anchor rectangle goes to the service whose element encloses it, which must
			// already have been created by startElement.
			this.currentService.setAnchor(this.currentRectangle);
			this.currentRectangle = null;
			break;
		default:
			break;
		}
	}

	public void characters(String characters) throws SAXException
	{
		// Only the first path in this chain that matches receives the text. Name, description,
		// data and client text are stored as given, while hash and numeric fields are trimmed
		// first.
		if (this.tokenPath(new int[]{ZONE_TAG, NAME_TAG})) {
			this.currentZone.setName(characters);
		} else if (this.tokenPath(new int[]{ZONE_TAG, UID_TAG})) {
			// Numeric text is trimmed so that surrounding whitespace parses. Non-numeric text
			// raises NumberFormatException, which parseZone does not catch, since it handles only
			// SAXException and IOException.
			this.currentZone.setUid(new Integer(characters.trim()));
		} else if (this.tokenPath(new int[]{ZONE_TAG, WEB_TAG})) {
			this.currentZone.setSupported(this.parseBoolean(characters));
		} else if (this.tokenPath(new int[]{ZONE_TAG, HASH_TAG})) {
			this.currentZone.setHash(characters.trim());
		} else if (this.tokenPath(new int[]{ZONE_TAG, DESCRIPTION_TAG})) {
			this.currentZone.getInfo().setDescription(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, SYNOPSIS_TAG, CLIENT_TAG})) {
			this.currentService.setSkin(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, SYNOPSIS_TAG, SERVER_TAG})) {
			this.currentService.setClientId(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, NAME_TAG})) {
			this.currentService.setName(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, WIDTH_TAG})) {
			this.currentService.setWidth(new Integer(characters.trim()));
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, HEIGHT_TAG})) {
			this.currentService.setHeight(new Integer(characters.trim()));
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, TOP_TAG})) {
			this.currentService.setTop(new Integer(characters.trim()).intValue());
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, LEFT_TAG})) {
			this.currentService.setLeft(new Integer(characters.trim()).intValue());
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, ANCHOR_TAG, X_TAG})) {
			// These four branches fill the rectangle created at the anchor's start, replacing its
			// default values one field at a time.
			this.currentRectangle.x = new Integer(characters.trim());
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, ANCHOR_TAG, Y_TAG})) {
			this.currentRectangle.y = new Integer(characters.trim());
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, ANCHOR_TAG, W_TAG})) {
			this.currentRectangle.width = new Integer(characters.trim());
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, ANCHOR_TAG, H_TAG})) {
			this.currentRectangle.height = new Integer(characters.trim());
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, DATA_TAG})) {
			this.currentService.setData(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, JAR_TAG})) {
			this.currentService.setJarVersion(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, CLIENT_TAG, NAME_TAG})) {
			this.currentService.setClientName(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, CLIENT_TAG, VERSION_TAG})) {
			this.currentService.setClientVersion(characters);
		} else if (this.tokenPath(new int[]{SERVICES_TAG, SERVICE_TAG, UID_TAG})) {
			this.currentService.setLocalId(new Integer(characters.trim()).intValue());
		}
	}
}
