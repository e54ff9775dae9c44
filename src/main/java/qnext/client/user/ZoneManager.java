package qnext.client.user;

import com.zalrelix.skin.GenericTreeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.server.QnextServer;

/**
 * each zone lives both in the synchronized list and as a child of rootNode in the tree model; add,
 * remove and replace must update both so their positions agree
 */
public class ZoneManager implements GenericTreeModel.GenericTreeSort
{
	// variables

	private final List zones;
	private DefaultMutableTreeNode rootNode;
	private GenericTreeModel treeModel;
	private int nextId;

	// interface

	public ZoneManager()
	{
		// create our collection of zones to work on
		this.zones = Collections.synchronizedList(new ArrayList());

		// initialize our tree structure to sort on our peer zone labels
		this.rootNode = new DefaultMutableTreeNode(this);
		// the model orders children with compareNodes; the root's label comes from this object's
		// toString
		this.treeModel = new GenericTreeModel(this.rootNode, this);

		// we generate zone numbers starting at 100 and up
		this.nextId = 100;
	}

	/**
	 * returns true when first sorts before second; the comparison is case-sensitive on the node
	 * labels
	 */
	public boolean compareNodes
		(DefaultMutableTreeNode first, DefaultMutableTreeNode second)
	{
		// sort the peer zones alphabetically by name
		return (first.toString().compareTo(second.toString()) < 0);
	}

	public GenericTreeModel getTreeModel()
	{
		return this.treeModel;
	}

	public DefaultMutableTreeNode getRootNode()
	{
		return this.rootNode;
	}

	public String toString()
	{
		return "Zone Manager";
	}

	/**
	 * returns a copy so callers can walk the zones without holding the list lock
	 */
	public PeerZone[] getZones()
	{
		// lock the zone collection to get a snapshot of it
		synchronized (this.zones) {
			// create an array in which to put the zones we return
			PeerZone array[] = new PeerZone[this.zones.size()];

			// move all the zones from the current list to the array
			this.zones.toArray(array);

			// return the array containing the zone snapshot
			return array;
		}
	}

	public PeerZone findZoneById(int id)
	{
		// lock the zone collection to search it in isolation
		synchronized (this.zones) {
			// look for a zone in the list with the id we're given
			for (int i = 0; i < this.zones.size(); i++) {
				// check if this zone has the id's we're looking for
				PeerZone zone = (PeerZone) this.zones.get(i);
				if (zone.getUid() == id) {
					return zone;
				}
			}
		}

		// we didn't find a zone with the id we were given
		return null;
	}

	public PeerZone findZoneByName(String name)
	{
		// lock the zone collection to search it in isolation
		synchronized (this.zones) {
			// look for a zone in the list with the name we're given
			for (int i = 0; i < this.zones.size(); i++) {
				// check if this zone has the name we're looking for
				PeerZone zone = (PeerZone) this.zones.get(i);
				// names match ignoring case, so "Home" and "home" count as the same zone; a null
				// name makes compareToIgnoreCase throw
				if (zone.getName().compareToIgnoreCase(name) == 0) {
					return zone;
				}
			}
		}

		// we didn't find a zone with the name we were given
		return null;
	}

	public void refreshZones(QnextServer server)
	{
		// lock the zone collection to search it in isolation
		synchronized (this.zones) {
			// iterate through and refresh all the zones we have
			for (int i = 0; i < this.zones.size(); i++) {
				PeerZone zone = (PeerZone) this.zones.get(i);

				// check if this zone has been hidden;
				// if it has, have the contact list refresh it,
				// otherwise unload its services
				if (zone.isHidden()) {
					server.getContactList().
						removeContactAsync(zone, false, true, true);
				} else {
					zone.unloadServices(false);
				}
			}
		}
	}

	public void stopAll(QnextServer server)
	{
		// lock the zone collection to search it in isolation
		synchronized (this.zones) {
			// iterate through and refresh all the zones we have
			for (int i = 0; i < this.zones.size(); i++) {
				PeerZone zone = (PeerZone) this.zones.get(i);

				// ask the zone to refresh itself
				zone.refreshHash();
			}
		}
	}

	/**
	 * no check against existing zones here; allocateId still skips any taken ids
	 */
	public void setNextId(int id)
	{
		this.nextId = id;
	}

	public int getNextId()
	{
		return this.nextId;
	}

	/**
	 * example: nextId 100 with zones 100 and 101 already present returns 102 and leaves nextId at
	 * 103; findZoneById takes the same lock again, which Java's reentrant monitors allow
	 */
	public int allocateId()
	{
		// lock the zone collection to allocate an id for a new zone
		synchronized (this.zones) {
			// keep scanning the list until we find no zone with the next id
			while (this.findZoneById(this.nextId) != null) {
				this.nextId++;
			}

			// return the next zone id we found to be unused
			return this.nextId++;
		}
	}

	public int getZoneCount()
	{
		return this.zones.size();
	}

	public PeerZone getZone(int index)
	{
		return (PeerZone) this.zones.get(index);
	}

	/**
	 * original must already be in the list; its index is read before removal so the replacement
	 * takes the same slot in both the list and the tree
	 */
	public boolean replaceZone(PeerZone original, PeerZone replacement)
	{
		// lock the zone collection so that we can modify it safely
		synchronized (this.zones) {
			// remove the original zone that we are replacing
			int index = this.zones.indexOf(original);
			// this also takes the original's node out of the tree, which frees that index for the
			// replacement node
			this.removeZone(original);

			// replace it with the new zone we are being given
			this.zones.add(index, replacement);

			// add the replacement zone to the tree model we maintain
			this.getTreeModel().insertNodeInto(replacement.getTreeNode(),
				this.getRootNode(), index);
		}

		// we're done successfully replacing one zone with another
		return true;
	}

	public boolean addZone(PeerZone zone)
	{
		// add a new zone to our managed collection
		this.zones.add(zone);

		// add the new zone to the tree model we maintain
		this.getTreeModel().insertNodeInto(zone.getTreeNode(),
			this.getRootNode(), this.getZoneCount() - 1);

		// we're done successfully adding the zone
		return true;
	}

	public boolean removeZone(PeerZone zone)
	{
		// remove the zone from the tree model for our managed list
		this.getTreeModel().removeNodeFromParent(zone.getTreeNode());

		// remove this zone from our managed collection
		return this.zones.remove(zone);
	}

	/**
	 * rules: empty is rejected, an unchanged name is rejected, a case-only change is accepted, and
	 * anything else is accepted only if no zone has that name in any case; for example "Home" to
	 * "work" is rejected when "WORK" exists
	 */
	public boolean isValidZoneName(String currentName, String newName)
	{
		// check if the new name is empty and illegal
		if (newName.length() == 0) {
			return false;
		}

		// if there is a current name, we have special logic
		if (currentName != null) {
			// check if the current name is the same as the new one
			// if so, then the new name is the same as the old one
			if (currentName.equals(newName)) {
				return false;
			}

			// check if the current name is equal ignoring case;
			// if so, then they are the same and we should allow
			// for a rename to take place as a change in case
			if (currentName.equalsIgnoreCase(newName)) {
				// this has to come before the lookup, because the case-insensitive lookup would
				// find the zone being renamed and reject it
				return true;
			}
		}

		// look up the new name that we wish to rename this zone to;
		// if the zone already exists, then the rename is not valid;
		// this check has to go after the check for case difference above
		return (this.findZoneByName(newName) == null);
	}

	// The names callers use for the members above.
	public PeerZone[] getAllZones() { return getZones(); }
	public PeerZone[] toArray() { return getZones(); }
	public int getCount() { return getZoneCount(); }
	public int generateUid() { return allocateId(); }
	public boolean saveZone(PeerZone zone) { return addZone(zone); }
	public boolean isNameAvailable(String currentName, String newName) { return isValidZoneName(currentName, newName); }
	public void setActiveZone(int id) { setNextId(id); }
	public PeerZone findZone(int id) { return findZoneById(id); }
	public PeerZone getZoneById(int id) { return findZoneById(id); }
	public PeerZone getZoneByUid(int id) { return findZoneById(id); }
	public boolean renameZone(String currentName, String newName) { return isValidZoneName(currentName, newName); }
}
