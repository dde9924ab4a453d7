package MITI.server.services.repository.viewers;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * A viewer of the objects of a bridge's models in an external tool: the tool's URL, and per
 * entity type the parameters added to it. A parameter text names the object's viewer value as
 * ${value}; the default parameters are "${value}".
 */
public class ExternalViewer
{
	private final String bridgeId;
	private final String displayName;
	private final String description;
	private String url;
	/**
	 * Keyed by the entity type id as decimal text, the form getUrl looks up.
	 */
	private final HashMap<String, String> typeSpecificParameters = new HashMap<String, String>();

	public ExternalViewer(String bridgeId, String displayName, String description, String url)
	{
		this.bridgeId = bridgeId;
		this.displayName = displayName;
		this.description = description;
		this.url = url;
	}

	public ExternalViewer(ExternalViewer viewer)
	{
		this(viewer.bridgeId, viewer.displayName, viewer.description, viewer.url);
		// The copy gets its own parameter map, so changes to it leave the source viewer alone.
		typeSpecificParameters.putAll(viewer.typeSpecificParameters);
	}

	public String getBridgeId()
	{
		return bridgeId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * The parameters for the entities of the given type, the type being the entity type id; the
	 * profile names the type's profile for the reader.
	 */
	public void addTypeSpecificParameters(String profile, String type, String parameters)
	{
		typeSpecificParameters.put(type, parameters);
	}

	/**
	 * The viewer's URL followed by the parameters of the entity type, the value URL-encoded in
	 * them.
	 */
	public String getUrl(int entityType, String value) throws URISyntaxException, UnsupportedEncodingException
	{
		String parameters = typeSpecificParameters.getOrDefault(String.valueOf(entityType), "${value}");
		// URLEncoder form-encodes the value: a space becomes + and / becomes %2F, e.g. "R 1" gives
		// "R+1". The parameter text around ${value} is not encoded.
		String rv = url + parameters.replace("${value}", URLEncoder.encode(value, "UTF-8"));
		// This only checks that the result parses as a URI, throwing URISyntaxException otherwise.
		// The string is returned as built.
		new URI(rv);
		return rv;
	}
}
