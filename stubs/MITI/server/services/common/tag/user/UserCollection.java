/* Stand-in for the hosting server's common type of the same name: a user's collection of objects (tag type -10). */
package MITI.server.services.common.tag.user;

import MITI.util.XmlUtil;

import org.w3c.dom.Element;

public class UserCollection extends ShareableTag
{
	/**
	 * How the collection is kept up to date; a collection without settings is not refreshed.
	 */
	public static class RefreshSettings
	{
	}

	private RefreshSettings refreshSettings;

	public UserCollection(int id)
	{
		super(id, -10);
	}

	public UserCollection(int id, UserCollection collection)
	{
		super(id, collection);
		refreshSettings = collection.refreshSettings;
	}

	public RefreshSettings getRefreshSettings()
	{
		return refreshSettings;
	}

	public void setRefreshSettings(RefreshSettings refreshSettings)
	{
		this.refreshSettings = refreshSettings;
	}

	/**
	 * Settings are kept as a Refresh element.
	 */
	@Override
	protected void writeText(Element e)
	{
		if (refreshSettings != null)
		{
			e.appendChild(e.getOwnerDocument().createElement("Refresh"));
		}
	}

	@Override
	protected void readText(Element e)
	{
		refreshSettings = e != null && !XmlUtil.getElements(e, "Refresh").isEmpty() ? new RefreshSettings() : null;
	}
}
