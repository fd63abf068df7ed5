package com.dorveto.lagudjviraloffline;

/**
 * A track of a playlist: its location (a URL or a file) and what the playlist says of it.
 */
public class AudioItem
{
	public final String location;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(final String location, final String title, final String description, final String type)
	{
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
