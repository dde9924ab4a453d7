/* Replacement for the maker's library class MixChecksum: the checksum of a model file, its size and SHA-256 digest. */
package MITI.sdk.mix.checksum;

import MITI.sdk.util.HashUtil;

public class MixChecksum
{
	private final long size;
	private final byte[] digest;

	MixChecksum(long size, byte[] digest)
	{
		this.size = size;
		this.digest = digest.clone();
	}

	/** For example &lt;checksum algorithm="SHA-256" size="1234"&gt;9f86d0...&lt;/checksum&gt;. */
	public String toXml()
	{
		return "<checksum algorithm=\"" + FileChecksum.ALGORITHM + "\" size=\"" + size + "\">" + HashUtil.toHexString(digest) + "</checksum>";
	}
}
