package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

/**
 * Wrapper for one entry of a settings list: the entry and the description it is grouped under,
 * e.g. an abholer under the name of its place.
 */
public class SettingsItemWrapper
{
	private final String description;
	private final Object object;

	public SettingsItemWrapper(String description, Object object)
	{
		this.description = description;
		this.object = object;
	}

	public String getDescription()
	{
		return description;
	}

	public Object getObject()
	{
		return object;
	}
}
