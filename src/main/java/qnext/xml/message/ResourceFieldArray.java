/*
 * Holds an array of ResourceFieldTo and exposes it both as an array and as a Collection,
 * converting between the two on each get or set.
 */
package qnext.xml.message;

import java.util.Arrays;
import java.util.Collection;

import qnext.core.protocol.message.CollectionElement;
import qnext.xml.redirect.core.ProtocolElement;
import qnext.a.a.b.e.ResourceFieldTo;
import qnext.core.protocol.message.util.ArrayUtil;

final class ResourceFieldArray implements ProtocolElement, CollectionElement
{
	private ResourceFieldTo[] resources;

	public ResourceFieldArray()
	{
	}

	public ResourceFieldArray(ResourceFieldTo[] resources)
	{
		this.resources = resources;
	}

	public ResourceFieldTo[] getResources()
	{
		return resources;
	}

	public Collection getResourceList()
	{
		// Arrays.asList gives a fixed-size list backed by the array, so writes through it change
		// this object; a null array yields null, not an empty list.
		return null != resources ? Arrays.asList(resources) : null;
	}

	public void setResourceList(Collection resources)
	{
		if (null != resources)
		{
			// Copies the collection into a new array sized to match; every element must be a
			// ResourceFieldTo or the store throws ArrayStoreException.
			this.resources = (ResourceFieldTo[]) resources
				.toArray(new ResourceFieldTo[resources.size()]);
		}
		else
		{
			this.resources = null;
		}
	}

	/**
	 * Equal when both arrays match element by element through Arrays.equals, or when both are
	 * null; one null and one non-null compare unequal.
	 */
	public boolean isEqual(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		ResourceFieldArray that = (ResourceFieldArray) o;

		if (null != resources && null != that.resources)
		{
			return Arrays.equals(resources, that.resources);
		}
		else
		{
			return resources == that.resources;
		}
	}

	@Override
	public String toString()
	{
		return "ResourceFieldToArray" + "{"
			+ "listResourceField=" + ArrayUtil.toString(resources)
			+ '}';
	}
}
