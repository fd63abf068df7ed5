package com.dorveto.lagudjviraloffline;

/**
 * What AudioLoader found to play for an item: a URL or a file path.
 */
final class LoadResult
{
	final String path;

	LoadResult(final String path)
	{
		this.path = path;
	}
}
